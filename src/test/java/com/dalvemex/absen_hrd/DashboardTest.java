/*
 * Covers the HRD main screen and its management screens: the menu grid's order, the dashboard's
 * leave and check-in lists with approval and rejection, the employee list reloading on return, the
 * position list's add, edit and delete, the monthly report counts, and the network error on each
 * list screen. Every test signs in as account 1 before opening a screen, then waits with waitFor
 * for the server's replies. List contents are compared as the joined texts from screenText, so a
 * check covers names, statuses and their order at once. Server data is edited through server.store
 * to set up cases such as requests handled elsewhere or records moved into the current month.
 */
package com.dalvemex.absen_hrd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** A tall screen, so every row of the lists is laid out. */
@Config(qualifiers = "w360dp-h2000dp")
public class DashboardTest extends AppTest {
    static String rows(RecyclerView list) {
        // Gives empty text until the first reply sets an adapter, so waitFor conditions can be
        // checked from the start without a null.
        return list.getAdapter() == null ? "" : screenText(list);
    }

    static void click(RecyclerView list, int position) {
        // Clicks the item view itself, so findViewHolderForAdapterPosition must find the row laid
        // out.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    static AlertDialog dialog() {
        // The latest alert changes whenever another dialog shows, so two calls around a click can
        // return different dialogs.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void menuOpensEachScreenInTheOrderOfItsIcons() throws Exception {
        signIn("1");
        main_activity main = open(main_activity.class);
        GridView menu = main.findViewById(R.id.menuGrid);
        Class<?>[] screens = {activity_karyawan.class, activity_jabatan.class, activity_shift.class, activity_radius.class,
                activity_news.class, activity_list_izin.class, activity_list_absen.class, activity_gaji.class,
                activity_report.class, hrd_info.class};
        String[] names = {"Karyawan", "Jabatan", "Shift", "Radius", "Berita", "Izin", "Absensi", "Gaji", "Report", "Setting"};
        assertEquals(10, menu.getAdapter().getCount());
        for (int i = 0; i < 10; i++) {
            assertEquals(names[i], screenText(menu.getAdapter().getView(i, null, menu)).trim());
            // Each click must start exactly the screen at that icon; getNextStartedActivity takes
            // one intent per click.
            menu.performItemClick(null, i, i);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void dashboardListsLeaveRequestsAndApprovesOrRejectsThem() throws Exception {
        signIn("1");
        main_activity main = open(main_activity.class);
        RecyclerView izin = main.findViewById(R.id.listIzin);
        RecyclerView absen = main.findViewById(R.id.listAbsen);
        // All seven seeded requests must be listed before any row is clicked.
        waitFor("the requests", () -> izin.getAdapter().getItemCount() == 7);
        // Only today's check-ins appear, which is why Joko, who has none today, is missing.
        waitFor("today's check-ins", () -> rows(absen).contains("Budi\n07:49\nSiti\n08:17"));
        assertFalse(rows(absen).contains("Joko"));
        assertTrue(rows(izin).startsWith("Budi\ncuti\n"));

        // Rows follow the employees: Budi's 1, 5, 6, Siti's 2, 4, Dewi's 3, 7.
        click(izin, 3);
        // Position 3 is Siti's request 2, per the row order noted above.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the approval", () -> "approved".equals(server.store.find("ijin", "id_ijin", "2").getString("status")));
        waitFor("the reloaded row", () -> screenText(izin.findViewHolderForAdapterPosition(3).itemView).contains("approved"));

        click(izin, 4);
        // Rejecting first opens a second dialog for the note; idle lets it show before it is
        // fetched.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog reason = dialog();
        ((EditText) reason.findViewById(R.id.ket)).setText("Tanpa bukti");
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the rejection", () -> "unapproved".equals(server.store.find("ijin", "id_ijin", "4").getString("status")));
        assertEquals("Tanpa bukti", server.store.find("ijin", "id_ijin", "4").getString("notes_admin"));
        waitFor("the reloaded row", () -> screenText(izin.findViewHolderForAdapterPosition(4).itemView).contains("unapproved"));

        // A request handled elsewhere meanwhile is refused and keeps its status.
        click(izin, 6);
        // The request is approved in the store after its dialog opens but before the click, so the
        // server refuses the approval.
        server.store.find("ijin", "id_ijin", "7").put("status", "approved");
        // Each unstopped request queue leaves five dispatcher threads, so a count that returns to
        // this level shows the approval's queue was stopped.
        long threads = volleyThreads();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the refusal", () -> "Pengajuan sudah diproses".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the approval's request queue to stop", () -> volleyThreads() <= threads);
    }

    @Test
    public void employeeListReloadsWhenTheScreenReturns() throws Exception {
        signIn("1");
        // The controller is kept so the screen can later be paused, stopped, restarted and
        // resumed.
        ActivityController<activity_karyawan> screen = Robolectric.buildActivity(activity_karyawan.class).setup();
        RecyclerView list = screen.get().findViewById(R.id.listUser);
        waitFor("the employees", () -> rows(list).equals("Budi\nStaff Gudang\nactive\nSiti\nAdmin Keuangan\nactive\n"
                + "Andi\nStaff Gudang\ninactive\nDewi\nSupervisor\nactive\n"));
        click(list, 0);
        Intent info = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(activity_info_karyawan.class.getName(), info.getComponent().getClassName());
        // The employee's row goes to the info screen as JSON in the "data" extra, carrying every
        // field that screen reads.
        JSONObject row = new JSONObject(info.getStringExtra("data"));
        for (String key : new String[]{"id", "foto", "status", "first_name", "email", "alamat", "hp", "jk", "nama_shift",
                "time_start", "time_end", "radius", "foto_ktp"}) {
            assertTrue(key, row.has(key));
        }

        // The screen is stopped while the store changes, and the restart must reload: Andi
        // (account 4) disappears and Siti (account 3) becomes inactive.
        screen.pause().stop();
        server.store.delete("account", server.store.find("account", "id", "4"));
        server.store.find("account", "id", "3").put("status", "inactive");
        screen.restart().resume();
        waitFor("the reloaded list", () -> rows(list).equals("Budi\nStaff Gudang\nactive\nSiti\nAdmin Keuangan\ninactive\n"
                + "Dewi\nSupervisor\nactive\n"));
    }

    @Test
    public void positionsAreListedAddedEditedAndDeleted() throws Exception {
        signIn("1");
        activity_jabatan screen = open(activity_jabatan.class);
        RecyclerView list = screen.findViewById(R.id.listJabatan);
        waitFor("the positions", () -> rows(list).equals("Staff Gudang\nAdmin Keuangan\nSupervisor\n"));

        screen.findViewById(R.id.addBtn).performClick();
        ((EditText) dialog().findViewById(R.id.jabatanTxt)).setText("Kurir");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the new position", () -> rows(list).endsWith("Supervisor\nKurir\n"));
        // The new position takes the signed-in session's company id, 1.
        assertEquals("1", server.store.find("jabatan", "nama_jabatan", "Kurir").getString("id_perusahaan"));

        click(list, 3);
        // Clicking a row opens the same name dialog filled with the current name, and saving
        // renames it.
        assertEquals("Kurir", ((EditText) dialog().findViewById(R.id.jabatanTxt)).getText().toString());
        ((EditText) dialog().findViewById(R.id.jabatanTxt)).setText("Kurir Senior");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the renamed position", () -> rows(list).endsWith("Supervisor\nKurir Senior\n"));

        click(list, 0);
        // The negative button deletes the position; the employee holding it is left with a null
        // id_jabatan.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("the deletion", () -> server.store.find("jabatan", "id", "1") == null);
        waitFor("the list without it", () -> rows(list).equals("Admin Keuangan\nSupervisor\nKurir Senior\n"));
        assertTrue(server.store.find("account", "id", "2").isNull("id_jabatan"));

        // An empty name is refused by the server, and nothing is added.
        screen.findViewById(R.id.addBtn).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the refusal", () -> "Nama jabatan harus diisi".equals(ShadowToast.getTextOfLatestToast()));
        // The refused empty name leaves the company with three positions.
        assertEquals(3, server.store.where("jabatan", "id_perusahaan", "1").size());
        assertNull(server.store.find("jabatan", "nama_jabatan", ""));
    }

    @Test
    public void reportCountsTheCurrentMonth() throws Exception {
        signIn("1");
        String today = new java.text.SimpleDateFormat("dd-MM-yyyy").format(Calendar.getInstance().getTime());
        // Every record is moved to today so that it counts in the current month.
        for (JSONObject row : server.store.rows("absensi")) {
            row.put("date", today);
        }
        for (JSONObject row : server.store.rows("ijin")) {
            row.put("date_start", today);
        }
        // Record 1 is moved out of the month, so Budi's check-ins drop to 2.
        server.store.find("absensi", "id", "1").put("date", "01-01-2001");
        // Request 6 gets 01:30:00, so the report shows 1.5 Jam of overtime.
        server.store.find("ijin", "id_ijin", "6").put("time_khusus", "01:30:00");
        activity_report screen = open(activity_report.class);
        RecyclerView list = screen.findViewById(R.id.listReport);
        // Budi: 2 check-ins this month (1 late), approved cuti, konfirmasi and 1.5 hours of overtime.
        waitFor("the report", () -> rows(list).startsWith("Budi\nHadir\n2\nTelat\n1\nCuti\n1\nIzin\n0\nKonfirmasi\n1\nLembur\n1.5 Jam\n"
                + "Siti\nHadir\n2\nTelat\n2\nCuti\n0\nIzin\n0\n"));
        // Dewi's overtime and sick leave are not approved.
        assertTrue(rows(list).endsWith("Dewi\nHadir\n1\nTelat\n0\nCuti\n0\nIzin\n0\nKonfirmasi\n0\nLembur\n0 Jam\n"));
    }

    @Test
    public void listScreensShowTheNetworkErrorWhenTheServerIsDown() throws Exception {
        signIn("1");
        // With the server stopped before any screen opens, each screen's first load fails.
        server.stop();
        for (Class<? extends android.app.Activity> screen : new Class[]{main_activity.class, activity_karyawan.class,
                activity_jabatan.class, activity_report.class}) {
            // Cleared so dialog() can only return this screen's alert, never the previous one's.
            ShadowAlertDialog.reset();
            open(screen);
            waitFor("the network error of " + screen.getSimpleName(), () -> dialog() != null && dialog().isShowing());
            assertEquals("Network Error", shadowOf(dialog()).getTitle().toString());
        }
    }
}
