package com.elnezo.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.robolectric.RuntimeEnvironment;

import com.elnezo.Screens;
import com.elnezo.account.model.SigninCallResult;
import com.elnezo.account.model.SimpleRequest2345Result;
import com.elnezo.account.model.UserInfoCallResult;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class SigninProxyTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final SigninProxy proxy = new SigninProxy();
	private AccountServer server;

	static class Answer extends HttpCallback {
		/**
		 * -1 means the callback has not run yet, and await() waits on exactly that.
		 */
		int code = -1;
		ResponseCluster result;

		@Override
		public void callback(int responseCode, ResponseCluster response) {
			result = response;
			code = responseCode;
		}

		<T> T await() {
			Screens.until(() -> code != -1);
			@SuppressWarnings("unchecked")
			T t = (T) result;
			return t;
		}
	}

	@Before
	public void startServer() throws Exception {
		server = AccountServer.start();
		// As the first user added, this account gets uid 10001 and passid "p10001", which the
		// token test uses.
		server.addUser("player1", "secret", "13800000001").coins = 88;
	}

	private String signIn(String password) {
		Answer answer = new Answer();
		proxy.signIn(null, "player1", password, null, answer, context, SigninCallResult.class);
		SigninCallResult result = answer.await();
		// The callback code is 200 for both success and the server's refusal; a refusal comes back
		// as result.msg, for example "用户名或密码错误" for a wrong password.
		assertEquals(200, answer.code);
		return result.isOk() ? result.signinCookie : result.msg;
	}

	@Test
	public void passwordSignInGivesCookieOrServersRefusal() {
		// A successful sign-in returns the cookie as "I=<token>".
		assertTrue(signIn("secret").startsWith("I="));
		assertEquals("用户名或密码错误", signIn("wrong"));
	}

	@Test
	public void autoSignInByCookieAndByToken() {
		String cookie = signIn("secret");
		Answer byCookie = new Answer();
		proxy.signInAuto(cookie, byCookie, context, SigninCallResult.class);
		assertTrue(byCookie.<SigninCallResult>await().isOk());

		// Dropping the "I=" prefix leaves the bare token, e.g. "I=ab12" gives "ab12".
		String token = cookie.substring(2);
		Answer byToken = new Answer();
		// The server accepts a token only together with the passid of the user it was issued to,
		// here "p10001".
		proxy.signInAuto("p10001", token, byToken, context, SigninCallResult.class);
		assertTrue(byToken.<SigninCallResult>await().isOk());
		Answer upgrade = new Answer();
		// A token the server never issued is refused with the expired-login message.
		proxy.signInAutoWithToken("p10001", "not-a-token", upgrade, context, SigninCallResult.class);
		assertEquals("登录已失效，请重新登录", upgrade.<SigninCallResult>await().msg);

		Answer stale = new Answer();
		// An "I" cookie whose token the server does not know is refused.
		proxy.signInAuto("I=stale", stale, context, SigninCallResult.class);
		assertFalse(stale.<SigninCallResult>await().isOk());
	}

	@Test
	public void coinBalanceIsReadBackWithTheSigninCookie() throws Exception {
		// The data parameter is the sdkInfo JSON encoded by DataUtils.strCode; the server only
		// needs it to decode.
		String data = DataUtils.strCode(new JSONObject().put("sdkInfo", DataUtils.getSDKInfo("g1", context)).toString());
		Answer answer = new Answer();
		proxy.getCoinNum(data, signIn("secret"), answer, context, UserInfoCallResult.class);
		assertEquals(88, answer.<UserInfoCallResult>await().userInfo.coinNum);
		Answer anonymous = new Answer();
		// With an empty cookie the server finds no sign-in and answers "请先登录".
		proxy.getCoinNum(data, "", anonymous, context, UserInfoCallResult.class);
		assertEquals("请先登录", anonymous.<UserInfoCallResult>await().msg);
	}

	@Test
	public void noNetworkAndUnreadableReplyGiveTheirCodes() {
		Answer image = new Answer();
		// The captcha endpoint replies with a PNG image, so it cannot be parsed as
		// SimpleRequest2345Result; the test expects code 600103 for that.
		new HttpTransactionBuilder(context).setMethod(HttpTransactionBuilder.Method.GET)
				.setURL("https://passport.sample-portal.example/captcha").putParam("mid", PhoneData.MID)
				.setParseTo(SimpleRequest2345Result.class).setCallback(image).build().execute();
		image.await();
		assertEquals(600103, image.code);

		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the callback still runs, with code 600100.
		shadowOf(manager).setActiveNetworkInfo(null);
		Answer offline = new Answer();
		proxy.signIn(null, "player1", "secret", null, offline, context, SigninCallResult.class);
		offline.await();
		assertEquals(600100, offline.code);
	}

	/**
	 * The body is ignored and hasMore() is always true, so executeNextPage is never stopped by the
	 * reply.
	 */
	public static class PagedList extends ResponseCluster {
		@Override
		public void fill(String body) {
		}

		@Override
		public boolean hasMore() {
			return true;
		}
	}

	@Test
	public void nextPageIsSentAsThePageKeyByGetAndPost() throws Exception {
		List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		// Port 0 lets the system pick a free loopback port, which the URL below reads back.
		HttpServer echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		echo.createContext("/list", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			// GET carries the parameters in the query and POST in the body, so whichever is
			// present is recorded.
			seen.add(query != null ? query : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A length of -1 sends an empty body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		echo.start();
		String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + echo.getAddress().getPort() + "/list";
		try {
			// The final assertion expects four requests, two per method in the enum's order, so it
			// assumes exactly two Method values, GET then POST.
			for (HttpTransactionBuilder.Method method : HttpTransactionBuilder.Method.values()) {
				Answer answer = new Answer();
				HttpTransaction list = new HttpTransactionBuilder(context).setMethod(method).setURL(url)
						.putParam("q", "x").setInitialPage("page", 1).setParseTo(PagedList.class)
						.setCallback(answer).build();
				list.execute();
				answer.await();
				// The code is reset so the second await() waits for the next-page callback rather
				// than returning at once.
				answer.code = -1;
				list.executeNextPage();
				answer.await();
				// The page counter moves from the initial 1 to 2, and the request carried page=2.
				assertEquals(2, list.getCurrentPage());
			}
		} finally {
			// stop(0) closes the echo server without waiting, even if an assertion failed.
			echo.stop(0);
		}
		assertEquals(Arrays.asList("q=x&page=1", "q=x&page=2", "q=x&page=1", "q=x&page=2"), seen);
	}
}
