/*
 * Completes a WeChat OAuth login and reports the user's profile to LoginUtil. The activity lets
 * the WeChat SDK deliver its callback and then closes. A successful auth code starts a chain of
 * HTTP calls made through NetworkUtil, and each reply reaches the static handler tagged with a
 * step number that picks the next call. Tokens and profile fields are static, so later steps read
 * what earlier replies stored.
 */
package com.tencent.tmgp.com.feelingtouch.zfsniper.cn.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.feelingtouch.util.login.LoginUtil;
import com.feelingtouch.util.login.NetworkUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private static String UnityObjectName = "LoginUtil";
	
	private static String accessToken;
	private static String openId;
	
	private static String refreshToken;
	
	private static String scope;
	
	private static String nickname;
	private static String headimgurl;
	
	/**
	 * Static so that handleMessage, inside a static nested class, can pass it as the target for
	 * the next request.
	 */
	private static MsgHandler handler;
	
	// WeChat starts this with its response; the chain runs on after it closes.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before handleIntent, because onResp hands this handler to NetworkUtil.
		handler = new MsgHandler(this);
		WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false).handleIntent(getIntent(), this);
		finish();
	}
	
	@Override
	public void onReq(BaseReq req) {
	}
	
	@Override
	public void onResp(BaseResp resp) {
		// Only a successful auth response starts the chain; any other response or error code goes
		// straight to LoginError with its errCode.
		if(resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK){
			// Step 1: exchange the one-time auth code for access and refresh tokens.
			NetworkUtil.sendWxAPI(handler, String.format(
					"https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
					"YOUR_WECHAT_APP_ID",
					"YOUR_WECHAT_APP_SECRET",
					((SendAuth.Resp) resp).code), 1);
		}else{
			getInfoFailed("errCode:" + resp.errCode);
		}
	}
	
	private static class MsgHandler extends Handler {
		private final WeakReference<WXEntryActivity> wxEntryActivityWeakReference;
		
		public MsgHandler(WXEntryActivity wxEntryActivity){
			
			wxEntryActivityWeakReference = new WeakReference<WXEntryActivity>(wxEntryActivity);
		}
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			// msg.what is the step number passed to sendWxAPI, and "result" holds that reply's
			// body as JSON text.
			switch (msg.what) {
			case 1:

				try {
					JSONObject jsonObject = new JSONObject(bundle.getString("result"));
					
					// getString throws JSONException when a key is absent, so an error reply
					// without these fields ends in the catch and reports failure.
					openId = jsonObject.getString("openid");
					accessToken = jsonObject.getString("access_token");
					refreshToken = jsonObject.getString("refresh_token");
					scope = jsonObject.getString("scope");
					
					
					if(accessToken != null && openId != null){
						// Step 2: check that the access token is still accepted before using it.
						NetworkUtil.sendWxAPI(handler, String.format(
								"https://api.weixin.qq.com/sns/auth?access_token=%s&openid=%s",
								accessToken,
								openId), 2);
					}else{
						getInfoFailed("");

					}
				} catch (JSONException e) {
					Log.e("Wechat", e.getMessage());
					
					getInfoFailed(e.getMessage());
				}

				break;
		
			case 2:
				try {
					JSONObject jsonObjectLogin = new JSONObject(bundle.getString("result"));
					// A nonzero errcode leads to a token refresh in step 3; a missing errcode
					// throws and reports failure.
					int code = jsonObjectLogin.getInt("errcode");
					
					if(code == 0){
						
						NetworkUtil.sendWxAPI(handler, String.format(
								"https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s",
								accessToken,
								openId), 4);
					}else{
						//刷新令牌
						NetworkUtil.sendWxAPI(handler, String.format(
								"https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=%s&grant_type=refresh_token&refresh_token=%s",
								"YOUR_WECHAT_APP_ID",
								refreshToken), 3);
						
					}
				} catch (JSONException e) {
					Log.e("Wechat", e.getMessage());
					
					getInfoFailed(e.getMessage());
				}
			
	
				break;
			case 3:
				try {
					JSONObject jsonObjectRefresh = new JSONObject(bundle.getString("result"));
					
					// The refresh reply overwrites all four token fields, so step 4 uses the new
					// token.
					openId = jsonObjectRefresh.getString("openid");
					accessToken = jsonObjectRefresh.getString("access_token");
					refreshToken = jsonObjectRefresh.getString("refresh_token");
					scope = jsonObjectRefresh.getString("scope");
					
					NetworkUtil.sendWxAPI(handler, String.format(
							"https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s",
							accessToken,
							openId), 4);
					

				} catch (JSONException e) {
					Log.e("Wechat", e.getMessage());
					
					getInfoFailed(e.getMessage());
				}
	
				break;
			case 4:
				
					try {
						JSONObject jsonObjectUserInfo = new JSONObject(bundle.getString("result"));
						headimgurl = jsonObjectUserInfo.getString("headimgurl");
					
						// The nickname is re-encoded in the first charset that round-trips it, and
						// those bytes are decoded as UTF-8. For example, UTF-8 bytes E4 B8 AD read
						// as ISO-8859-1 give three Latin-1 chars, which encode back to E4 B8 AD
						// and decode to 中.
						String charset = getCharset(jsonObjectUserInfo.getString("nickname"));
						
						nickname = new String(jsonObjectUserInfo.getString("nickname").getBytes(charset), "utf-8");
						
						getInfoEnd();
						
					} catch (JSONException|UnsupportedEncodingException e) {
						Log.e("Wechat", e.getMessage());
						
						getInfoFailed(e.getMessage());
					}
				
				break;
			default:
				break;
			}
		}
	}
	
	// Returns the first charset whose encode/decode round trip leaves the string unchanged
	private static String getCharset( String str )
    {
    	// The first match wins: ISO-8859-1, in which NetworkUtil reads replies, so their own bytes
    	// come back. Charsets the platform rejects are skipped.
    	String charsets[] = {"ISO-8859-1", "GB2312", "UTF-8", "GBK", "Big5", "UTF-16LE", "Shift_JIS", "EUC-JP"};
    	for ( int i = 0; i < charsets.length; i++ )
    	{
    		try
    		{
	    		// Encoding replaces unmappable chars, so the copy differs and the loop moves on;
	    		// ISO-8859-1 matches only strings whose chars are all at most U+00FF.
	    		if ( str.equals( new String(str.getBytes(charsets[i]),charsets[i])) )
	    			return charsets[i];
    		}
    		catch( Exception e )
    		{
    			continue;
    		}
    	}
    	return "";
    }
	
	
	/**
	 * Builds the result JSON from the fields stored in steps 1, 3 and 4.
	 */
	private static void getInfoEnd(){
    	try {
    	
			JSONObject jsonObjectEnd = new JSONObject();
			jsonObjectEnd.put("openid", openId);
			jsonObjectEnd.put("nickname", nickname);
			jsonObjectEnd.put("headimgurl", headimgurl);

			LoginUtil.LoginEnd(1, jsonObjectEnd.toString());
			
		} catch (JSONException e) {
			Log.e("Wechat", e.getMessage());
			getInfoFailed(e.getMessage());
		}
    }
    
    /**
     * Common failure exit; the error text is an errCode string, an exception message or empty.
     */
    private static void getInfoFailed(String error){
    	Log.i("Wechat", "LoginFailed:" + error);
    	
    	LoginUtil.LoginError(1, error);
    }
	


}
