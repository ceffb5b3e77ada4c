// Part of the stand-in server (see StubServer): employees and positions (jabatan).
package server;

import org.json.JSONArray;
import org.json.JSONObject;

class EmployeeApi {
    static void register(StubServer server) {
        Store store = server.store;
        server.on("rest_hrd/data_member", request -> {
            JSONArray members = new JSONArray();
            for (JSONObject account : employees(store, request.param("idhrd"))) {
                JSONObject row = StubServer.pick(account, "id", "first_name", "email", "status", "foto", "foto_ktp", "alamat", "hp", "jk");
                JSONObject jabatan = store.find("jabatan", "id", account.optString("id_jabatan", null));
                row.put("nama_jabatan", jabatan == null ? JSONObject.NULL : jabatan.get("nama_jabatan"));
                JSONObject shift = store.find("shift", "id", account.optString("id_shift", null));
                row.put("nama_shift", shift == null ? JSONObject.NULL : shift.get("name"));
                row.put("time_start", shift == null ? JSONObject.NULL : shift.get("time_start"));
                row.put("time_end", shift == null ? JSONObject.NULL : shift.get("time_end"));
                JSONArray radius = new JSONArray();
                for (JSONObject member : store.where("radius_member", "id_account", account.getString("id"))) {
                    JSONObject area = store.find("radius", "id", member.getString("id_radius"));
                    if (area != null) {
                        radius.put(new JSONObject().put("nama", area.get("nama")));
                    }
                }
                row.put("radius", radius.toString());
                members.put(row);
            }
            return members;
        });
        server.on("rest_jabatan/data_jabatan", request -> {
            JSONArray rows = new JSONArray();
            for (JSONObject jabatan : store.where("jabatan", "id_perusahaan", request.param("id_perusahaan"))) {
                rows.put(StubServer.pick(jabatan, "id", "nama_jabatan"));
            }
            return rows;
        });
        server.on("rest_jabatan/add_jabatan", request -> {
            String nama = request.param("nama_jabatan");
            if (store.find("perusahaan", "id", request.param("id_perusahaan")) == null) {
                return StubServer.fail("Perusahaan tidak ditemukan");
            }
            if (nama == null || nama.trim().isEmpty()) {
                return StubServer.fail("Nama jabatan harus diisi");
            }
            store.insert("jabatan", "id", new JSONObject().put("id_perusahaan", request.param("id_perusahaan")).put("nama_jabatan", nama.trim()));
            return StubServer.ok();
        });
        server.on("rest_jabatan/edit_jabatan", request -> {
            JSONObject jabatan = store.find("jabatan", "id", request.param("id"));
            String nama = request.param("nama_jabatan");
            if (jabatan == null) {
                return StubServer.fail("Jabatan tidak ditemukan");
            }
            if (nama == null || nama.trim().isEmpty()) {
                return StubServer.fail("Nama jabatan harus diisi");
            }
            jabatan.put("nama_jabatan", nama.trim());
            return StubServer.ok();
        });
        server.on("rest_jabatan/delete_jabatan", request -> {
            JSONObject jabatan = store.find("jabatan", "id", request.param("id"));
            if (jabatan == null) {
                return StubServer.fail("Jabatan tidak ditemukan");
            }
            for (JSONObject account : store.where("account", "id_jabatan", jabatan.getString("id"))) {
                account.put("id_jabatan", JSONObject.NULL);
            }
            store.delete("jabatan", jabatan);
            return StubServer.ok();
        });
        server.on("rest_hrd/absen_today", request -> {
            String today = Store.DATE.format(new java.util.Date());
            JSONArray rows = new JSONArray();
            for (JSONObject account : employees(store, request.param("idhrd"))) {
                for (JSONObject absen : store.where("absensi", "id_account", account.getString("id"))) {
                    if (today.equals(absen.optString("date")) && "in".equals(absen.optString("status"))) {
                        rows.put(new JSONObject().put("nama", account.get("first_name")).put("jam_in", absen.get("time"))
                                .put("foto", account.has("foto") ? account.get("foto") : JSONObject.NULL));
                    }
                }
            }
            return rows;
        });
        server.on("rest_hrd/data_report", request -> {
            String month = request.param("bulan") + "-" + request.param("tahun");
            JSONArray rows = new JSONArray();
            for (JSONObject account : employees(store, request.param("idhrd"))) {
                int hadir = 0, telat = 0, cuti = 0, izin = 0, konfirmasi = 0, lemburMinutes = 0;
                for (JSONObject absen : store.where("absensi", "id_account", account.getString("id"))) {
                    if ("in".equals(absen.optString("status")) && absen.optString("date").endsWith(month)) {
                        hadir++;
                        telat += "n".equals(absen.optString("telat")) ? 0 : 1;
                    }
                }
                for (JSONObject ijin : store.where("ijin", "id_account", account.getString("id"))) {
                    String day = ijin.isNull("date_start") ? ijin.optString("date") : ijin.optString("date_start");
                    if (!"approved".equals(ijin.optString("status")) || !day.endsWith(month)) {
                        continue;
                    }
                    switch (ijin.optString("tipe")) {
                        case "cuti": cuti++; break;
                        case "izin": izin++; break;
                        case "konfirmasi": konfirmasi++; break;
                        case "lembur":
                            String[] time = (ijin.isNull("time_khusus") ? "00:00" : ijin.getString("time_khusus")).split(":");
                            lemburMinutes += Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]);
                            break;
                    }
                }
                rows.put(StubServer.pick(account, "first_name", "foto").put("total_hadir", hadir).put("total_telat", telat)
                        .put("total_cuti", cuti).put("total_izin", izin).put("total_konfirmasi", konfirmasi)
                        .put("total_lembur", new java.math.BigDecimal(lemburMinutes).divide(new java.math.BigDecimal(60), 2, java.math.RoundingMode.HALF_UP)
                                .stripTrailingZeros().toPlainString()));
            }
            return rows;
        });
        server.on("rest_hrd/view_karyawan", request -> {
            JSONObject account = employee(store, request.param("id"));
            if (account == null) {
                return StubServer.fail("Karyawan tidak ditemukan");
            }
            JSONObject row = StubServer.pick(account, "gpokok", "glembur", "status_nikah", "jml_tg", "agama", "pajak", "bpjs_kes", "bpjs_tk");
            JSONObject jabatan = store.find("jabatan", "id", account.optString("id_jabatan", null));
            row.put("nama_jabatan", jabatan == null ? JSONObject.NULL : jabatan.get("nama_jabatan"));
            row.put("radius", account.has("radius_status") ? account.get("radius_status") : JSONObject.NULL);
            return row.put("foto_kk", account.isNull("foto_kk") ? "" : account.get("foto_kk"));
        });
        server.on("rest_hrd/update_karyawan", request -> {
            JSONObject account = employee(store, request.param("id"));
            if (account == null) {
                return StubServer.fail("Karyawan tidak ditemukan");
            }
            JSONObject jabatan = store.find("jabatan", "id", request.param("jabatan"));
            if (jabatan == null || !jabatan.getString("id_perusahaan").equals(account.getString("id_perusahaan"))) {
                return StubServer.fail("Jabatan tidak ditemukan");
            }
            if (!String.valueOf(request.param("gpokok")).matches("[0-9]+") || !String.valueOf(request.param("glembur")).matches("[0-9]+")) {
                return StubServer.fail("Gaji pokok dan gaji lembur harus berupa angka");
            }
            account.put("id_jabatan", jabatan.get("id"));
            String[][] fields = {{"radius", "radius_status"}, {"jumlah_tanggungan", "jml_tg"}, {"status_menikah", "status_nikah"},
                    {"agama", "agama"}, {"gpokok", "gpokok"}, {"glembur", "glembur"}, {"pajak", "pajak"}, {"bpjs_kes", "bpjs_kes"}, {"bpjs_tk", "bpjs_tk"}};
            for (String[] field : fields) {
                if (request.param(field[0]) != null) {
                    account.put(field[1], request.param(field[0]));
                }
            }
            return StubServer.ok();
        });
        server.on("rest_hrd/delete_member", request -> {
            JSONObject account = employee(store, request.param("id"));
            if (account == null) {
                return StubServer.fail("Karyawan tidak ditemukan");
            }
            for (JSONObject member : store.where("radius_member", "id_account", account.getString("id"))) {
                store.delete("radius_member", member);
            }
            store.delete("account", account);
            return StubServer.ok();
        });
        server.on("rest_hrd/status_member_by_hrd", request -> {
            JSONObject account = employee(store, request.param("id_account"));
            String status = request.param("status");
            if (account == null) {
                return StubServer.fail("Karyawan tidak ditemukan");
            }
            if (!"active".equals(status) && !"inactive".equals(status)) {
                return StubServer.fail("Status tidak dikenal");
            }
            account.put("status", status);
            return StubServer.ok();
        });
        server.on("rest_hrd/change_password_member", request -> {
            JSONObject account = employee(store, request.param("id"));
            String password = request.param("password");
            if (account == null) {
                return StubServer.fail("Karyawan tidak ditemukan");
            }
            if (password == null || password.isEmpty()) {
                return StubServer.fail("Password harus diisi");
            }
            account.put("password", password);
            return StubServer.ok();
        });
    }

    /** The employee account (level "karyawan") with this id, or null. */
    static JSONObject employee(Store store, String id) {
        JSONObject account = store.find("account", "id", id);
        return account != null && "karyawan".equals(account.optString("level")) ? account : null;
    }

    /** The HRD account's company id, or null for an unknown account. */
    static String company(Store store, String idHrd) {
        JSONObject hrd = store.find("account", "id", idHrd);
        return hrd == null ? null : hrd.optString("id_perusahaan", null);
    }

    /** The employees (level "karyawan") of the HRD account's company. */
    static java.util.List<JSONObject> employees(Store store, String idHrd) {
        return staff(store, company(store, idHrd));
    }

    /** The employees (level "karyawan") of a company. */
    static java.util.List<JSONObject> staff(Store store, String company) {
        java.util.List<JSONObject> found = new java.util.ArrayList<>();
        for (JSONObject account : store.where("account", "id_perusahaan", company)) {
            if ("karyawan".equals(account.optString("level"))) {
                found.add(account);
            }
        }
        return found;
    }
}
