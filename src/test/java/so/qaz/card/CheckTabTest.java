/*
 * Robolectric tests that drive the check tab of MainActivity through the helpers inherited from
 * AppTest, logged in with the account and shop passed to mainTabs. Each test types a number or
 * scans a code on the check home page, then follows the page the tab moves to: a member page, a
 * card page or an SMS confirmation page. The field main holds the MainActivity of the running
 * test, and lookUp and waitForPage read pages from its "check" tab, so openCheckTab (or a direct
 * mainTabs call) must come first in every test. The scan test builds a camera preview frame that
 * holds a QR code and feeds it to the scanner through Robolectric's camera shadow.
 */
package so.qaz.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.util.Arrays;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

/** The check tab's look up, scan, card checks, SMS confirmation and member page. */
@RunWith(RobolectricTestRunner.class)
public class CheckTabTest extends AppTest {

    /**
     * Set at the start of each test; every helper below reads its "check" tab.
     */
    private MainActivity main;

    /**
     * Logs in as 13800000001 and passes 1 as the third argument, unlike the authority test, which
     * passes 2.
     */
    private void openCheckTab() {
        main = mainTabs("13800000001", "password01", 1);
    }

    /**
     * Types the number on the check home page and taps the query button, then returns whatever
     * page the tab shows; callers wait with waitForPage instead of relying on this return value.
     */
    private <T extends Activity> T lookUp(String number) {
        CheckHomeActivity home = page(main, "check");
        type(home, R.id.check_number, number);
        clickText(home, "查询");
        return page(main, "check");
    }

    /**
     * Binds the inherited overload to main and the "check" tab, so tests only name the page class
     * they expect.
     */
    private <T extends Activity> T waitForPage(Class<T> cls) {
        return waitForPage(main, "check", cls);
    }

    @Test
    public void lookUpOpensMemberOrCardAndRejectsTheRest() {
        openCheckTab();
        // Five digits fit neither a phone nor a card number, so the number is refused with a
        // toast.
        lookUp("12345");
        waitForToast(str(R.string.check_number_inavailable));
        // An 11-digit number is looked up as a member and a 12-digit one as a card; neither of
        // these two exists, so each gives its own toast.
        lookUp("13900000099");
        waitForToast(str(R.string.no_vip_info));
        lookUp("100000000099");
        waitForToast(str(R.string.no_card_info));

        lookUp("13900000001");
        CheckUserActivity user = waitForPage(CheckUserActivity.class);
        assertEquals("13900000001", text(user, R.id.phone));
        // The left button returns to the check home page, which the next lookUp needs.
        click(user, R.id.left_button);
        lookUp("100000000001");
        CheckCardActivity card = waitForPage(CheckCardActivity.class);
        assertEquals(str(R.string.card_name, "咖啡券"), text(card, R.id.card_name));
    }

    @Test
    public void staffWithoutCheckerAuthoritySeesTheNotice() {
        // This account in shop 2 has no checker authority, so the input layout is hidden and the
        // notice is shown instead.
        main = mainTabs("13800000003", "password03", 2);
        CheckHomeActivity home = page(main, "check");
        assertEquals(View.GONE, home.findViewById(R.id.check_layout).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.no_authority).getVisibility());
    }

    @Test
    public void scannedQrCodeOpensThatCard() throws Exception {
        openCheckTab();
        clickText(page(main, "check"), "扫一扫");
        // The scan button starts the scanner for a result, and the request is recorded on main's
        // shadow rather than started.
        ShadowActivity.IntentForResult request = ((ShadowActivity) Shadow.extract(main)).getNextStartedActivityForResult();
        CameraScannerActivity scanner = open(request.intent);
        // The scanner's private camera field is read by reflection so that the frame can match the
        // preview size the camera reports.
        Field field = CameraScannerActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner);
        Camera.Size size = camera.getParameters().getPreviewSize();

        // Delivers the frame as the camera's preview callback; the scanner decodes it and finishes
        // with the card number as its result.
        shadowOf(camera).invokePreviewCallback(frame("100000000002", size.width, size.height));

        assertTrue(scanner.isFinishing());
        ShadowActivity shadowMain = Shadow.extract(main);
        // Robolectric does not hand the result back by itself, so the scanner's code and intent
        // are passed to main for the same request.
        shadowMain.receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        CheckCardActivity card = waitForPage(CheckCardActivity.class);
        assertEquals(str(R.string.card_count_one), text(card, R.id.card_count));
        click(card, R.id.left_button);
        // After going back, the home page's number field holds the scanned card number.
        assertEquals("100000000002", text(page(main, "check"), R.id.check_number));

        // what the scanner gives back when the camera can't be opened
        shadowMain.receiveResult(request.intent, Activity.RESULT_CANCELED, new Intent().putExtras(new Bundle()));
        // Empty extras with RESULT_CANCELED lead to the unreadable-code toast.
        waitForToast(str(R.string.qr_code_inavailable));
    }

    /** An NV21 preview frame showing a QR code of the text. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // The writer scales the code to fill the whole width by height, so the QR code spans the
        // entire frame.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        // NV21 has a full-size luma plane followed by interleaved chroma at a quarter of the size
        // per channel; for example, 640 by 480 gives 307200 luma bytes plus 153600 chroma bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // 128 is neutral chroma, so the frame has no colour; the luma part is overwritten by the
        // loop below.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // A dark module becomes luma 0 and a light one 255, which the decoder reads as
                // black on white.
                frame[y * width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    @Test
    public void cardIsCheckedOnceByItsCode() {
        openCheckTab();
        lookUp("100000000001");
        CheckCardActivity card = waitForPage(CheckCardActivity.class);
        Button check = card.findViewById(R.id.check);
        // The check button becomes enabled only after the card has loaded.
        waitFor("the card to be checkable", check::isEnabled);

        check.performClick();
        waitForToast(str(R.string.card_check_success));
        // A successful check returns the tab to the home page.
        waitForPage(CheckHomeActivity.class);

        lookUp("100000000001");
        Button again = waitForPage(CheckCardActivity.class).findViewById(R.id.check);
        // On the second look-up the button shows the server's reason, in place of its label, and
        // stays disabled.
        waitFor("the server's reason", () -> "该卡已核销".equals(again.getText().toString()));
        assertFalse(again.isEnabled());
    }

    @Test
    public void memberCardsAreCheckedAfterTheSmsCode() {
        openCheckTab();
        lookUp("13900000001");
        CheckUserActivity user = waitForPage(CheckUserActivity.class);
        ListView cards = user.findViewById(R.id.card_list);
        // This member has two cards; the first one opened below has two uses left.
        waitFor("the member's cards", () -> cards.getAdapter().getCount() == 2);
        cards.performItemClick(null, 0, 0);
        CheckCardActivity card = waitForPage(CheckCardActivity.class);
        assertEquals(str(R.string.card_count, 2), text(card, R.id.card_count));
        Button check = card.findViewById(R.id.check);
        waitFor("the card to be checkable", check::isEnabled);

        // An empty count is refused before the SMS page opens.
        check.performClick();
        waitForToast(str(R.string.check_count_inavailable));
        // 3 exceeds the card's 2 uses, so the toast names 2 as the maximum.
        type(card, R.id.count_edit, "3");
        check.performClick();
        waitForToast(str(R.string.max_check_count, 2));
        type(card, R.id.count_edit, "2");
        check.performClick();

        CheckPhoneActivity phone = waitForPage(CheckPhoneActivity.class);
        assertEquals("13900000001", text(phone, R.id.phone_text));
        // Taps the send button and returns the code that was issued for this phone and purpose.
        String code = sendSmsCode(phone.findViewById(R.id.sms_code_button), "13900000001", "validate_check_cards");

        // OK with the code field still empty is refused locally.
        clickText(phone, str(R.string.ok));
        waitForToast(str(R.string.sms_code_error));
        // A wrong code reaches the server, which refuses it with a different toast.
        type(phone, R.id.sms_code_edit, code + "9");
        clickText(phone, str(R.string.ok));
        waitForToast(str(R.string.vip_check_failed));
        type(phone, R.id.sms_code_edit, code);
        clickText(phone, str(R.string.ok));

        waitForToast(str(R.string.card_check_success));
        // After success the tab returns to the same member page instance, which reloads its list
        // with one card fewer.
        assertTrue(waitForPage(CheckUserActivity.class) == user);
        waitFor("the reloaded cards", () -> cards.getAdapter().getCount() == 1);
    }

    @Test
    public void memberPageValidatesAndSpendsMoney() {
        openCheckTab();
        lookUp("13900000001");
        CheckUserActivity user = waitForPage(CheckUserActivity.class);
        assertEquals("普通会员", text(user, R.id.group));
        assertEquals(str(R.string.card_date, "2026-01-01", "2027-12-31"), text(user, R.id.date));
        assertEquals("500", text(user, R.id.money));

        clickText(user, "验证会员");
        confirmBySms(waitForPage(CheckPhoneActivity.class), "validate_group");
        waitForToast(str(R.string.vip_check_success));
        waitForPage(CheckUserActivity.class);

        // 600 is more than the 500 balance, and 0 is not a positive amount; both give the same
        // toast.
        spend(user, "600");
        waitForToast(str(R.string.money_count_inavailable));
        // Clears the first toast, so that the second wait cannot pass on it.
        ShadowToast.reset();
        spend(user, "0");
        waitForToast(str(R.string.money_count_inavailable));

        // 120 from the 500 balance leaves 380 once the SMS code is confirmed.
        spend(user, "120");
        confirmBySms(waitForPage(CheckPhoneActivity.class), "validate_spend_money");
        waitForToast(str(R.string.spend_money_success));
        waitFor("the new balance", () -> "380".equals(text(user, R.id.money)));
    }

    /**
     * Opens the spend dialog from the member page, types the amount in the latest dialog and
     * presses its positive button.
     */
    private static void spend(CheckUserActivity user, String amount) {
        clickText(user, "储值消费");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_one)).setText(amount);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Taps send before smsCode reads the code for the phone shown on the page and the purpose,
     * then confirms.
     */
    private static void confirmBySms(CheckPhoneActivity phone, String purpose) {
        click(phone, R.id.sms_code_button);
        type(phone, R.id.sms_code_edit, smsCode(text(phone, R.id.phone_text), purpose));
        clickText(phone, str(R.string.ok));
    }
}
