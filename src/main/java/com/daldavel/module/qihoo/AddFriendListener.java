/*
 * Single callback that receives the string result of an add-friend task.
 */
package com.daldavel.module.qihoo;

public interface AddFriendListener {
	void onAddFriendTaskResult(String strResult);
}
