/*
 * Checks SocialMedia under Robolectric in two ways: through the fixture's proxy callback, which
 * records each result as a name and its arguments, and through an engine-backed instance whose
 * native result calls Engine records along with their thread. The tests cover which target an
 * instance takes and for how long, how login results reach the engine on the GLThread, and how a
 * user image is downloaded once from a local HttpServer and then answered from its cache in the
 * format and size asked for.
 */
package com.daldavel.module.socialmedia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.daldavel.engine.Engine;
import com.daldavel.engine.EngineGLView;
import com.daldavel.module.view.SurfaceViewWrapper;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import static org.junit.Assert.*;

public class SocialMediaTest extends SocialMediaFixture {
	@Test
	public void initializeTakesOneKnownTargetUntilUninitialize() {
		// Target 4 is none of the known targets, so initialize reports no saved login and no SDK
		// version is set.
		assertFalse(sm.initialize(4, "client", "secret", null));
		assertNull(sm.getSDKVersion());
		sm.initialize(SocialMedia.Facebook, "app", null, null);
		assertEquals("3.0.0", sm.getSDKVersion());
		// While Facebook is initialized, a second initialize with Kakao does not switch targets;
		// the version stays Facebook's until uninitialize clears it.
		assertFalse(sm.initialize(SocialMedia.Kakao, "client", "secret", null));
		assertEquals("3.0.0", sm.getSDKVersion());
		sm.uninitialize();
		assertNull(sm.getSDKVersion());
		assertFalse(sm.initialize(SocialMedia.Kakao, "client", "secret", null));
		assertEquals("1.1.7e", sm.getSDKVersion());
		sm.uninitialize();
		assertFalse(sm.initialize(SocialMedia.GooglePlus, "client", "secret", null));
		// GooglePlus reports the same version string as Kakao; the fixture's restart shows that
		// both managers keep a static Kakao field.
		assertEquals("1.1.7e", sm.getSDKVersion());
	}

	@Test
	public void resultsReachTheEngineOnItsGLThread() {
		// An instance built on a SurfaceViewWrapper reports to the engine, and its constructor
		// alone already sends jniInitialize with the instance itself.
		SocialMedia engineSm = new SocialMedia(activity, new SurfaceViewWrapper(new EngineGLView(activity)));
		assertSame(engineSm, Engine.await("jniInitialize", 1).args[0]);
		engineSm.initialize(SocialMedia.Kakao, 7, "client", "secret", null);
		engineSm.login();
		Engine.Call login = Engine.await("jniResultPostSocialMedia", 1);
		assertEquals("GLThread", login.thread);
		// The 7 given to initialize comes back second, after the LOGIN ordinal and before result
		// code 0 and an empty string.
		assertEquals(Arrays.asList(DefaultMedia.SocialMediaListnerType.LOGIN.ordinal(), 7, 0, ""), Arrays.asList(login.args).subList(0, 4));
		// The seventh argument equals the saved token, decrypted as the fixture does with the
		// device's ANDROID_ID.
		assertEquals(storedToken(), login.args[6]);
		engineSm.uninitialize();
		Engine.await("jniUninitialize", 1);
		// initialize again on the same instance sets the bridge up again
		assertTrue(engineSm.initialize(SocialMedia.Kakao, 8, "client", "secret", null));
		assertSame(engineSm, Engine.await("jniInitialize", 2).args[0]);
	}

	@Test
	public void userImageIsDownloadedOnceThenServedFromMemoryAndFileAsAsked() throws Exception {
		Bitmap picture = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xff3366cc);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		AtomicInteger downloads = new AtomicInteger();
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/p.png", exchange -> {
			downloads.incrementAndGet();
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/p.png";
		try {
			SocialMedia engineSm = new SocialMedia(activity, new SurfaceViewWrapper(new EngineGLView(activity)));
			engineSm.initialize(SocialMedia.Kakao, "client", "secret", null);
			engineSm.login();
			Engine.await("jniResultPostSocialMedia", 1);
			// With 0 and 0 as the last two arguments the image keeps its own size, so the engine
			// gets width 4 and height 2, and the 5 comes back last.
			engineSm.getUserImgFromUrl(SocialMedia.SocialMedia_PNG, "a", url, 5, 0, 0);
			Object[] asPng = Engine.await("jniResultPostImageFromUrl", 1).args;
			// the download is cached after it is answered
			Engine.idleUntil(activity.getFileStreamPath("imgMap.dat")::exists);
			assertEquals(Arrays.asList("a", 2, 4, 2, 5), Arrays.asList(asPng[0], asPng[1], asPng[3], asPng[4], asPng[5]));
			Bitmap decoded = BitmapFactory.decodeByteArray((byte[]) asPng[2], 0, ((byte[]) asPng[2]).length);
			assertEquals(0xff3366cc, decoded.getPixel(3, 1));
			engineSm.getUserImgFromUrl(SocialMedia.SocialMedia_JPEG, "b", url, 6, 2, 1);
			Object[] asJpeg = Engine.await("jniResultPostImageFromUrl", 2).args;
			// Asking for 2 by 1 makes the engine report that size instead of 4 by 2.
			assertEquals(Arrays.asList(2, 1), Arrays.asList(asJpeg[3], asJpeg[4]));
			// A JPEG stream starts with 0xff 0xd8, so the second byte shows the JPEG format was
			// used.
			assertEquals((byte) 0xd8, ((byte[]) asJpeg[2])[1]);

			// Clears the managers' static Kakao, so the fixture's instance starts as after a
			// restart; initialize returns true because engineSm's login was saved.
			restart();
			assertTrue(sm.initialize(SocialMedia.Kakao, "client", "secret", null));
			List<Object[]> images = new CopyOnWriteArrayList<Object[]>();
			ImageFromUrlListner listener = (index, imgType, imgData, width, height, cbRef) -> images.add(new Object[] {imgData, width, height});
			sm.getUserImgFromUrl("c", url, listener);
			Engine.idleUntil(() -> images.size() == 1);
			// 0xff3366cc is alpha ff, red 33, green 66, blue cc, so the listener gets raw red,
			// green, blue, alpha bytes: 4 by 2 pixels at 4 bytes each makes 32.
			assertArrayEquals(new byte[] {0x33, 0x66, (byte) 0xcc, (byte) 0xff}, Arrays.copyOf((byte[]) images.get(0)[0], 4));
			assertEquals(4 * 2 * 4, ((byte[]) images.get(0)[0]).length);
			// Only the first request reached the server; the JPEG request and the one after the
			// restart were served from the cache.
			assertEquals(1, downloads.get());

			// The server has no context for this path, so the download fails and the listener gets
			// null data with width and height 0.
			sm.getUserImgFromUrl("d", url.replace("p.png", "missing.png"), listener);
			Engine.idleUntil(() -> images.size() == 2);
			assertArrayEquals(new Object[] {null, 0, 0}, images.get(1));
		} finally {
			// Stopping the server in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}
}
