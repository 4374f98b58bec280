/*
 * Tests EventWebViewActivity under Robolectric: its WebView follows the screen's pause and resume,
 * loads the intent's url by GET or posts postData to it, sends YouTube and market links to other
 * apps, shows full-screen video until back is pressed, and walks back through history before it
 * finishes. PostingWebView replaces Robolectric's WebView shadow for the whole class so that a
 * postUrl call can be checked. screen builds the activity from an explicit intent, and open runs
 * it through setup.
 */
package com.daldavel.thirdblade.qihu360.freefull.cmccmm.cn.android.common;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Config makes every WebView in these tests use PostingWebView instead of the default shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EventWebViewActivityTest.PostingWebView.class)
public class EventWebViewActivityTest {
	/** Robolectric's WebView does not record a POST; this one does. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		String postedUrl;
		byte[] postedData;

		/**
		 * Records the URL and body instead of posting them, so a test can read what the activity
		 * sent.
		 */
		@Implementation
		protected void postUrl(String url, byte[] data) {
			postedUrl = url;
			postedData = data;
		}
	}

	@Test
	public void pageIsPausedAndResumedWithTheScreen() {
		// Only create and start run here, so the pause and resume below are the lifecycle calls
		// under test.
		ActivityController<EventWebViewActivity> controller = screen(new Intent().putExtra("url", "http://127.0.0.1/event")).create().start();
		WebView view = webView(controller.get());
		controller.pause().resume();
		assertTrue(shadowOf(view).wasOnPauseCalled());
		assertTrue(shadowOf(view).wasOnResumeCalled());
	}

	private ActivityController<EventWebViewActivity> screen(Intent intent) {
		// setClass needs a Context; an activity that is built but not yet created serves, giving
		// an explicit intent for EventWebViewActivity.
		intent.setClass(Robolectric.buildActivity(EventWebViewActivity.class).get(), EventWebViewActivity.class);
		return Robolectric.buildActivity(EventWebViewActivity.class, intent);
	}

	private EventWebViewActivity open(Intent intent) {
		// setup runs create, start and resume, so the page has already been loaded or posted when
		// open returns.
		return screen(intent).setup().get();
	}

	private static WebView webView(EventWebViewActivity activity) {
		return (WebView) activity.findViewById(R.id.webView1);
	}

	@Test
	public void loadsTheUrlByGet() {
		EventWebViewActivity activity = open(new Intent().putExtra("url", "http://127.0.0.1/event"));
		assertEquals("http://127.0.0.1/event", shadowOf(webView(activity)).getLastLoadedUrl());
	}

	@Test
	public void postsTheAppId() {
		EventWebViewActivity activity = open(new Intent().putExtra("url", "http://127.0.0.1/event")
				.putExtra("isSendIDByPost", true).putExtra("postData", "id=app7"));
		PostingWebView shadow = Shadow.extract(webView(activity));
		assertEquals("http://127.0.0.1/event", shadow.postedUrl);
		assertEquals("id=app7", new String(shadow.postedData));
		// A posted page is not also loaded by GET.
		assertNull(shadow.getLastLoadedUrl());
	}

	@Test
	public void youtubeAndMarketLinksOpenOutside() {
		EventWebViewActivity activity = open(new Intent().putExtra("url", "http://127.0.0.1/event"));
		WebView view = webView(activity);
		// The video id after vnd.youtube: becomes a YouTube watch URL and any query is dropped, as
		// the same result for the next link shows.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "vnd.youtube:abc?x=1"));
		assertEquals(Uri.parse("http://www.youtube.com/watch?v=abc"), shadowOf(activity).getNextStartedActivity().getData());
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "vnd.youtube:abc"));
		assertEquals(Uri.parse("http://www.youtube.com/watch?v=abc"), shadowOf(activity).getNextStartedActivity().getData());
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "market://details?id=x"));
		assertEquals(Uri.parse("market://details?id=x"), shadowOf(activity).getNextStartedActivity().getData());
		// Ordinary http links stay in the WebView: the result is false and no activity is started.
		assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://127.0.0.1/next"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// with no store app the market link is dropped and the page stays
		shadowOf(activity.getApplication()).checkActivities(true);
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "market://details?id=x"));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void fullScreenVideoShowsAndBackHidesItEachTime() {
		EventWebViewActivity activity = open(new Intent().putExtra("url", "http://127.0.0.1/event"));
		WebView view = webView(activity);
		ViewGroup content = activity.findViewById(android.R.id.content);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		// Two rounds show that a second video can be shown after the first one was hidden.
		for (int i = 0; i < 2; i++) {
			View video = new View(activity);
			boolean[] hidden = {false};
			shadowOf(view).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
			assertFalse("video " + i + " refused", hidden[0]);
			// The video goes into a container that fills the first slot of the content view.
			assertSame(video.getParent(), content.getChildAt(0));
			assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, back));
			assertTrue(hidden[0]);
			assertNull(video.getParent());
			// After back the video is detached, the hide callback has run, and the web view is
			// back inside the content's first child.
			assertSame(view, ((ViewGroup) content.getChildAt(0)).getChildAt(0));
			assertFalse(activity.isFinishing());
		}
	}

	@Test
	public void backKeyWalksHistoryThenFinishes() {
		EventWebViewActivity activity = open(new Intent().putExtra("url", "http://127.0.0.1/event"));
		WebView view = webView(activity);
		shadowOf(view).pushEntryToHistory("http://127.0.0.1/event");
		shadowOf(view).pushEntryToHistory("http://127.0.0.1/second");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		// With two history entries, back calls goBack instead of finishing.
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, shadowOf(view).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		// After going back there is no earlier entry, so the second back finishes the activity.
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
	}
}
