/*
 * An ImageView that owns at most one ImageUrlAsyncTask at a time. It shows the loading resource at
 * once, and it cancels the previous task when asked for a different url.
 */
package so.qaz.card.util.webImageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 显示网络图片的ImageView
 */
public class SmartImageView extends ImageView {

    /**
     * Both fields describe the last load started and stay set after it finishes. A later call with
     * the same url is therefore skipped, even if that load has already ended.
     */
    private ImageUrlAsyncTask currentTask = null;
    private String currentUrl = null;

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(String url, int fallbackResource, int loadingResource, ImageUrlAsyncTask.OnImageLoadedListener listener) {
        setImageUrl(url, fallbackResource, loadingResource, null, listener);
    }

    /**
     * 先显示loadingResource，在后台加载url（有maskBitmap时加上遮罩），成功显示图片，失败显示fallbackResource；
     * 已在显示或加载同一url时不再加载（列表每次测量都会重新绑定各行）
     */
    public void setImageUrl(String url, int fallbackResource, int loadingResource, Bitmap maskBitmap, ImageUrlAsyncTask.OnImageLoadedListener listener) {
        if (currentTask != null) {
            // TextUtils.equals treats two nulls as equal. When a row is rebound to the same url
            // the shown image is kept, and a different url cancels the old task.
            if (TextUtils.equals(url, currentUrl)) {
                return;
            }
            // cancel(true) may interrupt the loading thread, and the cancelled task's
            // onPostExecute does not run.
            currentTask.cancel(true);
        }
        currentUrl = url;
        setImageResource(loadingResource);
        currentTask = new ImageUrlAsyncTask(this, url, fallbackResource, maskBitmap, listener);
        currentTask.execute();
    }
}
