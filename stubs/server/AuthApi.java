// Part of the stand-in server (see StubServer): sign-in, sign-up, OTP and subscription.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

class AuthApi {
    private static final SecureRandom RANDOM = new SecureRandom();
    /** The price of a first subscription, billed to a company registered here. */
    private static final String PRICE = "250000";

    static void register(StubServer server) {
        Store store = server.store;
        server.on("rest_login/imei", request -> {
            JSONObject account = store.find("account", "imei", request.param("imei"));
            if (account == null) {
                return new JSONObject().put("imei_exist", "no");
            }
            return new JSONObject().put("imei_exist", "yes")
                    .put("email", account.get("email"))
                    .put("nama_depan", account.get("first_name"));
        });
        server.on("rest_adv/cek_kode", request -> {
            JSONObject company = store.find("perusahaan", "kode", request.param("kode"));
            if (company == null) {
                return StubServer.fail("Kode perusahaan tidak ditemukan");
            }
            return StubServer.ok().put("nama_perusahaan", company.get("nama_perusahaan"));
        });
        server.on("rest_login/cek_email", request -> {
            JSONObject account = store.find("account", "email", request.param("email"));
            if (account == null || !"hrd".equals(account.optString("level"))) {
                return StubServer.fail("Email tidak terdaftar");
            }
            store.insert("reaktivasi", "id", new JSONObject().put("id_account", account.get("id"))
                    .put("imei", request.param("imei")).put("status", "waiting"));
            return StubServer.ok();
        });
        server.on("rest_account/lupa_password", request -> {
            JSONObject account = store.find("account", "email", request.param("email"));
            if (account == null) {
                return StubServer.fail("Email tidak terdaftar");
            }
            String password = code("abcdefghjkmnpqrstuvwxyz23456789", 8);
            account.put("password", password);
            server.log("mail to " + account.get("email") + ": password baru anda " + password);
            return StubServer.ok();
        });
        server.on("rest_hrd/login_hrd", request -> {
            JSONObject account = store.find("account", "email", request.param("email"));
            if (account == null || !account.optString("password").equals(request.param("password"))) {
                return StubServer.fail("Email atau password salah");
            }
            if (!"hrd".equals(request.param("level")) || !"hrd".equals(account.optString("level"))) {
                return StubServer.fail("Akun ini bukan akun HRD");
            }
            account.put("token", request.param("token"));
            if ("0".equals(account.optString("otp_status"))) {
                String otp = code("0123456789", 6);
                account.put("otp", otp);
                server.log("mail to " + account.get("email") + ": kode OTP anda " + otp);
            }
            JSONObject company = store.find("perusahaan", "id", account.getString("id_perusahaan"));
            return StubServer.pick(account, "email", "level", "otp_status", "acc_status", "foto")
                    .put("error", "no")
                    .put("id_account", account.get("id"))
                    .put("nama", account.get("first_name"))
                    .put("id_perusahaan", company.get("id"))
                    .put("nama_perusahaan", company.get("nama_perusahaan"))
                    .put("kode", company.get("kode"));
        });
        server.on("rest_login/cek_pembayaran", request -> {
            JSONObject account = store.find("account", "email", request.param("email"));
            if (account == null) {
                return StubServer.fail("Email tidak terdaftar");
            }
            JSONObject bill = store.find("langganan", "id_perusahaan", account.getString("id_perusahaan"));
            return StubServer.fail(bill.getString("keterangan"))
                    .put("nominal", bill.get("nominal"))
                    .put("in", bill.get("in"))
                    .put("order_id", bill.get("order_id"));
        });
        server.on("rest_login/daftar", request -> {
            String email = request.param("email");
            if (email == null || email.isEmpty() || request.param("password") == null || request.param("password").isEmpty()) {
                return StubServer.fail("Email dan password wajib diisi");
            }
            if (store.find("account", "email", email) != null) {
                return StubServer.fail("Email sudah terdaftar");
            }
            JSONObject company;
            if ("baru".equals(request.param("tipe"))) {
                String kode;
                do {
                    kode = code("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 8);
                } while (store.find("perusahaan", "kode", kode) != null);
                company = store.insert("perusahaan", "id", new JSONObject().put("kode", kode).put("nama_perusahaan", ""));
                store.insert("langganan", "id", new JSONObject().put("id_perusahaan", company.get("id"))
                        .put("nominal", PRICE).put("in", "baru")
                        .put("order_id", "ORD-" + company.get("id") + "-0001")
                        .put("keterangan", "Akun belum berlangganan"));
            } else {
                company = store.find("perusahaan", "kode", request.param("kode"));
                if (company == null) {
                    return StubServer.fail("Kode perusahaan tidak ditemukan");
                }
            }
            store.insert("account", "id", new JSONObject()
                    .put("id_perusahaan", company.get("id"))
                    .put("level", "hrd")
                    .put("email", email)
                    .put("password", request.param("password"))
                    .put("first_name", email.contains("@") ? email.substring(0, email.indexOf('@')) : email)
                    .put("imei", request.param("imei"))
                    .put("otp_status", "0")
                    .put("otp", JSONObject.NULL)
                    .put("acc_status", "belum")
                    .put("foto", JSONObject.NULL)
                    .put("status", "active")
                    .put("token", JSONObject.NULL));
            return StubServer.ok();
        });
        server.on("rest_login/cek_otp", request -> {
            JSONObject account = store.find("account", "id", request.param("id_account"));
            if (account == null) {
                return StubServer.fail("Akun tidak ditemukan");
            }
            if (account.isNull("otp") || !account.getString("otp").equals(request.param("otp"))) {
                return StubServer.fail("Kode OTP salah");
            }
            account.put("otp_status", "1").put("otp", JSONObject.NULL);
            return StubServer.ok();
        });
        server.on("rest_adv/payment_method", request -> {
            JSONArray methods = new JSONArray();
            for (JSONObject row : store.rows("payment_method")) {
                methods.put(StubServer.pick(row, "nama", "logo", "bank_code", "product_code"));
            }
            return methods;
        });
        server.on("rest_hrd/save_token", request -> {
            JSONObject account = store.find("account", "id", request.param("id_karyawan"));
            if (account == null) {
                return StubServer.fail("Akun tidak ditemukan");
            }
            account.put("token", request.param("token"));
            return StubServer.ok();
        });
        server.on("callback", request -> new StubServer.Reply("text/html; charset=utf-8",
                "<html><body><p>Pembayaran sedang diproses.</p></body></html>".getBytes(StandardCharsets.UTF_8)));
    }

    private static String code(String alphabet, int length) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) {
            code.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return code.toString();
    }
}
