/*
 * Lets the signed-in HRD change their display name. onCreate fills the field from the encrypted
 * session and wires the save button, which refuses an empty entry and otherwise calls updateInfo.
 * updateInfo posts the account id and new name, and writes the name back to the session and closes
 * only when the server's JSON reports error "no". Any other reply leaves the session unchanged and
 * shows the server's error_detail.
 */
package com.dalvemex.absen_hrd;

import android.app.ProgressDialog;
import android.os.Bundle;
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
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dalvemex.absen_hrd.library.BaseRoute;
import com.dalvemex.absen_hrd.library.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the HRD's name, prefilled from the session and posted to rest_hrd/update_hrd; the saved
 * name replaces the session's "nama".
 */
public class editinfo_hrd extends AppCompatActivity {
    /**
     * Only getURL() is used; the endpoint path is appended to it directly, with no separator added
     * here.
     */
    BaseRoute route;
    /**
     * Opened below with the same file name and key text as the other screens, so it reads the
     * values that login stored.
     */
    SecurePreferences session;
    EditText nama;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editinfo_hrd);
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.abs_layout);
        AppCompatTextView textviewTitle = findViewById(R.id.tvTitle);
        textviewTitle.setText("Ubah Info Akun");
        ImageView back = findViewById(R.id.backAction);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        session = new SecurePreferences(this, "user-session", "Mfs!@#$", true);
        route = new BaseRoute();

        nama = findViewById(R.id.namaTxt);
        // getString returns null when no "nama" entry is stored, so the field's text depends on
        // setText's handling of null in that case.
        nama.setText(session.getString("nama"));
        Button save = findViewById(R.id.saveBtn);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the exact empty string is refused; a name made of spaces passes and is sent
                // as typed.
                if (nama.getText().toString().equals("")) {
                    Toast.makeText(editinfo_hrd.this, "Mohon isi nama!", Toast.LENGTH_SHORT).show();
                } else {
                    updateInfo();
                }
            }
        });
    }

    private void updateInfo() {
        // Kept as a final local so both Volley callbacks below can close the same dialog.
        final ProgressDialog sendCheck = ProgressDialog.show(this, "", "Connecting", true);
        // Read once here, so the text sent by getParams and the text saved to the session are
        // identical even if the field is edited while the request runs.
        final String namaBaru = nama.getText().toString();
        // A fresh queue is built on each save; Volley delivers both listeners on the main thread,
        // so the Toasts and session write below run there.
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, route.getURL() + "rest_hrd/update_hrd",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject result = new JSONObject(response);
                            // A reply without an "error" field makes getString throw, which lands
                            // in the catch with no Toast, so the user sees nothing but the dialog
                            // closing.
                            if (result.getString("error").equals("no")) {
                                // The session changes only after the server accepts, so a rejected
                                // save keeps the old name on later screens.
                                session.put("nama", namaBaru);
                                Toast.makeText(editinfo_hrd.this, "Sukses", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(editinfo_hrd.this, result.getString("error_detail"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // After a successful save finish() has already run, so isFinishing() is
                        // true and this dismiss step is skipped on that path.
                        if (!isFinishing()) sendCheck.dismiss();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Concatenating with "" turns a null message into the text "null" rather
                        // than passing null to makeText.
                        Toast.makeText(editinfo_hrd.this, "" + error.getMessage(), Toast.LENGTH_SHORT).show();
                        if (!isFinishing()) sendCheck.dismiss();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The id comes from the session rather than the screen, so the row updated is
                // always the signed-in account's.
                params.put("id", session.getString("id"));
                params.put("nama", namaBaru);
                return params;
            }
        };
        queue.add(request);
    }
}
