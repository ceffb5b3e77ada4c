/*
 * Verifies an OTP and then finishes the login that was passed in. cekOtp posts the account id and
 * typed code. On success it copies the login fields from the "data" extra and the "token" extra
 * into the shared session, and then either goes home directly or first checks payment through
 * cekPayment. home picks the forced profile-completion screen or the dashboard from acc_status.
 * Because the session is filled before the payment check, an unpaid account reaches the payment
 * screen already signed in.
 */
package com.dalvemex.absen_hrd;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dalvemex.absen_hrd.library.BaseRoute;
import com.dalvemex.absen_hrd.library.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the OTP of an account whose email is not yet verified; opened by login_activity with the
 * login data, the FCM token and tipe "login" (subscription paid) or "pay" (unpaid).
 */
public class input_pin extends AppCompatActivity {
    BaseRoute route;
    SecurePreferences session;
    /**
     * Parsed from the "data" intent extra in onCreate; every later step reads login fields from
     * it, so a parse failure there leaves it null.
     */
    JSONObject data;
    EditText pin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_pin);
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.abs_layout);
        AppCompatTextView textviewTitle = findViewById(R.id.tvTitle);
        textviewTitle.setText("Verifikasi OTP");
        ImageView back = findViewById(R.id.backAction);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input_pin.this.finish();
            }
        });

        route = new BaseRoute();
        session = new SecurePreferences(this, "user-session", "Mfs!@#$", true);
        try {
            // The extra must be a JSON object string; getStringExtra returns null when it is
            // missing, and that null is passed straight to the JSONObject constructor.
            data = new JSONObject(getIntent().getStringExtra("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        pin = findViewById(R.id.pinTxt);
        Button pinBtn = findViewById(R.id.pinBtn);
        pinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pin.getText().toString().equals("")) {
                    Toast.makeText(input_pin.this, "Mohon isi kode OTP", Toast.LENGTH_SHORT).show();
                } else {
                    cekOtp();
                }
            }
        });
    }

    private void cekOtp() {
        // Final local so both response listeners can close it; it is dismissed before the reply is
        // parsed.
        final ProgressDialog loading = ProgressDialog.show(this, "", "Connecting", true);
        String url = route.getURL() + "rest_login/cek_otp";
        // Built on the application context, so the queue is not tied to this activity instance.
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Hasil", response);
                // Guarded because showing or dismissing dialogs on a finishing activity can fail.
                if (!isFinishing()) {
                    loading.dismiss();
                }
                try {
                    JSONObject result = new JSONObject(response);
                    if (result.getString("error").equals("no")) {
                        // Each getString throws when its field is missing, which stops the copy
                        // part-way and skips navigation.
                        session.put("id", data.getString("id_account"));
                        session.put("id_perusahaan", data.getString("id_perusahaan"));
                        session.put("nama_perusahaan", data.getString("nama_perusahaan"));
                        session.put("email", data.getString("email"));
                        session.put("nama", data.getString("nama"));
                        session.put("foto", data.getString("foto"));
                        session.put("kode", data.getString("kode"));
                        // The token comes from its own intent extra, not from the data object.
                        session.put("token", getIntent().getStringExtra("token"));
                        // "pay".equals is null-safe, so a missing "tipe" extra takes the home()
                        // branch, as "login" does.
                        if ("pay".equals(getIntent().getStringExtra("tipe"))) {
                            cekPayment();
                        } else {
                            home();
                        }
                    } else {
                        // A rejected OTP keeps the user here, with the field still filled, to
                        // retry.
                        Toast.makeText(getApplicationContext(), result.getString("error_detail"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isFinishing()) {
                    loading.dismiss();
                }
                Toast.makeText(getApplicationContext(), "Gagal terhubung ke server", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("id_account", data.optString("id_account"));
                // Read when Volley builds the body, which is after the click handler has confirmed
                // the field is not empty.
                params.put("otp", pin.getText().toString());
                return params;
            }
        };
        queue.add(request);
    }

    /**
     * Throws JSONException when acc_status is absent; both callers run it inside their own try
     * blocks.
     */
    private void home() throws JSONException {
        Intent intent;
        // "belum" sends the user to edit_infohrd_detail with tipe "wajib"; any other status opens
        // the dashboard.
        if (data.getString("acc_status").equals("belum")) {
            intent = new Intent(this, edit_infohrd_detail.class);
            intent.putExtra("tipe", "wajib");
        } else {
            intent = new Intent(this, main_activity.class);
        }
        startActivity(intent);
        // Finishing removes the OTP screen from the back stack once the next screen is started.
        finish();
    }

    /**
     * Asks the server whether the subscription is paid. An "error" of "no" continues to home();
     * otherwise it opens the payment screen with the amount, status, order id and message from the
     * reply.
     */
    private void cekPayment() throws JSONException {
        final ProgressDialog loading = ProgressDialog.show(this, "", "Checking Status", true);
        String url = route.getURL() + "rest_login/cek_pembayaran";
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        // A GET, so the email is URL-encoded into the query string; for example, a "+" in the
        // address becomes "%2B".
        queue.add(new JsonObjectRequest(Request.Method.GET, url + "?email=" + Uri.encode(data.getString("email")), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!isFinishing()) {
                            loading.dismiss();
                        }
                        try {
                            // Here "no" means payment is settled; any other value means the
                            // payment screen is needed.
                            if (response.getString("error").equals("no")) {
                                home();
                            } else {
                                Intent intent = new Intent(input_pin.this, payment.class);
                                // Each getString throws if its field is missing, which skips
                                // opening the payment screen entirely.
                                intent.putExtra("harga", response.getString("nominal"));
                                intent.putExtra("status", response.getString("in"));
                                intent.putExtra("order_id", response.getString("order_id"));
                                intent.putExtra("ket", response.getString("error_detail"));
                                startActivity(intent);
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures show a dialog instead of a Toast and leave the user on
                        // this screen with the session already written.
                        AlertDialog.Builder builder = new AlertDialog.Builder(input_pin.this);
                        builder.setMessage("Gagal terhubung ke server. Silahkan cek apakah internet sudah berjalan dengan baik.")
                                .setPositiveButton("OK", null);
                        AlertDialog dialog = builder.create();
                        dialog.setTitle("Network Error");
                        // The dialog is shown only while the activity is alive, together with the
                        // dismiss.
                        if (!isFinishing()) {
                            loading.dismiss();
                            dialog.show();
                        }
                    }
                }));
    }
}
