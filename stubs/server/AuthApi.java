// Part of the stand-in server (see StubServer): sign-in, sign-up, OTP and subscription.
package server;

import org.json.JSONObject;

class AuthApi {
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
    }
}
