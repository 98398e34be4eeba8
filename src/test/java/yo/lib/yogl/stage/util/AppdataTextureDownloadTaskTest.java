/*
 * Loads appdata textures through their task builder against a stub appdata server and checks the
 * outcome on disk and in the options database. A found texture is decoded into a pixel buffer,
 * saved under files/appdata at its server path, and recorded as one AppdataFileEntity expiring
 * more than 29 days ahead. A missing one ends with an http error, no buffer and no file. setUp
 * points LandscapeServer at the stub before YoRepository.init(), and tearDown closes the options
 * database after stopping the server.
 */
package yo.lib.yogl.stage.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import rs.lib.Platform;
import rs.lib.display.Stage;
import rs.lib.gl.Renderer;
import rs.lib.gl.TextureTask;
import rs.lib.time.Time;
import rs.lib.yogl.ui.UiManager;
import yo.lib.model.appdata.AppdataFileEntity;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.LandscapeServer;
import yo.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppdataTextureDownloadTaskTest {
	private StubServer server;
	private Stage stage;

	@Before
	public void setUp() throws Exception {
		Platform.init(RuntimeEnvironment.getApplication());
		server = StubServer.start(0);
		LandscapeServer.appdataServerUrl = server.baseUrl() + "appdata/";
		YoRepository.init();
		stage = new Stage(new Renderer(2048), new UiManager(1));
	}

	@After
	public void tearDown() {
		stage.dispose();
		server.stop();
		OptionsDatabase.geti().close();
	}

	private static TextureTask load(AppdataBaseTexture texture) throws InterruptedException {
		TextureTask task = texture.loadTaskBuilder.create();
		task.start();
		// Polls at most 1000 times with 10 ms sleeps plus looper work, then returns the task even
		// if unfinished, so the callers' asserts turn a timeout into a failure.
		for (int i = 0; i < 1000 && !task.isFinished(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return task;
	}

	@Test
	public void textureIsDownloadedDecodedAndItsFileMarkedUsed() throws Exception {
		AppdataBaseTexture texture = new AppdataBaseTexture(stage, "texture/clouds.png");
		TextureTask task = load(texture);
		assertTrue(task.isSuccess());
		// 16 is the width of the stub's clouds.png, showing the downloaded bytes were decoded.
		assertEquals(16, texture.getPixelBuffer().width);
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "appdata/texture/clouds.png");
		assertTrue(file.isFile());
		List<AppdataFileEntity> files = OptionsDatabase.geti().appdataDao().getAll();
		assertEquals(1, files.size());
		assertEquals("texture/clouds.png", files.get(0).filePath);
		// The expiration is stored as text and parsed back before the comparison.
		long expiration = Time.parse(files.get(0).expirationGmt);
		assertTrue(expiration > Time.getCurrentGmt() + 29 * Time.DAY);
	}

	@Test
	public void missingTextureEndsWithTheServersErrorAndNoFile() throws Exception {
		AppdataBaseTexture texture = new AppdataBaseTexture(stage, "texture/none.png");
		TextureTask task = load(texture);
		// The server's failure arrives as the task's error with id "http", not as an exception
		// from load.
		assertEquals("http", task.getError().getId());
		assertNull(texture.getPixelBuffer());
		assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "appdata/texture/none.png").exists());
	}
}
