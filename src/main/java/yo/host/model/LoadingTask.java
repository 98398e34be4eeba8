package yo.host.model;

import rs.lib.event.EventListener;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import yo.host.HostController;
import yo.host.model.options.OptionsManager;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.location.database.IOExecutorTask;

/**
 * Loads the host: opens the database on the IO thread, then, on the main thread, restores the
 * options and builds the HostModel, which it gives to the HostController before it finishes.
 */
public class LoadingTask extends Task {
    @Override
    protected void doStart() {
        IOExecutorTask openDatabase = new IOExecutorTask() {
            @Override
            protected void doRun() {
                // Opening, creating or upgrading the database file is disk work, so it runs on the
                // IO thread.
                OptionsDatabase.geti().getOpenHelper().getWritableDatabase();
            }
        };
        openDatabase.setName("LoadingTask.openDatabase");
        openDatabase.onFinishSignal.addOnce(new EventListener<TaskEvent>() {
            @Override
            public void onEvent(TaskEvent e) {
                // Options are restored before the model is created and handed to the
                // HostController.
                OptionsManager.geti().load();
                HostController.getInstance().setModel(new HostModel());
                // The task finishes only after the model is set.
                done();
            }
        });
        openDatabase.start();
    }
}
