/*
 * Resets an account password with an SMS code. The phone field starts with the "phone" extra; one
 * request asks the server to send a code, and a second submits the code with the new password.
 * After a code is sent, a Runnable on a main-thread Handler re-posts itself each second, counting
 * countDown down on the disabled button and re-enabling it at zero. Inputs are checked locally
 * before each request, and the progress dialog covers each request until its callback runs.
 */
package so.qaz.card;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

import so.qaz.card.util.API;

public class ChangePasswordActivity extends BaseActivity {

	private EditText phoneEdit = null;
	private EditText smsCodeEdit = null;
	private Button smsCodeButton = null;
	private EditText passwordEdit = null;
	private EditText confirmPasswordEdit = null;

	private Handler handler = null;
	private Runnable runnable = null;
	/**
	 * Seconds left before another code can be requested; the runnable shows 60 down to 1 and
	 * restores the button once the value reaches 0.
	 */
	private int countDown = 60;
	private String userPhone = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_change_password);

		userPhone = getIntent().getStringExtra("phone");

		initWithTitle(R.mipmap.back, getString(R.string.change_password_title), 0);

		phoneEdit = (EditText) findViewById(R.id.phone_edit);
		smsCodeEdit = (EditText) findViewById(R.id.sms_code_edit);
		smsCodeButton = (Button) findViewById(R.id.sms_code_button);
		passwordEdit = (EditText) findViewById(R.id.password_edit);
		confirmPasswordEdit = (EditText) findViewById(R.id.confirm_password_edit);

		phoneEdit.setText(userPhone != null ? userPhone : "");

		handler = new Handler();
		runnable = new Runnable() {

			@Override
			public void run() {
				// With countDown at 2, the first run shows 2 and sets 1, the next shows 1 and sets
				// 0, and the third re-enables the button without posting again.
				if (countDown > 0) {
					smsCodeButton.setEnabled(false);
					smsCodeButton.setBackgroundResource(R.drawable.button_bg_grey);
					smsCodeButton.setText(getString(R.string.reload_sms_code, countDown));

					countDown--;
					handler.postDelayed(this, 1000);
				} else {
					smsCodeButton.setEnabled(true);
					smsCodeButton.setBackgroundResource(R.drawable.button_bg_green);
					smsCodeButton.setText(R.string.get_sms_code);
				}
			}
		};
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Removes any pending tick so that the runnable does not touch views after the activity is
		// gone.
		handler.removeCallbacks(runnable);
	}

	// 获取短信验证码
	public void getSmsCodeButtonClicked(final View view) {
		hideKeyboard();

		String phone = phoneEdit.getText().toString();

		// The send request is made only for a phone number that API.checkPhoneNumber accepts.
		if (!API.checkPhoneNumber(phone)) {
			ToastShow(getString(R.string.phone_number_error));
		} else {
			showProgress(null);

			// CHECK_PHONE_FOR_PASSWORD_URL is a format pattern that takes the phone number in its
			// path.
			String url = String.format("%s%s", API.ROOT_URL, String.format(API.CHECK_PHONE_FOR_PASSWORD_URL, phone));
			AsyncHttpClient client = new AsyncHttpClient();
			client.get(url, new AsyncHttpResponseHandler() {

				@Override
				public void onFailure(final int statusCode, final Header[] headers, final byte[] response, final Throwable error) {
					hideProgress();
				}

				@Override
				public void onSuccess(final int statusCode, final Header[] headers, final byte[] response) {
					hideProgress();
					if (statusCode == 200) {
						JSONObject retObj = API.stringToJSONObject(new String(response));
						try {
							// A result of "true" in any letter case counts as sent. A missing
							// result key throws, and the catch then shows no message.
							if (retObj.getString("result").equalsIgnoreCase("true")) {
								ToastShow(getString(R.string.sms_send_success));

								// Resetting to 60 starts a fresh countdown, and the first tick
								// comes one second later.
								countDown = 60;
								handler.postDelayed(runnable, 1000);
							} else {
								ToastShow(getString(R.string.sms_send_failed));
							}
						} catch (Exception e) {
						}
					}
				}
			});
		}
	}

	// 确认修改密码
	public void okButtonClicked(final View view) {
		hideKeyboard();

		String phone = phoneEdit.getText().toString();
		String smsCode = smsCodeEdit.getText().toString();
		String password = passwordEdit.getText().toString();
		String confirmPassword = confirmPasswordEdit.getText().toString();

		// The checks run in order and only the first failure is shown: phone format, non-empty
		// code, password rule, then a matching confirmation.
		if (!API.checkPhoneNumber(phone)) {
			ToastShow(getString(R.string.phone_number_error));
		} else if (smsCode.length() == 0) {
			ToastShow(getString(R.string.sms_code_error));
		} else if (!API.checkPasswordAvailable(password)) {
			ToastShow(getString(R.string.password_error));
		} else if (!password.equals(confirmPassword)) {
			ToastShow(getString(R.string.confirm_password_error));
		} else {

			showProgress(null);

			// The SMS code and the password are URI-encoded before going into the query string.
			String url = String.format("%s%s?code=%s&password=%s", API.ROOT_URL, String.format(API.CHANGE_PASSWORD_URL, phone), Uri.encode(smsCode), Uri.encode(password), MyApplication.mLoginManager.getToken(), MyApplication.mLoginManager.getClientId());

			AsyncHttpClient client = new AsyncHttpClient();
			client.get(url, new AsyncHttpResponseHandler() {

				@Override
				public void onFailure(final int statusCode, final Header[] headers, final byte[] response, final Throwable error) {
					hideProgress();
				}

				@Override
				public void onSuccess(final int statusCode, final Header[] headers, final byte[] response) {
					hideProgress();
					if (statusCode == 200) {
						JSONObject retObj = API.stringToJSONObject(new String(response));
						try {
							if (retObj.getString("result").equalsIgnoreCase("true")) {
								// Setting zero makes any pending tick restore the button and stop
								// re-posting.
								countDown = 0;
								ToastShow(getString(R.string.change_password_success));
								// goBack pops this screen from its group, or finishes it when it
								// has no group.
								goBack();
							} else {
								ToastShow(getString(R.string.change_password_failed));
							}
						} catch (Exception e) {
						}
					}
				}
			});
		}
	}

	@Override
	protected void hideKeyboard() {
		// Asks to hide the keyboard for each text field's window; HIDE_NOT_ALWAYS leaves open a
		// keyboard that was shown with SHOW_FORCED.
		imManager.hideSoftInputFromWindow(phoneEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		imManager.hideSoftInputFromWindow(smsCodeEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		imManager.hideSoftInputFromWindow(passwordEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		imManager.hideSoftInputFromWindow(confirmPasswordEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
