/*
 * Provides the shared base for the app's screens. On creation it reads the hosting
 * BaseActivityGroup from the "parentGroup" extra, picks a Context for dialogs and toasts from that
 * group or a parent, and builds one reusable spinner ProgressDialog on it. A static counter of
 * started activities, raised in onStart and lowered in onStop, sets MyApplication.isInBackground
 * when it moves between 0 and 1. The back key, back press and the title bar's left button all
 * route to goBack, which asks the group to pop this sub-activity or else finishes. The preference
 * helpers read and write strings in the default SharedPreferences and swallow any exception.
 */
package so.qaz.card;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends Activity {

    /**
     * Static, so it is shared by every instance: it counts activities between onStart and onStop,
     * and 0 means no screen of the app is visible.
     */
    private static long startedActivityCount = 0;

    public interface DataLoadListener {
        public void loadComplete();
    }

    protected Context mContext = null;
    protected BaseActivityGroup mGroup = null;
    protected InputMethodManager imManager = null;
    protected ProgressDialog mpDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resizes the layout when the keyboard appears and keeps the keyboard hidden when the
        // window opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Kept for subclasses, whose hideKeyboard overrides use it.
        imManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        // getGroup must run before getContext, because getContext chooses the dialog Context from
        // mGroup when one was passed in.
        getGroup();
        getContext();

        // The dialog is built on mContext, which for an activity embedded in a group is the group
        // or its parent rather than this embedded activity.
        mpDialog = new ProgressDialog(mContext);
        mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mpDialog.setMessage(getString(R.string.loading));
        mpDialog.setIndeterminate(false);
        mpDialog.setCancelable(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        hideProgress();

        // Cleared so that showProgress and hideProgress, which both check for null, do nothing if
        // an async callback arrives after destruction.
        mpDialog = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);

        hideKeyboard();
    }

    @Override
    protected void onStart() {
        super.onStart();

        startedActivityCount++;
        // A move from 0 to 1 started activity means the app has come back to the foreground. When
        // one screen opens another, the new one normally starts before the old one stops, so the
        // count stays above zero.
        if (1 == startedActivityCount) {
            //由后台返回前台

            applicationDidEnterForeground();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        startedActivityCount--;
        if (0 == startedActivityCount) {
            //进入后台

            applicationDidEnterBackground();
        }
    }

    protected void showProgress(String message) {
        if (mpDialog != null) {
            // A null or empty message keeps the current text, which hideProgress resets to the
            // loading string.
            if (message != null && message.length() > 0) {
                mpDialog.setMessage(message);
            }
            if (!mpDialog.isShowing()) {
                mpDialog.show();
            }
        }
    }

    protected void hideProgress() {
        if (mpDialog != null) {
            mpDialog.setMessage(getString(R.string.loading));
            if (mpDialog.isShowing()) {
                mpDialog.dismiss();
            }
        }
    }

    /**
     * 获取Dialog的Context
     */
    protected void getContext() {
        // Prefers the outermost window owner: first the group's parent, then the group, then this
        // activity's own parent, and finally this activity.
        if (mGroup != null) {
            if (mGroup.getParent() != null) {
                mContext = mGroup.getParent();
            } else {
                mContext = mGroup;
            }
        } else {
            if (getParent() != null) {
                mContext = getParent();
            } else {
                mContext = this;
            }
        }
    }

    /**
     * 获取ActivityGroup
     */
    @SuppressWarnings("unchecked")
    protected void getGroup() {
        // The extra holds an ActivityParameter wrapping the group, put there by
        // BaseActivityGroup.startSubActivity. Without it, mGroup stays null and the activity
        // behaves as a standalone screen.
        if (getIntent().getSerializableExtra("parentGroup") != null) {
            mGroup = (BaseActivityGroup)((ActivityParameter)getIntent().getSerializableExtra("parentGroup")).object;
        } else {
            mGroup = null;
        }
    }

    /**
     * 应用程序进入前台时，调用本方法。
     */
    protected void applicationDidEnterForeground() {
        MyApplication.isInBackground = false;
    }

    /**
     * 应用程序进入后台时，调用本方法。
     */
    protected void applicationDidEnterBackground() {
        MyApplication.isInBackground = true;
    }

    /**
     * 显示Toast
     *
     * @param message 显示内容
     */
    protected void ToastShow(String message) {
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }

    protected void setPreferencesValue(String key, String value) {
        // Any exception is swallowed, so a failed write goes unnoticed; commit writes
        // synchronously.
        try {
            SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(key, value);
            editor.commit();
        } catch (Exception e) {
        }
    }

    protected String getPreferencesValue(String key) {
        // Returns an empty string both when the key is absent and when reading fails, so callers
        // cannot tell the two cases apart.
        String value = "";
        try {
            SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            value = mPreferences.getString(key, "");
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * 设置TopView
     */
    protected void initWithTitle(int left, String title, int right) {
        ImageButton leftButton = (ImageButton)findViewById(R.id.left_button);
        if (leftButton != null) {
            // An id of 0 or less hides the button but still sets the back or ok icon. For example,
            // initWithTitle(R.mipmap.shop, title, 0) shows a left shop icon and hides the right
            // button.
            leftButton.setVisibility(left > 0 ? View.VISIBLE : View.INVISIBLE);
            leftButton.setImageResource(left > 0 ? left : R.mipmap.back);
        }
        TextView titleView = (TextView)findViewById(R.id.title);
        if (titleView != null) {
            titleView.setText(title);
        }
        ImageButton rightButton = (ImageButton)findViewById(R.id.right_button);
        if (rightButton != null) {
            rightButton.setVisibility(right > 0 ? View.VISIBLE : View.INVISIBLE);
            rightButton.setImageResource(right > 0 ? right : R.mipmap.ok);
        }
    }

    /**
     * 隐藏键盘
     */
    protected void hideKeyboard() {

    }

    /**
     * 返回上层Activity
     */
    protected void goBack() {
        // Inside a group, finishing is handed to the group so that it can show the previous
        // sub-activity instead of closing the whole window.
        if (mGroup != null) {
            mGroup.finishFromSubActivity();
        } else {
            finish();
        }
    }

    /**
     * 左上角的button被点击调用的方法，子类需要重新，并且调用
     * <p>
     * 默认情况下为返回键
     */
    public void leftButtonClicked(View view) {
        // Subclasses may override this; CardHomeActivity replaces it with opening the shop list.
        goBack();
    }

    /**
     * 右上角的button被点击调用的方法，子类需要重写
     * <p>
     * 默认情况下不做任何处理
     */
    public void rightButtonClicked(View view) {

    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here so that it always goes through goBack; other keys get the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
