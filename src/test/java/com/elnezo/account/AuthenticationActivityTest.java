package com.elnezo.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elnezo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationActivityTest {

	@Test
	public void emptyNameIsRefusedWithoutSending() {
		AuthenticationActivity activity = Robolectric.setupActivity(AuthenticationActivity.class);
		((EditText) activity.findViewById(R.id.et_identitycard)).setText("110101199003070011");
		TextView submit = activity.findViewById(R.id.tv_submit);
		submit.performClick();
		TextView error = activity.findViewById(R.id.tv_errormsg);
		assertEquals("请输入姓名", error.getText().toString());
		assertEquals(View.VISIBLE, error.getVisibility());
		assertTrue(submit.isEnabled());
	}
}
