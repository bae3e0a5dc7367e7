/*
 * Holds the logged-in user's data in memory and keeps the login fields and the chosen shop in the
 * app's shared preferences. doLogin POSTs phone, password and client id to the login endpoint. A
 * 201 reply with a success status becomes userInfo, with clientId added, and is passed to the
 * listener, and the credentials are saved. Every other outcome passes null. getToken, getClientId
 * and getAuthority read userInfo, falling back to an empty string or false before login and after
 * doLogout. The shop id is kept only in preferences and defaults to 0.
 */
package so.qaz.card.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import so.qaz.card.MyApplication;

public class LoginManager {

    private Context mContext = null;

    /**
     * Null until a successful login, and set back to null by doLogout.
     */
    private JSONObject userInfo = null;

    public LoginManager(Context c) {
        mContext = c;
    }

    public void doLogin(final String phone, final String password, final String clientId, final Context context, final LoginListener listener) {
        RequestParams params = new RequestParams();
        params.put("phone", phone);
        params.put("password", password);
        params.put("client_id", clientId);
        String url = String.format("%s%s", API.ROOT_URL, API.LOGIN_URL);
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
                if (listener != null) {
                    listener.loginComplete(null);
                }
            }

            @Override
            public void onSuccess(int stateCode, Header[] header, byte[] data) {
                // Only HTTP 201 counts. Any other success code falls through to the null callback
                // at the end.
                if (stateCode == 201) {
                    JSONObject retObj = API.stringToJSONObject(new String(data));
                    try {
                        if (API.dueWithResponse(context, retObj)) {
                            userInfo = retObj.getJSONObject("result");
                            // getClientId reads the client id from this object.
                            userInfo.put("clientId", clientId);
                            if (listener != null) {
                                // The listener runs before preferences are written. The return
                                // below skips the null callback.
                                listener.loginComplete(userInfo);
                            }
                            SharedPreferences.Editor editor = MyApplication.mSharedPreferences.edit();
                            editor.putString("phone", phone);
                            editor.putString("clientId", clientId);
                            editor.putString("password", password);
                            editor.commit();
                            return;
                        }
                    } catch (Exception e) {

                    }
                }
                if (listener != null) {
                    listener.loginComplete(null);
                }
            }
        });
    }

    /**
     * The phone and clientId stay stored; only the password and shop id are removed.
     */
    public void doLogout() {
        userInfo = null;
        SharedPreferences.Editor editor = MyApplication.mSharedPreferences.edit();
        editor.remove("password");
        editor.remove("shopId");
        editor.commit();
    }

    public String getToken() {
        String token = "";
        try {
            token = (userInfo != null) ? userInfo.getString("remember_token") : "";
        } catch (JSONException e) {
        }
        return token;
    }

    public String getClientId() {
        String clientId = "";
        try {
            clientId = (userInfo != null) ? userInfo.getString("clientId") : "";
        } catch (JSONException e) {
        }
        return clientId;
    }

    /**
     * type names a key in the login result. A missing key, or one that cannot be read as a
     * boolean, gives false.
     */
    public boolean getAuthority(final String type) {
        boolean b = false;
        try {
            b = (userInfo != null) ? userInfo.getBoolean(type) : false;
        } catch (JSONException e) {
        }
        return b;
    }

    public void setShopId(int id) {
        SharedPreferences.Editor editor = MyApplication.mSharedPreferences.edit();
        editor.putInt("shopId", id);
        editor.commit();
    }

    /**
     * Reads the id saved by setShopId, or 0 when none has been saved since the last logout.
     */
    public int getShopId() {
        return MyApplication.mSharedPreferences.getInt("shopId", 0);
    }

    public static interface LoginListener {
        public void loginComplete(final JSONObject userInfo);
    }

}
