/*
 * Collects a real name and an ID-card number, checks them locally, and sends them to the server
 * through AuthenticationController. onCreate builds the views and initView wires the close and
 * submit buttons to onClick. A submit runs validate, wraps the uid, name and number with sdkInfo
 * into a JSON request, and encodes it. The callback either records the verified state and
 * finishes, or shows the server message. onDestroy clears the shared MainDialogFragment flag and
 * posts a CloseEvent when the screen was opened as a forced check.
 */
package com.elnezo.account;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnezo.account.floating.http.AuthenticationController;
import com.elnezo.account.floating.utils.PreferenceManager;
import com.elnezo.account.model.Account;
import com.elnezo.account.model.event.CloseEvent;
import com.elnezo.http.DataUtils;
import com.elnezo.util.Utils;

import de.greenrobot.event.EventBus;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationActivity extends FragmentActivity implements View.OnClickListener {

	private ImageView ivClose;
	private EditText etUsername;
	private EditText etCardId;
	private TextView tvError;
	private TextView btnCommit;
	/**
	 * Intent extra that BaseController.getUserInfo sets to true when the server forces real-name
	 * verification; onDestroy reads it to decide whether to post a CloseEvent.
	 */
	public static final String FORCE_REAL_NAME = "force_real_name";
	/**
	 * Created on the first valid submit and reused for later attempts.
	 */
	private AuthenticationController controller;
	private PreferenceManager preferenceManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Utils.getLayout(getApplicationContext(), "dialog_authentication"));
		initView();
		preferenceManager = new PreferenceManager(getApplicationContext());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// BaseController sets this flag when it launches this screen, so it is reset whenever the
		// screen goes away, however it was closed.
		MainDialogFragment.sIsAuthenticationDialogShown = false;
		if(getIntent() != null &&  getIntent().getBooleanExtra(FORCE_REAL_NAME, false))
		{
			EventBus.getDefault().post(new CloseEvent());
		}
	}
	
	private void initView() {
		// Views are looked up by resource name through Utils.getId, so these names must match the
		// ids in the dialog_authentication layout.
		ivClose = (ImageView) findViewById(Utils.getId(getApplicationContext(), "ib_closebutton"));
		etUsername = (EditText) findViewById(Utils.getId(getApplicationContext(), "et_realname"));
		etCardId = (EditText) findViewById(Utils.getId(getApplicationContext(), "et_identitycard"));
		btnCommit = (TextView) findViewById(Utils.getId(getApplicationContext(), "tv_submit"));
		tvError = (TextView) findViewById(Utils.getId(getApplicationContext(), "tv_errormsg"));
		ivClose.setOnClickListener(this);
		btnCommit.setOnClickListener(this);
	
	}

	@Override
	public void onClick(View view) {
		
		int id = view.getId();
		if (id == ivClose.getId()) {
			finish();
		} else if (id == btnCommit.getId()) {
			submitCardid();
		}
	}
	
	private void submitCardid() {
		String realname = etUsername.getText().toString();
		String cardid = etCardId.getText().toString();
	
		if (validate(realname, cardid)) 
		{
			// Stays null if building the JSON throws; the empty check below then skips the
			// request, and the button stays enabled.
			String datas = null;
			try {
				JSONObject userObject = new JSONObject();
				// Key 2 is the slot BaseController.saveSuccessResult fills with userInfo.uId.
				userObject.put("uid", Account.getExistedInstance().getUserInfo(2, getApplicationContext()));
				userObject.put("realName", realname);
				userObject.put("idNo", cardid);
				
				JSONObject rootObject = new JSONObject();
				rootObject.put("request", userObject);
				rootObject.put("sdkInfo", DataUtils.getSDKInfo(preferenceManager.getGameId(), getApplicationContext()));
				
				datas = DataUtils.strCode(rootObject.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if (!TextUtils.isEmpty(datas)) 
			{
				if(controller == null)
				{
					controller = new AuthenticationController();
				}
				controller.authentication(getApplicationContext(), datas, new AuthenticationController.AuthenCallback() {
							
					@Override
					public void authenCallback(boolean success, String info) {
						if(success)
						{
							// mark the account as real-name authenticated
							Account.getExistedInstance().setUserInfo(16, "1", getApplicationContext());
							finish();
						}else{
							if(tvError != null){
								tvError.setText(info);
								tvError.setVisibility(View.VISIBLE);
								// Re-enabled only on failure so the user can correct the input and
								// resend.
								btnCommit.setEnabled(true);
							}
						}
					}
				});
				// Disabled once the request is dispatched so repeated taps cannot send duplicates
				// while it is pending.
				btnCommit.setEnabled(false);
			}
		}
	}
	
	/**
	 * Rules are checked in order and the first failure picks the message. For example, the name
	 * "A" fails the length check, "12345678901234X" (15 letters or digits) passes, and 14
	 * characters or a hyphen fails the pattern.
	 */
	private boolean validate(String realname,String cardid){
		boolean validate = false;
		String msg = "";
		if (TextUtils.isEmpty(realname)) 
		{
			msg = "请输入姓名";
		}else if(realname.length() < 2){
			msg = "姓名格式错误";
		}else if(TextUtils.isEmpty(cardid))
		{
			msg = "请输入身份证号码";
		}else {
			Pattern pCardid = Pattern.compile("^[0-9A-Za-z]{15,20}$");
			if(!pCardid.matcher(cardid).matches())
			{
				msg = "身份证号码格式错误";
			}else {
				validate = true;
			}
		}
		
		// Besides returning the result, this shows the message on failure or hides any earlier
		// error on success.
		if(!validate)
		{
			tvError.setText(msg);
			tvError.setVisibility(View.VISIBLE);
		}else {
			tvError.setVisibility(View.GONE);
		}
		return validate;
	}
	
	/**
	 * The empty body ignores the back key, so the close button or a successful submit are the only
	 * ways out.
	 */
	@Override
    public void onBackPressed() {

    }
}
