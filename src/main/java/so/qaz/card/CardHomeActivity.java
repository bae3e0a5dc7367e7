/*
 * Shows the cards the current shop can send, loaded from the server into a CardAdapter in status
 * mode. The list reloads on every resume and on pull-down. The progress dialog appears only while
 * MyApplication.reloadSendAbleCardList is set; onCreate sets the flag and a successful load clears
 * it. Tapping a card with badge_code 10 opens SetCardActivity through mGroup, as do the money and
 * group buttons, and mGroup is set only when a BaseActivityGroup started this screen. Without the
 * "sender" authority, the list is hidden and a no-authority view is shown instead.
 */
package so.qaz.card;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ScrollView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.qaz.card.util.API;
import so.qaz.card.util.UnScrollableListView;

public class CardHomeActivity extends BaseActivity {

	private PullToRefreshScrollView refreshScrollView = null;
	private ScrollView scrollView = null;

	private UnScrollableListView cardList = null;
	private CardAdapter cardAdapter = null;
	private JSONArray cardArray = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_card_home);

		initWithTitle(R.mipmap.shop, getString(R.string.card_home_title), 0);

		refreshScrollView = (PullToRefreshScrollView) findViewById(R.id.scrollview);
		refreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

			@Override
			public void onPullDownToRefresh(final PullToRefreshBase<ScrollView> refreshView) {
				// The listener stops the pull-down spinner after both success and failure.
				loadSendAbleCardList(new DataLoadListener() {

					@Override
					public void loadComplete() {
						refreshScrollView.onRefreshComplete();
					}
				});
			}

			@Override
			public void onPullUpToRefresh(final PullToRefreshBase<ScrollView> refreshView) {
				// Pull-up has nothing to load, so it ends the refresh at once.
				refreshView.onRefreshComplete();
			}
		});
		scrollView = refreshScrollView.getRefreshableView();

		cardList = (UnScrollableListView) findViewById(R.id.card_list);
		// Level 1 makes each row show its status badge text.
		cardAdapter = new CardAdapter(mContext, 1);
		cardList.setAdapter(cardAdapter);
		cardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				JSONObject obj = (JSONObject) cardAdapter.getItem(position);
				if (obj != null) {
					try {
						// getInt throws if badge_code is missing, and the catch then makes the tap
						// do nothing; other badge codes are ignored.
						if (obj.getInt("badge_code") == 10) {
							Intent intent = new Intent(mContext, SetCardActivity.class);
							// The whole row is passed on as JSON text under "cardInfo".
							intent.putExtra("cardInfo", obj.toString());
							mGroup.startSubActivity("SetCard", intent);
						}
					} catch (JSONException e) {
					}
				}
			}
		});

		findViewById(R.id.scrollview).setVisibility(MyApplication.mLoginManager.getAuthority("sender") ? View.VISIBLE : View.GONE);
		findViewById(R.id.no_authority).setVisibility(MyApplication.mLoginManager.getAuthority("sender") ? View.GONE : View.VISIBLE);

		// Makes the first onResume show the progress dialog.
		MyApplication.reloadSendAbleCardList = true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		scrollView.smoothScrollTo(0, 0);
		if (MyApplication.reloadSendAbleCardList) {
			showProgress(null);
		}
		// The load runs even when the flag is clear, so the data refreshes silently; hideProgress
		// does nothing if no dialog is showing.
		loadSendAbleCardList(new DataLoadListener() {

			@Override
			public void loadComplete() {
				hideProgress();
			}
		});
	}

	// 充值储值
	public void setMoneyButtonClicked(final View view) {
		Intent intent = new Intent(mContext, SetMoneyActivity.class);
		mGroup.startSubActivity("SetMoney", intent);
	}

	// 设置会员组
	public void setVipGroupButtonClicked(final View view) {
		Intent intent = new Intent(mContext, SetGroupActivity.class);
		mGroup.startSubActivity("SetGroup", intent);
	}

	@Override
	public void leftButtonClicked(final View view) {
		hideKeyboard();

		// Instead of going back through the group, the left button opens the shop list as a normal
		// activity and finishes this one.
		Intent intent = new Intent(mContext, ShopListActivity.class);
		startActivity(intent);

		finish();
	}

	private void loadSendAbleCardList(final DataLoadListener listener) {
		// The query is built from the login token, client id and shop id. shop_id uses %d, so
		// getShopId must return an integer type or String.format throws.
		String url = String.format("%s%s?token=%s&client_id=%s&shop_id=%d", API.ROOT_URL, API.SENDABLE_CARD_LIST_URL, MyApplication.mLoginManager.getToken(),
				MyApplication.mLoginManager.getClientId(), MyApplication.mLoginManager.getShopId());

		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(final int statusCode, final Header[] headers, final byte[] response, final Throwable error) {
				if (listener != null) {
					listener.loadComplete();
				}
			}

			@Override
			public void onSuccess(final int statusCode, final Header[] headers, final byte[] response) {
				// A non-200 reply or a parse failure leaves the old list and the reload flag
				// unchanged, but the listener still runs below.
				if (statusCode == 200) {
					JSONObject retObj = API.stringToJSONObject(new String(response));
					try {
						if (API.dueWithResponse(mContext, retObj)) {
							cardArray = retObj.getJSONArray("result");
							cardAdapter.setItems(cardArray);
							cardAdapter.notifyDataSetChanged();

							// Cleared only after a full successful load, so after a failed load
							// the dialog shows again on the next resume.
							MyApplication.reloadSendAbleCardList = false;
						}
					} catch (Exception e) {
					}
				}
				if (listener != null) {
					listener.loadComplete();
				}
			}
		});
	}
}
