/*
 * Robolectric tests for the manager tab's report and activity log, checked against the server's
 * seeded activity, which is dated relative to today. openManagerTab logs in and switches to the
 * manager tab. waitForReport polls the four report figures until they all show the expected
 * counts, and cell renders one list row through its adapter to read a single field. The last test
 * tops up money from the card tab and expects the manager page to reload both the log and the
 * report.
 */
package so.qaz.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The manager tab's report and activity log. */
@RunWith(RobolectricTestRunner.class)
public class ManagerTabTest extends AppTest {

    /**
     * Set by openManagerTab or directly by a test; the top-up test switches its tabs.
     */
    private MainActivity main;

    private ManagerHomeActivity openManagerTab() {
        main = mainTabs("13800000001", "password01", 1);
        // Tab index 2 is the manager tab; tab 1 is the card tab used by the top-up test.
        main.getTabHost().setCurrentTab(2);
        return page(main, "manager");
    }

    private static void waitForReport(ManagerHomeActivity manager, int joined, int validated, int charged, int spent) {
        // All four figures must match at once, so a partly loaded report cannot pass.
        waitFor("the report", () -> str(R.string.set_vip_count, joined).equals(text(manager, R.id.set_group_count))
                && str(R.string.check_vip_count, validated).equals(text(manager, R.id.check_group_count))
                && str(R.string.vip_set_money_count, charged).equals(text(manager, R.id.set_money_count))
                && str(R.string.vip_spend_money_count, spent).equals(text(manager, R.id.spend_money_count)));
    }

    private static String cell(ListView list, int position, int id) {
        // Asks the adapter for a fresh row with no view to reuse, so any position can be read
        // whether or not it is on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void reportShowsEachRange() {
        ManagerHomeActivity manager = openManagerTab();
        ListView cards = manager.findViewById(R.id.card_list);
        // The default range shows only today's top-up of 200, with figures for three cards.
        waitForReport(manager, 0, 0, 200, 0);
        waitFor("the per-card figures", () -> cards.getAdapter().getCount() == 3);
        assertEquals(str(R.string.set_count, 2), cell(cards, 0, R.id.set_count));

        click(manager, R.id.radio_yesterday);
        // Yesterday holds one new member and a spend of 20.
        waitForReport(manager, 1, 0, 0, 20);
        assertEquals(str(R.string.checked_count, 1), cell(cards, 0, R.id.checked_count));

        // "all" reaches back ten years, past the activity of 40, 60 and 400 days ago
        click(manager, R.id.radio_all);
        // Adds up everything: 2 members, 1 validation, 950 topped up and 20 spent.
        waitForReport(manager, 2, 1, 950, 20);
        assertEquals(str(R.string.set_count, 2), cell(cards, 1, R.id.set_count));

        click(manager, R.id.blog_radio);
        // The log radio hides the report form and shows the pull-to-refresh log sheet.
        assertEquals(View.GONE, manager.findViewById(R.id.form_layout).getVisibility());
        assertEquals(View.VISIBLE, manager.findViewById(R.id.blog_sheet).getVisibility());
    }

    @Test
    public void activityLogPagesAndReloads() {
        ManagerHomeActivity manager = openManagerTab();
        click(manager, R.id.blog_radio);
        ListView log = manager.findViewById(R.id.blog_list);
        // 51 rows: the header row, whose time column holds the column title, plus the first 50
        // entries.
        waitFor("the first page", () -> log.getAdapter().getCount() == 51);
        assertEquals(str(R.string.blog_time), cell(log, 0, R.id.blog_time));
        assertEquals("发卡", cell(log, 1, R.id.blog_type));
        assertEquals("13900000001", cell(log, 1, R.id.blog_vip));
        assertEquals("咖啡券 2张", cell(log, 1, R.id.blog_detail));
        assertEquals("13800000001", cell(log, 1, R.id.blog_manager));
        // The newest entry was made today at 00:01, shown as month-day and time.
        assertEquals(new SimpleDateFormat("MM-dd").format(new Date()) + " 00:01", cell(log, 1, R.id.blog_time));

        PullToRefreshScrollView sheet = manager.findViewById(R.id.blog_sheet);
        ScrollView scroll = sheet.getRefreshableView();
        // The content must be taller than the scroll view before scrolling to the bottom means
        // anything.
        waitFor("the rows to be laid out", () -> scroll.getChildAt(0).getHeight() > scroll.getHeight());
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        // Pulling up from the bottom loads the next page, which adds the last 4 entries, making 55
        // rows.
        pull(sheet, false);
        waitFor("the second page", () -> log.getAdapter().getCount() == 55 && !sheet.isRefreshing());
        assertEquals("普通会员", cell(log, 54, R.id.blog_detail));

        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        // The log has no more entries, so a further pull ends without new rows.
        pull(sheet, false);
        waitFor("the end of the log", () -> !sheet.isRefreshing());
        assertEquals(55, log.getAdapter().getCount());

        scroll.scrollTo(0, 0);
        // Pulling down from the top reloads only the first page.
        pull(sheet, true);
        waitFor("the first page again", () -> log.getAdapter().getCount() == 51 && !sheet.isRefreshing());
    }

    @Test
    public void aLogTheServerRefusesEndsItsProgress() {
        // the shop chosen last stays for the next login; 13800000002 has no rights in shop 2
        main = mainTabs("13800000002", "password02", 2);
        main.getTabHost().setCurrentTab(2);
        ManagerHomeActivity manager = page(main, "manager");
        // Once refused, the report must also close its progress dialog.
        waitFor("the report's refusal", () -> ShadowToast.shownToastCount() == 1 && !manager.mpDialog.isShowing());
        click(manager, R.id.blog_radio);
        waitFor("the log's refusal", () -> ShadowToast.shownToastCount() == 2);
        waitForToast("您没有该门店的权限");
        // The log's refusal closes the progress dialog as well.
        assertFalse(manager.mpDialog.isShowing());
    }

    @Test
    public void topUpReloadsTheLogAndTodaysReport() {
        ManagerHomeActivity manager = openManagerTab();
        waitForReport(manager, 0, 0, 200, 0);
        click(manager, R.id.blog_radio);
        ListView log = manager.findViewById(R.id.blog_list);
        waitFor("the first page", () -> log.getAdapter().getCount() == 51);

        // Switches to the card tab while the manager page stays loaded with its log open.
        main.getTabHost().setCurrentTab(1);
        CardHomeActivity cardHome = page(main, "card");
        clickText(cardHome, str(R.string.set_money));
        SetMoneyActivity setMoney = page(main, "card");
        type(setMoney, R.id.phone_edit, "13900000002");
        type(setMoney, R.id.money_edit, "50");
        clickText(setMoney, str(R.string.ok));
        // Confirms the top-up in the dialog that follows OK.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast(str(R.string.set_money_success));

        // The new top-up becomes the first entry below the header, and today's total rises from
        // 200 to 250.
        waitFor("the new entry", () -> "50元".equals(cell(log, 1, R.id.blog_detail)));
        assertEquals("13900000002", cell(log, 1, R.id.blog_vip));
        waitForReport(manager, 0, 0, 250, 0);
    }
}
