/*
 * Robolectric tests of the HR account screen, hrd_info, and the screens it opens, run against the
 * server object from the AppTest base. Each test signs in, drives screens by clicking views and
 * typing text, and follows started intents with tap. It then checks what the screen shows as well
 * as what the server store and the user-session preferences hold. toast waits for a given message
 * and then clears the record, so checks follow the order in which the messages appear.
 */
package com.dalvemex.absen_hrd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalvemex.absen_hrd.library.SecurePreferences;
import com.google.zxing.BinaryBitmap;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Native graphics mode makes Bitmap, Canvas and PNG compression produce real pixels, which the
 * photo and QR assertions read back.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest extends AppTest {
    /**
     * Opens the "user-session" preferences with the same arguments splash_activity uses, so the
     * tests read and write the same session the app does.
     */
    static SecurePreferences session() {
        return new SecurePreferences(app(), "user-session", "Mfs!@#$", true);
    }

    /**
     * Signs in as the HR account and opens hrd_info, the starting point for most tests.
     */
    hrd_info account() throws Exception {
        signIn(HRD_ID);
        return open(hrd_info.class);
    }

    /** Taps the entry and opens the screen it starts, which must be of this class. */
    static <T extends Activity> T tap(Activity from, int entry, Class<T> screen) {
        // getNextStartedActivity removes the intent it returns from the queue, so later checks on
        // the same screen see only activities started after this tap.
        from.findViewById(entry).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return open(screen, next);
    }

    static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    static void toast(String text) throws Exception {
        // text.equals is called on the expected text, so a null latest toast simply does not match
        // and the wait continues.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
        // Clearing the toast record means the next toast call cannot match this same message
        // again.
        ShadowToast.reset();
    }

    JSONObject hrd() {
        // The HR account's record in the server store, found by id; tests compare its fields with
        // what the screens saved.
        return server.store.find("account", "id", HRD_ID);
    }

    @Test
    public void showsTheAccountAndUploadsANewPhotoThatTheServerServesBack() throws Exception {
        hrd_info info = account();
        assertEquals("Rina", ((TextView) info.findViewById(R.id.namaHrd)).getText().toString());
        assertEquals("PT Maju Bersama", ((TextView) info.findViewById(R.id.namaPT)).getText().toString());
        info.findViewById(R.id.profile).performClick();
        // With no photo stored yet, tapping the profile picture must start nothing.
        assertNull("no photo yet: nothing to view", shadowOf(info).getNextStartedActivity());

        info.findViewById(R.id.changePhotoButton).performClick();
        // The change-photo button starts the image cropper for a result. The test builds
        // CropImageActivity from that exact intent so it can answer the cropper's own gallery
        // request.
        Intent cropIntent = shadowOf(info).getNextStartedActivityForResult().intent;
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        Intent pick = shadowOf(crop).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The 600 by 400 picture is blue where x is below 300 and yellow from 300 to 600, so both
        // colours survive a centre crop at known places.
        Bitmap picture = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        Paint yellow = new Paint();
        yellow.setColor(Color.YELLOW);
        new Canvas(picture).drawRect(300, 0, 600, 400, yellow);
        File png = new File(app().getCacheDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answering the gallery pick with the PNG's file URI makes the cropper finish, and its
        // result code and intent are passed to hrd_info as the crop result.
        shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertTrue(crop.isFinishing());
        shadowOf(info).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        // The profile view holds a RoundedDrawable; its source bitmap is checked so the rounded
        // corners do not affect the pixel reads.
        Bitmap shown = ((RoundedDrawable) ((ImageView) info.findViewById(R.id.profile)).getDrawable()).getSourceBitmap();
        assertBlueThenYellow(shown);
        toast("Sukses");
        String foto = session().getString("foto");
        // The file name the session keeps must equal the one the server saved on the account
        // record.
        assertEquals(hrd().getString("foto"), foto);
        byte[] stored = server.store.files.get("foto_profile/" + foto);
        try (InputStream served = new URL(server.url() + "filesupload/foto_profile/thumb/" + foto).openStream()) {
            // The bytes served from the thumb/ URL must equal the stored foto_profile file, and
            // those stored bytes must hold the same cropped picture.
            assertArrayEquals(stored, served.readAllBytes());
        }
        assertBlueThenYellow(android.graphics.BitmapFactory.decodeByteArray(stored, 0, stored.length));

        info.findViewById(R.id.profile).performClick();
        // Once a photo exists, tapping the profile passes foto_profile/ plus the file name as the
        // foto extra.
        assertEquals("foto_profile/" + foto, shadowOf(info).getNextStartedActivity().getStringExtra("foto"));
    }

    /** The 600 by 400 picture's centre square, scaled to 200 by 200: blue on the left, yellow on the right. */
    private static void assertBlueThenYellow(Bitmap photo) {
        assertEquals(200, photo.getWidth());
        assertEquals(200, photo.getHeight());
        // The centre 400 by 400 square covers source x from 100 to 500, and scaling to 200 halves
        // it, so output x comes from source 2x + 100. x = 50 reads source 200, which is blue, and
        // x = 150 reads source 400, which is yellow.
        assertEquals(Color.BLUE, photo.getPixel(50, 100));
        assertEquals(Color.YELLOW, photo.getPixel(150, 100));
    }

    @Test
    public void changesThePasswordAndRefusesBadInput() throws Exception {
        changepass_hrd screen = tap(account(), R.id.changeTxtBtn, changepass_hrd.class);
        type(screen, R.id.oldPass, HRD_PASSWORD);
        type(screen, R.id.newPass, "baru456");
        // With the repeat field still empty, the save is refused with the fill-all message before
        // anything else is checked.
        screen.findViewById(R.id.saveBtn).performClick();
        toast("Mohon isi semua field!");
        type(screen, R.id.repeatPass, "baru457");
        // All three fields are filled but new and repeat differ, so the mismatch message is
        // expected.
        screen.findViewById(R.id.saveBtn).performClick();
        toast("Password baru tidak sama!");
        type(screen, R.id.oldPass, "salah");
        type(screen, R.id.repeatPass, "baru456");
        screen.findViewById(R.id.saveBtn).performClick();
        toast("Password lama salah");
        // After a wrong old password, the server's password is unchanged and the screen stays
        // open.
        assertEquals(HRD_PASSWORD, hrd().getString("password"));
        assertFalse(screen.isFinishing());

        type(screen, R.id.oldPass, HRD_PASSWORD);
        // Only a correct old password with matching new fields saves, shows Sukses and closes the
        // screen.
        screen.findViewById(R.id.saveBtn).performClick();
        toast("Sukses");
        assertTrue(screen.isFinishing());
        assertEquals("baru456", hrd().getString("password"));
    }

    @Test
    public void editsTheNameAndTheCompanyName() throws Exception {
        hrd_info info = account();
        editinfo_hrd name = tap(info, R.id.changeInfoBtn, editinfo_hrd.class);
        assertEquals("Rina", ((EditText) name.findViewById(R.id.namaTxt)).getText().toString());
        type(name, R.id.namaTxt, "Rina Wijaya");
        name.findViewById(R.id.saveBtn).performClick();
        // Saving the name closes the screen. The new name must then appear both as first_name on
        // the server and as nama in the session.
        waitFor("the name saved", name::isFinishing);
        assertEquals("Rina Wijaya", hrd().getString("first_name"));
        assertEquals("Rina Wijaya", session().getString("nama"));

        editptinfo_hrd company = tap(info, R.id.changePTBtn, editptinfo_hrd.class);
        assertEquals("PT Maju Bersama", ((EditText) company.findViewById(R.id.namaPTTxt)).getText().toString());
        // An emptied company name must be refused with a toast before a non-empty name is saved.
        type(company, R.id.namaPTTxt, "");
        company.findViewById(R.id.saveBtn).performClick();
        toast("Mohon isi nama perusahaan!");
        type(company, R.id.namaPTTxt, "PT Maju Bersama Abadi");
        company.findViewById(R.id.saveBtn).performClick();
        waitFor("the company saved", company::isFinishing);
        // The company name lives in the perusahaan record with id 1, and the session copy is
        // updated too.
        assertEquals("PT Maju Bersama Abadi", server.store.find("perusahaan", "id", "1").getString("nama_perusahaan"));
        assertEquals("PT Maju Bersama Abadi", session().getString("nama_perusahaan"));
    }

    @Test
    public void detailsAreLoadedAndSavedAndAreRequiredAfterLogin() throws Exception {
        edit_infohrd_detail detail = tap(account(), R.id.changeDetailInfoBtn, edit_infohrd_detail.class);
        // The details load asynchronously, so the test waits until the phone field is filled
        // before reading the address and the gender radio.
        waitFor("the details", () -> ((EditText) detail.findViewById(R.id.hpTxt)).length() > 0);
        assertEquals("Jl. Merdeka No. 10, Bandung", ((EditText) detail.findViewById(R.id.alamatTxt)).getText().toString());
        assertTrue(((RadioButton) detail.findViewById(R.id.jkP)).isChecked());
        type(detail, R.id.hpTxt, "081111111111");
        detail.findViewById(R.id.saveBtn).performClick();
        waitFor("the details saved", detail::isFinishing);
        assertEquals("081111111111", hrd().getString("hp"));
        // Opened from the account screen without a tipe extra, saving only closes the screen and
        // starts nothing after it.
        assertNull(shadowOf(detail).getNextStartedActivity());

        signIn("6");
        // Account 6 has no details yet. Opening the screen with tipe "wajib" is the path where the
        // details must be filled before the app can be used.
        edit_infohrd_detail wajib = open(edit_infohrd_detail.class,
                new Intent(app(), edit_infohrd_detail.class).putExtra("tipe", "wajib"));
        // Waits for the loading dialog to close, so the empty form has been loaded before it is
        // checked.
        waitFor("the empty details", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", ((EditText) wajib.findViewById(R.id.alamatTxt)).getText().toString());
        type(wajib, R.id.alamatTxt, "Jl. Sudirman 1");
        type(wajib, R.id.hpTxt, "082222222222");
        wajib.findViewById(R.id.saveBtn).performClick();
        // Address and phone alone are refused; a gender must also be chosen.
        toast("Mohon isi semua field!");
        wajib.findViewById(R.id.jkL).performClick();
        wajib.findViewById(R.id.saveBtn).performClick();
        waitFor("the details saved", wajib::isFinishing);
        // In the wajib path a successful save moves on to main_activity, and the server marks the
        // account's acc_status as sudah with the chosen gender and address.
        assertEquals(main_activity.class.getName(), shadowOf(wajib).getNextStartedActivity().getComponent().getClassName());
        JSONObject dedi = server.store.find("account", "id", "6");
        assertEquals("sudah", dedi.getString("acc_status"));
        assertEquals("L", dedi.getString("jk"));
        assertEquals("Jl. Sudirman 1", dedi.getString("alamat"));
    }

    @Test
    public void showsTheCompanyCodeAsAQrCode() throws Exception {
        qrview qr = tap(account(), R.id.viewQR, qrview.class);
        assertEquals("MAJU2026", ((TextView) qr.findViewById(R.id.kodeTxt)).getText().toString());
        // The displayed bitmap is read back and decoded with ZXing's reader, so the test proves
        // the image really scans to the company code.
        Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qrImage)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // getPixels fills packed ARGB ints, the form RGBLuminanceSource expects, and
        // HybridBinarizer turns them into the black-and-white image the reader decodes.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)));
        assertEquals("MAJU2026", new QRCodeReader().decode(image).getText());
    }

    @Test
    public void sendsBugReportsAndFeedback() throws Exception {
        hrd_info info = account();
        bug_report bug = tap(info, R.id.bugReport, bug_report.class);
        type(bug, R.id.namaBug, "Rina");
        type(bug, R.id.emailBug, "rina@majubersama.co.id");
        // Sending without the bug text must show the fill-all message; with the text it succeeds
        // and closes the screen.
        bug.findViewById(R.id.sendBtn).performClick();
        toast("Mohon isi semua field!");
        type(bug, R.id.bugText, "Daftar absen kosong");
        bug.findViewById(R.id.sendBtn).performClick();
        toast("Sukses");
        assertTrue(bug.isFinishing());
        // The stored bug report is found by its email and must carry the typed text.
        assertEquals("Daftar absen kosong", server.store.find("bug_report", "email", "rina@majubersama.co.id").getString("bug"));

        feedback feed = tap(info, R.id.feedbackReport, feedback.class);
        type(feed, R.id.namaFeed, "Rina");
        type(feed, R.id.emailFeed, "rina@majubersama.co.id");
        type(feed, R.id.feedBack, "Aplikasinya membantu");
        feed.findViewById(R.id.sendBtn).performClick();
        toast("Sukses");
        // Feedback sent with every field filled must be stored under the sender's name with the
        // typed text.
        assertEquals("Aplikasinya membantu", server.store.find("feedback", "name", "Rina").getString("feedback"));
    }

    @Test
    public void opensContactAndPaymentMethods() throws Exception {
        hrd_info info = account();
        contact_us contact = tap(info, R.id.contactUs, contact_us.class);
        String shown = screenText(contact.getWindow().getDecorView());
        // The contact screen's visible text must contain its title and the contact_email string
        // resource; the whole text is the failure message.
        assertTrue(shown, shown.contains("Hubungi Kami") && shown.contains(contact.getString(R.string.contact_email)));
        info.findViewById(R.id.payMethod).performClick();
        // For payment methods, only the started intent's target class is checked; pay_method
        // itself is not opened.
        assertEquals(pay_method.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logsOutAfterYes() throws Exception {
        hrd_info info = account();
        // Pointing the session at an id with no account makes a confirmed logout fail with a
        // not-found toast and keeps the screen open.
        session().put("id", "99");
        info.findViewById(R.id.logoutBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast("Akun tidak ditemukan");
        assertFalse(info.isFinishing());

        session().put("id", HRD_ID);
        // Giving the account a token lets the test prove that a real logout clears it on the
        // server.
        hrd().put("token", "fcm-token");
        info.findViewById(R.id.logoutBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the login screen", info::isFinishing);
        Intent login = shadowOf(info).getNextStartedActivity();
        assertEquals(login_activity.class.getName(), login.getComponent().getClassName());
        // A successful logout opens login_activity in a cleared new task, removes id from the
        // session and nulls the server-side token.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertFalse(session().containsKey("id"));
        assertTrue(hrd().isNull("token"));
    }
}
