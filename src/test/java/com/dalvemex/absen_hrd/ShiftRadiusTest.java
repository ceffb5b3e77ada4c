/*
 * Robolectric tests for the shift and radius (location area) screens. Each goes from the list to
 * an add or edit form and picks employees in a filterable checkbox dialog. After saving, it checks
 * the server store and the rows `rest_hrd/data_member` returns. `list` and `back` open a list
 * screen and wait for it to reload. `row`, `text`, `type` and `pick` find rows, read fields, type
 * text and set times. `employees`, `filter` and `layout` open the employee dialog, filter it and
 * force its RecyclerView to lay out, so `checked` and `tick` can reach the checkboxes. Failure
 * paths swap endpoints for throwing handlers or stop the server, then expect refusal toasts or a
 * "Network Error" dialog.
 */
package com.dalvemex.absen_hrd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ShiftRadiusTest extends AppTest {

    @Test
    public void addShiftWithPickedTimesAndFilteredEmployee() throws Exception {
        // "Siang" showing is the sign that the shift list has loaded.
        ActivityController<activity_shift> list = list(activity_shift.class, R.id.listShift, "Siang");
        list.get().findViewById(R.id.addBtn).performClick();
        add_shift_activity add = open(add_shift_activity.class, shadowOf(list.get()).getNextStartedActivity());
        // The employee dialog has nothing to show until `dataUser` has been filled.
        waitFor("the employees", () -> !add.dataUser.isEmpty());
        type(add, R.id.shiftName, "Malam");
        pick(add, R.id.setStart, 21, 0);
        pick(add, R.id.setEnd, 6, 0);
        pick(add, R.id.setStartist, 1, 30);
        pick(add, R.id.setEndIst, 2, 5);
        // Picked times show as zero-padded HH:mm, e.g. hour 1 and minute 30 show "01:30".
        assertEquals("21:00 06:00 01:30 02:05", text(add, R.id.timeStart, R.id.timeEnd, R.id.timeStartIst, R.id.timeEndIst));
        type(add, R.id.telatTxt, "20");
        // The lowercase "and" still finds Andi, so the filter ignores case.
        RecyclerView people = employees(add, "and");
        assertEquals("Andi\n", screenText(people));
        tick(people, "Andi", true);
        add.findViewById(R.id.updateBtn).performClick();
        waitFor("the save", add::isFinishing);

        JSONObject shift = server.store.find("shift", "name", "Malam");
        // Stored times gain seconds, e.g. "21:00" is saved as "21:00:00"; `telat` is stored as
        // typed.
        assertEquals("21:00:00 06:00:00 01:30:00 02:05:00 20", shift.getString("time_start") + " " + shift.getString("time_end") + " "
                + shift.getString("rest_start") + " " + shift.getString("rest_end") + " " + shift.getString("telat"));
        assertEquals(shift.getString("id"), account("Andi").getString("id_shift"));
        assertEquals("Malam 21:00:00 06:00:00", member("Andi").getString("nama_shift") + " " + member("Andi").getString("time_start")
                + " " + member("Andi").getString("time_end"));
        // Budi, who was not ticked, keeps his old shift.
        assertEquals("Pagi", member("Budi").getString("nama_shift"));
        back(list, R.id.listShift, "Malam");
        assertTrue(screenText(list.get().findViewById(R.id.listShift)).contains("Jam Kerja : 21:00 - 06:00\nIstirahat : 01:30-02:05"));
    }

    @Test
    public void editShiftMovesEmployees() throws Exception {
        ActivityController<activity_shift> list = list(activity_shift.class, R.id.listShift, "Pagi");
        row(list.get().findViewById(R.id.listShift), "Pagi").performClick();
        edit_shift edit = open(edit_shift.class, shadowOf(list.get()).getNextStartedActivity());
        waitFor("the employees", () -> edit.dataUser != null);
        // The form is prefilled with stored times cut to HH:mm and the stored lateness tolerance.
        assertEquals("Pagi 08:00 17:00 12:00 13:00 15",
                text(edit, R.id.shiftName, R.id.timeStart, R.id.timeEnd, R.id.timeStartIst, R.id.timeEndIst, R.id.telatTxt));
        RecyclerView people = employees(edit, "");
        // Exactly the employees on shift 1 start ticked.
        assertTrue(checked(people, "Budi") && checked(people, "Siti") && !checked(people, "Andi") && !checked(people, "Dewi"));
        tick(people, "Siti", false);
        tick(people, "Andi", true);
        type(edit, R.id.shiftName, "Pagi Baru");
        pick(edit, R.id.setStart, 7, 30);
        edit.findViewById(R.id.updateBtn).performClick();
        // Editing asks for confirmation before anything is sent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the save", edit::isFinishing);
        assertEquals("Shift Sukses Diedit", ShadowToast.getTextOfLatestToast());

        JSONObject shift = server.store.find("shift", "id", "1");
        assertEquals("Pagi Baru 07:30:00 17:00:00", shift.getString("name") + " " + shift.getString("time_start") + " " + shift.getString("time_end"));
        // The "null" fallback lets the check pass whether Siti's `id_shift` is now missing or
        // null. Andi joins shift 1 and Dewi stays on shift 2.
        assertEquals("1 1 null 2", account("Budi").optString("id_shift") + " " + account("Andi").optString("id_shift") + " "
                + account("Siti").optString("id_shift", "null") + " " + account("Dewi").optString("id_shift"));
        assertTrue(member("Siti").isNull("nama_shift"));
        assertEquals("Pagi Baru", member("Andi").getString("nama_shift"));
        back(list, R.id.listShift, "Pagi Baru");
        assertTrue(screenText(list.get().findViewById(R.id.listShift)).contains("Jam Kerja : 07:30 - 17:00"));

        // Making the list endpoint fail checks that a failed refresh shows the error dialog and
        // stops the spinner.
        server.on("rest_shift", request -> { throw new java.io.IOException("down"); });
        list.get().refreshLayout.setRefreshing(true);
        list.pause().resume();
        waitFor("the network error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Network Error".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertFalse(list.get().refreshLayout.isRefreshing());
    }

    @Test
    public void deleteShiftAfterConfirming() throws Exception {
        ActivityController<activity_shift> list = list(activity_shift.class, R.id.listShift, "Siang");
        RecyclerView rows = list.get().findViewById(R.id.listShift);
        row(rows, "Siang").findViewById(R.id.deleteBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the list without it", () -> !screenText(rows).contains("Siang"));
        // Deleting shift 2 removes its row and leaves Dewi, its only member here, without a shift.
        assertNull(server.store.find("shift", "id", "2"));
        assertTrue(account("Dewi").isNull("id_shift"));
        assertTrue(member("Dewi").isNull("nama_shift"));

        // Shift 1 is removed from the store while its row is still listed, so deleting it is
        // refused by the server.
        server.store.delete("shift", server.store.find("shift", "id", "1"));
        row(rows, "Pagi").findViewById(R.id.deleteBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the refusal", () -> "Shift tidak ditemukan".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void shiftFormRefusals() throws Exception {
        signIn(HRD_ID);
        add_shift_activity add = open(add_shift_activity.class);
        waitFor("the employees", () -> !add.dataUser.isEmpty());
        type(add, R.id.shiftName, "Malam");
        add.findViewById(R.id.updateBtn).performClick();
        // With no lateness value nothing is sent, so no dialog is left showing.
        assertFalse("nothing sent without telat", ShadowDialog.getLatestDialog().isShowing());
        type(add, R.id.shiftName, "");
        type(add, R.id.telatTxt, "10");
        add.findViewById(R.id.updateBtn).performClick();
        // With lateness set but the name empty, the refusal comes from the name check.
        waitFor("the refusal", () -> "Nama shift harus diisi".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing());
        // No new shift was stored by either refused attempt.
        assertEquals(3, server.store.rows("shift").size());

        ActivityController<activity_shift> list = list(activity_shift.class, R.id.listShift, "Pagi");
        row(list.get().findViewById(R.id.listShift), "Pagi").performClick();
        edit_shift edit = open(edit_shift.class, shadowOf(list.get()).getNextStartedActivity());
        waitFor("the employees", () -> edit.dataUser != null);
        type(edit, R.id.telatTxt, "");
        edit.findViewById(R.id.updateBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the refusal", () -> "Toleransi telat harus berupa angka menit".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());
        // An empty lateness on edit is refused after confirming, and the stored value stays 15.
        assertEquals("15", server.store.find("shift", "id", "1").getString("telat"));

        // Both employee-loading endpoints fail, so the forms open without any employees.
        server.on("rest_adv/add_shift_detail", request -> { throw new java.io.IOException("down"); });
        server.on("rest_adv/edit_detail_shift", request -> { throw new java.io.IOException("down"); });
        add_shift_activity bare = open(add_shift_activity.class);
        waitFor("the failed load", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Gagal terhubung ke server", ShadowToast.getTextOfLatestToast());
        // After the failed load the employee dialog lists nobody even with a filter.
        assertEquals("", screenText(employees(bare, "a")));
        type(bare, R.id.shiftName, "Malam");
        type(bare, R.id.telatTxt, "10");
        bare.findViewById(R.id.updateBtn).performClick();
        // A shift can still be saved without employees once the name and lateness are valid.
        waitFor("the save", bare::isFinishing);
        assertNotNull(server.store.find("shift", "name", "Malam"));

        row(list.get().findViewById(R.id.listShift), "Pagi").performClick();
        edit_shift bareEdit = open(edit_shift.class, shadowOf(list.get()).getNextStartedActivity());
        waitFor("the failed load", () -> !ShadowDialog.getLatestDialog().isShowing());
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        bareEdit.findViewById(R.id.setKaryawan).performClick();
        bareEdit.findViewById(R.id.updateBtn).performClick();
        // Without loaded employees, neither the employee button nor the update button opens a new
        // dialog, so the latest dialog is the same object.
        assertSame("no employee dialog and no update without the employees", before, ShadowAlertDialog.getLatestAlertDialog());
        // Budi's shift is untouched because no update was sent.
        assertEquals("1", account("Budi").getString("id_shift"));
    }

    @Test
    public void addRadiusWithFilteredEmployee() throws Exception {
        ActivityController<activity_radius> list = list(activity_radius.class, R.id.listRadius, "Gudang Cimahi");
        list.get().findViewById(R.id.addBtn).performClick();
        edit_radius add = open(edit_radius.class, shadowOf(list.get()).getNextStartedActivity());
        // Four employees are expected before the dialog can show them all.
        waitFor("the employees", () -> add.dataUser.size() == 4);
        assertEquals("Add Radius", text(add, R.id.tvTitle));
        type(add, R.id.radiusName, "Cabang Dago");
        type(add, R.id.latTxt, "-6.8851");
        type(add, R.id.lngTxt, "107.6136");
        type(add, R.id.radiusTxt, "75");
        RecyclerView people = employees(add, "DE");
        assertEquals("Dewi\n", screenText(people));
        tick(people, "Dewi", true);
        // Clearing the filter shows all four again, and Dewi's tick survives the filtering.
        filter("");
        assertEquals("Budi\nSiti\nAndi\nDewi\n", screenText(people));
        assertTrue(checked(people, "Dewi") && !checked(people, "Budi"));
        add.findViewById(R.id.updateBtn).performClick();
        waitFor("the save", add::isFinishing);

        JSONObject area = server.store.find("radius", "nama", "Cabang Dago");
        assertEquals("1 -6.8851 107.6136 75", area.getString("id_perusahaan") + " " + area.getString("lat") + " " + area.getString("lng") + " " + area.getString("radius"));
        assertEquals(1, server.store.where("radius_member", "id_radius", area.getString("id")).size());
        // A member's `radius` is a JSON array of area names, the new area after the existing one.
        assertEquals("[{\"nama\":\"Kantor Pusat\"},{\"nama\":\"Cabang Dago\"}]", member("Dewi").getString("radius"));
        back(list, R.id.listRadius, "Cabang Dago");
    }

    @Test
    public void editRadiusChangesFieldsAndMembers() throws Exception {
        ActivityController<activity_radius> list = list(activity_radius.class, R.id.listRadius, "Gudang Cimahi");
        row(list.get().findViewById(R.id.listRadius), "Gudang Cimahi").performClick();
        edit_radius edit = open(edit_radius.class, shadowOf(list.get()).getNextStartedActivity());
        waitFor("the employees", () -> edit.dataUser.size() == 4);
        assertEquals("Edit Radius", text(edit, R.id.tvTitle));
        // The edit form is prefilled with the stored name, coordinates and radius in metres.
        assertEquals("Gudang Cimahi -6.8722 107.5425 150", text(edit, R.id.radiusName, R.id.latTxt, R.id.lngTxt, R.id.radiusTxt));
        RecyclerView people = employees(edit, "");
        assertTrue(checked(people, "Budi") && !checked(people, "Siti"));
        tick(people, "Budi", false);
        tick(people, "Siti", true);
        type(edit, R.id.radiusName, "Gudang Baru");
        type(edit, R.id.radiusTxt, "200");
        edit.findViewById(R.id.updateBtn).performClick();
        waitFor("the save", edit::isFinishing);

        JSONObject area = server.store.find("radius", "id", "2");
        assertEquals("Gudang Baru -6.8722 200", area.getString("nama") + " " + area.getString("lat") + " " + area.getString("radius"));
        // Unticking Budi and ticking Siti moves membership of this area from one to the other.
        assertEquals("[{\"nama\":\"Kantor Pusat\"}]", member("Budi").getString("radius"));
        assertEquals("[{\"nama\":\"Kantor Pusat\"},{\"nama\":\"Gudang Baru\"}]", member("Siti").getString("radius"));
        // The thread count is taken before the reload, so the later wait knows when the reload's
        // queue has stopped.
        long threads = volleyThreads();
        back(list, R.id.listRadius, "Gudang Baru");
        waitFor("the refresh's queue to stop", () -> volleyThreads() <= threads);

        server.on("rest_adv/data_radius", request -> { throw new java.io.IOException("down"); });
        list.get().refreshLayout.setRefreshing(true);
        list.pause().resume();
        waitFor("the network error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Network Error".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertFalse(list.get().refreshLayout.isRefreshing());
    }

    @Test
    public void deleteRadiusAfterConfirming() throws Exception {
        ActivityController<activity_radius> list = list(activity_radius.class, R.id.listRadius, "Kantor Pusat");
        RecyclerView rows = list.get().findViewById(R.id.listRadius);
        row(rows, "Kantor Pusat").findViewById(R.id.deleteBtn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Deleting asks for confirmation in a dialog with this title.
        assertEquals("Delete Radius", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the list without it", () -> !screenText(rows).contains("Kantor Pusat"));
        assertEquals("Gudang Cimahi\n", screenText(rows));
        // Deleting area 1 removes all of its member rows, so each member's list loses "Kantor
        // Pusat".
        assertTrue(server.store.where("radius_member", "id_radius", "1").isEmpty());
        assertEquals("[{\"nama\":\"Gudang Cimahi\"}]", member("Budi").getString("radius"));
        assertEquals("[]", member("Siti").getString("radius"));
    }

    @Test
    public void radiusFormRefusalsAndNetworkError() throws Exception {
        signIn(HRD_ID);
        // An intent with `tipe` "add" opens the form in add mode without going through the list.
        edit_radius add = open(edit_radius.class, new android.content.Intent(app(), edit_radius.class).putExtra("tipe", "add"));
        waitFor("the employees", () -> add.dataUser.size() == 4);
        type(add, R.id.latTxt, "-6.9");
        type(add, R.id.lngTxt, "107.6");
        type(add, R.id.radiusTxt, "50");
        add.findViewById(R.id.updateBtn).performClick();
        waitFor("the refusal", () -> "Nama lokasi harus diisi".equals(ShadowToast.getTextOfLatestToast()));
        type(add, R.id.radiusName, "Pos");
        type(add, R.id.latTxt, "91");
        add.findViewById(R.id.updateBtn).performClick();
        // A latitude of 91 is refused, being past the 90-degree limit.
        waitFor("the refusal", () -> "Latitude atau longitude di luar jangkauan".equals(ShadowToast.getTextOfLatestToast()));
        type(add, R.id.latTxt, "-6.9");
        type(add, R.id.radiusTxt, "0");
        add.findViewById(R.id.updateBtn).performClick();
        // A radius of 0 is refused; it must be above 0 metres.
        waitFor("the refusal", () -> "Radius harus lebih dari 0 meter".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing());
        assertEquals(3, server.store.rows("radius").size());

        // With the server stopped, a valid form fails with the network error dialog and stays
        // open.
        server.stop();
        type(add, R.id.radiusTxt, "50");
        add.findViewById(R.id.updateBtn).performClick();
        waitFor("the network error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Network Error".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertFalse(add.isFinishing());
    }

    /**
     * Signs in, starts the screen through resume, and waits until its list contains the given
     * text.
     */
    private <T extends Activity> ActivityController<T> list(Class<T> screen, int listId, String shown) throws Exception {
        signIn(HRD_ID);
        ActivityController<T> list = Robolectric.buildActivity(screen).setup();
        waitFor("the list", () -> screenText(list.get().findViewById(listId)).contains(shown));
        return list;
    }

    /** The user comes back to the list screen, which shows the change. */
    private void back(ActivityController<?> list, int listId, String shown) throws Exception {
        // Pausing then resuming replays the lifecycle on which the list screen reloads.
        list.pause().resume();
        waitFor("the list with " + shown, () -> screenText(list.get().findViewById(listId)).contains(shown));
    }

    /**
     * Returns the first laid-out row whose text contains `text`. Matching is by substring, so
     * "Pagi" also matches a "Pagi Baru" row. A missing row fails with the list's full text.
     */
    private static View row(RecyclerView rows, String text) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (screenText(rows.getChildAt(i)).contains(text)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + screenText(rows));
    }

    /**
     * Joins the fields' texts with one space, e.g. start and end fields give "21:00 06:00".
     */
    private static String text(Activity screen, int... ids) {
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            text.append(text.length() > 0 ? " " : "").append(((TextView) screen.findViewById(id)).getText());
        }
        return text.toString();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * The clicked button must open a dialog holding `timePick`; idling after OK runs the work that
     * writes the time into the form.
     */
    private static void pick(Activity screen, int button, int hour, int minute) {
        screen.findViewById(button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TimePicker picker = dialog.findViewById(R.id.timePick);
        picker.setHour(hour);
        picker.setMinute(minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Opens the employee dialog, types the filter and returns its list. */
    private static RecyclerView employees(Activity screen, String filter) {
        screen.findViewById(R.id.setKaryawan).performClick();
        filter(filter);
        // The dialog's list needs an explicit layout before its rows exist as child views.
        return layout(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listRad));
    }

    /**
     * Re-lays out the list after the filter so the rows reflect the new text.
     */
    private static void filter(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.userFilter)).setText(text);
        layout(dialog.findViewById(R.id.listRad));
    }

    /**
     * Idles so adapter updates apply, then measures 800 wide with height at most 2000 and lays the
     * list out. Only rows fitting that height become children that `row` can find.
     */
    private static RecyclerView layout(RecyclerView list) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 800, list.getMeasuredHeight());
        return list;
    }

    private static boolean checked(RecyclerView people, String name) {
        return ((CheckBox) row(people, name).findViewById(R.id.isRad)).isChecked();
    }

    /**
     * Fails if the box already has the wanted state, so every tick really toggles it.
     */
    private static void tick(RecyclerView people, String name, boolean on) {
        CheckBox box = row(people, name).findViewById(R.id.isRad);
        assertEquals(!on, box.isChecked());
        box.performClick();
    }

    private JSONObject account(String name) {
        return server.store.find("account", "first_name", name);
    }

    /** The employee's row as rest_hrd/data_member gives it. */
    private JSONObject member(String name) throws Exception {
        // Reads the member list over HTTP from `rest_hrd/data_member` for the HRD account, so
        // checks see joined fields such as `nama_shift` and `radius`.
        JSONArray rows = new JSONArray(new String(new URL(server.url() + "rest_hrd/data_member?idhrd=" + HRD_ID).openStream().readAllBytes(), StandardCharsets.UTF_8));
        for (int i = 0; i < rows.length(); i++) {
            if (name.equals(rows.getJSONObject(i).getString("first_name"))) {
                return rows.getJSONObject(i);
            }
        }
        throw new AssertionError("no member " + name);
    }
}
