/*
 * Lets the user put a member, found by phone number, into a membership group for a date range, and
 * upload a cropped avatar picture. onCreate sets default dates and calls loadGroupList. That
 * request's callback, on failure or on a 200 reply, chains to loadGroupConfigList, which hides the
 * progress indicator and labels the OK button. okButtonClicked checks the input. Groups with
 * config entries go through loadMemberGroupInfo to a detail screen; groups without them post
 * straight away through doSetGroup. The avatar flow runs picker or camera, then photoCrop, then
 * onActivityResult, then postImage, with request codes 0, 1 and 2 carrying state between steps.
 */
package so.qaz.card;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.qaz.card.util.API;
import so.qaz.card.util.GetPathFromUri;
import so.qaz.card.util.webImageview.ImageUrlAsyncTask;
import so.qaz.card.util.webImageview.SmartImageView;

/**
 * 设置会员分组
 * 
 */
public class SetGroupActivity extends BaseActivity {

	private SmartImageView avatarImage = null;

	private EditText nameEdit = null;
	private RadioButton radioBoy = null;
	private RadioButton radioGirl = null;
	private Button birthdayButton = null;
	private EditText phoneEdit = null;
	private Button groupButton = null;
	private Button startDateButton = null;
	private Button endDateButton = null;
	private Button okButton = null;

	/**
	 * Set by loadGroupConfigList from the "result" array. When it is non-empty, okButtonClicked
	 * takes the detail-screen path instead of posting directly.
	 */
	private JSONArray groupConfigArray = null;
	/**
	 * Camera output target, created only when the camera source is picked. It is read when request
	 * code 1 returns and deleted once the crop result arrives.
	 */
	private File picFile = null;
	/**
	 * The "result" object of the last successful avatar upload; its "file_url" is shown in
	 * avatarImage.
	 */
	private JSONObject avatarFile = null;
	/**
	 * Raw group list from the server. Its indices line up with groups and selectedGroup, so the
	 * chosen entry's "id" and "title" can be read back from here.
	 */
	private JSONArray groupArray = null;
	/**
	 * Group titles shown in the chooser dialog, one per entry of groupArray in the same order.
	 */
	private CharSequence[] groups = null;
	/**
	 * Index into groupArray; -1 means no group chosen. It becomes 0 once a non-empty list loads.
	 */
	private int selectedGroup = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_set_vip_group);

		initWithTitle(R.mipmap.back, getString(R.string.set_vip_group), 0);
		avatarImage = (SmartImageView) findViewById(R.id.avatar_image);
		nameEdit = (EditText) findViewById(R.id.name_edit);
		radioBoy = (RadioButton) findViewById(R.id.radio_boy);
		radioGirl = (RadioButton) findViewById(R.id.radio_gril);
		birthdayButton = (Button) findViewById(R.id.birthday_button);

		phoneEdit = (EditText) findViewById(R.id.phone_edit);
		groupButton = (Button) findViewById(R.id.group_button);
		startDateButton = (Button) findViewById(R.id.start_date_button);
		endDateButton = (Button) findViewById(R.id.end_date_button);
		okButton = (Button) findViewById(R.id.ok_button);

		// Both buttons hold dates as yyyy-MM-dd text. Every later parse and the date picker read
		// the values back from this text.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		birthdayButton.setText("2000-01-01");
		startDateButton.setText(sdf.format(new Date(
				System.currentTimeMillis())));
		// 86400 * 1000 ms is 24 hours, so the default range ends a day after it starts and passes
		// the start-not-after-end check in okButtonClicked.
		endDateButton.setText(sdf.format(new Date(
				System.currentTimeMillis() + 86400 * 1000)));

		// Starts the load chain; the progress shown here is hidden only by the callbacks of
		// loadGroupConfigList.
		loadGroupList();
	}

	public void avatarButtonClicked(View v) {

		hideKeyboard();

		// Item index 0 is the album and 1 is the camera; the index is also used as the request
		// code that onActivityResult branches on.
		final CharSequence[] items = {getString(R.string.avatar_source_album), getString(R.string.avatar_source_camera)};
		new AlertDialog.Builder(mContext).setTitle(R.string.avatar_source).setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(which == 0 ? Intent.ACTION_GET_CONTENT : MediaStore.ACTION_IMAGE_CAPTURE);
				if (which == 0) {
					intent.setType("image/*");
				} else {
					// Fixed file name, so each capture overwrites the last one. The parent
					// directories are created first so the camera app can write there.
					picFile = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getString(R.string.app_name) + "/Images/new_upload.jpg");
					picFile.getParentFile().mkdirs();
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(picFile));
				}
				((Activity) mContext).startActivityForResult(intent, which);
			}
		}).show();
	}

	/**
	 * 选择生日
	 * 
	 * @param v
	 */
	public void birthdayButtonClicked(View v) {
		// Type 1 is the birthday picker, limited to 1900-01-01 through today.
		showDatePickerWithType(1);
	}

	/**
	 * 选择分组
	 * 
	 * @param v
	 */
	public void groupButtonClicked(View v) {
		hideKeyboard();

		AlertDialog myDialog = new AlertDialog.Builder(mContext)
				.setTitle(R.string.vip_group_choose)
				.setItems(groups, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						groupButton.setText(groups[which]);
						// Records the index that doSetGroup and loadMemberGroupInfo later use to
						// look up the group's id in groupArray.
						selectedGroup = which;
					}
				}).create();

		// Clearing these flags lets the dialog window take input focus, and the soft input mode
		// requests the keyboard as visible while it shows.
		myDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		myDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		myDialog.show();
	}

	/**
	 * 选择开始日期
	 * 
	 * @param v
	 */
	public void startDateButtonClicked(View v) {
		hideKeyboard();
		showDatePickerWithType(2);
	}

	/**
	 * 选择结束日期
	 * 
	 * @param v
	 */
	public void endDateButtonClicked(View v) {
		hideKeyboard();
		showDatePickerWithType(3);
	}

	/**
	 * 确定设置
	 * 
	 * @param v
	 */
	public void okButtonClicked(View v) {
		hideKeyboard();

		String phone = phoneEdit.getText().toString();
		String startDateStr = startDateButton.getText().toString();
		String endDateStr = endDateButton.getText().toString();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date startDate = null;
		Date endDate = null;
		// A parse failure leaves the date null, and the checks below then report it as a date
		// error instead of throwing.
		try {
			startDate = sdf.parse(startDateStr);
			endDate = sdf.parse(endDateStr);
		} catch (Exception ex) {
		}

		// Checks run in order: phone, group, start date, end date. Only the first failing one is
		// shown. after() is strict, so a start equal to the end passes, while a start of 03-10
		// with an end of 03-09 is rejected.
		if (!API.checkPhoneNumber(phone)) {
			ToastShow(getString(R.string.phone_number_error));
		} else if (selectedGroup < 0) {
			ToastShow(getString(R.string.vip_group_error));
		} else if (startDate == null) {
			ToastShow(getString(R.string.vip_date_error));
		} else if (endDate == null || startDate.after(endDate)) {
			ToastShow(getString(R.string.vip_date_error));
		} else {

			// Depends on loadGroupConfigList having finished. Until then groupConfigArray is null
			// and the direct confirm-and-post path is used.
			if (groupConfigArray != null && groupConfigArray.length() > 0) {
				// 该组有详细配置信息，进入详细配置信息填写页面
				loadMemberGroupInfo();
			} else {
				// 该组无详细配置信息，直接设置会员分组

				AlertDialog myDialog = new AlertDialog.Builder(mContext)
						.setTitle(R.string.set_group_confirm)
						.setMessage(getString(R.string.set_group_message))
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										// The post starts only after the user confirms; cancelling
										// just closes the dialog.
										doSetGroup();
									}
								}).create();

				myDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				myDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				myDialog.show();

				
			}
		}
	}

	/**
	 * 直接设置分组
	 */
	private void doSetGroup() {
		try {
			final String phone = phoneEdit.getText().toString();
			final String startDateStr = startDateButton.getText().toString();
			final String endDateStr = endDateButton.getText().toString();

			showProgress(null);

			// The body carries phone, dates and credentials; token, client_id and shop_id are also
			// repeated in the query string built below.
			RequestParams params = new RequestParams();
			params.put("phone", phone);
			params.put("started_at", startDateStr);
			params.put("ended_at", endDateStr);
			params.put("token", MyApplication.mLoginManager.getToken());
			params.put("client_id", MyApplication.mLoginManager.getClientId());

			// An out-of-range selectedGroup or a bad entry throws JSONException here, which the
			// outer catch takes, so no request is sent.
			final JSONObject group = groupArray.getJSONObject(selectedGroup);

			// SET_GROUP_URL is a format string that receives the group id; the result is appended
			// to ROOT_URL before the query parameters.
			String url = String.format("%s%s?token=%s&client_id=%s&shop_id=%d",
					API.ROOT_URL,
					String.format(API.SET_GROUP_URL,
							group.getInt("id")),
					MyApplication.mLoginManager.getToken(),
					MyApplication.mLoginManager.getClientId(),
					MyApplication.mLoginManager.getShopId());

			AsyncHttpClient client = new AsyncHttpClient();
			client.post(url, params, new AsyncHttpResponseHandler() {

				@Override
				public void onFailure(int stateCode, Header[] header,
						byte[] data, Throwable error) {
					hideProgress();

				}

				@Override
				public void onSuccess(int stateCode, Header[] header,
						byte[] data) {
					hideProgress();

					// Only HTTP 201 is handled; any other success code leaves the screen as it is,
					// apart from hiding progress.
					if (stateCode == 201) {
						JSONObject retObj = API
								.stringToJSONObject(new String(data));

						try {
							if (API.dueWithResponse(mContext, retObj)) {
								if (retObj.getString("result").equalsIgnoreCase(
										"true")) {
									ToastShow(getString(R.string.set_group_success));
									// After leaving the screen, a "ReloadInfo" broadcast carrying
									// the phone and type "group" tells receivers which member's
									// info to refresh.
									goBack();

									Intent intent = new Intent();
									intent.setAction("ReloadInfo");
									JSONObject dataObj = new JSONObject();
									dataObj.put("phone", phone);
									dataObj.put("type", "group");
									intent.putExtra("data",
											dataObj.toString());
									sendBroadcast(intent);
								} else {
									ToastShow(getString(R.string.set_group_failed));
								}
							}
						} catch (Exception ex) {

						}
					}
				}
			});

		} catch (JSONException ex) {

		}
	}

	/**
	 * Type picks the target button and its allowed range: 1 is birthday, 2 is start date (no
	 * earlier than the birthday), 3 is end date (no earlier than the start date). Types 2 and 3
	 * are capped at 2100-01-01.
	 */
	private void showDatePickerWithType(final int type) {
		String dateStr = "";
		Date maxDate = null;
		Date minDate = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			switch (type) {
			case 1:
				dateStr = birthdayButton.getText().toString();
				minDate = sdf.parse("1900-01-01");
				maxDate = new Date();
				break;
			case 2:
				dateStr = startDateButton.getText().toString();
				minDate = sdf.parse(birthdayButton.getText().toString());
				maxDate = sdf.parse("2100-01-01");
				break;
			case 3:
				dateStr = endDateButton.getText().toString();
				minDate = sdf.parse(startDateButton.getText().toString());
				maxDate = sdf.parse("2100-01-01");
				break;
			default:
				// Any other type, like any unparseable date text below, falls back to today with a
				// window of 1236981120 ms (a little over 14 days) either side of now.
				dateStr = sdf.format(new Date());
				minDate = new Date(System.currentTimeMillis() - 1236981120);
				maxDate = new Date(System.currentTimeMillis() + 1236981120);
				break;
			}
		} catch (ParseException ex) {
			dateStr = sdf.format(new Date());
			minDate = new Date(System.currentTimeMillis() - 1236981120);
			maxDate = new Date(System.currentTimeMillis() + 1236981120);
		}

		// The button text is split into year, month and day; DatePicker months are zero-based, so
		// "2000-01-01" becomes 2000, 0, 1.
		String dateArray[] = dateStr.split("-");
		int year = Integer.parseInt(dateArray[0]);
		int month = Integer.parseInt(dateArray[1]) - 1;
		int day = Integer.parseInt(dateArray[2]);

		DatePickerDialog datePicker = new DatePickerDialog(mContext,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {

						// The month is turned back to one-based and month and day are zero-padded,
						// so 2000, 0, 5 gives "2000-01-05", which matches the yyyy-MM-dd format
						// parsed elsewhere.
						String dateStr = String.format("%d-%02d-%02d", year,
								monthOfYear + 1, dayOfMonth);

						switch (type) {
						case 1:
							birthdayButton.setText(dateStr);
							break;
						case 2:
							startDateButton.setText(dateStr);
							break;
						case 3:
							endDateButton.setText(dateStr);
							break;
						default:
							break;
						}
					}
				}, year, month, day);
		// The picker's limits are epoch milliseconds from the Date bounds chosen above.
		datePicker.getDatePicker().setMaxDate(maxDate.getTime());
		datePicker.getDatePicker().setMinDate(minDate.getTime());
		datePicker.show();
	}

	@Override
	protected void hideKeyboard() {
		// Both editable fields are cleared of the keyboard, since either one may hold focus.
		imManager.hideSoftInputFromWindow(nameEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); // 隐藏键盘
		imManager.hideSoftInputFromWindow(phoneEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); // 隐藏键盘
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is the album pick. The returned content Uri is converted by
		// GetPathFromUri before cropping, and a null result is reported as a load error.
		if (requestCode == 0) {
			if (data != null) {

				Uri uri = GetPathFromUri.formatUri(mContext, data.getData());
				if (uri != null) {
					photoCrop(uri);
				} else {
					ToastShow(getString(R.string.load_picture_error));
				}
			}
		} else if (requestCode == 1) {

			// 判断是否有SD卡
			boolean sdCardExist = Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED);
			// Request code 1 is the camera. The photo was written to picFile, so it is cropped
			// from there, but only while external storage is mounted.
			if (sdCardExist) {
				photoCrop(Uri.fromFile(picFile));
			} else {
				ToastShow(getString(R.string.not_find_sd_card));
			}
		} else if (requestCode == 2) {
			// Request code 2 is the crop result. Because photoCrop asked for "return-data", the
			// cropped bitmap comes back in the "data" extra.
			if (data != null) {
				if (data.getParcelableExtra("data") != null) {
					Bitmap avatarImageBitmap = data
							.getParcelableExtra("data");

					// A millisecond timestamp names the file, so each crop gets its own file next
					// to the camera capture.
					File newAvatarPic = new File(Environment
							.getExternalStorageDirectory().getPath()
							+ "/"
							+ getResources().getString(R.string.app_name)
							+ "/Images/"
							+ System.currentTimeMillis()
							+ ".jpg");
					if (newAvatarPic.exists())
						newAvatarPic.delete();
					else {
						File vDirPath = newAvatarPic.getParentFile();
						vDirPath.mkdirs();
					}

					try {
						FileOutputStream out = new FileOutputStream(
								newAvatarPic);
						// Written as JPEG at quality 100 and closed before upload, so postImage
						// reads a complete file.
						avatarImageBitmap.compress(Bitmap.CompressFormat.JPEG,
								100, out);
						out.flush();
						out.close();

						postImage(newAvatarPic);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			// The temporary camera capture is removed after any crop result, whether or not a
			// bitmap came back.
			try {
				if (picFile != null && picFile.exists())
					picFile.delete();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * 发送补充图片至服务器
	 * 
	 * @param image
	 *            : 将要发送图片源文件
	 */
	public void postImage(final File image) {
		showProgress(null);

		RequestParams params = new RequestParams();
		try {
			// The file goes in the multipart field "file" to FILE_UPLOAD.
			params.put("file", image);
		} catch (FileNotFoundException ex) {
		}

		String url = String.format("%s%s", API.ROOT_URL,
				API.FILE_UPLOAD);

		AsyncHttpClient client = new AsyncHttpClient();
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data,
					Throwable error) {
				hideProgress();

				// The local JPEG is deleted after the upload in both outcomes, so upload copies do
				// not pile up.
				image.delete();
			}

			@Override
			public void onSuccess(int statusCode, Header[] header, byte[] data) {
				hideProgress();

				image.delete();

				// Only 201 is treated as a successful upload.
				if (statusCode == 201) {

					JSONObject retObj = API
							.stringToJSONObject(new String(data));
					try {
						if (API.dueWithResponse(mContext, retObj)) {

							avatarFile = retObj.getJSONObject("result");
							if (avatarFile != null) {
								String url = avatarFile.getString("file_url");
								if (!url.startsWith("http://")
										&& !url.startsWith("https://"))
									url = String.format("%s%s",
											API.ROOT_URL, url);

								// The default avatar shows while loading and on error, and the
								// avatar_mask bitmap is passed along to shape the loaded image.
								avatarImage
										.setImageUrl(
												url,
												R.mipmap.avatar_default,
												R.mipmap.avatar_default,
												BitmapFactory.decodeResource(
														getResources(),
														R.drawable.avatar_mask),
												new ImageUrlAsyncTask.OnImageLoadedListener() {
													@Override
													public void onImageLoaded(
															ImageView imageView,
															Bitmap result) {

													}
												});
							}

						}
					} catch (Exception ex) {

					}
				}
			}
		});
	}

	/**
	 * 调用系统剪裁工具对图片进行裁剪
	 * 
	 * @param uri
	 */
	protected void photoCrop(Uri uri) {
		// Asks the system crop activity for a 1:1 crop scaled to 180x180 and returned inline as a
		// bitmap. The result comes back as request code 2.
		Intent intent = new Intent("com.android.camera.action.CROP");

		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 180);
		intent.putExtra("outputY", 180);
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", true);

		((Activity) mContext).startActivityForResult(intent, 2);
	}

	/**
	 * 加载分组列表
	 */
	private void loadGroupList() {
		showProgress(null);

		// Credentials and shop id all travel in the query string of this GET.
		String url = String.format("%s%s?token=%s&client_id=%s&shop_id=%d",
				API.ROOT_URL, API.GROUP_LIST_URL,
				MyApplication.mLoginManager.getToken(),
				MyApplication.mLoginManager.getClientId(),
				MyApplication.mLoginManager.getShopId());
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data,
					Throwable error) {

				// Failure still moves on to the config request, whose callbacks hide the progress
				// shown by loadGroupList.
				loadGroupConfigList();
			}

			@Override
			public void onSuccess(int statusCode, Header[] header, byte[] data) {
				if (statusCode == 200) {
					JSONObject retObj = API
							.stringToJSONObject(new String(data));

					try {
						if (API.dueWithResponse(mContext, retObj)) {
							groupArray = retObj.getJSONArray("result");
							if (groupArray != null && groupArray.length() > 0) {
								// Picks the first group by default, so okButtonClicked's group
								// check passes without the user opening the chooser.
								selectedGroup = 0;
								groups = new CharSequence[groupArray.length()];
								// Titles are copied in array order, keeping groups[i] matched to
								// groupArray entry i.
								for (int i = 0; i < groupArray.length(); i++) {
									groups[i] = groupArray.getJSONObject(i)
											.getString("title");
								}
								groupButton.setText(groups[0]);
							}
						}
					} catch (Exception ex) {
					}

					// 加载分组是否有配置信息
					loadGroupConfigList();

				}
			}
		});
	}

	/**
	 * 查看是否有分组详细配置信息，如有就显示下一步；如果没有就显示确定
	 */
	private void loadGroupConfigList() {

		// GET_GROUP_CONFIG_URL is formatted with the client id; this URL carries no client_id
		// query parameter.
		String url = String.format("%s%s?token=%s&shop_id=%d",
				API.ROOT_URL,
				String.format(API.GET_GROUP_CONFIG_URL,
						MyApplication.mLoginManager.getClientId()),
				MyApplication.mLoginManager.getToken(),
				MyApplication.mLoginManager.getShopId());

		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data,
					Throwable error) {
				hideProgress();
			}

			@Override
			public void onSuccess(int statusCode, Header[] header, byte[] data) {
				hideProgress();

				if (statusCode == 200) {
					JSONObject retObj = API
							.stringToJSONObject(new String(data));

					try {
						if (API.dueWithResponse(mContext, retObj)) {
							groupConfigArray = retObj.getJSONArray("result");

							if (groupConfigArray != null
									&& groupConfigArray.length() > 0) {
								// "Next" tells the user that confirming leads to the detail
								// screen; "OK" means the group is set at once.
								okButton.setText(R.string.next);
							} else {
								okButton.setText(R.string.ok);
							}
						}
					} catch (Exception ex) {
					}
				}
			}
		});
	}

	/**
	 * 加载会员相关分组信息
	 */
	private void loadMemberGroupInfo() {
		try {
			final String phone = phoneEdit.getText().toString();
			final String startDateStr = startDateButton.getText().toString();
			final String endDateStr = endDateButton.getText().toString();

			// Uses the same selectedGroup lookup as doSetGroup; a JSONException here goes to the
			// outer catch before any request.
			final JSONObject group = groupArray.getJSONObject(selectedGroup);
			String url = String.format("%s%s?phone=%s&token=%s&client_id=%s&shop_id=%d",
					API.ROOT_URL, String.format(
							API.GET_MEMBER_GROUP_URL, group.getInt("id")), phone,
					MyApplication.mLoginManager.getToken(),
					MyApplication.mLoginManager.getClientId(),
					MyApplication.mLoginManager.getShopId());

			AsyncHttpClient client = new AsyncHttpClient();
			client.get(url, new AsyncHttpResponseHandler() {

				@Override
				public void onFailure(int stateCode, Header[] header,
						byte[] data, Throwable error) {
					hideProgress();
				}

				@Override
				public void onSuccess(int statusCode, Header[] header, byte[] data) {
					hideProgress();

					if (statusCode == 200) {
						JSONObject retObj = API.stringToJSONObject(new String(data));

						try {
							if (API.dueWithResponse(mContext, retObj)) {
								// The server's result object is extended with the group id and
								// title, phone, dates and credentials, so the detail screen gets
								// everything it needs in one JSON string.
								JSONObject groupDataObj = retObj
										.getJSONObject("result");
								
								groupDataObj.put("id", group.getInt("id"));
								groupDataObj.put("group_title",
										group.getString("title"));
								groupDataObj.put("phone", phone);
								groupDataObj.put("started_at", startDateStr);
								groupDataObj.put("ended_at", endDateStr);
								groupDataObj.put("token",
										MyApplication.mLoginManager.getToken());
								groupDataObj.put("client_id",
										MyApplication.mLoginManager
												.getClientId());

								Intent intent = new Intent(mContext,
										SetGroupDetailActivity.class);
								intent.putExtra("groupData", groupDataObj.toString());
								intent.putExtra("groupId", group.getInt("id"));
								// The config list fetched earlier is passed on as a string, next
								// to the group data and the id.
								intent.putExtra("groupConfig", groupConfigArray.toString());

								// The detail screen is opened through mGroup under the name
								// "SetGroupDetail", not through startActivity.
								mGroup.startSubActivity("SetGroupDetail", intent);
							}
						} catch (Exception ex) {

						}
					}
				}
			});

		} catch (JSONException ex) {

		}
	}
}
