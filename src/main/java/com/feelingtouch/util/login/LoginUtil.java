package com.feelingtouch.util.login;

import com.unity3d.player.UnityPlayer;

// Tells the game object "LoginUtil" the login's outcome as "<type>|<text>".
public class LoginUtil {
	public static void LoginEnd(int type, String result) {
		UnityPlayer.UnitySendMessage("LoginUtil", "LoginEnd", type + "|" + result);
	}
	
	public static void LoginError(int type, String error) {
		UnityPlayer.UnitySendMessage("LoginUtil", "LoginError", type + "|" + error);
	}
}
