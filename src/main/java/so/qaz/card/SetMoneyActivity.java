/*
 * Lets a user enter a phone number and a whole amount, confirms both in a dialog, then sends a GET
 * request to the charge endpoint. The request carries the phone, the amount, and the login token,
 * client id and stored shop id from the shared login manager. When the JSON reply has a result of
 * "true", the screen shows a success toast, goes back, and broadcasts a "ReloadInfo" intent naming
 * the phone and type "money". Any other result shows a failure toast. Input is checked before the
 * dialog opens, so a request is only built from an 11-digit phone and an amount above zero.
 */
package so.qaz.card;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

import so.qaz.card.util.API;

public class SetMoneyActivity extends BaseActivity {

    private EditText phoneEdit = null;
    private EditText moneyEdit = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_money);

        initWithTitle(R.mipmap.back, getString(R.string.set_money), 0);

        phoneEdit = (EditText) findViewById(R.id.phone_edit);
        moneyEdit = (EditText) findViewById(R.id.money_edit);
    }

    /**
     * Checks the input, then only opens the confirmation dialog. Nothing is sent until that
     * dialog's positive button is pressed.
     */
    public void okButtonClicked(View v) {
        hideKeyboard();
        String phone = phoneEdit.getText().toString();
        // Stays 0 when the field is empty or not a whole int, such as "12.5" or "99999999999", so
        // the money <= 0 branch rejects it.
        int money = 0;
        try {
            money = Integer.parseInt(moneyEdit.getText().toString());
        } catch (Exception e) {
        }

        // The phone is checked first, so when both fields are bad only the phone error is shown.
        if (!API.checkPhoneNumber(phone)) {
            ToastShow(getString(R.string.phone_number_error));
        } else if (money <= 0) {
            ToastShow(getString(R.string.set_money_error));
        } else {
            // This is a final copy because money is reassigned inside the try, and the anonymous
            // listener below can only capture effectively final locals.
            final int moneyCount = money;
            AlertDialog myDialog = new AlertDialog.Builder(mContext)
                    .setTitle(R.string.spend_dialog_title)
                    .setMessage(getString(R.string.set_money_message, phone, money))
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both onFailure and onSuccess hide this progress indicator, so every
                            // finished request clears it.
                            showProgress(null);
                            // Example: phone 13800000000 and amount 50 give ROOT_URL +
                            // "api/money/charge?phone=13800000000&money=50&token=…&client_id=…&shop_id=…".
                            // shop_id is 0 when no shop has been stored.
                            String url = String.format("%s%s?phone=%s&money=%d&token=%s&client_id=%s&shop_id=%d",
                                    API.ROOT_URL, API.SET_MONEY_URL, phone, moneyCount, MyApplication.mLoginManager.getToken(),
                                    MyApplication.mLoginManager.getClientId(), MyApplication.mLoginManager.getShopId());
                            new AsyncHttpClient().get(url, new AsyncHttpResponseHandler() {
                                @Override
                                public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
                                    hideProgress();
                                }

                                @Override
                                public void onSuccess(int stateCode, Header[] header, byte[] data) {
                                    hideProgress();
                                    // Only HTTP 200 is parsed. Any other success code ends with
                                    // the progress hidden and no message.
                                    if (stateCode == 200) {
                                        JSONObject object = API.stringToJSONObject(new String(data));
                                        try {
                                            // A reply that did not parse, or one with no "result"
                                            // key, lands in the empty catch below and shows no
                                            // toast.
                                            String result = object.getString("result");
                                            if (result.equalsIgnoreCase("true")) {
                                                ToastShow(getString(R.string.set_money_success));
                                                // goBack runs first, and the broadcast is sent after
                                                // it.
                                                goBack();

                                                Intent intent = new Intent();
                                                intent.setAction("ReloadInfo");
                                                JSONObject dataObj = new JSONObject();
                                                dataObj.put("phone", phone);
                                                dataObj.put("type", "money");
                                                intent.putExtra("data", dataObj.toString());
                                                sendBroadcast(intent);
                                            } else {
                                                ToastShow(getString(R.string.set_money_failed));
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            });
                        }
                    })
                    .create();
            // Clears the flags that stop the dialog window from taking focus and from working with
            // the input method. It also asks for the soft keyboard to be visible with it.
            myDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            myDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            myDialog.show();
        }
    }

    /**
     * Hides the soft keyboard for the windows of both input fields, using the inherited imManager.
     */
    @Override
    protected void hideKeyboard() {
        imManager.hideSoftInputFromWindow(phoneEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        imManager.hideSoftInputFromWindow(moneyEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

}
