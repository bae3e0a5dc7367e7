/*
 * Signs a staff user in with client id, phone and password, then routes them to the main screen or
 * to the shop picker. onCreate pre-fills the three fields from MyApplication.mSharedPreferences
 * and logs in at once when all three are non-empty. loginButtonClicked checks the fields in order
 * (client id, then phone, then password) and shows only the first failure. It then calls the login
 * manager; a non-null user info opens MainActivity when the shop id is above 0, or
 * ShopListActivity otherwise, and finishes this screen.
 */
package so.qaz.card;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.json.JSONObject;

import so.qaz.card.util.API;
import so.qaz.card.util.LoginManager;

public class LoginActivity extends BaseActivity {
    private EditText companyIdEdit = null;
    private EditText phoneEdit = null;
    private EditText passwordEdit = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        companyIdEdit = (EditText) findViewById(R.id.company_id_edit);
        phoneEdit = (EditText) findViewById(R.id.phone_edit);
        passwordEdit = (EditText) findViewById(R.id.password_edit);

        // Missing keys default to empty strings, so any one absent value keeps the screen waiting
        // for manual input.
        String phone = MyApplication.mSharedPreferences.getString("phone", "");
        String clientId = MyApplication.mSharedPreferences.getString("clientId", "");
        String password = MyApplication.mSharedPreferences.getString("password", "");
        phoneEdit.setText(phone);
        companyIdEdit.setText(clientId);
        passwordEdit.setText(password);

        // Log in automatically when stored credentials are complete
        if ((phone.length() > 0) && (clientId.length() > 0) && (password.length() > 0))
            loginButtonClicked(null);
    }

    @Override
    protected void hideKeyboard() {
        // The keyboard is hidden for all three fields because any of them may hold focus.
        imManager.hideSoftInputFromWindow(companyIdEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        imManager.hideSoftInputFromWindow(phoneEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        imManager.hideSoftInputFromWindow(passwordEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void loginButtonClicked(View view) {
        hideKeyboard();

        String phone = phoneEdit.getText().toString();
        String clientId = companyIdEdit.getText().toString();
        String password = passwordEdit.getText().toString();

        if (clientId.length() == 0) {
            ToastShow(getString(R.string.client_id_inavailable));
        } else if (!API.checkPhoneNumber(phone)) {
            ToastShow(getString(R.string.phone_inavailable));
        } else if (!API.checkPasswordAvailable(password)) {
            ToastShow(getString(R.string.password_inavailable));
        } else {
            showProgress(getString(R.string.doing_login));
            MyApplication.mLoginManager.doLogin(phone, password, clientId, mContext, new LoginManager.LoginListener() {
                @Override
                public void loginComplete(JSONObject userInfo) {
                    hideProgress();

                    // A null user info leaves the login screen open, with the progress already
                    // hidden.
                    if (userInfo != null) {
                        // A shop id of 0 or below means no shop is selected yet, so the user must
                        // pick one first.
                        if (MyApplication.mLoginManager.getShopId() > 0) {
                            Intent intent = new Intent(mContext, MainActivity.class);

                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent(mContext, ShopListActivity.class);

                            startActivity(intent);
                            finish();
                        }
                    }
                }
            });
        }
    }

    public void forgetPasswordButtonClicked(View view) {
        hideKeyboard();

        Intent intent = new Intent(mContext, ChangePasswordActivity.class);
        // The typed phone is passed along so the password screen can start with it.
        intent.putExtra("phone", phoneEdit.getText().toString());
        startActivity(intent);
    }
}
