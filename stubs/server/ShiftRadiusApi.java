// Part of the stand-in server (see StubServer): shifts and work areas (radius).
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

class ShiftRadiusApi {
    static void register(StubServer server) {
        Store store = server.store;
        server.on("rest_shift", request -> {
            JSONArray rows = new JSONArray();
            for (JSONObject shift : store.where("shift", "id_perusahaan", request.param("id_perusahaan"))) {
                rows.put(StubServer.pick(shift, "id", "name", "time_start", "time_end", "rest_start", "rest_end", "telat"));
            }
            return rows;
        });
        server.on("rest_shift/delete_shift", request -> {
            JSONObject shift = store.find("shift", "id", request.param("id"));
            if (shift == null) {
                return StubServer.fail("Shift tidak ditemukan");
            }
            for (JSONObject account : store.where("account", "id_shift", shift.getString("id"))) {
                account.put("id_shift", JSONObject.NULL);
            }
            store.delete("shift", shift);
            return StubServer.ok();
        });
        server.on("rest_adv/add_shift_detail", request -> staffList(store, request.param("id_perusahaan"), account -> false));
        server.on("rest_adv/edit_detail_shift", request -> {
            String id = request.param("id_shift");
            return staffList(store, request.param("id_perusahaan"), account -> id != null && id.equals(account.optString("id_shift", null)));
        });
        server.on("rest_shift/add_shift", request -> {
            String company = request.param("id_perusahaan");
            if (store.find("perusahaan", "id", company) == null) {
                return StubServer.fail("Perusahaan tidak ditemukan");
            }
            JSONObject shift = new JSONObject().put("id_perusahaan", company);
            String problem = shiftFields(request, shift);
            List<JSONObject> chosen = problem == null ? chosen(store, company, request.param("id_account"), false) : null;
            if (problem != null || chosen == null) {
                return StubServer.fail(problem != null ? problem : "Data karyawan tidak valid");
            }
            store.insert("shift", "id", shift);
            for (JSONObject account : chosen) {
                account.put("id_shift", shift.getString("id"));
            }
            return StubServer.ok();
        });
        server.on("rest_shift/edit_shift", request -> {
            JSONObject shift = store.find("shift", "id", request.param("id"));
            if (shift == null) {
                return StubServer.fail("Shift tidak ditemukan");
            }
            JSONObject changed = new JSONObject();
            String problem = shiftFields(request, changed);
            String company = shift.getString("id_perusahaan");
            List<JSONObject> marked = problem == null ? chosen(store, company, request.param("id_account"), true) : null;
            if (problem != null || marked == null) {
                return StubServer.fail(problem != null ? problem : "Data karyawan tidak valid");
            }
            copy(changed, shift);
            for (JSONObject account : EmployeeApi.staff(store, company)) {
                if (marked.contains(account)) {
                    account.put("id_shift", shift.getString("id"));
                } else if (shift.getString("id").equals(account.optString("id_shift", null))) {
                    account.put("id_shift", JSONObject.NULL);
                }
            }
            return StubServer.ok();
        });

        server.on("rest_adv/data_radius", request -> {
            JSONArray rows = new JSONArray();
            for (JSONObject area : store.where("radius", "id_perusahaan", request.param("id_perusahaan"))) {
                rows.put(StubServer.pick(area, "id", "nama", "lat", "lng", "radius"));
            }
            return rows;
        });
        server.on("rest_adv/delete_radius", request -> {
            JSONObject area = store.find("radius", "id", request.param("id_radius"));
            if (area == null) {
                return StubServer.fail("Radius tidak ditemukan");
            }
            for (JSONObject member : store.where("radius_member", "id_radius", area.getString("id"))) {
                store.delete("radius_member", member);
            }
            store.delete("radius", area);
            return StubServer.ok();
        });
        server.on("rest_adv/edit_detail_radius", request -> {
            String id = request.param("id_radius");
            return staffList(store, request.param("id_perusahaan"), account -> member(store, id, account) != null);
        });
        server.on("rest_adv/add_radius", request -> {
            String company = request.param("id_perusahaan");
            if (store.find("perusahaan", "id", company) == null) {
                return StubServer.fail("Perusahaan tidak ditemukan");
            }
            JSONObject area = new JSONObject().put("id_perusahaan", company);
            String problem = radiusFields(request, area);
            List<JSONObject> chosen = problem == null ? chosen(store, company, request.param("id_account"), false) : null;
            if (problem != null || chosen == null) {
                return StubServer.fail(problem != null ? problem : "Data karyawan tidak valid");
            }
            store.insert("radius", "id", area);
            for (JSONObject account : chosen) {
                join(store, area, account);
            }
            return StubServer.ok();
        });
        server.on("rest_adv/edit_radius", request -> {
            JSONObject area = store.find("radius", "id", request.param("id"));
            if (area == null) {
                return StubServer.fail("Radius tidak ditemukan");
            }
            JSONObject changed = new JSONObject();
            String problem = radiusFields(request, changed);
            String company = area.getString("id_perusahaan");
            List<JSONObject> marked = problem == null ? chosen(store, company, request.param("id_account"), true) : null;
            if (problem != null || marked == null) {
                return StubServer.fail(problem != null ? problem : "Data karyawan tidak valid");
            }
            copy(changed, area);
            for (JSONObject account : EmployeeApi.staff(store, company)) {
                JSONObject member = member(store, area.getString("id"), account);
                if (marked.contains(account) && member == null) {
                    join(store, area, account);
                } else if (!marked.contains(account) && member != null) {
                    store.delete("radius_member", member);
                }
            }
            return StubServer.ok();
        });
    }

    /** The company's employees as [{id, select, first_name, foto}], select "yes" where selected. */
    private static JSONArray staffList(Store store, String company, Predicate<JSONObject> selected) throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject account : EmployeeApi.staff(store, company)) {
            rows.put(StubServer.pick(account, "id", "first_name", "foto").put("select", selected.test(account) ? "yes" : "no"));
        }
        return rows;
    }

    /**
     * The employees named in the posted id_account array ([{id_karyawan}], or with withCek only those
     * whose cek is "yes"), or null when the array is malformed or names someone not of the company.
     */
    private static List<JSONObject> chosen(Store store, String company, String posted, boolean withCek) {
        List<JSONObject> staff = EmployeeApi.staff(store, company);
        List<JSONObject> found = new ArrayList<>();
        try {
            JSONArray items = new JSONArray(posted == null ? "" : posted);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                JSONObject account = store.find("account", "id", item.getString("id_karyawan"));
                if (account == null || !staff.contains(account)) {
                    return null;
                }
                if (!withCek || "yes".equals(item.getString("cek"))) {
                    found.add(account);
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return found;
    }

    private static void join(Store store, JSONObject area, JSONObject account) throws JSONException {
        store.insert("radius_member", "id", new JSONObject().put("id_radius", area.getString("id")).put("id_account", account.getString("id")));
    }

    private static JSONObject member(Store store, String idRadius, JSONObject account) {
        for (JSONObject member : store.where("radius_member", "id_radius", idRadius)) {
            if (account.optString("id").equals(member.optString("id_account"))) {
                return member;
            }
        }
        return null;
    }

    /** Checks the posted shift fields and puts them into shift; returns the refusal, or null. */
    private static String shiftFields(StubServer.Request request, JSONObject shift) throws JSONException {
        String name = request.param("name");
        if (name == null || name.trim().isEmpty()) {
            return "Nama shift harus diisi";
        }
        String telat = request.param("telat");
        if (telat == null || !telat.trim().matches("\\d{1,3}")) {
            return "Toleransi telat harus berupa angka menit";
        }
        shift.put("name", name.trim()).put("telat", telat.trim());
        for (String field : new String[] {"time_start", "time_end", "rest_start", "rest_end"}) {
            String time = request.param(field);
            if (time == null || !time.matches("([01]\\d|2[0-3]):[0-5]\\d(:[0-5]\\d)?")) {
                return "Format jam tidak valid";
            }
            shift.put(field, time.length() == 5 ? time + ":00" : time);
        }
        return null;
    }

    /** Checks the posted work-area fields and puts them into area; returns the refusal, or null. */
    private static String radiusFields(StubServer.Request request, JSONObject area) throws JSONException {
        String nama = request.param("nama");
        if (nama == null || nama.trim().isEmpty()) {
            return "Nama lokasi harus diisi";
        }
        double lat, lng, radius;
        try {
            lat = Double.parseDouble(request.param("lat").trim());
            lng = Double.parseDouble(request.param("lng").trim());
        } catch (RuntimeException e) {
            return "Latitude dan longitude harus berupa angka";
        }
        if (!(lat >= -90 && lat <= 90 && lng >= -180 && lng <= 180)) {
            return "Latitude atau longitude di luar jangkauan";
        }
        try {
            radius = Double.parseDouble(request.param("radius").trim());
        } catch (RuntimeException e) {
            radius = 0;
        }
        if (!(radius > 0)) {
            return "Radius harus lebih dari 0 meter";
        }
        area.put("nama", nama.trim()).put("lat", request.param("lat").trim()).put("lng", request.param("lng").trim())
                .put("radius", request.param("radius").trim());
        return null;
    }

    private static void copy(JSONObject from, JSONObject to) throws JSONException {
        java.util.Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
    }
}
