/*
 * Runs the app's stage in a full-screen activity with no action bar. It builds an
 * ActivityController, places that controller's stage view into the main content layout, and hides
 * the splash view when the controller signals. Pause and resume are passed on to the controller,
 * guarded so that nothing reaches it after destroy and resume takes effect only after a pause.
 */
package yo.daydream;

import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.activity.ActivityController;
import yo.app.AppInstance;
import yo.app.R;
import yo.app.stage.StageView;

public class DreamTestActivity extends AppCompatActivity {
	private AppInstance appController;
	private EventListener onMainContentReady = new EventListener() {
		public void onEvent(Object event) {
			handleEvent((Event)event);
		}

		public void handleEvent(Event event) {
			onMainContentReady();
		}
	};

	private EventListener hideSplash = new EventListener() {
		public void onEvent(Object event) {
			handleEvent((Event)event);
		}

		public void handleEvent(Event event) {
			hideSplash();
		}
	};

	private boolean destroyed = false;
	/**
	 * Starts as true so that the first onResume after onCreate resumes the controller.
	 */
	private boolean paused = true;

	public DreamTestActivity() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this comes first.
		supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);

		getSupportActionBar().hide();
		Window window = getWindow();
		int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		window.setFlags(flags, flags);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		setContentView(R.layout.activity_main);

		appController = new ActivityController(this);
		appController.create();

		// The stage view is read only after create() has run on the controller.
		StageView stageView = appController.screen;
		RelativeLayout view = (RelativeLayout)findViewById(R.id.main_content);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		view.addView(stageView, layoutParams);

		appController.contentReadySignal.add(onMainContentReady);
		appController.splashSignal.add(hideSplash);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set before disposal so that later pause, resume and content callbacks return early
		// instead of touching the nulled controller.
		destroyed = true;
		appController.dispose();
		appController = null;
	}

	private void hideSplash() {
		View view = findViewById(R.id.splash_view);
		view.setVisibility(View.GONE);
	}

	public void onMainContentReady() {
		if (this.destroyed) {
			return;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (destroyed) return;
		paused = true;
		appController.pause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (destroyed) {
			return;
		}
		// A second resume with no pause in between is ignored, so the controller is resumed once
		// per pause.
		if (!paused) return;
		paused = false;
		appController.resume();
	}
}
