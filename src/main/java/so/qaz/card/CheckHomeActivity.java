/*
 * Entry screen for checking. A user with the "checker" authority types or scans a number, and it
 * is routed by its format to a VIP lookup (phone) or a card lookup (card number). A non-empty
 * lookup result opens `CheckUserActivity` or `CheckCardActivity` as a sub-activity through
 * `mGroup`. Scanning starts `CameraScannerActivity` with request code 0. `onActivityResult` puts
 * the scanned text into the field and calls `submitButtonClicked`, so typed and scanned numbers
 * take the same path.
 */
package so.qaz.card;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import so.qaz.card.util.API;

public class CheckHomeActivity extends BaseActivity {

	private EditText numberEdit = null;

	/**
	 * Holds the latest card lookup result, which is used only to build the intent for
	 * `CheckCardActivity`.
	 */
	private JSONObject cardInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_check_home);

		initWithTitle(R.mipmap.shop, getString(R.string.check_home_title), 0);

		numberEdit = (EditText) findViewById(R.id.check_number);

		// Both views read the same authority flag, so exactly one of the check form and the
		// no-authority notice is visible.
		findViewById(R.id.check_layout).setVisibility(MyApplication.mLoginManager.getAuthority("checker") ? View.VISIBLE : View.GONE);
		findViewById(R.id.no_authority).setVisibility(MyApplication.mLoginManager.getAuthority("checker") ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void hideKeyboard() {
		imManager.hideSoftInputFromWindow(numberEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public void submitButtonClicked(View v) {
		hideKeyboard();

		String number = numberEdit.getText().toString();
		// The phone test runs first, so input matching both patterns goes to the VIP lookup.
		if (API.checkPhoneNumber(number)) {
			getVipInfo(number);
		} else if (API.checkCardNumber(number)) {
			getCardInfo(number);
		} else {
			ToastShow(getString(R.string.check_number_inavailable));
		}
	}

	public void scanButtonClicked(View v) {
		hideKeyboard();

		// Request code 0 is the case `onActivityResult` handles.
		Intent intent = new Intent(mContext, CameraScannerActivity.class);
		((Activity) mContext).startActivityForResult(intent, 0);
	}

	@Override
	public void leftButtonClicked(View v) {
		hideKeyboard();

		// Switches to the shop list and finishes this screen rather than stacking it.
		Intent intent = new Intent(mContext, ShopListActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 0:
			// A null `data` is ignored. Otherwise `result` is read before `resultCode` is checked,
			// and a non-OK code shows the invalid-QR toast.
			if (data != null) {
				String result = data.getExtras().getString("result");
				if (resultCode == Activity.RESULT_OK) {
					numberEdit.setText(result);
					// Passing null is fine because `submitButtonClicked` never reads its view.
					submitButtonClicked(null);
				} else {
					ToastShow(getString(R.string.qr_code_inavailable));
				}
			}
			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void getCardInfo(final String code) {
		showProgress(null);
		String url = String.format("%s%s?token=%s&client_id=%s&shop_id=%d", API.ROOT_URL, String.format(API.CARD_INFO_URL, code), MyApplication.mLoginManager.getToken(), MyApplication.mLoginManager.getClientId(), MyApplication.mLoginManager.getShopId());
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				hideProgress();
			}

			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				hideProgress();
				if (stateCode == 200) {
					JSONObject retObj = API.stringToJSONObject(new String(data));
					try {
						if (API.dueWithResponse(mContext, retObj)) {
							// `getJSONObject` throws if `result` is not an object, and the catch
							// below swallows that. An empty object shows the no-card toast.
							cardInfo = retObj.getJSONObject("result");
							if (cardInfo != null && cardInfo.length() > 0) {
								Intent intent = new Intent(mContext, CheckCardActivity.class);
								// Passes no phone extra, so `CheckCardActivity` runs in
								// card-number mode with the same `code` that passed
								// `checkCardNumber` here.
								intent.putExtra("cardInfo", cardInfo.toString());
								intent.putExtra("code", code);
								mGroup.startSubActivity("CheckCard", intent);
							} else {
								ToastShow(getString(R.string.no_card_info));
							}
						}
					} catch (Exception e) {
					}
				}
			}
		});
	}

	private void getVipInfo(String phone) {
		showProgress(null);
		String url = String.format("%s%s?token=%s&client_id=%s&shop_id=%d", API.ROOT_URL, String.format(API.VIP_INFO_URL, phone), MyApplication.mLoginManager.getToken(), MyApplication.mLoginManager.getClientId(), MyApplication.mLoginManager.getShopId());
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				hideProgress();
			}

			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				hideProgress();
				if (stateCode == 200) {
					JSONObject retObj = API.stringToJSONObject(new String(data));
					try {
						if (API.dueWithResponse(mContext, retObj)) {
							JSONArray groupArray = retObj.getJSONArray("result");
							// Only the first entry of the `result` array is passed on; an empty or
							// missing array shows the no-VIP toast.
							if (groupArray != null && groupArray.length() > 0) {
								Intent intent = new Intent(mContext, CheckUserActivity.class);
								intent.putExtra("vipInfo", groupArray.getJSONObject(0).toString());
								mGroup.startSubActivity("CheckUser", intent);
							} else {
								ToastShow(getString(R.string.no_vip_info));
							}
						}
					} catch (Exception e) {
					}
				}
			}
		});
	}

}
