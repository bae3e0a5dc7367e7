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
	private JSONArray blogArray = null;
	private int page = 1;
	private int totalPage = 0;

	private BroadcastReceiver myReceiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_manager_home);

		this.initWithTitle(R.mipmap.shop, "", 0);

		this.segmentedGroup = (SegmentedGroup) this.findViewById(R.id.manager_segment);
		this.segmentedGroup.setTintColor(Color.WHITE, Color.DKGRAY);
		this.formRadioButton = (RadioButton) this.findViewById(R.id.form_radio);
		this.blogRadioButton = (RadioButton) this.findViewById(R.id.blog_radio);
		this.formRadioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ManagerHomeActivity.this.formLayout.setVisibility(View.VISIBLE);
				ManagerHomeActivity.this.blogSheet.setVisibility(View.GONE);
			}
		});
		this.blogRadioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ManagerHomeActivity.this.formLayout.setVisibility(View.GONE);
				ManagerHomeActivity.this.blogSheet.setVisibility(View.VISIBLE);
				if (ManagerHomeActivity.this.blogArray == null) {
					ManagerHomeActivity.this.blogArray = new JSONArray();
					ManagerHomeActivity.this.page = 1;
					ManagerHomeActivity.this.showProgress(null);
					ManagerHomeActivity.this.loadBlogList(new BaseActivity.DataLoadListener() {
						@Override
						public void loadComplete() {
							ManagerHomeActivity.this.hideProgress();
						}
					});
				}
			}
		});

		this.formLayout = (LinearLayout) this.findViewById(R.id.form_layout);
		this.setGroupCountText = (TextView) this.findViewById(R.id.set_group_count);
		this.checkGroupCountText = (TextView) this.findViewById(R.id.check_group_count);
		this.setMoneyCountText = (TextView) this.findViewById(R.id.set_money_count);
		this.spendMoneyCountText = (TextView) this.findViewById(R.id.spend_money_count);
		this.todayRadioButton = (RadioButton) this.findViewById(R.id.radio_today);
		this.todayRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					String fromDate = sdf.format(new Date());
					String toDate = sdf.format(new Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000));
					ManagerHomeActivity.this.loadReportData(fromDate, toDate);
				}
			}
		});
		this.todayRadioButton.setChecked(true);
		this.yestodayRadioButton = (RadioButton) this.findViewById(R.id.radio_yesterday);
		this.yestodayRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					String fromDate = sdf.format(new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000));
					String toDate = sdf.format(new Date());
					ManagerHomeActivity.this.loadReportData(fromDate, toDate);
				}
			}
		});
		this.allRadioButton = (RadioButton) this.findViewById(R.id.radio_all);
		this.allRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					String fromDate = sdf.format(new Date(System.currentTimeMillis() - 3650L * 24 * 60 * 60 * 1000));
					String toDate = sdf.format(new Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000));
					ManagerHomeActivity.this.loadReportData(fromDate, toDate);
				}
			}
		});

		this.cardScrollView = (PullToRefreshScrollView) this.findViewById(R.id.scrollview);
		this.cardScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				refreshView.onRefreshComplete();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				refreshView.onRefreshComplete();
			}
		});
		this.cardList = (UnScrollableListView) this.findViewById(R.id.card_list);
		this.cardAdapter = new CardAdapter(mContext, 2);
		this.cardList.setAdapter(cardAdapter);
		this.cardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}
		});

		this.blogSheet = (PullToRefreshScrollView) this.findViewById(R.id.blog_sheet);
		this.blogSheet.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				ManagerHomeActivity.this.page = 1;
				ManagerHomeActivity.this.blogArray = new JSONArray();
				ManagerHomeActivity.this.loadBlogList(new BaseActivity.DataLoadListener() {
					@Override
					public void loadComplete() {
						ManagerHomeActivity.this.blogSheet.onRefreshComplete();
					}
				});
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				if (ManagerHomeActivity.this.page < ManagerHomeActivity.this.totalPage) {
					ManagerHomeActivity.this.page++;
					ManagerHomeActivity.this.loadBlogList(new BaseActivity.DataLoadListener() {
						@Override
						public void loadComplete() {
							ManagerHomeActivity.this.blogSheet.onRefreshComplete();
						}
					});
				} else {
					ManagerHomeActivity.this.blogSheet.onRefreshComplete();
				}
			}
		});
		this.blogListView = (UnScrollableListView) this.findViewById(R.id.blog_list);
		this.blogAdapter = new BlogListAdapter(mContext);
		this.blogListView.setAdapter(blogAdapter);
		this.blogSheet.setVisibility(View.GONE);

		this.myReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ManagerHomeActivity.this.showProgress(null);
				ManagerHomeActivity.this.page = 1;
				ManagerHomeActivity.this.blogArray = new JSONArray();
				ManagerHomeActivity.this.loadBlogList(new BaseActivity.DataLoadListener() {
					@Override
					public void loadComplete() {
						if (ManagerHomeActivity.this.todayRadioButton.isChecked()) {
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
							String fromDate = sdf.format(new Date());
							String toDate = sdf.format(new Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000));
							ManagerHomeActivity.this.loadReportData(fromDate, toDate);
						} else {
							ManagerHomeActivity.this.hideProgress();
						}
					}
				});
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("ReloadInfo");
		this.registerReceiver(this.myReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		this.unregisterReceiver(myReceiver);
	}

	private void loadReportData(String fromDate, String toDate) {
		this.showProgress(null);
		final String url = String.format("%s%s?token=%s&client_id=%s&shop_id=%d&from=%s&to=%s", API.ROOT_URL, API.GET_REPORT_URL,
				MyApplication.mLoginManager.getToken(), MyApplication.mLoginManager.getClientId(), MyApplication.mLoginManager.getShopId(),
				fromDate, toDate);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				ManagerHomeActivity.this.hideProgress();
			}

			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				ManagerHomeActivity.this.hideProgress();
				if (stateCode == 200) {
					JSONObject retObj = API.stringToJSONObject(new String(data));
					try {
						if (API.dueWithResponse(ManagerHomeActivity.this.mContext, retObj)) {
							ManagerHomeActivity.this.cardArray = retObj.getJSONArray("result");
							ManagerHomeActivity.this.cardAdapter.setItems(ManagerHomeActivity.this.cardArray);
							ManagerHomeActivity.this.cardAdapter.notifyDataSetChanged();

							ManagerHomeActivity.this.setGroupCountText.setText(ManagerHomeActivity.this.getString(R.string.set_vip_count, retObj.getInt("member_joined_count")));
							ManagerHomeActivity.this.checkGroupCountText.setText(ManagerHomeActivity.this.getString(R.string.check_vip_count, retObj.getInt("valided_joined_count")));
							ManagerHomeActivity.this.setMoneyCountText.setText(ManagerHomeActivity.this.getString(R.string.vip_set_money_count, retObj.getInt("charge_money")));
							ManagerHomeActivity.this.spendMoneyCountText.setText(ManagerHomeActivity.this.getString(R.string.vip_spend_money_count, retObj.getInt("spend_money")));
						}
					} catch (Exception e) {
					}
				}
			}
		});
	}

	private void loadBlogList(final BaseActivity.DataLoadListener listener) {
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
						if (API.dueWithResponse(ManagerHomeActivity.this.mContext, retObj)) {
							ManagerHomeActivity.this.totalPage = retObj.getInt("total_pages");
							JSONArray newBlogArray = retObj.getJSONArray("result");
							for(int i = 0; i < newBlogArray.length(); i++){
								ManagerHomeActivity.this.blogArray.put(newBlogArray.getJSONObject(i));
							}
							ManagerHomeActivity.this.blogAdapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
					}
				}
				if(listener != null){
					listener.loadComplete();
				}
			}
		});
	}

	@Override
	public void leftButtonClicked(View v) {
		this.hideKeyboard();
		Intent intent = new Intent(mContext, ShopListActivity.class);
		this.startActivity(intent);
		this.finish();
	}

	public class BlogListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public BlogListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return blogArray != null? blogArray.length() + 1: 0;
		}

		@Override
		public Object getItem(int position) {
			JSONObject object = null;
			try {
				if (blogArray != null) {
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
				JSONObject obj = (JSONObject) this.getItem(position);
				if (obj != null) {
					try {
						JSONObject parameters = obj.getJSONObject("parameters");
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

		public final class InnerItem {
			public TextView blogTime;
			public TextView blogType;
			public TextView blogVip;
			public TextView blogDetail;
			public TextView blogManager;
		}
	}
}
