package rs.lib;

/**
 * Something that becomes ready once, and runs work when it is.
 */
public interface Readiness {
	/**
	 * Stays true once ready, since the object becomes ready only once.
	 */
	boolean isReady();

	/** Runs the runnable now when ready, otherwise once ready. */
	void whenReady(Runnable runnable);
}
