// Part of the stand-in server (see StubServer): payroll and news.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

class PayrollNewsApi {
    static final String[] BULAN = {"Januari", "Februari", "Maret", "April", "Mei", "Juni", "Juli",
            "Agustus", "September", "Oktober", "November", "Desember"};

    static void register(StubServer server) {
        Store store = server.store;
        server.on("rest_hrd/generate_gaji", request -> {
            String company = request.param("id_perusahaan");
            int[] period = period(request);
            if (period == null) {
                return StubServer.fail("Periode tidak valid");
            }
            if (store.find("perusahaan", "id", company) == null) {
                return StubServer.fail("Perusahaan tidak ditemukan");
            }
            List<JSONObject> active = new ArrayList<>();
            for (JSONObject account : EmployeeApi.staff(store, company)) {
                if ("active".equals(account.optString("status"))) {
                    active.add(account);
                }
            }
            if (active.isEmpty()) {
                return StubServer.fail("Tidak ada karyawan aktif");
            }
            for (JSONObject old : rowsOf(store, company, period)) {
                store.delete("gaji", old);
            }
            Calendar last = Calendar.getInstance();
            last.clear();
            last.set(period[1], period[0] - 1, 1);
            last.set(Calendar.DATE, last.getActualMaximum(Calendar.DATE));
            for (JSONObject account : active) {
                BigDecimal hours = overtimeHours(store, account.getString("id"), period);
                BigDecimal gpokok = money(account.optString("gpokok"));
                BigDecimal glembur = money(account.optString("glembur"));
                BigDecimal total = gpokok.add(glembur.multiply(hours)).setScale(2, RoundingMode.HALF_UP);
                store.insert("gaji", "id", new JSONObject()
                        .put("id_perusahaan", company).put("id_account", account.getString("id"))
                        .put("bulan", request.param("bulan")).put("tahun", request.param("tahun"))
                        .put("gpokok", plain(gpokok)).put("glembur", plain(glembur)).put("jam_lembur", plain(hours))
                        .put("tGaji", plain(total)).put("date_end", Store.DATE.format(last.getTime())));
            }
            server.log("payroll " + request.param("bulan") + "-" + request.param("tahun") + " of company " + company + ": " + active.size() + " rows");
            return StubServer.ok();
        });
        server.on("rest_hrd/data_gaji", request -> {
            JSONArray rows = new JSONArray();
            int[] period = period(request);
            if (period != null) {
                for (JSONObject gaji : rowsOf(store, request.param("id_perusahaan"), period)) {
                    JSONObject account = store.find("account", "id", gaji.getString("id_account"));
                    rows.put(StubServer.pick(gaji, "id", "tGaji", "date_end")
                            .put("first_name", account == null ? JSONObject.NULL : account.get("first_name"))
                            .put("foto", account == null ? JSONObject.NULL : account.opt("foto"))
                            .put("nama_jabatan", jabatan(store, account)));
                }
            }
            return rows;
        });
        server.on("rest_hrd/detail_gaji", request -> {
            JSONObject gaji = store.find("gaji", "id", request.param("id"));
            if (gaji == null) {
                return null;
            }
            JSONObject account = store.find("account", "id", gaji.getString("id_account"));
            JSONObject company = store.find("perusahaan", "id", gaji.getString("id_perusahaan"));
            List<String> lines = new ArrayList<>();
            lines.add("Slip Gaji");
            lines.add(company == null ? "" : company.optString("nama_perusahaan"));
            lines.add("Nama: " + (account == null ? "-" : account.optString("first_name")));
            lines.add("Jabatan: " + jabatan(store, account));
            lines.add("Periode: " + BULAN[Integer.parseInt(gaji.getString("bulan")) - 1] + " " + gaji.getString("tahun"));
            lines.add("Gaji Pokok: " + rupiah(gaji.getString("gpokok")));
            BigDecimal lembur = new BigDecimal(gaji.getString("tGaji")).subtract(new BigDecimal(gaji.getString("gpokok")));
            lines.add("Lembur: " + gaji.getString("jam_lembur") + " jam x " + rupiah(gaji.getString("glembur")) + " = " + rupiah(plain(lembur)));
            lines.add("Total Gaji: " + rupiah(gaji.getString("tGaji")));
            return new StubServer.Reply("application/pdf", pdf(lines));
        });
        server.on("rest_adv/all_news", request -> {
            List<JSONObject> news = new ArrayList<>(store.where("news", "id_perusahaan", request.param("id_perusahaan")));
            news.sort((a, b) -> moment(b).compareTo(moment(a)));
            JSONArray rows = new JSONArray();
            for (JSONObject item : news) {
                JSONObject author = store.find("account", "id", item.optString("id_account", null));
                rows.put(StubServer.pick(item, "id", "title", "date", "time", "foto", "content")
                        .put("first_name", author == null ? JSONObject.NULL : author.get("first_name")));
            }
            return rows;
        });
        server.on("rest_adv/add_news", request -> {
            String title = request.param("title");
            String content = request.param("content");
            JSONObject author = store.find("account", "id", request.param("id_account"));
            if (title == null || title.trim().isEmpty() || content == null || content.trim().isEmpty()) {
                return StubServer.fail("Judul dan isi berita harus diisi");
            }
            if (author == null || !author.optString("id_perusahaan").equals(request.param("id_perusahaan"))) {
                return StubServer.fail("Akun tidak ditemukan");
            }
            Object foto = JSONObject.NULL;
            StubServer.Upload upload = request.files.get("foto");
            if (upload != null && upload.data.length > 0) {
                String name = upload.fileName.replaceAll(".*[/\\\\]", "");
                if (name.isEmpty() || name.startsWith(".") || store.files.containsKey("news/" + name)) {
                    name = System.currentTimeMillis() + "_" + name;
                }
                store.files.put("news/" + name, upload.data);
                foto = name;
            }
            Date now = new Date();
            store.insert("news", "id", new JSONObject()
                    .put("id_perusahaan", request.param("id_perusahaan")).put("id_account", author.getString("id"))
                    .put("title", title).put("content", content).put("date", Store.DATE.format(now))
                    .put("time", new SimpleDateFormat("HH:mm:ss").format(now)).put("foto", foto));
            return StubServer.ok();
        });
    }

    /** {month 1-12, year} from bulan "01".."12" and tahun yyyy, or null. */
    private static int[] period(StubServer.Request request) {
        String bulan = request.param("bulan");
        String tahun = request.param("tahun");
        if (bulan == null || tahun == null || !bulan.matches("0[1-9]|1[0-2]") || !tahun.matches("\\d{4}")) {
            return null;
        }
        return new int[]{Integer.parseInt(bulan), Integer.parseInt(tahun)};
    }

    private static List<JSONObject> rowsOf(Store store, String company, int[] period) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject gaji : store.where("gaji", "id_perusahaan", company)) {
            if (gaji.optInt("bulan") == period[0] && gaji.optInt("tahun") == period[1]) {
                found.add(gaji);
            }
        }
        return found;
    }

    /** Approved overtime hours (time_khusus "HH:mm:ss") of the account done in that month (date_start, else date). */
    private static BigDecimal overtimeHours(Store store, String idAccount, int[] period) throws Exception {
        int minutes = 0;
        for (JSONObject ijin : store.where("ijin", "id_account", idAccount)) {
            if (!"lembur".equals(ijin.optString("tipe")) || !"approved".equals(ijin.optString("status"))) {
                continue;
            }
            String day = ijin.isNull("date_start") ? ijin.optString("date") : ijin.optString("date_start");
            String[] time = ijin.isNull("time_khusus") ? new String[0] : ijin.getString("time_khusus").split(":");
            if (day.matches("\\d{2}-\\d{2}-\\d{4}") && time.length >= 2
                    && Integer.parseInt(day.substring(3, 5)) == period[0] && Integer.parseInt(day.substring(6)) == period[1]) {
                minutes += Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]);
            }
        }
        return new BigDecimal(minutes).divide(new BigDecimal(60), 2, RoundingMode.HALF_UP);
    }

    private static Object jabatan(Store store, JSONObject account) throws Exception {
        JSONObject jabatan = account == null ? null : store.find("jabatan", "id", account.optString("id_jabatan", null));
        return jabatan == null ? JSONObject.NULL : jabatan.get("nama_jabatan");
    }

    private static BigDecimal money(String value) {
        try {
            return new BigDecimal(value);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    private static String plain(BigDecimal value) {
        return value.signum() == 0 ? "0" : value.stripTrailingZeros().toPlainString();
    }

    private static String rupiah(String value) {
        DecimalFormat format = new DecimalFormat("#,##0.##");
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator('.');
        symbols.setDecimalSeparator(',');
        format.setDecimalFormatSymbols(symbols);
        return "Rp " + format.format(new BigDecimal(value));
    }

    private static String moment(JSONObject news) {
        String date = news.optString("date");
        return date.length() == 10 ? date.substring(6) + date.substring(3, 5) + date.substring(0, 2) + news.optString("time") : "";
    }

    /** A one-page PDF 1.4 showing the lines in Helvetica. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT\n/F1 14 Tf\n72 770 Td\n18 TL\n");
        for (String line : lines) {
            String safe = line.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
            text.append('(').append(safe).append(") Tj T*\n");
        }
        text.append("ET\n");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "endstream"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            write(out, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
        }
        int start = out.size();
        write(out, xref + "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        out.writeBytes(text.getBytes(StandardCharsets.US_ASCII));
    }
}
