package rs.lib;

/**
 * App-wide switches. simpleMode: the plain form of the screens, without the extra options (off).
 */
public class Config {
	/**
	 * Static and mutable: one value for the whole process, not per screen.
	 */
	public static boolean simpleMode = false;
}
