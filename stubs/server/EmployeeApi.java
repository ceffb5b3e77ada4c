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
    }

    /** The HRD account's company id, or null for an unknown account. */
    static String company(Store store, String idHrd) {
        JSONObject hrd = store.find("account", "id", idHrd);
        return hrd == null ? null : hrd.optString("id_perusahaan", null);
    }

    /** The employees (level "karyawan") of the HRD account's company. */
    static java.util.List<JSONObject> employees(Store store, String idHrd) {
        java.util.List<JSONObject> found = new java.util.ArrayList<>();
        for (JSONObject account : store.where("account", "id_perusahaan", company(store, idHrd))) {
            if ("karyawan".equals(account.optString("level"))) {
                found.add(account);
            }
        }
        return found;
    }
}
