/*
 * Lists the shops of the logged-in client and lets the user choose one in which they hold a role.
 * loadShopList fetches the list once when the screen is created and stores the JSON array in
 * shopArray, then notifies ShopAdapter. The adapter reads that same field for its row count, items
 * and row views. Tapping a shop whose admin, checker or sender flag equals 1 saves its id through
 * the login manager and replaces this screen with MainActivity. Other shops are drawn in the
 * detail colour and ignore taps. The title bar's right button asks for confirmation, logs out and
 * opens LoginActivity.
 */
package so.qaz.card;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.qaz.card.util.API;

public class ShopListActivity extends BaseActivity {

    private ListView shopList = null;
    private ShopAdapter shopAdapter = null;
    /**
     * Stays null until the first successful load. While it is null the adapter reports zero rows.
     */
    private JSONArray shopArray = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_list);

        initWithTitle(0, getString(R.string.shop_list_title), R.mipmap.logout);

        shopList = (ListView) findViewById(R.id.shop_list);
        shopAdapter = new ShopAdapter(mContext);
        shopList.setAdapter(shopAdapter);

        shopList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns null for a position it cannot read, so such taps do nothing.
                JSONObject obj = (JSONObject) shopAdapter.getItem(position);
                if (obj != null) {
                    try {
                        // The || short-circuits, so once admin is 1 the other flags are not read.
                        // A flag that is missing when read throws JSONException, and the tap is
                        // dropped.
                        boolean auth = ((obj.getInt("admin") == 1)
                                || (obj.getInt("checker") == 1)
                                || (obj.getInt("sender") == 1));
                        if (auth) {
                            // The chosen shop is written to shared preferences before MainActivity
                            // starts. Requests that read getShopId from then on use this id.
                            MyApplication.mLoginManager.setShopId(obj.getInt("id"));
                            Intent intent = new Intent(mContext, MainActivity.class);
                            startActivity(intent);
                            // finish removes this screen from the back stack once MainActivity is
                            // started.
                            finish();
                        }
                    } catch (JSONException e) {
                    }
                }
            }
        });

        // The list is fetched only here. onResume does not reload it.
        loadShopList();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void rightButtonClicked(View v) {
        hideKeyboard();
        Dialog alertDialog = new AlertDialog.Builder(mContext).
                setIcon(R.mipmap.warning).
                setTitle(R.string.logout_confirm).
                setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                // doLogout clears the in-memory user data and the stored password
                                // and shop id, so getShopId returns 0 afterwards.
                                MyApplication.mLoginManager.doLogout();
                                Intent intent = new Intent(mContext, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }).
                setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).
                create();
        alertDialog.show();
    }

    private void loadShopList() {
        // Example: with client id 7, SHOP_LIST_URL becomes "api/clients/7/shops", and the request
        // is ROOT_URL + "api/clients/7/shops?token=<token>".
        String url = String.format("%s%s?token=%s", API.ROOT_URL,
                String.format(API.SHOP_LIST_URL, MyApplication.mLoginManager.getClientId()), MyApplication.mLoginManager.getToken());
        new AsyncHttpClient().get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
            }

            @Override
            public void onSuccess(int stateCode, Header[] header, byte[] data) {
                if (stateCode == 200) {
                    JSONObject retObj = API.stringToJSONObject(new String(data));
                    try {
                        // When the status is not success, dueWithResponse toasts the server's
                        // error text and shopArray keeps its old value.
                        if (API.dueWithResponse(mContext, retObj)) {
                            // The whole array is replaced, and notifyDataSetChanged makes the
                            // ListView ask for the count and rows again.
                            shopArray = retObj.getJSONArray("result");
                            shopAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * Holds no data of its own and reads the outer shopArray on every call. Replacing that field
     * and calling notifyDataSetChanged is therefore enough to refresh the list.
     */
    public class ShopAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public ShopAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return (shopArray != null) ? shopArray.length() : 0;
        }

        @Override
        public Object getItem(int position) {
            JSONObject object = null;
            // A position past the end of the array, or an entry that is not an object, throws
            // JSONException and yields null.
            try {
                if (shopArray != null) {
                    object = shopArray.getJSONObject(position);
                }
            } catch (JSONException e) {
            }
            return object;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, because the adapter keeps no stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            InnerItem item;
            // A new row inflates the layout once and caches its four views in an InnerItem tag. A
            // recycled row reuses that cached InnerItem instead of calling findViewById again.
            if (convertView == null) {
                item = new InnerItem();
                convertView = mInflater.inflate(R.layout.layout_shop_item, null);
                item.shopTitle = (TextView) convertView.findViewById(R.id.title);
                item.shopAddress = (TextView) convertView.findViewById(R.id.address);
                item.shopPhone = (TextView) convertView.findViewById(R.id.phone);
                item.stateCheck = (ImageView) convertView.findViewById(R.id.check);

                convertView.setTag(item);
            } else {
                item = (InnerItem) convertView.getTag();
            }

            JSONObject obj = (JSONObject) getItem(position);
            if (obj != null) {
                try {
                    item.shopTitle.setText(obj.getString("title"));
                    item.shopAddress.setText(getString(R.string.shop_item_address, obj.getString("address")));
                    item.shopPhone.setText(getString(R.string.shop_item_phone, obj.getString("phone")));
                    boolean auth = ((obj.getInt("admin") == 1)
                            || (obj.getInt("checker") == 1)
                            || (obj.getInt("sender") == 1));
                    // Both branches set all colours and the icon, because a recycled row would
                    // otherwise keep the look of the shop it showed before.
                    if (auth) {
                        item.shopTitle.setTextColor(getResources().getColor(R.color.colorTitle));
                        item.shopAddress.setTextColor(getResources().getColor(R.color.colorTitle));
                        item.shopPhone.setTextColor(getResources().getColor(R.color.colorTitle));
                        // The checked icon marks the shop whose id equals the stored shop id.
                        // Other selectable shops show the enabled empty box.
                        item.stateCheck.setImageResource((obj.getInt("id") == MyApplication.mLoginManager.getShopId()) ? R.mipmap.check : R.mipmap.uncheck_enable);
                    } else {
                        item.shopTitle.setTextColor(getResources().getColor(R.color.colorDetail));
                        item.shopAddress.setTextColor(getResources().getColor(R.color.colorDetail));
                        item.shopPhone.setTextColor(getResources().getColor(R.color.colorDetail));
                        item.stateCheck.setImageResource(R.mipmap.uncheck_disable);
                    }
                } catch (JSONException e) {
                }
            }
            return convertView;
        }

        /**
         * The view holder kept in each row's tag.
         */
        public final class InnerItem {
            public TextView shopTitle;
            public TextView shopAddress;
            public TextView shopPhone;
            public ImageView stateCheck;
        }
    }

}
