package com.daldavel.module.view;

import android.opengl.GLSurfaceView;

/**
 * The engine's GL surface as the modules see it: results for native code run on its GL thread.
 */
public class SurfaceViewWrapper {
	private final GLSurfaceView glSurfaceView;

	public SurfaceViewWrapper(GLSurfaceView _glSurfaceView) {
		glSurfaceView = _glSurfaceView;
	}

	public void queueEvent(Runnable r) {
		glSurfaceView.queueEvent(r);
	}
}
