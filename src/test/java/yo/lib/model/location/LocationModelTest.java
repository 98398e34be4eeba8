/*
 * Exercises location search and info download against the stub server, and the saving of location
 * infos to OptionsDatabase across simulated restarts. run() starts a task and lets await pump the
 * main looper and IO thread until it finishes; awaitSaved waits the same way for a row to appear
 * or disappear. ModelTestSupport.restart clears the in-memory collections and listeners while the
 * database stays, so a started LocationManager after it has only the stored rows. tearDown stops
 * the server and restarts the same way, so each test starts from storage.
 */
package yo.lib.model.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static yo.lib.model.ModelTestSupport.await;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import rs.lib.json.JsonDownloadTask;
import rs.lib.task.Task;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.location.database.EntityTypeConverter;
import yo.lib.model.location.database.LocationEntity;
import yo.lib.model.server.LocationServer;
import yo.lib.model.server.YoServer;
import yo.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LocationModelTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = ModelTestSupport.startServer();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		ModelTestSupport.restart();
	}

	private static void run(final Task task) throws Exception {
		task.start();
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return task.isFinished();
			}
		});
	}

	private static JsonDownloadTask search(String text) throws Exception {
		// Builds the search URL on the stub's location base with the query and the arguments "en",
		// 30 and "search", then downloads it as JSON.
		String url = LocationServer.geti().composeLocationSearchUrl(YoServer.geti().locationServerUrl, text, "en", 30, "search");
		JsonDownloadTask task = new JsonDownloadTask(url);
		run(task);
		return task;
	}

	private static void awaitSaved(final String id, final boolean saved) throws Exception {
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Compares presence with the wanted state, so the same helper waits for a save or
				// for a removal.
				return (OptionsDatabase.geti().locationDao().getEntity(id) != null) == saved;
			}
		});
	}

	@Test
	public void searchThenDownloadInfoByIdAndByCoordinates() throws Exception {
		JSONArray found = search("Oxf").getJsonArray();
		assertEquals("2640729", found.getJSONObject(0).getString("geoname_id"));
		assertEquals("Oxford", found.getJSONObject(0).getString("value"));

		LocationManager manager = new LocationManager();
		// the search panel asks by the bare id the search gave
		LocationInfoDownloadTask byId = new LocationInfoDownloadTask(new ServerLocationInfoRequest("2640729"), manager);
		run(byId);
		assertTrue(byId.isSuccess());
		// The downloaded info lands in the shared collection under the gn-prefixed id, though the
		// request used the bare one.
		LocationInfo oxford = LocationInfoCollection.geti().get("gn:2640729");
		assertEquals("Oxford", oxford.getName());
		assertEquals(2, oxford.getServerInfo().getLandscapeItems().length);

		// A request with no id but with coordinates asks by position.
		ServerLocationInfoRequest request = new ServerLocationInfoRequest(null);
		request.setCoordinates(40.78f, -73.97f);
		LocationInfoDownloadTask byCoordinates = new LocationInfoDownloadTask(request, manager);
		run(byCoordinates);
		assertEquals("gn:5125771", byCoordinates.getInfo().getId());
		// Manhattan is a district: its city comes along
		assertEquals("gn:5128581", byCoordinates.getInfo().getServerInfo().getCityId());
		assertNotNull(LocationInfoCollection.geti().get("gn:5128581"));
		// The downloaded info reports a time zone of -5.
		assertEquals(-5f, byCoordinates.getInfo().getTimeZone(), 0f);
	}

	@Test
	public void savedLocationsSurviveRestartAndRemovalSticks() throws Exception {
		new LocationManager().start();
		run(new LocationInfoDownloadTask(new ServerLocationInfoRequest("gn:5110302"), new LocationManager()));
		// The downloaded Brooklyn info must reach the database before the orphan row is inserted
		// and the restart.
		awaitSaved("gn:5110302", true);
		// a district whose city is not saved is skipped, not the rest
		LocationEntity orphan = new LocationEntity();
		orphan.locationId = "gn:5125771";
		orphan.locationInfo = EntityTypeConverter.locationInfoFromString("{\"server\": {\"id\": \"gn:5125771\", \"city_id\": \"gn:1\"}}");
		// Inserted straight through the DAO, bypassing the collection, as a row left from before.
		OptionsDatabase.geti().locationDao().insertAll(orphan);

		ModelTestSupport.restart();
		LocationManager manager = new LocationManager();
		manager.start();
		// After the restart a new started manager loads from the rows: Brooklyn and its city New
		// York City are held, Oxford is held, and the orphan district is left out.
		assertEquals("Brooklyn", LocationInfoCollection.geti().get("gn:5110302").getName());
		assertEquals("New York City", LocationInfoCollection.geti().get("gn:5128581").getName());
		assertNotNull(LocationInfoCollection.geti().get("gn:2640729"));
		assertNull(LocationInfoCollection.geti().get("gn:5125771"));

		// a new info put in place of a held one is saved when it changes
		LocationInfo oxford = EntityTypeConverter.locationInfoFromString("{\"server\": {\"id\": \"gn:2640729\", \"name\": \"Oxford\"}}");
		LocationInfoCollection.geti().put(oxford);
		oxford.setLandscape("com.yowindow.seaside");
		// apply() publishes the landscape change; the await waits until the stored row carries the
		// new landscape.
		oxford.apply();
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				LocationEntity saved = OptionsDatabase.geti().locationDao().getEntity("gn:2640729");
				return saved != null && "com.yowindow.seaside".equals(saved.locationInfo.getLandscape());
			}
		});

		manager.putToRecentsAndPurgeOld("5110302");
		// Removing the recent drops the info from the collection at once, while the row goes away
		// later, which awaitSaved(false) waits for.
		manager.removeRecent("5110302");
		assertNull(LocationInfoCollection.geti().get("gn:5110302"));
		awaitSaved("gn:5110302", false);

		ModelTestSupport.restart();
		// A second restart shows the removal stuck, while the city row stays.
		new LocationManager().start();
		assertNull(LocationInfoCollection.geti().get("gn:5110302"));
		assertNotNull(LocationInfoCollection.geti().get("gn:5128581"));
	}

	@Test
	public void failedRequestsEndWithTheirError() throws Exception {
		// An empty query ends with an "http" error carrying the server's message, and an unknown
		// id ends with "http" and adds nothing to the collection.
		JsonDownloadTask emptySearch = search("");
		assertEquals("http", emptySearch.getError().getId());
		assertEquals("Empty query", emptySearch.getError().getMessage());

		LocationInfoDownloadTask unknown = new LocationInfoDownloadTask(new ServerLocationInfoRequest("gn:1"), new LocationManager());
		run(unknown);
		assertEquals("http", unknown.getError().getId());
		assertNull(LocationInfoCollection.geti().get("gn:1"));

		server.stop();
		// With the server stopped, the same search fails with a "network" error instead.
		assertEquals("network", search("Oxf").getError().getId());
	}
}
