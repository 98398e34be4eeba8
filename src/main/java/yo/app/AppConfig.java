package yo.app;

/**
 * App-wide flags: releaseChecks turns on the checks made in release builds.
 */
public class AppConfig {
    /**
     * Static and mutable; it is on unless set otherwise before the checks read it.
     */
    public static boolean releaseChecks = true;
}
