/*
 * Shows a landscape photo over a GL sky stage, in one of three modes: swipe preview, horizon
 * level, or pan and crop. Three jobs feed one CompositeTask: the GL surface being created, the
 * preview bitmap arriving, and the stage textures loading. When all are done,
 * preloadFinishListener moves to the GL thread, where the stage is built and given the horizon. It
 * then posts back to the UI thread to show the landscape and fade the splash. Horizon edits go
 * into the landscape manifest and are pushed to the stage thread, and leaving the screen picks the
 * next step from the mode and from flags set on the way.
 */
package yo.lib.skyeraser.ui.preview;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import rs.lib.Debug;
import rs.lib.Platform;
import rs.lib.core.ContextHolder;
import rs.lib.display.Container;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Localizer;
import rs.lib.task.CompositeTask;
import rs.lib.task.ManualTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.task.ThreadSwitchTask;
import rs.lib.time.Time;
import rs.lib.util.Require;

import yo.lib.R;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.skyeraser.SkyEraserGlView;
import yo.lib.skyeraser.colorkill.ColorKillUtils;
import yo.lib.skyeraser.core.LandscapeSource;
import yo.lib.skyeraser.data.loader.PhotoDataLoader;
import yo.lib.skyeraser.util.Logger;
import yo.lib.skyeraser.ui.animation.SplashAnimations;
import yo.lib.skyeraser.ui.view.PreviewPhotoView;
import yo.lib.yogl.stage.YoStage;
import yo.lib.yogl.stage.landscape.Landscape;
import yo.lib.yogl.stage.landscape.LandscapeViewManifest;

/**
 * Shows the landscape photo in one of three modes:
 * preview with time travel by swiping, horizon level adjustment, or pan and crop.
 */
public abstract class PreviewFragment extends EditorFragment implements LoaderManager.LoaderCallbacks<Object>, PreviewPhotoView.HorizonLevelListener, PreviewPhotoView.ResizeListener{
    // 1 - preview, 2 - horizon level, 3 - pan and crop
    private int mode;
    private View containerView;
    /**
     * Set false in onCreateView and true in onDestroyView; the GL callbacks check it so a late
     * surface or preload event does not rebuild a stage for a torn-down view.
     */
    private boolean destroyed;
    private YoStage stage;
    private LocationManager locationManager;
    private MomentModel stageModel;
    private Bitmap previewBitmap;
    /**
     * Picked in onPhotoDataLoaded for mode 2; while it is still 0, onCreateOptionsMenu falls
     * through to the empty menu.
     */
    private int menuResId;
    private Location location;
    private ViewGroup guideSection;
    private GestureDetector gestureDetector;
    /**
     * Bitmap (or crop frame) width divided by 24, so a swipe across the full width moves a whole
     * day; a 1200 px wide bitmap gives 50 px per hour.
     */
    private float pixelsPerHour;
    /**
     * True while the horizon loader runs; it holds back the landscape reveal in setPreviewBitmap
     * and onGlPreloadFinished, and onLoadFinished clears it and does the reveal itself.
     */
    private boolean loaderPending;
    private Button actionButton;
    /**
     * Set by a back press that accepts a sky-less photo; onFinishing then navigates onward with 2
     * instead of finishing.
     */
    private boolean horizonConfirmed;
    private CropController cropController;
    private ViewGroup cropViewContainer;
    /**
     * Set by acceptCrop; onFinishing reads it with isCropReady to decide between finishing and
     * navigating with 1.
     */
    private boolean cropAccepted;
    private SkyEraserGlView glView;
    private PreviewPhotoView photoView;
    /**
     * Set at the start of initStage; it tells onDestroyView that the size listener was registered
     * and tells the loader and bitmap paths that the GL side is done.
     */
    private boolean landscapeReady = false;
    private View splashView;
    /**
     * Completed by onSurfaceCreated; bitmapLoadTask is completed by setPreviewBitmap, and both sit
     * in loadTasks.
     */
    private ManualTask surfaceTask;
    private ManualTask bitmapLoadTask;
    private CompositeTask loadTasks;
    /**
     * Bound to the looper of the thread that builds the fragment; posts through it move GL-thread
     * results back to that thread.
     */
    private Handler handler = new Handler();
    private EventListener surfaceListener = event -> onSurfaceCreated((Event) event);

    /**
     * Builds the location and moment model, creates the stage on the GL view's renderer, and adds
     * the texture load, wrapped in a thread switch, to loadTasks before marking surfaceTask done.
     */
    private void onSurfaceCreated(Event event) {
        Logger.debug(logTag, "onEvent: onSurfaceCreated");
        if (destroyed) {
            return;
        }

        this.location = new Location(this.locationManager, "skyEraserPreview");
        this.location.setId("2640729");
        this.stageModel = new MomentModel(this.location, "Main moment model");
        // In horizon mode the moment is moved to today's sunrise: the rise time is added to the
        // local day start, so a rise offset of six hours lands at 06:00 today.
        if (this.mode == 2) {
            long riseTime = this.stageModel.day.getSunRiseSetTime().getRiseTime();
            long dayStart = Time.trimToDay(Time.getLocalTime(this.stageModel.moment.getTimeZone()));
            this.stageModel.moment.setLocalTime(riseTime + dayStart);
            this.stageModel.moment.update();
        }

        this.stage = new YoStage(this.stageModel, this.glView.stageRenderer, null);
        CompositeTask textureLoadTask = this.stage.getTextureController().requestLoadTask();
        this.loadTasks.add(new ThreadSwitchTask(textureLoadTask, "PreviewFragment.onSurfaceCreated(), threadSwitch"));
        this.surfaceTask.done();
	}

    /**
     * Fires when every task in loadTasks has finished.
     */
    private Task.FinishCallback preloadFinishListener = new Task.FinishCallback() {
        @Override
        public void onFinish(TaskEvent e) {
            if (PreviewFragment.this.destroyed) {
                return;
            }
            // The stage and the renderer's root container are built on the GL thread, so the stage
            // work is posted there rather than run on the calling thread.
            PreviewFragment.this.glView.getThreadController().post(new Runnable() {
                @Override
                public void run() {
                    PreviewFragment.this.onGlPreloadFinished();
                    PreviewFragment.this.updateSkyHorizon();
                }
            });
        }
	};

    /**
     * Registered in initStage, so the stage bounds follow the GL root container whenever it
     * resizes.
     */
    private EventListener stageSizeListener = event -> onStageSizeChanged((Event) event);

    private void onStageSizeChanged(Event event) {
        this.updateStageBounds();
    }

    /**
     * Attached only in mode 1; every touch is handed to the gesture detector, and its result
     * decides whether the view keeps the gesture.
     */
    private View.OnTouchListener touchListener = (view, event) -> gestureDetector.onTouchEvent(event);

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onScroll(MotionEvent mEvent1, MotionEvent mEvent2, float distanceX, float distanceY) {
            // Before the stage is loaded there is no stage, nor a bitmap width, to swipe through.
            if (!stageLoaded) return false;
            onUserInteraction();
            // distanceX is the previous x minus the current x, so a drag to the right gives a
            // positive change in hours; at 50 px per hour, a 100 px drag right adds 2 hours.
            float hours = -distanceX / pixelsPerHour;
            // The double modulo keeps the hour in [0, 24) even when the sum is negative: hour 1
            // with -3 hours gives (-2 % 24 + 24) % 24 = 22.
            hourOfDay = ((hourOfDay + hours) % 24 + 24) % 24;
            // The moment and light are updated on the stage thread, and the resulting ambient
            // color is then sent to the UI thread to tint the photo by multiplication, with no
            // added color.
            stage.getThreadController().post(new Runnable() {
                @Override
                public void run() {
                    MomentModel momentModel = stage.getStageModel().momentModel;
                    stage.getStageModel().moment.setLocalRealHour(hourOfDay);
                    momentModel.apply();
                    stage.getStageModel().apply();
                    int ambientColor = stage.getStageModel().light.getAmbientLightColor();
                    Activity activity = getActivity();
                    // The fragment may have been detached before the stage thread reached this
                    // point.
                    if (activity == null) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            photoView.setColorFilter(new LightingColorFilter(ambientColor, 0));
                        }
                    });
                }
            });
            return true;
        }

        // Returning true for the down event keeps the rest of the gesture coming, since the touch
        // listener returns the detector's result.
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    };

    /**
     * -1 until the first swipe; the first onScroll wraps it into [0, 24) as well.
     */
    private float hourOfDay;
    /**
     * Reused x,y buffer for mapping the stored horizon through the photo matrix.
     */
    private float[] pointBuffer;
    /**
     * Set true only at the end of initStage; swipes and updateSkyHorizon do nothing until then.
     */
    private boolean stageLoaded;

    /**
     * Starts in preview mode; setMode has to run before onCreateView, which branches on the mode.
     */
    protected PreviewFragment(String title) {
        super(title);
        this.mode = 1;
        this.landscapeReady = false;
        this.hourOfDay = -1;
        this.pointBuffer = new float[2];
        this.stageLoaded = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View view = inflater.inflate(R.layout.preview_layout, container, false);
        this.destroyed = false;
        this.setupViews(view);
        if (this.mode == 2) {
            if (getAppSettings().analyticsEnabled) {
                Platform.getInstance().analytics.logEvent("dse_horizon_level", new Bundle());
            }
            this.guideSection = view.findViewById(R.id.guide_section);
        } else if (this.mode == 1) {
            if (getAppSettings().analyticsEnabled) {
                Platform.getInstance().analytics.logEvent("dse_preview", new Bundle());
            }
            this.guideSection = view.findViewById(R.id.preview_guide_section);
        } else if (mode == 3) {
            if (getAppSettings().analyticsEnabled) {
                Platform.getInstance().analytics.logEvent("dse_crop", new Bundle());
            }
            cropViewContainer = view.findViewById(R.id.crop_view_container);
            inflater.inflate(R.layout.cut_frame_fragment, cropViewContainer, true);
            // The crop controller starts disabled; it gets its source and becomes visible in
            // onPhotoDataLoaded.
            cropController = new CropController(this);
            cropController.setEnabled(false);
            cropController.attachTo(cropViewContainer);
            guideSection = view.findViewById(R.id.preview_guide_section);
            // This replaces the button setupViews already looked up, so in crop mode actionButton
            // refers to the crop frame's button.
            actionButton = cropViewContainer.findViewById(R.id.button);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getLandscapeSource() == null) {
                        return;
                    }
                    LandscapeViewManifest landscapeViewManifest = getLandscapeSource().info.getManifest().getDefaultView();
                    // With no sky, or a view that does not want sky, the crop is accepted and the
                    // editor finishes; otherwise goForward accepts and navigates with 1.
                    boolean navigateNext = !getLandscapeSource().hasSky() || !landscapeViewManifest.wantSky();
                    if (navigateNext) {
                        acceptCrop();
                    } else {
                        goForward();
                    }
                }
            });
        } else {
            throw new IllegalArgumentException("Unexpected mode " + this.mode);
        }
        initLayout();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.destroyed = true;
        if (cropController != null) {
            cropController.release();
        }

        if (this.glView == null) {
            return;
        }
        ((ViewGroup)this.glView.getParent()).removeView(this.glView);
        this.glView.getThreadController().stop(true);
        if (this.stage != null) {
            // The size listener is only added by initStage, which also sets landscapeReady.
            if (this.landscapeReady) {
                this.glView.stageRenderer.rootContainer.onSizeChange.remove(this.stageSizeListener);
            }

            this.stage.dispose();
            this.stage = null;
        }

        if (this.stageModel != null) {
            this.stageModel.dispose();
            this.stageModel = null;
        }

        if (this.location != null) {
            this.location.dispose();
            this.location = null;
        }

        this.glView.dispose();
        this.glView = null;
	}

    @Override
    protected String getTitle() {
        if (mode == 2) {
            return Localizer.localize("Horizon Level");
        } else if (mode == 3) {
            return Localizer.localize("Pan and Crop");
        } else {
            return Localizer.localize("Preview");
        }
    }

    @Override
    public boolean shouldShowSky() {
        if (getLandscapeSource() != null) {
            LandscapeViewManifest viewManifest = getLandscapeSource().info.getManifest().getDefaultView();
            return viewManifest.wantSky();
        }
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        if (mode == 2 && menuResId>0) {
            inflater.inflate(menuResId, menu);
        } else if (mode == 3) {
            int id = cropController.getMenuResId();
            if (id > 0) {
                inflater.inflate(id, menu);
            }
        } else {
            inflater.inflate(R.menu.sky_eraser_empty_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // Forward moves to the next step; accept confirms the crop and finishes.
        boolean eventConsumed = false;
        if (item.getItemId() == R.id.forward) {
            goForward();
            eventConsumed = true;
        } else if (item.getItemId() == R.id.accept) {
            acceptCrop();
            eventConsumed = true;
        }
		return eventConsumed;
    }

	/**
	 * The controller is absent outside crop mode, and finishing still happens with a positive
	 * result.
	 */
	private void acceptCrop() {
        if (cropController!=null) cropController.accept();
		finishWithResult( true);
		cropAccepted = true;
	}

    /**
     * Makes sure Platform and ContextHolder exist using the application context, puts a new GL
     * view in the main content, and builds loadTasks from surfaceTask and bitmapLoadTask; the
     * stage textures join later from onSurfaceCreated.
     */
    private void setupViews(View view) {
        stageLoaded = false;
        splashView = view.findViewById(R.id.splash);

        Logger.debug(logTag, "init: mode=%d", mode);
        Context context = getContext().getApplicationContext();
        if (Platform.getInstance()==null) {
            Platform.init(context);
        }
        if (ContextHolder.getInstance()==null) {
            ContextHolder.init(context);
        }
        CompositeTask loadTasks = new CompositeTask();
        this.locationManager = new LocationManager();
        this.glView = new SkyEraserGlView(context);
        this.glView.surfaceEvent.add(this.surfaceListener);
        ViewGroup mainContainerView = view.findViewById(R.id.main_content);
        if (mode == 3) {
            // Five millimetres turned into pixels for the screen's density; the bottom margin
            // leaves room for the button plus two content margins.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 5, view.getContext().getResources().getDisplayMetrics());
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mainContainerView.getLayoutParams();
            params.leftMargin = padding;
            params.rightMargin = padding;
            params.topMargin = padding;
            params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.blue_button_heght)+getResources().getDimensionPixelSize(R.dimen.base_content_margin)*2;
            mainContainerView.setLayoutParams(params);
        }
        if (mainContainerView != null) {
            mainContainerView.addView(this.glView);
        }

        this.surfaceTask = new ManualTask();
        loadTasks.add(this.surfaceTask);
        containerView = view.findViewById(R.id.container);
        photoView = view.findViewById(R.id.preview_view);
        bitmapLoadTask = new ManualTask();
        bitmapLoadTask.setName("bitmapLoadTask");
        loadTasks.add(bitmapLoadTask);
        bitmapLoadTask.start();

        // set bitmap which was loaded before
        if (mode==1 && previewBitmap!=null) {
            setPreviewBitmap(previewBitmap);
        }

        if (mode==1) {
            this.gestureDetector = new GestureDetector(context, gestureListener);
            this.containerView.setOnTouchListener(touchListener);
            ViewGroup cardView = view.findViewById(R.id.card_view);
            ViewGroup.LayoutParams layout = cardView.getLayoutParams();
            if (layout instanceof ViewGroup.MarginLayoutParams) {
                // remove the bottom margin of the card
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layout;
                marginLayoutParams.setMargins(marginLayoutParams.leftMargin, marginLayoutParams.topMargin, marginLayoutParams.rightMargin, 0);
                cardView.setLayoutParams(marginLayoutParams);
            }
        }
        // The field is set only once the composite holds its tasks; when all of them finish, the
        // preload listener runs.
        this.loadTasks = loadTasks;
        this.loadTasks.onFinishCallback = this.preloadFinishListener;
        this.loadTasks.start();

        actionButton = view.findViewById(R.id.button);
        // Only horizon mode shows this button.
        actionButton.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getLandscapeSource() == null) {
                    return;
                }
                LandscapeViewManifest landscapeViewManifest = getLandscapeSource().info.getManifest().getDefaultView();
                boolean navigateNext = !getLandscapeSource().hasSky() || !landscapeViewManifest.wantSky();
                if (navigateNext) {
                    acceptCrop();
                } else {
                    goForward();
                }
            }
        });
    }

    @Override
    public void refreshLayout() {
        updateSkyHorizon();
        updateGuidePosition();
        updateHorizonThreshold();
    }

    private void goForward() {
        // Horizon mode navigates with 2 and crop mode accepts and navigates with 1; preview mode
        // does nothing here.
        if (mode == 2) {
            getBooleanSettings().navigate(2);
        } else if (mode == 3) {
            cropController.accept();
            getBooleanSettings().navigate(1);
        }
    }

    @Override
    public void releaseResources() {
        if (previewBitmap!=null) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
        if (photoView!=null) {
            photoView.recycle();
        }
        if (cropController!=null) {
            cropController.reset();
            cropController = null;
        }
    }

    /**
     * Returns the horizon as a view y coordinate. Mode 1 maps the stored horizonLevel argument,
     * which defaults to the bitmap bottom, through the photo matrix. Mode 2 reads the slider
     * thumb, and mode 3 returns -1, which updateLandscapeHorizon treats as nothing to apply. In
     * mode 1 previewBitmap must be set, as the default is computed every time.
     */
    private int getHorizonPosition() {
        float horizonLevel;
        if (this.mode == 1) {
            this.pointBuffer[0] = 0;
            this.pointBuffer[1] = this.getArguments().getInt("horizonLevel", this.previewBitmap.getHeight());
            // With a matrix that scales by 2 and shifts down by 50, a stored level of 300 maps to
            // 650.
            this.photoView.getPhotoMatrix().mapPoints(this.pointBuffer);
            horizonLevel = this.pointBuffer[1];
        } else {
            if (this.mode != 2) {
                return -1;
            }
            horizonLevel = this.photoView.getThumbVerticalPosition();
        }
        return (int) horizonLevel;
    }

    @Override
    public void onPhotoDataLoaded(LandscapeSource landscapeSource) {
        Logger.debug(logTag, "onPhotoDataLoaded");
        boolean showGuideText = false;
        if (mode==2 && landscapeSource!=null) {
            setPreviewBitmap(createPreviewBitmap(landscapeSource));
            showHint(guideSection, Localizer.localize("Set horizon level"));
            updateGuidePosition();
            updateHorizonThreshold();
            LandscapeViewManifest viewManifest = getLandscapeSource().info.getManifest().getDefaultView();
            // True means no sky or a view without sky, which leads to the accept button and accept
            // menu instead of Next.
            showGuideText = !getLandscapeSource().hasSky() || !viewManifest.wantSky();
            if (showGuideText) {
                actionButton.setText(Localizer.getAcceptText());
                menuResId = R.menu.sky_eraser_accept;
            } else {
                actionButton.setText(Localizer.localize("Next"));
                menuResId = R.menu.sky_eraser_forward;
            }
        } else if (mode==1 && hasPreviewPhoto()) {
            // In preview mode a bitmap supplied earlier is kept; a new one is built only if none
            // exists.
            if (previewBitmap==null && landscapeSource.photo!=null) {
                setPreviewBitmap(createPreviewBitmap(landscapeSource));
            }
        } else if (mode == 3 && landscapeSource!=null) {
            // The crop view is fed when a photo and mask arrive with no preview yet, or whenever a
            // photo exists for a view that does not want sky.
            boolean loadPhoto = previewBitmap==null && landscapeSource.photo!=null && landscapeSource.mask!=null;
            boolean wantSky = landscapeSource.info.getManifest().getDefaultView().wantSky();
            if (loadPhoto || (!wantSky && landscapeSource.photo!=null)) {
                Require.notNull(glView, "myGlView null");
                if (glView == null) {
                    Debug.error(String.format("myGlView null. mode=%s, destroyed=%b", mode, destroyed));
                    return;
                }
                glView.setVisibility(wantSky? View.VISIBLE : View.INVISIBLE);
                // The crop frame width is used here, so a swipe across the frame is one day.
                pixelsPerHour = cropViewContainer.getWidth() / 24f;
                // Passing null keeps the current bitmap but still completes bitmapLoadTask, so
                // loadTasks can finish.
                setPreviewBitmap(null);
                cropController.setSource(landscapeSource, createPreviewBitmap(landscapeSource));
                cropController.setVisible(true);
                boolean skyMasked = !wantSky || !landscapeSource.hasSky();
                cropController.setSkyMasked(skyMasked);
            }
        }
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Measured with unspecified sizes; if the guide fits above the photo, its bottom is placed two
     * margins above the photo top: top 400, height 100 and margin 16 give a shift of 268.
     */
    private void updateGuidePosition() {
        RectF rect = photoView.getPhotoRect();
        guideSection.measure(0,0);
        int height = guideSection.getMeasuredHeight();
        if (height < rect.top) {
            int defaultMargin = getResources().getDimensionPixelSize(R.dimen.base_content_margin);
            ViewCompat.setTranslationY(guideSection, rect.top-height-defaultMargin*2);
        } else {
            ViewCompat.setTranslationY(guideSection, 0);
        }
    }

    /**
     * The horizon slider may not rise above the guide's bottom plus one margin; with the numbers
     * above that is 268 + 16 + 100 = 384.
     */
    private void updateHorizonThreshold() {
        int height = guideSection.getMeasuredHeight();
        int defaultMargin = getResources().getDimensionPixelSize(R.dimen.base_content_margin);
        photoView.setMaxHorizonThreshold((int) (ViewCompat.getTranslationY(guideSection) + defaultMargin + height));
    }

    /**
     * Draws the photo rotated into a new transparent ARGB bitmap and, if there is a mask, clears
     * the masked area.
     */
    private Bitmap createPreviewBitmap(LandscapeSource landscapeSource) {
        Logger.debug(logTag, "createPreviewBitmap");
        int rot = landscapeSource.info.getManifest().getDefaultView().getRotation();
        int width = landscapeSource.photo.getWidth();
        int height = landscapeSource.photo.getHeight();
        // Only odd multiples of 90 swap the sides: a 4000x3000 photo at 90 or 270 degrees gives a
        // 3000x4000 preview, while 180 keeps it.
        if ((rot/90)%2!=0) {
            int t = height;
            height = width;
            width = t;
        }
        Bitmap preview = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        preview.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(preview);
        Matrix m = new Matrix();
        // The rotation uses the unrotated photo size, and the mask is drawn under the same canvas
        // matrix, so both line up.
        ColorKillUtils.applyRotation(m, rot, landscapeSource.photo.getWidth(), landscapeSource.photo.getHeight() );
        canvas.concat(m);
        canvas.drawBitmap(landscapeSource.photo, 0, 0, null);
        if (landscapeSource.mask==null) {
            return preview;
        }
        // cut the masked area out of the photo
        Paint maskPaint = new Paint();
        // DST_OUT removes the destination wherever the mask is opaque, leaving those pixels
        // transparent.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        canvas.drawBitmap(landscapeSource.mask, 0, 0, maskPaint);
        return preview;
    }

    @Override
    protected boolean canGoBack() {
        // Preview mode allows going back only once a preview photo exists.
        if (mode==2 || mode==3) {
            return super.canGoBack();
        }
        return hasPreviewPhoto();
    }

    @Override
    public void onHorizonLevelChanged(float levelRatio) {
        saveHorizonLevel();
        updateSkyHorizon();
    }

    /**
     * Called from the preload callback, the loader result, the horizon listener and layout
     * refreshes; before initStage it only logs.
     */
    private void updateSkyHorizon () {
        if (stageLoaded) {
            updateLandscapeHorizon();
        } else {
            Logger.debug(logTag, "updateSkyHorizon: stage NOT loaded yet");
        }
    }
    private void saveHorizonLevel() {
        if (getLandscapeSource() != null) {
            LandscapeSource landscapeSource = getLandscapeSource();
            LandscapeViewManifest landscapeManifest = landscapeSource.info.getManifest().getDefaultView();

            // store horizon position in manifest
            float levelRatio = this.photoView.getHorizonLevel();
            // The ratio is scaled by the source's scale and truncated: 0.42 at scale 2048 stores
            // 860. setPreviewBitmap and onLoadFinished divide by the same scale to get the ratio
            // back.
            float photoHeight = landscapeSource.scale;
            landscapeManifest.setHorizonLevel((int) (levelRatio * photoHeight));
        }
    }

    @Override
    public void onStop(){
        // Horizon mode saves the slider position even when the screen is left without confirming.
        if (mode== 2 && getLandscapeSource()!=null) {
            saveHorizonLevel();
            LandscapeViewManifest landscapeManifest = getLandscapeSource().info.getManifest().getDefaultView();
            Logger.debug(logTag, "onStop: level=%d", landscapeManifest.getHorizonLevel());
        }
        super.onStop();
    }

    @Override
    public Loader<Object> onCreateLoader (int i, Bundle bundle) {
        prepareLoader();
        PhotoDataLoader loader = new PhotoDataLoader(getActivity());
        loader.setSource(getLandscapeSource().getSourceUri());
		return loader;
	}

    @Override
    public void onLoadFinished (Loader<Object> loader, Object data) {
        Logger.info(logTag, "onLoadFinished: ");
        LandscapeSource landscapeSource = this.getLandscapeSource();
        LandscapeViewManifest landscapeViewManifest = landscapeSource.info.getManifest().getDefaultView();
        // The loader found the photo's horizon; it becomes the manifest's.
        if (data != null) landscapeViewManifest.setHorizonLevel(((LandscapeSource) data).info.getManifest().getDefaultView().getHorizonLevel());
        float levelRatio = landscapeViewManifest.getHorizonLevel() / landscapeSource.scale;

        this.photoView.setHorizonLevel(levelRatio);
        this.updateSkyHorizon();
        // The loader is destroyed so that a later initLoader with the same id starts a new load.
        this.getLoaderManager().destroyLoader(loader.getId());
        this.loaderPending = false;
        // If the GL side is already done, its reveal was held back by loaderPending and happens
        // here.
        if (this.landscapeReady) {
            this.onLandscapeReady();
            SplashAnimations.fadeOut(this.splashView);
        }

	}

	@Override
	public void onLoaderReset (Loader<Object> objectLoader) {
	}

	/**
	 * A null argument keeps the current bitmap but still completes bitmapLoadTask. A different
	 * non-null bitmap replaces the old one, and the old one is recycled only after photoView has
	 * switched to the new one; the same bitmap passed again is never recycled.
	 */
	public void setPreviewBitmap(Bitmap bitmap) {
        Logger.debug(logTag, "onPreviewReady");
		Bitmap prevBitmap = null;
        if (previewBitmap!=null && bitmap!=null && previewBitmap != bitmap) {
            prevBitmap = previewBitmap;
        }
        if (bitmap!=null) {
            previewBitmap = bitmap;
            photoView.setPhoto(previewBitmap);
        }
        if (previewBitmap!=null) {
            pixelsPerHour = previewBitmap.getWidth() / 24f;
        }
        bitmapLoadTask.done();
        if (prevBitmap!=null) {
			prevBitmap.recycle();
		}
		// In horizon mode the slider starts from the manifest's value; if the manifest has no
		// horizon set, a loader with id 10 is started to find one.
		if (mode==2){
            photoView.setHorizonLevelListener(this);
            LandscapeSource landscapeSource = this.getLandscapeSource();
            LandscapeViewManifest landscapeViewManifest = landscapeSource.info.getManifest().getDefaultView();
            float levelRatio = landscapeViewManifest.getHorizonLevel() / landscapeSource.scale;

            this.photoView.setHorizonLevel(levelRatio);
            photoView.setResizeListener(this);

            if (!landscapeViewManifest.isHorizonLevelSet()){
                loaderPending=true;
                getLoaderManager().initLoader(10, null, this);
            }
            // If the GL stage finished first, the landscape is shown now (or by onLoadFinished while
            // the loader is pending); otherwise onGlPreloadFinished does it.
            if (landscapeReady && !loaderPending) {
                onLandscapeReady();
                SplashAnimations.fadeOut(splashView);
            }
		}
	}

    /**
     * Called once the OpenGL preload is finished.
     */
    private void onGlPreloadFinished() {
        Logger.debug(logTag, "glOnPreloadFinish");
        initStage();
        if (mode == 1 || mode == 3 || (previewBitmap != null && !loaderPending)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onLandscapeReady();
                    // With no bitmap outside crop mode there is nothing to show, so the editor is
                    // told to finish; otherwise the splash fades out.
                    if(previewBitmap==null && mode!=3){
                        BooleanSettings settings = getBooleanSettings();
                        if (settings == null) return;
                        settings.finish();
                    } else {
                        SplashAnimations.fadeOut(splashView);
                    }
                }
            });
        }
    }

    /**
     * landscapeReady is set first and stageLoaded last. In between, the horizon is applied by
     * calling updateLandscapeHorizon directly, because updateSkyHorizon would still skip it. Then
     * the stage is added to the root container, sized, and set to follow resizes.
     */
    private void initStage() {
        this.landscapeReady = true;
        Container landscapeContainer = this.glView.stageRenderer.rootContainer;
        stage.init();
        stage.setStubLandscape();
        updateLandscapeHorizon();
        landscapeContainer.addChild(this.stage);
        updateStageBounds();
        landscapeContainer.onSizeChange.add(this.stageSizeListener);
        stageLoaded = true;
        if (mode == 1) {
            showSwipeHint();
        }
    }

    private void showSwipeHint(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                showHint(guideSection, Localizer.localize("Swipe the screen to see weather changes over time"));
            }
        });
    }

    /**
     * A root container of width 0 has not been laid out yet; the size listener applies the bounds
     * once it has.
     */
    private void updateStageBounds() {
        Container landscapeContainer = glView.stageRenderer.rootContainer;
        if (landscapeContainer.getWidth() != 0) {
            this.stage.setBounds(0f, 0f, landscapeContainer.getWidth(), landscapeContainer.getHeight());
        }
    }

    /**
     * Works out the position on the calling thread, then applies it on the stage thread, posting
     * only when not already on it.
     */
    private void updateLandscapeHorizon(){
        final int horizonPosition = getHorizonPosition();
        if (horizonPosition == -1) return;
        final Landscape landscape = stage.getLandscape();
        if (Thread.currentThread()!=stage.getThreadController().getThread()){
            stage.getThreadController().post(new Runnable() {
                @Override
                public void run() {
                    applyHorizonLevel(landscape, horizonPosition);
                }
            });
        } else {
            applyHorizonLevel(landscape, horizonPosition);
        }
    }

    /**
     * Writes the view-space position into the landscape's manifest and reapplies the info and the
     * landscape so the sky uses it.
     */
    private void applyHorizonLevel(Landscape landscape, int horizonPosition) {
        landscape.info.getManifest().getDefaultView().setHorizonLevel(horizonPosition);
        landscape.info.invalidateAll();
        landscape.info.apply();
        landscape.apply();
    }

    /**
     * Holds a bitmap given before the view exists; setupViews shows it in preview mode.
     */
    public void storeBitmap(Bitmap bitmap) {
        previewBitmap = bitmap;
    }

    @Override
    public boolean handleBackPressed() {
        if (super.handleBackPressed()) return true;
        if (mode == 3) {
            if (isCropReady()) {
                cropController.accept();
                boolean horizonAdjusted = hasUnsavedChanges();
                if (horizonAdjusted) {
                    finishWithResult( true);
                    return true;
                }
            }
            return false;
        } else if (getLandscapeSource() != null && !getLandscapeSource().hasSky() && photoView.isHorizonAdjustable() && isCropReady()) {
            horizonConfirmed = true;
            finishWithResult( true);
            return true;
        }
        return false;
    }

    @Override
    public boolean hasUnsavedChanges() {
        // Crop mode asks the crop controller; the other modes defer to the base class.
        return mode == 3 ? cropController.hasChanges() : super.hasUnsavedChanges();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mode == 3) {
            cropController.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onFinishing() {
        if (mode == 3) {
            boolean home = !(isCropReady() || cropAccepted);
            BooleanSettings app = getBooleanSettings();
            if (home) {
                app.navigate(1);
            } else {
                app.finish();
            }
        } else if (horizonConfirmed) {
            getBooleanSettings().navigate(2);
        } else {
            getBooleanSettings().finish();
        }
        super.onFinishing();
    }

    /**
     * Has to run before onCreateView; the view setup, title, menu and loading paths all branch on
     * this value.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }
}
