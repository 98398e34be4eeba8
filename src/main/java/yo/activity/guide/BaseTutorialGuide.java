package yo.activity.guide;

/**
 * A guide that teaches a gesture: it starts in doStart(), is running until it finishes (finished
 * from then on), and pauses and resumes with the screen while running.
 */
public abstract class BaseTutorialGuide extends BaseGuide {
    protected boolean running;
    protected boolean finished;

    public BaseTutorialGuide(GuideHost host) {
        super(host);
    }

    @Override
    public void start() {
        // Set before doStart(), so a pause that comes while starting reaches doPause().
        running = true;
        super.start();
    }

    @Override
    protected void launch() {
    }

    @Override
    public void finish() {
        if (disposed) return;
        // Both flags change before super.finish(), so doDispose() and doFinish() see the guide
        // finished.
        running = false;
        finished = true;
        super.finish();
    }

    @Override
    public void pause() {
        if (running) doPause();
    }

    @Override
    public void resume() {
        if (running) doResume();
    }

    protected void doPause() {
    }

    protected void doResume() {
    }
}
