/*
 * Picks one social-media manager by target constant, creates it by reflection, and forwards every
 * user call to it while initialized. Callers construct it, call initialize with a target, use the
 * forwarding methods, and call uninitialize before initializing again. The constructor that takes
 * a SurfaceViewWrapper also sets up a native bridge through the JNI methods, and destroy tears it
 * down. The toasts are shown only while the static logger is active, and they are posted to the UI
 * thread.
 */
package com.daldavel.module.socialmedia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.daldavel.module.AppStateAdapter;
import com.daldavel.module.Modulable;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;
import com.daldavel.module.view.SurfaceViewWrapper;

import java.lang.reflect.Constructor;

public class SocialMedia extends AppStateAdapter implements Modulable{
	/**
	 * Mutable static string; getVersion returns it and initialize writes it into the startup log
	 * line.
	 */
	public static String Version = "1.2.1";
	/**
	 * Target codes accepted by initialize; any other value makes the name lookups return null, so
	 * initialize fails.
	 */
	public static final int Kakao		= 1;
	public static final int Facebook	= 2;
	public static final int GooglePlus	= 3;

	/**
	 * Static, so every new instance replaces it; setLogged on one instance changes what all
	 * instances read.
	 */
	protected static Logger logger		= null;
	/**
	 * Non-null from a successful initialize until uninitialize; the lifecycle forwards test this
	 * instead of the flag.
	 */
	protected DefaultMedia socialMedia	= null;
	protected Activity activity			= null;

	protected SocialMediaCallback socialMediaCallback		= null;
	protected SurfaceViewWrapper surfaceViewWrapper			= null;

	private boolean isInitialized = false;
	/**
	 * uninitialize never resets this, so a non-zero value on the next initialize shows the bridge
	 * was torn down earlier.
	 */
	private int initializedTarget = 0;
	
	/**
	 * The native bridge is set up only when a SurfaceViewWrapper is given, and destroy tears it
	 * down under the same condition; initialize after uninitialize sets it up again.
	 */
	private SocialMedia(
			Activity _activity, SocialMediaCallback _socialMediaCallback,
			SurfaceViewWrapper _surfaceViewWrapper) {
		logger = LoggerGroup.createLogger("SocialMedia");
		
		activity = _activity;
		socialMediaCallback = _socialMediaCallback;
		surfaceViewWrapper = _surfaceViewWrapper;
		
		if(surfaceViewWrapper != null)
			jniInitialize(this);
	}
	/**
	 * No wrapper, so no native bridge is set up; results go only to the Java callback.
	 */
	public SocialMedia(Activity _activity, SocialMediaCallback _socialMediaCallback) {
		this(_activity, _socialMediaCallback, null);
	}
	
	/**
	 * The callback stays null here; the wrapper makes the constructor call jniInitialize.
	 */
	public SocialMedia(Activity _activity, SurfaceViewWrapper _surfaceViewWrapper) {
		this(_activity, null, _surfaceViewWrapper);
	}
	
	/**
	 * Declared native, so the bodies come from a native library at run time.
	 */
	public static native void jniInitialize(SocialMedia sm);
	public static native void jniUninitialize();
	public static native void jniResultPostImageFromUrl(
			String index, int imgType, byte[] imgData, int _width, int _height, int _type);
	public static native void jniResultPostSocialMedia(int _type, int _method, int _code, 
			String _param, Object _value, Object _cmd, Object _context);
	
	public boolean initialize(int _target, String _initializeParam, String _serverURL, String _addParam){
		// Same as the full overload with a callback reference of 0.
		return this.initialize(_target, 0, _initializeParam, _serverURL, _addParam);
	}
	
	public boolean initialize(int _target, int _callbackRef, String _initializeParam, String _serverURL, String _addParam){
		boolean isSuccess = false;
		
		// A second call while initialized is refused and returns false.
		if(!isInitialized){
			// Class.forName(null) for an unknown target throws, and getMediaClass catches it and
			// returns null, which lands in the else branch.
			socialMedia = getMediaClass(getMediaClassName(_target), activity, getMediaName(_target));
			if(socialMedia != null){
				isInitialized = true;
				// A target left from an earlier uninitialize means destroy tore the bridge down.
				if(surfaceViewWrapper != null && initializedTarget != 0)	jniInitialize(this);
				initializedTarget = _target;
				// Set before the media's own initialize runs, so that call already has the
				// callback, wrapper and reference.
				socialMedia.setCallbackParams(socialMediaCallback, surfaceViewWrapper, _callbackRef);
				DefaultMedia.LogI("SocialMedia Module, " + getMediaName(initializedTarget) + " v" + getVersion());
				// The flag is already true even if this returns false, so a failed media
				// initialize still needs uninitialize before a retry.
				isSuccess = socialMedia.initialize(_initializeParam, _serverURL, _addParam);
			}else{
				isInitialized = false;
				
				if(logger.isLogged()){
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity, "Invalied Select Social Media.", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}else{
			if(logger.isLogged()){
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, "Is Initialized. Uninitialize first.", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
		return isSuccess;
	}
	
	public void login(){
		// The private isInitialized() shows a toast when it refuses; methods below that read the
		// field directly skip silently instead.
		if(isInitialized()) socialMedia.login();
	}
	
	public void logout(){
		if(isInitialized()) socialMedia.logout();
	}
	
	public void unregister(){
		if(isInitialized()) socialMedia.unregister();
	}
	
	public void localUser(){
		if(isInitialized()) socialMedia.localUser();
	}
	
	public void friends(){
		if(isInitialized()) socialMedia.friends();
	}
	
	public void sendMessage(String _socialUserId, String _message, String _otherParam){
		if(isInitialized()) socialMedia.sendMessage(_socialUserId, _message, _otherParam);
	}
	
	public void guestLogin(){
		if(isInitialized()) socialMedia.guestLogin();
	}
	
	public void oldUser(){
		if(isInitialized()) socialMedia.oldUser();
	}
	
	public String getAccessToken(){
		// Returns null when not initialized, the same as getSDKVersion.
		return isInitialized()? socialMedia.getAccessToken() : null;
	}

	public String getSDKVersion(){
		return isInitialized()? socialMedia.SDKVersion : null;
	}
	
	public void uninitialize(){
		// The flag is cleared first, and destroy then works from initializedTarget, which stays
		// set.
		isInitialized = false;
		destroy();
		socialMedia = null;
	}
	
	/**
	 * Public entry with an explicit image type and load tick and no listener.
	 */
	public void getUserImgFromUrl(int _type, String _UserId, String _ImageURL, int _loadTick, int _width, int _height) {
		getUserImgFromUrl(_type, _UserId, _ImageURL, _loadTick, null, _width, _height);
	}
	
	public void getUserImgFromUrl(String _UserId, String _ImageURL, ImageFromUrlListner listner){
		// Listener overloads use RGBA with a tick of 0; here width and height are also 0.
		getUserImgFromUrl(SocialMedia_RGBA, _UserId, _ImageURL, 0, listner, 0, 0);
	}
	
	public void getUserImgFromUrl(String _UserId, String _ImageURL, ImageFromUrlListner listner, int _width, int _height){
		getUserImgFromUrl(SocialMedia_RGBA, _UserId, _ImageURL, 0, listner, _width, _height);
	}

	private void getUserImgFromUrl(int _type, String _socialUserId, String _url, int _loadTick, ImageFromUrlListner listner, int _width, int _height){
		if(isInitialized)	socialMedia.getUserImgFromUrl(_type, _socialUserId, _url, _loadTick, listner, _width, _height);
	}
	
	/**
	 * Byte-array overloads pass a null bitmap, and bitmap overloads pass null bytes with zero
	 * dimensions.
	 */
	public void postStory(byte[] _bytePostImg, int _dataWidth, int _dataHeight){
		postStory(null, _bytePostImg, _dataWidth, _dataHeight, null);
	}
	
	public void postStory(byte[] _bytePostImg, int _dataWidth, int _dataHeight, String _title){
		postStory(null, _bytePostImg, _dataWidth, _dataHeight, _title);
	}
	
	public void postStory(Bitmap _bitmapPostImg){
		postStory(_bitmapPostImg, null, 0, 0, null);
	}
	
	public void postStory(Bitmap _bitmapPostImg, String _title){
		postStory(_bitmapPostImg, null, 0, 0, _title);
	}
	
	private void postStory(Bitmap _bitmapPostImg, byte[] _bytePostImg, int _dataWidth, int _dataHeight, String _title){
		if(isInitialized)	socialMedia.postStory(_bitmapPostImg, _bytePostImg, _dataWidth, _dataHeight, _title);
	}
	
	public void sendPaymentInfo(String _paymentOrderNumber, float _price, String _currencyCode){
		if(isInitialized()) socialMedia.sendPaymentInfo(_paymentOrderNumber, _price, _currencyCode);
	}
	
	public void checkBanner(){
		if(isInitialized)	socialMedia.checkBanner();
	}
	
	public boolean clickBanner(String _LandingURL){
		// Returns false when not initialized.
		return isInitialized? socialMedia.clickBanner(_LandingURL) : false;
	}

	public boolean canGiveItem(){
		return isInitialized? socialMedia.canGiveItem() : false;
	}
	
	/**
	 * Returns the flag, and as a side effect toasts while logging is active.
	 */
	private boolean isInitialized(){
		
		if(isInitialized)	return true;
		
		if(logger.isLogged()){
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity,"Is not Initialized.", Toast.LENGTH_SHORT).show();
				}
			});
		}
		
		return false;
	}
	
	public void onActivityResumed() {
		// socialMedia and the flag are set together on success and cleared together by
		// uninitialize.
		if(socialMedia != null)	socialMedia.onActivityResumed();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(socialMedia != null)	socialMedia.onActivityResult(requestCode, resultCode, data);
	}
	
	public String getName() { return "SocialMedia";	}
	/**
	 * Builds a new array on each call, with only the internet permission.
	 */
	public String[] getPermission() {
		String[] permission = {
			"android.permission.INTERNET",
		};
		return permission;
	}
	public String getVersion() {	return Version; }
	
	/**
	 * The short name is passed to the manager's constructor and used in the log line; null for an
	 * unknown target.
	 */
	private String getMediaName(int _media){
		String manageName = null;
		switch(_media){
			case Kakao:	manageName = "KakaoManager";		break;
			case Facebook:	manageName = "FacebookManager";		break;
			case GooglePlus:	manageName = "GooglePlusManager";		break;
		}
		return manageName;
	}
	
	private String getMediaClassName(int _media){
		String manageName = null;
		switch(_media){
			case Kakao:	manageName = "com.daldavel.module.socialmedia.kakao.KakaoManager";		break;
			case Facebook:	manageName = "com.daldavel.module.socialmedia.facebook.FacebookManager";		break;
			case GooglePlus:	manageName = "com.daldavel.module.socialmedia.googleplus.GooglePlusManager";		break;
		}
		return manageName;
	}
	
	/**
	 * Any failure, such as a missing class, no (Activity, String) constructor, a throwing
	 * constructor or a class that is not a DefaultMedia, prints a trace and yields null.
	 */
	private DefaultMedia getMediaClass(String _value, Activity _activity, String _mediaName){
		DefaultMedia media = null;

		try {
			Class<?> mediaClass = Class.forName(_value);
			Constructor<?> constructor = mediaClass.getConstructor(Activity.class, String.class);
			media = (DefaultMedia)constructor.newInstance(_activity, _mediaName);
		} catch (Exception e) {
			e.printStackTrace();
	    }
		
		return media;
	}
	
	public void setAppIdForIdentity(String _appIdForIdentity){
		// Static field, so one call sets it for every instance.
		c2sAppId = _appIdForIdentity;
	}
	protected static String c2sAppId = null;
	
	public void setLogged(final boolean _logActive) {
		logger.setLogged(_logActive);
		
		// The toast appears only when logging is switched on, not when it is switched off.
		if(logger.isLogged()){
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, "SocialMedia Log is Active.", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	public void destroy(){
		// Only a manager initialized with the Kakao constant gets its own destroy call; the other
		// targets only lose the bridge.
		switch(initializedTarget){
			case Kakao:	{
				if(socialMedia != null)	socialMedia.destroy();
			}	break;
		}
		
		// Runs whenever a wrapper exists, even if initialize never succeeded.
		if(surfaceViewWrapper != null)	jniUninitialize();
	}
	
	/**
	 * Image type codes for getUserImgFromUrl; RGBA is the default in the listener overloads.
	 */
	public static final int SocialMedia_JPEG = 1;
	public static final int SocialMedia_PNG  = 2;
	public static final int SocialMedia_RGBA = 3;
}
