package com.facebook;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Facebook SDK's login screen, which the app declares in its manifest: a blank
 * screen that answers RESULT_OK at once; Session.onActivityResult then decides from the account.
 */
public class LoginActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK);
		finish();
	}
}
