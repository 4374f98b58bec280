/*
 * Bridges native game code to the SDK's Matrix entry points and sends every result back through
 * the native qihooCallback. The constructor runs jniInitialize and starts Matrix, and setCallback
 * supplies the handle that is returned with each result. Each doSdk method builds an Intent in a
 * private helper and passes it to Matrix.execute or Matrix.invokeActivity. Its IDispatcherCallback
 * forwards the SDK's JSON text, or a fixed failure JSON on null, tagged with a RequestAPI ordinal.
 * tokenInfo leads to a user-info request, and a valid userInfo gates most social, messaging,
 * ranking and logout calls. Payment combines fields stored by setGarvoTorInfo with keys from
 * manifest meta-data.
 */
package com.daldavel.module.qihoo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.qihoo.gamecenter.sdk.buildin.Matrix;
import com.qihoo.gamecenter.sdk.buildin.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The object acts as its own listener for token, user-info and add-friend results, so the object
 * that starts a user-info request also receives its answer through onGotTokenInfo and
 * onGotUserInfo.
 */
public class Qihoo implements AddFriendListener, QihooUserInfoListener, TokenInfoListener {
	public static final String moduleName = "Qihoo";
	protected final static String [] PAY_TYPE_VAL = {"zfb", "360bi", "JCARD", "QIHUCARD", "MOBILE_CARD", "MOBILE_PAYPALM", "unknown1", "unknown2"};
	protected final static String [] PAY_TYPE_DES = {"支付宝", "充值卡", "骏网卡", "360币卡", "快捷支付", "未知卡1", "未知卡2" };
	/**
	 * Each constructor call assigns this, so the most recently built object is the listener handed
	 * to QihooUserInfoTask.doRequest. Before any construction it is null.
	 */
	private static Qihoo instance;
	/**
	 * Ordinals are the type codes native code receives. GetAuthCode is 0, SwitchAccount 2, Payment
	 * 20, SandboxLogin 21 and GetUserInfo 22. Inserting or reordering constants renumbers every
	 * later one and changes what the native side sees.
	 */
	public  enum RequestAPI { GetAuthCode, Logout, SwitchAccount, ShowUserProfile, AddFriend, GetGameFriend, GetFriend , InviteFriend, GetContactContent, SendMessage, GetMessageNotify,
							  GetMessageContent, GetMessageList, UploadScore, GetRankFriend, GetRankAll, CheckBindSinaWeibo, GetSinaWeiboFriendList, 
							  SinaWeiboShare, SDKInfo, Payment, SandboxLogin, GetUserInfo };
	private Activity mActivity;
	private ProgressDialog mProgress;
	/**
	 * Opaque handle passed back unchanged as ndkcb with every result. It stays 0 until setCallback
	 * runs.
	 */
	private int jniQihooCallback = 0;
	/**
	 * A non-null userInfo whose isValid() is true is the whole login test in checkLoginInfo.
	 * onGotUserInfo either replaces it or clears it to null, and parseUserInfo overwrites it.
	 */
	private QihooUserInfo userInfo;
	/**
	 * Most intent builders read tokenInfo.getAccessToken() directly, so it must be set before any
	 * login-gated call reaches its builder.
	 */
	private TokenInfo tokenInfo;
	/**
	 * Sent unchanged as the login_from extra of every login intent built by getLoginIntent.
	 */
	private String mLoginFrom = "mpc_yxhezi_and_sdk";  	// 登录来源
	private boolean mIsInOffline = false;
	protected List<String> mPayTypeList = new ArrayList<String>();
	
	// qihoo login
	private IDispatcherCallback mLoginCallback = new IDispatcherCallback() {
		// The login answer is forwarded without parsing. parseAuthorizationCode below shows the
		// shape that carries the authorization code.
		@Override
		public void onFinished(String data) {
			if( data == null ) runQihooCallback(RequestAPI.GetAuthCode.ordinal(), "{\"status\":\"fail\"}", jniQihooCallback); // data==null 则判定为登录失败
			else {
				// Only the non-null branch logs. Native code receives the SDK text unchanged under
				// ordinal 0 and must extract the code itself.
				Log.d(moduleName, RequestAPI.GetAuthCode.toString() + " : " + data );
				runQihooCallback(RequestAPI.GetAuthCode.ordinal(), data, jniQihooCallback);   // 这里把 authorization code 回传给jni
			}
		}
	};
	
	// qihoo account switch
	private IDispatcherCallback mAccountSwitchCallback = new IDispatcherCallback() {
		@Override
		public void onFinished(String data) {
			if ( data == null ) runQihooCallback(RequestAPI.SwitchAccount.ordinal(), "{\"status\":\"fail\"}", jniQihooCallback);	// data=null 则判定为切换账号失败
			else {
				// The switch-account answer follows the login pattern: the raw text is tagged
				// SwitchAccount, ordinal 2, and no local state changes here.
				Log.d(moduleName, RequestAPI.SwitchAccount.toString() + " : " + data );
				runQihooCallback(RequestAPI.SwitchAccount.ordinal(), data, jniQihooCallback);
		    }
		}
	};
	
	// init callback
	private IDispatcherCallback mInitCallback = new IDispatcherCallback(){
		@Override
		public void onFinished( String data )
		{
			// Matrix.init's result is only logged. No native callback is made, so native code is
			// not told from here whether startup succeeded.
			Log.d( "Qihoo", "matrix startup callback: "+data );  // 这里不做解析
		}
	};
	
	// qihoo pay
	private IDispatcherCallback mPayCallback = new IDispatcherCallback(){
		@Override
		public void onFinished( String data )
		{
			Log.d( moduleName, "mPayCallback, data is " + data );
			// A null answer sends the fixed failure JSON and returns before any parsing is
			// attempted.
			if( data == null ) {
				runQihooCallback(RequestAPI.Payment.ordinal(), "{\"status\":\"fail\"}", jniQihooCallback);
				return;
			}
			JSONObject jsonRes;
			try {
				// The answer must be JSON with an integer error_code and a string error_msg.
				// Otherwise getInt or getString throws, the catch only prints the trace, and
				// native code gets no Payment result for that answer.
				jsonRes = new JSONObject( data );
				int error_code = jsonRes.getInt( "error_code" );
				String error_msg = jsonRes.getString( "error_msg" );
				// In debuggable builds the raw payment answer is shown as a short toast before it
				// is forwarded.
				if( IsDebugMode( mActivity ) ) Toast.makeText( mActivity , data, Toast.LENGTH_SHORT ).show();
				if( data == null ) runQihooCallback(RequestAPI.Payment.ordinal(), "{\"status\":\"fail\"}", jniQihooCallback); // data=null 则判定为支付失败
				else {
					Log.d(moduleName, RequestAPI.Payment.toString() + " : " + data );
					// Native code receives the whole JSON text, error fields included, tagged
					// Payment, ordinal 20.
					runQihooCallback(RequestAPI.Payment.ordinal(), data, jniQihooCallback);
					}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
  
  	/**
  	 * These payment fields are written together by setGarvoTorInfo and copied into a GarvoTorInfo
  	 * by getGarvoTorInfo on each payment. They stay null until the first setGarvoTorInfo call.
  	 */
  	private String strAccessToken = null;
	private String strUserID = null;
	private String strMoneyAmount = null;
	private String strExchangeRate = null;
	private String strProductName = null;
	private String strProductID = null;
	private String strNotifyURI = null;
	private String strAppName = null;
	private String strAppUserName = null;
	private String strAppUserID = null;
	private String strAppExt1 = null;
	private String strAppExt2 = null;
	private String strAppOrderID = null;
	
	/**
	 * The static instance is assigned before anything else. jniInitialize then runs before
	 * Matrix.init, and Matrix.init reports to mInitCallback, which only logs.
	 */
	public Qihoo(Activity activity) {
		instance=this;
        mActivity=activity;
        jniInitialize();
        Matrix.init( mActivity, true, mInitCallback );
	}
	/**
	 * True when the application's flags include FLAG_DEBUGGABLE, as set for a debuggable build.
	 * Every toast of a raw SDK answer in this class is gated on it.
	 */
	public static boolean IsDebugMode(Context context)
    {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
	/**
	 * Callbacks read the field when they finish, not when the request starts. A new handle
	 * therefore also applies to requests already in flight.
	 */
	public void setCallback(int cb) {
		jniQihooCallback = cb;
		
	}
	/**
	 * Single path to the native qihooCallback. type is a RequestAPI ordinal, data is JSON text,
	 * and ndkcb is the handle from setCallback.
	 */
	private void runQihooCallback(int type, String data, int ndkcb) {
		qihooCallback(type, data, ndkcb);
		
	}
	
	/**
	 * Replaces userInfo with whatever QihooUserInfo.parseJson returns. That value then decides
	 * every later checkLoginInfo result.
	 */
	public void parseUserInfo(String data){
		userInfo = QihooUserInfo.parseJson(data);
	    Log.d( moduleName, "parseUserInfo: ok" );
	}
	
	public void parseTokenInfo(String data) {
	    Log.d( moduleName, "parseTokenInfo: " + data );
		// This overload takes the JSON text and the next one takes access token, refresh token and
		// expiry. Both replace tokenInfo, which doSdkGetUserInfo and the intent builders read.
		tokenInfo = TokenInfo.parseJson(data);
	    Log.d( moduleName, "parseTokenInfo: ok" );
	}
	
	public void parseTokenInfo(String access, String refresh, long expire) {
		tokenInfo = TokenInfo.parseJson(access,refresh,expire);
	}
	
	/**
	 * Needs tokenInfo from parseTokenInfo or onGotTokenInfo. The answer arrives in onGotUserInfo
	 * through instance. Without a token, only a log line is written and native code gets no
	 * GetUserInfo result.
	 */
	public void doSdkGetUserInfo(){
		if( tokenInfo != null){
			Log.d( moduleName, "start get user info" );
			QihooUserInfoTask.doRequest(mActivity, tokenInfo.getAccessToken(), Matrix.getAppKey( mActivity ), instance);
		}else{
			Log.d( moduleName, "fail get user info (token not exist)" );
		}
	}
	
	/**
	 * Builds the same login intent as doSdkLogin with the close icon shown. Results are tagged
	 * SandboxLogin, ordinal 21, instead of GetAuthCode, and mIsInOffline is left as it was.
	 */
	public void doSdkSandboxLogin(boolean isLandScape, boolean isBgTransparent, String clientId) {
		Intent intent = getLoginIntent(isLandScape, isBgTransparent, clientId, true, false);
		Matrix.invokeActivity( mActivity, intent, new IDispatcherCallback() {
			@Override
			public void onFinished(String data) {
				if( data == null ) runQihooCallback(RequestAPI.SandboxLogin.ordinal(), "{\"status\":\"fail\"}", jniQihooCallback);
				else {
					Log.d(moduleName, RequestAPI.SandboxLogin.toString() + " : " + data );
					runQihooCallback(RequestAPI.SandboxLogin.ordinal(), data, jniQihooCallback);
				}
			}
		});
	}
	
	/**
	 * The public entry always shows the close icon. The protected overload lets a subclass choose.
	 */
	public void doSdkLogin(boolean isLandScape, boolean isBgTransparent, String clientId) {
		doSdkLogin( isLandScape, isBgTransparent, clientId, true );
	}
	
	protected void doSdkLogin(boolean isLandScape, boolean isBgTransparent, String clientId, boolean isShowCloseIcon) {
		// mIsInOffline is reset before the login activity opens, and offline support is requested
		// as false in the intent.
		mIsInOffline = false;
		Intent intent = getLoginIntent(isLandScape, isBgTransparent, clientId, isShowCloseIcon, false);
		Matrix.invokeActivity( mActivity, intent, mLoginCallback );	// mLoginCallback 这个是上面定义的
	}
	
	public void doSdkSwitchAccount(boolean isLandScape, boolean isBgTransparent, String clientId) {
		// The switch intent differs from login by function_code 14 instead of 1, and it carries no
		// login_show_close_icon or login_from extras.
		Intent intent = getSwitchAccountIntent(isLandScape, isBgTransparent, clientId, false);
		Matrix.invokeActivity( mActivity, intent, mAccountSwitchCallback );  // mAccountSwitchCallback 这个是上面定义的
	}
	
	public void doSdkAddFriend(boolean isLandScape) {
		
		// Runs only after a valid login. If checkLoginInfo fails, nothing is started and native
		// code receives no AddFriend result.
		if( checkLoginInfo( userInfo ) == true ) // 检查是否登录
		{
			// Relies on tokenInfo being set whenever userInfo is valid, because the builder reads
			// its access token without a check.
			Intent intent = getAddFriendIntent( isLandScape, tokenInfo);  
			Matrix.execute( mActivity, intent, new IDispatcherCallback(){		// 后面参数是一个callback
				      @Override
    					  public void onFinished( String data ){          
				          if( IsDebugMode( mActivity ) ) Toast.makeText( mActivity , data, Toast.LENGTH_SHORT ).show();	
				          if( data == null ) runQihooCallback(RequestAPI.AddFriend.ordinal(), "{\"status\":\"fail\"}", jniQihooCallback);
				          else {
					      	Log.d(moduleName, RequestAPI.AddFriend.toString() + " : " + data );
							runQihooCallback(RequestAPI.AddFriend.ordinal(), data, jniQihooCallback);
				          }
				      }
			});
		}	
	}
	
	/**
	 * A strStart of "0" makes getGetGameFriendIntent leave out start and count, so the SDK uses
	 * its own paging.
	 */
	public void doSdkGetGameFriend(String strStart, String strCount) {
		Log.d( moduleName, "start get game friend" );
		if( checkLoginInfo( userInfo ) == true )
		{
			Intent intent = getGetGameFriendIntent( tokenInfo, strStart, strCount );
			Matrix.execute( mActivity, intent, new IDispatcherCallback(){
				      @Override
					  public void onFinished( String data ){          
				          if( IsDebugMode( mActivity ) ) Toast.makeText( mActivity , data, Toast.LENGTH_SHORT ).show();
				          if( data == null ) runQihooCallback(RequestAPI.GetGameFriend.ordinal(), "{\"status\":\"fail\"}", jniQihooCallback);
				          else {
				          	Log.d(moduleName, RequestAPI.GetGameFriend.toString() + " : " + data );
							runQihooCallback(RequestAPI.GetGameFriend.ordinal(), data, jniQihooCallback);
				          }
					  }
			});		
		}else{
			Log.d( moduleName, "error get game friend: login check fail" );
			// Unlike the other login-gated calls, a failed login check still answers native code,
			// with {"errno":2} tagged GetGameFriend, ordinal 5.
			runQihooCallback(RequestAPI.GetGameFriend.ordinal(), "{\"errno\":2}", jniQihooCallback);
		}
	}

	/**
	 * Score and topnid go into the intent as the given strings without any check. A failed login
	 * check sends nothing to native code.
	 */
	public void doSdkUploadScore(String strScore, String topnid) {	
		if( checkLoginInfo( userInfo ) == true )
		{
			Intent intent = getUploadScoreIntent( tokenInfo, strScore, topnid);
			Matrix.execute( mActivity, intent, new IDispatcherCallback(){
				      @Override
					  public void onFinished( String data ){          
				          if( IsDebugMode( mActivity ) ) Toast.makeText( mActivity , data, Toast.LENGTH_SHORT ).show();	
				          if( data == null ) runQihooCallback(RequestAPI.UploadScore.ordinal(), "{\"status\":\"fail\"}", jniQihooCallback);
				          else {
					      	Log.d(moduleName, RequestAPI.UploadScore.toString() + " : " + data );
							// The upload result is forwarded as the raw SDK text under ordinal 13.
							runQihooCallback(RequestAPI.UploadScore.ordinal(), data, jniQihooCallback); // 这里把积分上传的结果 回传给jni，再回传给游戏
				          }
					  }
			});	
		}	
	}
	
	/**
	 * Only the token and app key go to the SDK. The friend list comes back as the raw JSON text
	 * tagged GetFriend, ordinal 6.
	 */
	public void doSdkGetFriend() {		
		if( checkLoginInfo( userInfo ) == true )
		{
			Intent intent = getGetFriendIntent( tokenInfo );
			Matrix.execute( mActivity, intent, new IDispatcherCallback(){
				      @Override
					  public void onFinished( String data ){          
				          if( IsDebugMode( mActivity ) ) Toast.makeText( mActivity , data, Toast.LENGTH_SHORT ).show();	
				          if( data == null ) runQihooCallback(RequestAPI.GetFriend.ordinal(), "{\"status\":\"fail\"}", jniQihooCallback);
				          else {
					      	  Log.d(moduleName, RequestAPI.GetFriend.toString() + " : " + data );
							  runQihooCallback(RequestAPI.GetFriend.ordinal(), data, jniQihooCallback);
				          }
					  }
			});
		}	
	}
	
	/**
	 * strQid is optional, and the builder drops it when null or empty. Phones and SMS text are
	 * always set, even when null.
	 */
	public void doSdkInviteFriend(boolean bLandScape, String strPhone, String strQid, String strSMS) {
		if( checkLoginInfo( userInfo ) == true )
		{
			Intent intent = getInviteFriendIntent( tokenInfo, bLandScape, strPhone, strQid, strSMS );
			Matrix.execute( mActivity, intent, new IDispatcherCallback(){
				      @Override
					  public void onFinished( String data ){          
				          if( IsDebugMode( mActivity ) ) Toast.makeText( mActivity , data, Toast.LENGTH_SHORT ).show();	
				          if( data == null ) runQihooCallback(RequestAPI.InviteFriend.ordinal(), "{\"status\":\"fail\"}", jniQihooCallback);
				          else {
				          	  Log.d(moduleName, RequestAPI.InviteFriend.toString() + " : " + data );
							  runQihooCallback(RequestAPI.InviteFriend.ordinal(), data, jniQihooCallback);
				          }
					  }
			});
		}
	}
	
	/**
	 * Paging follows the same rule as game friends: a strStart of "0" omits start and count.
	 */
	public void doSdkGetContactContent(boolean isLandScape, String strStart, String strCount) {
		if( checkLoginInfo( userInfo ) == true )
		{
			Intent intent = getGetContactContentIntent( tokenInfo, isLandScape, strStart, strCount );
			Matrix.execute( mActivity, intent, new IDispatcherCallback(){
				      @Override
					  public void onFinished( String data ){          
				          if( IsDebugMode( mActivity ) ) Toast.makeText( mActivity , data, Toast.LENGTH_SHORT ).show();	
				          if( data == null ) runQihooCallback(RequestAPI.GetContactContent.ordinal(), "{\"status\":\"fail\"}", jniQihooCallback);
				          else {
					      	  Log.d(moduleName, RequestAPI.GetContactContent.toString() + " : " + data );
							  runQihooCallback(RequestAPI.GetContactContent.ordinal(), data, jniQihooCallback);
				          }
					  }
			});	
		}
	}
	
	/**
	 * The result here is the binding check answer itself. The two methods below run the same check
	 * first and chain a second request.
	 */
	public void doSdkCheckBindSinaWeibo(boolean bLandScape) {
		if( checkLoginInfo( userInfo ) == true )
		{
			Intent intent = getCheckBindSinaWeiboIntent( userInfo, tokenInfo, bLandScape );
			Matrix.execute( mActivity, intent, new IDispatcherCallback(){
				      @Override
					  public void onFinished( String data ){          
				          if( IsDebugMode( mActivity ) ) Toast.makeText( mActivity , data, Toast.LENGTH_SHORT ).show();	
				          if( data == null ) runQihooCallback(RequestAPI.CheckBindSinaWeibo.ordinal(), "{\"status\":\"fail\"}", jniQihooCallback);
				          else {
					      	  Log.d(moduleName, RequestAPI.CheckBindSinaWeibo.toString() + " : " + data );
							  runQihooCallback(RequestAPI.CheckBindSinaWeibo.ordinal(), data, jniQihooCallback);
				          }
					  }
			});	
		}
	}
	
	/**
	 * This is a two-step flow: first the binding check with function_code 28, then, if bound, the
	 * friend list with 27. Native code gets exactly one GetSinaWeiboFriendList result from
	 * whichever step ends the flow, except when parsing fails.
	 */
	public void doSdkGetSinaWeiboFriendList(boolean bLandScape) {
		if( checkLoginInfo( userInfo ) == true )
		{
			Intent intent = getCheckBindSinaWeiboIntent( userInfo, tokenInfo, bLandScape );
			Matrix.execute( mActivity, intent, new IDispatcherCallback(){
				      @Override
					  public void onFinished( String data ){          
				          if( data == null ) runQihooCallback(RequestAPI.GetSinaWeiboFriendList.ordinal(), "{\"status\":\"fail\"}", jniQihooCallback);
				          else {
							  try {
								  // If the check answer is not JSON, new JSONObject throws and the
								  // empty catch drops it, so native code gets no result.
								  JSONObject obj = new JSONObject( data );	
								  // optString yields an empty string for a missing errno. An
								  // answer without it therefore takes the forward-as-is branch
								  // below.
								  String at = obj.optString( "errno" );
								  if( "0".equals( at ) ){
									  JSONObject obj1 = obj.optJSONObject( "data" );
									  // Only errno "0" with data.status "1" starts the second
									  // request. For example, {"errno":"0","data":{"status":"0"}}
									  // is forwarded as the final result without fetching friends.
									  if( obj1 != null && "1".equals( obj1.optString( "status" ) ) ){
										  Intent newIntent = getGetSinaWeiboFriendListIntent( tokenInfo );
										  Matrix.execute( mActivity, newIntent, new IDispatcherCallback(){
										      @Override
											  public void onFinished( String data ){          
										          if( IsDebugMode( mActivity ) ) Toast.makeText( mActivity , data, Toast.LENGTH_SHORT ).show();	
										          if( data == null ) runQihooCallback(RequestAPI.GetSinaWeiboFriendList.ordinal(), "{\"status\":\"fail\"}", jniQihooCallback);
										          else {
											      	  Log.d(moduleName, RequestAPI.GetSinaWeiboFriendList.toString() + " : " + data );
													  runQihooCallback(RequestAPI.GetSinaWeiboFriendList.ordinal(), data, jniQihooCallback);
										          }
											  }
										});
									  }else {
										  if( IsDebugMode( mActivity ) ) Toast.makeText( mActivity , data, Toast.LENGTH_SHORT ).show();	
										  Log.d(moduleName, RequestAPI.GetSinaWeiboFriendList.toString() + " : " + data );
										  runQihooCallback(RequestAPI.GetSinaWeiboFriendList.ordinal(), data, jniQihooCallback);
									  }
								  }else {
									  if( IsDebugMode( mActivity ) ) Toast.makeText( mActivity , data, Toast.LENGTH_SHORT ).show();	
									  Log.d(moduleName, RequestAPI.GetSinaWeiboFriendList.toString() + " : " + data );
									  runQihooCallback(RequestAPI.GetSinaWeiboFriendList.ordinal(), data, jniQihooCallback);
								  }
							  }catch( Exception e ) {
							  }
				          }
					  }
			});			
		}
	}
	
	/**
	 * The binding check runs first. msg is sent as weibo_content only after the check answer has
	 * errno "0" and data.status "1".
	 */
	public void doSdkSinaWeiboShare(boolean bLandScape, String msg) {
		if( checkLoginInfo( userInfo ) == true )
		{
			Intent intent = getCheckBindSinaWeiboIntent( userInfo, tokenInfo, bLandScape );
			Matrix.execute( mActivity, intent, new IDispatcherCallback(){
				      @Override
					  public void onFinished( String data ){          
				          if( data == null ) runQihooCallback(RequestAPI.SinaWeiboShare.ordinal(), "{\"status\":\"fail\"}", jniQihooCallback);
				          else {
							  try {
								  JSONObject obj = new JSONObject( data );	
								  String at = obj.optString( "errno" );
								  if( "0".equals( at ) ){
									  JSONObject obj1 = obj.optJSONObject( "data" );
									  // Any other check answer, for example an unbound account,
									  // becomes the SinaWeiboShare result, ordinal 18, and nothing
									  // is shared.
									  if( obj1 != null && "1".equals( obj1.optString( "status" ) ) ){
										  Intent intent = getSinaWeiboShareIntent( tokenInfo , msg );
												Matrix.execute( mActivity, intent, new IDispatcherCallback(){
												    @Override
												    public void onFinished( String data ){          
												        if( IsDebugMode( mActivity ) ) Toast.makeText( mActivity , data, Toast.LENGTH_SHORT ).show();	
												        if( data == null ) runQihooCallback(RequestAPI.SinaWeiboShare.ordinal(), "{\"status\":\"fail\"}", jniQihooCallback);
												        else {
												        	Log.d(moduleName, RequestAPI.SinaWeiboShare.toString() + " : " + data );
												        	runQihooCallback(RequestAPI.SinaWeiboShare.ordinal(), data, jniQihooCallback);
												        }
												    }
												});
									  }else {
										  if( IsDebugMode( mActivity ) ) Toast.makeText( mActivity , data, Toast.LENGTH_SHORT ).show();	
										  Log.d(moduleName, RequestAPI.SinaWeiboShare.toString() + " : " + data );
										  runQihooCallback(RequestAPI.SinaWeiboShare.ordinal(), data, jniQihooCallback);
									  }
								  }else {
									  if( IsDebugMode( mActivity ) ) Toast.makeText( mActivity , data, Toast.LENGTH_SHORT ).show();	
									  Log.d(moduleName, RequestAPI.SinaWeiboShare.toString() + " : " + data );
									  runQihooCallback(RequestAPI.SinaWeiboShare.ordinal(), data, jniQihooCallback);
								  }
							  }catch( Exception e ) {
							  }
				          }
					  }
			});			
		}
	}
	
	/**
	 * Message type, content, target qid and extra field go to the SDK unchecked. The builder
	 * always sets landscape orientation, whatever the caller wants.
	 */
	public void doSdkSendMessage(String messageType, String strContent, String strQid, String strAddField) {
		if( checkLoginInfo( userInfo ) == true )
		{
			Intent intent = getSendMessageIntent( tokenInfo, messageType, strContent, strQid, strAddField);
			Matrix.execute( mActivity, intent, new IDispatcherCallback(){
				      @Override
					  public void onFinished( String data ){          
				          if( IsDebugMode( mActivity ) ) Toast.makeText( mActivity , data, Toast.LENGTH_SHORT ).show();	
				          if( data == null ) runQihooCallback(RequestAPI.SendMessage.ordinal(), "{\"status\":\"fail\"}", jniQihooCallback);
				          else {
					      	  Log.d(moduleName, RequestAPI.SendMessage.toString() + " : " + data );
							  runQihooCallback(RequestAPI.SendMessage.ordinal(), data, jniQihooCallback);
				          }
					  }
			});
		}	
	}
	
	/**
	 * Sends the message id with function_code 33. doSdkGetMessageContent below builds the same
	 * extras with 34.
	 */
	public void doSdkGetMessageNotify(String strMessageId) {
		if( checkLoginInfo( userInfo ) == true )
		{
			Intent intent = getGetMessageNotifyIntent( tokenInfo, strMessageId );
			Matrix.execute( mActivity, intent, new IDispatcherCallback(){
				      @Override
					  public void onFinished( String data ){          
				          if( IsDebugMode( mActivity ) ) Toast.makeText( mActivity , data, Toast.LENGTH_SHORT ).show();	
				          if( data == null ) runQihooCallback(RequestAPI.GetMessageNotify.ordinal(), "{\"status\":\"fail\"}", jniQihooCallback);
				          else {
					      	  Log.d(moduleName, RequestAPI.GetMessageNotify.toString() + " : " + data );
							  runQihooCallback(RequestAPI.GetMessageNotify.ordinal(), data, jniQihooCallback);
				          }
					  }
			});
		}
	}
	
	/**
	 * The content answer is forwarded raw, tagged GetMessageContent, ordinal 11.
	 */
	public void doSdkGetMessageContent(String strMessageId) {
		if( checkLoginInfo( userInfo ) == true )
		{
			Intent intent = getGetMessageContentIntent( tokenInfo, strMessageId );
			Matrix.execute( mActivity, intent, new IDispatcherCallback(){
				      @Override
					  public void onFinished( String data ){          
				          if( IsDebugMode( mActivity ) ) Toast.makeText( mActivity , data, Toast.LENGTH_SHORT ).show();	
				          if( data == null ) runQihooCallback(RequestAPI.GetMessageContent.ordinal(), "{\"status\":\"fail\"}", jniQihooCallback);
				          else {
					      	  Log.d(moduleName, RequestAPI.GetMessageContent.toString() + " : " + data );
							  runQihooCallback(RequestAPI.GetMessageContent.ordinal(), data, jniQihooCallback);
				          }
					  }
			});	
		}
	}
	
	/**
	 * start and count are always sent here, unlike the game-friend and contact calls, which omit
	 * them for "0".
	 */
	public void doSdkGetMessageList(String strStart, String strCount, String strType) {
		if( checkLoginInfo( userInfo ) == true )
		{
			Intent intent = getGetMessageListIntent( tokenInfo, strStart, strCount, strType );
			Matrix.execute( mActivity, intent, new IDispatcherCallback(){
				      @Override
					  public void onFinished( String data ){          
				          if( IsDebugMode( mActivity ) ) Toast.makeText( mActivity , data, Toast.LENGTH_SHORT ).show();	
				          if( data == null ) runQihooCallback(RequestAPI.GetMessageList.ordinal(), "{\"status\":\"fail\"}", jniQihooCallback);
				          else {
					      	  Log.d(moduleName, RequestAPI.GetMessageList.toString() + " : " + data );
							  runQihooCallback(RequestAPI.GetMessageList.ordinal(), data, jniQihooCallback);
				          }
					  }
			});
		}
	}
	
	/**
	 * Logout needs a valid login first, but its intent carries only function_code 36, with no
	 * token or app key.
	 */
	public void doSdkLogout() {
		if( checkLoginInfo( userInfo ) == true )
		{
			Intent intent = getLogoutIntent();
			Matrix.execute( mActivity, intent, new IDispatcherCallback(){
				      @Override
					  public void onFinished( String data ){          
				          if( IsDebugMode( mActivity ) ) Toast.makeText( mActivity , data, Toast.LENGTH_SHORT ).show();	
				          if( data == null ) runQihooCallback(RequestAPI.Logout.ordinal(), "{\"status\":\"fail\"}", jniQihooCallback);
				          else {
					      	  Log.d(moduleName, RequestAPI.Logout.toString() + " : " + data );
							  runQihooCallback(RequestAPI.Logout.ordinal(), data, jniQihooCallback);
				          }
					  }
			});
		}
	}
	
	/**
	 * Paging, topnid and orderby are passed to the friend ranking as given. The answer is tagged
	 * GetRankFriend, ordinal 14.
	 */
	public void doSdkGetRankFriend(String strStart, String strCount, String strTopNID, String strOrderby) {
		if( checkLoginInfo( userInfo ) == true )
		{
			Intent intent = getGetGameTopFriendIntent( tokenInfo, strStart, strCount, strTopNID, strOrderby );
			Matrix.execute( mActivity, intent, new IDispatcherCallback(){
				      @Override
					  public void onFinished( String data ){          
				          if( IsDebugMode( mActivity ) ) Toast.makeText( mActivity , data, Toast.LENGTH_SHORT ).show();	
				          if( data == null ) runQihooCallback(RequestAPI.GetRankFriend.ordinal(), "{\"status\":\"fail\"}", jniQihooCallback);
				          else {
					      	  Log.d(moduleName, RequestAPI.GetRankFriend.toString() + " : " + data );
							  runQihooCallback(RequestAPI.GetRankFriend.ordinal(), data, jniQihooCallback);
				          }
					  }
			});
		}
	}
	
	/**
	 * The overall ranking takes no paging values, only topnid and orderby.
	 */
	public void doSdkGetRankAll(String strTopNID, String strOrderby) {
		if( checkLoginInfo( userInfo ) == true )
		{
			Intent intent = getGetGameTop100Intent( tokenInfo, strTopNID, strOrderby );
			Matrix.execute( mActivity, intent, new IDispatcherCallback(){
				      @Override
					  public void onFinished( String data ){          
				          if( IsDebugMode( mActivity ) ) Toast.makeText( mActivity , data, Toast.LENGTH_SHORT ).show();	
				          if( data == null ) runQihooCallback(RequestAPI.GetRankAll.ordinal(), "{\"status\":\"fail\"}", jniQihooCallback);
				          else {
					      	  Log.d(moduleName, RequestAPI.GetRankAll.toString() + " : " + data );
							  runQihooCallback(RequestAPI.GetRankAll.ordinal(), data, jniQihooCallback);
				          }
					  }
			});
		}
	}
	
	/**
	 * The intent is built inline and opened with invokeActivity, which starts SDK UI, rather than
	 * execute. It carries token and app key with function_code 39.
	 */
	public void doShowUserProfile(boolean isLandScape) {
		if( checkLoginInfo( userInfo ) == true )
		{
			Intent intent = new Intent();
			intent.putExtra( "screen_orientation", isLandScape );
			intent.putExtra( "function_code", 39 );
			intent.putExtra( "app_key", Matrix.getAppKey( mActivity ) );
			intent.putExtra( "access_token", tokenInfo.getAccessToken() );
			Matrix.invokeActivity( mActivity, intent, new IDispatcherCallback(){
				      @Override
					  public void onFinished( String data ){          
				          if( IsDebugMode( mActivity ) ) Toast.makeText( mActivity , data, Toast.LENGTH_SHORT ).show();	
				          if( data == null ) runQihooCallback(RequestAPI.ShowUserProfile.ordinal(), "{\"status\":\"fail\"}", jniQihooCallback);
				          else {
					      	  Log.d(moduleName, RequestAPI.ShowUserProfile.toString() + " : " + data );
							  runQihooCallback(RequestAPI.ShowUserProfile.ordinal(), data, jniQihooCallback);
				          }
					  }
			});			
		}
	}
	
	
	/**
	 * No login check is made. Any caller gets the SDK information tagged SDKInfo, ordinal 19.
	 */
	public void doQuerySdkInfo() {
		Intent intent = new Intent();
		intent.putExtra("function_code", 13);
		Matrix.execute( mActivity, intent, new IDispatcherCallback(){
			      @Override
				  public void onFinished( String data ){          
			          if( IsDebugMode( mActivity ) ) Toast.makeText( mActivity , data, Toast.LENGTH_SHORT ).show();
			          if( data == null ) runQihooCallback(RequestAPI.SDKInfo.ordinal(), "{\"status\":\"fail\"}", jniQihooCallback);
			          else {
				      	  Log.d(moduleName, RequestAPI.SDKInfo.toString() + " : " + data );
						  runQihooCallback(RequestAPI.SDKInfo.ordinal(), data, jniQihooCallback);
			          }
				  }
		});		
	}
	
	public void doSdkPay(boolean isLandScape, boolean isFixed) {
		// Thin public wrapper. All work happens in toSdkPay.
		toSdkPay( isLandScape, isFixed );
	}

	/**
	 * The pay fields are whatever the last setGarvoTorInfo call stored. Fields it never set reach
	 * the pay intent as null.
	 */
	public void toSdkPay(boolean isLandScape, boolean isFixed) {
		
		GarvoTorInfo pay = getGarvoTorInfo( isFixed );

		// Only this list is reset; the pay fields set by setGarvoTorInfo are kept between
		// payments.
		mPayTypeList.clear();  // 清空一下上次设置的支付方式
		
		// Manifest keys travel with the pay fields in one Bundle. The answer arrives in
		// mPayCallback.
		Intent intent = getPayIntent(isLandScape, pay);
		Matrix.invokeActivity( mActivity, intent, mPayCallback );
	}
	
	private Intent getLoginIntent(boolean isLandScape, boolean isBgTransparent, String clientId, boolean isShowCloseIcon, boolean isSupportOffline) {
		// The explicit ContainerActivity target opens the SDK's own screen. Device id, SDK and app
		// versions, app key and channel are read again on every call.
		Intent intent = new Intent(mActivity, ContainerActivity.class);
		
		intent.putExtra("screen_orientation", isLandScape); // 横竖屏 为 true false 来控制
		intent.putExtra( "login_bg_transparent", isBgTransparent ); // 背景透明与否
		intent.putExtra( "login_show_close_icon", isShowCloseIcon ); //true为弹出的登录页面带有一个关闭按钮。false没有此按钮
		if (!TextUtils.isEmpty(clientId)) { // clientId 不为空时才传递
			intent.putExtra( "client_id", clientId );
		}
		intent.putExtra( "response_type", "code" );
		// getImei can return null, and a null extra is then stored as is.
		intent.putExtra( "app_imei", getImei() );
		intent.putExtra( "insdk_version", Matrix.getVersion( mActivity ) ); //insdk的版本
		intent.putExtra( "app_version", Matrix.getAppVersionName( mActivity ) ); // 游戏版本号
		intent.putExtra( "app_key", Matrix.getAppKey( mActivity ));
		intent.putExtra( "app_channel", Matrix.getChannel( ) );  // 渠道
		
		// This helper sets function_code 1. Every builder in this class sets its own value.
		intent.putExtra( "function_code", 1 );
		
		intent.putExtra( "login_from", mLoginFrom );
		
		intent.putExtra( "support_offline", isSupportOffline );
		
		return intent;
	}
	
	private Intent getSwitchAccountIntent(boolean isLandScape, boolean isBgTransparent, String clientId, boolean isSupportOffline) {
		// Mirrors getLoginIntent without the close-icon and login_from extras, and with a
		// different function_code.
		Intent intent = new Intent(mActivity, ContainerActivity.class);
		
		intent.putExtra("screen_orientation", isLandScape); // 横竖屏 为 true false 来控制
		intent.putExtra( "login_bg_transparent", isBgTransparent ); // 背景透明与否
		if (!TextUtils.isEmpty(clientId)) { // clientId 不为空时才传递
			intent.putExtra( "client_id", clientId );
		}
		intent.putExtra( "response_type", "code" );
		intent.putExtra( "app_imei", getImei() );
		intent.putExtra( "insdk_version", Matrix.getVersion( mActivity ) ); //insdk的版本
		intent.putExtra( "app_version", Matrix.getAppVersionName( mActivity ) ); // 游戏版本号
		intent.putExtra( "app_key", Matrix.getAppKey( mActivity ));
		intent.putExtra( "app_channel", Matrix.getChannel( ) );  // 渠道
		
		intent.putExtra( "function_code", 14 );
		
		intent.putExtra( "support_offline", isSupportOffline );
		
		return intent;
	}
	
	private Intent getAddFriendIntent(boolean isLandScape , TokenInfo token ) {
		// The access token is read from the passed token, so a null token throws before the intent
		// is returned.
		Intent intent = new Intent();
		intent.putExtra( "function_code", 15);
		intent.putExtra( "app_key", Matrix.getAppKey( mActivity ) );
		intent.putExtra( "access_token", token.getAccessToken() );
		intent.putExtra( "screen_orientation", isLandScape );
		return intent;
	}
	
	private Intent getGetGameFriendIntent(TokenInfo token, String strStart, String strCount) {	
		Intent intent = new Intent();
		intent.putExtra("function_code", 16);
		intent.putExtra( "app_key", Matrix.getAppKey( mActivity ) );
		// compareTo needs a non-null strStart. Only the exact text "0" matches, so "00" or " 0"
		// still send both values, and start "10" with count "20" sends both.
		if( strStart.compareTo("0") != 0 ) { // start 为 "0" 时不传 start 和 count
			intent.putExtra( "start", strStart );
			intent.putExtra( "count", strCount );
		}
		intent.putExtra( "access_token", token.getAccessToken() );
		return intent;
	}
	
	private Intent getUploadScoreIntent(TokenInfo token, String strScore, String topnid ) {
		// Score and topnid are stored as strings exactly as received from the caller.
		Intent intent = new Intent();
		intent.putExtra("function_code", 20);
		intent.putExtra( "app_key", Matrix.getAppKey( mActivity ));
		intent.putExtra( "score", strScore ); // 这个是游戏传递过来的分数
		intent.putExtra( "topnid", topnid );
		intent.putExtra( "access_token", token.getAccessToken() );
		return intent;
	}
	
	private Intent getGetFriendIntent(TokenInfo token) {
		// Only function code, app key and token are set. No paging values are sent.
		Intent intent = new Intent();
		intent.putExtra("function_code", 23);
		intent.putExtra( "app_key", Matrix.getAppKey( mActivity )); 
		intent.putExtra( "access_token", token.getAccessToken() );
		return intent;
	}
	
	private Intent getInviteFriendIntent(TokenInfo token, boolean bLandScape, String strPhone, String strQid, String strSMS) {		
		Intent intent = new Intent();
		intent.putExtra("function_code", 19);
		intent.putExtra( "app_key", Matrix.getAppKey( mActivity ));
		intent.putExtra( "phones", strPhone );
		// Both a null and an empty strQid leave the qid extra out entirely.
		if ( strQid != null && strQid.length() > 0 ) intent.putExtra( "qid", strQid );
		intent.putExtra( "sms", strSMS );
		intent.putExtra( "screen_orientation", bLandScape );
		intent.putExtra( "access_token", token.getAccessToken() );
		return intent;
	}
	
	private Intent getGetContactContentIntent(TokenInfo token, boolean isLandScape, String strStart, String strCount) {
		Intent intent = new Intent();
		intent.putExtra( "app_key", Matrix.getAppKey( mActivity ));
		intent.putExtra( "access_token", token.getAccessToken() );
		intent.putExtra( "screen_orientation", isLandScape );
		intent.putExtra( "function_code", 25);
		// Same "0" rule as getGetGameFriendIntent. Any other start also sends count, even when
		// count is null.
		if( strStart.compareTo("0") != 0 ) {
			intent.putExtra( "start", strStart );
			intent.putExtra( "count", strCount );
		}
		return intent;
	}
	
	private Intent getCheckBindSinaWeiboIntent(QihooUserInfo usrInfo, TokenInfo tokeninfo, boolean bLandScape ) {
		// The same intent serves the binding check and the first step of both chained Weibo flows.
		Intent intent = new Intent();
		intent.putExtra("function_code", 28);
		intent.putExtra( "app_key", Matrix.getAppKey( mActivity ));
		intent.putExtra( "access_token", tokeninfo.getAccessToken() );
		intent.putExtra( "screen_orientation", bLandScape );
		return intent;
	}
	
	private Intent getGetSinaWeiboFriendListIntent( TokenInfo tokeninfo ) {
		// The second step of doSdkGetSinaWeiboFriendList, sent only after the binding check has
		// passed.
		Intent intent = new Intent();
		intent.putExtra("function_code", 27);
		intent.putExtra( "app_key", Matrix.getAppKey( mActivity ));
		intent.putExtra( "access_token", tokeninfo.getAccessToken() );
		return intent;
	}
	
	private Intent getSinaWeiboShareIntent( TokenInfo tokeninfo, String strContent ) {
		// The second step of doSdkSinaWeiboShare. strContent becomes the weibo_content extra.
		Intent intent = new Intent();
		intent.putExtra("function_code", 26);
		intent.putExtra( "app_key", Matrix.getAppKey( mActivity ));
		intent.putExtra( "access_token", tokeninfo.getAccessToken() );
		intent.putExtra( "weibo_content", strContent );
		return intent;
	}
	
	private Intent getSendMessageIntent(TokenInfo tokeninfo, String messageType, String strContent, String strQid, String strAddField) {
		Intent intent = new Intent();
		// Orientation is fixed to true here, whatever orientation the caller uses elsewhere.
		intent.putExtra( "screen_orientation", true );
		intent.putExtra( "function_code", 32 );
		intent.putExtra( "app_key", Matrix.getAppKey( mActivity ));
		intent.putExtra( "access_token", tokeninfo.getAccessToken() );
		intent.putExtra( "content", strContent );
		intent.putExtra( "qid", strQid );
		intent.putExtra( "addfield", strAddField );
		intent.putExtra( "type", messageType );
		return intent;
	}
	
	private Intent getGetMessageNotifyIntent(TokenInfo tokeninfo , String strMessageId) {
		// Differs from getGetMessageContentIntent only in its function_code.
		Intent intent = new Intent();
		intent.putExtra( "function_code", 33 );
		intent.putExtra( "app_key", Matrix.getAppKey( mActivity ));
		intent.putExtra( "access_token", tokeninfo.getAccessToken() );
		intent.putExtra( "message_id", strMessageId );
		return intent;
	}	
	
	private Intent getGetMessageContentIntent(TokenInfo tokeninfo, String strMessageId) {
		Intent intent = new Intent();
		intent.putExtra( "function_code", 34 );
		intent.putExtra( "app_key", Matrix.getAppKey( mActivity ));
		intent.putExtra( "access_token", tokeninfo.getAccessToken() );
		intent.putExtra( "message_id", strMessageId );
		return intent;
	}
	
	private Intent getGetMessageListIntent( TokenInfo tokeninfo, String strStart, String strCount, String strType) {
		// All three paging and type values are always put, even when null.
		Intent intent = new Intent();
		intent.putExtra( "function_code", 35 );
		intent.putExtra( "app_key", Matrix.getAppKey( mActivity ));
		intent.putExtra( "access_token", tokeninfo.getAccessToken() );
		intent.putExtra( "start", strStart );
		intent.putExtra( "count", strCount );
		intent.putExtra( "type", strType );
		return intent;
	}
	
	private Intent getLogoutIntent( ) {
		// Carries only the function code. The SDK receives no token or app key for logout.
		Intent intent = new Intent();
		intent.putExtra( "function_code", 36 );
		return intent;
	}
	
	private Intent getGetGameTop100Intent( TokenInfo token, String strTopNID, String strOrderby ) {
		// Takes topnid and orderby but no start or count, unlike getGetGameTopFriendIntent below.
		Intent intent = new Intent();
		intent.putExtra("function_code", 22);
		intent.putExtra( "app_key", Matrix.getAppKey( mActivity ));
		intent.putExtra( "topnid", strTopNID );
		intent.putExtra( "access_token", token.getAccessToken() );
		intent.putExtra( "orderby", strOrderby );
		return intent;
	}
	
	private Intent getGetGameTopFriendIntent( TokenInfo token, String strStart, String strCount, String strTopNID, String strOrderby ) {
		// Puts start, count, topnid and orderby unconditionally, with no "0" rule.
		Intent intent = new Intent();
		intent.putExtra( "function_code", 21 );
		intent.putExtra( "app_key", Matrix.getAppKey( mActivity ));
		intent.putExtra( "start", strStart );
		intent.putExtra( "count", strCount );
		intent.putExtra( "topnid", strTopNID );
		intent.putExtra( "orderby", strOrderby );
		intent.putExtra( "access_token", token.getAccessToken() );
		return intent;
	}
	
	private Intent getPayIntent(boolean isLandScape, GarvoTorInfo pay) {
		// Bundle keys follow the GarvoTorInfo getters one to one. A field that was never set is
		// stored as a null string.
		Bundle bundle = new Bundle();
		
		bundle.putBoolean("screen_orientation", isLandScape);
		bundle.putString("access_token", pay.getAccessToken());
		bundle.putString("qihoo_user_id", pay.getQihooUserId());
		bundle.putString( "amount", pay.getMoneyAmount());
		bundle.putString( "rate", pay.getExchangeRate());
		bundle.putString( "product_name", pay.getProductName());
		bundle.putString( "product_id", pay.getProductId());
		bundle.putString( "notify_uri", pay.getNotifyUri());
		bundle.putString( "app_name", pay.getAppName());
		bundle.putString( "app_user_name", pay.getAppUserName());
		bundle.putString( "app_user_id", pay.getAppUserId());
		bundle.putString( "app_ext_1", pay.getAppExt1());
		bundle.putString( "app_ext_2", pay.getAppExt2());
		bundle.putString( "app_order_id", pay.getAppOrderId());
		// The pay types come from GarvoTorInfo, not from mPayTypeList.
		bundle.putStringArray( "pay_type_definition", pay.getPayTypes());
		bundle.putString( "app_key", pay.getAppKey());
		bundle.putString( "private_key", pay.getPrivateKey());
		
		// Put as an int in the Bundle, matching the int function_code extras used by the other
		// builders.
		bundle.putInt("function_code", 2);
		Intent intent = new Intent(mActivity, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}
	
	//on TokenInfoListener
	@Override
	public void onGotTokenInfo(TokenInfo tokenInfo) {
		// A token counts only if it is non-null with a non-empty access token. It then replaces
		// tokenInfo, and user info is requested with instance as listener. Cancelling the progress
		// dialog cancels that request.
		if (tokenInfo != null && !TextUtils.isEmpty(tokenInfo.getAccessToken())) {
			this.tokenInfo = tokenInfo;

			ProgressUtil.setText(mProgress, "Get User info", "waiting...", new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					QihooUserInfoTask.doCancel();
				}
			});
			
			QihooUserInfoTask.doRequest(mActivity, tokenInfo.getAccessToken(), Matrix.getAppKey( mActivity ), instance);
		} else {
			// On a missing token, the dialog is dismissed and native code gets no result. Only
			// debuggable builds show a toast.
			ProgressUtil.dismiss(mProgress);

			if (IsDebugMode(mActivity)) Toast.makeText(mActivity, "get access token: fail", Toast.LENGTH_LONG).show();
		}
	}

	//on QihooUserInfoListener
	@Override
	public void onGotUserInfo(QihooUserInfo _userInfo) {
		// The dialog is dismissed first, in both branches.
		ProgressUtil.dismiss(mProgress);

		if (_userInfo != null && _userInfo.isValid()) {
			if (IsDebugMode(mActivity)) Toast.makeText(mActivity, "get userinfo: success", Toast.LENGTH_LONG).show();
			userInfo = _userInfo;
			// userInfo.toString() is spliced in unquoted, so the message is valid JSON only if
			// that string is itself JSON. A toString of {"id":"1"} gives {"errno":0,
			// "data":{"id":"1"}}.
			runQihooCallback(RequestAPI.GetUserInfo.ordinal(), "{\"errno\":0, \"data\":" + userInfo.toString() + "}", jniQihooCallback);
		} else {
			if (IsDebugMode(mActivity)) Toast.makeText(mActivity, "get userinfo: fail", Toast.LENGTH_LONG).show();
			// Clearing userInfo makes every checkLoginInfo-gated call skip until a later valid
			// user info arrives. Native code receives {"errno":1}.
			userInfo = null;
			runQihooCallback(RequestAPI.GetUserInfo.ordinal(), "{\"errno\":1}", jniQihooCallback);
		}
	}
	
	//on AddFriendListener
	@Override
	public void onAddFriendTaskResult(String strResult) {
	}
	
	
	public String getImei() {
		// Reads the device id through TelephonyManager. The platform may return null, for example
		// on devices without telephony.
		return ((TelephonyManager)mActivity.getSystemService( Context.TELEPHONY_SERVICE )).getDeviceId();
	}
	
	/**
	 * Checks only userInfo. tokenInfo is not examined, although the builders called after this
	 * check read it.
	 */
	protected boolean checkLoginInfo( QihooUserInfo info ) {
		return ( info != null && info.isValid() );
	}
	
	public void setGarvoTorInfo( String strAT, String strUrID, int nPrice, int nRate, String ProductName, String strPdID, 
								String NotifyURI, String AppName, String UserName, String AppUserId, String AppExt1, String AppExt2, String AppOrderID ) {
		// Every field is overwritten on each call. nPrice and nRate become decimal strings, so 600
		// and 10 become "600" and "10" and -5 becomes "-5". Null string arguments stay null.
		strAccessToken 		= null;
		strUserID 			= null;
		strMoneyAmount = null;
		strExchangeRate = null;
		strProductName 	= null;
		strProductID 		= null;
		strNotifyURI 		= null;
		strAppName 			= null;
		strAppUserName 	= null;
		strAppUserID 		= null;
		strAppExt1 			= null;
		strAppExt2 			= null;
		strAppOrderID 		= null;
		
		strAccessToken  = strAT;
		strUserID 				= strUrID;
		strMoneyAmount			= Integer.toString(nPrice);
		strExchangeRate			= Integer.toString(nRate);
		strProductName 	= ProductName;
		strProductID 		= strPdID;
		strNotifyURI 		= NotifyURI;
		strAppName 			= AppName;
		strAppUserName 	= UserName;
		strAppUserID 		= AppUserId;
		strAppExt1 			= AppExt1;
		strAppExt2 			= AppExt2;
		strAppOrderID 		= AppOrderID;
		
	}
	/**
	 * Returns the MD5 of uri's bytes in the platform default charset as 32 lowercase hex
	 * characters, from a 16-byte digest. If MD5 is unavailable, uri itself comes back unchanged. A
	 * null uri throws at getBytes.
	 */
	public static String getHash(String uri) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance( "MD5" );
			digest.update( uri.getBytes() ); 
			byte[] d = digest.digest(); 
			uri = toHexString( d );
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} 
		
		return uri;
	}
	
    /**
     * Index 0 to 15 maps to one lowercase hex character.
     */
    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    
    public static String toHexString( byte[] values )
    {
        // Two characters per byte, high nibble first. An empty array gives an empty string.
        StringBuilder sb = new StringBuilder( values.length * 2 );
        for ( int i = 0; i < values.length; i++ )
        {
            // Java bytes are signed and widen to int with sign extension, so the mask keeps the
            // index in 0 to 15. For 0xAB, which is -85, the high part gives 0xA0 >>> 4 = 10, "a",
            // and the low part gives 11, "b".
            sb.append( HEX_DIGITS[ ( values[ i ] & 0xF0 ) >>> 4 ] );
            sb.append( HEX_DIGITS[ values[ i ] & 0x0F ] );
        }
        return sb.toString();
    }
    
    /**
     * Copies the stored pay fields into a fresh object, then reads QIHOO_SDK_APPKEY and
     * QIHOO_SDK_PRIVATEKEY from the application's manifest meta-data on each call.
     */
    protected GarvoTorInfo getGarvoTorInfo( boolean isFixed ) {
        GarvoTorInfo garvoTor = new GarvoTorInfo();
        garvoTor.setAccessToken(strAccessToken);
        garvoTor.setQihooUserId(strUserID);
        garvoTor.setMoneyAmount(strMoneyAmount);
        garvoTor.setExchangeRate(strExchangeRate);
        garvoTor.setProductName(strProductName);
        garvoTor.setProductId(strProductID);
        garvoTor.setNotifyUri(strNotifyURI);
        garvoTor.setAppName(strAppName);
        garvoTor.setAppUserName(strAppUserName);
        garvoTor.setAppUserId(strAppUserID);
        garvoTor.setAppExt1(strAppExt1);
        garvoTor.setAppExt2(strAppExt2);
        garvoTor.setAppOrderId(strAppOrderID);
        
        try {
			ApplicationInfo ai = mActivity.getPackageManager().getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
			Bundle aBundle = ai.metaData;
			String QihooKey = aBundle.getString("QIHOO_SDK_APPKEY");
			String QihooPKey = aBundle.getString("QIHOO_SDK_PRIVATEKEY");
			garvoTor.setPrivateKey(QihooPKey);
			garvoTor.setAppKey(QihooKey);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        
        return garvoTor;
    }
	
	/**
	 * For {"errno":0,"data":{"code":"abc"}}, the result is "abc". A non-zero errno, or empty or
	 * non-JSON text, gives null, and the result is logged either way.
	 */
	private String parseAuthorizationCode(String data) {
		String authorizationCode = null;
		if (!TextUtils.isEmpty(data)) {
			try {
				JSONObject json = new JSONObject(data);
				// optInt returns 0 when errno is absent, so text without errno is handled like a
				// success.
				int errCode = json.optInt("errno");
				if( errCode == 0 ) {
					authorizationCode = json.optJSONObject("data").optString("code");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Log.d(moduleName, "parseAuthorizationCode=" + authorizationCode);
		return authorizationCode;
	}
	

	/**
	 * Implemented in native code. jniInitialize runs from the constructor, and qihooCallback is
	 * reached only through runQihooCallback.
	 */
	private native void jniInitialize();
	private native void jniUninitialize();
	private native void qihooCallback(int type, String data, int ndkcb);	
}
