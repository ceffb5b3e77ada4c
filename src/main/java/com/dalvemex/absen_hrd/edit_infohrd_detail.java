/*
 * Fills the logged-in account's address, gender and phone fields from the server, then lets the
 * user correct and resend them. onCreate opens the session and route and wires the save button
 * before calling loadDetail, so the reply always has bound views to write into. loadDetail issues
 * a GET keyed by the session "id". The save button requires address, phone and one checked gender
 * before updateDetail posts them. A reply with "error" equal to "no" ends the screen. Both calls
 * show a blocking progress dialog that their listeners dismiss.
 */
package com.dalvemex.absen_hrd;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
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
 * The HRD's address, gender and phone, loaded from rest_hrd/detail_hrd and saved with
 * rest_hrd/update_detail_hrd. Login opens it with tipe "wajib" while the details are missing; a
 * save then continues to main_activity.
 */
public class edit_infohrd_detail extends AppCompatActivity {
    BaseRoute route;
    /**
     * Its "id" keys both the GET and the POST. It is opened with the same arguments as
     * changepass_hrd and edit_radius.
     */
    SecurePreferences session;
    EditText alamat, hp;
    /**
     * loadDetail sets both buttons from one value, so it never checks both. updateDetail reads
     * only jkL.
     */
    RadioButton jkL, jkP;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_infohrd_detail);
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.abs_layout);
        AppCompatTextView textviewTitle = findViewById(R.id.tvTitle);
        textviewTitle.setText("Detail Akun");
        ImageView back = findViewById(R.id.backAction);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        session = new SecurePreferences(this, "user-session", "Mfs!@#$", true);
        route = new BaseRoute();

        alamat = findViewById(R.id.alamatTxt);
        hp = findViewById(R.id.hpTxt);
        jkL = findViewById(R.id.jkL);
        jkP = findViewById(R.id.jkP);
        Button save = findViewById(R.id.saveBtn);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gender counts as filled when either radio is checked. For example, a loaded jk
                // of "null" leaves both unchecked, and saving stays blocked until one is picked.
                if (alamat.getText().toString().equals("") || hp.getText().toString().equals("") || (!jkL.isChecked() && !jkP.isChecked())) {
                    Toast.makeText(edit_infohrd_detail.this, "Mohon isi semua field!", Toast.LENGTH_SHORT).show();
                } else {
                    updateDetail();
                }
            }
        });
        // Called last, after every view is bound, because the reply writes into alamat, hp, jkL
        // and jkP.
        loadDetail();
    }

    private void loadDetail() {
        final ProgressDialog loadCheck = ProgressDialog.show(this, "", "Loading", true);
        RequestQueue queue = Volley.newRequestQueue(this);
        // A JsonObjectRequest with a null body sends a plain GET. A reply that is not a JSON
        // object goes to the error listener as a parse error.
        queue.add(new JsonObjectRequest(Request.Method.GET, route.getURL() + "rest_hrd/detail_hrd?id=" + session.getString("id"), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Unset values arrive as "null" and leave the field empty.
                            if (!response.getString("alamat").equals("null")) alamat.setText(response.getString("alamat"));
                            // Each field is filled only when the server value differs from the
                            // text "null", so existing user input is not overwritten with that
                            // word.
                            if (!response.getString("hp").equals("null")) hp.setText(response.getString("hp"));
                            // jk "L" checks jkL and clears jkP, and "P" does the opposite. Any
                            // other value leaves both unchecked.
                            jkL.setChecked(response.getString("jk").equals("L"));
                            jkP.setChecked(response.getString("jk").equals("P"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs after the try, so a reply missing a key still dismisses the dialog.
                        if (!isFinishing()) loadCheck.dismiss();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(edit_infohrd_detail.this);
                        // The OK handler is empty. The alert only informs, and the screen stays
                        // open with whatever was already in the fields.
                        builder.setMessage("Gagal terhubung ke server. Silahkan cek apakah internet sudah berjalan dengan baik.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.setTitle("Network Error");
                        if (!isFinishing()) {
                            loadCheck.dismiss();
                            alert.show();
                        }
                    }
                }));
    }

    private void updateDetail() {
        final ProgressDialog sendCheck = ProgressDialog.show(this, "", "Connecting", true);
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, route.getURL() + "rest_hrd/update_detail_hrd",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject result = new JSONObject(response);
                            if (result.getString("error").equals("no")) {
                                Toast.makeText(edit_infohrd_detail.this, "Sukses", Toast.LENGTH_SHORT).show();
                                // When tipe is "wajib", main_activity is started before this
                                // screen finishes. Otherwise finishing simply returns to whatever
                                // is below it in the back stack.
                                if ("wajib".equals(getIntent().getStringExtra("tipe"))) {
                                    startActivity(new Intent(edit_infohrd_detail.this, main_activity.class));
                                }
                                finish();
                            } else {
                                Toast.makeText(edit_infohrd_detail.this, result.getString("error_detail"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (!isFinishing()) sendCheck.dismiss();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // "" plus a null message shows the text "null" rather than passing null to
                        // the toast.
                        Toast.makeText(edit_infohrd_detail.this, "" + error.getMessage(), Toast.LENGTH_SHORT).show();
                        if (!isFinishing()) sendCheck.dismiss();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("id", session.getString("id"));
                params.put("alamat", alamat.getText().toString());
                // Validation guarantees that one radio is checked, so jkL unchecked means "P". For
                // example, jkP checked sends jk "P".
                params.put("jk", jkL.isChecked() ? "L" : "P");
                params.put("hp", hp.getText().toString());
                return params;
            }
        };
        queue.add(request);
    }
}
