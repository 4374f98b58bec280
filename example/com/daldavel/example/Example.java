/*
 * Runs the modules once under Robolectric, roughly as the engine would. It reads kakao.json and
 * qihoo.json from the data folder and hands them to Kakao, DispatcherImpl and GameServer, then
 * starts GameServer. Next it builds an Activity and sets fixed device values. It then steps
 * through the resource unzip, the social calls, the Qihoo calls and an MM purchase. Each module
 * call is followed by Engine.await on the name of the native callback that the step should reach,
 * so every step waits for the one before it.
 */
package com.daldavel.example;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.daldavel.engine.Engine;
import com.daldavel.engine.EngineGLView;
import com.daldavel.engine.GameServer;
import com.daldavel.module.inapp.mm.MMBilling;
import com.daldavel.module.qihoo.Qihoo;
import com.daldavel.module.socialmedia.SocialMedia;
import com.daldavel.module.view.SurfaceViewWrapper;
import com.daldavel.thirdblade.qihu360.freefull.cmccmm.cn.android.common.CUserDefined;
import com.kakao.api.Kakao;
import com.qihoo.gamecenter.sdk.plugin.DispatcherImpl;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the engine's part, once, under Robolectric: builds the Activity and the device, creates the
 * modules as the engine does and runs a few of their jobs on the accounts in the data folder
 * (-Dexample.data, example/data by default). Every call that reaches the engine is printed
 * ("engine <- ..."). Not a test: run it with `mvn test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		// The folder comes from the example.data system property. Both files must exist and hold
		// one JSON object each, or run throws before any module is built.
		File data = new File(System.getProperty("example.data", "example/data"));
		JSONObject kakaoAccount = new JSONObject(new String(Files.readAllBytes(new File(data, "kakao.json").toPath()), "UTF-8"));
		JSONObject qihooAccount = new JSONObject(new String(Files.readAllBytes(new File(data, "qihoo.json").toPath()), "UTF-8"));
		Kakao.setAccount(kakaoAccount);
		// The same Qihoo account object goes to both DispatcherImpl and GameServer, and it is set
		// before GameServer.start.
		DispatcherImpl.setAccount(qihooAccount);
		GameServer.setQihooAccount(qihooAccount);
		GameServer.start();

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The ANDROID_ID and SIM operator are set on the device before any module is constructed,
		// so every module that reads them sees these values on each run.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46000");
		EngineGLView glView = new EngineGLView(activity);

		CUserDefined userDefined = new CUserDefined(activity, glView);
		System.out.println("IsChinaMobileUsim: " + userDefined.IsChinaMobileUsim());
		// The unzip runs on its own thread. The await keeps run from going on until
		// nativeAndroidThreadUnzipResource is reached.
		CUserDefined.RunResourceUnzipThread();
		Engine.await("nativeAndroidThreadUnzipResource", 1);

		SocialMedia socialMedia = new SocialMedia(activity, new SurfaceViewWrapper(glView));
		System.out.println("Kakao initialize: " + socialMedia.initialize(SocialMedia.Kakao, 1, "88000", "secret", null));
		socialMedia.login();
		// Each social call waits on jniResultPostSocialMedia, and the second argument goes up by
		// one for each wait: 1, 2, then 3.
		Engine.await("jniResultPostSocialMedia", 1);
		socialMedia.localUser();
		Engine.await("jniResultPostSocialMedia", 2);
		socialMedia.friends();
		Engine.await("jniResultPostSocialMedia", 3);

		Qihoo qihoo = new Qihoo(activity);
		qihoo.setCallback(1);
		// The access token is read from qihoo.json, so that file needs an access_token string, or
		// getString throws.
		qihoo.parseTokenInfo(qihooAccount.getString("access_token"), "", 3600);
		qihoo.doSdkGetUserInfo();
		Engine.await("qihooCallback", 1);
		qihoo.doSdkGetFriend();
		Engine.await("qihooCallback", 2);

		MMBilling billing = new MMBilling(activity);
		// The int form of initialize leaves DefaultBilling's Java callback null. The purchase
		// result therefore goes to native jniResultPostInApp, and the run waits for that call.
		System.out.println("MM initialize: " + billing.initialize(new String[] {"30000800000101"}, "300008|EXAMPLEKEY", false, 1));
		billing.buyItem("30000800000101", 1, "hub-1", "order-1");
		Engine.await("jniResultPostInApp", 1);
	}
}
