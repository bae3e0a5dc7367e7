/*
 * Shows one card's details, received as a JSON string, and submits a check for it, in card-number
 * mode or phone mode. The mode comes from the intent extras: card-number mode when `code` passes
 * `API.checkCardNumber`, otherwise phone mode when `phone` passes `API.checkPhoneNumber`.
 * `onCreate` fills the views and then calls `checkCardCheckAble`, which asks the server whether
 * checking is allowed and enables or relabels the button. In phone mode that reply also stores
 * `maxCount`, which `checkButtonClicked` uses to bound the entered count. In phone mode the click
 * first opens `CheckPhoneActivity`, and the check request is sent only when its listener reports
 * true.
 */
package so.qaz.card;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import so.qaz.card.util.API;
import so.qaz.card.util.webImageview.ImageUrlAsyncTask;
import so.qaz.card.util.webImageview.SmartImageView;

public class CheckCardActivity extends BaseActivity {

	private TextView cardIdText = null;
	private SmartImageView cardLogoImage = null;
	private TextView cardNameText = null;
	private TextView cardCountText = null;

	private LinearLayout countLayout = null;
	private EditText countEdit = null;

	private Button checkButton = null;

	private JSONObject cardInfo = null;
	private String userPhone = null;
	private String code = null;

	/**
	 * Set only by the phone-mode checkable reply. Until that reply arrives it stays 0, so any
	 * count entered earlier, for example 1, fails the `checkCount > maxCount` test and gets the
	 * max-count toast.
	 */
	private int maxCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_check_card);

		// When `CheckHomeActivity` opens this screen it sets only `cardInfo` and `code`, so
		// `userPhone` is null there and card-number mode applies.
		cardInfo = API.stringToJSONObject(getIntent().getStringExtra("cardInfo"));
		userPhone = getIntent().getStringExtra("phone");
		code = getIntent().getStringExtra("code");

		initWithTitle(R.mipmap.back, getString(R.string.check_card_title), 0);

		cardIdText = (TextView) findViewById(R.id.card_id);
		cardLogoImage = (SmartImageView) findViewById(R.id.card_logo);
		cardNameText = (TextView) findViewById(R.id.card_name);
		cardCountText = (TextView) findViewById(R.id.card_count);

		countLayout = (LinearLayout) findViewById(R.id.count_input);
		countEdit = (EditText) findViewById(R.id.count_edit);

		checkButton = (Button) findViewById(R.id.check);

		// A missing key or type mismatch stops the rest of this block silently, leaving later
		// views at their layout defaults. `checkCardCheckAble` still runs afterwards.
		try {
			cardIdText.setText(getString(R.string.card_id, cardInfo.getInt("id")));

			String logoPath = cardInfo.getString("cover_url");
			// Relative cover paths are joined to `API.ROOT_URL`: `"/img/a.png"` becomes `ROOT_URL
			// + "/img/a.png"`. Absolute http or https URLs are used unchanged.
			if (logoPath != null && !logoPath.startsWith("http://") && !logoPath.startsWith("https://")) {
				logoPath = String.format("%s%s", API.ROOT_URL, logoPath);
			}
			cardLogoImage.setImageUrl(logoPath, R.mipmap.logo_default, R.mipmap.logo_default,
					new ImageUrlAsyncTask.OnImageLoadedListener() {
						@Override
						public void onImageLoaded(ImageView imageView, Bitmap result) {
						}
					});

			// The title is optional; without it the format gets an empty string.
			cardNameText.setText(
					getString(R.string.card_name, cardInfo.has("title") ? cardInfo.getString("title") : ""));
			cardCountText
					.setText(API.checkCardNumber(code) ? getString(R.string.card_count_one)
							: getString(R.string.card_count, cardInfo.getInt("member_cards_count")));

			// The count input is hidden in card-number mode because that request carries no count.
			countLayout.setVisibility(API.checkCardNumber(code) ? View.GONE : View.VISIBLE);
		} catch (Exception e) {
		}

		checkCardCheckAble();
	}

	/**
	 * Uses the same mode precedence as `checkCardCheckAble`: a valid `code` wins even when
	 * `userPhone` is also valid.
	 */
	public void checkButtonClicked(View v) {
		hideKeyboard();

		if (API.checkCardNumber(code)) {
			showProgress(null);
			// `code` is formatted into `CHECK_CARD_URL`. The token, client id and shop id from the
			// login manager are appended as query parameters.
			String url = String.format("%s%s?token=%s&client_id=%s&shop_id=%d", API.ROOT_URL, String.format(API.CHECK_CARD_URL, code), MyApplication.mLoginManager.getToken(), MyApplication.mLoginManager.getClientId(), MyApplication.mLoginManager.getShopId());
			AsyncHttpClient client = new AsyncHttpClient();
			client.get(url, new AsyncHttpResponseHandler() {
	
				@Override
				public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
					// A failed request only clears the progress indicator and shows no message.
					hideProgress();
				}
	
				@Override
				public void onSuccess(int stateCode, Header[] header, byte[] data) {
					hideProgress();
					// Non-200 replies, and any exception while reading the JSON, are ignored
					// without feedback.
					if (stateCode == 200) {
						JSONObject retObj = API.stringToJSONObject(new String(data));
						try {
							if (API.dueWithResponse(mContext, retObj)) {
								// Success means the `result` string equals "true", ignoring case;
								// any other value shows the failure toast.
								if (retObj.getString("result").equalsIgnoreCase("true")) {
									ToastShow(getString(R.string.card_check_success));
									goBack();
								} else {
									ToastShow(getString(R.string.card_check_failed));
								}
							}
						} catch (Exception e) {
						}
					}
				}
			});
		} else if (API.checkPhoneNumber(userPhone)) {
			int parsedCount;
			try {
				// Empty or non-numeric input becomes 0, which the next test rejects.
				parsedCount = Integer.parseInt(countEdit.getText().toString());
			} catch (NumberFormatException e) {
				parsedCount = 0;
			}
			// This is a final copy so the anonymous listener below can capture it.
			final int checkCount = parsedCount;
			if (checkCount <= 0) {
				ToastShow(getString(R.string.check_count_inavailable));
			} else if (checkCount > maxCount) {
				ToastShow(getString(R.string.max_check_count, maxCount));
			} else {
				Intent intent = new Intent(mContext, CheckPhoneActivity.class);
				// The listener is wrapped in `ActivityParameter` so it can travel as an intent
				// extra. The check request is made only when `onComplete` receives true.
				intent.putExtra("listener", new ActivityParameter(new CheckPhoneActivity.OnPhoneCheckListener() {
					
					@Override
					public void onComplete(boolean result) {
						if (result) {
							try {
								showProgress(null);
								// Sends the card id from `cardInfo`, the phone and the validated
								// count `checkCount`.
								String url = String.format("%s%s?phone=%s&number=%d&token=%s&client_id=%s&shop_id=%d", API.ROOT_URL, String.format(API.CHECK_USER_CARD_URL, cardInfo.getInt("id")), userPhone, checkCount, MyApplication.mLoginManager.getToken(), MyApplication.mLoginManager.getClientId(), MyApplication.mLoginManager.getShopId());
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
													int checkedCount;
													try {
														// Here `result` is read as an integer. A missing or
														// non-integer value counts as 0, so it takes the
														// failure branch.
														checkedCount = retObj.getInt("result");
													} catch (Exception e) {
														checkedCount = 0;
													}
													if (checkedCount > 0) {
														// Only the phone-mode success path raises this flag.
														MyApplication.reloadUserCardList = true;
														ToastShow(getString(R.string.card_check_success));
														goBack();
													} else {
														ToastShow(getString(R.string.card_check_failed));
													}
												}
											} catch (Exception e) {
											}
										}
									}
								});
							} catch (Exception e) {
							}
						}
					}
				}));
				intent.putExtra("phone", userPhone);
				try {
					JSONObject dataObj = new JSONObject();
					// Payload handed to `CheckPhoneActivity`: type value 3, the card id and the
					// requested count.
					dataObj.put("type", 3);
					dataObj.put("id", cardInfo.getInt("id"));
					dataObj.put("count", checkCount);
					intent.putExtra("data", dataObj.toString());
				} catch (JSONException e) {
				}
				// Opened as a sub-activity through `mGroup` under the key "CheckPhone".
				mGroup.startSubActivity("CheckPhone", intent);
			}
		}
	}

	@Override
	protected void hideKeyboard() {
		imManager.hideSoftInputFromWindow(countEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	// Asks the server whether the card can be checked and updates the check button accordingly.
	private void checkCardCheckAble() {
		if (API.checkCardNumber(code)) {
			showProgress(null);
			String url = String.format("%s%s?token=%s&client_id=%s&shop_id=%d", API.ROOT_URL, String.format(API.CHECK_CARD_CHECKABLE_URL, code), MyApplication.mLoginManager.getToken(), MyApplication.mLoginManager.getClientId(), MyApplication.mLoginManager.getShopId());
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
								String retStr = retObj.getString("result");
								// The button is enabled only for "true", ignoring case. Otherwise
								// its label is the server's `result` text, or the generic
								// uncheckable string when that text is empty. For example, a
								// result of "false" leaves the button disabled and labelled
								// "false".
								checkButton.setEnabled(retStr.equalsIgnoreCase("true"));
								checkButton.setText(checkButton.isEnabled() ? getString(R.string.check) : retStr.length() > 0 ? retStr : getString(R.string.uncheckable));
							}
						} catch (Exception e) {
						}
					}
				}
			});
		} else if (API.checkPhoneNumber(userPhone)) {
			// The outer try covers reading the card id from `cardInfo` while the URL is built.
			try {
				showProgress(null);
				String url = String.format("%s%s?phone=%s&token=%s&client_id=%s&shop_id=%d", API.ROOT_URL, String.format(API.CHECK_USER_CARD_CHECKABLE_URL, cardInfo.getInt("id")), userPhone, MyApplication.mLoginManager.getToken(), MyApplication.mLoginManager.getClientId(), MyApplication.mLoginManager.getShopId());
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
									// `number` is read first, so a reply missing it throws and
									// leaves the button untouched. `maxCount` is stored even when
									// the button ends up disabled.
									maxCount = retObj.getInt("number");
									String retStr = retObj.getString("result");
									// A "true" result with `number` 0 still disables the button.
									checkButton.setEnabled(retStr.equalsIgnoreCase("true") && maxCount > 0);
									checkButton.setText(checkButton.isEnabled() ? getString(R.string.check) : retStr.length() > 0 ? retStr : getString(R.string.uncheckable));
								}
							} catch (Exception e) {
							}
						}
					}
				});
			} catch (Exception e) {
			}
		}
	}

}
