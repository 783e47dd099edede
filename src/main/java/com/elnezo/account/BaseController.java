/*
 * Shared login logic for account controllers. getUserInfo sends an encoded sdkInfo request with
 * the stored signin cookie through SigninProxy. On a successful reply it adjusts regType by action
 * and, when real-name verification is forced but not yet done, launches AuthenticationActivity. It
 * then stores the user fields through saveSuccessResult, reports to the caller's SigninCallBack,
 * and records the signin status. All account writes go through the inner AccountSignInProxy, which
 * forwards to Account's setUserInfo and saveSigninedUsername.
 */
package com.elnezo.account;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.elnezo.account.floating.EventDialogManager;
import com.elnezo.account.floating.utils.PreferenceManager;
import com.elnezo.account.model.Account;
import com.elnezo.account.model.UserInfoCallResult;
import com.elnezo.http.DataUtils;
import com.elnezo.http.HttpCallback;
import com.elnezo.http.NetUtils;
import com.elnezo.http.ResponseCluster;
import com.elnezo.http.SigninProxy;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseController {
    //注册
    public static final String ACTION_REGISTER = "1";
    //登录动作
    public static final String ACTION_LOGIN = "2";
    //自动登入
    public static final String ACTION_LOGIN_AUTO = "3";
    //QQ登入
    public static final String ACTION_LOGIN_QQ = "4";

    /**
     * 保存用户成功结果
     *
     * @param result
     * @param mContext
     */
    protected void saveSuccessResult(UserInfoCallResult result, Context mContext) {

        // Each field is written under a numeric key: 1 holds uName, 2 uId, 5 passid, 6 avatarURL,
        // 7 regType, 4 the raw phone, 11 coinNum, 16 isRealName, and 17 birthday.
        AccountSignInProxy proxy = new AccountSignInProxy();
        proxy.setUserInfoProxy(1, result.userInfo.uName, mContext);
        proxy.setUserInfoProxy(2, result.userInfo.uId, mContext);
        proxy.setUserInfoProxy(5, result.userInfo.passid, mContext);
        proxy.setUserInfoProxy(6, result.userInfo.avatarURL, mContext);
        // regType is only overwritten when non-empty, so a stored value survives a reply without
        // one.
        if (!TextUtils.isEmpty(result.userInfo.regType)) {
            proxy.setUserInfoProxy(7, result.userInfo.regType, mContext);
        }
        // Key 8 is "1" only for a non-empty phone other than "0". For example, the phone "0"
        // stores "0" here while key 4 still receives "0".
        proxy.setUserInfoProxy(8, (!TextUtils.isEmpty(result.userInfo.phone) && !"0"
                .equals(result.userInfo.phone) ? "1" : "0"), mContext);
        proxy.setUserInfoProxy(4, result.userInfo.phone, mContext);
        proxy.saveSigninedUsernameProxy(result.userInfo.uName, mContext);
        // Numeric fields are turned into strings by concatenation because the store takes strings.
        proxy.setUserInfoProxy(11, "" + result.userInfo.coinNum, mContext);
        proxy.setUserInfoProxy(16, "" + result.userInfo.isRealName, mContext);
        proxy.setUserInfoProxy(17, result.userInfo.birthday, mContext);
        // The event content is kept in a static field of EventDialogManager.
        EventDialogManager.eventContent = result.eventContent;
    }

    protected void changeSigninStatus(boolean isSuccess, Context mContext) {
        AccountSignInProxy proxy = new AccountSignInProxy();
        // getUserInfo calls this last on every reply, writing "1" or "0" under key 9.
        proxy.setUserInfoProxy(9, isSuccess ? "1" : "0", mContext);
    }

    public void saveSigninCookie(String signinCookie, Context mContext) {
        new AccountSignInProxy().setUserInfoProxy(15, signinCookie, mContext);
    }

    public String getSigninCookie(Context mContext) {
        return Account.getExistedInstance().getUserInfo(15, mContext);
    }


    protected void getUserInfo(final String actionType, final SigninCallBack callBack, final Context mContext) {
        String signinCookie = Account.getExistedInstance().getUserInfo(15, mContext);
        String datas = null;
        try {
            JSONObject rootObject = new JSONObject();
            rootObject.put("sdkInfo", DataUtils.getSDKInfo(new PreferenceManager(mContext).getGameId(), mContext));
            // If JSON building fails, datas stays null and no request is sent, so neither the
            // callback nor changeSigninStatus runs.
            datas = DataUtils.strCode(rootObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SigninProxy proxy = new SigninProxy();
        if (!TextUtils.isEmpty(datas)) {
            // A QQ login is sent to the server as a plain login, but actionType keeps the QQ value
            // so the reply can tag regType "1".
            String act = actionType;
            if (actionType.equals(ACTION_LOGIN_QQ)) {
                act = ACTION_LOGIN;
            }
            proxy.getUserInfo(datas, act, signinCookie, new HttpCallback() {
                @Override
                public void callback(int responseCode, ResponseCluster response) {
                    boolean isLogin = false;
                    // This default message is kept only when the response code is not a success;
                    // any returned result replaces it with result.msg, even a failed one.
                    String msg = "网络连接失败，请重试";
                    // Reset on every reply, then set again only if the verification screen is
                    // launched below.
                    MainDialogFragment.sIsAuthenticationDialogShown = false;
                    if (NetUtils.isSuccessResponseCode(responseCode)) {
                        // The cast relies on SigninProxy building the response from the
                        // UserInfoCallResult class passed in.
                        UserInfoCallResult result = (UserInfoCallResult) response;

                        if (result != null && result.isOk()) {
                            isLogin = true;
                            if (result.userInfo != null) {
                                if (actionType.equals(ACTION_LOGIN_QQ)) {
                                    result.userInfo.regType = "1";
                                }

                                // ACTION_LOGIN_AUTO leaves regType as the server sent it.
                                if (actionType.equals(ACTION_LOGIN) || actionType.equals(ACTION_REGISTER)) {
                                    result.userInfo.regType = "0";
                                }
                                // For example, forceRealName 1 and isRealName 0 launch the screen.
                                // FLAG_ACTIVITY_NEW_TASK is needed because mContext may not be an
                                // Activity.
                                if ((result.userInfo.forceRealName == 1) && (result.userInfo.isRealName != 1)) {
                                    Intent intent = new Intent(mContext, AuthenticationActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(AuthenticationActivity.FORCE_REAL_NAME, true);
                                    mContext.startActivity(intent);
                                    MainDialogFragment.sIsAuthenticationDialogShown = true;
                                }
                            }
                            saveSuccessResult(result, mContext);
                        }
                        if (result != null) {
                            msg = result.msg;
                        }
                    }
                    // The caller is told first, and the signin status is stored afterwards.
                    if (callBack != null) {
                        signInCallBack(callBack, msg, isLogin);
                    }
                    changeSigninStatus(isLogin, mContext);
                }
            }, mContext, UserInfoCallResult.class);
        }


    }

    protected void signInCallBack(SigninCallBack callBack, String msg, boolean isLogin) {
        if (callBack != null) {
            callBack.callback(isLogin, msg);
        }
    }

    public interface SigninCallBack {
        void callback(boolean isLogin, String msg);
    }

    /**
     * A non-static inner subclass whose methods give this controller a way to reach Account's
     * write methods. A new instance is created for each save.
     */
    class AccountSignInProxy extends Account {
        public void setUserInfoProxy(int key, String value, Context mContext) {
            setUserInfo(key, value, mContext);
        }

        public void saveSigninedUsernameProxy(String username, Context mContext) {
            saveSigninedUsername(username, mContext);
        }
    }
}
