/*
 * Runs a dedicated rendering thread that owns an EGL context and surface through EglHelper and
 * drives a GLSurfaceView.Renderer. Other threads change the shared flags (surface, pause, size,
 * render request, exit, queued events) under the threadManager monitor and call notifyAll. runLoop
 * waits on that monitor until it can draw or has events, then does the GL work outside the lock.
 * surfaceDestroyed blocks until the loop has released EGL. Teardown ends with threadExiting.
 */
package rs.lib.gl;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class GLThread extends Thread {
	
	/**
	 * Starts true so the first drawable pass creates the EGL surface.
	 */
	private boolean sizeChanged = true;
	// Once the thread is started, all accesses to the following member
	// variables are protected by the threadManager monitor
	private boolean eglReleased;
	public boolean exitRequested = false;
	private boolean paused;
	private boolean hasSurface;
	private boolean hasQueuedEvent;
	private boolean hasEglContext;
	private boolean renderRequested = true;
	private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
	private int viewWidth = 0;
	private int viewHeight = 0;

	private EglHelper eglHelper;

	public SurfaceHolder surfaceHolder;
	private GLSurfaceView.Renderer renderer;
	private EglConfigChooser configChooser;

	private EglContextFactory contextFactory;

	private EglWindowSurfaceFactory surfaceFactory;

	private GLWrapper glWrapper;

	private final ThreadManager threadManager = new ThreadManager();
	private GLThread activeThread;

	private int debugFlags;
	
	GLThread(GLSurfaceView.Renderer renderer, EglConfigChooser configChooser, EglContextFactory contextFactory,
		EglWindowSurfaceFactory surfaceFactory, GLWrapper glWrapper, int debugFlags) {
		
		this.renderer = renderer;
		this.configChooser = configChooser;
		this.contextFactory = contextFactory;
		this.surfaceFactory = surfaceFactory;
		this.glWrapper = glWrapper;
		this.debugFlags = debugFlags;
	}

	@Override
	public void run() {
		setName("GLThread " + getId());
		try {
			runLoop();
		} catch (InterruptedException e) {
			// interrupted, just exit
		} finally {
			// Sets exitRequested even after an interrupt or exception, so a caller blocked in
			// surfaceDestroyed stops waiting.
			threadManager.threadExiting(this);
		}
		renderer = null;
	}

	/**
	 * Releases the context rather than only the surface: it finishes EglHelper and gives up the
	 * context right, doing nothing when no context is held.
	 */
	private void destroyEglSurface() {
		if (hasEglContext) {
			hasEglContext = false;
			eglHelper.finish();
			threadManager.releaseEglContext(this);
		}
	}

	private void runLoop() throws InterruptedException {
		eglHelper = new EglHelper(configChooser, contextFactory, surfaceFactory, glWrapper, debugFlags);

		GL10 gl = null;
		boolean initRequested = true;
		boolean notifySizeChanged = true;

		try {
			eventLoop:
			while (!shouldExit()) {
				boolean contextCreated;
				boolean createEglSurface;
				boolean runEvents;
				int width;
				int height;
				synchronized (threadManager) {
					contextCreated = false;
					while (true) {
						// eglReleased makes the release happen once per surface loss, and
						// notifyAll wakes surfaceDestroyed.
						if (!hasSurface) {
							// When there is no surface, release the EGL context:
							if (!eglReleased) {
								destroyEglSurface();
								eglReleased = true;
								threadManager.notifyAll();
							}
						} else if (!hasEglContext && threadManager.requestEglContext(this)) {
							hasEglContext = true;
							eglHelper.start();
							renderRequested = true;
							contextCreated = true;
						}

						if (exitRequested) {
							return;
						}

						// Queued events take priority over drawing; the width and height are
						// unused on this path.
						if (hasQueuedEvent) {
							hasQueuedEvent = false;
							runEvents = true;
							createEglSurface = false;
							width = 0;
							height = 0;
							break;
						}

						// Nothing is ready. Wait for something to
						// change:
						if (paused || !hasSurface || !hasEglContext || viewWidth <= 0 || viewHeight <= 0
							|| (!renderRequested && renderMode != GLSurfaceView.RENDERMODE_CONTINUOUSLY)) {
							threadManager.wait();
							continue;
						}

						// Ready to draw:
						createEglSurface = sizeChanged;
						width = viewWidth;
						height = viewHeight;
						sizeChanged = false;
						renderRequested = false;

						// The surface is back, the EGL surface has to be re-created:
						if (hasSurface && eglReleased) {
							eglReleased = false;
							threadManager.notifyAll();
							runEvents = false;
							createEglSurface = true;
						} else {
							runEvents = false;
						}
						break;
					}
				} // end of synchronized(threadManager)
				
				// Drains events in FIFO order. An empty queue jumps back to the outer loop to
				// re-check state, while an exit request during draining ends the loop.
				if (runEvents) {
					do {
						Runnable event = dequeueEvent();
						if (event == null) {
							continue eventLoop;
						}
						event.run();
					} while (!shouldExit());
					return;
				}
				
				// A fresh context needs a new surface and another onSurfaceCreated before drawing.
				if (contextCreated) {
					initRequested = true;
					createEglSurface = true;
				}

				if (createEglSurface) {
					gl = (GL10)eglHelper.createSurface(surfaceHolder);
					notifySizeChanged = true;
				}

				if (initRequested && renderer != null) {
					renderer.onSurfaceCreated(gl, eglHelper.eglConfig);
					initRequested = false;
				}

				if (notifySizeChanged && renderer != null) {
					renderer.onSurfaceChanged(gl, width, height);
					notifySizeChanged = false;
				}

				if (width > 0 && height > 0) {
					if (renderer != null) {
						renderer.onDrawFrame(gl);
					}
					
					eglHelper.swap();
					
					// This 10 ms pause after each swap caps continuous rendering at about 100
					// frames per second.
					Thread.sleep(10);
				}
			}
		} finally {
			/*
			 * clean-up everything...
			 */
			synchronized (threadManager) {
				destroyEglSurface();
				eglHelper.terminate();
			}
		}
	}

	private boolean shouldExit() {
		synchronized (threadManager) {
			return exitRequested;
		}
	}

	public void setRenderMode(int renderMode) {
		// Accepts only values from RENDERMODE_WHEN_DIRTY to RENDERMODE_CONTINUOUSLY inclusive.
		if ((GLSurfaceView.RENDERMODE_WHEN_DIRTY > renderMode) || (renderMode > GLSurfaceView.RENDERMODE_CONTINUOUSLY)) {

			throw new IllegalArgumentException("renderMode");
		}
		synchronized (threadManager) {
			this.renderMode = renderMode;
			// Only continuous mode needs a wake-up; dirty mode just waits for the next request.
			if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
				threadManager.notifyAll();
			}
		}
	}

	public int getRenderMode() {
		synchronized (threadManager) {
			return renderMode;
		}
	}

	public void requestRender() {
		synchronized (threadManager) {
			renderRequested = true;
			threadManager.notifyAll();
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		synchronized (threadManager) {
			hasSurface = true;
			threadManager.notifyAll();
		}
	}

	public void surfaceDestroyed() {
		// Surface will be destroyed when we return
		synchronized (threadManager) {
			hasSurface = false;
			threadManager.notifyAll();
			// Waits until the loop has released EGL, the thread has died, or exit was requested.
			// An interrupt restores the flag and keeps waiting.
			while (!eglReleased && this.isAlive() && !exitRequested) {
				try {
					threadManager.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	public void onPause() {
		synchronized (threadManager) {
			paused = true;
			threadManager.notifyAll();
		}
	}

	public void onResume() {
		synchronized (threadManager) {
			paused = false;
			renderRequested = true;
			threadManager.notifyAll();
		}
	}
	
	public void onWindowResize(int w, int h) {
		synchronized (threadManager) {
			viewWidth = w;
			viewHeight = h;
			sizeChanged = true;
			threadManager.notifyAll();
		}
	}

	public void requestExitAndWait() {
		// don't call this from GLThread thread or it is a guaranteed
		// deadlock!
		synchronized (threadManager) {
			exitRequested = true;
			threadManager.notifyAll();
		}
		try {
			join();
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}

	public void queueEvent(Runnable r) {
		// The lock order is this, then threadManager; dequeueEvent takes only this, so it cannot
		// deadlock with this method.
		synchronized (this) {
			eventQueue.add(r);
			synchronized (threadManager) {
				hasQueuedEvent = true;
				threadManager.notifyAll();
			}
		}
	}

	private ArrayList<Runnable> eventQueue = new ArrayList<Runnable>();

	private Runnable dequeueEvent() {
		synchronized (this) {
			if (eventQueue.size() > 0) {
				return eventQueue.remove(0);
			}
			return null;
		}
	}

	/**
	 * A per-instance monitor that records in activeThread which thread holds the right to the EGL
	 * context.
	 */
	private class ThreadManager {
		public synchronized void threadExiting(GLThread thread) {
			thread.exitRequested = true;
			if (activeThread == thread) {
				activeThread = null;
			}
			notifyAll();
		}

		/*
		 * Tries once to acquire the right to use an EGL context. Does not block, with fall through if another thread is
		 * holding the EGL context.
		 * 
		 * @return true if the right to use an EGL context was acquired.
		 */
		public synchronized boolean requestEglContext(GLThread thread) {
			// Granted when no thread holds it or the same thread asks again, so repeated calls
			// succeed.
			if (activeThread != thread && activeThread != null) {
				return false;
			}
			activeThread = thread;
			notifyAll();
			return true;
		}
		
		public synchronized void releaseEglContext(GLThread thread) {
			if (activeThread == thread) {
				activeThread = null;
			}
			notifyAll();
		}
	}
	
}
