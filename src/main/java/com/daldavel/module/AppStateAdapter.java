package com.daldavel.module;

import android.content.Intent;

/**
 * The app-state hooks a module may follow; each does nothing unless the module overrides it.
 */
public class AppStateAdapter {
	public void onActivityResumed() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
