/*
 * Wraps the outcome of a load as one of three states, holding data on success or a message on
 * error, and is built only through the static factories.
 */
package yo.host.ui.landscape.repository;

public final class Resource<D> {
    /**
     * State codes are 0 success, 1 loading and 2 error; the constructor always replaces the -1
     * start value.
     */
    private int state = -1;
    private D data;
    private String message;

    public static Resource loading() {
        return new Resource(1, null, null);
    }

    public static Resource error(String msg) {
        return new Resource(2, null, msg);
    }

    public static <D> Resource success(D data) {
        return new Resource(0, data, null);
    }

    private Resource(int state, D data, String msg) {
        this.state = state;
        this.data = data;
        this.message = msg;
    }

    public boolean isLoading() {
        return this.state == 1;
    }

    public boolean isError() {
        return this.state == 2;
    }

    public boolean isSuccess() {
        return this.state == 0;
    }


    public D getData() {
        return this.data;
    }
}
