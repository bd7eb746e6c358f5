/*
 * Tests WXEntryActivity under Robolectric by acting as the WeChat app: signIn packs a
 * SendAuth.Resp into a bundle, sends it with the SDK's MMessageActV2, builds the activity that
 * send started, then waits for the message logged under the Unity tag. All tests share one
 * loopback WeChatApiServer, which NetworkUtil reaches through the wechat.api.host property.
 */
package com.tencent.tmgp.com.feelingtouch.zfsniper.cn.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import wechat.stub.WeChatApiServer;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
	private static WeChatApiServer server;
	
	@BeforeClass
	public static void startServer() throws Exception {
		server = new WeChatApiServer();
		server.addAccount("valid", "张三", false);
		// Its first access token is never stored, so sign-in succeeds only through the refresh
		// token.
		server.addAccount("expired", "許", true);
	}
	
	// Plays the WeChat app; returns what the game is told.
	private String signIn(int errCode, String code, String apiHost) throws Exception {
		System.setProperty("wechat.api.host", apiHost);
		ShadowLog.clear();
		Application context = RuntimeEnvironment.getApplication();
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = errCode;
		resp.code = code;
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = context.getPackageName();
		args.bundle = new Bundle();
		resp.toBundle(args.bundle);
		args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
		MMessageActV2.send(context, args);
		Robolectric.buildActivity(WXEntryActivity.class, shadowOf(context).getNextStartedActivity()).setup();
		// Polls up to 500 times 10 ms apart, about 5 s, idling the main looper so messages the
		// network thread posted get handled.
		for (int i = 0; i < 500 && ShadowLog.getLogsForTag("Unity").isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// clear() above keeps an earlier sign-in's log out; if nothing arrived, get(0) throws and
		// the test fails.
		return ShadowLog.getLogsForTag("Unity").get(0).msg;
	}
	
	@Test
	public void validTokenSignsIn() throws Exception {
		assertTrue(signIn(0, "valid", server.address()).startsWith(
				"LoginUtil.LoginEnd: 1|{\"openid\":\"openid_valid\",\"nickname\":\"张三\",\"headimgurl\":\"http"));
	}
	
	@Test
	public void expiredTokenIsRefreshed() throws Exception {
		assertTrue(signIn(0, "expired", server.address()).startsWith("LoginUtil.LoginEnd: 1|{\"openid\":\"openid_expired\",\"nickname\":\"許\""));
	}
	
	@Test
	public void failuresReachGame() throws Exception {
		// -2 is BaseResp.ErrCode.ERR_USER_CANCEL; "unknown" was never added, so the server rejects
		// it as an invalid code.
		assertEquals("LoginUtil.LoginError: 1|errCode:-2", signIn(-2, "valid", server.address()));
		assertTrue(signIn(0, "unknown", server.address()).startsWith("LoginUtil.LoginError: 1|"));
		assertTrue(signIn(0, "valid", "http://127.0.0.1:1").startsWith("LoginUtil.LoginError: 1|"));
	}
}
