/*
 * Robolectric tests of the app's start, with native graphics so that drawing produces real pixels,
 * on a 360 by 640 dp screen at xhdpi (2 pixels per dp). The first test checks the empty login form
 * and its two buttons, then draws the whole window into a bitmap and saves it as
 * target/screen.png. The second test shows that a login without a company id stops at a toast.
 */
package so.qaz.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the launcher's activity comes up after MyApplication. The README's start command runs
 * this test; it writes the screen to target/screen.png and prints that path.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest extends AppTest {

    @Test
    public void launcherShowsTheLoginScreen() throws Exception {
        LoginActivity login = launch();

        // On a first launch nothing is filled in.
        assertEquals("", text(login, R.id.company_id_edit));
        assertEquals("", text(login, R.id.phone_edit));
        assertEquals("", text(login, R.id.password_edit));

        View screen = login.getWindow().getDecorView();
        ArrayList<View> buttons = new ArrayList<>();
        screen.findViewsWithText(buttons, "登录", View.FIND_VIEWS_WITH_TEXT);
        screen.findViewsWithText(buttons, "忘记密码？", View.FIND_VIEWS_WITH_TEXT);
        // Both texts together must find exactly two views, one for each button.
        assertEquals(2, buttons.size());
        // The bitmap takes the decor view's size, so it covers the whole window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Resolved against the working directory; the absolute path is printed so the image can be
        // found.
        File png = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png);
    }

    @Test
    public void loginWithoutCompanyIdSendsNothing() {
        LoginActivity login = launch();
        type(login, R.id.phone_edit, "13800000001");
        type(login, R.id.password_edit, "password01");

        clickText(login, "登录");

        // A missing company id is refused locally with a toast.
        waitForToast(str(R.string.client_id_inavailable));
        // Nothing is started and the login screen stays open.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(false, login.isFinishing());
    }
}
