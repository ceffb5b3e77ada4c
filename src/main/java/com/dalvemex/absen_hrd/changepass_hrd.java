/*
 * Changes the logged-in account's password. The account id comes from the session store, not from
 * the intent. onCreate opens the session and route, builds the custom action bar, and wires the
 * save button. The button checks that all three fields are filled and that the new password equals
 * its repeat before gantiPassword runs. The reply's "error" field picks between a success toast
 * followed by finish and a toast of "error_detail". A network failure shows Volley's own error
 * message.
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
 * Changes the HRD's own password: the old one, the new one and its repeat, posted to
 * rest_account/ganti_password.
 */
public class changepass_hrd extends AppCompatActivity {
    BaseRoute route;
    /**
     * Opened with the same arguments as in edit_infohrd_detail and edit_radius. Its "id" entry is
     * read only when the request body is built.
     */
    SecurePreferences session;
    /**
     * repeatPass is only compared with newPass and is never sent. oldPass is sent exactly as
     * typed.
     */
    EditText oldPass, newPass, repeatPass;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepass_hrd);
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.abs_layout);
        AppCompatTextView textviewTitle = findViewById(R.id.tvTitle);
        textviewTitle.setText("Ubah Password");
        ImageView back = findViewById(R.id.backAction);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        session = new SecurePreferences(this, "user-session", "Mfs!@#$", true);
        route = new BaseRoute();

        oldPass = findViewById(R.id.oldPass);
        newPass = findViewById(R.id.newPass);
        repeatPass = findViewById(R.id.repeatPass);
        Button save = findViewById(R.id.saveBtn);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any empty field blocks the request. The old password is not compared with
                // anything on the device.
                if (oldPass.getText().toString().equals("") || newPass.getText().toString().equals("") || repeatPass.getText().toString().equals("")) {
                    Toast.makeText(changepass_hrd.this, "Mohon isi semua field!", Toast.LENGTH_SHORT).show();
                } else if (!newPass.getText().toString().equals(repeatPass.getText().toString())) {
                    Toast.makeText(changepass_hrd.this, "Password baru tidak sama!", Toast.LENGTH_SHORT).show();
                } else {
                    gantiPassword();
                }
            }
        });
    }

    private void gantiPassword() {
        // Indeterminate dialog that both listeners dismiss, each guarded by isFinishing.
        final ProgressDialog sendCheck = ProgressDialog.show(this, "", "Connecting", true);
        RequestQueue queue = Volley.newRequestQueue(this);
        // Volley runs both listeners on the main thread, so they can touch the UI directly.
        StringRequest request = new StringRequest(Request.Method.POST, route.getURL() + "rest_account/ganti_password",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject result = new JSONObject(response);
                            if (result.getString("error").equals("no")) {
                                Toast.makeText(changepass_hrd.this, "Sukses", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(changepass_hrd.this, result.getString("error_detail"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs after the try, so an unparseable reply also clears the dialog.
                        if (!isFinishing()) sendCheck.dismiss();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Concatenating with "" means a null message from Volley shows as the text
                        // "null".
                        Toast.makeText(changepass_hrd.this, "" + error.getMessage(), Toast.LENGTH_SHORT).show();
                        if (!isFinishing()) sendCheck.dismiss();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The session id is read at send time, inside Volley's body building.
                params.put("id", session.getString("id"));
                params.put("password_lama", oldPass.getText().toString());
                params.put("password_baru", newPass.getText().toString());
                return params;
            }
        };
        // The request starts only once it is added here. Each call creates a new RequestQueue.
        queue.add(request);
    }
}
