/*
 * Loads one image off the main thread and puts it, or a fallback drawable, into a given ImageView.
 * doInBackground loads the url synchronously and, when a mask is given, passes the result with it
 * to API.maskImage. onPostExecute then runs on the main thread to set the view and notify the
 * listener.
 */
package so.qaz.card.util.webImageview;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import so.qaz.card.util.API;

/**
 * 通过MyApplication配置的ImageLoader在后台加载图片
 */
public class ImageUrlAsyncTask extends AsyncTask<Void, Void, Bitmap> {

    /**
     * Called on the main thread after the view has been set. loadedBitmap is null when the
     * fallback resource was shown.
     */
    public interface OnImageLoadedListener {
        void onImageLoaded(ImageView imageView, Bitmap loadedBitmap);
    }

    private ImageView imageView;
    private String url;
    private int fallbackResource;
    private Bitmap maskBitmap;
    private OnImageLoadedListener listener;

    public ImageUrlAsyncTask(ImageView imageView, String url, int fallbackResource, Bitmap maskBitmap, OnImageLoadedListener listener) {
        this.imageView = imageView;
        this.url = url;
        this.fallbackResource = fallbackResource;
        this.maskBitmap = maskBitmap;
        this.listener = listener;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        // A null or empty url skips loading and ends in the fallback resource.
        if (url == null || url.length() == 0) {
            return null;
        }
        try {
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(url);
            return (bitmap != null && maskBitmap != null) ? API.maskImage(bitmap, maskBitmap) : bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * AsyncTask does not run this for a cancelled task, so a task that SmartImageView has replaced
     * leaves the view alone.
     */
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(fallbackResource);
        }
        if (listener != null) {
            listener.onImageLoaded(imageView, bitmap);
        }
    }
}
