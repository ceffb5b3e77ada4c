/*
 * Walks the sign-in side of the app, device check, login, OTP, payment, password reset,
 * reactivation, registration, joining a company, the payment-method list and push messages,
 * against the stub server. The static helpers turn a device id into a login screen that has
 * finished its check, fill the password and return the screen that login starts, and answer the
 * choice dialogs. `mailed` reads codes and passwords out of the server's mail log. `session()`
 * reads the preferences named user-session with the given key; the assertions expect the login
 * flow's session values there. Most effects arrive asynchronously, so each step waits for a toast,
 * a started intent or a store value before checking anything.
 */
package com.dalvemex.absen_hrd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvemex.absen_hrd.library.NotificationService;
import com.dalvemex.absen_hrd.library.SecurePreferences;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

public class LoginTest extends AppTest {
    /**
     * Device id that the tests expect to lead to account 6, an account whose logins still need an
     * OTP.
     */
    static final String DEDI_DEVICE = "358240052222220";
    /**
     * Device id that no account owns, so its login screen offers registration.
     */
    static final String NEW_DEVICE = "359999000000001";

    static SecurePreferences session() {
        return new SecurePreferences(app(), "user-session", "Mfs!@#$", true);
    }

    /** The login screen on this device, once the device check has answered. */
    static login_activity loginScreen(String device) throws Exception {
        // The device is set before the screen is created, so the check it makes on start sees this
        // device.
        phone(device);
        login_activity login = open(login_activity.class);
        // `(?s)` lets `.` match the line breaks in the screen text; the wait ends on either
        // outcome of the check, the greeting or the not-registered text.
        waitFor("the device check", () -> screenText(login.findViewById(R.id.loginInput)).matches("(?s).*(Hi, |Anda Belum Terdaftar).*"));
        return login;
    }

    static Intent started(Activity activity) throws Exception {
        // `peek` leaves the intent queued while polling, and `getNextStartedActivity` then
        // consumes it. The wait is needed because most starts follow a server reply.
        waitFor("a screen to open", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static void toast(String text) throws Exception {
        waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Fails through `waitFor` if the login starts no screen, so a refused password must be tested
     * with `tap` and `toast` instead.
     */
    static Intent login(login_activity login, String password) throws Exception {
        ((EditText) login.findViewById(R.id.passTxt)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        return started(login);
    }

    static void tap(View view) {
        view.performClick();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Picks an option in the latest dialog and confirms it. `idle` runs the posted work, so the
     * next dialog or intent already exists when this returns.
     */
    static void ok(int option) {
        AlertDialog dialog = dialog();
        tap(dialog.findViewById(option));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the server mailed last about this, its last word. */
    String mailed(String about) {
        // The whole log is scanned and the last matching line wins, so a second mail about the
        // same thing replaces the first. The result is null when nothing matched.
        String found = null;
        for (String line : server.log) {
            if (line.contains(about)) {
                // Keeps what follows the last space; a line ending in "anda 123456" gives
                // "123456".
                found = line.substring(line.lastIndexOf(' ') + 1);
            }
        }
        return found;
    }

    @Test
    public void deviceCheckGreetsKnownDeviceAndOffersRegisterToUnknown() throws Exception {
        login_activity denied = Robolectric.buildActivity(login_activity.class).create().get(); // Android runs no onResume after finish() in onCreate
        assertTrue(denied.isFinishing());
        // With no device set, the screen closes at once and sends the user to the splash screen.
        assertEquals(splash_activity.class.getName(), shadowOf(denied).getNextStartedActivity().getComponent().getClassName());

        login_activity known = loginScreen(HRD_DEVICE);
        String shown = screenText(known.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Hi, Rina") && shown.contains("[Password]") && shown.contains("Login") && shown.contains("Lupa Password?"));

        // A leftover session id is planted first so the test can show that an unknown device
        // clears it.
        session().put("id", "1");
        login_activity unknown = loginScreen(NEW_DEVICE);
        shown = screenText(unknown.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Anda Belum Terdaftar") && shown.contains("Daftar") && shown.contains("Sudah Terdaftar?"));
        assertFalse(session().containsKey("id"));
    }

    @Test
    public void verifiedLoginKeepsSessionAndLandsOnPaymentWithTheBill() throws Exception {
        login_activity login = loginScreen(HRD_DEVICE);
        ((EditText) login.findViewById(R.id.passTxt)).setText("salah");
        tap(login.findViewById(R.id.loginButton));
        // A wrong password starts no screen and only shows the refusal toast.
        toast("Email atau password salah");

        // Account 1's subscription has run out, so a correct login leads to the payment screen
        // with the renewal bill instead of the home screen.
        Intent next = login(login, HRD_PASSWORD);
        assertEquals(payment.class.getName(), next.getComponent().getClassName());
        assertEquals("250000", next.getStringExtra("harga"));
        assertEquals("perpanjang", next.getStringExtra("status"));
        assertEquals("ORD-1-0001", next.getStringExtra("order_id"));
        assertEquals("Masa langganan telah habis", next.getStringExtra("ket"));
        assertEquals("1", session().getString("id"));
        assertEquals("PT Maju Bersama", session().getString("nama_perusahaan"));
        // The token the app got from Firebase must be the one stored on the account at login.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(token, server.store.find("account", "id", "1").getString("token"));
    }

    @Test
    public void payingOpensGatewayWhoseBackOrCallbackShowsResultThenLogin() throws Exception {
        payment pay = open(payment.class, login(loginScreen(HRD_DEVICE), HRD_PASSWORD));
        // The spinner holding three items shows the method list has arrived before one of them is
        // chosen.
        waitFor("the methods", () -> ((android.widget.Spinner) pay.findViewById(R.id.methodSpinner)).getCount() == 3);
        String shown = screenText(pay.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Rp. 250.000,00") && shown.contains("ORD-1-0001") && shown.contains("BCA Virtual Account"));
        ((android.widget.Spinner) pay.findViewById(R.id.methodSpinner)).setSelection(1);
        tap(pay.findViewById(R.id.bayarBtn));
        Intent gateway = started(pay);
        assertEquals(espay_payment.class.getName(), gateway.getComponent().getClassName());
        assertEquals("ORD-1-0001", gateway.getStringExtra("id_order"));
        assertEquals("250000", gateway.getStringExtra("total"));
        assertEquals("008", gateway.getStringExtra("bank_code"));
        assertEquals("MANDIRIATM", gateway.getStringExtra("product_code"));

        espay_payment espay = open(espay_payment.class, gateway);
        WebView web = espay.findViewById(R.id.payView);
        // Calls the WebView client as if the gateway had loaded the server's callback page, which
        // should open the result screen.
        shadowOf(web).getWebViewClient().onPageStarted(web, server.url() + "callback", null);
        Intent result = started(espay);
        assertEquals(result_payment.class.getName(), result.getComponent().getClassName());
        // The back action must also lead to the result screen, not just close the gateway.
        tap(espay.findViewById(R.id.backAction));
        assertEquals(result_payment.class.getName(), started(espay).getComponent().getClassName());

        result_payment done = open(result_payment.class, result);
        shown = screenText(done.getWindow().getDecorView());
        assertTrue(shown, shown.contains("pending") && shown.contains("ORD-1-0001"));
        tap(done.findViewById(R.id.loginBtn));
        assertEquals(login_activity.class.getName(), started(done).getComponent().getClassName());
    }

    @Test
    public void unverifiedLoginNeedsTheMailedOtpThenPays() throws Exception {
        Intent next = login(loginScreen(DEDI_DEVICE), "sinar2026");
        assertEquals(input_pin.class.getName(), next.getComponent().getClassName());
        assertEquals("pay", next.getStringExtra("tipe"));
        assertEquals("ORD-2-0001", next.getStringExtra("order_id"));
        assertNotNull(next.getStringExtra("token"));
        // The OTP is still unchecked, so no session is stored yet.
        assertFalse(session().containsKey("id"));

        input_pin pin = open(input_pin.class, next);
        String otp = mailed("kode OTP anda");
        ((EditText) pin.findViewById(R.id.pinTxt)).setText(otp.equals("000000") ? "111111" : "000000");
        tap(pin.findViewById(R.id.pinBtn));
        toast("Kode OTP salah");
        // A wrong code leaves `otp_status` at 0; the right one below sets it to 1.
        assertEquals("0", server.store.find("account", "id", "6").getString("otp_status"));

        ((EditText) pin.findViewById(R.id.pinTxt)).setText(otp);
        tap(pin.findViewById(R.id.pinBtn));
        Intent bill = started(pin);
        assertEquals(payment.class.getName(), bill.getComponent().getClassName());
        assertEquals("ORD-2-0001", bill.getStringExtra("order_id"));
        assertEquals("baru", bill.getStringExtra("status"));
        assertEquals("250000", bill.getStringExtra("harga"));
        assertEquals("6", session().getString("id"));
        assertEquals("SINAR88", session().getString("kode"));
        assertEquals("1", server.store.find("account", "id", "6").getString("otp_status"));
    }

    @Test
    public void paidSubscriptionGoesHomeOrToTheRequiredProfile() throws Exception {
        // The payment check now reports success for every account, so login leads on past the
        // bill.
        server.on("rest_login/cek_pembayaran", request -> StubServer.ok());
        Intent home = login(loginScreen(HRD_DEVICE), HRD_PASSWORD);
        assertEquals(main_activity.class.getName(), home.getComponent().getClassName());

        Intent next = login(loginScreen(DEDI_DEVICE), "sinar2026");
        // With payment done, the OTP screen receives type "login" instead of "pay".
        assertEquals("login", next.getStringExtra("tipe"));
        input_pin pin = open(input_pin.class, next);
        ((EditText) pin.findViewById(R.id.pinTxt)).setText(mailed("kode OTP anda"));
        tap(pin.findViewById(R.id.pinBtn));
        Intent profile = started(pin);
        // Account 6 has no company profile yet, so after the OTP it is sent to the profile form
        // marked as required.
        assertEquals(edit_infohrd_detail.class.getName(), profile.getComponent().getClassName());
        assertEquals("wajib", profile.getStringExtra("tipe"));
        assertEquals("6", session().getString("id"));
    }

    @Test
    public void forgotPasswordMailsANewOneAndTheOldStopsWorking() throws Exception {
        login_activity login = loginScreen(HRD_DEVICE);
        // On a known device the first button in `tombolLayout` is the forgotten-password action.
        tap(((ViewGroup) login.findViewById(R.id.tombolLayout)).getChildAt(0));
        toast("Passsword baru telah dikirim ke email anda, silahkan di cek.");
        // The new password is read from the mail log, and the test then proves the old one no
        // longer works.
        String password = mailed("password baru anda");
        assertNotNull(password);

        ((EditText) login.findViewById(R.id.passTxt)).setText(HRD_PASSWORD);
        tap(login.findViewById(R.id.loginButton));
        toast("Email atau password salah");
        // The mailed password leads to the payment screen, as account 1 did before the reset.
        assertEquals(payment.class.getName(), login(login, password).getComponent().getClassName());
    }

    @Test
    public void reactivationAcceptsKnownEmailAndRefusesUnknown() throws Exception {
        login_activity login = loginScreen(NEW_DEVICE);
        // The unknown address comes first, so the only request row that can exist belongs to the
        // known one.
        for (String email : new String[]{"nobody@example.com", "rina@majubersama.co.id"}) {
            // On an unknown device the same first button opens the reactivation dialog with an
            // email field.
            tap(((ViewGroup) login.findViewById(R.id.tombolLayout)).getChildAt(0));
            ((EditText) dialog().findViewById(R.id.emailConf)).setText(email);
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            toast(email.startsWith("nobody") ? "Email tidak terdaftar" : "Permintaan untuk aktivasi ulang akun sudah dikirim ke admin");
        }
        JSONObject request = server.store.rows("reaktivasi").get(0);
        assertEquals("1", request.getString("id_account"));
        // The request carries the device id it was made from, not the account's stored device.
        assertEquals(NEW_DEVICE, request.getString("imei"));
    }

    @Test
    public void registerNewCompanyThenTheDeviceIsKnown() throws Exception {
        login_activity login = loginScreen(NEW_DEVICE);
        // On an unknown device the login button opens the registration type dialog instead of
        // logging in.
        tap(login.findViewById(R.id.loginButton));
        ok(R.id.tipeBaru);
        Intent next = started(login);
        assertEquals("baru", next.getStringExtra("tipe"));
        daftar_activity daftar = open(daftar_activity.class, next);

        // An empty repeat field fails the empty-field check before the passwords are compared.
        fill(daftar, "sari@usahabaru.co.id", "baru123", "");
        toast("Mohon isi semua field!");
        fill(daftar, "sari@usahabaru.co.id", "baru123", "baru124");
        toast("Password tidak sama");
        // An address already in use is refused by the server even though both passwords match.
        fill(daftar, "rina@majubersama.co.id", "baru123", "baru123");
        toast("Email sudah terdaftar");
        fill(daftar, "sari@usahabaru.co.id", "baru123", "baru123");
        toast("Pendaftaran berhasil, silahkan login");
        assertTrue(daftar.isFinishing());

        JSONObject account = server.store.find("account", "email", "sari@usahabaru.co.id");
        assertEquals(NEW_DEVICE, account.getString("imei"));
        assertEquals("0", account.getString("otp_status"));
        JSONObject company = server.store.find("perusahaan", "id", account.getString("id_perusahaan"));
        // The new company is created with id 3 and given a non-empty code.
        assertEquals("3", company.getString("id"));
        assertFalse(company.getString("kode").isEmpty());
        // Opening the login screen again on the same device now greets the new account.
        assertTrue(screenText(loginScreen(NEW_DEVICE).findViewById(R.id.loginInput)).contains("Hi, sari"));
    }

    /**
     * Fills all three fields, including empty or mismatched ones, then submits once.
     */
    static void fill(daftar_activity daftar, String email, String password, String repeat) {
        ((EditText) daftar.findViewById(R.id.emailTxt)).setText(email);
        ((EditText) daftar.findViewById(R.id.passTxt)).setText(password);
        ((EditText) daftar.findViewById(R.id.repassTxt)).setText(repeat);
        tap(daftar.findViewById(R.id.daftarBtn));
    }

    @Test
    public void joinByTypedCodeRefusesEmptyAndUnknownCodes() throws Exception {
        login_activity login = loginScreen(NEW_DEVICE);
        // Each pass reopens both dialogs, since a refusal closes the code dialog.
        for (String code : new String[]{"", "NOPE", "MAJU2026"}) {
            tap(login.findViewById(R.id.loginButton));
            ok(R.id.tipeGabung);
            ok(R.id.tipeKode);
            ((EditText) dialog().findViewById(R.id.kode_unik)).setText(code);
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The empty code is refused in the app as invalid; "NOPE" reaches the server and is
            // reported as not found.
            if (code.isEmpty()) {
                toast("Kode tidak valid");
            } else if (code.equals("NOPE")) {
                toast("Kode perusahaan tidak ditemukan");
            }
        }
        // Only the third code opens a screen; `started` waits for the intent its reply produces.
        Intent next = started(login);
        assertEquals(daftar_activity.class.getName(), next.getComponent().getClassName());
        assertEquals("lama", next.getStringExtra("tipe"));
        assertEquals("MAJU2026", next.getStringExtra("kode"));

        daftar_activity daftar = open(daftar_activity.class, next);
        // The register screen shows the name of the company the code belongs to.
        assertTrue(screenText(daftar.getWindow().getDecorView()).contains("PT Maju Bersama"));
        fill(daftar, "tono@majubersama.co.id", "tono123", "tono123");
        toast("Pendaftaran berhasil, silahkan login");
        // Registering with the code attaches the new account to that code's company, id 1.
        assertEquals("1", server.store.find("account", "email", "tono@majubersama.co.id").getString("id_perusahaan"));
    }

    @Test
    public void joinByScannedCodeOpensRegisterOrShowsTheError() throws Exception {
        login_activity login = loginScreen(NEW_DEVICE);
        tap(login.findViewById(R.id.loginButton));
        ok(R.id.tipeGabung);
        ok(R.id.tipeScan);
        Intent scan = started(login);
        assertEquals(scan_code.class.getName(), scan.getComponent().getClassName());
        // Camera permission is granted before the scanner opens, so the scanner screen can start.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);

        for (String code : new String[]{"NOPE", "SINAR88"}) {
            scan_code scanner = open(scan_code.class, scan);
            // Feeds a decoded QR result straight to the scanner's callback, in place of a camera
            // frame.
            scanner.callback.barcodeResult(new BarcodeResult(new Result(code, null, null, BarcodeFormat.QR_CODE), null));
            // Either outcome closes the scanner, so finishing marks the point where the toast or
            // the intent can be read.
            waitFor("the scan's outcome", scanner::isFinishing);
            Intent next = shadowOf(scanner).getNextStartedActivity();
            if (code.equals("NOPE")) {
                assertEquals("Kode perusahaan tidak ditemukan", ShadowToast.getTextOfLatestToast());
                assertNull(next);
            } else {
                assertEquals(daftar_activity.class.getName(), next.getComponent().getClassName());
                assertEquals("lama", next.getStringExtra("tipe"));
                assertEquals("SINAR88", next.getStringExtra("kode"));
                assertEquals("CV Sinar Terang", next.getStringExtra("nama"));
            }
        }
    }

    @Test
    public void payMethodListsTheServersMethods() throws Exception {
        signIn(HRD_ID);
        pay_method methods = open(pay_method.class);
        RecyclerView list = methods.findViewById(R.id.methodList);
        // Three bound rows mean the server's list has arrived and been laid out.
        waitFor("the methods", () -> list.getChildCount() == 3);
        String shown = screenText(list);
        assertTrue(shown, shown.contains("BCA Virtual Account") && shown.contains("BNI Virtual Account"));
    }

    @Test
    public void pushShowsNotificationToSplashAndNewTokenReachesServer() throws Exception {
        Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("title", "Pengajuan Izin").putExtra("body", "Budi mengajukan cuti").putExtra("tipe", "izin");
        // A message intent carrying title, body and `tipe` is delivered to the service as one
        // start command.
        Robolectric.buildService(NotificationService.class, message).create().startCommand(0, 1);
        Notification shown = shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Pengajuan Izin", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Budi mengajukan cuti", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's tap target is the splash screen, and it must carry the message's
        // `tipe` on to it.
        Intent target = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(splash_activity.class.getName(), target.getComponent().getClassName());
        assertEquals("izin", target.getStringExtra("tipe"));

        // Signed in first; the new token is then expected to be stored on account 1.
        signIn(HRD_ID);
        Intent token = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("token", "token-baru");
        Robolectric.buildService(NotificationService.class, token).create().startCommand(0, 2);
        waitFor("the token on the server", () -> "token-baru".equals(server.store.find("account", "id", "1").optString("token")));
    }
}
