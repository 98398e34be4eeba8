/*
 * Runs the showcase repository's update task against the stub server and checks what it returns,
 * what it keeps in memory and what it stores in OptionsDatabase. runUpdate starts the task, then
 * sleeps 10 ms and idles the main looper for up to 1000 rounds until the task finishes. The main
 * test downloads, rolls the stored showcase back to an older id with fewer groups, updates again,
 * and checks which groups come back new or keep their notified flag.
 */
package yo.lib.model.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import rs.lib.Platform;
import rs.lib.task.ResultTask;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.landscape.api.ShowcaseWebClient;
import yo.lib.model.landscape.cache.GroupEntity;
import yo.lib.model.landscape.cache.ShowcaseWithGroups;
import yo.lib.model.repository.YoRepository;
import yo.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LandscapeShowcaseRepositoryTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		Platform.init(RuntimeEnvironment.getApplication());
		server = StubServer.start(0);
		ShowcaseWebClient.baseUrl = server.baseUrl() + "api/";
		// the host (created for every test) sets the showcase's introduction version: this install is not older
		CheckShowcaseVersionTask.ourInstallVersionCode = CheckShowcaseVersionTask.ourShowcaseIntroductionVersionCode;
		// Called again in the test to get a fresh repository instance, which then works from what
		// is stored.
		YoRepository.init();
	}

	@After
	public void tearDown() {
		server.stop();
		OptionsDatabase.geti().close();
	}

	private static ShowcaseWithGroups runUpdate(LandscapeShowcaseRepository repository) throws InterruptedException {
		ResultTask<ShowcaseWithGroups> task = repository.requestUpdateTask();
		task.start();
		for (int i = 0; i < 1000 && !task.isFinished(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(task.isFinished());
		// Exactly one of result and error is set: a finished task with a result has no error, and
		// an unreachable server gives null with an error.
		assertEquals(task.getResult() == null, task.getError() != null);
		return task.getResult();
	}

	private static List<String> describe(ShowcaseWithGroups showcase) {
		// One line per group with its name, version, landscape count and flags, so a whole
		// showcase compares as one string.
		List<String> list = new ArrayList<>();
		for (GroupEntity g : showcase.groups) {
			list.add(g.groupId + " " + g.serverInfo.name + " v" + g.serverInfo.version + " landscapes=" + g.serverInfo.landscapes.size()
					+ " new=" + g.localInfo.isNew + " notified=" + g.localInfo.isNotified);
		}
		return list;
	}

	@Test
	public void downloadsCachesAndChecksTheVersion() throws Exception {
		LandscapeShowcaseRepository repository = YoRepository.geti().getShowcaseRepository();
		ShowcaseWithGroups loaded = runUpdate(repository);
		assertSame(loaded, repository.getShowcase());
		ShowcaseWithGroups stored = OptionsDatabase.geti().showcaseDao().getShowcaseWithGroups();
		assertEquals(3, stored.showcase.id);
		assertEquals(5, stored.showcase.groupCount);
		assertEquals("2026-11-20T00:00:00Z", stored.showcase.versionTimestamp);
		assertEquals("[12 Mountains v1 landscapes=3 new=false notified=false, 14 Seaside v2 landscapes=3 new=false notified=false, "
				+ "15 Cities v3 landscapes=2 new=false notified=false, 16 Forests v3 landscapes=2 new=false notified=false, "
				+ "17 Coming soon v2 landscapes=0 new=false notified=false]", describe(stored).toString());
		assertEquals(302, stored.groups.get(0).serverInfo.landscapes.get(1).id);
		// The second landscape of group 12 has id 302 and is marked premium.
		assertTrue(stored.groups.get(0).serverInfo.landscapes.get(1).isPremium);

		// Roll the cache back to version 1: group 14 as it was before, 15..17 not yet there.
		loaded.showcase.id = 1;
		loaded.groups.subList(2, 5).clear();
		loaded.groups.get(1).serverInfo.name = "Old seaside";
		loaded.groups.get(1).localInfo.isNotified = true;
		// Saved back, the cache now holds id 1 with only groups 12 and 14; 14 is renamed and
		// already notified.
		repository.save(loaded);

		YoRepository.init();
		repository = YoRepository.geti().getShowcaseRepository();
		ShowcaseWithGroups updated = runUpdate(repository);
		// After the update, 15 to 17 are new because the old cache lacked them; 14 takes the
		// server's name again but keeps notified=true; 12 was in both and is not new.
		assertEquals("[12 Mountains v1 landscapes=3 new=false notified=false, 14 Seaside v2 landscapes=3 new=false notified=true, "
				+ "15 Cities v3 landscapes=2 new=true notified=false, 16 Forests v3 landscapes=2 new=true notified=false, "
				+ "17 Coming soon v2 landscapes=0 new=true notified=false]", describe(updated).toString());
		stored = OptionsDatabase.geti().showcaseDao().getShowcaseWithGroups();
		assertEquals(describe(updated), describe(stored));
		assertEquals(3, stored.showcase.id);
		// A cache existed before, so this is not a first load, and the group added by the update
		// has a positive timestamp.
		assertFalse(stored.showcase.isFirstLoad);
		assertTrue(stored.groups.get(2).localInfo.timestamp > 0);

		// A group's flags saved through update() stay; the same server version changes nothing.
		GroupEntity cities = updated.groups.get(2);
		cities.localInfo.isNotified = true;
		// update() stores one group's flags. A further update with the same showcase id returns
		// the very same object and leaves the stored rows as they were.
		repository.update(cities);
		List<String> before = describe(OptionsDatabase.geti().showcaseDao().getShowcaseWithGroups());
		assertSame(updated, runUpdate(repository));
		assertEquals(before, describe(OptionsDatabase.geti().showcaseDao().getShowcaseWithGroups()));
		assertTrue(before.get(2).endsWith("notified=true"));
	}

	@Test
	public void unreachableServerGivesAnErrorAndKeepsTheCache() throws Exception {
		// With the server stopped the task ends in error, and nothing is stored, so
		// retrieveShowcase returns null.
		server.stop();
		LandscapeShowcaseRepository repository = YoRepository.geti().getShowcaseRepository();
		assertNull(runUpdate(repository));
		assertNull(repository.retrieveShowcase());
	}
}
