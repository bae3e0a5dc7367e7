/*
 * Shows the camera preview full screen on a plain SurfaceView and tries to read a QR code from
 * each preview frame. onCreate opens the camera and registers this activity as both the frame
 * callback and the surface's callback. Once the surface exists, surfaceCreated attaches the
 * preview to it and starts it. The first frame that decodes ends the activity with the text, and
 * onDestroy detaches the callback and releases the camera.
 */
package so.qaz.card;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * 扫描二维码：识别成功后在"result"中返回内容
 */
@SuppressWarnings("deprecation")
public class CameraScannerActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Held from onCreate to onDestroy. It is null when opening failed; in that case the activity
     * ends before the surface callback is registered.
     */
    private Camera camera = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SurfaceView surfaceView = new SurfaceView(this);
        setContentView(surfaceView);

        try {
            // Camera.open() returns null when there is no back-facing camera, so a null result and
            // a thrown failure both lead to the cancel below.
            camera = Camera.open();
        } catch (Exception e) {
            camera = null;
        }
        if (camera == null) {
            // 无法打开相机：返回空的extras，调用方读取getExtras()后提示无法识别
            setResult(RESULT_CANCELED, new Intent().putExtras(new Bundle()));
            finish();
            return;
        }
        camera.setPreviewCallback(this);
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (camera != null) {
            // The callback is cleared first so that no further frame reaches onPreviewFrame while
            // the camera is stopped and released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        try {
            // Reads the whole frame as luminance: a crop at 0,0 with the full preview width and
            // height, not mirrored. In the default NV21 preview format the first width*height
            // bytes are the luminance plane, for example 307200 bytes for 640x480.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            Intent intent = new Intent();
            intent.putExtra("result", result.getText());
            // The decoded text goes back under the result extra, and finish() hands it to the
            // caller.
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            // 这一帧没有可识别的二维码，等待下一帧
        }
    }
}
