/*
 * Shows the landscape screen for SMS-code sign-in and drives SignInByMsgCodeController from user
 * actions. Once the activity exists it builds the controller, wires the views and loads the first
 * captcha. The get-code button checks the input, verifies the number (learning hasRegister),
 * requests the SMS code and starts a countdown driven by mHandler. The sign-in button sends the
 * SMS code with the stored hasRegister and reports the result through EventBus events.
 * phonenumberEdit, captchaCodeEdit and hasRegister carry state between these steps, and async
 * callbacks check isAdded() before touching views.
 */
package com.elnezo.account;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnezo.account.model.event.MainDialogEvent;
import com.elnezo.account.model.event.ProgressDialogEvent;
import com.elnezo.account.model.event.SignInResultEvent;
import com.elnezo.util.Utils;

import de.greenrobot.event.EventBus;

public class SignInByMsgCodeFragment extends BaseFragment {
    // ------------------- UI ---------------------
    private static final int GET_MSGCODE_LIMIT = 60;// 获取短信息验证码间隔
    private static final int GET_MSGCODE_TIMER = 1;// 发送短信验证码计时器消息标记
    private ImageButton ib_phonenumberCancel;

    private LinearLayout layout_phonenumber;
    private EditText et_phonenumber;

    private LinearLayout layout_Verifycode;
    private EditText et_Verifycode;
    private ImageView ic_verifycode;

    private LinearLayout layout_msgcode;
    private EditText et_msgcode;
    private TextView btnGetMsgCode;

    private LinearLayout layout_phonenumber_show;
    private TextView tv_signin;
    private TextView tv_passwordError;
    private TextView tv_passwordErrorBlank;

    
    // ---------------- data member ---------------
    private boolean hasRegister = false;// 手机是否已被注册,true表示已注册
    /**
     * Seconds left in the resend countdown. startTimer sets it to GET_MSGCODE_LIMIT and mHandler
     * lowers it by one each tick.
     */
    private int mSec;
    private SignInByMsgCodeController mMsgCodeController;
    /**
     * Captured in verifyPhoneNumber and reused by fetchMsgCode. setEnableEdit(false) locks both
     * fields while the requests run, so the SMS code goes to the number that was just verified.
     */
    private String phonenumberEdit;
    private String captchaCodeEdit;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is looked up by name at run time. With a null parent, the layout params of
        // the XML root are not applied against container.
        View contentView = inflater.inflate(Utils.getLayout(getActivity().getApplicationContext(),
                "fragment_msgcode_signin_landscape"), null);
        return contentView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built from the application context, and on the UI thread so the controller's Handler
        // posts captcha results there. It must exist before initView's listeners and getCapCode
        // run.
        mMsgCodeController = new SignInByMsgCodeController(getActivity().getApplicationContext());
        initView();
        getCapCode();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initView() {

        // 获取短信验证码输入部分
        layout_msgcode = (LinearLayout) getView().findViewById(
                Utils.getId(getActivity().getApplicationContext(), "ll_msgcode"));
        layout_phonenumber_show = (LinearLayout) getView().findViewById(
                Utils.getId(getActivity().getApplicationContext(), "ll_phonenumber_show"));
        et_msgcode = (EditText) getView().findViewById(
                Utils.getId(getActivity().getApplicationContext(), "et_msgcode"));
        btnGetMsgCode = (TextView) getView().findViewById(
                Utils.getId(getActivity().getApplicationContext(), "btn_get_msgcode"));

        // 输入手机号
        layout_phonenumber = (LinearLayout) getView().findViewById(
                Utils.getId(getActivity().getApplicationContext(), "ll_phonenumber"));
        et_phonenumber = (EditText) getView().findViewById(
                Utils.getId(getActivity().getApplicationContext(), "et_phonenumber"));
        et_phonenumber.clearFocus();

        layout_Verifycode = (LinearLayout) getView().findViewById(
                Utils.getId(getActivity().getApplicationContext(), "ll_verifycode"));
        et_Verifycode = (EditText) getView().findViewById(
                Utils.getId(getActivity().getApplicationContext(), "et_verifycode"));
        ic_verifycode = (ImageView) getView().findViewById(
                Utils.getId(getActivity().getApplicationContext(), "ic_verifycode"));

        // Only the phone field reacts; its container's selected state follows the focus.
        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                int id = v.getId();
                if (id == et_phonenumber.getId()) {
                    layout_phonenumber.setSelected(hasFocus);
                }
            }
        };
        // 设置控件焦点变化侦听
        et_phonenumber.setOnFocusChangeListener(focusListener);

        tv_signin = (TextView) getView().findViewById(
                Utils.getId(getActivity().getApplicationContext(), "tv_signin"));

        tv_passwordError = (TextView) getView().findViewById(
                Utils.getId(getActivity().getApplicationContext(), "tv_passworderror"));

        tv_passwordErrorBlank = (TextView) getView().findViewById(
                Utils.getId(getActivity().getApplicationContext(), "tv_passworderror_blank"));
        // 用户输入框的删除按钮
        ib_phonenumberCancel = (ImageButton) getView().findViewById(
                Utils.getId(getActivity().getApplicationContext(), "ib_usercancel"));

        et_phonenumber.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // INVISIBLE keeps the clear button's space when the field is empty, unlike the GONE
            // set at start.
            @Override
            public void afterTextChanged(Editable s) {
                if (s != null && s.length() > 0) {
                    ib_phonenumberCancel.setVisibility(View.VISIBLE);
                } else {
                    ib_phonenumberCancel.setVisibility(View.INVISIBLE);
                }
            }

        });
        
        // Starts hidden and taking no space. The first text change switches it to VISIBLE or
        // INVISIBLE.
        ib_phonenumberCancel.setVisibility(View.GONE);

        btnGetMsgCode.setOnClickListener(onClickListener);
        ib_phonenumberCancel.setOnClickListener(onClickListener);
        tv_signin.setOnClickListener(onClickListener);
        ic_verifycode.setOnClickListener(onClickListener);
       

    }

    /**
     * A field initializer, so it exists before initView attaches it in onActivityCreated.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == ib_phonenumberCancel.getId()) {// 用户删除按钮
                et_phonenumber.setText("");
            } else if (id == ic_verifycode.getId()) {// 看不清换张验证码按钮
                getCapCode();
            }else if (id == tv_signin.getId()) {// 登陆
                signIn();
            } else if (id == btnGetMsgCode.getId()) {
                verifyPhoneNumber();
            }
        }
    };

    // 发送短信验证码前先验证手机号
    private void verifyPhoneNumber(){
        
        phonenumberEdit = et_phonenumber.getText().toString();
        captchaCodeEdit = et_Verifycode.getText().toString();
        
        // The captcha is required only while its row is visible. If the row is hidden, an empty
        // captcha is sent.
        if (TextUtils.isEmpty(phonenumberEdit)) {
            showError("请输入手机号");
        } else if (layout_Verifycode.getVisibility() == View.VISIBLE && TextUtils.isEmpty(captchaCodeEdit)) {
        	showError("请输入验证码");
        } else {
            // Inputs and the button stay disabled for the whole verify-then-send chain, so a
            // second tap cannot start a parallel request.
            setEnableEdit(false);
            showError(null);
            btnGetMsgCode.setEnabled(false);
            btnGetMsgCode.setText("发送中");
            mMsgCodeController.verifyPhoneNumber(phonenumberEdit, captchaCodeEdit,
                    new SignInByMsgCodeController.VerifyPhoneNumberCallBack() {

                        @Override
                        public void callback(boolean success, String msg, boolean hasRegisterParam) {
                            // The reply can arrive after the fragment is detached, when
                            // getActivity() would be null.
                            if (!isAdded()) {
                                return;
                            }
                            if (success) {
                                hasRegister = hasRegisterParam;
                                fetchMsgCode();
                            } else {
                                // On failure it clears the typed captcha, loads a new image and
                                // restores the inputs and the button label.
                                et_Verifycode.setText("");
                                showError(msg);
                                getCapCode();
                                setEnableEdit(true);
                                btnGetMsgCode.setEnabled(true);
                                btnGetMsgCode.setText(Utils.getString(getActivity()
                                        .getApplicationContext(), "forgot_security_code"));
                            }
                        }
                    });
        }
    }
    
    private void setEnableEdit(boolean enable){
        et_phonenumber.setEnabled(enable);
        et_Verifycode.setEnabled(enable);
    }

    // 开启计时器
    private void startTimer() {
        // Example: mSec starts at 60 and each tick one second later lowers it (59, 58, …). The
        // tick that reaches 0 calls stopTimer, so the button comes back after about 60 seconds.
        mSec = GET_MSGCODE_LIMIT;
        btnGetMsgCode.setEnabled(false);
        btnGetMsgCode.setText(getString(
                Utils.getString(getActivity().getApplicationContext(), "fetch_msgcode_tip"), mSec));
        mHandler.sendEmptyMessageDelayed(GET_MSGCODE_TIMER, 1000);
    }

    private void stopTimer() {
        btnGetMsgCode.setEnabled(true);
        btnGetMsgCode.setText(Utils.getString(getActivity().getApplicationContext(),
                "forgot_security_code"));
    }

    private void fetchMsgCode() {

        // Uses the number and captcha saved at verification, plus the hasRegister learned there,
        // which selects the login or the registration code endpoint.
        mMsgCodeController.sendMsgCode(phonenumberEdit, captchaCodeEdit, hasRegister,
                new Request2345CallBack() {

                    @Override
                    public void callback(boolean success, String msg) {
                        if (!isAdded()) {
                            return;
                        }
                        if (success) {
                            startTimer();
                            // Inputs are unlocked, but the button stays disabled until the
                            // countdown ends.
                            setEnableEdit(true);
                        } else {
                            et_Verifycode.setText("");
                            getCapCode();
                            setEnableEdit(true);
                            btnGetMsgCode.setEnabled(true);
                            btnGetMsgCode.setText(Utils.getString(getActivity().getApplicationContext(),
                                    "forgot_security_code"));
                            showError(msg);
                        }
                    }
                });
    }

    private void signIn() {
        phonenumberEdit = et_phonenumber.getText().toString();
        captchaCodeEdit = et_Verifycode.getText().toString();
        String msgcode = et_msgcode.getText().toString();
        // The SMS code field is cleared before validation, so the user must retype the code even
        // after a validation error.
        et_msgcode.setText("");
        if (TextUtils.isEmpty(phonenumberEdit)) {
            showError("请输入手机号");
        } else if (TextUtils.isEmpty(msgcode)) {
            showError("请输入短信验证码");
        } else {
            // Asks for a progress dialog. The MainDialogEvent in the callback carries the outcome.
            ProgressDialogEvent event = new ProgressDialogEvent();
            EventBus.getDefault().post(event);
            showError(null);
            mMsgCodeController.loginByMsgCode(phonenumberEdit, msgcode, hasRegister,
                    new BaseController.SigninCallBack() {

                        @Override
                        public void callback(boolean success, String msg) {
                            // MainDialogEvent is posted even when the fragment is detached, so the
                            // dialog gets the outcome; view updates happen only while the fragment
                            // is added.
                            MainDialogEvent e = new MainDialogEvent();
                            e.success = success;
                            EventBus.getDefault().post(e);
                            if (success) {
                                SignInResultEvent resultEvent = new SignInResultEvent();
                                resultEvent.success = success;
                                EventBus.getDefault().post(resultEvent);
                            } else if (isAdded()) {
                                et_Verifycode.setText("");
                                getCapCode();
                                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                showError(msg);
                            }
                        }
                    });
        }
    }

    /**
     * Only GET_MSGCODE_TIMER is handled. Each tick reschedules itself while mSec is above 0. If
     * the fragment is detached, nothing is rescheduled and the countdown ends without stopTimer.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_MSGCODE_TIMER:
                    if (isAdded() && btnGetMsgCode != null) {
                        mSec--;
                        btnGetMsgCode.setText(getString(
                                Utils.getString(getActivity().getApplicationContext(),
                                        "fetch_msgcode_tip"), mSec));
                        // The label shows 0 briefly before stopTimer restores the normal text.
                        if (mSec > 0) {
                            mHandler.sendEmptyMessageDelayed(GET_MSGCODE_TIMER, 1000);
                        } else {
                            stopTimer();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * A null bitmap from a failed decode leaves the previous captcha image on screen.
     */
    private void getCapCode() {
        mMsgCodeController.getVerifyCode(new SignUpController.GetCapCodeCallBack() {

            @Override
            public void callback(Bitmap bitmap) {
                if (!isAdded()) {
                    return;
                }
                if (ic_verifycode != null && bitmap != null) {
                    ic_verifycode.setImageBitmap(bitmap);
                }
            }
        });
    }

    /**
     * A null or empty message hides the error, shows the blank placeholder in its place and clears
     * the pressed state on the phone row. Any other text is shown as the error and marks the row
     * pressed.
     */
    private void showError(String errorMsg) {
        if (!TextUtils.isEmpty(errorMsg)) {
            tv_passwordError.setText(errorMsg);
            tv_passwordError.setVisibility(View.VISIBLE);
            tv_passwordErrorBlank.setVisibility(View.GONE);
            layout_phonenumber.setPressed(true);
        } else {
            tv_passwordError.setText("");
            tv_passwordError.setVisibility(View.GONE);
            tv_passwordErrorBlank.setVisibility(View.VISIBLE);
            layout_phonenumber.setPressed(false);
        }
    }
    
    /**
     * Empty or null text shows nothing. A long toast uses the application context.
     */
    protected void showToast(String msg){
        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }  
    }

}
