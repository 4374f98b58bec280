/*
 * Tests SocialMedia with the Kakao backend through SocialMediaFixture. login initializes and logs
 * in, await(name, n) returns the n-th named callback's arguments, and stored and storedToken read
 * what the module kept. It covers token reuse after a restart, cleanup on logout and unregister,
 * user and friend queries, messages, the post-story screen whose outcome is reported on resume,
 * payment info and the promotion banner.
 */
package com.daldavel.module.socialmedia;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldavel.engine.Engine;
import com.daldavel.module.socialmedia.SocialMediaCallback.User;
import com.daldavel.module.socialmedia.kakao.ThirdPartyPostStoryActivity;
import com.daldavel.thirdblade.qihu360.freefull.cmccmm.cn.android.common.R;
import com.kakao.api.Kakao;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class KakaoManagerTest extends SocialMediaFixture {
	@Test
	public void loginIssuesTokensStoredEncryptedAndALaterStartLogsInThroughTheLocalUser() throws Exception {
		Object[] first = login(SocialMedia.Kakao);
		assertEquals(0, first[1]);
		assertNotNull(first[4]);
		assertEquals(first[4], storedToken());
		// storedToken recovers the token, yet the raw stored text does not contain it, so the
		// token is not kept in plain form.
		assertFalse(stored("accessToken").contains((String) first[4]));

		sm.uninitialize();
		restart();
		// A new SocialMedia after restart logs in from the stored token, and the nickname arrives
		// through the local user.
		SocialMedia later = new SocialMedia(activity, callback);
		assertTrue(later.initialize(SocialMedia.Kakao, "client", "secret", null));
		later.login();
		Object[] second = await("onLogin", 2);
		assertEquals(0, second[1]);
		assertEquals(first[4], second[4]);
		assertEquals("Mina", ((JSONObject) second[3]).getString("nickname"));
	}

	@Test
	public void logoutAndUnregisterClearStoredTokensAndImageCache() throws Exception {
		File imageCache = activity.getFileStreamPath("imgMap.dat");
		login(SocialMedia.Kakao);
		// Creating the cache file after login makes its deletion by logout, and later by
		// unregister, observable.
		activity.openFileOutput("imgMap.dat", 0).close();
		sm.logout();
		assertEquals(0, await("onLogout", 1)[1]);
		assertEquals("", stored("accessToken"));
		assertFalse(imageCache.exists());

		sm.login();
		assertEquals(0, await("onLogin", 2)[1]);
		activity.openFileOutput("imgMap.dat", 0).close();
		sm.unregister();
		assertEquals(0, await("onUnregister", 1)[1]);
		assertEquals("", stored("accessToken"));
		assertFalse(imageCache.exists());
	}

	@Test
	public void localUserAndFriendsAnswerFromTheAccountOneFriendsCallAtATime() {
		login(SocialMedia.Kakao);
		sm.localUser();
		User user = (User) await("onLocalUser", 1)[4];
		assertEquals("1001 Mina h1001", user.user_id + " " + user.nickname + " " + user.hashed_talk_user_id);

		sm.friends();
		sm.friends();
		// After one main-looper task the looper is idle, so the second friends call queued nothing
		// and only one answer comes back.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue("the second call is refused", shadowOf(Looper.getMainLooper()).isIdle());
		User[] friends = (User[]) await("onFriends", 1)[4];
		assertEquals(2, friends.length);
		assertEquals("1002 J true", friends[0].user_id + " " + friends[0].friend_nickname + " " + friends[0].appFriend);
		assertEquals("1003 true false", friends[1].user_id + " " + friends[1].message_blocked + " " + friends[1].appFriend);
	}

	@Test
	public void sendMessageReachesAFriendOnly() {
		login(SocialMedia.Kakao);
		sm.sendMessage("1002", "Come and play", null);
		assertEquals(0, await("onSendMessage", 1)[1]);
		sm.sendMessage("2000", "Come and play", "game://invite");
		Object[] refused = await("onSendMessage", 2);
		assertEquals(-100, refused[1]);
		assertEquals("Receiver is not a friend.", refused[2]);
	}

	@Test
	public void postStoryShowsThePictureAndMessageAndReportsOnResume() {
		login(SocialMedia.Kakao);
		// Two RGBA pixels for a 2×1 picture. Bytes ff,10,20,ff become ARGB 0xffff1020, and
		// 00,00,ff,80 become 0x800000ff, as the getPixel checks expect.
		byte[] rgba = {(byte) 0xff, 0x10, 0x20, (byte) 0xff, 0x00, 0x00, (byte) 0xff, (byte) 0x80};
		sm.postStory(rgba, 2, 1, "New record!");
		ThirdPartyPostStoryActivity screen = openedScreen().get();
		assertEquals("New record!", ((TextView) screen.findViewById(R.id.base_post_story_activity_tv_title)).getText().toString());
		Bitmap shown = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.base_post_story_activity_iv_thumbnail)).getDrawable()).getBitmap();
		assertEquals(0xffff1020, shown.getPixel(0, 0));
		assertEquals(0x800000ff, shown.getPixel(1, 0));
		screen.findViewById(R.id.base_post_story_activity_btn_post).performClick();
		// Runs main-looper work until the post answer has finished the screen. onActivityResumed
		// then reports the stored outcome as 0.
		Engine.idleUntil(screen::isFinishing);
		sm.onActivityResumed();
		assertEquals(0, await("onPostStory", 1)[1]);

		sm.postStory(rgba, 2, 1, "Again");
		// Leaving with back, without posting, is reported as -99999 on resume. A null picture is
		// answered -99998 and opens no screen.
		openedScreen().get().onBackPressed();
		sm.onActivityResumed();
		assertEquals(-99999, await("onPostStory", 2)[1]);

		sm.postStory(null, 0, 0, "No picture");
		assertEquals(-99998, await("onPostStory", 3)[1]);
	}

	@Test
	public void paymentInfoAndPromotionBanner() throws Exception {
		login(SocialMedia.Kakao);
		sm.sendPaymentInfo("order-1", 1.99f, "KRW");
		assertEquals(0, await("onSendPaymentInfo", 1)[1]);

		// With a null banner, checkBanner answers -500 and clickBanner returns false.
		Kakao.setAccount(new JSONObject(ACCOUNT).put("banner", null));
		sm.checkBanner();
		assertEquals(-500, await("onCheckBanner", 1)[1]);
		assertFalse(sm.clickBanner("http://127.0.0.1/promo"));

		Kakao.setAccount(new JSONObject(ACCOUNT));
		sm.checkBanner();
		Object[] banner = await("onCheckBanner", 2);
		assertEquals(0, banner[1]);
		assertEquals("p1", ((JSONObject) banner[4]).getString("promotion_id"));
		assertFalse(sm.canGiveItem());
		// Clicking a known banner opens its url. canGiveItem stays false until the package built
		// below is installed.
		assertTrue(sm.clickBanner("http://127.0.0.1/promo"));
		assertEquals("http://127.0.0.1/promo", shadowOf(activity).getNextStartedActivity().getDataString());
		assertFalse("Kakao Home is not installed", sm.canGiveItem());
		PackageInfo kakaoHome = new PackageInfo();
		kakaoHome.packageName = "com.kakao.home";
		kakaoHome.applicationInfo = new ApplicationInfo();
		kakaoHome.applicationInfo.packageName = kakaoHome.packageName;
		shadowOf(activity.getPackageManager()).installPackage(kakaoHome);
		assertTrue(sm.canGiveItem());
	}

	private ActivityController<ThirdPartyPostStoryActivity> openedScreen() {
		// peekNextStartedActivity does not consume the intent. The wait ends once the module has
		// started an activity, and the intent is then taken and used to build the screen, so the
		// picture extra reaches onCreate.
		Engine.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ThirdPartyPostStoryActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ThirdPartyPostStoryActivity.class, intent).setup();
	}
}
