// Part of the stand-in server (see StubServer): attendance records and leave requests (ijin).
package server;

import org.json.JSONArray;
import org.json.JSONObject;

class AttendanceApi {
    static void register(StubServer server) {
        Store store = server.store;
        server.on("rest_hrd/data_absensi", request -> {
            java.util.List<JSONObject> rows = new java.util.ArrayList<>();
            for (JSONObject account : EmployeeApi.employees(store, request.param("idhrd"))) {
                for (JSONObject absen : store.where("absensi", "id_account", account.getString("id"))) {
                    JSONObject row = StubServer.pick(absen, "status", "date", "time", "telat", "foto", "location");
                    rows.add(row.put("name", account.get("first_name")).put("foto", absen.optString("foto")));
                }
            }
            rows.sort(java.util.Comparator.comparing((JSONObject row) -> newest(row)).reversed());
            return new JSONArray(rows);
        });
        server.on("rest_hrd/data_ijin", request -> {
            JSONArray rows = new JSONArray();
            for (JSONObject account : EmployeeApi.employees(store, request.param("idhrd"))) {
                for (JSONObject ijin : store.where("ijin", "id_account", account.getString("id"))) {
                    JSONObject row = StubServer.pick(ijin, "id_ijin", "tipe", "status", "date", "time", "notes", "notes_admin",
                            "date_start", "date_end", "foto", "time_khusus");
                    rows.put(row.put("first_name", account.get("first_name")));
                }
            }
            return rows;
        });
        server.on("rest_hrd/approve", request -> {
            JSONObject ijin = store.find("ijin", "id_ijin", request.param("id_ijin"));
            if (ijin == null) {
                return StubServer.fail("Pengajuan tidak ditemukan");
            }
            if (!"waiting".equals(ijin.optString("status"))) {
                return StubServer.fail("Pengajuan sudah diproses");
            }
            ijin.put("status", "1".equals(request.param("approval")) ? "approved" : "unapproved");
            String note = request.param("ket_unapp");
            if (note != null && !note.isEmpty()) {
                ijin.put("notes_admin", note);
            }
            return StubServer.ok();
        });
    }

    /** "yyyy-MM-dd HH:mm:ss" of a row's date and time, for ordering the newest first. */
    private static String newest(JSONObject row) {
        String date = row.optString("date");
        return date.substring(6) + date.substring(2, 6) + date.substring(0, 2) + " " + row.optString("time");
    }
}
