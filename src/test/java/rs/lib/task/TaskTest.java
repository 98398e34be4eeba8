/*
 * Checks the task classes' finish and error signals against one shared log. Each listener made by
 * logger() records its name, the event type and whether the event carries a task, so a test
 * compares the whole order of events as one string.
 */
package rs.lib.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import rs.lib.LoadError;
import rs.lib.event.EventListener;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {
	/**
	 * A fresh list for each test, since JUnit makes a new instance of the class per test method.
	 */
	private final List<String> log = new ArrayList<>();

	private EventListener<TaskEvent> logger(final String name) {
		return new EventListener<TaskEvent>() {
			@Override
			public void onEvent(TaskEvent e) {
				// An entry reads like "task:finish:true": the listener's name, the event type,
				// then whether getTask() was set.
				log.add(name + ":" + e.type + ":" + (e.getTask() != null));
			}
		};
	}

	@Test
	public void finishSignalComesOnceAfterTheWork() {
		SimpleTask task = new SimpleTask() {
			@Override
			protected void doRun() {
				log.add("run");
			}
		};
		task.onFinishCallback = new Task.FinishCallback() {
			@Override
			public void onFinish(TaskEvent e) {
				log.add("callback");
			}
		};
		task.onFinishSignal.add(logger("task"));
		task.start();
		// The callback comes after doRun and before the signal's listeners, and the signal fires
		// once.
		assertEquals("[run, callback, task:finish:true]", log.toString());
		assertTrue(task.isSuccess());
	}

	@Test
	public void watcherQueueFinishesWhenItsTasksFinish() {
		TaskQueue queue = new TaskQueue();
		queue.setWatcher(true);
		queue.onFinishSignal.add(logger("queue"));
		// An empty watcher queue counts as finished before any task is added.
		assertTrue(queue.isFinished());

		ManualTask a = new ManualTask();
		ManualTask b = new ManualTask();
		a.start();
		b.start();
		queue.add(a);
		queue.add(b);
		assertFalse(queue.isFinished());
		a.done();
		assertFalse(queue.isFinished());
		b.done();
		assertTrue(queue.isFinished());
		assertEquals("[queue:finish:true]", log.toString());

		// Once finished, the queue takes a new task and is unfinished again; its second finish
		// makes the log two entries long.
		ManualTask c = new ManualTask();
		c.start();
		queue.add(c);
		assertFalse(queue.isFinished());
		c.done();
		assertEquals(2, log.size());
	}

	@Test
	public void failedTaskEndsItsSequenceWithItsError() {
		final LoadError error = new LoadError("network", "no connection");
		Task failing = new Task() {
			@Override
			protected void doStart() {
				errorFinish(error);
			}
		};
		ManualTask next = new ManualTask();
		SequenceTask sequence = new SequenceTask();
		sequence.add(failing);
		sequence.add(next);
		failing.onErrorSignal.add(logger("failing"));
		sequence.onFinishSignal.add(logger("sequence"));
		sequence.start();

		assertSame(error, failing.getError());
		assertSame(error, sequence.getError());
		assertFalse(sequence.isSuccess());
		// The failure stops the sequence, so the next task never starts, and the failing task's
		// error signal is logged before the sequence's finish.
		assertFalse(next.isStarted());
		assertEquals("[failing:error:true, sequence:finish:true]", log.toString());
	}
}
