/*
 * Bundles a location's current and forecast weather. Their load tasks are gathered into a single
 * TaskGroup, and their change events are merged into one batched delta. A change from either child
 * sets a flag in a lazily created LocationWeatherDelta, and apply() dispatches the delta and
 * clears it. Location switches and info changes only mark the delta as "all" and leave the
 * dispatch to a later apply().
 */
package yo.lib.model.location.weather;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.event.EventMessage;
import rs.lib.event.EventSource;
import rs.lib.task.Task;
import rs.lib.task.TaskGroup;
import rs.lib.task.ThreadSwitchTask;
import rs.lib.task.TaskLaunchEvent;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoDelta;

public class LocationWeather extends EventSource {
	public Location location;
	public CurrentWeather current;
	public ForecastWeather forecast;
	public EventDispatcher onChange;
	public EventDispatcher onNewTask;

	private TaskGroup myWeatherTask = null;
	private LocationWeatherDelta myDelta = null;

	private EventListener onCurrentTaskLaunch = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			TaskLaunchEvent ev = (TaskLaunchEvent) e;
			handleWeatherLoadTaskLaunch(ev.getTask());
		}
	};

	private EventListener onCurrentChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			requestDelta().current = true;
			apply();
		}
	};

	private EventListener onForecastTaskLaunch = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			TaskLaunchEvent ev = (TaskLaunchEvent) e;
			handleWeatherLoadTaskLaunch(ev.getTask());
		}
	};

	private EventListener onForecastChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			requestDelta().forecast = true;
			apply();
		}
	};

	public LocationWeather(Location location) {
		this.location = location;

		current = new CurrentWeather(location);
		current.onNewTask.add(onCurrentTaskLaunch);
		current.onChange.add(onCurrentChange);

		forecast = new ForecastWeather(location);
		forecast.onNewTask.add(onForecastTaskLaunch);
		forecast.onChange.add(onForecastChange);

		this.onChange = new EventDispatcher<>();
		this.onNewTask = new EventDispatcher<>();
	}

	/**
	 * Listeners are removed before each child is disposed, so events fired during the child's
	 * disposal no longer reach this object.
	 */
	public void dispose() {
		current.onNewTask.remove(onCurrentTaskLaunch);
		current.onChange.remove(onCurrentChange);
		current.dispose();
		current = null;

		forecast.onNewTask.remove(onForecastTaskLaunch);
		forecast.onChange.remove(onForecastChange);
		forecast.dispose();
		forecast = null;

		location = null;
	}

	public void onLocationSwitch() {
		current.onLocationChange();
		forecast.onLocationChange();

		requestDelta().all = true;
	}

	/**
	 * A change that touches only the landscape, without the all or server flags, triggers no
	 * weather re-read and leaves the delta untouched.
	 */
	public void onLocationInfoChange(LocationInfoDelta delta) {
		if (delta.landscape && !delta.all && !delta.server) {
			return;
		}

		current.onLocationChange();
		forecast.onLocationChange();

		requestDelta().all = true;
	}

	/**
	 * Example: the first task creates the group, starts it and announces it on onNewTask. A second
	 * task that arrives while the group runs is only added to it, with no new event. Once the
	 * group finishes, onWeatherLoadFinish clears it on the location's thread, so the next task
	 * builds a new group.
	 */
	private void handleWeatherLoadTaskLaunch(final Task task) {
		location.getThreadController().post(new Runnable() {
			@Override
			public void run() {
				if (location == null) return; // location disposed during thread switch
				ThreadSwitchTask glTask = new ThreadSwitchTask(task, "LocationWeather.handleWeatherLoadTaskLaunch(), glTask");
				if (myWeatherTask == null) {
					myWeatherTask = new TaskGroup();
					myWeatherTask.setLabel("Location Weather load");
					myWeatherTask.setName(myWeatherTask.getLabel());
					myWeatherTask.onFinishSignal.addOnce(onWeatherLoadFinish);
				}
				myWeatherTask.add(glTask, true, null);
				if (myWeatherTask.isRunning()) return;
				myWeatherTask.start();

				if (myWeatherTask == null) return;
				TaskLaunchEvent e = new TaskLaunchEvent(myWeatherTask);
				onNewTask.dispatch(e);
			}
		});
	}

	/**
	 * Registered with addOnce on each new group, so it fires once per group.
	 */
	private EventListener onWeatherLoadFinish = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			if (location == null) return;
			location.getThreadController().post(new Runnable() {
				@Override
				public void run() {
					myWeatherTask = null;
				}
			});
		}
	};

	public void reload(boolean repeatOnServerCacheOfLocalCache) {
		current.reload(repeatOnServerCacheOfLocalCache);
		forecast.reload(repeatOnServerCacheOfLocalCache);
	}

	/**
	 * Returns the same delta on every call until apply() dispatches it.
	 */
	public LocationWeatherDelta requestDelta() {
		if (myDelta == null) myDelta = new LocationWeatherDelta();
		return myDelta;
	}

	/**
	 * myDelta is cleared before the dispatch, so listeners that call requestDelta during the event
	 * start a fresh delta instead of changing the one being sent.
	 */
	public void apply() {
		LocationWeatherDelta delta = myDelta;
		if (delta == null) return;
		EventMessage message = new EventMessage("change", delta);
		myDelta = null;
		onChange.dispatch(message);
	}

	public LocationWeatherDelta getDelta() {
		return myDelta;
	}

	public TaskGroup getWeatherTask() {
		return myWeatherTask;
	}
}
