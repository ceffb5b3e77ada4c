package com.dalvemex.absen_hrd;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.dalvemex.absen_hrd.library.SecurePreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;

import server.StubServer;

/**
 * Base of the app's tests: each test gets a stand-in server with fresh seed data on a free
 * loopback port, and the app pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** The seeded HRD account's device id, password and account id. */
    static final String HRD_DEVICE = "358240051111110";
    static final String HRD_PASSWORD = "rahasia123";
    static final String HRD_ID = "1";

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        System.setProperty("absen_hrd.url", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("absen_hrd.url");
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The phone grants the phone-state permission and reports this device id (Android 10 on gives apps its ANDROID_ID, not the IMEI). */
    static void phone(String deviceId) {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
    }

    /** The session as login_activity keeps it after a successful login of this account. */
    void signIn(String accountId) throws Exception {
        JSONObject account = server.store.find("account", "id", accountId);
        JSONObject company = server.store.find("perusahaan", "id", account.getString("id_perusahaan"));
        SecurePreferences session = new SecurePreferences(app(), "user-session", "Mfs!@#$", true);
        session.put("id", accountId);
        session.put("id_perusahaan", company.getString("id"));
        session.put("nama_perusahaan", company.getString("nama_perusahaan"));
        session.put("email", account.getString("email"));
        session.put("nama", account.getString("first_name"));
        session.put("foto", account.optString("foto"));
        session.put("kode", company.getString("kode"));
    }

    static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(app(), screen));
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Runs the main looper (and its clock) until the condition holds, as the app's requests come back. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }

    /** Volley's dispatcher threads still running: each request queue that was never stopped holds five. */
    static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof com.android.volley.NetworkDispatcher || t instanceof com.android.volley.CacheDispatcher)
                .filter(Thread::isAlive).count();
    }

    /** The texts a user sees in this view tree, in order: texts, and hints of empty fields. */
    static String screenText(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence shown = ((TextView) view).getText();
            if (shown.length() == 0 && view instanceof EditText && ((EditText) view).getHint() != null) {
                shown = "[" + ((EditText) view).getHint() + "]";
            }
            if (shown.length() > 0) {
                text.append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
