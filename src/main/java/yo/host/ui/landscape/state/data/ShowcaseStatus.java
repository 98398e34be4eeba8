/*
 * An immutable status made only by the three factories. Each factory sets one code, so exactly one
 * of the predicates is true.
 */
package yo.host.ui.landscape.state.data;

/**
 * Where the load of the showcase groups is: loading, failed or done.
 */
public class ShowcaseStatus {
    /**
     * The codes are private and are compared only inside the predicates.
     */
    private static final int LOADING = 1;
    private static final int ERROR = 2;
    private static final int SUCCESS = 0;

    private final int state;

    private ShowcaseStatus(int state) {
        this.state = state;
    }

    public static ShowcaseStatus loading() {
        return new ShowcaseStatus(LOADING);
    }

    public static ShowcaseStatus error() {
        return new ShowcaseStatus(ERROR);
    }

    public static ShowcaseStatus success() {
        return new ShowcaseStatus(SUCCESS);
    }

    public boolean isLoading() {
        return state == LOADING;
    }

    public boolean isError() {
        return state == ERROR;
    }

    public boolean isSuccess() {
        return state == SUCCESS;
    }
}
