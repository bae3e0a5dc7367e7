/*
 * Collects the app's shared helpers. These are the server base address and relative endpoint
 * paths, JSON parsing that returns null instead of throwing, digit checks for phone and card
 * numbers, and reading of the server's status and error envelope. It also prepares images for
 * upload. compressImageFromFile subsamples by a whole factor, scales the longer side down to 540
 * px, applies the EXIF rotation, and passes the bitmap to compressImageToFile, which lowers the
 * JPEG quality in steps of 10 until it fits, then writes the file. maskImage cuts a bitmap with a
 * mask bitmap, and ImageToRoundCorner applies it with the avatar_mask drawable.
 */
package so.qaz.card.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.qaz.card.R;

public class API {

    // the card server; the system property card.root_url points the app at another one
    public static final String ROOT_URL = System.getProperty("card.root_url", "https://cardapi.example/");

    /**
     * Paths are appended to ROOT_URL. %s placeholders take strings and %d placeholders take ints;
     * passing a String for %d makes String.format throw IllegalFormatConversionException.
     */
    public static final String GROUP_LIST_URL = "api/groups/all";
    public static final String VIP_INFO_URL = "api/members/%s/info";
    public static final String USER_CARD_LIST_URL = "api/card_tpls/member_info";
    public static final String CARD_INFO_URL = "api/cards/%s/card_info";

    public static final String CHECK_CARD_URL = "api/cards/%s/check";
    public static final String CHECK_USER_CARD_URL = "api/card_tpls/%d/check";
    public static final String SPEND_MONEY_URL = "api/money/spend";
    public static final String SET_MONEY_URL = "api/money/charge";

    public static final String CHECK_PHONE_FOR_CARD_URL = "api/capchas/validate_check_cards";
    public static final String CHECK_PHONE_FOR_GROUP_URL = "api/capchas/validate_group";
    public static final String CHECK_PHONE_FOR_MONEY_URL = "api/capchas/validate_spend_money";
    public static final String CHECK_PHONE_FOR_PASSWORD_URL = "api/members/%s/send_capcha_recover_password";
    public static final String LOGIN_URL = "api/members/login";
    public static final String FILE_UPLOAD = "api/images/create";
    public static final String CHANGE_PASSWORD_URL = "api/members/%s/change_password";

    public static final String GET_BLOG_LIST_URL = "api/activities/client_info";
    public static final String GET_REPORT_URL = "api/clients/report";

    public static final String SEND_CARD_URL = "api/card_tpls/%d/acquire";
    public static final String SENDABLE_CARD_LIST_URL = "api/card_tpls/sendable_by";
    public static final String SET_GROUP_URL = "api/groups/%d/update_member_info";
    public static final String GET_MEMBER_GROUP_URL = "api/groups/%d/member_info";
    public static final String CHECK_CARD_CHECKABLE_URL = "api/cards/%s/can_check";
    public static final String CHECK_CARD_SENDABLE_URL = "api/card_tpls/%d/can_acquire";
    public static final String CHECK_USER_CARD_CHECKABLE_URL = "api/card_tpls/%d/can_check";
    public static final String CHECK_PHONE_CODE = "api/capchas/valid_code";

    public static final String GET_GROUP_CONFIG_URL = "api/clients/%s/setting";
    public static final String SHOP_LIST_URL = "api/clients/%s/shops";

    /**
     * Returns null instead of throwing when the text is null, empty or not a JSON object.
     */
    public static JSONObject stringToJSONObject(String str) {
        JSONObject obj = null;
        try {
            obj = new JSONObject(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Same as stringToJSONObject, but expects a top-level JSON array.
     */
    public static JSONArray stringToJSONArray(String str) {
        JSONArray obj = null;
        try {
            obj = new JSONArray(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Copies every element except the one at index id into a new array. Example: [a,b,c] with id 1
     * gives [a,c]. An id outside 0..length-1 returns a full copy, and a null src returns null.
     */
    public static JSONArray removeFromJsonArray(JSONArray src, int id) {
        JSONArray dest = null;
        if (src != null) {
            dest = new JSONArray();
            try {
                for (int i = 0; i < src.length(); i++) {
                    if (i != id) {
                        dest.put(src.get(i));
                    }
                }
            } catch (JSONException e) {

            }
        }
        return dest;
    }

    /**
     * Accepts exactly 11 characters, each in '0'..'9'. Example: "13800000000" passes and
     * "1380000000a" fails. Null or any other length gives false.
     */
    public static boolean checkPhoneNumber(String phoneNumber) {
        boolean result = false;
        if (phoneNumber != null && phoneNumber.length() == 11) {
            boolean ok = true;
            for (int i = 0; i < phoneNumber.length(); i++) {
                char a = (char) phoneNumber.getBytes()[i];
                if (a > '9' || a < '0') {
                    ok = false;
                    break;
                }
            }
            result = ok;
        }
        return result;
    }

    /**
     * Checks only the length, which must be 8 to 16 characters inclusive. The content is not
     * checked.
     */
    public static boolean checkPasswordAvailable(String pw) {
        return (pw != null && pw.length() >= 8 && pw.length() <= 16);
    }

    /**
     * The same digit check as checkPhoneNumber, but for exactly 12 characters.
     */
    public static boolean checkCardNumber(String cardNumber) {
        boolean result = false;
        if (cardNumber != null && cardNumber.length() == 12) {
            boolean ok = true;
            for (int i = 0; i < cardNumber.length(); i++) {
                char a = (char) cardNumber.getBytes()[i];
                if (a > '9' || a < '0') {
                    ok = false;
                    break;
                }
            }
            result = ok;
        }
        return result;
    }

    /**
     * Returns true only when "status" equals "success", ignoring case. Otherwise, if a context is
     * given and "error" is non-empty, that text is shown as a long toast. A missing "status" or
     * "error" key throws JSONException, which is swallowed, so the result stays false.
     */
    public static boolean dueWithResponse(Context context, JSONObject resObj) {
        boolean result = false;
        try {
            if (resObj != null) {
                String status = resObj.getString("status");
                if (status != null && status.equalsIgnoreCase("success")) {
                    result = true;
                } else if (context != null) {
                    String error = resObj.getString("error");
                    if (error != null && error.length() > 0) {
                        Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Decodes through the open file descriptor. A sample size of 1 or less means full size, and 2
     * keeps about every second pixel in each direction. RGB_565 drops alpha and uses 2 bytes per
     * pixel. Any failure, including a missing file, returns null.
     */
    public static Bitmap getBitmapFromPath(String srcPath, int simpleSize) {
        Bitmap bitmap = null;
        try {
            FileInputStream is = new FileInputStream(srcPath);
            BitmapFactory.Options newOpts = new BitmapFactory.Options();
            newOpts.inTempStorage = new byte[100 * 1024];
            newOpts.inPreferredConfig = Bitmap.Config.RGB_565;
            newOpts.inPurgeable = true;
            newOpts.inSampleSize = (simpleSize <= 1) ? 1 : simpleSize;
            newOpts.inInputShareable = true;
            bitmap = BitmapFactory.decodeFileDescriptor(is.getFD(), null, newOpts);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Returns the same file on success and null on any exception. Example: if quality 100 gives
     * 1.2 MB, the loop below retries at 90, 80 and so on until the size in whole kilobytes is 490
     * or less.
     */
    public static File compressImageToFile(Bitmap bitmap, File file) {
        File result = file;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int options = 100;
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
            // lower the JPEG quality until the output fits in 490 KB
            while (baos.toByteArray().length / 1024 > 490) {
                baos.reset();
                options -= 10;
                bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
            }
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(baos.toByteArray());
            fos.flush();
            fos.close();
            // The bitmap is recycled here, so callers must not use it after this call.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
                System.gc();
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * The first decode reads only the dimensions into newOpts, so no pixel memory is allocated.
     */
    public static File compressImageFromFile(String srcPath, File file) {
        try {
            BitmapFactory.Options newOpts = new BitmapFactory.Options();
            newOpts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(srcPath, newOpts);
            int w = newOpts.outWidth;
            int h = newOpts.outHeight;
            int simpleSize = 1;
            int mMax = 540;
            // Example: 4000x3000 gives 4000/540 = 7. Integer division rounds down, so the decoded
            // bitmap can still exceed 540 px and is scaled again below.
            if (w > 0 && h > 0 && (w > mMax || h > mMax)) {
                if (w > h) {
                    simpleSize = w / mMax;
                } else {
                    simpleSize = h / mMax;
                }
            }
            Bitmap bitmap = getBitmapFromPath(srcPath, simpleSize);
            int digree = 0;
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(srcPath);
            } catch (IOException e) {
                e.printStackTrace();
                exif = null;
            }
            if (exif != null) {
                // EXIF orientation becomes clockwise degrees. Undefined, normal and mirrored
                // orientations all give 0.
                int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                switch (ori) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        digree = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        digree = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        digree = 270;
                        break;
                    default:
                        digree = 0;
                }
            }
            // The second step uses the decoded size. Example: a decoded 1000x750 bitmap gives rate
            // 540/1000 = 0.54, so the output is 540x405 before rotation.
            w = bitmap.getWidth();
            h = bitmap.getHeight();
            float rate = 1;
            if (w > 0 && h > 0 && (w > mMax || h > mMax)) {
                if (w > h) {
                    rate = (float) mMax / w;
                } else {
                    rate = (float) mMax / h;
                }
            }
            // Scaling and rotation share one matrix and are applied in one createBitmap call. If
            // that call fails, the decoded bitmap is passed on unscaled and unrotated.
            if ((rate > 0 && rate < 1) || digree != 0) {
                Matrix matrix = new Matrix();
                matrix.postScale(rate, rate);
                matrix.postRotate(digree);
                try {
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return compressImageToFile(bitmap, file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Bitmap maskImage(Bitmap srcImage, Bitmap maskImage) {
        // The result takes the mask's size and has an alpha channel (ARGB_4444). With a null
        // source it is returned fully transparent.
        Bitmap result = Bitmap.createBitmap(maskImage.getWidth(), maskImage.getHeight(), Bitmap.Config.ARGB_4444);
        if (srcImage != null) {
            Canvas mCanvas = new Canvas(result);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            // The source is stretched to fill the whole mask-sized result.
            mCanvas.drawBitmap(srcImage, new Rect(0, 0, srcImage.getWidth(), srcImage.getHeight()),
                    new Rect(0, 0, result.getWidth(), result.getHeight()), null);

            // DST_OUT clears the drawn source wherever the mask is opaque and keeps it where the
            // mask is transparent.
            mCanvas.drawBitmap(maskImage, 0, 0, paint);
            paint.setXfermode(null);
        }
        return result;
    }

    public static Bitmap ImageToRoundCorner(Context context, Bitmap bitmap) {
        // The mask is decoded from resources again on every call.
        Bitmap maskImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_mask);
        return maskImage(bitmap, maskImage);
    }

}
