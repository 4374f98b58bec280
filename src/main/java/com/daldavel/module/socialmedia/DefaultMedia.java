/*
 * Base class for the social network managers. Subclasses implement the abstract operations and
 * report each outcome through resultPostSocialMedia, or through resultPostImageFromUrl for images
 * fetched by URL. Those two choose a receiver at post time: the Java callback or listener when one
 * is set, otherwise a native call queued on the SurfaceViewWrapper. When neither exists, the
 * result is dropped. setCallbackParams supplies all three receivers, so it has to run before any
 * result is posted. PropertyUtil keeps string settings in a private file, and getByteFromUrl
 * fetches the raw bytes for the image calls.
 */
package com.daldavel.module.socialmedia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.daldavel.module.util.LoggerGroup;
import com.daldavel.module.view.SurfaceViewWrapper;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Base of the social network managers that SocialMedia loads: the operations it calls, and the
 * way results go back, to the SocialMediaCallback when one was given, else to native code on the
 * engine's GL thread.
 */
public abstract class DefaultMedia {
	/**
	 * Native code receives a result's ordinal as its type number, so the entries must keep their
	 * order. Inserting a new entry shifts every later number.
	 */
	public enum SocialMediaListnerType {
		LOGIN, LOGOUT, UNREGISTER, LOCALUSER, FRIENDS, SENDMESSAGE, POSTSTORY, CHECKBANNER,
		SENDPAYMENTINFO, ONRESUME, ONACTIVITYRESULT
	}

	/**
	 * logTag is static, so each new DefaultMedia overwrites it and every manager logs under the
	 * tag of the one built last.
	 */
	protected static String logTag = "SocialMedia";

	protected Activity activity = null;
	protected String SDKVersion = null;
	protected PropertyUtil propertyUtil = null;
	/** The message of the story being posted, which the post-story screen shows and posts. */
	public static String postMsg = null;

	protected SocialMediaCallback socialMediaCallback = null;
	protected SurfaceViewWrapper surfaceViewWrapper = null;
	/**
	 * The native reference sent with each result. It stays 0 until setCallbackParams sets it.
	 */
	protected int callbackRef = 0;

	public DefaultMedia(Activity _activity, String _logTag) {
		activity = _activity;
		logTag = _logTag;
	}

	/**
	 * Writes only while the "SocialMedia" logger is on.
	 */
	public static void LogI(String msg) {
		// The on/off check uses the "SocialMedia" logger, but the line is written under logTag.
		if (LoggerGroup.createLogger("SocialMedia").isLogged())
			Log.i(logTag, msg);
	}

	/**
	 * The receivers are read when a result is posted, not when it is requested. A result posted
	 * before this call, with both receivers still null, goes nowhere.
	 */
	protected void setCallbackParams(SocialMediaCallback _socialMediaCallback, SurfaceViewWrapper _surfaceViewWrapper, int _callbackRef) {
		socialMediaCallback = _socialMediaCallback;
		surfaceViewWrapper = _surfaceViewWrapper;
		callbackRef = _callbackRef;
	}

	protected abstract boolean initialize(String _param1, String _param2, String _param3);
	protected abstract void login();
	protected abstract void logout();
	protected abstract void unregister();
	protected abstract void localUser();
	protected abstract void friends();
	protected abstract void sendMessage(String _socialUserId, String _message, String _otherParam);
	protected abstract void guestLogin();
	protected abstract void oldUser();
	protected abstract String getAccessToken();
	/**
	 * imgType selects the output: SocialMedia_JPEG, SocialMedia_PNG, or raw RGBA for any other
	 * value. index and cbRef come back unchanged, so the caller can match each image to its
	 * request.
	 */
	protected abstract void getUserImgFromUrl(int imgType, String index, String url, int cbRef, ImageFromUrlListner listner, int width, int height);
	protected abstract void postStory(Bitmap _bitmapPostImg, byte[] _bytePostImg, int _dataWidth, int _dataHeight, String _title);
	protected abstract void onActivityResumed();
	protected abstract void onActivityResult(int requestCode, int resultCode, Intent data);
	protected abstract void destroy();
	protected abstract void uninitialize();

	/**
	 * The network has no such service: nothing is sent and no result comes back.
	 */
	protected void sendPaymentInfo(String _paymentOrderNumber, float _price, String _currencyCode) {
		LogI("sendPaymentInfo is not supported");
	}

	protected void checkBanner() {
		LogI("checkBanner is not supported");
	}

	/**
	 * By default clickBanner and canGiveItem both answer false; a subclass has to override them to
	 * change that.
	 */
	protected boolean clickBanner(String _LandingURL) {
		return false;
	}

	protected boolean canGiveItem() {
		return false;
	}

	/**
	 * Native code gets (type, callbackRef, status, message, value, json, accessToken).
	 */
	protected void resultPostSocialMedia(final SocialMediaListnerType type, final int status, final String message, final JSONObject json, final Object value, final String accessToken) {
		LogI("resultPostSocialMedia : " + type + ", status : " + status + ", message : " + message);

		if (socialMediaCallback != null) {
			// ONRESUME and ONACTIVITYRESULT fall to default and reach no callback method. value is
			// passed only for LOCALUSER and FRIENDS.
			switch (type) {
			case LOGIN:	socialMediaCallback.onLogin(status, message, json, accessToken);	break;
			case LOGOUT:	socialMediaCallback.onLogout(status, message, json, accessToken);	break;
			case UNREGISTER:	socialMediaCallback.onUnregister(status, message, json, accessToken);	break;
			case LOCALUSER:	socialMediaCallback.onLocalUser(status, message, json, value, accessToken);	break;
			case FRIENDS:	socialMediaCallback.onFriends(status, message, json, value, accessToken);	break;
			case SENDMESSAGE:	socialMediaCallback.onSendMessage(status, message, json, accessToken);	break;
			case POSTSTORY:	socialMediaCallback.onPostStory(status, message, json, accessToken);	break;
			case CHECKBANNER:	socialMediaCallback.onCheckBanner(status, message, json, json);	break;
			case SENDPAYMENTINFO:	socialMediaCallback.onSendPaymentInfo(status, message, json, accessToken);	break;
			default:	break;
			}
		} else if (surfaceViewWrapper != null) {
			// The reference is copied into a final local now, so a later setCallbackParams cannot
			// change the reference of a result that is already queued.
			final int ref = callbackRef;
			surfaceViewWrapper.queueEvent(new Runnable() {
				@Override
				public void run() {
					// Native code gets type.ordinal() as the type number; for example, LOGIN
					// arrives as 0 and FRIENDS as 4.
					SocialMedia.jniResultPostSocialMedia(type.ordinal(), ref, status, message, value, json, accessToken);
				}
			});
		}
	}

	/**
	 * Hands the image on as JPEG, PNG or RGBA bytes, scaled to width x height when both are given;
	 * data that is missing or no image gives null and a size of 0 x 0.
	 */
	protected void resultPostImageFromUrl(final int imgType, final String index, byte[] data, final int cbRef, ImageFromUrlListner listner, int width, int height) {
		// decodeByteArray returns null for bytes that are not an image, so missing data and bad
		// data both lead to the empty result.
		Bitmap bitmap = (data == null) ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
		byte[] imgData = null;
		int imgWidth = 0;
		int imgHeight = 0;

		if (bitmap != null) {
			// Scaling happens only when both target sides are positive and at least one differs
			// from the decoded size. For example, a 100x50 image asked for at 64x0 is not scaled
			// and is reported as 100x50.
			if (width > 0 && height > 0 && (bitmap.getWidth() != width || bitmap.getHeight() != height))
				bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
			imgWidth = bitmap.getWidth();
			imgHeight = bitmap.getHeight();

			switch (imgType) {
			case SocialMedia.SocialMedia_JPEG:
			case SocialMedia.SocialMedia_PNG: {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Quality 100 is passed in both cases, and the PNG format ignores it.
				bitmap.compress(imgType == SocialMedia.SocialMedia_JPEG ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
				imgData = out.toByteArray();
			}	break;
			default: {
				// getPixels fills one packed ARGB int per pixel, row by row, with the stride equal
				// to the width.
				int[] pixels = new int[imgWidth * imgHeight];
				bitmap.getPixels(pixels, 0, imgWidth, 0, 0, imgWidth, imgHeight);
				ByteBuffer rgbaBuffer = ByteBuffer.allocate(pixels.length * 4);
				// Big-endian order makes putInt write the top byte first, which puts R at the
				// lowest address of each pixel.
				rgbaBuffer.order(ByteOrder.BIG_ENDIAN);
				// ARGB -> RGBA
				for (int pixel : pixels)
					rgbaBuffer.putInt((pixel << 8) | (pixel >>> 24));
				imgData = rgbaBuffer.array();
			}	break;
			}
		}
		LogI("resultPostImageFromUrl : " + index + ", " + (imgData != null ? imgData.length : 0) + " bytes, " + imgWidth + "x" + imgHeight);

		// These final copies let the queued Runnable use the values after this method returns.
		final byte[] resultData = imgData;
		final int resultWidth = imgWidth;
		final int resultHeight = imgHeight;
		// A listener passed for this call wins over the native route. With neither a listener nor
		// a wrapper, the image is dropped.
		if (listner != null) {
			listner.onResultImageFromUrl(index, imgType, resultData, resultWidth, resultHeight, cbRef);
		} else if (surfaceViewWrapper != null) {
			surfaceViewWrapper.queueEvent(new Runnable() {
				@Override
				public void run() {
					SocialMedia.jniResultPostImageFromUrl(index, imgType, resultData, resultWidth, resultHeight, cbRef);
				}
			});
		}
	}

	/**
	 * Reads the whole body as bytes, with a 10-second connect timeout and a 10-second read
	 * timeout. Any error, including a timeout, gives null, and resultPostImageFromUrl turns null
	 * into an empty result.
	 */
	protected byte[] getByteFromUrl(String url) {
		try {
			URLConnection connection = new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			return IOUtils.toByteArray(connection);
		} catch (Exception e) {
			LogI("getByteFromUrl : " + e.toString());
			return null;
		}
	}

	/**
	 * Settings kept in a properties file in the app's private storage, so they survive a restart.
	 */
	public static class PropertyUtil {
		/**
		 * Every PropertyUtil opens this same file in the app's private storage, so all managers
		 * read and write one shared set of settings.
		 */
		private static final String FILE_NAME = "socialmedia.properties";
		private final Context context;
		private final Properties properties = new Properties();

		private PropertyUtil(Context _context) {
			context = _context;
		}

		/**
		 * Each call builds a new instance with an empty set, and nothing is read until
		 * loadProperty runs.
		 */
		public static PropertyUtil getInstance(Context context) {
			return new PropertyUtil(context);
		}

		public void loadProperty() {
			// The set is cleared first, so a load replaces what was in memory rather than merging
			// with it. A missing file leaves the set empty and logs nothing.
			properties.clear();
			try (FileInputStream in = context.openFileInput(FILE_NAME)) {
				properties.load(in);
			} catch (FileNotFoundException e) {
			} catch (Exception e) {
				LogI("loadProperty : " + e.toString());
			}
		}

		public String getProperty(String key) {
			return properties.getProperty(key);
		}

		public void setProperty(String key, String value) {
			// A null value removes the key, because Properties throws on a null value.
			if (value == null)	properties.remove(key);
			else	properties.setProperty(key, value);
		}

		public void storeProperty(String comment) {
			// Writes the whole in-memory set over the file. Changes made with setProperty are lost
			// unless storeProperty is called afterwards.
			try (FileOutputStream out = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE)) {
				properties.store(out, comment);
			} catch (Exception e) {
				LogI("storeProperty : " + e.toString());
			}
		}
	}
}
