/*
 * Verifies a member's phone by SMS code before a group check, a money spend or a card check goes
 * ahead. onCreate reads the phone, a JSON "data" extra and an optional listener from the intent,
 * and takes checkType from the data's "type" field. getSmsCodeButtonClicked asks the server to
 * send a code, choosing the endpoint and query fields by checkType. When the send succeeds it
 * starts a once-a-second countdown that keeps the send button disabled. okButtonClicked sends the
 * entered code with a type name derived from checkType; on a "true" result it stops the countdown,
 * reports true to the listener and goes back.
 */
package so.qaz.card;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import so.qaz.card.util.API;

public class CheckPhoneActivity extends BaseActivity {
    private TextView phoneText = null;
    private EditText smsCodeEdit = null;
    private Button smsCodeButton = null;

    /**
     * Optional callback unwrapped from the "listener" extra. It is called only with true, and only
     * after the server accepts the code, so callers start their follow-up action from it.
     */
    private OnPhoneCheckListener listener = null;
    public interface OnPhoneCheckListener {
        void onComplete(boolean result);
    }

    private Handler handler = null;
    private Runnable runnable = null;
    /**
     * Seconds left before another code may be requested. It is reset to 60 on each successful
     * send, lowered by the runnable, and set to 0 after a successful check so the next tick
     * re-enables the button.
     */
    private int countDown = 60;

    private String userPhone = "";
    private JSONObject dataObj = null;
    private int checkType = 0; /* 1 - group, 2 - money, 3 - cards */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_phone);

        dataObj = API.stringToJSONObject(getIntent().getStringExtra("data"));
        userPhone = getIntent().getStringExtra("phone");

        initWithTitle(R.mipmap.back, getString(R.string.check_phone_title), 0);

        phoneText = (TextView) findViewById(R.id.phone_text);
        smsCodeEdit = (EditText) findViewById(R.id.sms_code_edit);
        smsCodeButton = (Button) findViewById(R.id.sms_code_button);
        // The listener travels inside the intent wrapped in an ActivityParameter, whose object
        // field is cast back to the interface. A missing extra leaves listener null.
        listener = (getIntent().getSerializableExtra("listener") != null) ? (OnPhoneCheckListener) ((ActivityParameter)getIntent().getSerializableExtra("listener")).object : null;

        phoneText.setText(getIntent().getStringExtra("phone"));

        handler = new Handler();
        // Each run shows the remaining seconds, decrements and reschedules itself one second
        // later. After a send from 60 the button reads 60, 59 and so on down to 1 over about a
        // minute, and the run that finds 0 restores the green enabled button and stops
        // rescheduling.
        runnable = new Runnable() {
            @Override
            public void run() {
                if (countDown > 0) {
                    smsCodeButton.setEnabled(false);
                    smsCodeButton.setBackgroundResource(R.drawable.button_bg_grey);
                    smsCodeButton.setText(getString(R.string.reload_sms_code, countDown));
                    --countDown;
                    handler.postDelayed(this, 1000);
                } else {
                    smsCodeButton.setEnabled(true);
                    smsCodeButton.setBackgroundResource(R.drawable.button_bg_green);
                    smsCodeButton.setText(R.string.get_sms_code);
                }
            }
        };

        try {
            // A missing data extra or "type" key leaves checkType at 0. A type value that cannot
            // be read as an int throws JSONException, which is swallowed, so checkType also stays
            // 0 then.
            checkType = (dataObj != null) ? (dataObj.has("type") ? dataObj.getInt("type") : 0) : 0;
        } catch (JSONException e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes the pending countdown tick so the runnable stops updating the button once the
        // activity is destroyed.
        handler.removeCallbacks(runnable);
    }

    public void getSmsCodeButtonClicked(View view) {
        hideKeyboard();

        // The number comes from the phone label filled in onCreate, not from an editable field.
        String phone = phoneText.getText().toString();

        if (!API.checkPhoneNumber(phone)) {
            ToastShow(getString(R.string.phone_number_error));
            return;
        }

        try {
            showProgress(null);

            // Type 1 sends the group id, type 2 the money amount read from "count", and type 3 the
            // card template id and the count as number. Each also adds the login token, client id
            // and shop id. A missing key throws JSONException, which is caught at the end of the
            // method.
            String api = "";
            if (checkType == 1) {
                api = String.format("%s%s?phone=%s&group_id=%d&token=%s&client_id=%s&shop_id=%d",
                        API.ROOT_URL,
                        API.CHECK_PHONE_FOR_GROUP_URL,
                        phone,
                        dataObj.getInt("id"),
                        MyApplication.mLoginManager.getToken(),
                        MyApplication.mLoginManager.getClientId(),
                        MyApplication.mLoginManager.getShopId());
            } else if (checkType == 2) {
                api = String.format("%s%s?phone=%s&money=%d&token=%s&client_id=%s&shop_id=%d",
                        API.ROOT_URL,
                        API.CHECK_PHONE_FOR_MONEY_URL,
                        phone,
                        dataObj.getInt("count"),
                        MyApplication.mLoginManager.getToken(),
                        MyApplication.mLoginManager.getClientId(),
                        MyApplication.mLoginManager.getShopId());
            } else if (checkType == 3) {
                api = String.format("%s%s?phone=%s&card_tpl_id=%d&number=%d&token=%s&client_id=%s&shop_id=%d",
                        API.ROOT_URL,
                        API.CHECK_PHONE_FOR_CARD_URL,
                        phone,
                        dataObj.getInt("id"),
                        dataObj.getInt("count"),
                        MyApplication.mLoginManager.getToken(),
                        MyApplication.mLoginManager.getClientId(),
                        MyApplication.mLoginManager.getShopId());
            }

            AsyncHttpClient mHttpClient = new AsyncHttpClient();
            mHttpClient.get(api, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int stateCode, Header[] header, byte[] data) {
                    hideProgress();

                    // Only an HTTP 200 body is parsed. The reply's "result" must equal "true", in
                    // any letter case, for the send to count.
                    if ((stateCode == 200)) {
                        JSONObject retObject = API.stringToJSONObject(new String(data));

                        try {
                            if (retObject.getString("result").equalsIgnoreCase("true")) {
                                ToastShow(getString(R.string.sms_send_success));

                                // Restart from 60 and run the first tick after one second.
                                countDown = 60;
                                handler.postDelayed(runnable, 1000);
                            } else {
                                ToastShow(getString(R.string.sms_send_failed));
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                @Override
                public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
                    hideProgress();
                }
            });
        } catch (JSONException e) {
        }
    }

    public void okButtonClicked(View view) {
        hideKeyboard();

        final String phone = phoneText.getText().toString();
        String smsCode = smsCodeEdit.getText().toString();

        if (!API.checkPhoneNumber(phone)) {
            ToastShow(getString(R.string.phone_number_error));
            return;
        }
        if (smsCode.length() == 0) {
            ToastShow(getString(R.string.sms_code_error));
            return;
        }

        showProgress(null);

        // The type name follows checkType: 1 gives validate_group, 2 gives validate_spend_money,
        // and any other value, including the default 0, gives validate_check_cards.
        String api = String.format("%s%s?phone=%s&type=%s&code=%s&token=%s&client_id=%s&shop_id=%d",
                API.ROOT_URL,
                API.CHECK_PHONE_CODE,
                phone,
                (checkType == 1) ? "validate_group" : ((checkType == 2)? "validate_spend_money" : "validate_check_cards"),
                smsCode,
                MyApplication.mLoginManager.getToken(),
                MyApplication.mLoginManager.getClientId(),
                MyApplication.mLoginManager.getShopId());

        AsyncHttpClient mHttpClient = new AsyncHttpClient();
        mHttpClient.get(api, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
                hideProgress();
            }
            @Override
            public void onSuccess(int stateCode, Header[] header, byte[] data) {
                hideProgress();

                if ((stateCode == 200)) {
                    JSONObject retObject = API.stringToJSONObject(new String(data));

                    try {
                        if (retObject.getString("result").equalsIgnoreCase("true")) {
                            // Zero makes the next pending countdown tick re-enable the button and
                            // stop rescheduling.
                            countDown = 0;

                            // The listener runs before goBack, so the caller's follow-up starts
                            // while this screen is closing.
                            if (listener != null)
                                listener.onComplete(true);

                            goBack();
                        } else {
                            ToastShow(getString(R.string.vip_check_failed));
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    @Override
    protected void hideKeyboard() {
        // Only the code field's window token is used to hide the keyboard.
        imManager.hideSoftInputFromWindow(smsCodeEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
