package com.daldavel.engine;

import android.content.Context;
import android.opengl.GLSurfaceView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the engine's GL surface: Robolectric gives a GLSurfaceView no GL thread, so what is
 * queued runs, in order, on one thread named GLThread, as on a device.
 */
public class EngineGLView extends GLSurfaceView {
	private static final ExecutorService glThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "GLThread"));

	public EngineGLView(Context context) {
		super(context);
	}

	@Override
	public void queueEvent(Runnable r) {
		glThread.execute(r);
	}
}
