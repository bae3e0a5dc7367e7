package so.qaz.card.util.webImageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 显示网络图片的ImageView
 */
public class SmartImageView extends ImageView {

    private ImageUrlAsyncTask currentTask = null;

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(String url, int fallbackResource, int loadingResource, ImageUrlAsyncTask.OnImageLoadedListener listener) {
        setImageUrl(url, fallbackResource, loadingResource, null, listener);
    }

    /**
     * 先显示loadingResource，在后台加载url（有maskBitmap时加上遮罩），成功显示图片，失败显示fallbackResource
     */
    public void setImageUrl(String url, int fallbackResource, int loadingResource, Bitmap maskBitmap, ImageUrlAsyncTask.OnImageLoadedListener listener) {
        if (currentTask != null) {
            currentTask.cancel(true);
        }
        setImageResource(loadingResource);
        currentTask = new ImageUrlAsyncTask(this, url, fallbackResource, maskBitmap, listener);
        currentTask.execute();
    }
}
