// Stand-in for WeChat's web API (a sign-in service): an HTTP server on loopback, for the accounts its caller adds.
package wechat.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class WeChatApiServer {
	private final HttpServer server;
	// "code=…", "access_token=…" or "refresh_token=…" -> {openid, nickname, first token expired}
	private final Map<String, String[]> accounts = new HashMap<>();
	private int issued;
	
	public WeChatApiServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/sns/", this::handle);
		server.start();
	}
	
	public String address() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}
	
	public synchronized void addAccount(String code, String nickname, boolean expired) {
		accounts.put("code=" + code, new String[] {"openid_" + code, nickname, String.valueOf(expired)});
	}
	
	private synchronized void handle(HttpExchange exchange) throws IOException {
		String[] account = null;
		// Any field matching a stored key picks the account, so appid and secret are ignored,
		// unlike WeChat's API, which rejects wrong ones.
		for (String field : exchange.getRequestURI().getQuery().split("&")) {
			account = account != null ? account : field.startsWith("code=") ? accounts.remove(field) : accounts.get(field);
		}
		String path = exchange.getRequestURI().getPath(), reply;
		if (path.endsWith("/access_token")) {
			reply = account == null ? error(40029, "invalid code") : issue(account, account[2].equals("false"));
		} else if (path.endsWith("/refresh_token")) {
			reply = account == null ? error(40030, "invalid refresh_token") : issue(account, true);
		} else if (account == null) {
			reply = error(42001, "access_token expired");
		} else if (path.endsWith("/auth")) {
			reply = error(0, "ok");
		} else {
			// Only three fields are sent; WeChat's user info also has others such as sex and city.
			reply = String.format("{\"openid\":\"%s\",\"nickname\":\"%s\",\"headimgurl\":\"%s/headimg/%1$s\"}",
					account[0], account[1], address());
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
	
	private String issue(String[] account, boolean valid) {
		issued++;
		if (valid) {
			accounts.put("access_token=access_" + issued, account);
		}
		accounts.put("refresh_token=refresh_" + issued, account);
		return String.format("{\"access_token\":\"access_%d\",\"refresh_token\":\"refresh_%1$d\",\"openid\":\"%s\",\"scope\":\"snsapi_userinfo\"}",
				issued, account[0]);
	}
	
	private static String error(int code, String message) {
		return String.format("{\"errcode\":%d,\"errmsg\":\"%s\"}", code, message);
	}
}
