/*
 * Callback contract with one method per social action. Each method receives an int result, an
 * error message, a provider error object and payload objects for that action, such as an access
 * token, a user or a friend list. Two plain holders travel with it: PostCallback bundles a post
 * outcome with its HTTP status, provider status and JSON body, and User carries profile and friend
 * fields.
 */
package com.daldavel.module.socialmedia;

import org.json.JSONObject;

public interface SocialMediaCallback {
	void onLogin(int _result, String _errorMessage, Object _kakaoError, Object _accessToken );
	void onLogout(int _result, String _errorMessage, Object _kakaoError, Object _logoutAccessToken );
	void onUnregister(int _result, String _errorMessage, Object _kakaoError, Object _unregisterAccessToken );
	void onLocalUser(int _result, String _errorMessage, Object _kakaoError, Object _user, Object _accessToken );
	void onFriends(int _result, String _errorMessage, Object _kakaoError, Object _friends, Object _accessToken );
	void onSendMessage(int _result, String _errorMessage, Object _kakaoError, Object _accessToken );
	void onPostStory(int _result, String _errorMessage, Object _kakaoError, Object _accessToken);
	void onCheckBanner(int _result, String _errorMessage, Object _kakaoError, Object _hasBannerOrError );
	void onSendPaymentInfo(int _result, String _errorMessage, Object _kakaoError, Object _accessToken);

	/**
	 * Its fields are package-private and are filled only by the constructor; the getters just
	 * return them.
	 */
	static class PostCallback {
		public PostCallback(boolean _isSuccess, int _httpStatus, int _kakaoStatus, JSONObject _result){
			isSuccess = _isSuccess;
			httpStatus = _httpStatus;
			kakaoStatus = _kakaoStatus;
			result = _result;
		}

		boolean isSuccess;
		int httpStatus;
		int kakaoStatus;
		JSONObject result;

		public boolean getIsSuccess() { return isSuccess;	}
		public int getHttpStatus() {	return httpStatus;	}
		public int getKakaoStatus() {	return kakaoStatus;	}
		public JSONObject getResult() {	return result;	}
	}

	/**
	 * It has no constructor, so the fields start as null or false until code assigns them.
	 */
	static class User {
		public String nickname;
		public String profile_image_url;
		public String hashed_talk_user_id;
		public String user_id;
		public boolean message_blocked;
		public String friend_nickname;
		public boolean appFriend;
	}
}
