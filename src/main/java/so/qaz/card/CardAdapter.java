/*
 * Feeds a list view with card entries from a JSONArray, one JSON object per row. Each row is
 * inflated from layout_card_info once, and its child views are cached in an InnerItem tag for
 * reuse. showLevel is fixed at construction and decides which optional block a row shows: 1 shows
 * the status badge, 2 shows the count details, and any other value shows neither. setItems only
 * swaps the array, so the caller must call notifyDataSetChanged afterwards.
 */
package so.qaz.card;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.qaz.card.util.API;
import so.qaz.card.util.webImageview.ImageUrlAsyncTask;
import so.qaz.card.util.webImageview.SmartImageView;

public class CardAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext = null;

    //显示等级(1：显示状态 2：显示数量详情 其他：都不显示)
    private int showLevel = 0;

    /**
     * Held as given, not copied, so later changes the caller makes to it appear on the next
     * redraw.
     */
    private JSONArray cardArray = null;

    public CardAdapter(Context context, int level) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
        showLevel = level;
    }

    public void setItems(JSONArray array) {
        cardArray = array;
    }

    @Override
    public int getCount() {
        return cardArray != null ? cardArray.length() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null when no array is set or the position holds no JSON object. getView then
        // leaves the row's previous contents in place.
        JSONObject obj = null;
        try {
            if (cardArray != null) {
                obj = cardArray.getJSONObject(position);
            }
        } catch (JSONException e) {
        }
        return obj;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Holds a row's child views so that recycled rows skip findViewById.
     */
    public final class InnerItem {
        public TextView cardId;
        public SmartImageView cardLogo;
        public TextView cardName;
        public TextView cardState;
        public FrameLayout cardCountDetail;
        public TextView setCount;
        public TextView checkedCount;
        public TextView remainCount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InnerItem item;

        if (convertView == null) {
            item = new InnerItem();

            convertView = mInflater.inflate(R.layout.layout_card_info, null);

            item.cardId = (TextView)convertView.findViewById(R.id.card_id);

            item.cardLogo = (SmartImageView)convertView.findViewById(R.id.card_logo);

            item.cardName = (TextView)convertView.findViewById(R.id.card_name);

            item.cardState = (TextView)convertView.findViewById(R.id.card_state);
            // Visibility is set only when a row is inflated; this is enough because showLevel
            // never changes for an adapter.
            item.cardState.setVisibility(showLevel == 1 ? View.VISIBLE : View.GONE);

            item.cardCountDetail = (FrameLayout)convertView.findViewById(R.id.card_count_detail);
            item.cardCountDetail.setVisibility(showLevel == 2 ? View.VISIBLE : View.GONE);

            item.setCount = (TextView)convertView.findViewById(R.id.set_count);

            item.checkedCount = (TextView)convertView.findViewById(R.id.checked_count);

            item.remainCount = (TextView)convertView.findViewById(R.id.remain_count);

            convertView.setTag(item);
        } else {
            item = (InnerItem)convertView.getTag();
        }

        JSONObject obj = (JSONObject)getItem(position);
        if (obj != null) {
            try {
                // getInt throws when "id" is missing or not a number, and the catch below then
                // skips every later field of the row.
                item.cardId.setText(mContext.getString(R.string.card_id, obj.getInt("id")));

                String logoURL = obj.getString("cover_url");
                // Relative paths are prefixed with API.ROOT_URL, so "/img/a.png" becomes ROOT_URL
                // followed by "/img/a.png"; absolute http and https URLs pass through unchanged.
                if (logoURL != null && !logoURL.startsWith("http://") && !logoURL.startsWith("https://")) {
                    logoURL = String.format("%s%s", API.ROOT_URL, logoURL);
                }
                // The listener passed here does nothing when the image has loaded.
                item.cardLogo.setImageUrl(logoURL, R.mipmap.logo_default, R.mipmap.logo_default, new ImageUrlAsyncTask.OnImageLoadedListener() {

                    @Override
                    public void onImageLoaded(ImageView imageView, Bitmap loadedBitmap) {

                    }
                });

                // Optional fields fall back to an empty string or 0 when absent.
                item.cardName.setText(mContext.getString(R.string.card_name, obj.has("title") ? obj.getString("title") : ""));

                item.cardState.setText(obj.has("badge_text") ? obj.getString("badge_text") : "");

                item.setCount.setText(mContext.getString(R.string.set_count, obj.has("acquired_count") ? obj.getInt("acquired_count") : 0));

                item.checkedCount.setText(mContext.getString(R.string.checked_count, obj.has("checked_count") ? obj.getInt("checked_count") : 0));

                item.remainCount.setText(mContext.getString(R.string.remain_count, obj.has("remain") ? obj.getInt("remain") : 0));
                // The remaining count is filled in but kept invisible, so it still takes up its
                // space in the layout.
                item.remainCount.setVisibility(View.INVISIBLE);
            } catch (JSONException e) {
            }
        }

        return convertView;
    }

}
