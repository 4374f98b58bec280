package com.daldavel.module.qihoo;

public interface QihooUserInfoListener {
	/** userInfo is null when the user info could not be had. */
	void onGotUserInfo(QihooUserInfo userInfo);
}
