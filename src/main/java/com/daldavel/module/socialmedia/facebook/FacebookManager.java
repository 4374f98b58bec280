/*
 * Connects the shared social-media layer to Facebook Graph sessions for login, logout, user and
 * friend lookup, friend requests, and cached profile images. Each async result funnels through
 * sendCallback, which maps success to status 0 or failure to -500 and passes it to
 * resultPostSocialMedia. Session changes reach statusCallback, which first saves the encrypted
 * token that getAccessToken later returns. Downloaded images live in imgMap, keyed by URL. The map
 * is saved whole to a private file after each download, reloaded by initialize when a session is
 * already open, and wiped by logout.
 */
package com.daldavel.module.socialmedia.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.daldavel.module.crypto.Crypt;
import com.daldavel.module.socialmedia.DefaultMedia;
import com.daldavel.module.socialmedia.ImageFromUrlListner;
import com.daldavel.module.socialmedia.SocialMediaCallback;
import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.widget.WebDialog;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookManager extends DefaultMedia {
	/**
	 * Static, so a callback set through setPostCallback is shared by every instance of this class.
	 */
	private static SocialMediaCallback.PostCallback postCallback = null;
	
	/**
	 * A Hashtable, so single put and get calls from the download threads are synchronized. Save,
	 * load and delete additionally lock this object.
	 */
	private Map<String, byte[]> imgMap  = new Hashtable<String, byte[]>();
	
	private final String fileName = "imgMap.dat";
	
	/**
	 * Volatile because worker threads and the UI thread both read and write it. sendCallback
	 * compares it to decide whether a resume or activity result changed the login state.
	 */
	private volatile boolean isLogin = false;
	
	private volatile boolean isFastLoadingLOCK = false;
	private volatile boolean friendsThreadLOCK = false;
	
	private boolean isPosting = false;
	
	private ArrayList<String> permissions = new ArrayList<String>();
	
	/**
	 * Runs on every session state change. It stores the token before reporting, so a LOGIN
	 * callback built from getAccessToken sees the fresh value. CREATED, CREATED_TOKEN_LOADED and
	 * OPENING report nothing.
	 */
	Session.StatusCallback statusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			LogI("SessionState=" +state.toString());
			storeAccessToken(session.getAccessToken());
			switch (state) {
	        case CREATED:
	            break;
	        case CREATED_TOKEN_LOADED:
	            break;
	        case CLOSED_LOGIN_FAILED:
	        	sendCallback(SocialMediaListnerType.LOGIN, false, 0, 0, null);
	            break;
	        case OPENED_TOKEN_UPDATED:
	        case OPENED:
	        	sendCallback(SocialMediaListnerType.LOGIN, true, 0, 0, null);
	            break;
	        case OPENING:
	            break;
	        case CLOSED:
	        	sendCallback(SocialMediaListnerType.LOGOUT, true, 0, 0, null);
	            break;
	        }
		}
	};
	
	/**
	 * Creates or reuses the active session at once, so login and initialize can rely on
	 * Session.getActiveSession being non-null.
	 */
	public FacebookManager(Activity activity, String tag) {
		super(activity, tag);
		SDKVersion = "3.0.0";
		
		createSession(activity, null, null,  null);
	}
	
	@Override
	protected boolean initialize(String clientID, String nativeAppKey, String packageName) {
		LogI("FacebookInitialize");
		boolean isOpened = false;
		
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			isLogin = true;
        	isOpened = true;
        	
        	loadingFriendsData();
        } else {
        	isLogin = false;
        	isOpened = false;
        }
		return isOpened;
	}
	
	/**
	 * Acts only when no active session exists yet. If the new session found a cached token, it is
	 * opened silently with statusCallback, so a returning user is logged in without UI. The key
	 * arguments are not read.
	 */
	private void createSession(Activity activity, String appkey,String grantType, String webkey) {
		Session session = Session.getActiveSession();
		if (session == null) {
			session = new Session(activity);
			Session.setActiveSession(session);
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(activity).setCallback(statusCallback));
		    }
		}
	}
	
	@Override
	protected void login() {
		Session session = Session.getActiveSession();
		LogI("login: " + session.isOpened() + ":" + session.isClosed());
		if (!session.isOpened() && !session.isClosed()) {
			session.openForRead(new Session.OpenRequest(activity).setCallback(statusCallback)
					.setPermissions(permissions));
		} else {
			if (!session.isOpened()) {
				Session.openActiveSession(activity, true, statusCallback);
			}
		}
	}
	
	@Override
	public void logout() {
		Session session = Session.getActiveSession();
        if (session != null && !session.isClosed()) {
			session.closeAndClearTokenInformation();
		}
        
        deleteFriendsData();
	}
	
	@Override
	protected void unregister() {
		// Reuses logout, so the caller sees a LOGOUT result rather than an UNREGISTER one.
		logout();
	}

	@Override
	protected void guestLogin() {
		return ;
	}

	@Override
	protected void oldUser() {
		return ;
	}

	@Override
	protected void postStory(Bitmap bitmapPostImg, byte[] bytePostImg,
			int boundingWidth, int boundingHeight, String jsonPostStory) {
		LogI("kakaoPostStory");
	}

	@Override
	protected void getUserImgFromUrl(int imgType, String index, String url,
			int cbRef, ImageFromUrlListner listener, int width, int height) {
		LogI("getUserImgFromUrl");
		LogI("imgType : " + imgType);
		LogI("url : " + url);
		LogI("width : " + width);
		LogI("height : " + height);
		
		// Use the cached image if there is one, otherwise download and cache it
		final byte[] originalData = imgMap.get(url);
		new Thread() {
			public void run() {
				if (originalData != null) {
					resultPostImageFromUrl(imgType, index, originalData, cbRef, listener, width, height);
				} else {
					LogI("imgData is null");
					
					try {
						byte[] newImgData = getByteFromUrl(url);
						resultPostImageFromUrl(imgType, index, newImgData, cbRef, listener, width, height);
						
						if (newImgData != null) {
							imgMap.put(url, newImgData);
							savingFriendsData();
						}
					} catch (Exception e) {
						e.printStackTrace();
						resultPostImageFromUrl(imgType, index, null, cbRef, listener, width, height);
					}
				}
			};
		}.start();
	}

	@Override
	protected void localUser() {
		LogI("localUser");
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				String graphPath = "me";
				Bundle params = new Bundle();
				params.putString("fields", "id, name, picture");
				Request request = new Request(Session.getActiveSession(), graphPath, params, HttpMethod.GET, 
						new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						if (response.getError() != null) {
							sendCallback(SocialMediaListnerType.LOCALUSER, false, 0, 0, null);
						} else {
							sendCallback(SocialMediaListnerType.LOCALUSER, true, 0, 0, response.getGraphObject().getInnerJSONObject());
						}
					}
				});
				request.executeAsync();
			}
		});
	}
	
	@Override
	protected void friends() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				String graphPath = "me/friends";
				Bundle params = new Bundle();
				params.putString("fields", "name, picture , installed");
				Request request = new Request(Session.getActiveSession(), graphPath, params, HttpMethod.GET, 
						new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						if (response.getError() != null) {
							sendCallback(SocialMediaListnerType.FRIENDS, false, 0, 0, null);
						} else {
							sendCallback(SocialMediaListnerType.FRIENDS, true, 0, 0, response.getGraphObject().getInnerJSONObject());
						}
					}
				});
				request.executeAsync();
			}
		});
	}
	
	@Override
	protected void sendMessage(String user_id, final String msg, String executeUrl) {
		LogI("kakaoSendMessage");
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Bundle params = new Bundle();
				params.putString("message", msg);
				params.putString("to", user_id);
				WebDialog requestsDialog = (
						new WebDialog.RequestsDialogBuilder(activity,
								Session.getActiveSession(),
								params).setOnCompleteListener(new WebDialog.OnCompleteListener() {
							
							@Override
							public void onComplete(Bundle values,
									FacebookException error) {
								if (error != null) {
									sendCallback(SocialMediaListnerType.SENDMESSAGE, false, 0, 0, null);
								} else {
									sendCallback(SocialMediaListnerType.SENDMESSAGE, true, 0, 0, null);
								}
							}
						}))
						.build();
				requestsDialog.show();
			}
		});
	}
	
	@Override
	protected String getAccessToken() {
		propertyUtil = PropertyUtil.getInstance(activity);
		propertyUtil.loadProperty();
		String Encrypt_accessToken = null;
		String Decrypt_accessToken = null;
		
		Encrypt_accessToken = propertyUtil.getProperty("accessToken");
		LogI("Encrypt_accessToken : " + (Encrypt_accessToken != null ? "<hidden>" : null));
		
		if (TextUtils.isEmpty(Encrypt_accessToken)) {
			Decrypt_accessToken = null;
		} else {
			Decrypt_accessToken = Crypt.byt2str(Crypt.Decrypt(Crypt.hexToByteArray(Encrypt_accessToken), android.provider.Settings.Secure.getString(activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID).getBytes()));
		}
		
		LogI("Decrypt_accessToken : " + (Decrypt_accessToken != null ? "<hidden>" : null));
		if (!TextUtils.isEmpty(Encrypt_accessToken)) {
			return Crypt.byt2str(Crypt.Decrypt(Crypt.hexToByteArray(Encrypt_accessToken), android.provider.Settings.Secure.getString(activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID).getBytes()));
		}
		
		return null;
	}

	/**
	 * Keeps the session's token where getAccessToken reads it, encrypted as for Kakao; no token stores "".
	 */
	private void storeAccessToken(String accessToken) {
		propertyUtil = PropertyUtil.getInstance(activity);
		propertyUtil.loadProperty();
		propertyUtil.setProperty("accessToken", TextUtils.isEmpty(accessToken) ? "" : Crypt.byteArrayToHex(Crypt.Encrypt(Crypt.str2byt(accessToken), android.provider.Settings.Secure.getString(activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID).getBytes())));
		propertyUtil.storeProperty(null);
	}

	@Override
	protected void uninitialize() {
	}

	/**
	 * Expects width*height pixels of 4 RGBA bytes each, so a 2x2 image needs 16 bytes. Null or
	 * empty data, or a non-positive size, returns null. Too few bytes make getInt throw.
	 */
	private Bitmap byteArrayToBitmap(byte[] byteBitmapData, int width, int height) {
		LogI("byteArrayToBitmap");
		if (byteBitmapData != null && byteBitmapData.length > 0) {
			if (width > 0 && height > 0) {
				Bitmap changedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				ByteBuffer rgbaBuffer = ByteBuffer.wrap(byteBitmapData);
				rgbaBuffer.order(ByteOrder.BIG_ENDIAN);				
				int[] pixelArray;
				pixelArray = new int[width * height];
				// RGBA -> ARGB
				for (int i = 0; i < pixelArray.length; i++)
					pixelArray[i] = rgbaBuffer.getInt(i*4) << 24 | rgbaBuffer.getInt(i*4) >>> 8;
				changedBitmap.setPixels(pixelArray, 0, width, 0, 0, width, height);
				return changedBitmap;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	public static void setPostCallback(SocialMediaCallback.PostCallback _postCallback) {
		postCallback = _postCallback;
	}

	/**
	 * Only isSuccess sets the status (0 or -500); httpStatus is logged and _kakaoStatus is not
	 * read. Failure messages come from the JSON "message" field, or "" when there is no JSON.
	 */
	private void sendCallback(SocialMediaListnerType listnerType, boolean isSuccess,
			int httpStatus, int _kakaoStatus, JSONObject json) {
		int kakaoStatus = 0;
		
		final JSONObject _json = json;
		final int status;
		
		if (isSuccess) {
			kakaoStatus = 0;
		} else {
			kakaoStatus = -500;
		}
		
		LogI("sendCallback : " + listnerType + ", isSuccess : " + isSuccess + 
				", json : " + (json != null ? json.toString() : null));
		
		LogI("sendCallback httpStatus : " + httpStatus + ", kakaoStatus : " + kakaoStatus);
		
		String message = "";
		if ((isSuccess == false) && (json != null)) {
			if (json.optString("message") != null)
				message = json.optString("message");
			else 
				message = "";
			
			LogI("Error Message : " + message);
		}
		
		switch (listnerType) {
		case LOGIN:
			// LOGIN updates isLogin before posting, so a later ONRESUME with the same state stays
			// quiet.
			isLogin = isSuccess;
			resultPostSocialMedia(SocialMediaListnerType.LOGIN, kakaoStatus, message, json, null, getAccessToken());
			break;
		case LOGOUT:
			resultPostSocialMedia(SocialMediaListnerType.LOGOUT, kakaoStatus, message, json, null, null);
			break;
		case UNREGISTER:
			resultPostSocialMedia(SocialMediaListnerType.UNREGISTER, kakaoStatus, message, json, null, null);
			break;
		case LOCALUSER:
			if (isSuccess) {
				status = kakaoStatus;
				
				// Parsing moves off the calling thread. A response without picture.data throws,
				// and the caller receives -500 with no user.
				new Thread() {
					public void run() {
						try {
							SocialMediaCallback.User localUser = new SocialMediaCallback.User();
							localUser.user_id = _json.optString("id");
							localUser.hashed_talk_user_id = "";
							localUser.nickname = _json.optString("name");
							localUser.profile_image_url = _json.getJSONObject("picture").getJSONObject("data").optString("url");
							localUser.message_blocked = false;
							
							LogI(localUser.user_id + ":" + localUser.nickname + ":" + localUser.profile_image_url);
							
							resultPostSocialMedia(SocialMediaListnerType.LOCALUSER, status, (_json != null ? _json.optString("message") : ""), _json, localUser, null);
						} catch (Exception e) {
							e.printStackTrace();
							resultPostSocialMedia(SocialMediaListnerType.LOCALUSER, -500, "Receive Date Error", _json, null, null);
						}
					};
				}.start();
			} else {
				resultPostSocialMedia(SocialMediaListnerType.LOCALUSER, kakaoStatus, message, json, null, null);				
			}
			break;
		case FRIENDS:
			if (isSuccess) {
				status = kakaoStatus;
				
				new Thread() {
					public void run() {
						try {
							// One failing friend entry, such as one missing picture.data, fails
							// the whole list with -500 rather than skipping that friend.
							JSONArray friendJsonArray = _json.getJSONArray("data");
							int arrayLength = friendJsonArray.length();

							SocialMediaCallback.User[] friendsUser = new SocialMediaCallback.User[arrayLength];

							for (int i = 0; i < arrayLength; i++) {
								friendsUser[i] = new SocialMediaCallback.User();
								friendsUser[i].appFriend = friendJsonArray.optJSONObject(i).optBoolean("installed");
								friendsUser[i].user_id = friendJsonArray.optJSONObject(i).optString("id");
								friendsUser[i].hashed_talk_user_id = "";
								friendsUser[i].nickname = friendJsonArray.optJSONObject(i).optString("name");
								friendsUser[i].friend_nickname = "";

								friendsUser[i].profile_image_url = friendJsonArray.optJSONObject(i).getJSONObject("picture").getJSONObject("data").optString("url");
								friendsUser[i].message_blocked = false;
							}

							resultPostSocialMedia(SocialMediaListnerType.FRIENDS, status, (_json != null ? _json.optString("message") : ""), _json, friendsUser, null);

							// Cleared on every exit path, success, parse failure or request
							// failure.
							friendsThreadLOCK = false;
						} catch (Exception e) {
							e.printStackTrace();
							resultPostSocialMedia(SocialMediaListnerType.FRIENDS, -500, "Receive Date Error", _json, null, null);

							friendsThreadLOCK = false;
						}
					};
				}.start();
			} else {
				resultPostSocialMedia(SocialMediaListnerType.FRIENDS, kakaoStatus, message, json, null, null);
				
				friendsThreadLOCK = false;
			}
			break;
		case SENDMESSAGE:
			resultPostSocialMedia(SocialMediaListnerType.SENDMESSAGE, kakaoStatus, message, json, null, null);
			break;
		case POSTSTORY:			
			resultPostSocialMedia(SocialMediaListnerType.POSTSTORY, kakaoStatus, message, json, null, null);
			break;
		case ONRESUME:
			// Posts a LOGIN result only when the state flips. Example: isLogin true and isSuccess
			// false sets isLogin false and posts LOGIN with -500; a second false posts nothing.
			if (isLogin != isSuccess) {
				isLogin = isSuccess;
				resultPostSocialMedia(SocialMediaListnerType.LOGIN, kakaoStatus, message, json, null, getAccessToken());
			} else {
				LogI("ONRESUME isLogin == isSuccess");
			}
			break;
		case ONACTIVITYRESULT:
			// Same rule as ONRESUME, so repeated activity results with an unchanged state post
			// nothing.
			if (isLogin != isSuccess) {
				isLogin = isSuccess;
				resultPostSocialMedia(SocialMediaListnerType.LOGIN, kakaoStatus, message, json, null, getAccessToken());
			} else {
				LogI("ONACTIVITYRESULT isLogin == isSuccess");
			}
			break;
		}
		
	}
	
	/**
	 * Rewrites the whole map each time, because MODE_PRIVATE truncates the file. A write failure
	 * returns false and leaves the in-memory map as it was.
	 */
	private synchronized boolean savingFriendsData() {
		boolean ret = true;
		LogI("savingFriendsData");
		
		ObjectOutputStream oos = null;
		try {
			FileOutputStream fos = activity.openFileOutput(fileName, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(imgMap);
			LogI("savingFriendsData is true");
		} catch (Exception e) {
			e.printStackTrace();
			LogI("savingFriendsData is false");
			ret = false;
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return ret;
	}
	
	@SuppressWarnings("unchecked")
	private synchronized boolean loadingFriendsData() {
		LogI("loadingFriendsData");
		
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		try {
			fis = activity.openFileInput(fileName);
			ois = new ObjectInputStream(fis);
			if (imgMap == null) {
				imgMap = new Hashtable<String, byte[]>();	
			}
			// The cast matches the Hashtable written by savingFriendsData; a file holding any
			// other map type fails the cast and falls into the catch.
			imgMap = (Hashtable<String, byte[]>) ois.readObject();
			ois.close();
			LogI("loadingFriendsData is true");
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			LogI("loadingFriendsData is false");
			return false;
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * The map is emptied even when deleting the file fails. The result only tells whether the file
	 * was deleted, so false also covers a file that never existed.
	 */
	private synchronized boolean deleteFriendsData() {
		boolean ret = false;
		LogI("deleteFriendsData");
		
		try {
			imgMap.clear();
			ret = activity.deleteFile(fileName);
		} catch (Exception e) {

		}
		
		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogI("onActivityResult");
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(activity, requestCode, resultCode, data);
		}
	}

	@Override
	protected void onActivityResumed() {
	}
	
	@Override
	protected void destroy() {
		LogI("destroy");
	}
}
