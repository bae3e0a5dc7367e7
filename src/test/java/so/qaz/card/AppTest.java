package so.qaz.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the card server stand-in (stubs/card_server.py) afresh for each test, on the port that
 * the stub.port setting names, and drives the app's screens as a user would.
 */
public abstract class AppTest {

    private static Process server = null;
    private static final List<String> serverOutput = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void startServer() throws Exception {
        stopServer();
        serverOutput.clear();
        server = new ProcessBuilder("python3", "stubs/card_server.py", "--port", System.getProperty("stub.port"))
                .redirectErrorStream(true).start();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        assertNotNull("the stand-in did not start", reader.readLine());
        Thread thread = new Thread(() -> {
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    serverOutput.add(line);
                }
            } catch (Exception e) {
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            // let the answers still on their way land in this test, not in the next one
            long end = System.currentTimeMillis() + 300;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            server.destroy();
            server.waitFor();
            server = null;
        }
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static String str(int id, Object... args) {
        return app().getString(id, args);
    }

    /** Runs the main looper (where the HTTP callbacks land) until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("timed out waiting for " + what);
    }

    protected static void waitForToast(String text) {
        try {
            waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", the latest was " + ShadowToast.getTextOfLatestToast());
        }
    }

    protected static Intent nextStartedActivity() {
        waitFor("an activity to start", () -> shadowOf(app()).peekNextStartedActivity() != null);
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Starts the activity that an intent of the app names, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The launcher's entry of the manifest, started as a phone starts it. */
    protected static LoginActivity launch() {
        return open(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Clicks the view whose text is the given one (buttons the code wires only by android:onClick). */
    protected static void clickText(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        if (found.isEmpty()) {
            fail("no view reads " + label);
        }
        found.get(0).performClick();
    }

    /** Drags a pull-to-refresh view down from its top, or up from its bottom, and lets it go. */
    protected static void pull(View view, boolean down) {
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = down ? 10 : view.getHeight() - 10;
        float step = down ? 40 : -40;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10 * i, MotionEvent.ACTION_MOVE, x, y + step * i, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 300, MotionEvent.ACTION_UP, x, y + step * 20, 0));
    }

    protected static LoginActivity logIn(String phone, String password) {
        LoginActivity login = launch();
        type(login, R.id.company_id_edit, "1001");
        type(login, R.id.phone_edit, phone);
        type(login, R.id.password_edit, password);
        clickText(login, "登录");
        return login;
    }

    /** Logs in with a shop already chosen, so that the login goes on to the main tabs. */
    protected static MainActivity mainTabs(String phone, String password, int shopId) {
        MyApplication.mLoginManager.setShopId(shopId);
        logIn(phone, password);
        return open(nextStartedActivity());
    }

    /** The page on top inside a tab's BaseActivityGroup. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T page(MainActivity main, String tab) {
        ActivityGroup group = (ActivityGroup) main.getLocalActivityManager().getActivity(tab);
        return (T) group.getLocalActivityManager().getCurrentActivity();
    }

    /** Clicks a send-code button: the code goes out, the button counts down, then comes back. */
    protected static String sendSmsCode(Button button, String phone, String purpose) {
        button.performClick();
        waitForToast(str(R.string.sms_send_success));
        String code = smsCode(phone, purpose);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(str(R.string.reload_sms_code, 60), button.getText().toString());
        assertFalse(button.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(button.isEnabled());
        return code;
    }

    /** Waits until the page on top inside a tab is of the given kind. */
    protected static <T extends Activity> T waitForPage(MainActivity main, String tab, Class<T> cls) {
        waitFor(cls.getSimpleName(), () -> cls.isInstance(page(main, tab)));
        return page(main, tab);
    }

    /** Waits for the SMS code that the stand-in sent to this phone for this purpose. */
    protected static String smsCode(String phone, String purpose) {
        String prefix = "SMS " + phone + " " + purpose + " ";
        waitFor("an SMS code", () -> lastLine(prefix) != null);
        return lastLine(prefix).substring(prefix.length());
    }

    private static String lastLine(String prefix) {
        synchronized (serverOutput) {
            for (int i = serverOutput.size() - 1; i >= 0; i--) {
                if (serverOutput.get(i).startsWith(prefix)) {
                    return serverOutput.get(i);
                }
            }
        }
        return null;
    }
}
