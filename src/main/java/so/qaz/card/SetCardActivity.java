/*
 * Shows one card's details, passed in as a JSON string extra, and sends a chosen number of that
 * card to a phone number. okButtonClicked checks the input and asks for confirmation,
 * checkCardSendAble asks the server how many may be sent, and may offer a capped count in a second
 * dialog. doSendCard then performs the send. On success it sets
 * MyApplication.reloadSendAbleCardList, leaves the screen and broadcasts a "ReloadInfo" intent.
 * cardInfo is read when the screen opens and again by both requests for its "id"; login data comes
 * from MyApplication.mLoginManager.
 */
package so.qaz.card;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.qaz.card.util.API;
import so.qaz.card.util.webImageview.ImageUrlAsyncTask;
import so.qaz.card.util.webImageview.SmartImageView;

public class SetCardActivity extends BaseActivity {

	/**
	 * Holds the card parsed from the "cardInfo" extra; both request builders read its "id" to fill
	 * the card-specific URL.
	 */
	private JSONObject cardInfo = null;

	private TextView cardIdText = null;
	private SmartImageView cardLogoImage = null;
	private TextView cardNameText = null;
	private TextView cardCountText = null;
	private TextView cardDescText = null;

	private EditText phoneEdit = null;
	private EditText countEdit = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_card);

		cardInfo = API.stringToJSONObject(getIntent().getStringExtra("cardInfo"));

		initWithTitle(R.mipmap.back, getString(R.string.set_card_title), 0);

		cardIdText = (TextView) findViewById(R.id.card_id);
		cardLogoImage = (SmartImageView) findViewById(R.id.card_logo);
		cardNameText = (TextView) findViewById(R.id.card_name);
		cardCountText = (TextView) findViewById(R.id.card_count);
		cardDescText = (TextView) findViewById(R.id.card_desc);

		phoneEdit = (EditText) findViewById(R.id.phone_edit);
		countEdit = (EditText) findViewById(R.id.count_edit);

		// One try covers every view: if "id" or "cover_url" is missing, the exception is swallowed
		// and each view after that point keeps its layout content.
		try {
			cardIdText.setText(getString(R.string.card_id, cardInfo.getInt("id")));
			String logoPath = cardInfo.getString("cover_url");
			if (logoPath != null) {
				// relative paths are resolved against the server
				if (!(logoPath.startsWith("http://") || logoPath.startsWith("https://"))) {
					// A relative path such as "/img/a.png" becomes API.ROOT_URL followed by
					// "/img/a.png"; absolute http or https URLs are used as given.
					logoPath = String.format("%s%s", API.ROOT_URL, logoPath);
				}
			}
			cardLogoImage.setImageUrl(logoPath, R.mipmap.logo_default, R.mipmap.logo_default, new ImageUrlAsyncTask.OnImageLoadedListener() {

				@Override
				public void onImageLoaded(ImageView view, Bitmap bitmap) {

				}
			});

			// A missing "title" shows an empty name and a missing "remain" shows a count of 0,
			// rather than aborting the block.
			cardNameText.setText(getString(R.string.card_name, cardInfo.has("title") ? cardInfo.getString("title") : ""));

			cardCountText.setText(getString(R.string.remain_count, cardInfo.has("remain") ? cardInfo.getInt("remain") : 0));

			JSONArray descArray = cardInfo.has("detail") ? cardInfo.getJSONArray("detail") : null;
			String descStr = "";
			// Joins the "detail" entries with newlines and no trailing newline, so ["a","b"]
			// becomes "a\nb"; a missing or empty array leaves the text empty.
			for (int i = 0; descArray != null && i < descArray.length(); i++) {
				descStr = String.format("%s%s%s", descStr, descArray.getString(i), i < descArray.length() - 1 ? "\n" : "");
			}
			cardDescText.setText(descStr);
		} catch (Exception e){}
	}

	public void okButtonClicked(View view) {
		hideKeyboard();

		final String phone = phoneEdit.getText().toString();
		int count = 0;
		// Empty or non-numeric input leaves count at 0, which the check below rejects.
		try {count = Integer.parseInt(countEdit.getText().toString());} catch (Exception e) {}
		if (!API.checkPhoneNumber(phone)) {
			ToastShow(getString(R.string.phone_number_error));
			return;
		}
		if (count <= 0) {
			ToastShow(getString(R.string.set_card_error));
			return;
		}

		// A final copy is needed because the anonymous listener captures it and count itself is
		// reassigned above.
		final int sendCount = count;
		AlertDialog myDialog = new AlertDialog.Builder(mContext)
				.setTitle(R.string.set_card_title)
				.setMessage(getString(R.string.set_card_message, phone, count))
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						checkCardSendAble(phone, sendCount);
					}
				}).create();
		// Clearing these flags and requesting a visible soft input lets the dialog window take
		// focus and interact with the input method.
		myDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		myDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		myDialog.show();
	}

	@Override
	protected void hideKeyboard() {
		// Both fields are cleared because either one may hold the keyboard focus.
		imManager.hideSoftInputFromWindow(phoneEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		imManager.hideSoftInputFromWindow(countEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void checkCardSendAble(final String phone, final int count) {
		try {
			showProgress(null);
			// The card id is formatted into the endpoint path, and the phone and login values are
			// appended as query parameters.
			String url = String.format("%s%s?phone=%s&token=%s&client_id=%s&shop_id=%d", API.ROOT_URL, String.format(API.CHECK_CARD_SENDABLE_URL, cardInfo.getInt("id")), phone, MyApplication.mLoginManager.getToken(), MyApplication.mLoginManager.getClientId(), MyApplication.mLoginManager.getShopId());
			AsyncHttpClient client = new AsyncHttpClient();
			client.get(url, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					// Any status other than 200, a rejected response or a parse error falls
					// through to hideProgress below.
					if(statusCode == 200) {
						JSONObject retObj = API.stringToJSONObject(new String(responseBody));
						try {
							if (API.dueWithResponse(mContext, retObj)) {
								final int maxCount = retObj.getInt("number");
								// Sending is allowed only when "result" is "true" in any case and
								// "number" is positive. With count 5 and number 3 the cap dialog
								// offers 3; with count 2 it sends 2 directly.
								if (retObj.getString("result").equalsIgnoreCase("true") && maxCount > 0) {
									if (count > maxCount) {
										// The indicator is hidden while the user decides, and
										// doSendCard shows it again if they accept.
										hideProgress();
										AlertDialog myDialog = new AlertDialog.Builder(mContext)
												.setTitle(R.string.set_card_title)
												.setMessage(getString(R.string.card_count_limit_message, maxCount))
												.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
													}
												})
												.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

													@Override
													public void onClick(DialogInterface dialog, int which) {
														// Writes the capped value back so the field matches
														// what is actually sent.
														countEdit.setText(String.format("%d", maxCount));
														doSendCard(phone, maxCount);
													}
												}).create();
										myDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
										myDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
										myDialog.show();
									} else {
										doSendCard(phone, count);
									}
									// Returning skips the hideProgress below, so the indicator
									// stays up while doSendCard runs or while the cap dialog is
									// pending.
									return;
								} else {
									ToastShow(getString(R.string.card_not_sendable));
								}
							}
						} catch (Exception e) {
						}
					}
					hideProgress();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					hideProgress();
				}
			});

		} catch (JSONException e) {
			;
		}
	}

	private void doSendCard(final String phone, final int count) {
		try {
			showProgress(null);
			String url = String.format("%s%s?phone=%s&number=%d&token=%s&client_id=%s&shop_id=%d", API.ROOT_URL, String.format(API.SEND_CARD_URL, cardInfo.getInt("id")), phone, count, MyApplication.mLoginManager.getToken(), MyApplication.mLoginManager.getClientId(), MyApplication.mLoginManager.getShopId());
			AsyncHttpClient client = new AsyncHttpClient();
			client.get(url, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					// Hidden first, so every success callback clears the indicator whatever the
					// body holds.
					hideProgress();
					if(statusCode == 200) {
						JSONObject object = API.stringToJSONObject(new String(responseBody));
						int sendedCount = 0;
						// A missing or non-integer "result" leaves 0, which counts as a failed
						// send.
						try {sendedCount = object.getInt("result");} catch (Exception e) {}
						try {
							if (sendedCount > 0) {
								// Sets the static reload flag on MyApplication before the screen
								// closes.
								MyApplication.reloadSendAbleCardList = true;
								ToastShow(getString(R.string.set_card_success));
								// The broadcast is still sent after goBack. It carries action
								// "ReloadInfo" and, under "data", a JSON string with the phone and
								// type "card".
								goBack();
								Intent intent = new Intent();
								intent.setAction("ReloadInfo");
								JSONObject dataObj = new JSONObject();
								dataObj.put("phone", phone);
								dataObj.put("type", "card");
								intent.putExtra("data", dataObj.toString());
								sendBroadcast(intent);
							} else {
								ToastShow(getString(R.string.set_card_failed));
							}
						} catch (Exception e) {
							;
						}
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					hideProgress();
				}
			});

		} catch (JSONException e) {
			;
		}
	}
}
