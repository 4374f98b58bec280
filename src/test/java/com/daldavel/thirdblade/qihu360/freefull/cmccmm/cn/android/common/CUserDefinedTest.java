/*
 * Tests the static helpers of CUserDefined under Robolectric: the screen size kept for native
 * code, UTF-8 and CESU-8 bytes, the China Mobile SIM check, package lookup and launch, and the
 * intents for review links and EventWebViewActivity. Each test first builds a CUserDefined on a
 * fresh activity, then reads the results from that activity's shadows: its package manager,
 * telephony and started intents. The unzip test instead reads the call that the Engine shadow
 * records.
 */
package com.daldavel.thirdblade.qihu360.freefull.cmccmm.cn.android.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.daldavel.engine.Engine;
import com.daldavel.engine.EngineGLView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CUserDefinedTest {
	private Activity activity;
	private CUserDefined userDefined;

	@Before
	public void setUp() {
		// Clears the calls Engine recorded, so await in the unzip test counts only the calls that
		// test makes.
		Engine.reset();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The static helpers are checked through this activity's shadows, so the instance is built
		// before any test step runs.
		userDefined = new CUserDefined(activity, new EngineGLView(activity));
	}

	@Test
	public void screenSizeIsKeptForNativeCode() {
		CUserDefined.SetScreenSize(1280, 720);
		assertEquals(1280, CUserDefined.GetRealScreenWidth());
		assertEquals(720, CUserDefined.GetRealScreenHeight());
	}

	@Test
	public void bytesAreUtf8AndCesu8OutsideTheBmp() {
		// U+00E9 takes two bytes in UTF-8, 0xc3 0xa9.
		assertArrayEquals(new byte[] {(byte) 0xc3, (byte) 0xa9}, CUserDefined.GetUtf8Bytes("\u00e9"));
		byte[] utf8 = CUserDefined.GetUtf8Bytes("\ud83d\ude00");
		// U+1F600, a surrogate pair in Java, takes four bytes in standard UTF-8.
		assertArrayEquals(new byte[] {(byte) 0xf0, (byte) 0x9f, (byte) 0x98, (byte) 0x80}, utf8);
		// GetUtf16Bytes turns those four bytes into CESU-8, encoding each surrogate as its own
		// three-byte sequence: 0xd83d becomes ed a0 bd and 0xde00 becomes ed b8 80.
		assertArrayEquals(new byte[] {(byte) 0xed, (byte) 0xa0, (byte) 0xbd, (byte) 0xed, (byte) 0xb8, (byte) 0x80},
				CUserDefined.GetUtf16Bytes(utf8));
	}

	@Test
	public void onlyChinaMobileOperatorsAreChinaMobileUsims() {
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// 46007 counts as a China Mobile operator and 46001 does not, and an empty operator gives
		// false rather than an error.
		shadowOf(telephony).setSimOperator("46007");
		assertTrue(userDefined.IsChinaMobileUsim());
		shadowOf(telephony).setSimOperator("46001");
		assertFalse(userDefined.IsChinaMobileUsim());
		shadowOf(telephony).setSimOperator("");
		assertFalse(userDefined.IsChinaMobileUsim());
	}

	@Test
	public void installedPackagesAreFoundAndRun() throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.kakao.home";
		shadowOf(activity.getPackageManager()).installPackage(info);
		// The result is 1 or 0, not a boolean.
		assertEquals(1, CUserDefined.CheckInstallPackage("com.kakao.home"));
		assertEquals(0, CUserDefined.CheckInstallPackage("com.example.missing"));
		ComponentName launcher = new ComponentName("com.kakao.home", "com.kakao.home.Main");
		// RunPackage needs a launcher activity that resolves, so a MAIN and LAUNCHER filter is
		// registered for the component.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
		CUserDefined.RunPackage("com.kakao.home");
		assertEquals(launcher, shadowOf(activity.getApplication()).getNextStartedActivity().getComponent());
		// A package that is not installed starts nothing and throws nothing.
		CUserDefined.RunPackage("com.example.missing");
		assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
	}

	@Test
	public void reviewInduceOpensTheLinkInANewTask() {
		CUserDefined.ReviewInduce("market://details?id=com.example");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("market://details?id=com.example"), intent.getData());
		// The flag is tested by mask, since other flags may also be set.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void webViewsOpenWithTheUrlAndThePostData() {
		CUserDefined.showWebView("http://127.0.0.1/event");
		Intent get = shadowOf(activity).getNextStartedActivity();
		assertEquals(EventWebViewActivity.class.getName(), get.getComponent().getClassName());
		assertEquals("http://127.0.0.1/event", get.getStringExtra("url"));
		// The default passed is true, so a result of false proves the extra was set to false
		// rather than left out.
		assertFalse(get.getBooleanExtra("isSendIDByPost", true));

		CUserDefined.showWebViewWithAppID("http://127.0.0.1/event", "app7");
		Intent post = shadowOf(activity).getNextStartedActivity();
		assertEquals(EventWebViewActivity.class.getName(), post.getComponent().getClassName());
		assertTrue(post.getBooleanExtra("isSendIDByPost", false));
		assertEquals("id=app7", post.getStringExtra("postData"));
	}

	@Test
	public void resourceUnzipRunsInTheEngineOffTheCallingThread() {
		CUserDefined.RunResourceUnzipThread();
		Engine.Call call = Engine.await("nativeAndroidThreadUnzipResource", 1);
		// The recorded call's thread differs from the test's own thread, so the unzip ran off the
		// calling thread.
		assertNotEquals(Thread.currentThread().getName(), call.thread);
	}
}
