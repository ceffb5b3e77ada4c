/*
 * Robolectric tests for the payroll and news screens, run against the in-process server whose
 * `store` holds the rows the screens read and write. Each test signs in as HRD, opens a screen and
 * drives it by clicks and dialogs. It then checks both what the screen shows and what the store or
 * a fetched URL now holds. `pickMonth` and `generate` drive the period dialogs, and `toast` waits
 * for a message. `tGaji`, `monthOf`, `glideUrl` and `fetch` read back stored totals, ijin dates,
 * image addresses and served bytes.
 */
package com.dalvemex.absen_hrd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/**
 * Native graphics mode makes Bitmap drawing, compression and decoding work on real pixels. The
 * `sameAs` photo comparisons and the decoded size of the uploaded news picture depend on that.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PayrollNewsTest extends AppTest {

    /** Opens the month picker behind this view, sets month (0-based) and year, and presses OK. */
    static void pickMonth(Activity screen, int viewId, int month, int year) {
        // The click must open the month dialog, and nothing else may open a dialog before the
        // lookup, since the latest alert dialog is taken to be the picker.
        screen.findViewById(viewId).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is expected to hold the month picker as child 0 and the year
        // picker as child 1.
        LinearLayout pickers = (LinearLayout) shadowOf(picker).getView();
        ((NumberPicker) pickers.getChildAt(0)).setValue(month);
        ((NumberPicker) pickers.getChildAt(1)).setValue(year);
        // Idling the main looper after OK runs the work the button posts before the caller goes on
        // to check the screen.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static void toast(String text) throws Exception {
        // Polls until the latest toast has exactly this text. The reset then keeps a later call
        // from matching this same toast again.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    /**
     * The confirmation must name the picked period, e.g. `month` 2 gives "Buat Report periode " +
     * `namaBulan(2)` + " 2024". The expected toast is either the success message or a refusal.
     */
    static void generate(activity_gaji screen, int month, int year, String toast) throws Exception {
        pickMonth(screen, R.id.generateBtn, month, year);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().startsWith("Buat Report periode " + screen.namaBulan(month) + " " + year));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast(toast);
    }

    /**
     * Rows store `bulan` 1-based, so `month` 0 matches `bulan` 1. Gives null when the account has
     * no row for that period.
     */
    String tGaji(String account, int month, int year) {
        for (JSONObject row : server.store.where("gaji", "id_account", account)) {
            if (row.optInt("bulan") == month + 1 && row.optInt("tahun") == year) return row.optString("tGaji");
        }
        return null;
    }

    /** {month 0-based, year} of an ijin row's date_start. */
    int[] monthOf(String idIjin) throws Exception {
        // `date_start` is read in a dd-MM-yyyy layout: characters 3-4 are the month and everything
        // from 6 is the year.
        String day = server.store.find("ijin", "id_ijin", idIjin).getString("date_start");
        // The month is shifted to 0-based to match the pickers, e.g. "15-03-2024" gives {2, 2024}.
        return new int[]{Integer.parseInt(day.substring(3, 5)) - 1, Integer.parseInt(day.substring(6))};
    }

    /** The address Glide was asked to load into this picture. */
    static String glideUrl(android.view.View picture) throws Exception {
        // Glide keeps its request on the view as this tag. The private `model` field holds what
        // was passed to `load`, so the cast only works when that was a String address.
        Object request = picture.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        java.lang.reflect.Field model = request.getClass().getDeclaredField("model");
        model.setAccessible(true);
        return (String) model.get(request);
    }

    static byte[] fetch(String url) throws Exception {
        // try-with-resources closes the connection's stream once the whole body is read.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void generatesAMonthListsFiltersAndDownloadsASlip() throws Exception {
        signIn(HRD_ID);
        // The period is taken from ijin 6 so that row's overtime falls inside the generated month.
        int[] m = monthOf("6");
        activity_gaji screen = open(activity_gaji.class);
        generate(screen, m[0], m[1], "Sukses Generate Laporan Gaji");
        assertEquals("4075000", tGaji("2", m[0], m[1]));

        // Copying the KTP image into `foto_profile` and pointing Budi's `foto` at it gives his row
        // a real picture to load.
        server.store.files.put("foto_profile/budi.png", fetch(server.url() + "filesupload/foto_ktp/ktp_budi.png"));
        server.store.find("account", "id", "2").put("foto", "budi.png");
        pickMonth(screen, R.id.changePeriode, m[0], m[1]);
        // Three rows are expected for the three staff with payroll; Andi and Joko must not appear.
        waitFor("the payroll", () -> screen.dataGaji.getChildCount() == 3);
        String shown = screenText(screen.dataGaji);
        assertTrue(shown, shown.contains("Budi\nStaff Gudang\nRp. 4.075.000,00\nSiti\nAdmin Keuangan\nRp. 5.500.000,00\nDewi\nSupervisor\nRp. 7.000.000,00"));
        assertFalse(shown.contains("Andi") || shown.contains("Joko"));

        // Siti has no photo: filtered into Budi's place, her row shows the default picture, not his.
        Bitmap none = ((android.graphics.drawable.BitmapDrawable) app().getDrawable(R.drawable.default_profile)).getBitmap();
        // Waiting past both the default and the loading bitmaps proves Budi's real photo has
        // replaced them.
        Bitmap loading = ((android.graphics.drawable.BitmapDrawable) app().getDrawable(R.drawable.progress_animation)).getBitmap();
        // Reads the bitmap currently shown in the first row's photo, fresh on each call.
        java.util.concurrent.Callable<Bitmap> first = () -> ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView)
                screen.dataGaji.getChildAt(0).findViewById(R.id.fotoKaryawan)).getDrawable()).getBitmap();
        waitFor("Budi's photo", () -> !first.call().sameAs(none) && !first.call().sameAs(loading));
        screen.userFilter.setText("siti");
        waitFor("the filter", () -> screenText(screen.dataGaji).startsWith("Siti\n"));
        assertTrue(first.call().sameAs(none));

        // The mixed-case "bU" still leaves only Budi, so the filter ignores case.
        screen.userFilter.setText("bU");
        waitFor("the filter", () -> screen.dataGaji.getChildCount() == 1);
        assertEquals("Budi\nStaff Gudang\nRp. 4.075.000,00\n", screenText(screen.dataGaji));

        // Tapping a row queues exactly one DownloadManager request for that row's slip.
        screen.dataGaji.getChildAt(0).performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        String id = server.store.where("gaji", "id_account", "2").get(0).getString("id");
        assertEquals(server.url() + "rest_hrd/detail_gaji?id=" + id, shadowOf(request).getUri().toString());
        // The file name carries the last day of the period. Day 1 of the month is set and
        // `getActualMaximum` gives its length, e.g. February 2024 gives "29-02-2024".
        Calendar last = Calendar.getInstance();
        last.set(m[1], m[0], 1);
        String lastDay = String.format("%02d-%02d-%d", last.getActualMaximum(Calendar.DATE), m[0] + 1, m[1]);
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/Report Gaji/Gaji " + lastDay + " - Budi.pdf"));

        // ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets, which the
        // xref offset check needs.
        String pdf = new String(fetch(shadowOf(request).getUri().toString()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-1.4\n") && pdf.endsWith("%%EOF\n"));
        // Captures the number between `startxref` and `%%EOF`, which is the byte offset of the
        // cross-reference table.
        int xref = Integer.parseInt(pdf.replaceAll("(?s).*startxref\n(\\d+)\n%%EOF\n", "$1"));
        // The offset must land exactly on an xref table of six entries, objects 0 to 5.
        assertTrue(pdf.startsWith("xref\n0 6\n", xref));
        for (String line : new String[]{"Nama: Budi", "Jabatan: Staff Gudang", "Periode: " + screen.namaBulan(m[0]) + " " + m[1],
                "Gaji Pokok: Rp 4.000.000", "Lembur: 3 jam x Rp 25.000 = Rp 75.000", "Total Gaji: Rp 4.075.000"}) {
            // Each line must appear as a PDF string operand drawn with the Tj operator.
            assertTrue(line, pdf.contains("(" + line + ") Tj"));
        }
    }

    @Test
    public void payrollCountsOnlyApprovedOvertimeOfTheMonthAndRefusesWithoutStaff() throws Exception {
        signIn(HRD_ID);
        activity_gaji screen = open(activity_gaji.class);
        // January 1990 has no payroll, so a toast is expected and the indicator keeps its prompt.
        pickMonth(screen, R.id.changePeriode, 0, 1990);
        toast("Data gaji tidak ditemukan");
        assertEquals("Pilih periode untuk melihat data gaji", ((TextView) screen.findViewById(R.id.indicator)).getText().toString());

        int[] before = monthOf("6");
        // Steps back one month, rolling January into December of the year before, e.g. {0, 2024}
        // gives {11, 2023}.
        before = before[0] == 0 ? new int[]{11, before[1] - 1} : new int[]{before[0] - 1, before[1]};
        generate(screen, before[0], before[1], "Sukses Generate Laporan Gaji");
        // No overtime falls in that month, so the total is the base pay alone.
        assertEquals("4000000", tGaji("2", before[0], before[1]));

        int[] m = monthOf("7");
        generate(screen, m[0], m[1], "Sukses Generate Laporan Gaji");
        // ijin 7 is not yet approved here, so it adds nothing to the total.
        assertEquals("7000000", tGaji("5", m[0], m[1]));
        server.store.find("ijin", "id_ijin", "7").put("status", "approved");
        generate(screen, m[0], m[1], "Sukses Generate Laporan Gaji");
        // Once approved and generated again, the same period's total includes that overtime.
        assertEquals("7080000", tGaji("5", m[0], m[1]));
        // Six gaji rows after generating the same period twice shows the second run did not add
        // rows.
        assertEquals(6, server.store.rows("gaji").size());

        for (JSONObject account : server.store.where("account", "level", "karyawan")) account.put("status", "inactive");
        // With every karyawan inactive, generation is refused and the stored total stays as it
        // was.
        generate(screen, m[0], m[1], "Tidak ada karyawan aktif");
        assertEquals("7080000", tGaji("5", m[0], m[1]));

        // A row without a total shows "-" in place of the amount.
        for (JSONObject row : server.store.where("gaji", "id_account", "5")) row.put("tGaji", JSONObject.NULL);
        pickMonth(screen, R.id.changePeriode, m[0], m[1]);
        waitFor("the payroll", () -> screen.dataGaji.getChildCount() == 3);
        String shown = screenText(screen.dataGaji);
        assertTrue(shown, shown.contains("Dewi\nSupervisor\n-\n"));
    }

    @Test
    public void newsListOpensDetailAndSaysWhenEmpty() throws Exception {
        signIn(HRD_ID);
        // Keeps the controller so the test can pause and resume the screen to make it reload.
        ActivityController<activity_news> controller = Robolectric.buildActivity(activity_news.class).setup();
        activity_news news = controller.get();
        waitFor("the news", () -> news.listNews.getChildCount() == 2);
        String date = server.store.find("news", "id", "2").getString("date");
        // The list shows the time cut to hours and minutes, while the detail screen below shows
        // seconds too.
        assertTrue(screenText(news.listNews).startsWith("Rapat Bulanan\n" + date + ", 15:30\nRina\nLibur Nasional\n"));
        assertEquals("", news.ind.getText().toString());
        // The list loads the thumbnail from `news/thumb`, while the detail screen loads the full
        // image from `news`.
        assertEquals(server.url() + "filesupload/news/thumb/rapat.png", glideUrl(news.listNews.getChildAt(0).findViewById(R.id.gambarNews)));

        news.listNews.getChildAt(0).performClick();
        Intent next = shadowOf(news).getNextStartedActivity();
        assertEquals(detail_news.class.getName(), next.getComponent().getClassName());
        detail_news detail = open(detail_news.class, next);
        assertEquals("Rapat Bulanan\n" + date + ", 15:30:00\nRina\nRapat bulanan seluruh karyawan di ruang rapat lantai 2 pukul 14.00.\n",
                screenText(detail.getWindow().getDecorView()));
        assertEquals(server.url() + "filesupload/news/rapat.png", glideUrl(detail.findViewById(R.id.imgNews)));

        // Removing every news row of company 1 empties the list on the next load.
        for (JSONObject item : server.store.where("news", "id_perusahaan", "1")) server.store.delete("news", item);
        long threads = volleyThreads();
        // Pausing then resuming makes the screen fetch its list again.
        controller.pause().resume();
        waitFor("the empty list", () -> news.adap.getItemCount() == 0);
        assertEquals("Tidak ada berita", news.ind.getText().toString());
        // Lets the request queue started by this refresh stop its threads before the endpoint is
        // made to fail.
        waitFor("the refresh's queue to stop", () -> volleyThreads() <= threads);

        server.on("rest_adv/all_news", request -> { throw new java.io.IOException("down"); });
        // Setting the spinner first lets the test check that a failed load turns it off.
        news.refreshLayout.setRefreshing(true);
        controller.pause().resume();
        toast("Gagal terhubung ke server");
        assertFalse(news.refreshLayout.isRefreshing());
    }

    @Test
    public void addsNewsWithAPictureThatTheListShows() throws Exception {
        signIn(HRD_ID);
        ActivityController<activity_news> controller = Robolectric.buildActivity(activity_news.class).setup();
        activity_news news = controller.get();
        // A non-null adapter is taken as the sign that the first load has finished.
        waitFor("the news", () -> news.adap != null);
        news.findViewById(R.id.addBtn).performClick();
        Intent next = shadowOf(news).getNextStartedActivity();
        assertEquals(add_news_activity.class.getName(), next.getComponent().getClassName());
        // The list is paused here so that resuming it later reloads and picks up the new item.
        controller.pause();
        add_news_activity add = open(add_news_activity.class, next);

        add.gambar.performClick();
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // A 1600x800 blue PNG is served at a content Uri and returned as the picker's result.
        Bitmap picture = Bitmap.createBitmap(1600, 800, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/42");
        shadowOf(app().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        add.judul.setText("Pembagian Seragam");
        add.findViewById(R.id.sendBtn).performClick();
        // With only a title the send is refused at once with a toast.
        assertEquals("Judul dan isi berita harus diisi!", ShadowToast.getTextOfLatestToast());
        // A title of a single space with content must not be stored either: the news table must
        // still hold three rows.
        add.judul.setText(" ");
        add.konten.setText("Seragam baru dibagikan di ruang HRD.");
        add.findViewById(R.id.sendBtn).performClick();
        assertEquals(3, server.store.rows("news").size());

        add.judul.setText("Pembagian Seragam");
        add.findViewById(R.id.sendBtn).performClick();
        waitFor("the screen to close", add::isFinishing);
        JSONObject row = server.store.find("news", "title", "Pembagian Seragam");
        assertEquals("1", row.getString("id_perusahaan"));
        assertEquals("Seragam baru dibagikan di ruang HRD.", row.getString("content"));
        byte[] stored = server.store.files.get("news/" + row.getString("foto"));
        Bitmap sent = android.graphics.BitmapFactory.decodeByteArray(stored, 0, stored.length);
        // The 1600x800 picture arrives scaled to 1024x512, keeping its 2:1 shape.
        assertEquals(1024, sent.getWidth());
        assertEquals(512, sent.getHeight());

        controller.resume();
        waitFor("the new item", () -> news.adap.getItemCount() == 3);
        // The new item comes first in the list, with its stored time cut to HH:mm.
        assertTrue(screenText(news.listNews).startsWith("Pembagian Seragam\n" + row.getString("date") + ", " + row.getString("time").substring(0, 5) + "\nRina\n"));
        String thumb = server.url() + "filesupload/news/thumb/" + row.getString("foto");
        assertEquals(thumb, glideUrl(news.listNews.getChildAt(0).findViewById(R.id.gambarNews)));
        // The thumbnail address serves the same bytes as the stored picture.
        assertArrayEquals(stored, fetch(thumb));
    }

    @Test
    public void addsNewsWithoutPictureAndReportsAFailedPost() throws Exception {
        signIn(HRD_ID);
        add_news_activity add = open(add_news_activity.class);
        add.judul.setText("Tanpa Gambar");
        add.konten.setText("Isi singkat.");
        add.findViewById(R.id.sendBtn).performClick();
        waitFor("the screen to close", add::isFinishing);
        // A post without a picture stores `foto` as null.
        assertTrue(server.store.find("news", "title", "Tanpa Gambar").isNull("foto"));

        // The handler throws a non-IO exception, so the server fails the request itself rather
        // than dropping the connection.
        server.on("rest_adv/add_news", request -> {
            throw new IllegalStateException("disk full");
        });
        add_news_activity again = open(add_news_activity.class);
        again.judul.setText("Gagal");
        again.konten.setText("Isi.");
        again.findViewById(R.id.sendBtn).performClick();
        waitFor("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Network Error".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // After the error dialog the form stays open so the input is not lost.
        assertFalse(again.isFinishing());
    }
}
