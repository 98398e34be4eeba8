package yo.lib.model.landscape;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import rs.lib.Debug;
import rs.lib.LoadError;
import rs.lib.task.ResultTask;
import rs.lib.thread.ThreadControl;

import yo.lib.model.landscape.api.ShowcaseWebClient;
import yo.lib.model.landscape.api.model.ServerGroupInfo;
import yo.lib.model.landscape.api.model.ServerShowcaseInfo;
import yo.lib.model.landscape.cache.GroupEntity;
import yo.lib.model.landscape.cache.ShowcaseEntity;
import yo.lib.model.landscape.cache.ShowcaseWithGroups;

/**
 * Brings the cached showcase up to the server's version, off the task's thread. With nothing
 * cached the whole showcase is loaded; otherwise the server's version is asked first, and only
 * when it differs are the groups changed since the cached version loaded. A group that was not
 * cached before is new; on the first load all groups are new only for an install older than the
 * showcase. The result is the updated showcase, or null with an error when the server could not
 * be read.
 */
public class CheckShowcaseVersionTask extends ResultTask<ShowcaseWithGroups> {
	private static final String LOG_TAG = "CheckShowcaseVersionTask";
	/**
	 * One thread for every task, so two updates never read and save the showcase at the same time;
	 * a second update waits for the first.
	 */
	private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

	/** The app version code that brought the showcase. */
	public static int ourShowcaseIntroductionVersionCode = 0;
	/** The app version code of the install, when it is known (set on the first launch). */
	public static int ourInstallVersionCode = 0;

	private final LandscapeShowcaseRepository myRepository;

	public CheckShowcaseVersionTask(LandscapeShowcaseRepository repository) {
		myRepository = repository;
	}

	@Override
	protected void doStart() {
		final ThreadControl threadController = getThreadController();
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final ShowcaseWithGroups showcase = update();
				// The result and the finish are set on the task's own thread, not on the
				// executor's.
				threadController.post(new Runnable() {
					@Override
					public void run() {
						result = showcase;
						if (showcase == null) {
							errorFinish(new LoadError("network", "Showcase not loaded"));
							return;
						}
						done();
					}
				});
			}
		});
	}

	private ShowcaseWithGroups update() {
		ShowcaseWebClient client = new ShowcaseWebClient();
		ShowcaseWithGroups showcase = myRepository.retrieveShowcase();
		long now = System.currentTimeMillis();
		if (showcase == null) {
			ServerShowcaseInfo info = client.getShowcase();
			if (info == null) return null;
			showcase = new ShowcaseWithGroups();
			showcase.showcase = new ShowcaseEntity();
			showcase.showcase.isFirstLoad = true;
			showcase.groups = new ArrayList<>();
			// For example, install 100 and introduction 120 mark every group new. With both left
			// at 0, nothing is new.
			boolean isNew = ourInstallVersionCode < ourShowcaseIntroductionVersionCode;
			return store(showcase, info, isNew, now);
		}

		ServerShowcaseInfo version = client.getShowcaseVersion();
		if (version == null) return null;
		// Set before the version compare, so a check with no new version still saves its time at
		// the next step.
		showcase.showcase.versionCheckTimestamp = now;
		Debug.log(LOG_TAG, "update: version %d, cached %d", version.version, showcase.showcase.id);
		if (version.version == showcase.showcase.id) {
			myRepository.save(showcase);
			return showcase;
		}
		// Asks only for the groups changed between the cached version and the server's.
		ServerShowcaseInfo changes = client.getShowcase((int) showcase.showcase.id, version.version);
		if (changes == null) return null;
		// A showcase that took changes is never a first load again.
		showcase.showcase.isFirstLoad = false;
		// Groups that come with an update are always new.
		return store(showcase, changes, true, now);
	}

	/**
	 * Puts the server's groups in place of the cached ones with the same id; the others are added
	 * with their new flag.
	 */
	private ShowcaseWithGroups store(ShowcaseWithGroups showcase, ServerShowcaseInfo info, boolean isNew, long now) {
		// The row's id becomes the new version; save() replaces the old row.
		showcase.showcase.id = info.version;
		showcase.showcase.versionTimestamp = info.timestamp;
		showcase.showcase.groupCount = info.groupCount;
		showcase.showcase.versionCheckTimestamp = now;
		List<ServerGroupInfo> groups = info.groups;
		// info must carry groups; a version-only answer has none.
		for (int i = 0; i < groups.size(); i++) {
			ServerGroupInfo serverInfo = groups.get(i);
			GroupEntity group = findGroup(showcase.groups, serverInfo.id);
			// A cached group keeps its localInfo (its new and notified flags and timestamp); only
			// its serverInfo is replaced below.
			if (group == null) {
				group = new GroupEntity();
				group.groupId = serverInfo.id;
				group.localInfo = new LocalGroupInfo();
				group.localInfo.isNew = isNew;
				group.localInfo.timestamp = now;
				showcase.groups.add(group);
			}
			group.serverInfo = serverInfo;
		}
		myRepository.save(showcase);
		return showcase;
	}

	/**
	 * groupId is unique among stored groups, so the first match is the only one.
	 */
	private static GroupEntity findGroup(List<GroupEntity> groups, long groupId) {
		for (int i = 0; i < groups.size(); i++) {
			if (groups.get(i).groupId == groupId) return groups.get(i);
		}
		return null;
	}
}
