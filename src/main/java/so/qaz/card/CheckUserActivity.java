/*
 * Shows one member's details (phone, group, validity dates and balance) with their card list, and
 * starts the actions taken on that member. onCreate fills the header from the "vipInfo" JSON
 * extra, and onResume fetches the card list whenever MyApplication.reloadUserCardList is set.
 * Tapping a card opens CheckCardActivity. The validate and spend buttons open CheckPhoneActivity
 * with type 1 or type 2 data and a listener; the spend listener calls the spend endpoint only
 * after the phone check succeeds. A "ReloadInfo" broadcast for the same phone refreshes either the
 * card list or the member info, and reloadVipInfo replaces vipInfo with the first record the
 * server returns.
 */
package so.qaz.card;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.qaz.card.util.API;
import so.qaz.card.util.UnScrollableListView;

public class CheckUserActivity extends BaseActivity {
    private TextView userPhoneText = null;
    private TextView userGroupText = null;
    private TextView userDateText = null;
    private TextView userMoneyText = null;
    private UnScrollableListView cardList = null;
    private CardAdapter cardAdapter = null;
    /**
     * The last card array received from the server, handed to the adapter as its items.
     */
    private JSONArray cardArray = null;

    /**
     * The current member record. Its "phone" value keys every request and the broadcast match, and
     * reloadVipInfo swaps in a fresh record.
     */
    private JSONObject vipInfo = null;
    private BroadcastReceiver myReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_user);

        vipInfo = API.stringToJSONObject(getIntent().getStringExtra("vipInfo"));

        initWithTitle(R.mipmap.back, getString(R.string.check_user_title), 0);

        userPhoneText = (TextView) findViewById(R.id.phone);
        userGroupText = (TextView) findViewById(R.id.group);
        userDateText = (TextView) findViewById(R.id.date);
        userMoneyText = (TextView) findViewById(R.id.money);
        cardList = (UnScrollableListView) findViewById(R.id.card_list);

        cardAdapter = new CardAdapter(mContext, 0);
        cardList.setAdapter(cardAdapter);
        cardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter item is cast to a JSONObject; a null item makes the tap do nothing.
                JSONObject cardInfo = (JSONObject) cardAdapter.getItem(position);

                if (cardInfo != null) {
                    try {
                        // The card opens in CheckCardActivity with the member's phone and the
                        // card's JSON passed as strings.
                        Intent intent = new Intent(mContext, CheckCardActivity.class);
                        intent.putExtra("phone", vipInfo.getString("phone"));
                        intent.putExtra("cardInfo", cardInfo.toString());
                        mGroup.startSubActivity("CheckCard", intent);
                    } catch (JSONException e) {
                    }
                }
            }
        });

        // Acts only when the broadcast's "phone" equals this member's phone, ignoring case. Type
        // "card" reloads the cards and any other type reloads the member info. A missing key
        // throws JSONException and the broadcast is ignored.
        myReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                JSONObject dataObj = API.stringToJSONObject(intent.getStringExtra("data"));

                try {
                    if (dataObj.getString("phone").equalsIgnoreCase(vipInfo.getString("phone"))) {
                        if (dataObj.getString("type").equalsIgnoreCase("card"))
                            loadUserCardList();
                        else
                            reloadVipInfo();
                    }
                } catch (JSONException e) {}
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ReloadInfo");

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // this screen.
        registerReceiver(myReceiver, intentFilter);

        // Setting the flag before the first onResume makes that resume fetch the card list.
        // loadUserCardList clears it only after a successful response.
        MyApplication.reloadUserCardList = true;

        try {
            userPhoneText.setText(vipInfo.getString("phone"));
            userGroupText.setText(vipInfo.getString("group_title"));
            // Only the first ten characters of each timestamp are shown, which for a value of the
            // form YYYY-MM-DD hh:mm:ss is the date part.
            userDateText.setText(getString(R.string.card_date,
                    vipInfo.getString("started_at").substring(0, 10),
                    vipInfo.getString("ended_at").substring(0, 10)));
            // The balance is read as an int and shown as a plain decimal number.
            userMoneyText.setText(String.format("%d", vipInfo.getInt("money")));
        } catch (JSONException e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(myReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollview);
        // Scrolls back to the top each time the screen resumes, including on return from a
        // sub-screen.
        scrollView.smoothScrollTo(0, 0);

        // The card list is refetched only while the flag is set, so ordinary resumes reuse the
        // current list.
        if (MyApplication.reloadUserCardList) {
            loadUserCardList();
        }
    }

    public void validateButtonClicked(View view) {
        try {
            Intent intent = new Intent(mContext, CheckPhoneActivity.class);
            // CheckPhoneActivity calls this only after the code is accepted, and then shows the
            // success message.
            intent.putExtra("listener", new ActivityParameter(new CheckPhoneActivity.OnPhoneCheckListener() {
                @Override
                public void onComplete(boolean result) {
                    if (result) {
                        ToastShow(getString(result ? R.string.vip_check_success : R.string.vip_check_failed));
                    }
                }
            }));
            intent.putExtra("phone", vipInfo.getString("phone"));
            // Type 1 makes CheckPhoneActivity use the group endpoints, sending the member's "id"
            // as group_id.
            JSONObject dataObj = new JSONObject();
            dataObj.put("type", 1);
            dataObj.put("id", vipInfo.getInt("id"));
            intent.putExtra("data", dataObj.toString());
            mGroup.startSubActivity("CheckPhone", intent);
        } catch (JSONException e) {}
    }

    public void spendMoneyButtonClicked(View view) {
        View textEntryView = LayoutInflater.from(mContext).inflate(R.layout.dialog_edit_one, null);

        EditText content = (EditText) textEntryView.findViewById(R.id.edit_one);
        content.setHint(getString(R.string.spend_dialog_hint));
        // The numeric input type limits the keyboard to digits, but the value is still parsed
        // defensively below.
        content.setInputType(InputType.TYPE_CLASS_NUMBER);

        AlertDialog myDialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.spend_dialog_title)
                .setView(textEntryView)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The EditText is looked up again through the dialog window because the
                        // listener has no reference to the inflated view.
                        EditText titleEditText = (EditText) ((AlertDialog) dialog)
                                .getWindow().findViewById(R.id.edit_one);

                        imManager.hideSoftInputFromWindow(titleEditText.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);

                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EditText titleEditText = (EditText) ((AlertDialog) dialog)
                                .getWindow().findViewById(R.id.edit_one);

                        imManager.hideSoftInputFromWindow(titleEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                        // An empty, non-numeric or out-of-int-range entry leaves spend at 0, which
                        // the range check below rejects.
                        int spend = 0;
                        try {
                            spend = Integer.parseInt(titleEditText.getText().toString());
                        } catch (Exception e) {
                        }

                        // Copied into a final local so the nested listener and request handler can
                        // capture it.
                        final int spendCount = spend;

                        try {
                            // Amounts from 1 up to the current balance are accepted. With money
                            // 50, an entry of 30 passes, while 0 or 60 shows the not-available
                            // message.
                            if ((spendCount > 0) && (spendCount <= vipInfo.getInt("money"))) {
                                Intent intent = new Intent(mContext, CheckPhoneActivity.class);
                                intent.putExtra("listener", new ActivityParameter(new CheckPhoneActivity.OnPhoneCheckListener() {
                                    @Override
                                    public void onComplete(boolean result) {
                                        // Money is spent only after the SMS check succeeds, so the
                                        // spend request is sent from this callback rather than
                                        // from the dialog button.
                                        if (result) {
                                            try {
                                                showProgress(null);

                                                String api = String.format("%s%s?phone=%s&money=%d&token=%s&client_id=%s&shop_id=%d",
                                                        API.ROOT_URL,
                                                        API.SPEND_MONEY_URL,
                                                        vipInfo.getString("phone"),
                                                        spendCount,
                                                        MyApplication.mLoginManager.getToken(),
                                                        MyApplication.mLoginManager.getClientId(),
                                                        MyApplication.mLoginManager.getShopId());

                                                AsyncHttpClient mHttpClient = new AsyncHttpClient();
                                                mHttpClient.get(api, new AsyncHttpResponseHandler() {
                                                    @Override
                                                    public void onSuccess(int stateCode, Header[] header, byte[] data) {
                                                        if ((stateCode == 200)) {
                                                            JSONObject retObject = API.stringToJSONObject(new String(data));

                                                            try {
                                                                if (retObject.getString("result").equalsIgnoreCase("true")) {
                                                                    ToastShow(getString(R.string.spend_money_success));

                                                                    // reloadVipInfo shows and hides its own progress
                                                                    reloadVipInfo();
                                                                    return;
                                                                } else {
                                                                    ToastShow(getString(R.string.spend_money_failed));
                                                                }
                                                            } catch (Exception e) {
                                                            }
                                                        }

                                                        // Reached on a non-200 status, a false result or a
                                                        // parse error, so the progress shown before the
                                                        // request is closed here.
                                                        hideProgress();
                                                    }
                                                    @Override
                                                    public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
                                                        hideProgress();
                                                    }
                                                });
                                            } catch (JSONException e) {
                                            }
                                        }
                                    }
                                }));
                                intent.putExtra("phone", vipInfo.getString("phone"));
                                JSONObject dataObj = new JSONObject();
                                // Type 2 with "count" set to the amount makes CheckPhoneActivity
                                // request the code through the money endpoint.
                                dataObj.put("type", 2);
                                dataObj.put("count", spendCount);
                                intent.putExtra("data", dataObj.toString());
                                mGroup.startSubActivity("CheckPhone", intent);
                            } else {
                                ToastShow(getString(R.string.money_count_inavailable));
                            }
                        } catch (JSONException e) {
                        }
                    }
                })
                .create();

        // Clearing these flags lets the dialog's EditText take focus and bring up the soft
        // keyboard. The input mode below then shows the keyboard as soon as the dialog opens.
        myDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        myDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        myDialog.show();
    }

    /**
     * Fetches the member's cards by phone and hands the "result" array to the adapter. The reload
     * flag is cleared only when API.dueWithResponse returns true, so a failed load is tried again
     * on the next resume.
     */
    private void loadUserCardList() {
        try {
            String userPhone = vipInfo.getString("phone");

            showProgress(null);

            String api = String.format("%s%s?phone=%s&token=%s&client_id=%s&shop_id=%d",
                    API.ROOT_URL,
                    API.USER_CARD_LIST_URL,
                    userPhone,
                    MyApplication.mLoginManager.getToken(),
                    MyApplication.mLoginManager.getClientId(),
                    MyApplication.mLoginManager.getShopId());

            AsyncHttpClient mHttpClient = new AsyncHttpClient();
            mHttpClient.get(api, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int stateCode, Header[] header, byte[] data) {
                    hideProgress();

                    if ((stateCode == 200)) {
                        JSONObject retObject = API.stringToJSONObject(new String(data));

                        try {
                            if (API.dueWithResponse(mContext, retObject)) {
                                cardArray = retObject.getJSONArray("result");

                                cardAdapter.setItems(cardArray);
                                cardAdapter.notifyDataSetChanged();

                                MyApplication.reloadUserCardList = false;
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

    private void reloadVipInfo() {
        try {
            String userPhone = vipInfo.getString("phone");

            showProgress(null);

            // VIP_INFO_URL is itself a format string that receives the phone; the token, client id
            // and shop id are then appended as the query.
            String api = String.format("%s%s?token=%s&client_id=%s&shop_id=%d",
                    API.ROOT_URL,
                    String.format(API.VIP_INFO_URL, userPhone),
                    MyApplication.mLoginManager.getToken(),
                    MyApplication.mLoginManager.getClientId(),
                    MyApplication.mLoginManager.getShopId());

            AsyncHttpClient mHttpClient = new AsyncHttpClient();
            mHttpClient.get(api, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int stateCode, Header[] header, byte[] data) {
                    hideProgress();

                    if ((stateCode == 200)) {
                        JSONObject retObject = API.stringToJSONObject(new String(data));

                        try {
                            if (API.dueWithResponse(mContext, retObject)) {
                                JSONArray groupArray = retObject.getJSONArray("result");

                                // Only the first record of "result" is used. An empty array leaves
                                // the current vipInfo and labels unchanged.
                                if (groupArray != null && groupArray.length() > 0) {
                                    vipInfo = groupArray.getJSONObject(0);
                                    userPhoneText.setText(vipInfo.getString("phone"));
                                    userGroupText.setText(vipInfo.getString("group_title"));
                                    userDateText.setText(getString(R.string.card_date,
                                            vipInfo.getString("started_at").substring(0, 10),
                                            vipInfo.getString("ended_at").substring(0, 10)));
                                    userMoneyText.setText(String.format("%d", vipInfo.getInt("money")));
                                }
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
}
