// Part of the stand-in server (see StubServer): the HRD's own account, feedback and bug reports.
package server;

import org.json.JSONObject;

class AccountApi {
    static void register(StubServer server) {
        Store store = server.store;
        server.on("rest_hrd/logout", request -> {
            JSONObject account = store.find("account", "id", request.param("id"));
            if (account == null) {
                return StubServer.fail("Akun tidak ditemukan");
            }
            account.put("token", JSONObject.NULL);
            return StubServer.ok();
        });
        server.on("rest_adv/upload_profile", request -> {
            JSONObject account = store.find("account", "id", request.param("id_account"));
            StubServer.Upload foto = request.files.get("foto");
            if (account == null || foto == null || foto.data.length == 0) {
                return StubServer.fail("Upload foto gagal");
            }
            String old = request.param("nama_foto");
            if (old != null && old.equals(account.optString("foto"))) {
                store.files.remove("foto_profile/" + old);
            }
            String name = account.getString("id") + "_" + System.currentTimeMillis() + ".png";
            store.files.put("foto_profile/" + name, foto.data);
            account.put("foto", name);
            return StubServer.ok().put("foto", name);
        });
        server.on("rest_account/ganti_password", request -> {
            JSONObject account = store.find("account", "id", request.param("id"));
            String baru = request.param("password_baru");
            if (account == null || !account.getString("password").equals(request.param("password_lama"))) {
                return StubServer.fail("Password lama salah");
            }
            if (baru == null || baru.isEmpty()) {
                return StubServer.fail("Password baru kosong");
            }
            account.put("password", baru);
            return StubServer.ok();
        });
        server.on("rest_hrd/update_hrd", request -> {
            JSONObject account = store.find("account", "id", request.param("id"));
            String nama = request.param("nama");
            if (account == null || nama == null || nama.trim().isEmpty()) {
                return StubServer.fail("Nama tidak boleh kosong");
            }
            account.put("first_name", nama);
            return StubServer.ok();
        });
        server.on("rest_hrd/detail_hrd", request -> {
            JSONObject account = store.find("account", "id", request.param("id"));
            return account == null ? StubServer.fail("Akun tidak ditemukan") : StubServer.pick(account, "alamat", "jk", "hp");
        });
        server.on("rest_hrd/update_detail_hrd", request -> {
            JSONObject account = store.find("account", "id", request.param("id"));
            String alamat = request.param("alamat");
            String jk = request.param("jk");
            String hp = request.param("hp");
            if (account == null || alamat == null || alamat.isEmpty() || hp == null || hp.isEmpty()
                    || !("L".equals(jk) || "P".equals(jk))) {
                return StubServer.fail("Data tidak lengkap");
            }
            account.put("alamat", alamat).put("jk", jk).put("hp", hp).put("acc_status", "sudah");
            return StubServer.ok();
        });
        server.on("rest_hrd/update_perusahaan", request -> {
            JSONObject company = store.find("perusahaan", "id", request.param("id_perusahaan"));
            String nama = request.param("nama_perusahaan");
            if (company == null || nama == null || nama.trim().isEmpty()) {
                return StubServer.fail("Nama perusahaan tidak boleh kosong");
            }
            company.put("nama_perusahaan", nama);
            return StubServer.ok();
        });
        server.on("rest_adv/save_feedback", request -> report(store, "feedback", request));
        server.on("rest_adv/save_bug", request -> report(store, "bug", request));
    }

    /** Keeps a feedback or bug report (fields name, email and the text under kind) in its table. */
    private static JSONObject report(Store store, String kind, StubServer.Request request) throws Exception {
        JSONObject row = new JSONObject();
        for (String field : new String[]{"name", "email", kind}) {
            String value = request.param(field);
            if (value == null || value.isEmpty()) {
                return StubServer.fail("Mohon isi semua field!");
            }
            row.put(field, value);
        }
        row.put("date", Store.DATE.format(new java.util.Date()));
        store.insert(kind.equals("bug") ? "bug_report" : "feedback", "id", row);
        return StubServer.ok();
    }
}
