/*
 * Tests the Qihoo module against the game-center SDK classes and the game server. Both are seeded
 * from one shared account JSON holding a user, friends, contacts, messages, scores and microblog
 * data. Every answer is read from the engine's recorded qihooCallback calls, which carry the
 * RequestAPI ordinal, a JSON string and the reference 9 given to setCallback. Requests that open
 * an SDK screen need runScreen to build the started activity, which answers and finishes. A user
 * counts as logged in through parseUserInfo plus parseTokenInfo (logIn), or through a token
 * delivered to onGotTokenInfo.
 */
package com.daldavel.module.qihoo;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.daldavel.engine.Engine;
import com.daldavel.engine.GameServer;
import com.daldavel.module.qihoo.Qihoo.RequestAPI;
import com.qihoo.gamecenter.sdk.buildin.Matrix;
import com.qihoo.gamecenter.sdk.buildin.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.plugin.DispatcherImpl;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static com.daldavel.module.qihoo.Qihoo.RequestAPI.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QihooTest {
	/**
	 * The account's access token. A token object carrying a different access token leads to errno
	 * 1 and no login, as aTokenGetsTheUserWhoIsThenLoggedIn checks.
	 */
	private static final String TOKEN = "tok-1638127eb2";
	private JSONObject account;
	private Activity activity;
	private Qihoo qihoo;

	@Before
	public void setUp() throws Exception {
		Engine.reset();
		GameServer.start();
		// Single quotes are turned into double quotes so the JSON needs no escaping. The same
		// object goes to the dispatcher and the server, so a test that edits it later, such as
		// user or weibo_bound, changes what both see.
		account = new JSONObject(("{'app_key':'qihoo_app_key','private_key':'qihoo_private_key','access_token':'" + TOKEN + "',"
				+ "'user':{'id':'201459213','name':'wangfang88'},'weibo_bound':true,'weibo_friends':[{'name':'lihua_weibo'}],"
				+ "'friends':[{'qid':'201459301','in_game':true},{'qid':'201459377','in_game':true},{'qid':'201459400','in_game':false}],"
				+ "'contacts':[{'name':'Li Hua'},{'name':'Zhao Lei'}],'messages':[{'message_id':'1','type':'1','content':'hello'}],"
				+ "'scores':[{'qid':'201459301','topnid':'1','score':3200},{'qid':'201460842','topnid':'1','score':5100}]}").replace('\'', '"'));
		DispatcherImpl.setAccount(account);
		GameServer.setQihooAccount(account);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		qihoo = new Qihoo(activity);
	}

	/** The n-th answer the engine got, on the main thread, which must be for api; the callback reference travels with it. */
	private String answer(int n, RequestAPI api) {
		Engine.Call call = Engine.await("qihooCallback", n);
		Object[] args = call.args;
		// The thread check proves the answer reached the engine on the test's own thread and not
		// on a worker.
		assertEquals(Thread.currentThread().getName(), call.thread);
		assertEquals(api.name(), RequestAPI.values()[(Integer) args[0]].name());
		assertEquals(9, args[2]);
		return (String) args[1];
	}

	/** Runs the SDK screen the module started, as the device would; it finishes once it answered. */
	private Intent runScreen() {
		// getNextStartedActivity removes the intent it returns, so each call handles the next
		// screen in start order.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertTrue(Robolectric.buildActivity(ContainerActivity.class, intent).setup().get().isFinishing());
		return intent;
	}

	private static String json(String s) {
		return s.replace('\'', '"');
	}

	/**
	 * Logs in without any SDK screen, using the account's user JSON and the matching token.
	 */
	private void logIn() {
		qihoo.parseUserInfo(account.optJSONObject("user").toString());
		qihoo.parseTokenInfo(TOKEN, "refresh", 3600);
	}

	@Test
	public void constructionStartsTheEngineThenTheSdk() throws Exception {
		assertEquals(1, Engine.calls("qihooJniInitialize").size());
		String init = null;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Qihoo"))
			if (item.msg.startsWith("matrix startup callback: "))	init = item.msg.substring(25);
		JSONObject data = new JSONObject(init).getJSONObject("data");
		assertEquals("qihoo_app_key", data.getString("app_key"));
		assertEquals("default", data.getString("channel"));
		assertEquals("1.2.0", data.getString("app_version"));
		assertEquals("12", data.getString("app_version_code"));
		assertTrue(Matrix.getDispatcher(activity) instanceof DispatcherImpl);
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// Construction also schedules an alarm whose intent asks to check messages for this
		// package.
		Intent check = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals("com.qihoo.gamecenter.sdk.plugin.scheduletask.action.check_message", check.getAction());
		assertEquals(activity.getPackageName(), check.getStringExtra("com.qihoo.gamecenter.sdk.plugin.scheduletask.intent.key_pkg"));
	}

	@Test
	public void loginAndSwitchAccountAnswerWithTheSdkScreensAnswer() throws Exception {
		qihoo.setCallback(9);
		qihoo.doSdkLogin(true, false, "client7");
		Intent login = runScreen();
		assertEquals("mpc_yxhezi_and_sdk", login.getStringExtra("login_from"));
		assertEquals("client7", login.getStringExtra("client_id"));
		assertFalse(new JSONObject(answer(1, GetAuthCode)).getJSONObject("data").getString("code").isEmpty());
		qihoo.doSdkSwitchAccount(true, false, null);
		runScreen();
		assertEquals(0, new JSONObject(answer(2, SwitchAccount)).getInt("errno"));
		qihoo.doSdkSandboxLogin(true, false, "client8");
		assertEquals("client8", runScreen().getStringExtra("client_id"));
		// Sandbox login answers with ordinal 21, which answer then checks is SandboxLogin.
		assertEquals(21, Engine.await("qihooCallback", 3).args[0]);
		assertFalse(new JSONObject(answer(3, SandboxLogin)).getJSONObject("data").getString("code").isEmpty());

		// With no account set, login and switch account both answer {"status":"fail"}.
		DispatcherImpl.setAccount(null);
		qihoo.doSdkLogin(true, false, null);
		runScreen();
		assertEquals(json("{'status':'fail'}"), answer(4, GetAuthCode));
		qihoo.doSdkSwitchAccount(true, false, null);
		runScreen();
		assertEquals(json("{'status':'fail'}"), answer(5, SwitchAccount));
	}

	@Test
	public void aTokenGetsTheUserWhoIsThenLoggedIn() throws Exception {
		qihoo.setCallback(9);
		// The request waits until a token arrives; onGotTokenInfo then fetches the user and
		// answers GetUserInfo.
		qihoo.doSdkGetUserInfo();
		qihoo.onGotTokenInfo(TokenInfo.parseJson(TOKEN, "refresh", 3600));
		assertEquals(json("{'errno':0, 'data':{'id':'201459213','name':'wangfang88'}}"), answer(1, GetUserInfo));
		qihoo.doSdkGetFriend();
		assertTrue(answer(2, GetFriend).startsWith(json("{'errno':0")));
		// GetFriend reuses the logged-in user, so GetUserInfo is answered exactly once.
		assertEquals(1, Engine.calls("qihooCallback").stream().filter(c -> c.args[0].equals(GetUserInfo.ordinal())).count());

		// A token object with a different access token logs the user out. GetUserInfo then answers
		// errno 1, and a gated request answers errno 2.
		qihoo.onGotTokenInfo(TokenInfo.parseJson(json("{'access_token':'stolen'}")));
		assertEquals(json("{'errno':1}"), answer(3, GetUserInfo));
		qihoo.doSdkGetGameFriend("0", "10");
		assertEquals(json("{'errno':2}"), answer(4, GetGameFriend));
	}

	@Test
	public void anInvalidUserIsNoLoginButAParsedOneIs() throws Exception {
		qihoo.setCallback(9);
		// A user without an id is refused (errno 1) even with a valid token. parseUserInfo with
		// just an id is enough to log in.
		account.put("user", new JSONObject().put("name", "nobody"));
		qihoo.parseTokenInfo(json("{'access_token':'" + TOKEN + "','refresh_token':'r','expires_in':3600}"));
		qihoo.doSdkGetUserInfo();
		assertEquals(json("{'errno':1}"), answer(1, GetUserInfo));
		qihoo.doSdkGetGameFriend("0", "10");
		assertEquals(json("{'errno':2}"), answer(2, GetGameFriend));
		qihoo.parseUserInfo(json("{'id':'201459213'}"));
		qihoo.doSdkGetGameFriend("0", "10");
		assertTrue(answer(3, GetGameFriend).startsWith(json("{'errno':0")));
	}

	/** Each login-gated request, and what its answer carries back from the request (in this order). */
	private Object[][] requests() {
		// Order matters. SendMessage creates message s2, which GetMessageContent and
		// GetMessageList later read. UploadScore's 4000 shows up in GetRankFriend. Logout comes
		// last.
		return new Object[][] {
			{AddFriend, (Runnable) () -> qihoo.doSdkAddFriend(true), "'data':{'total':3}"},
			{GetGameFriend, (Runnable) () -> qihoo.doSdkGetGameFriend("0", "1"), "'total':2,'list':[{'qid':'201459301','in_game':true},{'qid':'201459377'"},
			{UploadScore, (Runnable) () -> qihoo.doSdkUploadScore("4000", "1"), "'data':{'topnid':'1','score':'4000'}"},
			{GetFriend, (Runnable) () -> qihoo.doSdkGetFriend(), "'total':3"},
			{InviteFriend, (Runnable) () -> qihoo.doSdkInviteFriend(true, "13800138000", "", "Join me"), "'data':{'phones':'13800138000','sms':'Join me'}"},
			{GetContactContent, (Runnable) () -> qihoo.doSdkGetContactContent(true, "1", "1"), "'total':2,'list':[{'name':'Zhao Lei'}]"},
			{SendMessage, (Runnable) () -> qihoo.doSdkSendMessage("1", "hi", "201459301", "x"), "'message_id':'s2','qid':'201459213','to':'201459301','type':'1','content':'hi','addfield':'x'"},
			{GetMessageNotify, (Runnable) () -> qihoo.doSdkGetMessageNotify("1"), "'count':1"},
			{GetMessageContent, (Runnable) () -> qihoo.doSdkGetMessageContent("s2"), "'content':'hi'"},
			{GetMessageList, (Runnable) () -> qihoo.doSdkGetMessageList("1", "5", "1"), "'total':2,'list':[{'message_id':'s2'"},
			{GetRankFriend, (Runnable) () -> qihoo.doSdkGetRankFriend("0", "5", "1", "desc"), "'list':[{'qid':'201459213','topnid':'1','score':'4000'},{'qid':'201459301'"},
			{GetRankAll, (Runnable) () -> qihoo.doSdkGetRankAll("1", "desc"), "'total':3,'list':[{'qid':'201460842'"},
			{ShowUserProfile, (Runnable) () -> { qihoo.doShowUserProfile(true); runScreen(); }, "'data':{'id':'201459213'"},
			{Logout, (Runnable) () -> qihoo.doSdkLogout(), "'data':{'qid':'201459213'}"},
		};
	}

	@Test
	public void loginGatedRequestsReachTheSdkAndTheAnswersTheEngine() {
		qihoo.setCallback(9);
		logIn();
		Object[][] requests = requests();
		// Request n must produce the n-th callback, starting with errno 0 and containing its
		// expected fragment.
		for (int n = 1; n <= requests.length; n++) {
			((Runnable) requests[n - 1][1]).run();
			String data = answer(n, (RequestAPI) requests[n - 1][0]);
			assertTrue(data, data.startsWith(json("{'errno':0,")) && data.contains(json((String) requests[n - 1][2])));
		}
	}

	@Test
	public void withoutLoginOnlyGetGameFriendAnswers() {
		qihoo.setCallback(9);
		for (Object[] request : requests())
			if (request[0] != ShowUserProfile)	((Runnable) request[1]).run();
		qihoo.doShowUserProfile(true);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Of all the gated requests, only GetGameFriend answers when logged out (errno 2); the
		// rest send nothing, and the profile starts no screen.
		assertEquals(json("{'errno':2}"), answer(1, GetGameFriend));
		assertEquals(1, Engine.calls("qihooCallback").size());
	}

	@Test
	public void sinaWeiboNeedsABoundAccount() throws Exception {
		qihoo.setCallback(9);
		logIn();
		qihoo.doSdkGetSinaWeiboFriendList(true);
		assertTrue(answer(1, GetSinaWeiboFriendList).contains("lihua_weibo"));
		qihoo.doSdkSinaWeiboShare(true, "New record!");
		assertEquals(json("{'errno':0,'data':{'weibo_content':'New record!'}}"), answer(2, SinaWeiboShare));
		// Once the account is unbound, both microblog requests answer status "0" instead of data.
		account.put("weibo_bound", false);
		qihoo.doSdkGetSinaWeiboFriendList(true);
		assertEquals(json("{'errno':0,'data':{'status':'0'}}"), answer(3, GetSinaWeiboFriendList));
		qihoo.doSdkSinaWeiboShare(true, "New record!");
		assertEquals(json("{'errno':0,'data':{'status':'0'}}"), answer(4, SinaWeiboShare));
	}

	@Test
	public void sdkInfoNeedsNoLoginAndPaymentIsAnsweredUnpaid() throws Exception {
		qihoo.setCallback(9);
		qihoo.doQuerySdkInfo();
		assertEquals(json("{'errno':0,'data':{'insdk_version':'119'}}"), answer(1, SDKInfo));
		// The amount 600 and rate 10 reach the pay screen's intent as strings, next to the
		// account's app and private keys.
		qihoo.setGarvoTorInfo(TOKEN, "201459213", 600, 10, "Gems", "gem60", "http://127.0.0.1/notify", "ThirdBlade", "wangfang88", "u1", "", "", "order7");
		qihoo.doSdkPay(true, false);
		Intent pay = runScreen();
		assertEquals("qihoo_app_key", pay.getStringExtra("app_key"));
		assertEquals("qihoo_private_key", pay.getStringExtra("private_key"));
		assertEquals("600", pay.getStringExtra("amount"));
		assertEquals("10", pay.getStringExtra("rate"));
		assertEquals(json("{'error_code':-1,'error_msg':'unpaid: order order7'}"), answer(2, Payment));
	}

	@Test
	public void hashesAreLowercaseHexMd5() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Qihoo.getHash("abc"));
		// Each byte becomes two lowercase hex digits with zero padding: 0 gives "00", -1 gives
		// "ff", 0x3a gives "3a".
		assertEquals("00ff3a", Qihoo.toHexString(new byte[] {0, -1, 0x3a}));
	}
}
