/*
 * Writes a location row, a showcase and one of its groups through the OptionsDatabase DAOs, closes
 * the database and reopens it through geti() to read them back. The rows and their converted
 * fields must survive storage: the location info parsed from JSON, and the group's server and
 * local info with a nested landscape. The schema version read on opening must be 4, and tearDown
 * closes the singleton so the next test opens it afresh.
 */
package yo.lib.model.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import rs.lib.Platform;
import yo.lib.model.landscape.LocalGroupInfo;
import yo.lib.model.landscape.api.model.ServerGroupInfo;
import yo.lib.model.landscape.api.model.ServerLandscapeInfo;
import yo.lib.model.landscape.cache.GroupEntity;
import yo.lib.model.landscape.cache.ShowcaseEntity;
import yo.lib.model.landscape.cache.ShowcaseWithGroups;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.database.EntityTypeConverter;
import yo.lib.model.location.database.LocationEntity;

@RunWith(RobolectricTestRunner.class)
public class OptionsDatabaseTest {
	@Before
	public void setUp() {
		Platform.init(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		OptionsDatabase.geti().close();
	}

	@Test
	public void rowsSurviveCloseAndReopen() throws Exception {
		OptionsDatabase db = OptionsDatabase.geti();
		assertEquals(4, db.getOpenHelper().getWritableDatabase().getVersion());

		LocationEntity location = new LocationEntity();
		location.locationId = "gn:2640729";
		// The info is parsed by the same converter the entity uses for storage. After reopening,
		// its id, name, landscape and latitude 51.75 must come back.
		location.locationInfo = EntityTypeConverter.locationInfoFromString(
				"{\"landscape\": \"com.yowindow.village\", \"server\": {\"id\": \"gn:2640729\", \"name\": \"Oxford\", \"e_time_zone\": \"+00:00\", \"latitude\": \"51.75\", \"longitude\": \"-1.26\"}}");
		db.locationDao().insertAll(location);

		ShowcaseEntity showcase = new ShowcaseEntity();
		showcase.id = 1;
		showcase.versionTimestamp = "2026-11-20T00:00:00Z";
		showcase.groupCount = 5;
		db.showcaseDao().insertAll(showcase);
		GroupEntity group = new GroupEntity();
		group.groupId = 12;
		group.showcaseId = 1;
		// The group carries nested server info with one landscape (id 301) and local info marked
		// new; all of these must read back through getShowcaseWithGroups.
		group.serverInfo = new ServerGroupInfo();
		group.serverInfo.name = "Mountains";
		group.serverInfo.landscapes = new ArrayList<>();
		ServerLandscapeInfo landscape = new ServerLandscapeInfo();
		landscape.id = 301;
		group.serverInfo.landscapes.add(landscape);
		group.localInfo = new LocalGroupInfo();
		group.localInfo.isNew = true;
		db.showcaseDao().insertAll(group);

		db.close();
		// After close() the instance reports not open, and geti() then gives a database that still
		// holds the rows written before.
		assertFalse(db.isOpen());
		db = OptionsDatabase.geti();

		List<LocationEntity> locations = db.locationDao().getAll();
		assertEquals(1, locations.size());
		LocationInfo info = locations.get(0).locationInfo;
		assertEquals("gn:2640729", info.getId());
		assertEquals("Oxford", info.getName());
		assertEquals("com.yowindow.village", info.getLandscape());
		assertEquals(51.75f, info.getServerInfo().getLatitude(), 0.001f);

		ShowcaseWithGroups read = db.showcaseDao().getShowcaseWithGroups();
		assertEquals(5, read.showcase.groupCount);
		assertEquals(1, read.groups.size());
		assertEquals("Mountains", read.groups.get(0).serverInfo.name);
		assertEquals(301, read.groups.get(0).serverInfo.landscapes.get(0).id);
		assertTrue(read.groups.get(0).localInfo.isNew);
	}
}
