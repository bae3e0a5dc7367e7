/*
 * Robolectric tests of the card tab, run with native graphics so that loaded bitmaps have real
 * pixels to check. Each test opens MainActivity through mainTabs, switches to the card tab and
 * drives its pages, which stack inside the tab's activity group. Results are often checked on a
 * member page opened in the check tab, which stays alive while the card tab is used. Camera, album
 * and crop requests are recorded on MainActivity and answered by hand through nextRequest and
 * answer.
 */
package so.qaz.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The card tab's templates, sending cards, top up, groups and images. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardTabTest extends AppTest {

    /**
     * The running test's MainActivity, set by openCardTab. openMemberPage, nextRequest and answer
     * all use it, so openCardTab must run first.
     */
    private MainActivity main;

    /**
     * Logs in with shopId preset, selects tab index 1 (the card tab) and returns the page on top
     * there.
     */
    private CardHomeActivity openCardTab(String phone, String password, int shopId) {
        main = mainTabs(phone, password, shopId);
        main.getTabHost().setCurrentTab(1);
        return page(main, "card");
    }

    /** Opens a member's page in the check tab, then comes back to the card tab. */
    private CheckUserActivity openMemberPage(String phone) {
        // Tab 0 is the check tab. The member page found there stays open after switching back to
        // tab 1, so later assertions on it see changes made from the card tab.
        main.getTabHost().setCurrentTab(0);
        CheckHomeActivity home = page(main, "check");
        type(home, R.id.check_number, phone);
        clickText(home, "查询");
        // The query goes to the server, so the test waits for the page instead of taking it at
        // once.
        CheckUserActivity user = waitForPage(main, "check", CheckUserActivity.class);
        main.getTabHost().setCurrentTab(1);
        return user;
    }

    /**
     * Presses the positive button of the newest alert dialog, which is how the sending forms below
     * are confirmed.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The picture an image view shows once it has loaded one, else null. */
    private static Bitmap bitmapOf(ImageView view) {
        Drawable drawable = view.getDrawable();
        // A drawable made from a resource has a positive resource id. Placeholders such as
        // logo_default are therefore excluded, and only a loaded bitmap counts.
        return drawable instanceof BitmapDrawable && shadowOf(drawable).getCreatedFromResId() <= 0
                ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    @Test
    public void cardHomeListsTheTemplatesWithTheirLogos() {
        CardHomeActivity home = openCardTab("13800000001", "password01", 1);
        ListView list = home.findViewById(R.id.card_list);
        // Three templates are expected, and row 1 is labelled as all sent.
        waitFor("the templates", () -> list.getAdapter().getCount() == 3);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("已发完", text(row, R.id.card_state));
        ImageView logo = row.findViewById(R.id.card_logo);
        // The logo first shows logo_default while its image loads in the background. It is then
        // replaced by a 120-pixel-wide bitmap whose pixel at 60,40 is 2E86C1.
        assertEquals(R.mipmap.logo_default, shadowOf(logo.getDrawable()).getCreatedFromResId());
        waitFor("the logo", () -> bitmapOf(logo) != null && bitmapOf(logo).getWidth() == 120);
        assertEquals(Color.parseColor("#2E86C1"), bitmapOf(logo).getPixel(60, 40));

        // The reload is detected by identity: after a pull down from the top, item 0 is a new
        // object even if its content is equal.
        Object before = list.getAdapter().getItem(0);
        pull(home.findViewById(R.id.scrollview), true);
        waitFor("the list to reload", () -> list.getAdapter().getItem(0) != before);

        // The all-sent template at position 1 opens nothing, and position 0 opens SetCardActivity
        // with the template's name filled in.
        list.performItemClick(null, 1, 1);
        assertTrue(page(main, "card") instanceof CardHomeActivity);
        list.performItemClick(null, 0, 0);
        SetCardActivity setCard = waitForPage(main, "card", SetCardActivity.class);
        assertEquals(str(R.string.card_name, "咖啡券"), text(setCard, R.id.card_name));
        // The left button returns to the home page, whose set_vip_group label then opens
        // SetGroupActivity.
        click(setCard, R.id.left_button);
        clickText(waitForPage(main, "card", CardHomeActivity.class), str(R.string.set_vip_group));
        waitForPage(main, "card", SetGroupActivity.class);
    }

    /**
     * The same as AppTest.text, but for a row view instead of an activity.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void staffWithoutSenderAuthoritySeesTheNotice() {
        // With account 13800000002 the scroll view is hidden and the no_authority notice is shown
        // instead.
        CardHomeActivity home = openCardTab("13800000002", "password02", 1);
        assertEquals(View.GONE, home.findViewById(R.id.scrollview).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.no_authority).getVisibility());
    }

    @Test
    public void cardsAreSentUpToTheServersLimit() {
        CardHomeActivity home = openCardTab("13800000001", "password01", 1);
        // The member page is expected to start with one card, so that the final count can show the
        // new one.
        CheckUserActivity member = openMemberPage("13900000002");
        ListView memberCards = member.findViewById(R.id.card_list);
        waitFor("the member's cards", () -> memberCards.getAdapter().getCount() == 1);
        ListView list = home.findViewById(R.id.card_list);
        waitFor("the templates", () -> list.getAdapter().getCount() == 3);
        list.performItemClick(null, 0, 0);
        SetCardActivity setCard = waitForPage(main, "card", SetCardActivity.class);

        // Checks run in order. A ten-digit phone fails with phone_number_error, and an
        // eleven-digit phone with no count fails with set_card_error. With count 1 the confirm
        // dialog appears, and the server's answer then shows card_not_sendable.
        type(setCard, R.id.phone_edit, "1390000000");
        clickText(setCard, str(R.string.ok));
        waitForToast(str(R.string.phone_number_error));
        type(setCard, R.id.phone_edit, "13900000077");
        clickText(setCard, str(R.string.ok));
        waitForToast(str(R.string.set_card_error));
        type(setCard, R.id.count_edit, "1");
        clickText(setCard, str(R.string.ok));
        confirm();
        waitForToast(str(R.string.card_not_sendable));

        type(setCard, R.id.phone_edit, "13900000002");
        // Asking for 6 cards shows set_card_message with the phone and the count before anything
        // is sent.
        type(setCard, R.id.count_edit, "6");
        clickText(setCard, str(R.string.ok));
        assertEquals(str(R.string.set_card_message, "13900000002", 6),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        // A second dialog naming the limit of 5 appears only after the server answers, so its
        // message is polled. String.valueOf keeps a still-null message from throwing.
        waitFor("the limit", () -> str(R.string.card_count_limit_message, 5).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // Confirming the limit dialog leads to set_card_success and back to the home page.
        confirm();
        waitForToast(str(R.string.set_card_success));
        waitForPage(main, "card", CardHomeActivity.class);
        // The member page left open in the check tab is expected to list two entries without being
        // reopened.
        waitFor("the member's new cards", () -> memberCards.getAdapter().getCount() == 2);
    }

    @Test
    public void topUpShowsOnTheMemberPage() {
        CardHomeActivity home = openCardTab("13800000001", "password01", 1);
        CheckUserActivity member = openMemberPage("13900000001");
        // The balance is read first as 500, so that the top up of 50 can be seen as 550
        // afterwards.
        assertEquals("500", text(member, R.id.money));
        clickText(home, str(R.string.set_money));
        SetMoneyActivity setMoney = waitForPage(main, "card", SetMoneyActivity.class);

        // A nine-digit phone fails the phone check. With a good phone, an amount of 0 fails with
        // set_money_error before any dialog opens.
        type(setMoney, R.id.phone_edit, "139000000");
        clickText(setMoney, str(R.string.ok));
        waitForToast(str(R.string.phone_number_error));
        type(setMoney, R.id.phone_edit, "13900000001");
        type(setMoney, R.id.money_edit, "0");
        clickText(setMoney, str(R.string.ok));
        waitForToast(str(R.string.set_money_error));

        type(setMoney, R.id.money_edit, "50");
        clickText(setMoney, str(R.string.ok));
        // The confirm dialog repeats the phone and the amount through set_money_message.
        assertEquals(str(R.string.set_money_message, "13900000001", 50),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        waitForToast(str(R.string.set_money_success));
        waitForPage(main, "card", CardHomeActivity.class);
        waitFor("the new balance", () -> "550".equals(text(member, R.id.money)));
    }

    /**
     * Clicks a date button and returns the picker it opened, taken as the newest dialog.
     */
    private static DatePickerDialog pickDate(Activity page, int buttonId) {
        click(page, buttonId);
        return (DatePickerDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * month is zero-based as in DatePicker, so 4 means May. The positive button applies the date
     * to the page.
     */
    private static void setDate(DatePickerDialog picker, int year, int month, int day) {
        picker.updateDate(year, month, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void groupIsSetWithCheckedDates() throws Exception {
        // Opened with shop 2, where the group page's button reads ok. openDetailForm instead uses
        // shop 1 and waits for next.
        CardHomeActivity home = openCardTab("13800000001", "password01", 2);
        CheckUserActivity member = openMemberPage("13900000001");
        clickText(home, str(R.string.set_vip_group));
        SetGroupActivity setGroup = waitForPage(main, "card", SetGroupActivity.class);
        Button group = setGroup.findViewById(R.id.group_button);
        waitFor("the groups", () -> "普通会员".equals(group.getText().toString()));
        assertEquals(str(R.string.ok), text(setGroup, R.id.ok_button));

        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        DatePickerDialog birthday = pickDate(setGroup, R.id.birthday_button);
        // Birthdays range from 1900-01-01 to today. The maximum is compared by formatted day,
        // which ignores its time of day.
        assertEquals(day.parse("1900-01-01").getTime(), birthday.getDatePicker().getMinDate());
        assertEquals(day.format(new Date()), day.format(new Date(birthday.getDatePicker().getMaxDate())));
        // Picking 1990, month 4, day 6 shows 1990-05-06, and that birthday becomes the start
        // picker's minimum.
        setDate(birthday, 1990, 4, 6);
        waitFor("the birthday", () -> "1990-05-06".equals(text(setGroup, R.id.birthday_button)));
        assertEquals(day.parse("1990-05-06").getTime(), pickDate(setGroup, R.id.start_date_button).getDatePicker().getMinDate());
        // A start of 2030-01-01 in turn becomes the end picker's minimum.
        setDate((DatePickerDialog) ShadowDialog.getLatestDialog(), 2030, 0, 1);
        waitFor("the start", () -> "2030-01-01".equals(text(setGroup, R.id.start_date_button)));
        assertEquals(day.parse("2030-01-01").getTime(), pickDate(setGroup, R.id.end_date_button).getDatePicker().getMinDate());

        // A short phone fails first. With a good phone, the still-empty end date gives
        // vip_date_error.
        type(setGroup, R.id.phone_edit, "1390000000");
        click(setGroup, R.id.ok_button);
        waitForToast(str(R.string.phone_number_error));
        type(setGroup, R.id.phone_edit, "13900000001");
        click(setGroup, R.id.ok_button);
        waitForToast(str(R.string.vip_date_error));

        // The end picker opened above is still the newest dialog, so it is answered here without
        // another click.
        setDate((DatePickerDialog) ShadowDialog.getLatestDialog(), 2031, 0, 1);
        waitFor("the end", () -> "2031-01-01".equals(text(setGroup, R.id.end_date_button)));
        group.performClick();
        // Item 1 of the group list, 金卡会员, becomes the button's text.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("金卡会员", group.getText().toString());
        click(setGroup, R.id.ok_button);
        // Confirming set_group_message saves the change. The member page then shows the new group
        // and a date range built from the start and end days.
        assertEquals(str(R.string.set_group_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        waitForToast(str(R.string.set_group_success));
        waitForPage(main, "card", CardHomeActivity.class);
        waitFor("the member's new group", () -> "金卡会员".equals(text(member, R.id.group)));
        assertEquals(str(R.string.card_date, "2030-01-01", "2031-01-01"), text(member, R.id.date));
    }

    /** The picture a camera or an album hands back: a file of a solid colour. */
    private static File picture(File file, int color) throws Exception {
        // Creates the parent folders the output path may lack, then writes a 300x200 JPEG of one
        // colour at quality 90.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The next activity started for a result (plain starts, with no request code, are passed over). */
    private ShadowActivity.IntentForResult nextRequest() {
        // Started requests are read from MainActivity's shadow, where the starts made by the tab
        // pages are recorded.
        ShadowActivity shadowMain = Shadow.extract(main);
        // A one-element array lets the lambda hand the request out. Each poll takes one started
        // entry off the list.
        ShadowActivity.IntentForResult[] request = {null};
        waitFor("a request for a result", () -> {
            request[0] = shadowMain.getNextStartedActivityForResult();
            return request[0] != null && request[0].requestCode >= 0;
        });
        return request[0];
    }

    private void answer(ShadowActivity.IntentForResult request, Intent data) {
        ((ShadowActivity) Shadow.extract(main)).receiveResult(request.intent, Activity.RESULT_OK, data);
    }

    /** The phone's media scanner, which the system asks about a camera's output file. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void avatarComesFromAlbumOrCameraCroppedAndMasked() throws Exception {
        // Media store calls reach MediaScanner, and external storage reads as mounted, while the
        // camera's output file is prepared.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CardHomeActivity home = openCardTab("13800000001", "password01", 1);
        clickText(home, str(R.string.set_vip_group));
        SetGroupActivity setGroup = waitForPage(main, "card", SetGroupActivity.class);
        ImageView avatar = setGroup.findViewById(R.id.avatar_image);

        avatar.performClick();
        // Item 1 of the chooser is the camera. The test writes the EXTRA_OUTPUT file itself and
        // then answers with no data.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult camera = nextRequest();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        picture(new File(output.getPath()), Color.RED);
        answer(camera, null);
        // The crop request is expected to take the camera's output Uri as its data. Its answer
        // carries a 180x180 red bitmap under data.
        ShadowActivity.IntentForResult crop = nextRequest();
        assertEquals(output, crop.intent.getData());
        Bitmap cropped = Bitmap.createBitmap(180, 180, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.RED);
        answer(crop, new Intent().putExtra("data", cropped));
        // Masking is checked by pixels: the centre at 90,90 stays red while the corner at 1,1
        // becomes fully transparent.
        waitFor("the masked avatar", () -> bitmapOf(avatar) != null
                && Color.red(bitmapOf(avatar).getPixel(90, 90)) > 200 && Color.alpha(bitmapOf(avatar).getPixel(1, 1)) == 0);

        avatar.performClick();
        // Item 0 is the album. The file Uri chosen there is passed on unchanged as the data of the
        // next crop request.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult album = nextRequest();
        assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
        File chosen = picture(new File(app().getCacheDir(), "album.jpg"), Color.BLUE);
        answer(album, new Intent().setData(Uri.fromFile(chosen)));
        assertEquals(Uri.fromFile(chosen), nextRequest().intent.getData());
    }

    @Test
    public void groupDetailFormSetsEveryValue() throws Exception {
        CardHomeActivity home = openCardTab("13800000001", "password01", 1);
        SetGroupDetailActivity form = openDetailForm(home);
        // The five rows hold a text field, a date, a photo, a spinner and a second text field,
        // filled from values read back from the server.
        ListView rows = form.findViewById(R.id.group_detail_list);
        assertEquals("30", ((EditText) rows.getChildAt(0).findViewById(R.id.value_edit)).getText().toString());
        assertEquals("2026-01-01", text(rows.getChildAt(1), R.id.value_text));
        ImageView photo = rows.getChildAt(2).findViewById(R.id.value_image);
        assertEquals(R.mipmap.avatar_default, shadowOf(photo.getDrawable()).getCreatedFromResId());
        Spinner level = rows.getChildAt(3).findViewById(R.id.value_spinner);
        assertEquals("金卡", level.getSelectedItem());
        assertEquals("老会员", ((EditText) rows.getChildAt(4).findViewById(R.id.value_edit)).getText().toString());

        // With no photo yet, saving is blocked by group_detail_error naming 照片.
        clickText(form, str(R.string.ok));
        waitForToast(str(R.string.group_detail_error, "照片"));

        // Clicking the photo row opens the chooser. The album picture is then expected to show as
        // a loaded bitmap in that row.
        rows.performItemClick(rows.getChildAt(2), 2, 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult album = nextRequest();
        File chosen = picture(new File(app().getCacheDir(), "photo.jpg"), Color.GREEN);
        answer(album, new Intent().setData(Uri.fromFile(chosen)));
        waitFor("the uploaded photo", () -> bitmapOf((ImageView) rows.getChildAt(2).findViewById(R.id.value_image)) != null);

        ((EditText) rows.getChildAt(0).findViewById(R.id.value_edit)).setText("31");
        // The date row opens a picker, and 2025, month 4, day 6 reads 2025-05-06.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        setDate((DatePickerDialog) ShadowDialog.getLatestDialog(), 2025, 4, 6);
        waitFor("the date", () -> "2025-05-06".equals(text(rows.getChildAt(1), R.id.value_text)));
        ((Spinner) rows.getChildAt(3).findViewById(R.id.value_spinner)).setSelection(0);
        ((EditText) rows.getChildAt(4).findViewById(R.id.value_edit)).setText("新备注");
        // Every row was changed. Reopening the form must show all the new values, with spinner
        // position 0 reading 银卡 and the photo loading again.
        clickText(form, str(R.string.ok));
        confirm();
        waitForToast(str(R.string.set_group_success));
        home = waitForPage(main, "card", CardHomeActivity.class);

        SetGroupDetailActivity again = openDetailForm(home);
        ListView saved = again.findViewById(R.id.group_detail_list);
        assertEquals("31", ((EditText) saved.getChildAt(0).findViewById(R.id.value_edit)).getText().toString());
        assertEquals("2025-05-06", text(saved.getChildAt(1), R.id.value_text));
        waitFor("the saved photo", () -> bitmapOf((ImageView) saved.getChildAt(2).findViewById(R.id.value_image)) != null);
        assertEquals("银卡", ((Spinner) saved.getChildAt(3).findViewById(R.id.value_spinner)).getSelectedItem());
        assertEquals("新备注", ((EditText) saved.getChildAt(4).findViewById(R.id.value_edit)).getText().toString());
    }

    /**
     * Opens SetGroupActivity, waits until its button reads next, enters member 13900000001 and
     * moves on. The form counts as ready once five row views exist, so getChildAt can reach each
     * row.
     */
    private SetGroupDetailActivity openDetailForm(CardHomeActivity home) {
        clickText(home, str(R.string.set_vip_group));
        SetGroupActivity setGroup = waitForPage(main, "card", SetGroupActivity.class);
        waitFor("the group settings", () -> str(R.string.next).equals(text(setGroup, R.id.ok_button)));
        type(setGroup, R.id.phone_edit, "13900000001");
        click(setGroup, R.id.ok_button);
        SetGroupDetailActivity form = waitForPage(main, "card", SetGroupDetailActivity.class);
        ListView rows = form.findViewById(R.id.group_detail_list);
        waitFor("the form's rows", () -> rows.getChildCount() == 5);
        return form;
    }
}
