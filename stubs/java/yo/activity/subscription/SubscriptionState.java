// Stand-in for the billing service's state of the user's subscription (not served); never made
// here, since no subscription is bought.
package yo.activity.subscription;

public class SubscriptionState {
}
