/*
 * Lets the HRD rename their company. onCreate loads the current company name from the session into
 * the field and hooks the save button, which stops on empty input and otherwise runs
 * updatePerusahaan. That method posts the company id and the new name. On a JSON reply whose
 * "error" is "no" it updates the session's company name, so screens that read it later, such as
 * the dashboard title, show the new value.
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
 * Edits the company name, prefilled from the session and posted to rest_hrd/update_perusahaan; the
 * saved name replaces the session's "nama_perusahaan".
 */
public class editptinfo_hrd extends AppCompatActivity {
    /**
     * Supplies the server base address; "rest_hrd/update_perusahaan" is concatenated straight onto
     * getURL().
     */
    BaseRoute route;
    /**
     * Same preference file and key text as login uses, so "nama_perusahaan" and "id_perusahaan"
     * written there are readable here.
     */
    SecurePreferences session;
    EditText namaPT;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editptinfo_hrd);
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.abs_layout);
        AppCompatTextView textviewTitle = findViewById(R.id.tvTitle);
        textviewTitle.setText("Ubah Info Perusahaan");
        ImageView back = findViewById(R.id.backAction);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        session = new SecurePreferences(this, "user-session", "Mfs!@#$", true);
        route = new BaseRoute();

        namaPT = findViewById(R.id.namaPTTxt);
        // If no company name is stored, getString returns null and that null is what gets passed
        // to setText.
        namaPT.setText(session.getString("nama_perusahaan"));
        Button save = findViewById(R.id.saveBtn);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a fully empty field is rejected; whitespace-only names are posted
                // unchanged.
                if (namaPT.getText().toString().equals("")) {
                    Toast.makeText(editptinfo_hrd.this, "Mohon isi nama perusahaan!", Toast.LENGTH_SHORT).show();
                } else {
                    updatePerusahaan();
                }
            }
        });
    }

    private void updatePerusahaan() {
        // Final so the success and error listeners can both dismiss it after the request returns.
        final ProgressDialog sendCheck = ProgressDialog.show(this, "", "Connecting", true);
        // Snapshot of the field taken before the request is queued; getParams sends this value and
        // the success branch stores the same one.
        final String namaBaru = namaPT.getText().toString();
        // Each save creates its own RequestQueue; Volley posts the listeners back to the main
        // thread, where Toasts and finish() are allowed.
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest request = new StringRequest(Request.Method.POST, route.getURL() + "rest_hrd/update_perusahaan",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject result = new JSONObject(response);
                            // Any value of "error" other than "no" is treated as a rejection and
                            // its "error_detail" is shown instead.
                            if (result.getString("error").equals("no")) {
                                // Written only on an accepted save, so a failed request leaves the
                                // old company name in the session.
                                session.put("nama_perusahaan", namaBaru);
                                Toast.makeText(editptinfo_hrd.this, "Sukses", Toast.LENGTH_SHORT).show();
                                // finish() runs before the dismiss step below, so on this path
                                // isFinishing() is already true when that check is reached.
                                finish();
                            } else {
                                Toast.makeText(editptinfo_hrd.this, result.getString("error_detail"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs after both branches and after a parse failure, so the dialog is
                        // closed whenever the activity is still open.
                        if (!isFinishing()) sendCheck.dismiss();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The "" prefix makes a null error message print as "null" instead of
                        // handing null to makeText.
                        Toast.makeText(editptinfo_hrd.this, "" + error.getMessage(), Toast.LENGTH_SHORT).show();
                        if (!isFinishing()) sendCheck.dismiss();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The company id is taken from the session, so the update always targets the
                // company of the signed-in account.
                params.put("id_perusahaan", session.getString("id_perusahaan"));
                params.put("nama_perusahaan", namaBaru);
                return params;
            }
        };
        queue.add(request);
    }
}
