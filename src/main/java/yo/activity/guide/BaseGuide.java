package yo.activity.guide;

import android.content.Context;

import yo.app.App;

/**
 * A guide of the main screen. The screen's guide controller starts it (doStart, then launch) and
 * disposes it when the screen goes. It ends once, by finish() or complete(): it is disposed
 * first, so work it posted earlier sees isDisposed() and its dialogs' listeners see disposed,
 * then doFinish() runs.
 */
public abstract class BaseGuide {
    protected final GuideHost host;
    protected boolean disposed;
    /** Started at once as the screen opened. */
    public boolean instant;
    /** What led to the guide, for its logs. */
    public String log = "";

    public BaseGuide(GuideHost host) {
        this.host = host;
    }

    public void start() {
        // doStart() always runs before launch(), so a subclass can prepare in the first what the
        // second uses.
        doStart();
        launch();
    }

    protected void doStart() {
    }

    protected abstract void launch();

    protected void doFinish() {
    }

    protected void doDispose() {
    }

    /** The screen paused. */
    public void pause() {
    }

    /** The screen resumed. */
    public void resume() {
    }

    /** The guide reached its goal; it ends as by finish(). */
    public void complete() {
        finish();
    }

    public void finish() {
        // A guide the controller already disposed ends silently: doFinish() never runs, and
        // neither does a second finish().
        if (disposed) return;
        dispose();
        doFinish();
    }

    public void dispose() {
        // doDispose() runs only once, whether finish() or the controller comes first.
        if (disposed) return;
        disposed = true;
        doDispose();
    }

    public boolean isDisposed() {
        return disposed;
    }

    public App getApp() {
        return host.getFragment().getApp();
    }

    public Context getContext() {
        return host.getFragment().getContext();
    }
}
