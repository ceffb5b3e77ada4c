/*
 * Drives the employee screens through Robolectric against the stub server and checks both what
 * they show and what they write to `server.store`. The `info` helper reaches the info screen the
 * way a user does: it signs in, opens the list, waits for a row and clicks it. The small static
 * helpers click, read widgets or run the main looper. Many replies arrive off the main thread, so
 * each test waits with `waitFor` before checking any value that depends on a server reply. Every
 * intent check consumes the started activity, so the clicks must come in the order written.
 */
package com.dalvemex.absen_hrd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The tall screen gives the list room to bind the rows the tests click;
 * `findViewHolderForAdapterPosition` returns null for a row that is not laid out.
 */
@Config(qualifiers = "w360dp-h2000dp")
public class EmployeeTest extends AppTest {
    /** The info screen as the employee list opens it for the row at this position. */
    activity_info_karyawan info(int position) throws Exception {
        // Signs in as account 1; the tests below expect list position 0 to be account 2, position
        // 1 to be account 3 and position 2 to be the employee with no shift.
        signIn("1");
        activity_karyawan list = open(activity_karyawan.class);
        RecyclerView rows = list.findViewById(R.id.listUser);
        // Both conditions are polled because the adapter is set only after the list reply arrives,
        // and a holder exists only once that row is laid out.
        waitFor("the employees", () -> rows.getAdapter() != null && rows.findViewHolderForAdapterPosition(position) != null);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The intent the row click started is removed from the list's queue and used to build the
        // info screen, so the extras the list passed are the ones under test.
        return open(activity_info_karyawan.class, shadowOf(list).getNextStartedActivity());
    }

    /**
     * Clicks the view and takes the intent it started off the screen's queue; returns null if
     * nothing started. Each call consumes one intent, so later calls see only later starts.
     */
    static Intent next(Activity screen, int clicked) {
        screen.findViewById(clicked).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    /**
     * Runs the tasks already posted to the main looper, such as dialog dismissal after a button
     * click, so their effects exist before the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws if the spinner has no selection, which fails the test when its items have not loaded.
     */
    static String selected(Activity screen, int spinner) {
        return ((Spinner) screen.findViewById(spinner)).getSelectedItem().toString();
    }

    static boolean checked(Activity screen, int box) {
        // Cast to `CompoundButton` so the same helper reads both `Switch` and `CheckBox` views.
        return ((android.widget.CompoundButton) screen.findViewById(box)).isChecked();
    }

    @Test
    public void infoShowsTheRowAndItsSwitchSetsTheAccountStatus() throws Exception {
        activity_info_karyawan info = info(0);
        String shown = screenText(info.getWindow().getDecorView());
        // Each fragment has to occur as one run of the screen text, so the fields' order and their
        // separators are checked along with their values.
        for (String text : new String[]{"Budi\nbudi@majubersama.co.id\nactive\n", "Laki-Laki\n081300000002\n",
                "Pagi\n08:00:00 - 17:00:00\n", "Kantor Pusat, Gudang Cimahi\n"}) {
            assertTrue(shown, shown.contains(text));
        }
        // Each `next` call consumes its own intent, so the ID-card, password and detail clicks are
        // each checked on what they alone started.
        assertEquals("foto_ktp/ktp_budi.png", next(info, R.id.viewKTP).getStringExtra("foto"));
        assertEquals("2", next(info, R.id.pass).getStringExtra("id_user"));
        Intent detail = next(info, R.id.info_detail);
        assertEquals(detail_karyawan.class.getName(), detail.getComponent().getClassName());
        assertEquals("2", detail.getStringExtra("id_user"));

        TextView status = info.findViewById(R.id.status);
        Switch toggle = info.findViewById(R.id.switch1);
        assertTrue(toggle.isChecked());
        toggle.performClick();
        // The store is checked before the label because the label changes only after the server
        // has accepted the status.
        waitFor("the status", () -> "inactive".equals(server.store.find("account", "id", "2").getString("status")));
        waitFor("the label", () -> status.getText().toString().equals("inactive"));

        // Refused once the employee is gone: the label keeps its value.
        server.store.delete("account", server.store.find("account", "id", "2"));
        toggle.performClick();
        waitFor("the refusal", () -> "Karyawan tidak ditemukan".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("inactive", status.getText().toString());
    }

    @Test
    public void infoOfAnEmployeeWithoutShiftRadiusOrIdCard() throws Exception {
        // Position 2 has no shift, no radius and no ID-card picture, and each missing value shows
        // as "-".
        activity_info_karyawan info = info(2);
        String shown = screenText(info.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Andi\nandi@majubersama.co.id\ninactive\n"));
        assertTrue(shown, shown.contains("Shift\n-\n-\nRadius Absen\n-\n"));
        assertFalse(((Switch) info.findViewById(R.id.switch1)).isChecked());
        info.findViewById(R.id.viewKTP).performClick();
        assertEquals("Tidak ada foto!", ShadowToast.getTextOfLatestToast());
        // Besides the toast, the ID-card click must start no activity at all.
        assertEquals(null, shadowOf(info).getNextStartedActivity());
    }

    @Test
    public void deleteAsksFirstThenDeletesAndCloses() throws Exception {
        activity_info_karyawan info = info(1);
        info.findViewById(R.id.del_account).performClick();
        // The negative button must leave account 3 and the screen as they are; `idle` lets the
        // dismissal finish before the check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(server.store.find("account", "id", "3") != null);
        assertFalse(info.isFinishing());

        info.findViewById(R.id.del_account).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One wait covers both effects, because the screen closes only after the server has
        // answered the delete.
        waitFor("the deletion", () -> server.store.find("account", "id", "3") == null && info.isFinishing());
        // Deleting the account must also remove its `radius_member` rows.
        assertTrue(server.store.where("radius_member", "id_account", "3").isEmpty());
    }

    @Test
    public void detailLoadsEveryFieldAndSavesWhatTheNextLoadShows() throws Exception {
        signIn("1");
        Intent intent = new Intent(app(), detail_karyawan.class).putExtra("id_user", "2");
        detail_karyawan detail = open(detail_karyawan.class, intent);
        EditText pokok = detail.findViewById(R.id.pokokTxt);
        // The basic-salary field filling in marks the end of the load, so the spinners and
        // switches read below already hold loaded values.
        waitFor("the employee", () -> pokok.getText().toString().equals("4000000"));
        assertEquals("Staff Gudang", selected(detail, R.id.jabSpinner));
        assertEquals("Sudah Menikah", selected(detail, R.id.statusList));
        assertEquals("2", selected(detail, R.id.tanggungan));
        assertEquals("Islam", selected(detail, R.id.agamaList));
        assertEquals("25000", ((EditText) detail.findViewById(R.id.lemburTxt)).getText().toString());
        assertTrue(checked(detail, R.id.switchStatus) && checked(detail, R.id.pajak) && checked(detail, R.id.bpjsK) && checked(detail, R.id.bpjsTK));
        assertEquals("foto_kk/kk_budi.png", next(detail, R.id.fotoKK).getStringExtra("foto"));

        // Not a number: refused, nothing saved, the screen stays.
        pokok.setText("4,5 juta");
        detail.findViewById(R.id.updateBtn).performClick();
        // "4,5 juta" fails the number check, so the refusal toast appears and the stored `gpokok`
        // stays 4000000.
        waitFor("the refusal", () -> "Gaji pokok dan gaji lembur harus berupa angka".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("4000000", server.store.find("account", "id", "2").getString("gpokok"));
        assertFalse(detail.isFinishing());

        ((Spinner) detail.findViewById(R.id.jabSpinner)).setSelection(2);
        ((Spinner) detail.findViewById(R.id.statusList)).setSelection(0);
        ((Spinner) detail.findViewById(R.id.tanggungan)).setSelection(0);
        ((Spinner) detail.findViewById(R.id.agamaList)).setSelection(3);
        pokok.setText("4500000");
        ((Switch) detail.findViewById(R.id.switchStatus)).setChecked(false);
        ((CheckBox) detail.findViewById(R.id.bpjsTK)).setChecked(false);
        // Worked example: position 2 of the job spinner is saved as `id_jabatan` 3, position 0 of
        // the status list as "tk", position 3 of the religion list as "hindu". The switch turned
        // off gives `radius_status` "inactive", and the unchecked box gives `bpjs_tk` 0.
        detail.findViewById(R.id.updateBtn).performClick();
        waitFor("the update", detail::isFinishing);
        JSONObject saved = server.store.find("account", "id", "2");
        assertEquals("3 tk 0 hindu 4500000 25000 inactive 1 1 0", String.join(" ", saved.getString("id_jabatan"),
                saved.getString("status_nikah"), saved.getString("jml_tg"), saved.getString("agama"), saved.getString("gpokok"),
                saved.getString("glembur"), saved.getString("radius_status"), saved.getString("pajak"),
                saved.getString("bpjs_kes"), saved.getString("bpjs_tk")));

        // Opening the same intent again proves the saved values come back from the server, not
        // from the old screen's widgets.
        detail_karyawan again = open(detail_karyawan.class, intent);
        waitFor("the saved values", () -> ((EditText) again.findViewById(R.id.pokokTxt)).getText().toString().equals("4500000"));
        assertEquals("Supervisor Belum Menikah 0 Hindu", String.join(" ", selected(again, R.id.jabSpinner),
                selected(again, R.id.statusList), selected(again, R.id.tanggungan), selected(again, R.id.agamaList)));
        assertFalse(checked(again, R.id.switchStatus) || checked(again, R.id.bpjsTK));
        assertTrue(checked(again, R.id.pajak) && checked(again, R.id.bpjsK));

        // Closed (e.g. turned) before the employee's values arrive: their late reply does no harm.
        CountDownLatch closed = new CountDownLatch(1);
        // The stub holds the reply for up to 15 seconds, until the latch opens, so the screen is
        // destroyed before its values arrive.
        server.on("rest_hrd/view_karyawan", request -> {
            closed.await(15, TimeUnit.SECONDS);
            return new JSONObject("{nama_jabatan: 'Supervisor', gpokok: '777', glembur: '1', radius: 'active', status_nikah: 'k',"
                    + " jml_tg: '0', agama: 'islam', foto_kk: 'kk_budi.png', pajak: '1', bpjs_kes: '1', bpjs_tk: '1'}");
        });
        ActivityController<detail_karyawan> turned = Robolectric.buildActivity(detail_karyawan.class, intent).setup();
        waitFor("the positions", () -> ((Spinner) turned.get().findViewById(R.id.jabSpinner)).getAdapter() != null);
        // The screen is destroyed while the employee request is still pending; the latch is
        // released only afterwards.
        turned.pause().stop().destroy();
        closed.countDown();
        // The "Hasil" log entry containing 777 shows the late reply did reach the app. The sleep
        // and `idle` then run any UI work it posted, so a failure on the destroyed screen shows up
        // here.
        waitFor("the late reply", () -> ShadowLog.getLogsForTag("Hasil").stream().anyMatch(log -> log.msg.contains("777")));
        Thread.sleep(200);
        idle();

        // The positions cannot be had: the loading dialog closes and says so.
        server.on("rest_jabatan/data_jabatan", request -> {
            // Every positions request now fails with an I/O error, which should produce the
            // connection-failure toast.
            throw new java.io.IOException("down");
        });
        open(detail_karyawan.class, intent);
        waitFor("the failure", () -> "Gagal terhubung ke server".equals(ShadowToast.getTextOfLatestToast()));
        // The loading dialog must already be dismissed when the failure toast shows.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void changePasswordNeedsTwoEqualEntries() throws Exception {
        change_password screen = open(change_password.class, new Intent(app(), change_password.class).putExtra("id_user", "3"));
        EditText baru = screen.findViewById(R.id.passBaru);
        EditText ulang = screen.findViewById(R.id.passUlang);
        baru.setText("baru456");
        screen.findViewById(R.id.saveBtn).performClick();
        // Only the first field is filled, so the empty-field check rejects the save before any
        // request.
        assertEquals("Mohon isi semua field!", ShadowToast.getTextOfLatestToast());
        ulang.setText("baru457");
        screen.findViewById(R.id.saveBtn).performClick();
        // Two different entries are refused before any request, so the stored password stays
        // unchanged.
        assertEquals("Password tidak sama!", ShadowToast.getTextOfLatestToast());
        assertEquals("siti123", server.store.find("account", "id", "3").getString("password"));

        ulang.setText("baru456");
        screen.findViewById(R.id.saveBtn).performClick();
        waitFor("the new password", () -> screen.isFinishing());
        assertEquals("baru456", server.store.find("account", "id", "3").getString("password"));

        // An unknown employee is refused and the screen stays.
        change_password unknown = open(change_password.class, new Intent(app(), change_password.class).putExtra("id_user", "99"));
        ((EditText) unknown.findViewById(R.id.passBaru)).setText("x");
        ((EditText) unknown.findViewById(R.id.passUlang)).setText("x");
        unknown.findViewById(R.id.saveBtn).performClick();
        waitFor("the refusal", () -> "Karyawan tidak ditemukan".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(unknown.isFinishing());
    }

    @Test
    public void viewFotoShowsThePictureFromTheServer() throws Exception {
        view_foto screen = open(view_foto.class, new Intent(app(), view_foto.class).putExtra("foto", "foto_ktp/ktp_budi.png"));
        ImageView foto = screen.findViewById(R.id.fotoView);
        // ktp_budi.png is 160x100; the placeholder and no_image are square.
        waitFor("the picture", () -> foto.getDrawable() != null && foto.getDrawable().getIntrinsicWidth() * 10 == foto.getDrawable().getIntrinsicHeight() * 16);
        assertEquals("Lihat Foto", ((TextView) screen.findViewById(R.id.tvTitle)).getText().toString());
        screen.findViewById(R.id.backAction).performClick();
        assertTrue(screen.isFinishing());

        view_foto missing = open(view_foto.class, new Intent(app(), view_foto.class).putExtra("foto", "foto_ktp/none.png"));
        ImageView none = missing.findViewById(R.id.fotoView);
        waitFor("the no-image picture", () -> {
            Drawable shown = none.getDrawable();
            // A missing file must end on the `no_image` drawable, checked through the resource id
            // it was created from.
            return shown != null && shadowOf(shown).getCreatedFromResId() == R.drawable.no_image;
        });
    }
}
