/*
 * Drives the HRD attendance and leave list screens against the test server and checks both what
 * they show and what the server's store holds afterwards. Each test signs in as the seeded HRD
 * account through openList, which opens the screen and waits until rows and the name suggestions
 * have arrived. The test then drives filters, row dialogs, exports and approvals through the
 * views. After each click the helpers run the main looper with idle so posted UI work finishes
 * before an assertion; waitFor is used instead wherever a network reply must come back first.
 * Exports are read back from the external storage folder as HSSF workbooks and flattened by cells
 * into pipe-joined strings, so a whole sheet can be compared in one assertEquals.
 */
package com.dalvemex.absen_hrd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class AttendanceTest extends AppTest {

    @Test
    public void attendanceListNarrowsByDatesTypeAndName() throws Exception {
        activity_list_absen screen = openList(activity_list_absen.class, R.id.listAbsen);
        RecyclerView list = screen.findViewById(R.id.listAbsen);
        // With no filter set, the list holds every seeded attendance record of the company: twelve
        // rows.
        assertEquals(12, list.getAdapter().getItemCount());

        View sheet = openFilterSheet(screen);
        // Only the start date is set here, so the range is half set; the next assertion pins that
        // the date filter applies only once both ends are chosen.
        pickDate(sheet, R.id.filterDateStart, -1);
        assertEquals("a single bound filters nothing", 12, list.getAdapter().getItemCount());
        pickDate(sheet, R.id.filterDateEnd, -1);
        // Yesterday to yesterday keeps the four records dated yesterday.
        assertEquals(4, list.getAdapter().getItemCount());
        // Spinner position 1 keeps one attendance type; within it the rows run latest time first,
        // so 12:52 comes before 08:32.
        chooseType(sheet, R.id.absenList, 1);
        assertEquals(List.of(day(-1) + ", 12:52|Dewi", day(-1) + ", 08:32|Budi"), rows(list, R.id.dateAbsen, R.id.namaUser));
        assertEquals("Budi's late check-in takes a row that showed his on-time check-out", List.of(false, true), lateBadges(list));
        ((AutoCompleteTextView) screen.findViewById(R.id.userFilter)).setText("bud");
        idle();
        // The name filter matches a substring regardless of case, so "bud" keeps Budi's row only.
        assertEquals(List.of(day(-1) + ", 08:32|Budi"), rows(list, R.id.dateAbsen, R.id.namaUser));
        assertEquals(List.of(true), lateBadges(list));
    }

    @Test
    public void attendanceRowShowsPhotoAndPlaceOnTheMap() throws Exception {
        activity_list_absen screen = openList(activity_list_absen.class, R.id.listAbsen);
        RecyclerView list = screen.findViewById(R.id.listAbsen);
        // Row 0 is today's 08:17 record, and the dialog centres its map on that record's position
        // at zoom 20; coordinates are compared to 1e-4 degrees.
        clickRow(list, 0);
        Dialog detail = ShadowDialog.getLatestDialog();
        assertTrue(detail.isShowing());
        String text = screenText(detail.getWindow().getDecorView());
        assertTrue(text, text.contains(day(0) + ", 08:17") && text.contains("Absen Masuk"));
        CameraPosition camera = map(detail).getCameraPosition();
        assertEquals(-6.9145, camera.target.latitude, 1e-4);
        assertEquals(107.6096, camera.target.longitude, 1e-4);
        assertEquals(20, camera.zoom, 0);

        // The photo view starts view_foto with the record's stored photo path in the "foto" extra.
        detail.findViewById(R.id.fotoDialog).performClick();
        Intent photo = shadowOf(screen).getNextStartedActivity();
        assertEquals(view_foto.class.getName(), photo.getComponent().getClassName());
        assertEquals("foto_absensi/absen_siti.png", photo.getStringExtra("foto"));

        detail.findViewById(R.id.close).performClick();
        ((AutoCompleteTextView) screen.findViewById(R.id.userFilter)).setText("Budi");
        idle();
        // The same detail dialog object is reused for this row, so map(detail) and its photo view
        // now reflect Budi's yesterday record, which has its own location and no photo.
        clickRow(list, 1);
        assertEquals(-6.8723, map(detail).getCameraPosition().target.latitude, 1e-4);
        detail.findViewById(R.id.fotoDialog).performClick();
        assertNull("a record without a photo opens nothing", shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void attendanceExportWritesWhatIsShown() throws Exception {
        activity_list_absen screen = openList(activity_list_absen.class, R.id.listAbsen);
        ((AutoCompleteTextView) screen.findViewById(R.id.userFilter)).setText("Budi");
        idle();
        // The export follows the name filter, so only Budi's rows are written.
        Sheet sheet = export(screen, "Report Absen");
        // One row per day merges that day's check-in, check-out and break times, with empty cells
        // for times not recorded; times keep their seconds.
        assertEquals(List.of(
                "Tanggal|Nama Karyawan|Absen Masuk|Absen Keluar|Mulai Istirahat|Selesai Istirahat",
                day(0) + "|Budi|07:49:26|||",
                day(-1) + "|Budi|08:32:44|17:02:18||",
                day(-2) + "|Budi|07:55:12|17:04:51|12:01:40|12:58:03"), cells(sheet));
        // exportWithoutFolder puts a plain file where the folder should be, so the report cannot
        // be written and a failure toast is shown instead.
        assertEquals("Gagal membuat report", exportWithoutFolder(screen, "Report Absen"));
    }

    @Test
    public void leaveExportWritesTheFilteredRows() throws Exception {
        activity_list_izin screen = openList(activity_list_izin.class, R.id.listIjin);
        assertEquals(7, ((RecyclerView) screen.findViewById(R.id.listIjin)).getAdapter().getItemCount());
        // Spinner position 6 keeps the lembur requests; the sheet lists them oldest submission
        // first, with yesterday's before today's.
        chooseType(openFilterSheet(screen), R.id.izinList, 6);
        assertEquals(List.of(
                "Waktu Submit|Nama Karyawan|Tipe Izin|Tanggal Mulai|Tanggal Selesai|Jam|Keterangan|Keterangan HRD",
                day(-1) + "|Budi|lembur|" + day(-1) + "|null|03:00:00|Stok opname akhir bulan|null",
                day(0) + "|Dewi|lembur|" + day(0) + "|null|02:00:00|Persiapan audit|null"), cells(export(screen, "Report Izin")));

        ((AutoCompleteTextView) screen.findViewById(R.id.userFilter)).setText("Siti");
        idle();
        // Siti has no lembur request, so with both filters active the sheet holds only its header
        // row.
        assertEquals("nothing shown, nothing exported", 1, cells(export(screen, "Report Izin")).size());
        assertEquals("Gagal membuat report", exportWithoutFolder(screen, "Report Izin"));
    }

    @Test
    public void waitingLeaveIsApprovedOrRejectedWithANote() throws Exception {
        activity_list_izin screen = openList(activity_list_izin.class, R.id.listIjin);
        RecyclerView list = screen.findViewById(R.id.listIjin);
        ((AutoCompleteTextView) screen.findViewById(R.id.userFilter)).setText("Siti");
        idle();
        // Both of Siti's requests start out waiting, so each can still be approved or rejected.
        assertEquals(List.of("izin|waiting", "telat|waiting"), rows(list, R.id.tipeIjin, R.id.statusApp));

        clickRow(list, 0);
        AlertDialog detail = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(screenText(detail.getWindow().getDecorView()).contains("Mengurus KTP di kelurahan"));
        // The positive button approves; the server store is read only after the "Sukses" toast
        // confirms the reply came back.
        detail.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("approval", () -> "Sukses".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("approved", ijin("2").getString("status"));

        clickRow(list, 1);
        // The negative button opens a second dialog for the rejection note, and idle lets it show
        // before it is fetched as the latest alert.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) reason.findViewById(R.id.ket)).setText("Tidak ada bukti");
        // Clearing toasts keeps the approval's earlier "Sukses" from satisfying the rejection's
        // waitFor at once.
        ShadowToast.reset();
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("rejection", () -> "Sukses".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("unapproved", ijin("4").getString("status"));
        assertEquals("Tidak ada bukti", ijin("4").getString("notes_admin"));

        // After the refresh all seven requests show again, so the name filter is typed again
        // before the new statuses are checked.
        swipeToRefresh(screen);
        waitFor("the reloaded list", () -> list.getAdapter().getItemCount() == 7);
        ((AutoCompleteTextView) screen.findViewById(R.id.userFilter)).setText("Siti");
        idle();
        assertEquals(List.of("izin|approved", "telat|unapproved"), rows(list, R.id.tipeIjin, R.id.statusApp));
    }

    @Test
    public void refusalsAndAnUnreachableServerAreShown() throws Exception {
        activity_list_izin screen = openList(activity_list_izin.class, R.id.listIjin);
        RecyclerView list = screen.findViewById(R.id.listIjin);
        ((AutoCompleteTextView) screen.findViewById(R.id.userFilter)).setText("Siti");
        idle();
        // The request is marked approved in the store behind the screen's back, so the approve
        // button meets a server that refuses it and leaves the status as it was.
        ijin("2").put("status", "approved");
        clickRow(list, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the refusal", () -> "Pengajuan sudah diproses".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("approved", ijin("2").getString("status"));

        // With the server down, each list screen is opened fresh and must surface the failed load
        // as an alert.
        server.stop();
        for (Class<? extends Activity> kind : List.of(activity_list_absen.class, activity_list_izin.class)) {
            ShadowAlertDialog.reset();
            // Export before the list has come has nothing to write.
            open(kind).findViewById(R.id.export).performClick();
            waitFor("the network error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(error.isShowing());
            assertTrue(shadowOf(error).getMessage().toString().startsWith("Gagal terhubung ke server"));
        }
    }

    /**
     * Waits for two separate replies: the rows, meaning an adapter is set and at least one child
     * is laid out, and the name suggestions, meaning the AutoCompleteTextView has an adapter.
     */
    private <T extends Activity> T openList(Class<T> kind, int listId) throws Exception {
        signIn(HRD_ID);
        T screen = open(kind);
        RecyclerView list = screen.findViewById(listId);
        waitFor("the list", () -> list.getAdapter() != null && list.getChildCount() > 0);
        waitFor("the names", () -> ((AutoCompleteTextView) screen.findViewById(R.id.userFilter)).getAdapter() != null);
        return screen;
    }

    /**
     * Runs only tasks already due on the main looper and does not advance its clock the way
     * waitFor does.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Today shifted by offset days, in the dd-MM-yyyy form the screens show; an offset of -1 gives
     * yesterday.
     */
    private static String day(int offset) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, offset);
        return new SimpleDateFormat("dd-MM-yyyy").format(day.getTime());
    }

    /**
     * Reads the server's live store, so later reads see the app's changes, and edits made here
     * change what the server returns.
     */
    private JSONObject ijin(String id) {
        return server.store.find("ijin", "id_ijin", id);
    }

    private static View openFilterSheet(Activity screen) {
        screen.findViewById(R.id.filter).performClick();
        idle();
        // The filter sheet is a dialog; its decor view is returned so its date fields and spinners
        // can be found.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void pickDate(View sheet, int field, int offset) {
        sheet.findViewById(field).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, offset);
        ((DatePicker) picker.findViewById(R.id.datePick)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void chooseType(View sheet, int spinner, int position) {
        ((Spinner) sheet.findViewById(spinner)).setSelection(position);
        idle();
    }

    private static void clickRow(RecyclerView list, int position) {
        // Clicks the cardClick view inside the item rather than the item itself;
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so only
        // visible rows can be clicked.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.cardClick).performClick();
        idle();
    }

    /** The shown rows, each as the texts of these views joined by "|". */
    private static List<String> rows(RecyclerView list, int... views) {
        // Idles first so pending filter results are bound, then reads laid-out children rather
        // than adapter items, so rows below the screen are not included.
        idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (int view : views) {
                row.append(row.length() > 0 ? "|" : "").append(screenText(list.getChildAt(i).findViewById(view)).trim());
            }
            rows.add(row.toString());
        }
        return rows;
    }

    /** Whether each shown row's "Telat" badge can be seen. */
    private static List<Boolean> lateBadges(RecyclerView list) {
        List<Boolean> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView badge = list.getChildAt(i).findViewById(R.id.telatInd);
            // A badge counts as shown only if it has a background and a text colour other than 0,
            // which is fully transparent.
            shown.add(badge.getBackground() != null && badge.getCurrentTextColor() != 0);
        }
        return shown;
    }

    private static GoogleMap map(Dialog detail) {
        // The array carries the map out of the callback; idle lets getMapAsync deliver it, and
        // null is returned if it never does.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) detail.findViewById(R.id.mapViewAbsen)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    private static void swipeToRefresh(Activity screen) throws Exception {
        SwipeRefreshLayout layout = screen.findViewById(R.id.refreshLayout);
        // The refresh listener the screen registered is private to SwipeRefreshLayout, so it is
        // read by reflection and called directly, as a pull gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Clicks export and reads back the one sheet it wrote into this folder. */
    private static Sheet export(Activity screen, String folder) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        // The folder is emptied first, so the single file found afterwards must be the report this
        // click wrote.
        File[] old = dir.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        screen.findViewById(R.id.export).performClick();
        idle();
        assertEquals("Report Generated at " + dir, ShadowToast.getTextOfLatestToast());
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        try (FileInputStream in = new FileInputStream(files[0])) {
            return new HSSFWorkbook(in).getSheetAt(0);
        }
    }

    /** Clicks export while a plain file stands where its folder should be; returns the toast. */
    private static String exportWithoutFolder(Activity screen, String folder) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        // listFiles is null for a missing folder, so this must follow an export that has already
        // created it.
        for (File old : dir.listFiles()) {
            old.delete();
        }
        // Replaces the folder with a plain file of the same name; the assertion guards that the
        // swap really happened.
        assertTrue(dir.delete() && dir.createNewFile());
        screen.findViewById(R.id.export).performClick();
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static List<String> cells(Sheet sheet) {
        List<String> rows = new ArrayList<>();
        for (Row row : sheet) {
            StringBuilder text = new StringBuilder();
            // getLastCellNum is one past the last cell index, and missing cells become empty text
            // so the columns stay aligned.
            for (int i = 0; i < row.getLastCellNum(); i++) {
                text.append(i > 0 ? "|" : "").append(row.getCell(i) == null ? "" : row.getCell(i).getStringCellValue());
            }
            rows.add(text.toString());
        }
        // Even an export with no data rows writes its header, so an empty sheet means nothing was
        // written.
        assertFalse(rows.isEmpty());
        return rows;
    }
}
