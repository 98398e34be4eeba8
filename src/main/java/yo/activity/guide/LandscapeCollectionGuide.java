/*
 * Shows one localized HUD message about the landscape collection and completes the guide when the
 * user closes that message. The message is queued from a task posted to the app thread, and the
 * close listener removes itself before completing.
 */
package yo.activity.guide;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Localizer;

import yo.app.view.message.MessageQueue;
import yo.app.view.message.MessageTask;

public class LandscapeCollectionGuide extends BaseGuide {

    public LandscapeCollectionGuide(GuideHost host) {
        super(host);
    }

    @Override
    protected void launch() {
        // The message is built on the app thread, where the HUD lives. The guide may be disposed
        // before the posted task runs, so nothing is shown in that case.
        getApp().thread.post(new Runnable() {
            @Override
            public void run() {
                if (isDisposed()) {
                    return;
                }

                showCollectionMessage();
            }
        });
    }

    private void showCollectionMessage() {
        MessageQueue queue = getApp().getMainController().screen.getHud().getMessageQueue();
        MessageTask task = new MessageTask(queue);

        task.setText(Localizer.localize("Landscape collection"));

        task.mode = MessageTask.DEFAULT_MODE;

        // The close listener is what ends this guide, so it must be attached before start() queues
        // the message.
        task.onClose.add(landscapeCollectionListener);

        task.start();

    }

    private EventListener landscapeCollectionListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            handleEvent((Event)event);
        }

        // Detaches itself from the closed task first, so a repeated close event cannot complete
        // the guide a second time.
        public void handleEvent(Event event) {
            ((MessageTask.CloseEvent)event).task.onClose.remove(this);
            complete();
        }
    };
}
