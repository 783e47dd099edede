/*
 * Runs a three-stage phone binding screen: binding a first number, verifying the number already
 * bound, then entering a replacement. The status field picks which BindTelController request the
 * send-code and next-step buttons make. initStatus chooses stage 1 or 2 from the account, and a
 * passed check of the old number moves the screen to stage 3. Each controller reply comes back
 * through a SigninCallBack that does nothing once the fragment is no longer added. One Handler
 * drives two one-second countdowns, one that re-enables the send-code button and one that leaves
 * after success, and both can be stopped through shared flags.
 */
package com.elnezo.account.floating.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnezo.account.BaseController;
import com.elnezo.account.floating.BindTelController;
import com.elnezo.account.model.Account;
import com.elnezo.account.model.event.BindPhoneSuccessEvent;
import com.elnezo.util.Utils;

import de.greenrobot.event.EventBus;

/**
 * @说明: 手机绑定
 */
public class BindTelFragment extends BackHandledFragment implements View.OnClickListener {

    /**
     * Message code for the send-code countdown; each tick posts the next one a second later until
     * codeTime reaches zero.
     */
    private static final int GET_CODE_TIMER = 0X1;

    /**
     * Message code for the countdown that presses back after a successful bind or number change.
     */
    private static final int SUCCESS_BACK = 0X2;

    private EditText editTel;
    private EditText editCode;
    private TextView btnSendCode;

    private TextView btnNextStep;

    private TextView tvTitle;

    private TextView tvErrorHint;

    private LinearLayout llShowTelLayout;

    private LinearLayout llEditTelLayout;

    private LinearLayout llSuccessLayout;
    private ScrollView operationLayout;

    private TextView tvBindSuccess;
    private TextView tvbindTel;
    private TextView tvBackBtn;
    private TextView tvBackTime;
    /**
     * Seconds left before send-code is enabled again; set back to 60 when the countdown ends and
     * whenever initStatus runs.
     */
    private int codeTime = 60;
    /**
     * Starting at 2, the label shows 2 and then 1, and the third message, about two seconds after
     * bindSuccess, presses back.
     */
    private int timeback = 2;

    /**
     * Set by the close and back buttons so a queued success tick neither updates the label nor
     * presses back a second time.
     */
    private boolean stopBackTimer = false;

    /**
     * Set by the close and back buttons so a queued code tick stops the countdown without touching
     * the button.
     */
    private boolean stopCodeTimer = false;

    private ImageView ivClose;

    // 1.未绑定手机，绑定新手机
    // 2.已绑定手机，验证原手机
    // 3.原手机验证通过，输入新手机
    private int status;

    private BindTelController controller = null;

    /**
     * Read from the code input on each next-step press; in stage 3 send-code passes it to
     * sendEditCode, so there it still holds the code that passed the stage 2 check unless next
     * step was pressed again.
     */
    private String verifyCode;

    /**
     * In stage 2 this is the stored number; in stages 1 and 3 it is the text checkTel last read,
     * so next step submits the number from the last send-code press, not the field's current text.
     */
    private String telStr;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout, like every id and drawable below, is looked up by name through Utils at
        // runtime.
        View view = inflater.inflate(Utils.getLayout(getActivity(), "fragment_binding_tel"), container, false);
        initView(view);
        // initStatus writes to the views that initView just found, so it must run after initView.
        initStatus();
        controller = new BindTelController(getActivity());
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing the fragment again rebuilds the stage from the account and clears the inputs, so
        // a flow left half finished starts over.
        if (!hidden) {
            initStatus();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * @用途: 页面状态初始化
     * @参数: void
     * @返回: void
     */
    private void initStatus() {
        // Any account with a phone starts at stage 2, which verifies the old number; the stored
        // number is kept for the masked display.
        if (Account.getExistedInstance().hasPhone(getActivity())) {
            status = 2;
            // 4: 手机号
            telStr = Account.getExistedInstance().getUserInfo(4, getActivity());
        } else {
            status = 1;
        }

        // Stage 1 shows the input for a new number; stage 2 hides it and shows the bound number
        // masked by getTelNoStr.
        if (status == 1) {
            llEditTelLayout.setVisibility(View.VISIBLE);
            llShowTelLayout.setVisibility(View.GONE);
            tvTitle.setText(Utils.getString(getActivity(), "title_bind_tel"));
        } else {
            llEditTelLayout.setVisibility(View.GONE);
            llShowTelLayout.setVisibility(View.VISIBLE);
            tvTitle.setText(Utils.getString(getActivity(), "title_edit_tel"));
            tvbindTel.setText(getTelNoStr(telStr));
        }
        tvTitle.setVisibility(View.VISIBLE);
        btnNextStep.setEnabled(true);
        btnNextStep.setBackgroundResource(Utils.getDrawable(getActivity(), "selector_signinbutton"));
        btnNextStep.setText("下一步");
        btnSendCode.setEnabled(true);
        btnSendCode.setText(Utils.getString(getActivity(), "forgot_security_code"));
        btnSendCode.setBackgroundResource(Utils.getDrawable(getActivity(), "selector_signinbutton"));
        llSuccessLayout.setVisibility(View.GONE);
        operationLayout.setVisibility(View.VISIBLE);
        tvErrorHint.setVisibility(View.GONE);
        // Clearing the stop flags and restoring both counters lets the next send or success run a
        // full countdown.
        stopBackTimer = false;
        stopCodeTimer = false;
        timeback = 2;
        codeTime = 60;
        editCode.setText("");
        editTel.setText("");
    }

    /**
     * @用途: 初始化View
     * @参数: void
     * @返回: void
     */
    private void initView(View view) {

        editTel = (EditText) view.findViewById(Utils.getId(getActivity(), "et_tel"));
        editCode = (EditText) view.findViewById(Utils.getId(getActivity(), "et_code"));
        btnSendCode = (TextView) view.findViewById(Utils.getId(getActivity(), "tv_send_code"));
        btnNextStep = (TextView) view.findViewById(Utils.getId(getActivity(), "tv_next_step"));
        tvTitle = (TextView) view.findViewById(Utils.getId(getActivity(), "tv_title"));
        tvbindTel = (TextView) view.findViewById(Utils.getId(getActivity(), "tv_bind_tel"));
        tvErrorHint = (TextView) view.findViewById(Utils.getId(getActivity(), "tv_error_hint"));
        ivClose = (ImageView) view.findViewById(Utils.getId(getActivity(), "close_bind"));
        llEditTelLayout = (LinearLayout) view.findViewById(Utils.getId(getActivity(), "ll_edit_tel"));
        llShowTelLayout = (LinearLayout) view.findViewById(Utils.getId(getActivity(), "ll_show_tel"));

        llSuccessLayout = (LinearLayout) view.findViewById(Utils.getId(getActivity(), "bind_success_layout"));
        operationLayout = (ScrollView) view.findViewById(Utils.getId(getActivity(), "operation_layout"));
        tvBindSuccess = (TextView) view.findViewById(Utils.getId(getActivity(), "bind_success_tip"));
        tvBackTime = (TextView) view.findViewById(Utils.getId(getActivity(), "time_back"));
        tvBackBtn = (TextView) view.findViewById(Utils.getId(getActivity(), "btn_back"));
        btnSendCode.setOnClickListener(this);
        btnNextStep.setOnClickListener(this);
        ivClose.setOnClickListener(this);
        tvBackBtn.setOnClickListener(this);
    }

    /**
     * Shared by both countdowns; each message either posts its successor or finishes. The isAdded
     * check drops ticks that arrive after the fragment is detached.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!isAdded()) {
                return;
            }
            switch (msg.what) {
                case GET_CODE_TIMER:
                    if (stopCodeTimer) {
                        break;
                    }
                    // From 60, the button shows 60 down to 1 over 60 ticks; the 61st tick, about
                    // 60 seconds in, finds zero, enables the button and resets the count.
                    if (codeTime > 0 ) {
                        btnSendCode.setText("重新发送" + codeTime + "秒");
                        mHandler.sendEmptyMessageDelayed(GET_CODE_TIMER, 1000);
                        codeTime -- ;
                    } else {
                        btnSendCode.setEnabled(true);
                        btnSendCode.setText(Utils.getString(getActivity(), "forgot_security_code"));
                        btnSendCode.setBackgroundResource(Utils.getDrawable(getActivity(), "selector_signinbutton"));
                        codeTime = 60;
                    }
                    break;
                case SUCCESS_BACK:
                    if(stopBackTimer){
                        break;
                    }
                    if(timeback > 0){
                        tvBackTime.setText(timeback + "秒后");
                        mHandler.sendEmptyMessageDelayed(SUCCESS_BACK, 1000);
                        timeback--;
                    } else {
                        // Leaving goes through the activity's back handling, the same path the
                        // close and back buttons use.
                        getActivity().onBackPressed();
                    }
                    break;
            }
        }

    };

    @Override
    public void onClick(View v) {
        // View ids are compared with ids resolved by name, since the fragment has no generated id
        // constants.
        if (v.getId() == Utils.getId(getActivity(), "tv_send_code")) {
            handlerSendCodeEvent();
        } else if (v.getId() == Utils.getId(getActivity(), "tv_next_step")) {
            handlerNextStepEvent();
        } else if(v.getId() == Utils.getId(getActivity(), "btn_back")  || v.getId() == Utils.getId(getActivity(), "close_bind")){
        	// Raising both flags before leaving turns any tick already queued into a no-op.
        	stopCodeTimer = true;
        	stopBackTimer = true;
        	getActivity().onBackPressed();
        }
    }

    /**
     * @用途: 发送验证码
     * @参数: void
     * @返回: void
     */
    private void handlerSendCodeEvent() {
        // Stage 1 sends a code to the typed new number, stage 2 asks for a code to the bound
        // number without passing it, and stage 3 sends a code to the typed new number together
        // with the verified old code.
        switch (status) {
        case 1:
            if (checkTel()) {
                controller.sendBindCode(telStr, new BaseController.SigninCallBack() {

                    @Override
                    public void callback(boolean status, String tip) {
                        if(isAdded()){
                            Toast.makeText(getActivity(), tip, Toast.LENGTH_SHORT).show();
                            if (status) {
                                // On success the button is disabled and the countdown begins; the
                                // first tick runs at once, and the handler re-enables the button
                                // when the count reaches zero.
                                btnSendCode.setEnabled(false);
                                btnSendCode.setBackgroundResource(Utils.getDrawable(getActivity(), "btn_disabled"));
                                tvErrorHint.setVisibility(View.GONE);
                                mHandler.sendEmptyMessage(GET_CODE_TIMER);
                            } else {
                                tvErrorHint.setText(tip);
                                tvErrorHint.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                });
            } else {
                // checkTel only rejects an empty field, so any non-empty text reaches the
                // controller.
                tvErrorHint.setText("手机号错误");
                tvErrorHint.setVisibility(View.VISIBLE);
            }
            break;
        case 2:
            // No number check is needed here: the controller is asked for a code without being
            // given a number.
            controller.sendVerifyCode(new BaseController.SigninCallBack() {

                @Override
                public void callback(boolean status, String tip) {
                    if (isAdded()) {
                        Toast.makeText(getActivity(), tip, Toast.LENGTH_SHORT).show();
                        if (status) {
                            btnSendCode.setEnabled(false);
                            btnSendCode.setBackgroundResource(Utils.getDrawable(getActivity(), "btn_disabled"));
                            tvErrorHint.setVisibility(View.GONE);
                            mHandler.sendEmptyMessage(GET_CODE_TIMER);
                        } else {
                            tvErrorHint.setText(tip);
                            tvErrorHint.setVisibility(View.VISIBLE);
                        }
                    }
                }

            });
            break;
        case 3:
            if (checkTel()) {
                controller.sendEditCode(telStr, verifyCode, new BaseController.SigninCallBack() {

                    @Override
                    public void callback(boolean status, String tip) {
                        if(isAdded()){
                            Toast.makeText(getActivity(), tip, Toast.LENGTH_SHORT).show();
                            if (status) {
                                btnSendCode.setEnabled(false);
                                btnSendCode.setBackgroundResource(Utils.getDrawable(getActivity(), "btn_disabled"));
                                tvErrorHint.setVisibility(View.GONE);
                                mHandler.sendEmptyMessage(GET_CODE_TIMER);
                            } else {
                                tvErrorHint.setText(tip);
                                tvErrorHint.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            } else {
                tvErrorHint.setText("手机号错误");
                tvErrorHint.setVisibility(View.VISIBLE);
            }
            break;

        default:
            break;
        }
    }

    /**
     * @用途: 下一步事件
     * @参数: void
     * @返回: void
     */
    private void handlerNextStepEvent() {
        // The code is read fresh on every press, but the phone number is not re-read here.
        verifyCode = editCode.getText().toString();
        switch (status) {
        // 绑定手机步骤一，检验手机和验证码是否合法
        case 1:
            // Both an empty number and an empty code lead to the same hint, asking for the code.
            if (!TextUtils.isEmpty(telStr) && !TextUtils.isEmpty(verifyCode)) {
                // The button stays disabled and relabelled while the request runs; it is restored
                // only on failure, because success moves to the result panel.
                btnNextStep.setEnabled(false);
                btnNextStep.setBackgroundResource(Utils.getDrawable(getActivity(), "btn_disabled"));
                btnNextStep.setText("正在加载...");
                controller.bindTel(telStr, verifyCode, new BaseController.SigninCallBack() {

                    @Override
                    public void callback(boolean status, String tip) {
                        if (isAdded()) {
                            if (status) {
                                bindSuccess();
                            } else {
                                tvErrorHint.setText(tip);
                                tvErrorHint.setVisibility(View.VISIBLE);
                                btnNextStep.setEnabled(true);
                                btnNextStep.setBackgroundResource(Utils.getDrawable(getActivity(), "selector_signinbutton"));
                                btnNextStep.setText("下一步");
                            }
                        }
                    }
                });
            } else {
                tvErrorHint.setText("请输入验证码");
                tvErrorHint.setVisibility(View.VISIBLE);
            }

            break;
        case 2:
            // Stage 2 needs only the code, since the number being verified is the one already
            // bound.
            if (!TextUtils.isEmpty(verifyCode)) {
                btnNextStep.setEnabled(false);
                btnNextStep.setBackgroundResource(Utils.getDrawable(getActivity(), "btn_disabled"));
                btnNextStep.setText("正在加载...");
                controller.checkVerifyCode(verifyCode, new BaseController.SigninCallBack() {

                    @Override
                    public void callback(boolean status, String tip) {
                        if(isAdded()){
                            // Here the button is restored on both outcomes, because a passed check
                            // keeps the user on the same screen for stage 3.
                            btnNextStep.setEnabled(true);
                            btnNextStep.setBackgroundResource(Utils.getDrawable(getActivity(), "selector_signinbutton"));
                            btnNextStep.setText("下一步");
                            if (status) {
                                // The callback's own status parameter shadows the field, so the
                                // outer instance must be named to change the stage.
                                BindTelFragment.this.status = 3;
                                // Zero makes the next queued code tick end the countdown, enabling
                                // send-code at once so a code can be requested for the new number.
                                codeTime = 0;
                                llShowTelLayout.setVisibility(View.GONE);
                                llEditTelLayout.setVisibility(View.VISIBLE);
                                editTel.setText("");
                                editCode.setText("");
                                tvErrorHint.setVisibility(View.GONE);
                            } else {
                                tvErrorHint.setText(tip);
                                tvErrorHint.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                });
            } else {
                tvErrorHint.setText("请输入验证码");
                tvErrorHint.setVisibility(View.VISIBLE);
            }
            break;
        // 修改手机，检验新手机号和验证码是否合法
        case 3:
            if (!TextUtils.isEmpty(telStr) && !TextUtils.isEmpty(verifyCode)) {
                btnNextStep.setEnabled(false);
                btnNextStep.setBackgroundResource(Utils.getDrawable(getActivity(), "btn_disabled"));
                btnNextStep.setText("正在加载...");
                controller.editTel(telStr, verifyCode, new BaseController.SigninCallBack() {

                    @Override
                    public void callback(boolean status, String tip) {
                        if(isAdded()){
                            if (status) {
                                bindSuccess();
                            } else {
                                tvErrorHint.setText(tip);
                                tvErrorHint.setVisibility(View.VISIBLE);
                                btnNextStep.setEnabled(true);
                                btnNextStep.setBackgroundResource(Utils.getDrawable(getActivity(), "selector_signinbutton"));
                                btnNextStep.setText("下一步");
                            }
                        }
                    }

                });
            } else {
                tvErrorHint.setText("请输入验证码");
                tvErrorHint.setVisibility(View.VISIBLE);
            }
            break;

        default:
            break;
        }
    }

    /**
     * @用途: 绑定成功
     * @参数: void
     * @返回: void
     */
    private void bindSuccess() {
        // Swaps the input panel for the result panel; stage decides whether the message says bound
        // or changed.
        operationLayout.setVisibility(View.GONE);
        tvTitle.setVisibility(View.GONE);
        llSuccessLayout.setVisibility(View.VISIBLE);
        if (status == 1) {
            tvBindSuccess.setText(Utils.getString(getActivity(), "success_bind_tel"));
        } else if (status == 3) {
            tvBindSuccess.setText(Utils.getString(getActivity(), "success_edit_tel"));
        }
        // 8: 是否已绑定手机, 4: 手机号
        Account.getExistedInstance().setUserInfo(8, "1", getActivity());
        Account.getExistedInstance().setUserInfo(4, telStr, getActivity());
        // Other parts of the program learn of the new binding through the event bus.
        EventBus.getDefault().post(new BindPhoneSuccessEvent());
        // Starts the success countdown that leaves the screen.
        mHandler.sendEmptyMessage(SUCCESS_BACK);

    }

    /**
     * @用途: 隐藏手机号码中间四位数字
     * @参数: @param str
     * @参数: @return
     * @返回: String
     */
    private String getTelNoStr(String str) {
        // Example: "13812345678" keeps characters 0 to 2 and from index 7 on, giving
        // "138****5678". Null, empty or shorter strings come back unchanged.
        if (!TextUtils.isEmpty(str) && str.length() >= 11) {
            return str.subSequence(0, 3) + "****" + str.substring(7);
        } else {
            return str;
        }
    }

    /**
     * @用途: 验证手机号码
     * @参数: void
     * @返回: boolean
     */
    private boolean checkTel() {
        // Besides validating, this stores the field text in telStr, which the following send and
        // next-step requests use.
        telStr = editTel.getText().toString();
        if (!TextUtils.isEmpty(telStr)) {
            return true;
        }
        return false;
    }

}
