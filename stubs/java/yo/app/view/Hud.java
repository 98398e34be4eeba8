// Stand-in for the renderer's HUD, the head-up display the GL stage draws over the landscape (its
// buttons, time bar and messages). Here it holds only the message queue; the StageView draws the
// queue's current message.
package yo.app.view;

import yo.app.view.message.MessageQueue;

public class Hud {
	private final MessageQueue myMessageQueue = new MessageQueue();

	public MessageQueue getMessageQueue() {
		return myMessageQueue;
	}
}
