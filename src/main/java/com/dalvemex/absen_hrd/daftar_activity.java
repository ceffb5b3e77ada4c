/*
 * Registers an account by posting an email, a password, the company type and code, and a device
 * identifier to rest_login/daftar. onCreate reads tipe from the intent, shows the company name,
 * reads a device id when READ_PHONE_STATE is held, and places a daftar_content_user fragment on
 * first creation. The Daftar button checks the three-slot user list, which changeUser updates.
 * daftar then sends the list and closes the screen on success with a prompt to log in.
 */
package com.dalvemex.absen_hrd;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dalvemex.absen_hrd.library.BaseRoute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class daftar_activity extends AppCompatActivity {
    /**
     * Three fixed slots: slot 0 is sent as email, slot 1 as password, and slot 2 is only compared
     * with slot 1. Because they start as "", the button rejects the form until all three are set.
     */
    public ArrayList<String> user = new ArrayList<>(Arrays.asList("", "", ""));
    BaseRoute route;
    /**
     * Only im has an initial value. tipe stays null if the extra is missing, and im stays ""
     * unless a device id is read below.
     */
    String tipe, kode, im = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daftar);
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.abs_layout);
        AppCompatTextView textviewTitle = findViewById(R.id.tvTitle);
        textviewTitle.setText("Daftar");
        ImageView back = findViewById(R.id.backAction);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                daftar_activity.this.finish();
            }
        });

        route = new BaseRoute();
        tipe = getIntent().getStringExtra("tipe");
        // "lama".equals(tipe) also handles a null tipe. For example, tipe "lama" with kode "X1"
        // sends "X1"; any other tipe sends an empty kode and shows "Perusahaan Baru".
        kode = "lama".equals(tipe) ? getIntent().getStringExtra("kode") : "";
        TextView namaPT = findViewById(R.id.namaPT);
        if ("lama".equals(tipe)) {
            namaPT.setText(getIntent().getStringExtra("nama"));
        } else {
            namaPT.setText("Perusahaan Baru");
        }

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without the permission, im remains "" and is still sent. Android 10 and later read the
        // ANDROID_ID setting, Android 8 and 9 use getImei, and older releases use getDeviceId.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                im = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                im = telephonyManager.getImei();
            } else {
                im = telephonyManager.getDeviceId();
            }
        }

        // On recreation the fragment manager restores the existing fragment. Replacing only on
        // first creation avoids swapping it for a fresh instance and losing its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.frameDaftar, new daftar_content_user()).commit();
        }

        Button daftarBtn = findViewById(R.id.daftarBtn);
        daftarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: email "x", password "p" and repeat "q" pass the empty check but fail
                // the equality check below, so no request is sent.
                if (user.get(0).equals("") || user.get(1).equals("") || user.get(2).equals("")) {
                    Toast.makeText(daftar_activity.this, "Mohon isi semua field!", Toast.LENGTH_SHORT).show();
                } else if (!user.get(1).equals(user.get(2))) {
                    Toast.makeText(daftar_activity.this, "Password tidak sama", Toast.LENGTH_SHORT).show();
                } else {
                    daftar();
                }
            }
        });
    }

    /**
     * index must be 0, 1 or 2 because the list has exactly three entries. Any other index makes
     * set throw IndexOutOfBoundsException.
     */
    public void changeUser(int index, String value) {
        user.set(index, value);
    }

    private void daftar() {
        final ProgressDialog loading = ProgressDialog.show(this, "", "Connecting", true);
        String url = route.getURL() + "rest_login/daftar";
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Hasil", response);
                // The dialog is dismissed before parsing, so even a malformed reply clears it. The
                // parse error is then only logged.
                if (!isFinishing()) {
                    loading.dismiss();
                }
                try {
                    JSONObject result = new JSONObject(response);
                    if (result.getString("error").equals("no")) {
                        Toast.makeText(getApplicationContext(), "Pendaftaran berhasil, silahkan login", Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), result.getString("error_detail"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The alert is built at once but shown only while the activity is alive. Showing a
                // dialog for a finishing activity can fail with a window token error.
                AlertDialog.Builder builder = new AlertDialog.Builder(daftar_activity.this);
                builder.setMessage("Gagal terhubung ke server").setPositiveButton("OK", null);
                AlertDialog dialog = builder.create();
                dialog.setTitle("Network Error");
                if (!isFinishing()) {
                    loading.dismiss();
                    dialog.show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Values are read from the user list when Volley builds the body, so edits made
                // after the tap but before sending are included.
                Map<String, String> params = new HashMap<>();
                params.put("email", user.get(0));
                params.put("password", user.get(1));
                params.put("tipe", tipe);
                params.put("kode", kode);
                params.put("imei", im);
                return params;
            }
        };
        queue.add(request);
    }
}
