/*
 * Lets the user fill in the fields of a group record, one list row per entry of a config array,
 * and then submit the record to the server. The record (groupDataObj) and its config
 * (groupConfigArray) arrive as JSON strings in the launching intent, and the row editors, the date
 * picker and the image upload all write their values into groupDataObj under each config entry's
 * "key". Tapping a Date row opens a picker. Tapping an Image row picks or captures a photo, which
 * onActivityResult compresses and postImage uploads; the returned URL becomes the field value.
 * okButtonClicked checks that every configured key has a value, then a confirm dialog leads to
 * doSetGroup, which posts the record and broadcasts a reload when the server accepts it.
 */
package so.qaz.card;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.qaz.card.util.API;
import so.qaz.card.util.GetPathFromUri;
import so.qaz.card.util.UnScrollableListView;
import so.qaz.card.util.webImageview.ImageUrlAsyncTask;
import so.qaz.card.util.webImageview.SmartImageView;

/**
 * Its fields are shared by the list adapter, the dialog callbacks and the asynchronous HTTP
 * callbacks, all of which read or change them on later events.
 */
public class SetGroupDetailActivity extends BaseActivity {
	private UnScrollableListView groupDetailList;
	private GroupDetailAdapter groupDetailAdapter;
	
	/**
	 * The record being edited, keyed by config "key". It is changed in place while editing, and
	 * every key it holds is sent as a form parameter by doSetGroup.
	 */
	private JSONObject groupDataObj;
	/**
	 * One entry per list row, each read for "key", "i18n" (the label), "type" (Integer, Date,
	 * Image, Enum, or anything else shown as text) and, for Enum, a "values" object that maps
	 * stored keys to display labels.
	 */
	private JSONArray groupConfigArray;
	/**
	 * Inserted into API.SET_GROUP_URL with String.format; it is 0 when the intent has no "groupId"
	 * extra.
	 */
	private int groupId;
	private JSONObject imageFile;
	/**
	 * Output file for the camera, set in takePhoto and deleted once onActivityResult has
	 * compressed it.
	 */
	private File picFile;
	/**
	 * The row tapped last. postImage's success callback reads it to choose which config key
	 * receives the uploaded URL.
	 */
	private int listItemIndex;
	
	public SetGroupDetailActivity() {
		groupDetailList = null;
		groupDetailAdapter = null;
		groupDataObj = null;
		groupConfigArray = null;
		groupId = 0;
		imageFile = null;
		picFile = null;
		listItemIndex = 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_group_detail);
		
		groupDataObj = API.stringToJSONObject(getIntent().getStringExtra("groupData"));
		groupConfigArray = API.stringToJSONArray(getIntent().getStringExtra("groupConfig"));
		groupId = getIntent().getIntExtra("groupId", 0);
		
		initWithTitle(R.mipmap.back, getString(R.string.set_vip_group_detail), 0);
		
		groupDetailList = (UnScrollableListView) findViewById(R.id.group_detail_list);
		groupDetailAdapter = new GroupDetailAdapter(mContext);
		groupDetailList.setAdapter(groupDetailAdapter);
		// Only Date and Image rows react to taps; Integer, Enum and text rows are edited through
		// their inline EditText or Spinner.
		groupDetailList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// Saved before dispatch because a photo result arrives later in onActivityResult,
				// which carries no row position.
				listItemIndex = position;
				JSONObject obj = (JSONObject) groupDetailAdapter.getItem(position);
				try {
					if (obj != null) {
						String type = obj.getString("type");
						if(type.equalsIgnoreCase("Date")){
							showDatePickerWithIndex(position);
						} else if(type.equalsIgnoreCase("Image")){
							takeOrChoosePhoto();
						}
					}
				} catch (JSONException e) {
					
				}
			}
		});
	}
	
	/**
	 * Walks the config in order and stops at the first key that is missing, empty or holds the
	 * text "null" (any case), so a JSON null also fails. Example: with configs for keys "phone"
	 * and "level", where "level" is "", a toast names the level label and no dialog opens.
	 */
	public void okButtonClicked(View v){
		boolean isConfigOk = true;
		for(int i = 0; i < groupConfigArray.length(); i++){
			try {
				JSONObject configObj = groupConfigArray.getJSONObject(i);
				String key = configObj.getString("key");
				String string;
				if(groupDataObj.has(key)){
					string = groupDataObj.getString(key);
				}else{
					string = "";
				}
				if(string.equalsIgnoreCase("null")){
					string = "";
				}
				if(string.length() == 0){
					isConfigOk = false;
					// getItem maps list position directly to config index, so the label shown in
					// the toast matches the row that is empty.
					ToastShow(getString(R.string.group_detail_error, configObj.getString("i18n")));
					break;
				}
			} catch (JSONException e) {
				
			}
		}
		if(isConfigOk){
			AlertDialog myDialog = new AlertDialog.Builder(mContext)
					.setTitle(R.string.set_group_confirm)
					.setMessage(getString(R.string.set_group_message))
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
						
					})
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							doSetGroup();
						}
					})
					.create();
			// Clears the flags that stop the dialog window from taking focus and input, and asks
			// for the soft keyboard to be visible when it opens.
			myDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			myDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			myDialog.show();
		}
	}
	
	private void takeOrChoosePhoto() {
		// Item 0 opens an image picker with request code 0; item 1 starts the camera with request
		// code 1. onActivityResult tells the two apart only by these codes.
		final CharSequence[] items = {getString(R.string.avatar_source_album), getResources().getString(R.string.avatar_source_camera)};
		AlertDialog myDialog = new AlertDialog.Builder(mContext)
				.setTitle(R.string.avatar_source)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							intent.setType("image/*");
							((Activity)mContext).startActivityForResult(Intent.createChooser(intent, ""), 0);
						} else {
							takePhoto();
						}
					}
				}).create();
		myDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		myDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		myDialog.show();
	}
	
	private void takePhoto(){
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// A fixed path under external storage, <app name>/Images/new_upload.jpg. An older file
		// there is deleted, otherwise its directories are created, so the camera writes to a fresh
		// file.
		picFile = new File(Environment.getExternalStorageDirectory().getPath() + "/"+ getResources().getString(R.string.app_name) + "/Images/" + "new_upload" + ".jpg");
		if (!picFile.exists()) {
			File vDirPath = picFile.getParentFile();
			vDirPath.mkdirs();
		} else {
			picFile.delete();
		}
		Uri imageUri = Uri.fromFile(picFile);
		// With EXTRA_OUTPUT the camera app saves the full image to picFile instead of returning it
		// in the result intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		((Activity)mContext).startActivityForResult(intent, 1);
	}
	
	private void doSetGroup() {
		try {
			showProgress(null);
			RequestParams params = new RequestParams();
			// Copies every key in groupDataObj, including keys that no config entry names, into
			// the POST form.
			Iterator<String> it = groupDataObj.keys();
			while(it.hasNext()){
				String key = it.next();
				params.put(key, groupDataObj.get(key));
			}
			// The group id goes into the path; token, client id and shop id from the login manager
			// go into the query string.
			String url = String.format("%s%s?token=%s&client_id=%s&shop_id=%d",
					API.ROOT_URL, String.format(API.SET_GROUP_URL, groupId),
					MyApplication.mLoginManager.getToken(), MyApplication.mLoginManager.getClientId(), MyApplication.mLoginManager.getShopId());
			AsyncHttpClient client = new AsyncHttpClient();
			client.post(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
					// A failed request only hides the progress indicator; the screen stays open so
					// the user can retry.
					hideProgress();
				}

				@Override
				public void onSuccess(int stateCode, Header[] header, byte[] data) {
					hideProgress();
					// Success needs status 201, then API.dueWithResponse must accept the body,
					// then "result" must read "true"; any other status does nothing after hiding
					// progress.
					if (stateCode == 201) {
						JSONObject retObj = API.stringToJSONObject(new String(data));
						try {
							if (API.dueWithResponse(mContext, retObj)) {
								if (retObj.getString("result").equalsIgnoreCase("true")) {
									ToastShow(getString(R.string.set_group_success));
									// After returning to the root activity it broadcasts
									// "ReloadInfo" with the record's phone and type "group". If
									// groupDataObj has no "phone", getString throws and no
									// broadcast is sent.
									mGroup.finishToRootActivity();
									Intent intent = new Intent();  
						            intent.setAction("ReloadInfo");
						            JSONObject dataObj = new JSONObject();
						            dataObj.put("phone", groupDataObj.getString("phone"));
						            dataObj.put("type", "group");
						            intent.putExtra("data", dataObj.toString());
						            sendBroadcast(intent); 
								} else {
									ToastShow(getString(R.string.set_group_failed));
								}
							}
						} catch (Exception e) {
							
						}
					}
				}
			});
		} catch (JSONException e) {
			
		}
	}
	
	/**
	 * index is both the list position and the config index. The stored value is split on every
	 * non-digit character, so a yyyy-MM-dd value gives three numbers. The month is reduced by one
	 * because DatePickerDialog takes 0-based months (month "07" becomes 6), and onDateSet adds the
	 * one back.
	 */
	private void showDatePickerWithIndex(final int index){
		try {
			final String key = groupConfigArray.getJSONObject(index).getString("key");
			String value = groupDataObj.getString(key);
			// An empty value opens no picker. A missing key or fewer than three digit groups
			// throws, the catch swallows it, and nothing opens.
			if(value.length() > 0){
				String[] dateArray = value.split("\\D");
				int year = Integer.parseInt(dateArray[0]);
				int month = Integer.parseInt(dateArray[1]) - 1;
				int day = Integer.parseInt(dateArray[2]);
				DatePickerDialog datePicker = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener(){

					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						try {
							// Zero-padding rebuilds the yyyy-MM-dd form that getView parses, e.g.
							// month index 6 becomes "07".
							String dateStr = String.format("%d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
							groupDataObj.put(key, dateStr);
							groupDetailAdapter.notifyDataSetChanged();
						} catch (JSONException e) {
							
						}
					}
					
				}, year, month, day);
				datePicker.show();
			}
		} catch (Exception e) {
			
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each result is compressed into a new file named by the current time, so two uploads
		// never share a local path.
		File newAvatarPic = new File(Environment.getExternalStorageDirectory().getPath() + "/"
				+ getResources().getString(R.string.app_name) + "/Images/"
				+ System.currentTimeMillis() + ".jpg");
		// If there is no folder then make it. If there was already the same file, delete it.
		if (newAvatarPic.exists()) {
			newAvatarPic.delete();
		} else {
			File vDirPath = newAvatarPic.getParentFile();
			vDirPath.mkdirs();
		}

		if (requestCode == 0) {
			// Choose image from Album
			if (data != null) {
				Uri fileUri = data.getData();
				String filePath = GetPathFromUri.getPath(mContext, fileUri);
				// GetPathFromUri turns the picked content URI into a file path. Without one,
				// nothing is compressed, newAvatarPic does not exist, and no upload starts.
				if(filePath != null && filePath.length() > 0 && newAvatarPic != null){
					API.compressImageFromFile(filePath, newAvatarPic);
				} else {
					ToastShow(getString(R.string.load_picture_error));
				}
			}
		} else if (requestCode == 1) {
			// Use camera to take photo
			boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			if (sdCardExist && newAvatarPic != null) {
				// Reads the fixed camera path from takePhoto, which the camera app wrote through
				// EXTRA_OUTPUT.
				API.compressImageFromFile(picFile.getAbsolutePath(), newAvatarPic);
			} else {
				ToastShow(getString(R.string.not_find_sd_card));
			}
		}
		
		// The camera's file is removed on every result, whichever branch ran, once its compressed
		// copy exists.
		if (picFile != null && picFile.exists() ) {
			picFile.delete();
		}
		
		// Upload only starts when compression actually produced the file.
		if (newAvatarPic != null && newAvatarPic.exists()) {
			postImage(newAvatarPic);
		}
	}
	
	/**
	 * Sends the file as the multipart field "file" to API.FILE_UPLOAD. The local compressed copy
	 * is deleted in both callbacks, since only the server copy is used afterwards.
	 */
	public void postImage(final File image) {
		showProgress(null);
		RequestParams params = new RequestParams();
		try {
			params.put("file", image);
		} catch (FileNotFoundException e1) {
			
		}
		String url = String.format("%s%s", API.ROOT_URL, API.FILE_UPLOAD);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] data, Throwable error) {
				hideProgress();
				image.delete();
			}
			
			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] data) {
				hideProgress();
				image.delete();
				if (stateCode == 201) {
					JSONObject retObj = API.stringToJSONObject(new String(data));
					try {
						if (API.dueWithResponse(mContext, retObj)) {
							imageFile = retObj.getJSONObject("result");
							if (imageFile != null) {
								// The "file_url" from the result is stored under the key of the
								// row at listItemIndex. The refresh then shows it, with getView
								// prefixing ROOT_URL when the URL is relative.
								String url = imageFile.getString("file_url");
								String key = groupConfigArray.getJSONObject(listItemIndex).getString("key");
								groupDataObj.put(key, url);
								groupDetailAdapter.notifyDataSetChanged();
							} 
						}
					} catch (Exception e) {
						
					}
				}
			}
		});
	}
	
	/**
	 * One row per config entry. Each row layout holds four value widgets, and getView shows
	 * exactly one of them, chosen by the entry's type.
	 */
	public class GroupDetailAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public GroupDetailAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return groupConfigArray != null ? groupConfigArray.length() : 0;
		}

		@Override
		public Object getItem(int position) {
			JSONObject object = null;
			try {
				if(groupConfigArray != null){
					object = groupConfigArray.getJSONObject(position);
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			InnerItem innerItem;
			// Listeners are attached once, when a row is created, and keep the row's InnerItem.
			// Because position is rebound on every call, a recycled row's listeners write to the
			// key of the row it now shows.
			if (convertView == null) {
				innerItem = new InnerItem();
				convertView = mInflater.inflate(R.layout.layout_group_detail, null);
				innerItem.configName = (TextView) convertView.findViewById(R.id.config_name);
				innerItem.configValue = (TextView) convertView.findViewById(R.id.value_text);
				innerItem.valueEdit = (EditText) convertView.findViewById(R.id.value_edit);
				innerItem.valueEdit.addTextChangedListener(new MyTextWatcher(innerItem));
				innerItem.valueSpinner = (Spinner) convertView.findViewById(R.id.value_spinner);
				innerItem.valueSpinner.setOnItemSelectedListener(new MyItemSelectListener(innerItem));
				innerItem.valueImage = (SmartImageView) convertView.findViewById(R.id.value_image);
				convertView.setTag(innerItem);
			} else {
				innerItem = (InnerItem) convertView.getTag();
			}
			innerItem.position = position;
			JSONObject obj = (JSONObject) getItem(position);
			if (obj != null) {
				try {
					innerItem.configName.setText(obj.getString("i18n"));
					String key = obj.getString("key");
					String value;
					if(groupDataObj.has(key)){
						value = groupDataObj.getString(key);
					}else{
						value = "";
					}
					if(value.equalsIgnoreCase("null")){
						value = "";
					}
					String type = obj.getString("type");
					if (type.equalsIgnoreCase("Integer")) {
						innerItem.configValue.setVisibility(View.GONE);
						innerItem.valueEdit.setVisibility(View.VISIBLE);
						innerItem.valueSpinner.setVisibility(View.GONE);
						innerItem.valueImage.setVisibility(View.GONE);
						// setText fires the row's TextWatcher, which writes the shown value back
						// into groupDataObj. position is already updated, so it lands on this
						// row's key; a missing or "null" value becomes "".
						innerItem.valueEdit.setText(value);
						innerItem.valueEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
						innerItem.valueEdit.setHint(getString(R.string.group_detail_hint, obj.getString("i18n")));
					} else if(type.equalsIgnoreCase("Date")) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						innerItem.configValue.setVisibility(View.VISIBLE);
						innerItem.valueEdit.setVisibility(View.GONE);
						innerItem.valueSpinner.setVisibility(View.GONE);
						innerItem.valueImage.setVisibility(View.GONE);
						try {
							// A value that does not parse as yyyy-MM-dd, including an empty one,
							// is replaced by today's date on screen and in groupDataObj. A Date
							// field whose row has been displayed therefore always passes the check
							// in okButtonClicked.
							sdf.parse(value);
							innerItem.configValue.setText(value);
						} catch (ParseException e) {
							value = sdf.format(new Date());
							innerItem.configValue.setText(value);
							groupDataObj.put(key, value);
						}
					} else if(type.equalsIgnoreCase("Image")) {
						innerItem.configValue.setVisibility(View.GONE);
						innerItem.valueEdit.setVisibility(View.GONE);
						innerItem.valueSpinner.setVisibility(View.GONE);
						innerItem.valueImage.setVisibility(View.VISIBLE);
						// A relative path gets ROOT_URL in front; http and https URLs are used as
						// they are; an empty value stays empty. avatar_default is passed for both
						// image arguments.
						if(value.length() > 0){
							if(!(value.startsWith("http://") || value.startsWith("https://"))){
								value = String.format("%s%s", API.ROOT_URL, value);
							}
						}
						innerItem.valueImage.setImageUrl(value, R.mipmap.avatar_default, R.mipmap.avatar_default, new ImageUrlAsyncTask.OnImageLoadedListener(){

							@Override
							public void onImageLoaded(ImageView imageView,
									Bitmap result) {
								
							}
							
						});
					} else if(type.equalsIgnoreCase("Enum")){
						innerItem.configValue.setVisibility(View.GONE);
						innerItem.valueEdit.setVisibility(View.GONE);
						innerItem.valueSpinner.setVisibility(View.VISIBLE);
						innerItem.valueImage.setVisibility(View.GONE);
						// The spinner lists labels in the order the "values" keys are iterated,
						// and selects the first key equal to the current value, ignoring case, or
						// row 0 if none matches. Example: {"1":"Gold","2":"Silver"} with value "2"
						// lists Gold and Silver and selects 1.
						JSONObject values = obj.getJSONObject("values");
						if(values != null && values.length() > 0){
							ArrayList<String> list = new ArrayList<String>();
							Iterator<String> it = values.keys();
							// Index of the key matching the current value, -1 when none matches
							int selectedIndex = -1;
							int keyIndex = 0;
							while(it.hasNext()){
								String valueKey = it.next();
								list.add(values.getString(valueKey));
								if(selectedIndex < 0 && valueKey.equalsIgnoreCase(value)){
									selectedIndex = keyIndex;
								}
								keyIndex ++;
							}
							int count = values.length();
							ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, list);
							adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							innerItem.valueSpinner.setAdapter(adapter);
							innerItem.valueSpinner.setSelection(selectedIndex < 0 || selectedIndex >= count ? 0 : selectedIndex);
						}
					} else {
						// Any type other than the four named above is edited as plain text.
						innerItem.configValue.setVisibility(View.GONE);
						innerItem.valueEdit.setVisibility(View.VISIBLE);
						innerItem.valueSpinner.setVisibility(View.GONE);
						innerItem.valueImage.setVisibility(View.GONE);
						innerItem.valueEdit.setText(value);
						innerItem.valueEdit.setInputType(InputType.TYPE_CLASS_TEXT);
						innerItem.valueEdit.setHint(getString(R.string.group_detail_hint, obj.getString("i18n")));
					}
				} catch (JSONException e) {
					
				}
			}
			return convertView;
		}

		/**
		 * Holds one row's widgets. position is rebound on each getView so the listeners know which
		 * config entry they serve.
		 */
		public final class InnerItem {
			public int position;
			public TextView configName;
			public TextView configValue;
			public EditText valueEdit;
			public Spinner valueSpinner;
			public SmartImageView valueImage;
		}
		
		class MyTextWatcher implements TextWatcher {
			private InnerItem itemView;
			
			public MyTextWatcher(InnerItem pItemView){
				itemView = pItemView;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Stores the raw text under the row's key as a string, for Integer rows too.
				if(s == null){
					return;
				}
				try{
					JSONObject obj = (JSONObject) groupDetailAdapter.getItem(itemView.position);
					if (obj != null) {
						String key = obj.getString("key");
						groupDataObj.put(key, s.toString());
					}
				}catch(JSONException e){
					
				}
			}
		}
		
		class MyItemSelectListener implements AdapterView.OnItemSelectedListener {
			private InnerItem itemView;
			
			public MyItemSelectListener(InnerItem pItemView){
				itemView = pItemView;
			}

			/**
			 * Walks the "values" keys in the same order getView used to build the labels, and
			 * stores the key at the chosen index, not the label; e.g. index 1 stores "2" for
			 * {"1":"Gold","2":"Silver"}.
			 */
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
				try{
					JSONObject obj = (JSONObject) groupDetailAdapter.getItem(itemView.position);
					if (obj != null) {
						String key = obj.getString("key");
						JSONObject values = obj.getJSONObject("values");
						if(values != null && values.length() > 0){
							Iterator<String> it = values.keys();
							int keyIndex = 0;
							String keyValue = "";
							while(it.hasNext()){
								if(keyIndex == index){
									keyValue = it.next();
									break;
								}else{
									it.next();
								}
								keyIndex++;
							}
							groupDataObj.put(key, keyValue);
						}
					}
				}catch(JSONException e){
					e.printStackTrace();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		}
	}

}
