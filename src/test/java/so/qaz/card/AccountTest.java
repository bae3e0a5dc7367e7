/*
 * Robolectric tests that walk through logging in, password recovery by SMS code, choosing a shop
 * and the main tabs, driving the screens through AppTest's helpers. AppTest restarts the server
 * process before each test, but MyApplication.mLoginManager keeps the stored phone and shop id
 * across launches within a test. The tests rely on that, for example to log in again without
 * typing and to check that logging out resets the shop.
 */
package so.qaz.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Log in, recover the password, the shop list and the main tabs. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {

    @Test
    public void loginGoesToTheShopListAndStoredCredentialsLogInNextTime() {
        // logIn fills company id 1001, the phone and the password, then clicks the login label. On
        // success the shop list starts and the login screen finishes.
        LoginActivity login = logIn("13800000001", "password01");
        assertEquals(ShopListActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());

        // A second launch in the same test reads the stored phone back into its field and logs in
        // by itself, starting the shop list without any click.
        LoginActivity next = launch();
        assertEquals("13800000001", text(next, R.id.phone_edit));
        assertEquals(ShopListActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginChecksItsFieldsAndShowsTheServersError() {
        // A ten-digit phone is refused on the device with the phone toast. Next, "short" fails the
        // password check. A well-formed but wrong password reaches the server, and its error text
        // is shown as the toast with nothing started.
        LoginActivity login = logIn("1380000000", "password01");
        waitForToast(str(R.string.phone_inavailable));

        type(login, R.id.phone_edit, "13800000001");
        type(login, R.id.password_edit, "short");
        clickText(login, "登录");
        waitForToast(str(R.string.password_inavailable));

        type(login, R.id.password_edit, "password09");
        clickText(login, "登录");
        waitForToast("手机号、密码或公司编号错误");
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void recoverPasswordWithTheSmsCode() {
        LoginActivity login = launch();
        type(login, R.id.phone_edit, "13800000002");
        clickText(login, "忘记密码？");
        ChangePasswordActivity change = open(nextStartedActivity());
        assertEquals("13800000002", text(change, R.id.phone_edit));

        // sendSmsCode also waits out the 60-second countdown. It returns the code that the server
        // printed for this phone and the recover_password purpose.
        String code = sendSmsCode(change.findViewById(R.id.sms_code_button), "13800000002", "recover_password");

        // Appending a digit makes the code wrong, so the change is refused with
        // change_password_failed.
        type(change, R.id.sms_code_edit, code + "9");
        type(change, R.id.password_edit, "newpassword");
        type(change, R.id.confirm_password_edit, "newpassword");
        clickText(change, str(R.string.ok));
        waitForToast(str(R.string.change_password_failed));

        // a confirmation that differs only in case is refused before anything is sent: the code stays unused
        type(change, R.id.sms_code_edit, code);
        type(change, R.id.password_edit, "Sun+2026ok");
        type(change, R.id.confirm_password_edit, "SUN+2026OK");
        clickText(change, str(R.string.ok));
        waitForToast(str(R.string.confirm_password_error));

        // With a matching confirmation the same code is still accepted, which shows that the
        // case-only mismatch above sent nothing.
        type(change, R.id.confirm_password_edit, "Sun+2026ok");
        clickText(change, str(R.string.ok));
        waitForToast(str(R.string.change_password_success));
        assertTrue(change.isFinishing());

        // The new password then logs in normally.
        logIn("13800000002", "Sun+2026ok");
        assertEquals(ShopListActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shopListOpensAllowedShopsAndLogsOut() {
        logIn("13800000001", "password01");
        ShopListActivity shops = open(nextStartedActivity());
        ListView list = shops.findViewById(R.id.shop_list);
        // Three shops are expected. Row 0 shows the enabled unchecked mark and row 2 the disabled
        // one.
        waitFor("the shops", () -> list.getAdapter().getCount() == 3);
        assertEquals(R.mipmap.uncheck_enable, mark(list, 0));
        assertEquals(R.mipmap.uncheck_disable, mark(list, 2));

        // Clicking the disabled shop at position 2 starts nothing.
        list.performItemClick(null, 2, 2);
        assertNull(shadowOf(app()).getNextStartedActivity());

        // Position 1 opens the main tabs and stores shop id 2 in the login manager, and its row
        // then shows the check mark.
        list.performItemClick(null, 1, 1);
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertEquals(2, MyApplication.mLoginManager.getShopId());
        assertEquals(R.mipmap.check, mark(list, 1));

        // Logging out asks first. After the positive button, login opens with the phone kept, the
        // password empty and the shop id reset to 0.
        click(shops, R.id.right_button);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.logout_confirm), shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LoginActivity login = open(nextStartedActivity());
        assertEquals("13800000001", text(login, R.id.phone_edit));
        assertEquals("", text(login, R.id.password_edit));
        assertEquals(0, MyApplication.mLoginManager.getShopId());
    }

    /**
     * Builds a fresh row view for the position and returns the resource id its check image was
     * created from, so that marks are compared by resource.
     */
    private static int mark(ListView list, int position) {
        ImageView check = list.getAdapter().getView(position, null, list).findViewById(R.id.check);
        return shadowOf(check.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void mainTabsStartTheirHomePagesAndPagesGoBack() {
        // mainTabs presets shop 1, so login goes straight to MainActivity. The first tab starts on
        // CheckHomeActivity and its label is colorBlue.
        MainActivity main = mainTabs("13800000001", "password01", 1);
        TabHost tabs = main.getTabHost();
        assertTrue(page(main, "check") instanceof CheckHomeActivity);
        assertEquals(app().getColor(R.color.colorBlue), tabText(tabs, 0).getCurrentTextColor());

        // Switching tabs recolours the labels: the selected tab is colorBlue and the one left is
        // colorDetail.
        tabs.setCurrentTab(1);
        CardHomeActivity cardHome = page(main, "card");
        assertEquals(app().getColor(R.color.colorBlue), tabText(tabs, 1).getCurrentTextColor());
        assertEquals(app().getColor(R.color.colorDetail), tabText(tabs, 0).getCurrentTextColor());

        // Pages open inside the tab's activity group, and a page's left button returns to the page
        // below it in the same tab.
        clickText(cardHome, str(R.string.set_money));
        SetMoneyActivity setMoney = page(main, "card");
        click(setMoney, R.id.left_button);
        assertTrue(page(main, "card") instanceof CardHomeActivity);

        tabs.setCurrentTab(2);
        ManagerHomeActivity managerHome = page(main, "manager");
        // On the manager tab's home page the left button instead starts the shop list.
        click(managerHome, R.id.left_button);
        assertEquals(ShopListActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    /**
     * Finds the tab_item text view inside the tab widget's child at index.
     */
    private static TextView tabText(TabHost tabs, int index) {
        return tabs.getTabWidget().getChildAt(index).findViewById(R.id.tab_item);
    }
}
