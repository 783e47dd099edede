/*
 * Runs sign-in by phone number and SMS code: it fetches a captcha image, checks the phone number,
 * asks for an SMS code, then submits that code to log in or register. Every request sends the
 * cookies from one shared map, and cookies from the responses are merged back through saveCookie,
 * so the session from the captcha carries into the later steps. The calls are meant to run in
 * order: getVerifyCode, then verifyPhoneNumber (which yields hasRegister), then sendMsgCode, then
 * loginByMsgCode with that same hasRegister. Results reach the caller only through callbacks.
 */
package com.elnezo.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.elnezo.account.model.SigninCallResult;
import com.elnezo.account.model.SimpleRequest2345Result;
import com.elnezo.account.model.VerifyPhoneNumberResult;
import com.elnezo.http.BaseHttpCallback;
import com.elnezo.http.NetUtils;
import com.elnezo.http.PhoneData;
import com.elnezo.http.ResponseCluster;
import com.elnezo.http.SigninByPhoneProxy;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class SignInByMsgCodeController extends BaseController {

    private Context mContext;

    /**
     * The proxy is made here. The mHandler and mCookieMap initializers run before this body, so
     * every field is set before any method can be called.
     */
    public SignInByMsgCodeController(Context mContext) {
        this.mContext = mContext;
        proxy = new SigninByPhoneProxy();
    }

    /**
     * new Handler() binds to the looper of the thread that builds the controller, so the
     * controller must be built on a looper thread, such as the UI thread.
     */
    private Handler mHandler = new Handler();
    private Bitmap bitmap;
    private SigninByPhoneProxy proxy;

    /**
     * Runs the captcha POST on a new thread with 5000 ms connect and read timeouts, sending the
     * stored cookies. It decodes the body into a Bitmap, stores the cookies the server returns,
     * then posts the result to mHandler. Any exception is only printed, and then the callback is
     * never called.
     */
    public void getVerifyCode(final SignUpController.GetCapCodeCallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BasicHttpParams httpParams = new BasicHttpParams();  
                    HttpConnectionParams.setConnectionTimeout(httpParams, 5000);// 第一个参数代表HttpParams，第二个参数是连接超时，以毫秒计。
                    HttpConnectionParams.setSoTimeout(httpParams, 5000);
                    HttpClient httpclient = new DefaultHttpClient(httpParams);
                    // loadRequestCookies always returns a list, so a cookie store is always
                    // installed; an empty map gives an empty store.
                    List<Cookie> cookies = loadRequestCookies();
                    if (cookies != null) {
                        CookieStore cookieStore = new BasicCookieStore();
                        for (Cookie cookie : cookies) {
                            cookieStore.addCookie(cookie);
                        }
                        ((DefaultHttpClient) httpclient).setCookieStore(cookieStore);
                    }

                    String midUrl = "?mid=" + PhoneData.MID;
                    // Appending System.currentTimeMillis() makes the URL differ on each call.
                    String url = "https://passport.sample-portal.example/captcha" + midUrl + "&t=" + System.currentTimeMillis();
                    HttpPost request = new HttpPost(url);
                    HttpResponse response = httpclient.execute(request);
                    HttpEntity hEntity = response.getEntity();

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    hEntity.writeTo(bos);
                    byte[] bytes = bos.toByteArray();
                    // decodeByteArray returns null if the bytes are not an image, and the callback
                    // then gets null.
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    bos.close();
                    // Reads the store after the response, so it holds the sent cookies plus any
                    // the server set; saveCookie merges them by name for the next steps.
                    List<Cookie> httpCookies = ((DefaultHttpClient) httpclient).getCookieStore().getCookies();
                    saveCookie(httpCookies);
                    // Releases this client's connections; each call builds a fresh client.
                    httpclient.getConnectionManager().shutdown();

                    // Posting through mHandler moves the callback off the worker thread onto the
                    // handler's looper thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callBack != null) {
                                callBack.callback(bitmap);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    
    /**
     * Sends the stored cookies, the number and the captcha to proxy.checkPhoneNumber. The callback
     * starts from failure: success false, the default message and hasRegister false. Only a
     * success response code with a non-null result replaces these with the result's values, so a
     * network failure reports (false, default message, false).
     */
    public void verifyPhoneNumber(String phonenumber, String capcode, final VerifyPhoneNumberCallBack callBack) {

        List<Cookie> cookies = loadRequestCookies();

        proxy.checkPhoneNumber(cookies, phonenumber, capcode, new BaseHttpCallback() {

            @Override
            public void callback(int responseCode, ResponseCluster response) {
                boolean success = false;
                String msg = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5";
                boolean hasRegister = false;
                if (NetUtils.isSuccessResponseCode(responseCode)) {
                    VerifyPhoneNumberResult simpleResult = (VerifyPhoneNumberResult) response;
                    if (simpleResult != null) {
                        hasRegister = simpleResult.phoneHasRegister();
                        success = simpleResult.isOk();
                        msg = simpleResult.msg;
                    }
                }
                if (callBack != null) {
                    callBack.callback(success, msg, hasRegister);
                }
            }

            // Merges this response's cookies into mCookieMap, so sendMsgCode sends them.
            @Override
            public void saveHttpCookie(List<Cookie> cookies) {
                saveCookie(cookies);
            }
        }, mContext, VerifyPhoneNumberResult.class);
    }

    /**
     * hasRegister selects the endpoint: true calls fetchLoginCode and false calls fetchRegCode.
     * Both share one callback that uses the same default-failure pattern as verifyPhoneNumber.
     */
    public void sendMsgCode(String phoneNumber, String capcode, boolean hasRegister, final Request2345CallBack callBack) {

        BaseHttpCallback httpCallback = new BaseHttpCallback() {

            @Override
            public void callback(int responseCode, ResponseCluster response) {
                boolean success = false;
                String msg = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5";
                if (NetUtils.isSuccessResponseCode(responseCode)) {
                    SimpleRequest2345Result simpleResult = (SimpleRequest2345Result) response;
                    if (simpleResult != null) {
                        success = simpleResult.isOk();
                        msg = simpleResult.msg;
                    }
                }
                if (callBack != null) {
                    callBack.callback(success, msg);
                }
            }

            @Override
            public void saveHttpCookie(List<Cookie> cookies) {
                saveCookie(cookies);
            }

        };

        List<Cookie> cookies = loadRequestCookies();

        if (hasRegister) {
            proxy.fetchLoginCode(cookies, phoneNumber, capcode, httpCallback, mContext,
                    SimpleRequest2345Result.class);
        } else {
            proxy.fetchRegCode(cookies, phoneNumber, capcode, httpCallback, mContext,
                    SimpleRequest2345Result.class);
        }
    }

    /**
     * hasRegister selects loginByMsgcode or regByMsgcode. When the call succeeds, the sign-in
     * cookie is saved and getUserInfo receives callBack, so this method does not call callBack
     * itself in that case. The empty saveHttpCookie means cookies from this response are not added
     * to mCookieMap.
     */
    public void loginByMsgCode(String phoneNumber, String msgcode, boolean hasRegister, final SigninCallBack callBack) {
        BaseHttpCallback httpCallback = new BaseHttpCallback() {

            @Override
            public void callback(int responseCode, ResponseCluster response) {
                boolean success = false;
                String msg = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5";
                if (NetUtils.isSuccessResponseCode(responseCode)) {
                    SigninCallResult simpleResult = (SigninCallResult) response;
                    if (simpleResult != null) {
                        success = simpleResult.isOk();
                        if (success) {// 判断登陆结果
                            saveSigninCookie(simpleResult.signinCookie,mContext);// 保存cookie
                            getUserInfo(ACTION_LOGIN, callBack,mContext);
                        }
                        msg = simpleResult.msg;
                    }
                }
                // The callback and changeSigninStatus(false, ...) run only on failure. This covers
                // a failed response code, a null result or isOk() returning false.
                if (!success) {
                    if (callBack != null)
                        signInCallBack(callBack, msg, success);
                    changeSigninStatus(success,mContext);
                }
            }

            @Override
            public void saveHttpCookie(List<Cookie> cookies) {
            }

        };

        List<Cookie> cookies = loadRequestCookies();

        if (hasRegister) {
            proxy.loginByMsgcode(cookies, phoneNumber, msgcode, httpCallback, mContext,
                    SigninCallResult.class);
        } else {
            proxy.regByMsgcode(cookies, phoneNumber, msgcode, httpCallback, mContext,
                    SigninCallResult.class);
        }
    }

    /**
     * Keyed by cookie name, so a later cookie with the same name replaces the earlier one whatever
     * its domain or path. It is written from the captcha worker thread and from the proxy
     * callbacks.
     */
    private Map<String, Cookie> mCookieMap = new ConcurrentHashMap<String, Cookie>();

    public void saveCookie(List<Cookie> cookies) {
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                mCookieMap.put(cookie.getName(), cookie);
            }
        }

    }

    /**
     * Returns a new list of the current values, so callers can iterate or change it without
     * touching the map.
     */
    public List<Cookie> loadRequestCookies() {
        List<Cookie> cookies = new ArrayList<Cookie>();
        cookies.addAll(mCookieMap.values());
        return cookies;
    }

    /**
     * hasRegister is true when the number is already registered. The caller passes it back to
     * sendMsgCode and loginByMsgCode.
     */
    public interface VerifyPhoneNumberCallBack {
        void callback(boolean success, String msg, boolean hasRegister);
    }
    
}
