// Stand-in for the sign-in (account) service (not served): the host only keeps a field of this
// type, never assigned.
package yo.host.account;

public class AccountManager {
}
