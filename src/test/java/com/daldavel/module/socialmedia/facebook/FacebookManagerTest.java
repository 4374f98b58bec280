/*
 * Tests SocialMedia's Facebook target, with Session's account JSON giving the user, two friends
 * and whether the next login succeeds. A proxy callback queues each call as its method name and
 * argument array, and next removes them per method in arrival order, so each assertion reads the
 * call that its own step caused. A login is completed by handing the request code of the started
 * login activity to onActivityResult. The tests cover failed and saved logins, logout clearing the
 * image cache, user and friend lookups, and messages.
 */
package com.daldavel.module.socialmedia.facebook;

import android.app.Activity;
import android.graphics.Bitmap;
import android.provider.Settings;

import com.daldavel.engine.Engine;
import com.daldavel.module.socialmedia.SocialMedia;
import com.daldavel.module.socialmedia.SocialMediaCallback;
import com.facebook.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FacebookManagerTest {
	private Activity activity;
	private SocialMedia sm;
	private boolean started;
	/** Each SocialMediaCallback call: {method name, args}. */
	private final List<Object[]> results = new CopyOnWriteArrayList<Object[]>();

	@Before
	public void setUp() throws Exception {
		// The active session is static, so clearing it keeps a session opened in one test from
		// reaching the next.
		Session.setActiveSession(null);
		Session.setAccount(new JSONObject("{id:'7', name:'Mina', picture:'http://127.0.0.1/7.png', login:true, friends:["
				+ "{id:'8', name:'Jun', picture:'http://127.0.0.1/8.png', installed:true}, {id:'9', name:'Hana', picture:'http://127.0.0.1/9.png'}]}"));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "3f9a61c2d0b84e17");
		start();
	}

	private void start() {
		// Unlike the fixture, each call is stored as its name plus the whole args array, so next
		// can return the arguments exactly as they were passed.
		sm = new SocialMedia(activity, (SocialMediaCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {SocialMediaCallback.class}, (proxy, method, args) -> results.add(new Object[] {method.getName(), args})));
		// The result is true only when a saved session opened during initialize, as
		// savedSessionOpensAtStart expects.
		started = sm.initialize(SocialMedia.Facebook, "fb_app_id", "", "");
	}

	/** Waits for the next call of that callback method and returns its args. */
	private Object[] next(String method) {
		Engine.idleUntil(() -> results.stream().anyMatch(r -> r[0].equals(method)));
		// findFirst gives the oldest matching call because the list keeps insertion order, and
		// removing it makes a later next for the same method wait for a newer call.
		Object[] found = results.stream().filter(r -> r[0].equals(method)).findFirst().get();
		results.remove(found);
		return (Object[]) found[1];
	}

	/** Logs in, handing the login screen's result on as the engine's activity does. */
	private Object[] login(boolean succeeds) throws Exception {
		// The account's login flag decides the outcome; the result code handed on below is
		// RESULT_OK either way.
		Session.getAccount().put("login", succeeds);
		sm.login();
		// The request code is read from the activity that login started, so it matches whatever
		// code the manager used.
		sm.onActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode, Activity.RESULT_OK, null);
		return next("onLogin");
	}

	private byte[] image(String url) {
		// One-element arrays let the listener lambda pass its result out, since a lambda can
		// capture only effectively final locals.
		byte[][] got = new byte[1][];
		boolean[] done = new boolean[1];
		sm.getUserImgFromUrl("7", url, (index, type, data, w, h, ref) -> { got[0] = data; done[0] = true; });
		Engine.idleUntil(() -> done[0]);
		return got[0];
	}

	@Test
	public void failedLoginReportsFailureAndTheNextLoginOpensTheSession() throws Exception {
		assertFalse(started);
		Object[] failed = login(false);
		// A failed login gives -500, and the fourth argument, the token, stays null.
		assertEquals(-500, failed[0]);
		assertNull(failed[3]);

		Object[] opened = login(true);
		assertEquals(0, opened[0]);
		assertTrue(Session.getActiveSession().isOpened());
		assertEquals(Session.getActiveSession().getAccessToken(), opened[3]);
		assertEquals(opened[3], sm.getAccessToken());
	}

	@Test
	public void savedSessionOpensAtStart() throws Exception {
		// Clearing the active session and calling start again acts as a relaunch: the saved token
		// opens the session during initialize, and onLogin arrives without any call to login.
		Object token = login(true)[3];
		Session.setActiveSession(null);
		start();
		assertTrue(started);
		assertEquals(token, next("onLogin")[3]);
		assertEquals(token, sm.getAccessToken());
	}

	@Test
	public void logoutClosesTheSessionAndClearsTheImageCache() throws Exception {
		login(true);
		File png = new File(activity.getCacheDir(), "8.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// A file URI to a PNG in the cache directory lets getUserImgFromUrl load the image without
		// a server.
		String url = png.toURI().toString();
		assertNotNull(image(url));
		File cache = activity.getFileStreamPath("imgMap.dat");
		Engine.idleUntil(cache::exists);

		sm.logout();
		assertEquals(0, next("onLogout")[0]);
		assertTrue(Session.getActiveSession().isClosed());
		assertNull(sm.getAccessToken());
		// Logout deletes the cache file; once the PNG itself is gone the same URL yields null, so
		// no copy was kept in memory either.
		assertFalse(cache.exists());
		png.delete();
		assertNull(image(url));
	}

	@Test
	public void localUserAndFriendsComeFromTheAccountAndNeedASession() throws Exception {
		sm.localUser();
		// Without an open session, localUser fails with -500.
		assertEquals(-500, next("onLocalUser")[0]);

		login(true);
		sm.localUser();
		SocialMediaCallback.User me = (SocialMediaCallback.User) next("onLocalUser")[3];
		assertEquals("7", me.user_id);
		assertEquals("Mina", me.nickname);
		assertEquals("http://127.0.0.1/7.png", me.profile_image_url);

		sm.friends();
		SocialMediaCallback.User[] friends = (SocialMediaCallback.User[]) next("onFriends")[3];
		assertEquals(2, friends.length);
		assertEquals("Jun", friends[0].nickname);
		assertEquals("http://127.0.0.1/8.png", friends[0].profile_image_url);
		// appFriend follows the friend's installed flag; friend 9 has no such flag and reads
		// false.
		assertTrue(friends[0].appFriend);
		assertEquals("9", friends[1].user_id);
		assertFalse(friends[1].appFriend);
	}

	@Test
	public void messagesGoToFriendsOnly() throws Exception {
		login(true);
		sm.sendMessage("8", "Join me", null);
		assertEquals(0, next("onSendMessage")[0]);
		// 42 is not among the account's friends, so the message fails with -500.
		sm.sendMessage("42", "Join me", null);
		assertEquals(-500, next("onSendMessage")[0]);
	}
}
