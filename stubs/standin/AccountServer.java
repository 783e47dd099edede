/*
 * Stand-in for the SDK's account servers, which cannot be had here: the account (sign-in) service
 * at account.example (/clientapi/...), its helper at helper.example/index.php (user info, coins,
 * auto login, real-name check, phone binding) and the captcha at passport.sample-portal.example.
 * It is not the real service: a small HTTPS server (the JDK's com.sun.net.httpserver) on
 * 127.0.0.1 port 443 that keeps its accounts, captchas, SMS codes and sign-in cookies in memory and
 * checks what it is sent. The servers' names reach it through the hosts file stubs/hosts. Its key
 * and certificate are the JVM's default key store, which the build makes and also gives as the
 * trust store (javax.net.ssl.keyStore and trustStore).
 * Replies are {"code":200,"msg":"...","data":{...}}; code 200 is success. The `data` parameter is
 * read back as DataUtils.strCode writes it (UTF-8 JSON in Base64). An SMS code that it "sends" is
 * kept for that phone (smsCode), and the code of each captcha image for whoever reads the picture
 * (lastCaptcha).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountServer {

	public static final String SIGNIN_COOKIE = "I";
	public static final String CAPTCHA_COOKIE = "captcha_sid";
	private static AccountServer sRunning;

	/** One account of the service. */
	public static class User {
		public String uid, passid, name, password, phone = "", birthday = "";
		public int coins, forceRealName;
		public boolean realName;
		boolean phoneVerified;
	}

	private final List<User> users = new ArrayList<User>();
	private final Map<String, String> captchas = new HashMap<String, String>();
	private final Map<String, String> smsCodes = new HashMap<String, String>();
	private final Map<String, User> signins = new HashMap<String, User>();
	private final Random random = new Random();
	private String lastCaptcha;

	/** Starts the server once for this JVM, or empties the running one. */
	public static synchronized AccountServer start() throws IOException, GeneralSecurityException {
		if (sRunning == null) {
			AccountServer stand = new AccountServer();
			HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
			server.createContext("/", stand::handle);
			server.start();
			sRunning = stand;
		}
		sRunning.reset();
		return sRunning;
	}

	public synchronized void reset() {
		users.clear();
		captchas.clear();
		smsCodes.clear();
		signins.clear();
		lastCaptcha = null;
	}

	public synchronized User addUser(String name, String password, String phone) {
		User user = new User();
		user.uid = String.valueOf(10001 + users.size());
		user.passid = "p" + user.uid;
		user.name = name;
		user.password = password;
		user.phone = phone;
		users.add(user);
		return user;
	}

	/** The account with this name or phone, or null. */
	public synchronized User user(String nameOrPhone) {
		for (User user : users) {
			if (user.name.equals(nameOrPhone) || !user.phone.isEmpty() && user.phone.equals(nameOrPhone)) {
				return user;
			}
		}
		return null;
	}

	/** The code that the newest captcha image shows. */
	public synchronized String lastCaptcha() {
		return lastCaptcha;
	}

	/** The SMS code last sent to this phone, or null. */
	public synchronized String smsCode(String phone) {
		return smsCodes.get(phone);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		parseForm(exchange.getRequestURI().getRawQuery(), params);
		parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
		Map<String, String> cookies = new HashMap<String, String>();
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
			for (String pair : header.split(";")) {
				String[] nameValue = pair.trim().split("=", 2);
				if (nameValue.length == 2) {
					cookies.put(nameValue[0], nameValue[1]);
				}
			}
		}
		String host = exchange.getRequestHeaders().getFirst("Host").split(":")[0];
		String path = exchange.getRequestURI().getPath();
		String reply;
		try {
			if (host.startsWith("passport.")) {
				sendCaptcha(exchange);
				return;
			} else if (host.startsWith("account.")) {
				reply = account(path, params, cookies);
			} else if (host.startsWith("helper.")) {
				reply = helper(params.get("c") + "/" + params.get("d"), params, signins.get(cookies.get(SIGNIN_COOKIE)));
			} else {
				reply = null;
			}
		} catch (JSONException | RuntimeException e) {
			reply = fail(400, "参数错误");
		}
		byte[] body = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String account(String path, Map<String, String> params, Map<String, String> cookies) {
		String phone = params.get("phone");
		User user = phone == null ? null : user(phone);
		switch (path) {
		case "/clientapi/login":
			user = user(params.get("username"));
			if (user == null || user.password == null || !user.password.equals(params.get("password"))) {
				return fail(400, "用户名或密码错误");
			}
			return signIn(user);
		case "/clientapi/authorize":
			user = signins.get(cookies.get(SIGNIN_COOKIE));
			return user == null ? fail(401, "登录已失效，请重新登录") : signIn(user);
		case "/clientapi/authorize/upgrade":
			return signInByToken(params.get("passid"), params.get("access"));
		case "/clientapi/check/webPhoneStatus":
			if (!captchaMatches(params, cookies)) {
				return fail(400, "图片验证码错误");
			}
			return ok("", "{\"registered\":" + (user == null ? 0 : 1) + "}");
		case "/clientapi/phone/webSendLoginCode":
		case "/clientapi/phone/webSendRegCode":
			if (!captchaMatches(params, cookies)) {
				return fail(400, "图片验证码错误");
			}
			if (path.endsWith("LoginCode") != (user != null)) {
				return fail(400, user == null ? "该手机号未注册" : "该手机号已注册");
			}
			return sendSms(phone);
		case "/clientapi/phone/webLogin":
		case "/clientapi/phone/quickReg":
			if (!takeSms(phone, params.get("verify_code"))) {
				return fail(400, "短信验证码错误");
			}
			if (user == null) {
				if (path.endsWith("webLogin")) {
					return fail(400, "该手机号未注册");
				}
				user = addUser("手机用户" + phone.substring(Math.max(0, phone.length() - 4)), null, phone);
			}
			return signIn(user);
		default:
			return null;
		}
	}

	private String helper(String action, Map<String, String> params, User user) throws JSONException {
		if ("member/autoLogin".equals(action)) {
			return signInByToken(params.get("passid"), params.get("token"));
		}
		if (!action.startsWith("apiGameSdk/")) {
			return null;
		}
		if (user == null) {
			return fail(401, "请先登录");
		}
		String phone = params.get("phone");
		String code = params.get("code");
		switch (action.substring("apiGameSdk/".length())) {
		case "getGameUserInfo":
			decode(params.get("data")).getJSONObject("sdkInfo");
			return ok("", "{\"eventContent\":\"\",\"userInfo\":" + userInfo(user) + "}");
		case "getUserCoinNum":
			decode(params.get("data"));
			return ok("", "{\"userInfo\":{\"coinNum\":" + user.coins + "}}");
		case "realNameAuth":
			JSONObject request = decode(params.get("data")).getJSONObject("request");
			if (!user.uid.equals(request.optString("uid"))) {
				return fail(403, "用户信息不符");
			}
			if (request.optString("realName").length() < 2 || !validIdNumber(request.optString("idNo"))) {
				return fail(400, "身份证号码无效");
			}
			user.realName = true;
			return ok("实名认证成功", "{}");
		case "sendBindCode":
			return user.phone.isEmpty() ? sendNewPhoneCode(user, phone) : fail(400, "已绑定手机");
		case "sendEditCode":
			if (!codeMatches(user.phone, params.get("verify_code"))) {
				return fail(400, "原手机验证码错误");
			}
			user.phoneVerified = true;
			return sendNewPhoneCode(user, phone);
		case "sendVerifyCode":
			return user.phone.isEmpty() ? fail(400, "未绑定手机") : sendSms(user.phone);
		case "checkVerifyCode":
			return codeMatches(user.phone, code) ? ok("验证成功", "{}") : fail(400, "验证码错误");
		case "bindPhone":
		case "editPhone":
			if (action.endsWith("bindPhone") ? !user.phone.isEmpty() : !user.phoneVerified) {
				return fail(400, "请先验证原手机");
			}
			if (!takeSms(phone, code)) {
				return fail(400, "验证码错误");
			}
			smsCodes.remove(user.phone);
			user.phone = phone;
			user.phoneVerified = false;
			return ok("绑定成功", "{}");
		default:
			return null;
		}
	}

	private String signIn(User user) {
		String token = UUID.randomUUID().toString().replace("-", "");
		signins.put(token, user);
		return ok("登录成功", "{\"cookie\":\"" + SIGNIN_COOKIE + "=" + token + "\"}");
	}

	private String signInByToken(String passid, String token) {
		User user = signins.get(token);
		return user != null && user.passid.equals(passid) ? signIn(user) : fail(401, "登录已失效，请重新登录");
	}

	private String sendNewPhoneCode(User user, String phone) {
		return phone == null || phone.isEmpty() || user(phone) != null ? fail(400, "该手机号已被绑定") : sendSms(phone);
	}

	private boolean captchaMatches(Map<String, String> params, Map<String, String> cookies) {
		String code = captchas.get(cookies.get(CAPTCHA_COOKIE));
		return code != null && code.equalsIgnoreCase(params.get("check_code"));
	}

	private String sendSms(String phone) {
		smsCodes.put(phone, String.format("%06d", random.nextInt(1000000)));
		return ok("验证码已发送", "{}");
	}

	private boolean codeMatches(String phone, String code) {
		return code != null && code.equals(smsCodes.get(phone));
	}

	private boolean takeSms(String phone, String code) {
		return codeMatches(phone, code) && smsCodes.remove(phone) != null;
	}

	private void sendCaptcha(HttpExchange exchange) throws IOException {
		String session = UUID.randomUUID().toString();
		lastCaptcha = String.format("%04d", random.nextInt(10000));
		captchas.put(session, lastCaptcha);
		byte[] png = captchaImage(lastCaptcha);
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		exchange.getResponseHeaders().add("Set-Cookie", CAPTCHA_COOKIE + "=" + session + "; Domain=.example; Path=/");
		exchange.sendResponseHeaders(200, png.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(png);
		}
	}

	/** The code's digits drawn as seven-segment figures, black on white. */
	static byte[] captchaImage(String code) throws IOException {
		int[] segments = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F };
		BufferedImage image = new BufferedImage(8 + 24 * code.length(), 44, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.BLACK);
		for (int i = 0; i < code.length(); i++) {
			int x = 8 + 24 * i, y = 4, on = segments[code.charAt(i) - '0'];
			int[][] bars = { { x, y, 16, 3 }, { x + 13, y, 3, 18 }, { x + 13, y + 18, 3, 18 }, { x, y + 33, 16, 3 },
					{ x, y + 18, 3, 18 }, { x, y, 3, 18 }, { x, y + 16, 16, 3 } };
			for (int k = 0; k < 7; k++) {
				if ((on >> k & 1) != 0) {
					g.fillRect(bars[k][0], bars[k][1], bars[k][2], bars[k][3]);
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** A mainland ID number: 17 digits and a check character (digit or X) by GB 11643. */
	static boolean validIdNumber(String id) {
		if (!id.matches("\\d{17}[\\dXx]")) {
			return false;
		}
		int[] weights = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (id.charAt(i) - '0') * weights[i];
		}
		return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
	}

	private static JSONObject decode(String data) throws JSONException {
		return new JSONObject(new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8));
	}

	private static String userInfo(User user) throws JSONException {
		return new JSONObject().put("uName", user.name).put("uId", user.uid).put("passid", user.passid)
				.put("avatarURL", "").put("regType", "0").put("phone", user.phone).put("coinNum", user.coins)
				.put("isRealName", user.realName ? 1 : 0).put("birthday", user.birthday)
				.put("forceRealName", user.forceRealName).toString();
	}

	private static String ok(String msg, String data) {
		return "{\"code\":200,\"msg\":" + JSONObject.quote(msg) + ",\"data\":" + data + "}";
	}

	private static String fail(int code, String msg) {
		return "{\"code\":" + code + ",\"msg\":" + JSONObject.quote(msg) + "}";
	}

	private static void parseForm(String form, Map<String, String> into) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			String[] nameValue = pair.split("=", 2);
			into.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
					nameValue.length == 2 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
	}
}
