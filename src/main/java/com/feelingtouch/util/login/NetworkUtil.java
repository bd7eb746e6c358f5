/*
 * Fetches a URL on a new thread, then posts the handler a message of code what carrying, under
 * "result", the whole reply or the exception's text.
 */
package com.feelingtouch.util.login;

import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

public class NetworkUtil {
	// Hands the handler the reply, read byte for byte, or the error; wechat.api.host replaces WeChat's host.
	public static void sendWxAPI(final Handler handler, final String url, final int what) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result;
				String host = System.getProperty("wechat.api.host", "https://api.weixin.qq.com");
				try (InputStream in = new URL(url.replace("https://api.weixin.qq.com", host)).openStream()) {
					// On an empty body next() throws, so the handler gets that exception's text,
					// not an empty string.
					result = new Scanner(in, "ISO-8859-1").useDelimiter("\\A").next();
				} catch (Exception e) {
					result = e.toString();
				}
				Message msg = handler.obtainMessage(what);
				msg.getData().putString("result", result);
				handler.sendMessage(msg);
			}
		}).start();
	}
}
