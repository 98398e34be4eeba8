package rs.lib.task;

public interface TaskFactory {
	Task2 build();
}
