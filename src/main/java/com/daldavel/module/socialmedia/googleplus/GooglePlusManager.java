/*
 * Connects the app's social-media layer to the Kakao SDK. initialize creates one static Kakao
 * instance, restores tokens kept encrypted in properties, and loads a cached map of profile images
 * from a private file. login, logout, unregister, localUser, friends, sendMessage and
 * sendPaymentInfo each post an SDK call to the UI thread with a KakaoResponseHandler. Each handler
 * routes its outcome into sendCallback, which turns the JSON into User objects (worker threads for
 * user and friend lists) and reports through resultPostSocialMedia. A token listener re-encrypts
 * and stores tokens whenever the SDK sets them, and a Kakao status of -400 wipes the stored
 * registration.
 */
package com.daldavel.module.socialmedia.googleplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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

/**
 * Holds per-instance login state and the image cache, while the SDK client itself is static and
 * shared by every instance.
 */
public class GooglePlusManager extends DefaultMedia {
	/**
	 * Kept so login can rebuild the Kakao client with the same credentials if the static instance
	 * is null.
	 */
	private String clientId = null;
	private String clientSecret = null;
	private String redirectUrl = null;
	/**
	 * Shared by all instances. createKakao sets it at most once, and getKakao exposes it; it stays
	 * null until a Kakao constructor call succeeds.
	 */
	private static Kakao kakao = null;
	/**
	 * Used by login and onActivityResult, so both the local-user check and the SDK login flow
	 * report as LOGIN.
	 */
	private KakaoResponseHandler mRegisterListener;
	
	
	/**
	 * Profile image bytes keyed by image URL, filled by download threads and written whole to
	 * fileName by savingFriendsData. Hashtable makes each get and put synchronized.
	 */
	private Map<String, byte[]> imgMap = new Hashtable<String, byte[]>();
	/**
	 * Name of the cache file in the app's private files area, used by the save, load and delete
	 * methods.
	 */
	private final String fileName = "imgMap.dat";
	
	/**
	 * Last reported login state. The ONRESUME and ONACTIVITYRESULT branches send a LOGIN result
	 * only when a new outcome differs from it.
	 */
	private volatile boolean isLogin = false;
	/**
	 * fastLoadingFriends skips a new request while this is true. setFriendsMapFromJson sets it
	 * when a prefetch thread starts and clears it on a failed response or an exception.
	 */
	private volatile boolean isFastLoadingLOCK = false;
	/**
	 * Set by friends() just before a request and cleared in every FRIENDS branch of sendCallback,
	 * so only one friends request is in flight at a time.
	 */
	private volatile boolean friendsThreadLOCK = false; //false is unlock, true is lock;

	/**
	 * onActivityResumed reports a POSTSTORY result only while this is true, then resets it.
	 */
	private boolean isPosting = false;
	
	public static Kakao getKakao()
	{
		return kakao;
	}
	
	/**
	 * The login handler is created through runOnUiThread. If the constructor runs off the UI
	 * thread, mRegisterListener is assigned only after that posted task runs.
	 */
	public GooglePlusManager(final Activity activity, String logTag) 
	{
		super(activity, logTag);
		SDKVersion = "1.1.7e";
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Success and failure both go to sendCallback as LOGIN; the boolean carries the
				// outcome.
				mRegisterListener = new KakaoResponseHandler(activity) {
					@Override
					protected void onComplete(int httpStatus, final int kakaoStatus, final JSONObject result) 
					{
						sendCallback(SocialMediaListnerType.LOGIN, true, httpStatus, kakaoStatus, result);
					}

					@Override
					protected void onError(int httpStatus, final int kakaoStatus, final JSONObject result) 
					{
						sendCallback(SocialMediaListnerType.LOGIN, false, httpStatus, kakaoStatus, result);
					}
				};
			}
		});
	}

	@Override
	protected boolean initialize(String clientId, String clientSecret, String redirectUrl) 
	{
		LogI("kakaoInitialize");
		
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.redirectUrl = redirectUrl;

		if ( TextUtils.isEmpty( redirectUrl ) )
			redirectUrl = "kakao" + clientId + "://exec";
		
		// The secret is shown only as **** or null so it never reaches the log.
		LogI("ClientID : " + clientId + ", SecretKey : " + (clientSecret != null ? "****" : null) + ", Url : " + redirectUrl);

		createKakao(activity, clientId, clientSecret, redirectUrl);
		setToken(); 
		
		boolean result = false;
		
		// Checked after setToken, so true means tokens were restored from the property file.
		if ( kakao.hasTokens() )
		{
			loadingFriendsData();
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Builds the client only when none exists, so later calls with other credentials keep the
	 * first instance. It then registers a listener that saves every token pair the SDK sets.
	 */
	private static void createKakao( final Activity activity, final String clientId, final String clientSecret, String redirectUrl )
	{
		LogI("createKakao");
		
		if ( kakao == null ) 
		{
			try 
			{
				kakao = new Kakao( activity, clientId, clientSecret, redirectUrl );
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				LogI("createKakao : " + e.toString());
			}

			kakao.setLogLevel( Kakao.LogLevel.Release );

			// On each token update, the listener stores clientId and both tokens, then hands the
			// raw tokens back to kakao.setTokens.
			Kakao.KakaoTokenListener tokenListener = new Kakao.KakaoTokenListener() 
			{
				@Override
				public void onSetTokens( final String accessToken, final String refreshToken ) 
				{
					LogI("accessToken : " + (accessToken != null ? "****" : null) + ", refreshToken : " + (refreshToken != null ? "****" : null));

					PropertyUtil propertyUtil = PropertyUtil.getInstance( activity );
					propertyUtil.loadProperty();

					propertyUtil.setProperty( "clientId", clientId );

					//for not initialized or user data is null 
					if( TextUtils.isEmpty( accessToken ) || TextUtils.isEmpty( refreshToken ) )
					{
						propertyUtil.setProperty( "accessToken" , "" );  
						propertyUtil.setProperty( "refreshToken", "" );  
					}
					else
					{
						final byte[] accessTokenBytes = Crypt.str2byt(accessToken);
						final byte[] refreshTokenBytes = Crypt.str2byt(refreshToken);
						
						// Tokens are encrypted with the device's ANDROID_ID bytes as key and
						// stored as hex. setToken and getAccessToken decrypt with the same key, so
						// stored values only decrypt under the same ANDROID_ID.
						final String accessTokenHex = Crypt.byteArrayToHex( Crypt.Encrypt(accessTokenBytes, Settings.Secure.getString( activity.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes() ) );
						final String refreshTokenHex = Crypt.byteArrayToHex( Crypt.Encrypt(refreshTokenBytes, Settings.Secure.getString( activity.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes() ) );
						
						propertyUtil.setProperty( "accessToken" , accessTokenHex );  
						propertyUtil.setProperty( "refreshToken", refreshTokenHex );  
					}
					// Writes the updated properties so the tokens survive a restart.
					propertyUtil.storeProperty(null);

					kakao.setTokens( accessToken, refreshToken );
				}
			};
			kakao.setTokenListener(tokenListener);
		}
	}

	/**
	 * Reverses the token listener: it reads the hex strings, decrypts them with the ANDROID_ID
	 * key, maps empty values to null, and passes them to the client. It needs kakao to be
	 * non-null.
	 */
	private void setToken()
	{
		propertyUtil = PropertyUtil.getInstance( activity );
		propertyUtil.loadProperty();

		final String Encrypt_accessToken = propertyUtil.getProperty("accessToken");
		final String Encrypt_refreshToken = propertyUtil.getProperty("refreshToken");

		LogI("Encrypt accessToken : " + ( TextUtils.isEmpty(Encrypt_accessToken) ? null : Encrypt_accessToken) );
		LogI("Encrypt refreshToken : " + ( TextUtils.isEmpty(Encrypt_refreshToken) ? null : Encrypt_refreshToken) );

		// An empty stored value becomes null rather than being decrypted.
		final String accessToken = TextUtils.isEmpty(Encrypt_accessToken) ? null : Crypt.byt2str(Crypt.Decrypt(Crypt.hexToByteArray( Encrypt_accessToken ), Settings.Secure.getString( activity.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes()));
		final String refreshToken = TextUtils.isEmpty(Encrypt_refreshToken) ? null : Crypt.byt2str(Crypt.Decrypt(Crypt.hexToByteArray( Encrypt_refreshToken ), Settings.Secure.getString( activity.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes()));
		kakao.setTokens( accessToken, refreshToken );
	}
	
	@Override
	protected void guestLogin() 
	{
	}
	
	@Override
	protected void login() 
	{
		LogI("kakaoLogin");
			
		if( kakao == null )
		{
			LogI("kakao is null");
			createKakao(activity, clientId, clientSecret, redirectUrl);
			setToken();
		}

		// Read on the calling thread before posting, so the branch is chosen from the token state
		// at call time.
		final boolean hasToken = kakao.hasTokens();
		if ( hasToken )
		{
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() 
				{
					kakao.localUser(mRegisterListener);			
				}
			});
		} 
		else
		{
			LogI("call Login");
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() 
				{
					kakao.login(activity, mRegisterListener);
				}
			});
		}
	}

	@Override
	protected void oldUser() 
	{}

	@Override
	protected void logout() 
	{
		LogI("kakaoLogout");
		clearRegistration();
		
		if( kakao == null )
		{
			LogI("kakao is null");
		}
		else
		{
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() 
				{
					kakao.logout(new KakaoResponseHandler( activity ) 
					{
						@Override
						protected void onComplete(int httpStatus,final int kakaoStatus,final JSONObject returnedJSON) 
						{
							sendCallback(SocialMediaListnerType.LOGOUT, true, httpStatus, kakaoStatus, returnedJSON);
						}

						@Override
						protected void onError(int httpStatus,final int kakaoStatus,final JSONObject returnedJSON) 
						{
							// On a failed logout the SDK's in-memory tokens are also dropped,
							// matching the already-cleared stored tokens.
							kakao.setTokens(null, null);
							sendCallback(SocialMediaListnerType.LOGOUT, false, httpStatus, kakaoStatus, returnedJSON);
						}
					});
				}
			});
		}
	}

	@Override
	protected void unregister() 
	{
		LogI("kakaoUnregister");
		clearRegistration();
		
		if( kakao == null )
		{
			LogI("kakao is null");
		}
		else
		{
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() 
				{
					kakao.unregister(new KakaoResponseHandler( activity ) 
					{
						@Override
						protected void onComplete(int httpStatus,final int kakaoStatus,final JSONObject returnedJSON) 
						{
							sendCallback(SocialMediaListnerType.UNREGISTER, true, httpStatus, kakaoStatus, returnedJSON);
						}
						@Override
						protected void onError(int httpStatus,final int kakaoStatus,final JSONObject returnedJSON) 
						{
							kakao.setTokens(null, null);
							sendCallback(SocialMediaListnerType.UNREGISTER, false, httpStatus, kakaoStatus, returnedJSON);
						}
					});
				}
			});
		}
	}
	
	@Override
	protected void localUser() 
	{
		LogI("kakaoLocalUser");
		if( kakao == null )
		{
			LogI("kakao is null");
		}
		else
		{
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() 
				{
					kakao.localUser(new KakaoResponseHandler( activity ) 
					{
						@Override
						protected void onComplete(int httpStatus,final int kakaoStatus,final JSONObject returnedJSON) 
						{
							sendCallback(SocialMediaListnerType.LOCALUSER, true, httpStatus, kakaoStatus, returnedJSON);
						}
						@Override
						protected void onError(int httpStatus,final int kakaoStatus,final JSONObject returnedJSON) 
						{
							sendCallback(SocialMediaListnerType.LOCALUSER, false, httpStatus, kakaoStatus, returnedJSON);
						}
					});
				}
			});
		}
	}

	@Override
	protected void friends() 
	{
		LogI("kakaoFriends");
		
		if(friendsThreadLOCK)
		{
			LogI("kakaoFriends is running");
		}
		else
		{
			if( kakao == null )
			{
				LogI("kakao is null");
			}
			else
			{
				// Set before posting, and only when a request will actually be made, so a null
				// client never leaves the lock held.
				friendsThreadLOCK = true;
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run() 
					{
						kakao.friends(new KakaoResponseHandler( activity ) 
						{
							@Override
							protected void onComplete(int httpStatus,final int kakaoStatus,final JSONObject returnedJSON) 
							{
								sendCallback(SocialMediaListnerType.FRIENDS, true, httpStatus, kakaoStatus, returnedJSON);
							}
							@Override
							protected void onError(int httpStatus,final int kakaoStatus,final JSONObject returnedJSON) 
							{
								sendCallback(SocialMediaListnerType.FRIENDS, false, httpStatus, kakaoStatus, returnedJSON);
							}
						});
					}});
			}
		}
	}
	
	@Override
	protected void sendMessage(final String user_id, final String msg, String executeUrl) 
	{
		LogI("kakaoSendMessage");
		if( kakao == null )
		{
			LogI("kakao is null");

		}
		else
		{
			// A null execute URL becomes an empty string in both metadata entries.
			final String rUrl = (executeUrl==null)? "" : executeUrl;
			LogI("user_id : " + user_id + ", msg : " + msg + ", url : " + rUrl);
			final ArrayList<Map<String, String>> mMetaInfo = new ArrayList<Map<String,String>>();
			Map<String, String> tmp = new HashMap<String, String>();
			tmp.put("os", "android");
			tmp.put("devicetype", "phone");
			tmp.put("executeurl", rUrl);
			mMetaInfo.add(tmp);
			
			tmp = new HashMap<String, String>();
			tmp.put("os", "ios");
			tmp.put("devicetype", "phone");
			tmp.put("executeurl", rUrl);
			mMetaInfo.add(tmp);
			
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() 
				{
					KakaoResponseHandler mSendMessageListener = new KakaoResponseHandler( activity ) 
					{
						@Override
						protected void onComplete(int httpStatus,final int kakaoStatus,final JSONObject returnedJSON) 
						{
							sendCallback(SocialMediaListnerType.SENDMESSAGE, true, httpStatus, kakaoStatus, returnedJSON);
						}
						@Override
						protected void onError(int httpStatus,final int kakaoStatus,final JSONObject returnedJSON) 
						{
							sendCallback(SocialMediaListnerType.SENDMESSAGE, false, httpStatus, kakaoStatus, returnedJSON);
						}
					};
					kakao.sendMessage( activity, mSendMessageListener, user_id, false, msg, mMetaInfo );	

				}
			});

		}
	}

	@Override
	protected void postStory(final Bitmap bitmapPostImg, final byte[] bytePostImg, final int width, final int height, final String msg) 
	{
		LogI("kakaoPostStory");
	}
	
	@Override
	protected void getUserImgFromUrl(final int imgType, final String index, final String url, final int cbRef, final ImageFromUrlListner listner, final int width, final int height) 
	{
		LogI("getUserImgFromUrl");
		LogI("imgType : " + imgType);
		LogI("url : " + url);
		LogI("width : " + width);
		LogI("height : " + height);

        final byte[] originalData = imgMap.get(url);

		Thread postImage = new Thread()
		{
			public void run()
			{
				if( originalData != null ) //Exist Data
				{
					 resultPostImageFromUrl( imgType, index, originalData, cbRef, listner, width, height );
				}
				else //Need to Update Data
				{
					LogI("imgData is null");
					byte[] newImgData = null;
					try 
					{
						newImgData = getByteFromUrl( url );
						// The listener gets the image before the map is written to disk, so it
						// does not wait on the file write.
						resultPostImageFromUrl( imgType, index, newImgData, cbRef, listner, width, height );
						
						if( newImgData != null )
						{
							imgMap.put( url, newImgData );
							// Each new image rewrites the whole map file.
							savingFriendsData();
						}
					}
					catch (Exception e) 
					{
						e.printStackTrace();
						resultPostImageFromUrl( imgType, index, null, cbRef, listner, width, height );
					}
				}
			}
		};
		postImage.start();
		return;
	}

	@Override
	protected String getAccessToken()
	{
		String accessToken = null;
		LogI("getAccessToken");		
		propertyUtil = PropertyUtil.getInstance( activity );

		propertyUtil.loadProperty();
		String Encrypt_accessToken = propertyUtil.getProperty("accessToken");
		LogI("Encrypt_accessToken : " + Encrypt_accessToken);
		
		String Decrypt_accessToken = TextUtils.isEmpty( Encrypt_accessToken ) ? null : Crypt.byt2str( Crypt.Decrypt( Crypt.hexToByteArray( Encrypt_accessToken ), Settings.Secure.getString( activity.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes() ) );
		LogI("Decrypt_accessToken : " + (Decrypt_accessToken != null ? "****" : null));
		
		accessToken = TextUtils.isEmpty( Encrypt_accessToken ) ? null : Crypt.byt2str( Crypt.Decrypt( Crypt.hexToByteArray( Encrypt_accessToken ), Settings.Secure.getString( activity.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes() ) );

		return accessToken;
	}

	@Override
	protected void uninitialize() 
	{
		LogI("uninitialize");
	}
	
	@Override
	protected void sendPaymentInfo(final String platform, final float price, final String currency) 
	{
		LogI("sendPaymentInfo");
		activity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() {
				kakao.sendPaymentInfo( new KakaoResponseHandler( activity ) 
				{
					@Override
					protected void onError(int httpStatus,final int kakaoStatus,final JSONObject returnedJSON) {
						sendCallback(SocialMediaListnerType.SENDPAYMENTINFO, false, httpStatus, kakaoStatus, returnedJSON);

					}
					@Override
					protected void onComplete(int httpStatus,final int kakaoStatus,final JSONObject returnedJSON) {
						sendCallback(SocialMediaListnerType.SENDPAYMENTINFO, true, httpStatus, kakaoStatus, returnedJSON);
					}
				}, platform, price, currency);
			}
		});
	}

	/**
	 * Returns null for a null or empty array or a non-positive size. Otherwise the array must hold
	 * at least width*height*4 bytes, or getInt throws.
	 */
	private Bitmap byteArrayToBitmap(byte[] byteBitmapData, int width, int height) 
	{
		LogI("byteArrayToBitmap");
		if ( (byteBitmapData == null) || (byteBitmapData.length < 1) || (width < 1) || (height < 1))
		{
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		ByteBuffer rgbaBuffer = ByteBuffer.wrap(byteBitmapData);
		rgbaBuffer.order(ByteOrder.BIG_ENDIAN);
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++)
		{
			// Each big-endian RGBA word is rotated right by 8 bits into ARGB for ARGB_8888;
			// 0x11223344 becomes 0x44112233.
			pixels[i] = (rgbaBuffer.getInt(i * 4) << 24) | (rgbaBuffer.getInt(i * 4) >>> 8);
		}
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
	
	/**
	 * Stores the callback statically; onActivityResumed reads it once and then resets it to null.
	 */
	public static void setPostCallback(SocialMediaCallback.PostCallback _postCallback)
	{
		postCallback = _postCallback;
	}

	private static SocialMediaCallback.PostCallback postCallback = null;
	
	/**
	 * Blanks clientId and both tokens in the property file and deletes the image cache in memory
	 * and on disk. It is called on logout, on unregister and on Kakao status -400.
	 */
	private void clearRegistration() 
	{
		LogI("clearRegistration");
		
		propertyUtil = PropertyUtil.getInstance( activity );	
		propertyUtil.loadProperty();
		//reset clientId, accessTokens;
		propertyUtil.setProperty( "clientId"    , "" );
		propertyUtil.setProperty( "accessToken" , "" );  
		propertyUtil.setProperty( "refreshToken", "" );  
		propertyUtil.storeProperty(null);
		
		final boolean isDelete = deleteFriendsData();
		LogI("deleteFriendsData : "+ isDelete);
	}
	
	private void sendCallback(final SocialMediaListnerType type, final boolean isSuccess, final int httpStatus, final int kakaoStatus, final JSONObject json) 
	{
		LogI("sendCallback : " + type + ", isSuccess : " + isSuccess + ", json : " + (json!=null ? json.toString(): null));
		LogI("sendCallback httpStatus : " + httpStatus + ", kakaoStatus : " + kakaoStatus);
		
		// clear registration info
		if (-400 == kakaoStatus)
		{
			clearRegistration();
			if( kakao != null )
				kakao.setTokens( null, null );
		}
		
		String message = "";
		// Only failed replies with a JSON body supply a message (empty if the field is absent);
		// successful replies keep an empty message here.
		if(!isSuccess && json != null)
		{
			
			message = (json.optString("message") != null) ? json.optString("message") : ""; 

			LogI("Error Message : " + message);
		}

		switch(type)
		{
		case LOGIN:
			// The access token passed on is read from the property file, which the token listener
			// updates.
			isLogin = isSuccess;
			resultPostSocialMedia(SocialMediaListnerType.LOGIN, kakaoStatus, message, json, null, getAccessToken());
			break;
		case LOGOUT:
			isLogin = false;
			resultPostSocialMedia(SocialMediaListnerType.LOGOUT, kakaoStatus, message, json, null, null);
			break;
		case UNREGISTER:
			isLogin = false;
			resultPostSocialMedia(SocialMediaListnerType.UNREGISTER, kakaoStatus, message, json, null, null);
			break;
		case LOCALUSER:
			// A successful reply is parsed on a new thread. Any exception while parsing reports
			// LOCALUSER with status -500 and "Receive Data Error".
			if(isSuccess)
			{
				final Thread myThread = new Thread() {
					@Override
					public void run() 
					{
						try
						{						
							SocialMediaCallback.User localUser = new SocialMediaCallback.User();
							
							localUser.user_id = json.optString("user_id");
							localUser.hashed_talk_user_id = json.optString("hashed_talk_user_id");
							localUser.nickname = json.optString("nickname");
							localUser.profile_image_url = json.optString("profile_image_url");
							localUser.message_blocked = json.optBoolean("message_blocked");

							resultPostSocialMedia(SocialMediaListnerType.LOCALUSER, kakaoStatus, (json != null ? json.optString("message") : ""), json, localUser, null);
						}

						catch(Exception e)
						{
							e.printStackTrace();
							resultPostSocialMedia(SocialMediaListnerType.LOCALUSER, -500, "Receive Data Error", json, null, null);
						}
					}
				};
				myThread.start();
			}
			else
			{
				resultPostSocialMedia(SocialMediaListnerType.LOCALUSER, kakaoStatus, message, json, null, null);
			}

			break;
		case FRIENDS:
			// Parsing runs on a new thread; a missing array or friends_count throws and reports
			// -500. The friendsThreadLOCK flag is released on every path, including a failed
			// reply.
			if(isSuccess)
			{	
				final Thread myThread = new Thread() {
					@Override
					public void run() 
					{
						try
						{					
							final JSONArray appFriendArray = json.optJSONArray("app_friends_info");
							final JSONArray friendArray = json.optJSONArray("friends_info");

							// getInt throws if friends_count is missing; the value is only logged.
							final int allFriendsCount = json.getInt("friends_count");
							final int appFriendsCount = appFriendArray.length(); 
							final int friendsCount = friendArray.length();

							LogI("allFriendsCount : " + allFriendsCount + ", appFriendsCount : " + appFriendsCount + ", friendsCount : " + friendsCount);

							// The array is sized from the two array lengths, whatever the server's
							// friends_count says.
							final SocialMediaCallback.User[] aFriendsUser = new SocialMediaCallback.User[appFriendsCount + friendsCount];
													
							int sequence = 0;
							// App friends fill the first slots, then other friends. For example, 2
							// app friends and 3 others give indices 0 to 1 with appFriend true and
							// 2 to 4 with false.
							for ( int i = 0; i < appFriendsCount; ++i )
							{
								aFriendsUser[sequence] = new SocialMediaCallback.User();
								
								aFriendsUser[sequence].appFriend = true;
								aFriendsUser[sequence].user_id = appFriendArray.optJSONObject(i).optString("user_id");
								aFriendsUser[sequence].hashed_talk_user_id = appFriendArray.optJSONObject(i).optString("hashed_talk_user_id");
								aFriendsUser[sequence].nickname = appFriendArray.optJSONObject(i).optString("nickname");
								aFriendsUser[sequence].friend_nickname = appFriendArray.optJSONObject(i).optString("friend_nickname");
								aFriendsUser[sequence].profile_image_url = appFriendArray.optJSONObject(i).optString("profile_image_url");
								aFriendsUser[sequence].message_blocked = appFriendArray.optJSONObject(i).optBoolean("message_blocked");

								++sequence;
							}
							for ( int y = 0; y < friendsCount; ++y )
							{
								aFriendsUser[sequence] = new SocialMediaCallback.User();
								
								aFriendsUser[sequence].appFriend = false;
								aFriendsUser[sequence].user_id = friendArray.optJSONObject(y).optString("user_id");
								aFriendsUser[sequence].hashed_talk_user_id = friendArray.optJSONObject(y).optString("hashed_talk_user_id");
								aFriendsUser[sequence].nickname = friendArray.optJSONObject(y).optString("nickname");
								aFriendsUser[sequence].friend_nickname = friendArray.optJSONObject(y).optString("friend_nickname");
								aFriendsUser[sequence].profile_image_url = friendArray.optJSONObject(y).optString("profile_image_url");
								aFriendsUser[sequence].message_blocked = friendArray.optJSONObject(y).optBoolean("message_blocked");

								++sequence;
							}
							
							resultPostSocialMedia(SocialMediaListnerType.FRIENDS, kakaoStatus, (json != null ? json.optString("message") : ""), json, aFriendsUser, null);
							
							// Released only after results are posted, so a new friends() call
							// cannot start while this list is still being delivered.
							friendsThreadLOCK = false;
						}
						catch(Exception e)
						{
							e.printStackTrace();
							resultPostSocialMedia(SocialMediaListnerType.FRIENDS, -500, "Receive Data Error", json, null, null);
							friendsThreadLOCK = false;
						}
					}
				};
				myThread.start();
			}
			else
			{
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
		case SENDPAYMENTINFO:
			resultPostSocialMedia(SocialMediaListnerType.SENDPAYMENTINFO, kakaoStatus, message, json, null, null);
			break;
		// A LOGIN result is posted only when the state changes. With isLogin true and success
		// true, the result is just logged.
		case ONRESUME:
			{
				if(isLogin != isSuccess)
				{
					isLogin = isSuccess;
					resultPostSocialMedia(SocialMediaListnerType.LOGIN, kakaoStatus, message, json, null, getAccessToken());
				}
				else
					LogI("ONRESUME isLogin == isSuccess");
				
			}
			break;
		case ONACTIVITYRESULT:
			{
				if(isLogin != isSuccess)
				{
					isLogin = isSuccess;
					resultPostSocialMedia(SocialMediaListnerType.LOGIN, kakaoStatus, message, json, null, getAccessToken());
				}
				else
					LogI("ONACTIVITYRESULT isLogin == isSuccess");				
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Requests the friend list for image prefetching. Its result goes to setFriendsMapFromJson
	 * instead of sendCallback, so the app receives no FRIENDS callback from it.
	 */
	private void fastLoadingFriends()
	{
		LogI("fastLoadingFriends");
		
		if(isFastLoadingLOCK)
		{
			LogI("fastLoading is running");
		}
		else
		{
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() 
				{
					kakao.friends(new KakaoResponseHandler( activity ) 
					{
						@Override
						protected void onComplete(int httpStatus,final int kakaoStatus,final JSONObject returnedJSON) 
						{
							setFriendsMapFromJson( true, returnedJSON );
						}
						@Override
						protected void onError(int httpStatus,final int kakaoStatus,final JSONObject returnedJSON) 
						{
							setFriendsMapFromJson( false, returnedJSON );
						}
					});
				}
			});
		}
	}
	
	private void setFriendsMapFromJson(final boolean isSuccess, final JSONObject json)
	{
		LogI("setFriendsMapFromJson");
		if(isSuccess)
		{
			isFastLoadingLOCK = true;

			final Thread myThread = new Thread() {
				@Override
				public void run() 
				{
					try
					{					
						final JSONArray appFriendArray = json.optJSONArray("app_friends_info");
						final JSONArray friendArray = json.optJSONArray("friends_info");

						final int allFriendsCount = json.getInt("friends_count");
						final int appFriendsCount = appFriendArray.length(); 
						final int friendsCount = friendArray.length();

						LogI("allFriendsCount : " + allFriendsCount + ", appFriendsCount : " + appFriendsCount + ", friendsCount : " + friendsCount);
						
						for ( int i = 0; i < appFriendsCount; ++i )
						{
							String profile_image_url = appFriendArray.optJSONObject(i).optString("profile_image_url");
							if( !TextUtils.isEmpty(profile_image_url) )
							{
								// Every profile image is downloaded synchronously on this
								// background thread, one at a time, before the map is saved once;
								// a failed download is not stored.
								byte[] img = getByteFromUrl( profile_image_url );
								if( img != null ) imgMap.put( profile_image_url, img );
							}
						}
						for ( int i = 0; i < friendsCount; ++i )
						{
							String profile_image_url = friendArray.optJSONObject(i).optString("profile_image_url");
							if( !TextUtils.isEmpty(profile_image_url) )
							{
								byte[] img = getByteFromUrl( profile_image_url );
								if( img != null ) imgMap.put( profile_image_url, img );
							}
						}
						
						// A single save after all downloads, instead of one save per image.
						savingFriendsData();			
					}
					catch(Exception e)
					{
						e.printStackTrace();
						isFastLoadingLOCK = false;
					}
				}
			};
			myThread.start();
		}
		else
		{
			isFastLoadingLOCK = false;
		}
	}

	/**
	 * Serializes the whole map to the private file, overwriting it. Being synchronized with
	 * loading and deleting on this instance keeps file operations from overlapping. It returns
	 * false on any exception.
	 */
	private synchronized boolean savingFriendsData() //Saving hashmap -> file
	{
		LogI("savingFriendsData");
		boolean result = false;
		FileOutputStream fos = null;
		ObjectOutputStream os = null;
		
		try 
		{
			fos = activity.openFileOutput(fileName, Context.MODE_PRIVATE);
			os = new ObjectOutputStream(fos);
			os.writeObject(imgMap);
			result = true;
			LogI("savingFriendsData is true");
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			result = false;
			LogI("savingFriendsData is false");
		}
		finally
		{
			try
			{
				// Closing the object stream also closes the file stream it wraps.
				if(os != null)
					os.close();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	@SuppressWarnings("unchecked")
	private synchronized boolean loadingFriendsData() //Loading file -> hashmap
	{
		LogI("loadingFriendsData");
		boolean result = false;
		FileInputStream fis = null;
		ObjectInputStream is = null;
		
		try 
		{
			fis = activity.openFileInput(fileName);
			is = new ObjectInputStream(fis);
			if(imgMap == null)
				imgMap = new Hashtable<String, byte[]>();
			imgMap = (Hashtable<String, byte[]>)is.readObject();
			is.close();
			result = true;
			LogI("loadingFriendsData is true");
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			result = false;
			LogI("loadingFriendsData is false");
		}
		finally
		{
			try
			{
				// The file stream is closed directly only when the object stream was never
				// created.
				if( is != null )
					is.close();
				else if( fis != null )
					fis.close();
			}
			catch ( Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		return result;
	}

	/**
	 * Empties the in-memory map and deletes the file. It returns the deleteFile result, which is
	 * false when no file existed.
	 */
	private synchronized boolean deleteFriendsData() 
	{
		LogI("deleteFriendsData");
		boolean result = false;
		
		try
		{
			imgMap.clear();
			result = activity.deleteFile(fileName);
			return result;
		}
		catch(Exception e){
			result = false;
			return result;
		}
	}

	@Override
	protected void onActivityResumed() 
	{ 
		LogI("onActivityResumed");
		if( kakao != null )
			kakao.hasTokens();
		if(isPosting)
		{
			if(postCallback != null)
				sendCallback(SocialMediaListnerType.POSTSTORY, postCallback.getIsSuccess(), postCallback.getHttpStatus(), postCallback.getKakaoStatus(), postCallback.getResult());
			else
			{
				JSONObject resultErrorMessage = new JSONObject();
				try {
					resultErrorMessage.put("status", -99999);
					resultErrorMessage.put("message", "User Canceled.");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				sendCallback( SocialMediaListnerType.POSTSTORY, false, -99999, -99999, resultErrorMessage);
			}	

			isPosting = false;
			postCallback = null;
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		LogI("onActivityResult");
		if( kakao != null )
			kakao.onActivityResult(requestCode, resultCode, data, activity, mRegisterListener);
	}

	@Override
	protected void destroy() 
	{ 
		LogI("destroy");
	}

}
