/*
 * Validates two password entries on the device, then posts the first one to the server with the id
 * from the intent. onCreate sets up the custom action bar and the save button. The button runs
 * sendPassword only when both fields are filled and equal. sendPassword shows a blocking progress
 * dialog and queues one Volley POST. Its reply handler reads the JSON "error" field: "no" gives a
 * success toast and closes the screen, and any other value shows the server's "error_detail".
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets a new password for the employee of the "id_user" extra; closes once the server accepts it.
 */
public class change_password extends AppCompatActivity {
    /**
     * Supplies the server base URL. It is created in onCreate before the save button can be
     * tapped, so sendPassword always finds it set.
     */
    BaseRoute route;
    /**
     * passUlang is only compared against passBaru; only passBaru's text is sent.
     */
    EditText passBaru, passUlang;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.abs_layout);
        AppCompatTextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("Ubah Password");
        ImageView backAction = findViewById(R.id.backAction);
        backAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        route = new BaseRoute();
        passBaru = findViewById(R.id.passBaru);
        passUlang = findViewById(R.id.passUlang);
        Button save = findViewById(R.id.saveBtn);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty fields are rejected first, so the equality test below only sees two
                // non-empty strings. No length or content rule is applied: "a" typed twice passes.
                if (passBaru.getText().toString().equals("") || passUlang.getText().toString().equals("")) {
                    Toast.makeText(change_password.this, "Mohon isi semua field!", Toast.LENGTH_SHORT).show();
                } else if (!passBaru.getText().toString().equals(passUlang.getText().toString())) {
                    Toast.makeText(change_password.this, "Password tidak sama!", Toast.LENGTH_SHORT).show();
                } else {
                    sendPassword();
                }
            }
        });
    }

    private void sendPassword() {
        // Indeterminate dialog, shown before the request is queued. Each listener dismisses it
        // only while the activity is not finishing.
        final ProgressDialog sendCheck = ProgressDialog.show(this, "", "Connecting", true);
        RequestQueue queue = Volley.newRequestQueue(this);
        // Volley delivers both listeners on the main thread, so they can show toasts and call
        // finish directly.
        queue.add(new StringRequest(Request.Method.POST, route.getURL() + "rest_hrd/change_password_member", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    // If "error" or "error_detail" is missing, getString throws JSONException. The
                    // catch below only logs it, so the user sees no message on that path.
                    if (result.getString("error").equals("no")) {
                        Toast.makeText(change_password.this, "Sukses", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(change_password.this, result.getString("error_detail"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Placed after the try so that a malformed reply still reaches the dismiss.
                if (!isFinishing()) {
                    sendCheck.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(change_password.this, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show();
                if (!isFinishing()) {
                    sendCheck.dismiss();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Volley calls getParams while building the body, so the password is read from the
                // field at send time. getStringExtra returns null when "id_user" was not supplied.
                params.put("id", getIntent().getStringExtra("id_user"));
                params.put("password", passBaru.getText().toString());
                return params;
            }
        });
    }
}
