/*
 * Shows a shop manager screen with two panes switched by a segmented control: a report form with
 * four totals and a card list for a chosen date range, and a paged blog list. A report load runs
 * whenever the today, yesterday or all radio button becomes checked. The blog list loads on first
 * opening its pane, on pull gestures, and when a "ReloadInfo" broadcast arrives. Both loaders
 * build GET URLs from the login manager's token, client id and shop id and update adapters in the
 * HTTP callbacks. blogArray, page and totalPage are shared state: callers reset blogArray and page
 * for a fresh load, and loadBlogList appends each page it receives.
 */
package so.qaz.card;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.qaz.card.util.API;
import so.qaz.card.util.SegmentedGroup;
import so.qaz.card.util.UnScrollableListView;

public class ManagerHomeActivity extends BaseActivity {

	private SegmentedGroup segmentedGroup = null;
	private RadioButton formRadioButton = null;
	private RadioButton blogRadioButton = null;
	private LinearLayout formLayout = null;

	private TextView setGroupCountText = null;
	private TextView checkGroupCountText = null;
	private TextView setMoneyCountText = null;
	private TextView spendMoneyCountText = null;
	private RadioButton todayRadioButton = null;
	private RadioButton yestodayRadioButton = null;
	private RadioButton allRadioButton = null;

	private PullToRefreshScrollView cardScrollView = null;
	private UnScrollableListView cardList = null;
	private CardAdapter cardAdapter = null;
	private JSONArray cardArray = null;

	private PullToRefreshScrollView blogSheet = null;
	private UnScrollableListView blogListView = null;
	private BlogListAdapter blogAdapter = null;
	/**
	 * Null means the blog list was never requested; while null the adapter reports zero rows,
	 * otherwise one header row plus one row per entry.
	 */
	private JSONArray blogArray = null;
	/**
	 * A 1-based page number sent to the server; totalPage comes from the last response's
	 * total_pages. Pull-up advances only while page < totalPage, so with totalPage 3 and page 3 it
	 * just ends the refresh.
	 */
	private int page = 1;
	private int totalPage = 0;

	private BroadcastReceiver myReceiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_manager_home);

		initWithTitle(R.mipmap.shop, "", 0);

		segmentedGroup = (SegmentedGroup) findViewById(R.id.manager_segment);
		segmentedGroup.setTintColor(Color.WHITE, Color.DKGRAY);
		formRadioButton = (RadioButton) findViewById(R.id.form_radio);
		blogRadioButton = (RadioButton) findViewById(R.id.blog_radio);
		formRadioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				formLayout.setVisibility(View.VISIBLE);
				blogSheet.setVisibility(View.GONE);
			}
		});
		blogRadioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				formLayout.setVisibility(View.GONE);
				blogSheet.setVisibility(View.VISIBLE);
				// Loads only the first time the pane opens; later clicks just toggle visibility
				// and keep the pages already appended.
				if (blogArray == null) {
					blogArray = new JSONArray();
					page = 1;
					showProgress(null);
					loadBlogList(new BaseActivity.DataLoadListener() {
						@Override
						public void loadComplete() {
							hideProgress();
						}
					});
				}
			}
		});

		formLayout = (LinearLayout) findViewById(R.id.form_layout);
		setGroupCountText = (TextView) findViewById(R.id.set_group_count);
		checkGroupCountText = (TextView) findViewById(R.id.check_group_count);
		setMoneyCountText = (TextView) findViewById(R.id.set_money_count);
		spendMoneyCountText = (TextView) findViewById(R.id.spend_money_count);
		todayRadioButton = (RadioButton) findViewById(R.id.radio_today);
		todayRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					String fromDate = sdf.format(new Date());
					// The window runs from today's date to the next day's; 24*60*60*1000 =
					// 86,400,000 ms, which fits in an int.
					String toDate = sdf.format(new Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000));
					loadReportData(fromDate, toDate);
				}
			}
		});
		// Checking it after the listener is attached triggers the first report load, provided the
		// button is not already checked in the layout.
		todayRadioButton.setChecked(true);
		yestodayRadioButton = (RadioButton) findViewById(R.id.radio_yesterday);
		yestodayRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					// Yesterday's window runs from the previous day's date to today's date.
					String fromDate = sdf.format(new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000));
					String toDate = sdf.format(new Date());
					loadReportData(fromDate, toDate);
				}
			}
		});
		allRadioButton = (RadioButton) findViewById(R.id.radio_all);
		allRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					// The L suffix forces long arithmetic: 3650*86,400,000 = 315,360,000,000, far
					// beyond the int range. The window spans roughly ten years back through
					// tomorrow.
					String fromDate = sdf.format(new Date(System.currentTimeMillis() - 3650L * 24 * 60 * 60 * 1000));
					String toDate = sdf.format(new Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000));
					loadReportData(fromDate, toDate);
				}
			}
		});

		cardScrollView = (PullToRefreshScrollView) findViewById(R.id.scrollview);
		// Pull gestures on the report pane only end the refresh animation; they trigger no reload.
		cardScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				refreshView.onRefreshComplete();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				refreshView.onRefreshComplete();
			}
		});
		cardList = (UnScrollableListView) findViewById(R.id.card_list);
		cardAdapter = new CardAdapter(mContext, 2);
		cardList.setAdapter(cardAdapter);
		cardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}
		});

		blogSheet = (PullToRefreshScrollView) findViewById(R.id.blog_sheet);
		blogSheet.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Resetting to page 1 with an empty array makes loadBlogList refill the list from
				// scratch instead of appending to old entries.
				page = 1;
				blogArray = new JSONArray();
				loadBlogList(new BaseActivity.DataLoadListener() {
					@Override
					public void loadComplete() {
						blogSheet.onRefreshComplete();
					}
				});
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				if (page < totalPage) {
					page++;
					loadBlogList(new BaseActivity.DataLoadListener() {
						@Override
						public void loadComplete() {
							blogSheet.onRefreshComplete();
						}
					});
				} else {
					blogSheet.onRefreshComplete();
				}
			}
		});
		blogListView = (UnScrollableListView) findViewById(R.id.blog_list);
		blogAdapter = new BlogListAdapter(mContext);
		blogListView.setAdapter(blogAdapter);
		blogSheet.setVisibility(View.GONE);

		// On "ReloadInfo" it reloads page 1 of the blog list. When that finishes it reloads
		// today's report if that range is selected, and loadReportData then hides the progress
		// itself; otherwise the progress is hidden here.
		myReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				showProgress(null);
				page = 1;
				blogArray = new JSONArray();
				loadBlogList(new BaseActivity.DataLoadListener() {
					@Override
					public void loadComplete() {
						if (todayRadioButton.isChecked()) {
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
							String fromDate = sdf.format(new Date());
							String toDate = sdf.format(new Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000));
							loadReportData(fromDate, toDate);
						} else {
							hideProgress();
						}
					}
				});
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("ReloadInfo");
		// Registered here and unregistered in onDestroy; the two calls must stay paired over the
		// activity's lifetime.
		registerReceiver(myReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unregisterReceiver(myReceiver);
	}

	private void loadReportData(String fromDate, String toDate) {
		showProgress(null);
		// shop_id is formatted with %d, so getShopId must return an integer type, or String.format
		// throws IllegalFormatConversionException.
		final String url = String.format("%s%s?token=%s&client_id=%s&shop_id=%d&from=%s&to=%s", API.ROOT_URL, API.GET_REPORT_URL,
				MyApplication.mLoginManager.getToken(), MyApplication.mLoginManager.getClientId(), MyApplication.mLoginManager.getShopId(),
				fromDate, toDate);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				hideProgress();
			}

			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				hideProgress();
				// Only a 200 response is parsed, and only when API.dueWithResponse accepts it. A
				// missing key throws into the empty catch, leaving whatever fields were not yet
				// set unchanged.
				if (stateCode == 200) {
					JSONObject retObj = API.stringToJSONObject(new String(data));
					try {
						if (API.dueWithResponse(mContext, retObj)) {
							cardArray = retObj.getJSONArray("result");
							cardAdapter.setItems(cardArray);
							cardAdapter.notifyDataSetChanged();

							setGroupCountText.setText(getString(R.string.set_vip_count, retObj.getInt("member_joined_count")));
							checkGroupCountText.setText(getString(R.string.check_vip_count, retObj.getInt("valided_joined_count")));
							setMoneyCountText.setText(getString(R.string.vip_set_money_count, retObj.getInt("charge_money")));
							spendMoneyCountText.setText(getString(R.string.vip_spend_money_count, retObj.getInt("spend_money")));
						}
					} catch (Exception e) {
					}
				}
			}
		});
	}

	private void loadBlogList(final BaseActivity.DataLoadListener listener) {
		// Requests the current page with a fixed page size of 50.
		final String url = String.format("%s%s?token=%s&client_id=%s&shop_id=%d&page=%d&per_page=50", API.ROOT_URL, API.GET_BLOG_LIST_URL,
				MyApplication.mLoginManager.getToken(), MyApplication.mLoginManager.getClientId(), MyApplication.mLoginManager.getShopId(),
				page);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				if(listener != null){
					listener.loadComplete();
				}
			}

			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				if (stateCode == 200) {
					JSONObject retObj = API.stringToJSONObject(new String(data));
					try {
						if (API.dueWithResponse(mContext, retObj)) {
							// Entries are appended to the existing blogArray, not swapped in,
							// which is why every page-1 load first replaces blogArray with an
							// empty array.
							totalPage = retObj.getInt("total_pages");
							JSONArray newBlogArray = retObj.getJSONArray("result");
							for(int i = 0; i < newBlogArray.length(); i++){
								blogArray.put(newBlogArray.getJSONObject(i));
							}
							blogAdapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
					}
				}
				// The listener runs after every success callback, whatever the status or parse
				// outcome, and also in onFailure, so a progress dialog or refresh spinner always
				// ends.
				if(listener != null){
					listener.loadComplete();
				}
			}
		});
	}

	@Override
	public void leftButtonClicked(View v) {
		// Opens ShopListActivity and finishes this one, so going back does not return to this
		// screen.
		hideKeyboard();
		Intent intent = new Intent(mContext, ShopListActivity.class);
		startActivity(intent);
		finish();
	}

	public class BlogListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public BlogListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The extra row is the header at position 0; getItem shifts by one, so row 1 shows
			// blogArray[0].
			return blogArray != null? blogArray.length() + 1: 0;
		}

		@Override
		public Object getItem(int position) {
			JSONObject object = null;
			try {
				if (blogArray != null) {
					// For position 0 this asks for index -1, which throws JSONException, so
					// getItem returns null for the header.
					object = blogArray.getJSONObject(position - 1);
				}
			} catch (JSONException e) {
			}
			return object;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			InnerItem innerItem;

			if (convertView == null) {
				innerItem = new InnerItem();
				convertView = mInflater.inflate(R.layout.layout_blog, null);
				innerItem.blogTime = (TextView) convertView.findViewById(R.id.blog_time);
				innerItem.blogType = (TextView) convertView.findViewById(R.id.blog_type);
				innerItem.blogVip = (TextView) convertView.findViewById(R.id.blog_vip);
				innerItem.blogDetail = (TextView) convertView.findViewById(R.id.blog_detail);
				innerItem.blogManager = (TextView) convertView.findViewById(R.id.blog_manager);
				convertView.setTag(innerItem);
			} else {
				innerItem = (InnerItem) convertView.getTag();
			}

			// Row 0 is a column-header row with fixed labels in blue; the else branch must reset
			// the colors because a recycled view may have been the header.
			if(position == 0){
				innerItem.blogTime.setText(R.string.blog_time);
				innerItem.blogType.setText(R.string.blog_type);
				innerItem.blogVip.setText(R.string.blog_vip);
				innerItem.blogDetail.setText(R.string.blog_detail);
				innerItem.blogManager.setText(R.string.blog_manager);

				innerItem.blogTime.setTextColor(getResources().getColor(R.color.colorBlue));
				innerItem.blogType.setTextColor(getResources().getColor(R.color.colorBlue));
				innerItem.blogVip.setTextColor(getResources().getColor(R.color.colorBlue));
				innerItem.blogDetail.setTextColor(getResources().getColor(R.color.colorBlue));
				innerItem.blogManager.setTextColor(getResources().getColor(R.color.colorBlue));
			} else {
				innerItem.blogTime.setTextColor(getResources().getColor(R.color.colorTitle));
				innerItem.blogType.setTextColor(getResources().getColor(R.color.colorTitle));
				innerItem.blogVip.setTextColor(getResources().getColor(R.color.colorTitle));
				innerItem.blogDetail.setTextColor(getResources().getColor(R.color.colorTitle));
				innerItem.blogManager.setTextColor(getResources().getColor(R.color.colorTitle));
				JSONObject obj = (JSONObject) getItem(position);
				if (obj != null) {
					try {
						JSONObject parameters = obj.getJSONObject("parameters");
						// Shows characters 5 through 15 of created_at, so that string must be at
						// least 16 characters long.
						innerItem.blogTime.setText(obj.getString("created_at").substring(5, 16));
						innerItem.blogType.setText(parameters.getString("type"));
						innerItem.blogVip.setText(parameters.getString("phone"));
						innerItem.blogDetail.setText(parameters.getString("msg"));
						innerItem.blogManager.setText(parameters.getString("by_phone"));
					} catch (JSONException e) {
					}
				}
			}
			return convertView;
		}

		/**
		 * A view holder cached with setTag, so findViewById runs only when a row is first
		 * inflated.
		 */
		public final class InnerItem {
			public TextView blogTime;
			public TextView blogType;
			public TextView blogVip;
			public TextView blogDetail;
			public TextView blogManager;
		}
	}
}
