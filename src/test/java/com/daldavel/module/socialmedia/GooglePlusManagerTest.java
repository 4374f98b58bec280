/*
 * Runs the login, local user, friends, message and logout flow through SocialMediaFixture against
 * SocialMedia.GooglePlus. await(name, n) returns the n-th callback's arguments, where index 1 is
 * the result code and index 4 the payload.
 */
package com.daldavel.module.socialmedia;

import com.daldavel.module.socialmedia.SocialMediaCallback.User;

import org.junit.Test;

import static org.junit.Assert.*;

public class GooglePlusManagerTest extends SocialMediaFixture {
	@Test
	public void loginLocalUserFriendsMessagesAndLogoutAsForKakao() {
		Object[] login = login(SocialMedia.GooglePlus);
		assertEquals(0, login[1]);
		assertEquals(storedToken(), login[4]);

		sm.localUser();
		User user = (User) await("onLocalUser", 1)[4];
		assertEquals("1001 Mina", user.user_id + " " + user.nickname);
		sm.friends();
		User[] friends = (User[]) await("onFriends", 1)[4];
		assertEquals("1002 true 1003 false", friends[0].user_id + " " + friends[0].appFriend + " " + friends[1].user_id + " " + friends[1].appFriend);
		sm.sendMessage("1002", "Come and play", null);
		assertEquals(0, await("onSendMessage", 1)[1]);
		// A receiver who is not a friend gets -100. After logout, the stored token is empty and a
		// local-user request answers -400.
		sm.sendMessage("2000", "Come and play", null);
		assertEquals(-100, await("onSendMessage", 2)[1]);

		sm.logout();
		assertEquals(0, await("onLogout", 1)[1]);
		assertEquals("", stored("accessToken"));
		sm.localUser();
		assertEquals(-400, await("onLocalUser", 2)[1]);
	}
}
