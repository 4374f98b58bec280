/*
 * Wraps one process-wide Kakao SDK client behind the DefaultMedia operations: login, logout,
 * unregistration, profile and friend queries, messages, story posts, banner and payment calls.
 * Each request is issued on the UI thread with a KakaoResponseHandler whose onComplete and onError
 * feed sendCallback, which settles the status code and message and forwards the outcome through
 * resultPostSocialMedia. Tokens are kept through PropertyUtil as hex-encoded Crypt output keyed by
 * the device's ANDROID_ID bytes, and are blanked on logout, unregistration or a -400 status.
 * Friends' profile images are cached in imgMap by URL and serialised to a private file. initialize
 * has to run first, since the other calls use the static client it creates.
 */
package com.daldavel.module.socialmedia.kakao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.daldavel.module.crypto.Crypt;
import com.daldavel.module.socialmedia.DefaultMedia;
import com.daldavel.module.socialmedia.ImageFromUrlListner;
import com.daldavel.module.socialmedia.SocialMediaCallback;
import com.kakao.api.Kakao;
import com.kakao.api.KakaoResponseHandler;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KakaoManager extends DefaultMedia {
	
	/**
	 * Static, so every KakaoManager in the process shares one SDK client; createKakao builds it
	 * only while it is null, so a later initialize with other credentials reuses the first client.
	 */
	private static Kakao kakao = null;
	private String clientId = null;
	private String clientSecret = null;
	private String redirectUrl = null;
	/**
	 * Profile image bytes keyed by image URL. It is a Hashtable because worker threads in
	 * getUserImgFromUrl and setFriendsMapFromJson put into it, and loadingFriendsData swaps in a
	 * whole new map.
	 */
	private Map<String, byte[]> imgMap = new Hashtable<String, byte[]>();
	private final String fileName =  "imgMap.dat";
	/**
	 * Shared handler for the login flow (both branches of login and onActivityResult), reporting
	 * every outcome as LOGIN; it is assigned only once the constructor's posted runnable has run
	 * on the UI thread.
	 */
	private KakaoResponseHandler mRegisterListener;
	/**
	 * Last known login outcome; ONRESUME and ONACTIVITYRESULT replies are reported as LOGIN only
	 * when they change it.
	 */
	private volatile boolean isLogin = false;
	/**
	 * Set by login and cleared by LOGIN-style replies in sendCallback; onActivityResult hands
	 * results to the SDK only while it is set.
	 */
	private boolean isRequestLoging = false;
	/**
	 * Story-post outcome handed in through setPostCallback and consumed, then cleared, by
	 * onActivityResumed; static so it can be set without a reference to this manager.
	 */
	private static SocialMediaCallback.PostCallback postCallback = null;
	/**
	 * Set while setFriendsMapFromJson's image prefetch runs, so fastLoadingFriends skips a second
	 * fetch; cleared when the friends request fails or the prefetch throws.
	 */
	private volatile boolean isFastLoadingLOCK = false;
	/**
	 * Makes friends ignore new calls until sendCallback's FRIENDS branch has posted a result and
	 * cleared it.
	 */
	private volatile boolean friendsThreadLOCK = false;

	/**
	 * True from the launch of a story activity until onActivityResumed reports the result or the
	 * SDK's onError fires.
	 */
	private boolean isPosting = false;
	
	/**
	 * The handler is built on the UI thread because it is created with the activity; any caller
	 * relying on mRegisterListener must wait for this runnable.
	 */
	public KakaoManager(Activity _activity, String logTag) {
        super(_activity, logTag);
        SDKVersion = "1.1.7e";
        
        activity.runOnUiThread(new Runnable() {
        	@Override
        	public void run() {
        		mRegisterListener = new KakaoResponseHandler(activity)
    			{
					@Override
					protected void onComplete(int httpCode, int jsonResultCode, JSONObject jsonObject) {
						sendCallback(SocialMediaListnerType.LOGIN, true, httpCode, jsonResultCode, jsonObject);
					}
					
					@Override
					protected void onError(int httpCode, int jsonResultCode, JSONObject jsonObject) {
						sendCallback(SocialMediaListnerType.LOGIN, false, httpCode, jsonResultCode, jsonObject);
					}	
    			};	
        	}
        });
	}
	
	public static Kakao getKakao() {
		return kakao;
	}
	
	protected boolean initialize(String _clientId, String _clientSecret, String _redirectUrl) {
		LogI("kakaoInitialize");
		clientId = _clientId;
		clientSecret = _clientSecret;
		redirectUrl = _redirectUrl;
			
		// the default url is only handed to the SDK, the stored field keeps the given value
		if (TextUtils.isEmpty(_redirectUrl)) {
			_redirectUrl = "kakao" + _clientId + "://exec";
		}
		LogI("ClientID : " + _clientId + ", Url : " + _redirectUrl);
		
		// Gets the possibly defaulted URL, whereas login's fallback creation passes the stored
		// field, which may still be empty.
		createKakao(activity, clientId, clientSecret, _redirectUrl);
    	// Must follow createKakao, since setToken works on the shared client it creates.
    	setToken();
 		
 		boolean isInitialized = false;

		// True only when tokens restored from storage are present; in that case the cached profile
		// images are also read back from disk.
		if(kakao.hasTokens()) {
			loadingFriendsData();
 			isInitialized = true;
 		}
		
		return isInitialized;	
	}

	/**
	 * Builds the shared client once and installs a token listener that stores each token pair the
	 * SDK hands over. Non-empty tokens go through Crypt.str2byt, are encrypted with the ANDROID_ID
	 * bytes as key and stored as hex; if either token is empty, both stored values are blanked.
	 * The client id is written with every update.
	 */
	private static void createKakao(final Activity activity, final String clientId, final String clientSecret, String redirectUrl) {
		LogI("createKakao");
		
		if (kakao == null) {
			try {
				kakao = new Kakao(activity, clientId, clientSecret, redirectUrl);
			} catch(Exception e) {
				e.printStackTrace();
				LogI("createKakao : " + e.toString());
			}
			
			kakao.setLogLevel(Kakao.LogLevel.Release);
			Kakao.KakaoTokenListener kakaoTokenListener = new Kakao.KakaoTokenListener() {
				public void onSetTokens(String accessToken, String refreshToken) {
					LogI("accessToken set : " + !TextUtils.isEmpty(accessToken) + ", refreshToken set : " + !TextUtils.isEmpty(refreshToken));

					PropertyUtil propertyUtil = PropertyUtil.getInstance(activity);
					propertyUtil.loadProperty();
					propertyUtil.setProperty("clientId", clientId);
					if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(refreshToken)) {
						propertyUtil.setProperty("accessToken", "");
						propertyUtil.setProperty("refreshToken", "");

					} else {
 						propertyUtil.setProperty("accessToken", Crypt.byteArrayToHex(Crypt.Encrypt(Crypt.str2byt(accessToken), Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes())));
						propertyUtil.setProperty("refreshToken", Crypt.byteArrayToHex(Crypt.Encrypt(Crypt.str2byt(refreshToken), Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes())));
					}
					propertyUtil.storeProperty(null);

					// The pair is pushed back into the client after it is stored, so the client
					// matches what setToken restores on the next start.
					kakao.setTokens(accessToken, refreshToken);
				}
			};
			
			kakao.setTokenListener(kakaoTokenListener);
		}
	}

	/**
	 * Reverses the listener's encoding: hex to bytes, decrypt with the ANDROID_ID bytes, bytes to
	 * string. An empty or missing stored value is handed to the SDK as null, which is what a
	 * logout or -400 reset leaves behind.
	 */
	private void setToken() {
		propertyUtil = PropertyUtil.getInstance(activity);
		propertyUtil.loadProperty();
		String Encrypt_accessToken = propertyUtil.getProperty("accessToken");
		String Encrypt_refreshToken = propertyUtil.getProperty("refreshToken"); 
		LogI("Encrypt accessToken : " + (TextUtils.isEmpty(Encrypt_accessToken) ? null : Encrypt_accessToken));
		LogI("Encrypt refreshToken : " + (TextUtils.isEmpty(Encrypt_refreshToken) ? null : Encrypt_refreshToken));
		kakao.setTokens((TextUtils.isEmpty(Encrypt_accessToken) ? null : Crypt.byt2str(Crypt.Decrypt(Crypt.hexToByteArray(Encrypt_accessToken), Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes()))), 
						(TextUtils.isEmpty(Encrypt_refreshToken) ? null : Crypt.byt2str(Crypt.Decrypt(Crypt.hexToByteArray(Encrypt_refreshToken), Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes()))));
	}
	
	/**
	 * Marks a login as pending so onActivityResult forwards results, recreates the client if
	 * needed, then either checks the saved session by fetching the local user or starts the SDK
	 * login flow; both paths report through mRegisterListener as LOGIN.
	 */
	protected void login() {
		LogI("kakaoLogin");
		isRequestLoging = true; 
		
		if (kakao == null)
		{
			LogI("kakao is null");
			createKakao(activity, clientId, clientSecret, redirectUrl);
			setToken();
		}
		
		if(kakao.hasTokens()) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					kakao.localUser(mRegisterListener);
				}
			});
		} else {
			LogI("call Login");

			activity.runOnUiThread(new Runnable() {
				public void run() {
					kakao.login(activity, mRegisterListener);
				}
			});
		}
	}
	
	protected void guestLogin() {
	}

	protected void oldUser() {
	}

	protected void logout() {
		LogI("kakaoLogout");
		// Stored tokens and cached images are wiped before the server is contacted, so local state
		// is gone whatever the reply.
		clearRegistration();
		
		if (kakao == null)
		{
			LogI("kakao is null");
		}
		else {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					kakao.logout( new KakaoResponseHandler(activity)
					{
						@Override
						protected void onComplete(int httpCode, int jsonResultCode, JSONObject jsonObject) {
							sendCallback(SocialMediaListnerType.LOGOUT, true, httpCode, jsonResultCode, jsonObject);
						}
						
						@Override
						protected void onError(int httpCode, int jsonResultCode, JSONObject jsonObject) {
							// A failed server logout still leaves the client without tokens.
							kakao.setTokens(null, null);
							sendCallback(SocialMediaListnerType.LOGOUT, false, httpCode, jsonResultCode, jsonObject);
						}	
					} 
					);
				}
			});	
		}
	}
	
	protected void unregister() {
		LogI("kakaoUnregister");
		// As in logout, local registration is wiped first; a server error also nulls the client's
		// tokens.
		clearRegistration();
		
		if (kakao == null)
		{
			LogI("kakao is null");
		}
		else {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					kakao.unregister(new KakaoResponseHandler(activity)
					{
						@Override
						protected void onComplete(int httpCode, int jsonResultCode, JSONObject jsonObject) {
							sendCallback(SocialMediaListnerType.UNREGISTER, true, httpCode, jsonResultCode, jsonObject);
						}
						
						@Override
						protected void onError(int httpCode, int jsonResultCode, JSONObject jsonObject) {
							kakao.setTokens(null, null);
							sendCallback(SocialMediaListnerType.UNREGISTER, false, httpCode, jsonResultCode, jsonObject);
						}	
					});	
				}
			});
		}
	}
	
	
	/**
	 * Reported as LOCALUSER; on success sendCallback parses the profile JSON on a worker thread.
	 */
	protected void localUser() {
		LogI("kakaoLocalUser");
		
		if (kakao == null)
		{
			LogI("kakao is null");
		}

		else {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					kakao.localUser(new KakaoResponseHandler(activity)
					{
						@Override
						protected void onComplete(int httpCode, int jsonResultCode, JSONObject jsonObject) {
							sendCallback(SocialMediaListnerType.LOCALUSER, true, httpCode, jsonResultCode, jsonObject);
						}
						
						@Override
						protected void onError(int httpCode, int jsonResultCode, JSONObject jsonObject) {
							sendCallback(SocialMediaListnerType.LOCALUSER, false, httpCode, jsonResultCode, jsonObject);
						}	
					} 
					);
				}
			});
		}
	}
	
	
	
	/**
	 * Allows one friends request at a time: the lock set below is cleared in sendCallback's
	 * FRIENDS branch once the list is posted or the request fails.
	 */
	protected void friends() {
				
		LogI("kakaoFriends");
		
		if(friendsThreadLOCK)
		{
			LogI("kakaoFriends is running");
		}
		
		else if (kakao == null)
		{
			LogI("kakao is null");
		}

		else {
			friendsThreadLOCK = true;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					kakao.friends(new KakaoResponseHandler(activity)
					{
						@Override
						protected void onComplete(int httpCode, int jsonResultCode, JSONObject jsonObject) {
							sendCallback(SocialMediaListnerType.FRIENDS, true, httpCode, jsonResultCode, jsonObject);
						}
						
						@Override
						protected void onError(int httpCode, int jsonResultCode, JSONObject jsonObject) {
							sendCallback(SocialMediaListnerType.FRIENDS, false, httpCode, jsonResultCode, jsonObject);
						}	
					} 
					);
				}
			});
		}
	}
	
	/**
	 * A null execute URL is sent as an empty string.
	 */
	protected void sendMessage(String user_id, String msg, String _executeUrl) {
		LogI("kakaoSendMessage");
		
		if (kakao == null)
		{
			LogI("kakao is null");
		}
		
		else {
			String executeUrl;
			if (_executeUrl == null) {
				executeUrl = "";
			} else {
				executeUrl = _executeUrl;
			}
			
			LogI("user_id : " + user_id + ", msg : " + msg + ", url : " + executeUrl);
			
			// Two metadata entries carry the same execute URL, one with os android and one with os
			// ios, both with devicetype phone.
			ArrayList<Map<String, String>> mMetaInfo = new ArrayList<Map<String,String>>();
			Map<String, String> metaInfoAndroid = new HashMap<String, String>();
			metaInfoAndroid.put("os", "android");
			metaInfoAndroid.put("devicetype", "phone");
			metaInfoAndroid.put("executeurl", executeUrl);
			mMetaInfo.add(metaInfoAndroid);
			Map<String, String> metaInfoIos = new HashMap<String, String>();
			metaInfoIos.put("os", "ios");
			metaInfoIos.put("devicetype", "phone");
			metaInfoIos.put("executeurl", executeUrl);
			mMetaInfo.add(metaInfoIos);
			
			activity.runOnUiThread(new Runnable() {
				public void run() {
					kakao.sendMessage(activity, new KakaoResponseHandler(activity)
					{
						@Override
						protected void onComplete(int httpCode, int jsonResultCode, JSONObject jsonObject) {
							sendCallback(SocialMediaListnerType.SENDMESSAGE, true, httpCode, jsonResultCode, jsonObject);
						}

						@Override
						protected void onError(int httpCode, int jsonResultCode, JSONObject jsonObject) {
							sendCallback(SocialMediaListnerType.SENDMESSAGE, false, httpCode, jsonResultCode, jsonObject);
						}	
					}
					, 
					user_id, false, msg, mMetaInfo);
				}
			});
		}
	}
	
	/**
	 * Raw bytes win over the Bitmap argument: when _bytePostImg is non-null it is decoded as w by
	 * h RGBA pixels, and if that decode fails the Bitmap argument is not tried. With no image the
	 * call fails at once with status -99998. Otherwise a story activity is launched, and its
	 * result comes back later through setPostCallback and onActivityResumed.
	 */
	protected void postStory(Bitmap _bitmapPostImg, byte[] _bytePostImg, int w, int h, String msg) {
		LogI("kakaoPostStory");
		
		// Round-trips the text through UTF-8; see convertUTF8 for the null and exception cases.
		postMsg = convertUTF8(msg);
		LogI("postMsg : " + postMsg);
		
		final Bitmap bitmap;
		if (_bytePostImg != null) {
			bitmap = byteArrayToBitmap(_bytePostImg, w, h);
		} else {
			bitmap = _bitmapPostImg;
		}
		
		if (_bitmapPostImg == null)
			LogI("bitmapPostImg is null. now, bytePostImg process");
		
		if (bitmap == null)
		{
			LogI("postBitmap is null");
			
			JSONObject resultErrorMessage = new JSONObject();
			try {
				resultErrorMessage.put("status"
						, -99998);
				
				resultErrorMessage.put("message", "Image is nothing.");
	        } catch (JSONException e) {
	        	e.printStackTrace();
	        }
			
			sendCallback(SocialMediaListnerType.POSTSTORY, false, -99998, -99998, resultErrorMessage);
		}
		
		else {
			isPosting = true;
			
			activity.runOnUiThread(new Runnable() {
				public void run() {
					kakao.startPostStoryActivity(new KakaoResponseHandler(activity)
					{
						@Override
						protected void onComplete(int httpCode, int jsonResultCode, JSONObject jsonObject) {
							// Success is not reported here; isPosting stays set so
							// onActivityResumed reports the outcome when the app returns.
							isPosting = true;
						}
						
						@Override
						protected void onError(int httpCode, int jsonResultCode, JSONObject jsonObject) {
							// Clears the pending state so the next resume does not report a
							// second, cancelled result.
							isPosting = false;
							postCallback = null;
							sendCallback(SocialMediaListnerType.POSTSTORY, false, httpCode, jsonResultCode, jsonObject);
						}	
					}
					, 
					activity, ThirdPartyPostStoryActivity.class, bitmap);
				}
			});
		}
	}
	
	/**
	 * Looks the URL up in imgMap on the caller's thread, then on a new thread returns either the
	 * cached bytes or a fresh download through resultPostImageFromUrl, with null data if the
	 * download throws. A successful download is cached and the whole map is rewritten to disk.
	 */
	protected void getUserImgFromUrl(final int imgType, final String index, final String url, final int cbRef, final ImageFromUrlListner listner, final int width, final int height) {
		LogI("getUserImgFromUrl");
		
		LogI("imgType : " + imgType);
		LogI("url : " + url);
		LogI("width : " + width);
		LogI("height : " + height);
		
		// Read before the thread starts, so a download of the same URL finishing in the meantime
		// is not seen.
		final byte[] originalData = imgMap.get(url);
		
		new Thread() {
 			public void run() {			
				if (originalData != null) {
					resultPostImageFromUrl(imgType, index, originalData, cbRef, listner, width, height);
				} else {
					LogI("imgData is null");
					
					try {
						byte[] newImgData = getByteFromUrl(url);
						// Posted before caching, so a null download is still reported, just not
						// stored.
						resultPostImageFromUrl(imgType, index, newImgData, cbRef, listner, width, height);
						
						if(newImgData != null) {
							imgMap.put(url, newImgData);
							savingFriendsData();
						}
						
					} catch(Exception e) {
						e.printStackTrace();
						resultPostImageFromUrl(imgType, index, null, cbRef, listner, width, height);
					}
				}
			}
		}.start();
	}
	
	protected void sendPaymentInfo(String platform, float price, String currency) {
		LogI("sendPaymentInfo");
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				kakao.sendPaymentInfo(new KakaoResponseHandler(activity)
				{
					@Override
					protected void onComplete(int httpCode, int jsonResultCode, JSONObject jsonObject) {
						sendCallback(SocialMediaListnerType.SENDPAYMENTINFO, true, httpCode, jsonResultCode, jsonObject);
					}
					
					@Override
					protected void onError(int httpCode, int jsonResultCode, JSONObject jsonObject) {
						sendCallback(SocialMediaListnerType.SENDPAYMENTINFO, false, httpCode, jsonResultCode, jsonObject);
					}	
				}, platform, price, currency);
			}
		});
	}
	
	/**
	 * Decrypts the stored access token the same way setToken does and returns null when none is
	 * stored; LOGIN results carry this value.
	 */
	protected String getAccessToken() {
		LogI("getAccessToken");
		propertyUtil = PropertyUtil.getInstance(activity);
		propertyUtil.loadProperty();
		String Encrypt_accessToken = propertyUtil.getProperty("accessToken"); 
		LogI("Encrypt_accessToken : " + Encrypt_accessToken);
		LogI("Decrypt_accessToken : " + (TextUtils.isEmpty(Encrypt_accessToken) ? null : "<hidden>"));
		return (TextUtils.isEmpty(Encrypt_accessToken) ? null : Crypt.byt2str(Crypt.Decrypt(Crypt.hexToByteArray(Encrypt_accessToken), Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes())));
	}
	
	protected void uninitialize() {
		LogI("uninitialize");
	}
	
	protected void checkBanner() {
		LogI("checkBanner");
		activity.runOnUiThread(new Runnable() {
			public void run() {
				kakao.checkBanner(new KakaoResponseHandler(activity)
				{
					@Override
					protected void onComplete(int httpCode, int jsonResultCode, JSONObject jsonObject) {
						// An SDK success whose JSON lacks a true result field is passed on as a
						// failure with status -500; sendCallback then swaps in the JSON's own
						// status field when one is present.
						if (jsonObject.optBoolean("result", false)) {
							sendCallback(SocialMediaListnerType.CHECKBANNER, true, httpCode, jsonResultCode, jsonObject);
						} else {
							sendCallback(SocialMediaListnerType.CHECKBANNER, false, httpCode, -500, jsonObject);
						}
					}
					
					@Override
					protected void onError(int httpCode, int jsonResultCode, JSONObject jsonObject) {
						sendCallback(SocialMediaListnerType.CHECKBANNER, false, httpCode, jsonResultCode, jsonObject);
					}	
				});
			}
		});
	}
	
	/**
	 * Returns false without asking the SDK when url is empty; otherwise the url is opened in a
	 * viewing activity only when the SDK's clickBanner returns true.
	 */
	protected boolean clickBanner(final String url) {
		LogI("clickBanner");
		boolean result;
		if (TextUtils.isEmpty(url)) {
			result = false;
		} else {
			result = kakao.clickBanner();
			LogI("clickBanner result : " + result);
			
			if (result) {
				LogI("clickBanner url : " + url);
				activity.runOnUiThread(new Runnable() {
 					public void run() {
						Uri openUri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, openUri);
						activity.startActivity(intent);
 					}
 				});
			}
		}
		return result;
	}
	
	protected boolean canGiveItem() {
		LogI("canGiveItem");
		boolean result = kakao.canGiveItem();
		LogI("canGiveItem result : " + result);
		return result;
	}
	
	protected void onActivityResumed() {
		LogI("onActivityResumed");
		
		if(kakao != null)
			kakao.hasTokens();
		
		// When a story post is pending, reports the outcome given through setPostCallback, or else
		// a failure with status -99999 and User Canceled. Both pending fields are then reset so
		// the result is reported once.
		if (isPosting) {
			if(postCallback != null)
				sendCallback(SocialMediaListnerType.POSTSTORY, postCallback.getIsSuccess(), postCallback.getHttpStatus(), postCallback.getKakaoStatus(), postCallback.getResult());
			else	{
				JSONObject resultErrorMessage = new JSONObject();
				try {
					resultErrorMessage.put("status"
							, -99999);
					
					resultErrorMessage.put("message", "User Canceled.");
		        } catch (JSONException e) {
		        	e.printStackTrace();
		        }
				
				sendCallback(SocialMediaListnerType.POSTSTORY, false, -99999, -99999, resultErrorMessage);
			}

			isPosting = false;
			postCallback = null;
		}
	}
	
	/**
	 * Forwards activity results to the SDK only during a login started by login(), routing the
	 * outcome through mRegisterListener.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogI("onActivityResult");
		if (kakao != null && isRequestLoging)
			kakao.onActivityResult(requestCode, resultCode, data, activity, mRegisterListener);
	}
	
	protected void destroy() {
		LogI("destroy");
	}
	
	/**
	 * Decodes tightly packed RGBA bytes into an ARGB_8888 bitmap, returning null for null or empty
	 * data or a non-positive size. The data needs at least width*height*4 bytes, because each
	 * pixel is read with an absolute getInt at index*4.
	 */
	private Bitmap byteArrayToBitmap(byte[] byteBitmapData, int width, int height) {
		LogI("byteArrayToBitmap");
		
		if (byteBitmapData == null || byteBitmapData.length <= 0 || width <= 0 || height <= 0)
			return null;
		
		Bitmap postBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		ByteBuffer rgbaBuffer = ByteBuffer.wrap(byteBitmapData);
		// Big-endian, so the first byte of each pixel, red, lands in the top byte of the int.
		rgbaBuffer.order(ByteOrder.BIG_ENDIAN);
		int[] pixels = new int[(width * height)];

		// RGBA -> ARGB
		for (int index = 0; index < pixels.length; index++) {
		   // Example: bytes 11 22 33 44 read as 0x11223344; shifting left 24 gives 0x44000000, the
		   // unsigned shift right 8 gives 0x00112233, and OR-ing yields 0x44112233, with alpha
		   // moved to the top.
		   pixels[index] = ((rgbaBuffer.getInt(index * 4) << 24) | (rgbaBuffer.getInt(index * 4) >>> 8));
		}
		postBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return postBitmap;
	}
	
	public static void setPostCallback(SocialMediaCallback.PostCallback _postCallback) {
		postCallback = _postCallback;
	}
	
	/**
	 * Blanks the stored client id and both tokens, then empties the image cache and deletes its
	 * file.
	 */
	private void clearRegistration() {
		LogI("clearRegistration");
		propertyUtil = PropertyUtil.getInstance(activity);
		propertyUtil.loadProperty();
		propertyUtil.setProperty("clientId", "");
		propertyUtil.setProperty("accessToken", "");
		propertyUtil.setProperty("refreshToken", "");
		propertyUtil.storeProperty(null);
		
		LogI("deleteFriendsData : " + deleteFriendsData());			
	}
	
	/**
	 * Encodes to UTF-8 and decodes back. On any exception the input comes back unchanged; a null
	 * argument throws inside the try and is caught, so null is returned.
	 */
	private String convertUTF8(String para) {
		try {
			para = new String(para.getBytes("UTF-8"), "UTF-8");
		} catch (Exception e) {
			LogI("convertUTF8 : " + e.toString());
		}
			
		return para;
	}
	
	/**
	 * Dispatcher for every SDK reply. A -400 status wipes stored registration and the client's
	 * tokens. For failures, the message and status are taken from the JSON; with no JSON, a
	 * non-negative status becomes -500. Each reply type is then posted through
	 * resultPostSocialMedia, with LOCALUSER and FRIENDS parsed on worker threads.
	 */
	private void sendCallback(SocialMediaListnerType type, boolean isSuccess, final int httpStatus, int _kakaoStatus, JSONObject json) {
		LogI("sendCallback : " + type + ", isSuccess : " + isSuccess + ", json : " + (json != null ? json.toString() : null));
		LogI("sendCallback httpStatus : " + httpStatus + ", kakaoStatus : " + _kakaoStatus);
		int kakaoStatus = _kakaoStatus;
		// Checks the SDK's own code before the JSON override below, so a -400 that appears only in
		// the JSON does not trigger the reset.
		if (kakaoStatus == -400) {
			clearRegistration();
			if (kakao != null)
				kakao.setTokens(null, null);
		}
		String kakaoMessage = "";
		
		if (!isSuccess)	{
			if (json != null) {

				if (json.optString("message") != null) {
					kakaoMessage = json.optString("message");
				}
				
				try {
					// Example: status "-401" gives -401, "abc" makes valueOf throw and gives -500,
					// and a missing key (optString returns "") gives -500.
					if (TextUtils.isEmpty(json.optString("status"))) {
						kakaoStatus = -500;
					}
                    						
					else {
                        kakaoStatus = Integer.valueOf(json.optString("status"));
					}
                } catch (Exception e) {
                	LogI(e.toString());
                	kakaoStatus = -500;
                }
				
				LogI("Error Message : " + kakaoMessage);
			} else {
				if ( kakaoStatus >= 0 )
					kakaoStatus = -500;
			}
		}
		
		final String message = kakaoMessage;
		final JSONObject result = json;
		final int status = kakaoStatus;
		
		switch(type) {
		case LOGIN:
				// Records the outcome, ends the pending login, and attaches the decrypted access
				// token.
				isLogin = isSuccess;
				isRequestLoging = false;
				resultPostSocialMedia(SocialMediaListnerType.LOGIN, status, message, result, null, getAccessToken());
			break;
		case LOGOUT:
				isLogin = false;
				resultPostSocialMedia(SocialMediaListnerType.LOGOUT, status, message, result, null, null);
			break;
		case UNREGISTER:
				isLogin = false;
				resultPostSocialMedia(SocialMediaListnerType.UNREGISTER, status, message, result, null, null);
			break;
		case LOCALUSER:
				if (isSuccess) {
					// Any exception while reading the profile is reported as status -500 with
					// Receive Data Error.
					new Thread() {
						public void run() {
							SocialMediaCallback.User localUser = null;
							try {
								localUser = new SocialMediaCallback.User();
								
								localUser.user_id = json.optString("user_id");
								localUser.hashed_talk_user_id =  json.optString("hashed_talk_user_id");
								localUser.nickname = convertUTF8(json.optString("nickname"));
								LogI("------------------ nickname : " + json.optString("nickname"));
								LogI("------------------ nickname convertUTF8 : " + convertUTF8(json.optString("nickname")));
								localUser.profile_image_url = json.optString("profile_image_url");
								localUser.message_blocked =  json.optBoolean("message_blocked");
								
								resultPostSocialMedia(SocialMediaListnerType.LOCALUSER, status, (json != null ? json.optString("message"): ""), result, localUser, null);
							} catch(Exception e) {
								e.printStackTrace();
								resultPostSocialMedia(SocialMediaListnerType.LOCALUSER, -500, "Receive Data Error", result, null, null);
							}
						}
					}.start();
				} else {
					resultPostSocialMedia(SocialMediaListnerType.LOCALUSER, status, message, result, null, null);
				}
				
			break;
		case FRIENDS:
			// Builds one User array with app friends first, flagged appFriend, then the other
			// friends. A missing array or friends_count throws and is reported as -500. The
			// friends lock is released on the success, exception and failure paths alike.
			if (isSuccess) {
									
				new Thread() {
					public void run() {
						int appFriendsCount = 0;
						int friendsCount = 0;
						int sequence = 0;
						SocialMediaCallback.User[] friendsResult = null;
						try {
							JSONArray appFriendArray= json.optJSONArray("app_friends_info");
							JSONArray friendArray = json.optJSONArray("friends_info");
							
							int allFriendsCount = json.getInt("friends_count");
							appFriendsCount = appFriendArray.length();
							friendsCount = friendArray.length();
							
							LogI("allFriendsCount : " + allFriendsCount + ", appFriendsCount : " + appFriendsCount + ", friendsCount : " + friendsCount);
							
							// The array is sized from the two list lengths, whatever "friends_count" says.
							friendsResult = new SocialMediaCallback.User[appFriendsCount + friendsCount];
							
							for (int i=0; i<appFriendsCount; i++) {
								friendsResult[sequence] = new SocialMediaCallback.User();
								friendsResult[sequence].appFriend = true;
								friendsResult[sequence].user_id = appFriendArray.optJSONObject(i).optString("user_id");
								friendsResult[sequence].hashed_talk_user_id = appFriendArray.optJSONObject(i).optString("hashed_talk_user_id");
								friendsResult[sequence].nickname = convertUTF8(appFriendArray.optJSONObject(i).optString("nickname"));
								friendsResult[sequence].friend_nickname = convertUTF8(appFriendArray.optJSONObject(i).optString("friend_nickname"));
								friendsResult[sequence].profile_image_url = appFriendArray.optJSONObject(i).optString("profile_image_url");
								friendsResult[sequence].message_blocked = appFriendArray.optJSONObject(i).optBoolean("message_blocked");
		                        sequence++;
							}
							for (int i=0; i<friendsCount; i++) {
								friendsResult[sequence] = new SocialMediaCallback.User();
								friendsResult[sequence].appFriend = false;
								friendsResult[sequence].user_id = friendArray.optJSONObject(i).optString("user_id");
								friendsResult[sequence].hashed_talk_user_id =  friendArray.optJSONObject(i).optString("hashed_talk_user_id");
								friendsResult[sequence].nickname = convertUTF8(friendArray.optJSONObject(i).optString("nickname"));
								friendsResult[sequence].friend_nickname = convertUTF8(friendArray.optJSONObject(i).optString("friend_nickname"));
								friendsResult[sequence].profile_image_url = friendArray.optJSONObject(i).optString("profile_image_url");
								friendsResult[sequence].message_blocked = friendArray.optJSONObject(i).optBoolean("message_blocked");
		                        sequence++;
							}
							
							resultPostSocialMedia(SocialMediaListnerType.FRIENDS, status, (json != null ? json.optString("message"): ""), result, friendsResult, null);

							friendsThreadLOCK = false;

						} catch(Exception e) {
							e.printStackTrace();
							resultPostSocialMedia(SocialMediaListnerType.FRIENDS, -500, "Receive Data Error", result, null, null);
							friendsThreadLOCK = false;
						}
					}
				}.start();					
			} else {				
				resultPostSocialMedia(SocialMediaListnerType.FRIENDS, status, message, result, null, null);
								
				friendsThreadLOCK = false;

			}
			break;
		case SENDMESSAGE:
			resultPostSocialMedia(SocialMediaListnerType.SENDMESSAGE, status, message, result, null, null);
			break;
		case POSTSTORY:
			resultPostSocialMedia(SocialMediaListnerType.POSTSTORY, status, message, result, null, null);
			break;
		case CHECKBANNER:
			resultPostSocialMedia(SocialMediaListnerType.CHECKBANNER, status, message, result, null, null);
			break;
		case SENDPAYMENTINFO:
			resultPostSocialMedia(SocialMediaListnerType.SENDPAYMENTINFO, status, message, result, null, null);
			break;
		case ONRESUME:
			// Reported as LOGIN only when the outcome changes isLogin, so repeated replies with
			// the same state stay silent.
			if (isLogin != isSuccess) {
				isLogin = isSuccess;
				isRequestLoging = false;
				resultPostSocialMedia(SocialMediaListnerType.LOGIN, status, message, result, null, getAccessToken());
			} else {
				LogI("ONRESUME isLogin == isSuccess");
			}
			break;
		case ONACTIVITYRESULT:
			// Same rule as ONRESUME: only a change in login state is reported, and it is reported
			// as LOGIN.
			if (isLogin != isSuccess) {
				isLogin = isSuccess;
				isRequestLoging = false;
				resultPostSocialMedia(SocialMediaListnerType.LOGIN, status, message, result, null, getAccessToken());
			} else {
				LogI("ONACTIVITYRESULT isLogin == isSuccess");
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Fetches the friends list only to prefetch profile images; the reply goes to
	 * setFriendsMapFromJson, not to the caller.
	 */
	private void fastLoadingFriends() {
		LogI("fastLoadingFriends");
		
		if (isFastLoadingLOCK) {
			LogI("fastLoading is running");
		} else {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					kakao.friends(new KakaoResponseHandler(activity)
					{
						@Override
						protected void onComplete(int httpCode, int jsonResultCode, JSONObject jsonObject) {
							setFriendsMapFromJson(true, jsonObject);
						}
						
						@Override
						protected void onError(int httpCode, int jsonResultCode, JSONObject jsonObject) {
							setFriendsMapFromJson(false, jsonObject);
						}	
					} 
					);
				}
			});
		}
	}
	
	/**
	 * On success, starts a worker that downloads every non-empty profile URL of both lists into
	 * imgMap and then saves the map; on failure it only releases the prefetch lock.
	 */
	private void setFriendsMapFromJson(boolean isSuccess, final JSONObject json) {
		LogI("setFriendsMapFromJson");
		if (isSuccess) {
			isFastLoadingLOCK = true;
			
			new Thread() {
				public void run() {
					int appFriendsCount = 0;
					int friendsCount = 0;
					        	
					 try {
						JSONArray appFriendArray= json.optJSONArray("app_friends_info");
						JSONArray friendArray = json.optJSONArray("friends_info");
						
						int allFriendsCount = json.getInt("friends_count");
						appFriendsCount = appFriendArray.length();
						friendsCount = friendArray.length();
						
						LogI("allFriendsCount : " + allFriendsCount + ", appFriendsCount : " + appFriendsCount + ", friendsCount : " + friendsCount);
					 					 
						String url="";
						for (int i=0; i<appFriendsCount; i++) {
				        	url=appFriendArray.optJSONObject(i).optString("profile_image_url");
				        	if (!TextUtils.isEmpty(url)) {
				        		// Images are fetched one after another on this worker thread; a
				        		// null result from getByteFromUrl is not stored, and any
				        		// exception stops the remaining fetches and skips the save.
				        		byte[] img = getByteFromUrl(url);
				        		if (img != null) imgMap.put(url, img);
				        	}
			    		}
						
						for (int i=0; i<friendsCount; i++) {
							url=friendArray.optJSONObject(i).optString("profile_image_url");
				        	if (!TextUtils.isEmpty(url)) {
				        		byte[] img = getByteFromUrl(url);
				        		if (img != null) imgMap.put(url, img);
				        	}
						}
						
						savingFriendsData();
						
					 } catch(Exception e) {
						 e.printStackTrace();
						 isFastLoadingLOCK = false;
					 }
				}}.start();
		} else {
			isFastLoadingLOCK = false;
		}
	}

	/**
	 * Serialises the whole imgMap to the app-private file, replacing what was there. Synchronized
	 * on this manager so saves, loads and deletes do not overlap; returns false if opening or
	 * writing throws.
	 */
	private synchronized boolean savingFriendsData() {
		
		LogI("savingFriendsData");

		ObjectOutputStream objectOutput = null;

		try{
			FileOutputStream fileStream = activity.openFileOutput(fileName, Context.MODE_PRIVATE); 
			objectOutput = new ObjectOutputStream( fileStream );
			objectOutput.writeObject(imgMap);
			LogI("savingFriendsData is true");
			return true;
		}catch(Exception e){
			e.printStackTrace();
			LogI("savingFriendsData is false");
			return false;
		}finally { 
			try {
				if (objectOutput != null) objectOutput.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}		

	/**
	 * Replaces imgMap with the map read from the file. On any failure, a missing file included,
	 * the current map is kept and false is returned.
	 */
	private synchronized boolean loadingFriendsData() {			

		LogI("loadingFriendsData");

		ObjectInputStream objectInput = null;
		FileInputStream fileStream = null;
		try {
			fileStream = activity.openFileInput(fileName);
			objectInput = new ObjectInputStream(fileStream);
			if (imgMap == null)
				imgMap = new Hashtable<String, byte[]>();

			imgMap = (Hashtable<String, byte[]>) objectInput.readObject();
			objectInput.close();
			LogI("loadingFriendsData is true");
			return true;
		}catch(Exception e){
			e.printStackTrace();
			LogI("loadingFriendsData is false");
			return false;
		}finally { 
			try {
				// Closing the object stream also closes the file under it; the file stream is
				// closed on its own only when the object stream was never created.
				if (objectInput != null) objectInput.close();
				else if (fileStream != null) fileStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}	

	/**
	 * Empties the in-memory cache first, so it is cleared even when no file exists; returns
	 * deleteFile's result, which is false when there was no file to delete.
	 */
	private synchronized boolean deleteFriendsData() {			

		LogI("deleteFriendsData");

		try{
			imgMap.clear();
			return activity.deleteFile(fileName);
		}catch(Exception e){
		}
		return false;
	}	
}
