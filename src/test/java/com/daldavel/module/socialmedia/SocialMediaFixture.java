package com.daldavel.module.socialmedia;

import android.app.Activity;
import android.provider.Settings;

import com.daldavel.engine.Engine;
import com.daldavel.module.crypto.Crypt;
import com.daldavel.module.socialmedia.googleplus.GooglePlusManager;
import com.daldavel.module.socialmedia.kakao.KakaoManager;
import com.kakao.api.Kakao;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Shared setup of the social media tests: an activity on a device with an ANDROID_ID, the Kakao
 * account, and a SocialMedia whose callback records each result as [method, args...].
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SocialMediaFixture {
	static final String ANDROID_ID = "9774d56d682e549c";
	static final String ACCOUNT = "{'user':{'user_id':'1001','nickname':'Mina','hashed_talk_user_id':'h1001'},"
			+ "'app_friends':[{'user_id':'1002','nickname':'Joon','friend_nickname':'J'}],"
			+ "'friends':[{'user_id':'1003','nickname':'Sora','message_blocked':true}],"
			+ "'banner':{'promotion_id':'p1','landing_url':'http://127.0.0.1/promo'}}";

	protected Activity activity;
	protected SocialMediaCallback callback;
	protected SocialMedia sm;
	protected final List<Object[]> results = new CopyOnWriteArrayList<Object[]>();

	@Before
	public void setUpDevice() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		Kakao.setAccount(new JSONObject(ACCOUNT));
		restart();
		Engine.reset();
		callback = (SocialMediaCallback) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SocialMediaCallback.class},
				(proxy, method, args) -> {
					List<Object> result = new ArrayList<Object>();
					result.add(method.getName());
					for (Object arg : args)	result.add(arg);
					results.add(result.toArray());
					return null;
				});
		sm = new SocialMedia(activity, callback);
	}

	/** As after the app restarted: the managers make their Kakao again (they keep it static). */
	static void restart() throws Exception {
		for (Class<?> manager : new Class<?>[] {KakaoManager.class, GooglePlusManager.class}) {
			Field kakao = manager.getDeclaredField("kakao");
			kakao.setAccessible(true);
			kakao.set(null, null);
		}
	}

	int count(String method) {
		int n = 0;
		for (Object[] result : results)
			if (result[0].equals(method))	n++;
		return n;
	}

	/** Runs the main looper until the n-th result of that callback method has arrived. */
	Object[] await(final String method, final int n) {
		Engine.idleUntil(() -> count(method) >= n);
		int seen = 0;
		for (Object[] result : results)
			if (result[0].equals(method) && ++seen == n)	return result;
		return null;
	}

	/** Initializes the target with no saved login and logs in; returns the LOGIN result. */
	Object[] login(int target) {
		if (sm.initialize(target, "client", "secret", null))	throw new AssertionError("a login was saved");
		sm.login();
		return await("onLogin", count("onLogin") + 1);
	}

	String stored(String key) {
		DefaultMedia.PropertyUtil properties = DefaultMedia.PropertyUtil.getInstance(activity);
		properties.loadProperty();
		return properties.getProperty(key);
	}

	String storedToken() {
		return Crypt.byt2str(Crypt.Decrypt(Crypt.hexToByteArray(stored("accessToken")), ANDROID_ID.getBytes()));
	}
}
