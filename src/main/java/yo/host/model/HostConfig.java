package yo.host.model;

/**
 * How this build of the app is configured: a release build or not, and its distribution channel.
 * The host sets both at start.
 */
public class HostConfig {
    /**
     * Boxed, so it is null until the host sets it at start.
     */
    public static Boolean isRelease;
    public static HostModel.Channel channel;
}
