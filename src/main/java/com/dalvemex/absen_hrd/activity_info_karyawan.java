/*
 * Shows one employee's profile from a JSON object passed in the "data" intent extra and lets the
 * user act on that account. onCreate fills the views from the object and wires buttons that open
 * the ID-card photo, password change and detail screens, each passing values from the same object.
 * The delete button asks for confirmation, posts the account id and closes the screen on success.
 * The status switch posts the new status through updateUser and is flipped back on failure; its
 * listener is attached only after the switch has been set from the loaded status, so that initial
 * setting sends nothing.
 */
package com.dalvemex.absen_hrd;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dalvemex.absen_hrd.library.BaseRoute;
import com.dalvemex.absen_hrd.library.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class activity_info_karyawan extends AppCompatActivity {
    TextView nama,email,status,alamat,jk,hp,rad,nshift,tshift,ktp,pass,info;
    ImageView fotoUser;
    Button delete;
    Switch tog;

    SecurePreferences session;
    BaseRoute route;
    /**
     * Parsed profile from the intent; the click handlers, deleteuser and updateUser read the
     * account id and photo names from it later.
     */
    JSONObject data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_karyawan);
        ((ImageView) findViewById(R.id.backAction)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        session = new SecurePreferences(this, "user-session", "Mfs!@#$", true);
        route = new BaseRoute();

        // Glide shows the animated placeholder while loading and the default profile image if
        // loading fails.
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.placeholder(R.drawable.progress_animation);
        requestOptions.error(R.drawable.default_profile);

        nama = (TextView) findViewById(R.id.namaUser);
        email = (TextView) findViewById(R.id.emailUser);
        status = (TextView) findViewById(R.id.status);
        alamat = (TextView) findViewById(R.id.alamat);
        jk = (TextView) findViewById(R.id.gender);
        hp = (TextView) findViewById(R.id.noHP);
        nshift = (TextView) findViewById(R.id.namaShift);
        tshift = (TextView) findViewById(R.id.timeShift);
        rad = (TextView) findViewById(R.id.listRad);
        ktp = (TextView) findViewById(R.id.viewKTP);
        pass = (TextView) findViewById(R.id.pass);
        delete = (Button) findViewById(R.id.del_account);
        tog = (Switch) findViewById(R.id.switch1);
        fotoUser = (ImageView) findViewById(R.id.userFoto);
        info = (TextView) findViewById(R.id.info_detail);

        try {
            // Malformed JSON or a missing field jumps to the catch below, and every step after the
            // failing one in this try is skipped, including the click handlers; the switch
            // listener sits outside the try and is still attached.
            data = new JSONObject(getIntent().getStringExtra("data"));

            // A JSON null comes back from getString as the text "null", so this check skips Glide
            // when there is no photo and the layout's image stays.
            if (!data.getString("foto").equals("null")) {
                Glide.with(this)
                        .setDefaultRequestOptions(requestOptions)
                        .load(route.getURL() + "filesupload/foto_profile/thumb/" + data.getString("foto"))
                        .into(fotoUser);
            }

            // Only "active" and "inactive" set the label and its colour; any other value leaves
            // the layout's text. This label text is later compared with the switch to decide
            // whether to send a change.
            switch (data.getString("status")) {
                case "active":
                    status.setText("active");
                    status.setTextColor(ContextCompat.getColor(this, R.color.green));
                    break;
                case "inactive":
                    status.setText("inactive");
                    status.setTextColor(ContextCompat.getColor(this, R.color.red));
                    break;
            }
            nama.setText(data.getString("first_name"));
            email.setText(data.getString("email"));
            alamat.setText(data.getString("alamat"));
            // "L" shows as Laki-Laki and "P" as Perempuan; any other code leaves the field
            // unchanged.
            switch(data.getString("jk")) {
                case "L":
                    jk.setText("Laki-Laki");
                    break;
                case "P":
                    jk.setText("Perempuan");
                    break;
            }
            hp.setText(data.getString("hp"));

            // The shift name and its time range, joined as "start - end", are shown only when a
            // shift is assigned.
            if (!data.getString("nama_shift").equals("null")) {
                nshift.setText(data.getString("nama_shift"));
                tshift.setText(data.getString("time_start") + " - " + data.getString("time_end"));
            }

            // comma-separated list of radius names
            JSONArray radius = new JSONArray(data.getString("radius"));
            // The radius field is itself a JSON array stored as a string, so it is parsed a second
            // time above; an empty array shows "-".
            if (radius.length() == 0) {
                rad.setText("-");
            }
            // Appends each entry's nama, with ", " before every entry but the first, so entries
            // "A" and "B" give "A, B".
            for (int r=0; r < radius.length(); r++) {
                if (r != 0) {
                    rad.setText(rad.getText().toString() + ", ");
                }
                rad.setText(rad.getText().toString() + radius.getJSONObject(r).getString("nama"));
            }
            // Set here, before the change listener below exists, so loading an active account
            // sends no request.
            if (data.getString("status").equals("active")){
                tog.setChecked(true);
            }

            // The ID-card photo opens in view_foto with a path under foto_ktp/; a "null" value
            // shows a toast instead.
            ktp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        if (!data.getString("foto_ktp").equals("null")) {
                            Intent intent = new Intent(activity_info_karyawan.this, view_foto.class);
                            intent.putExtra("foto","foto_ktp/"+ data.getString("foto_ktp"));
                            startActivity(intent);
                        }
                        else {
                            Toast.makeText(activity_info_karyawan.this,"Tidak ada foto!",Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });

            // Opens change_password for this account's id.
            pass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity_info_karyawan.this, change_password.class);
                    try {
                        intent.putExtra("id_user", data.getString("id"));
                        startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Opens detail_karyawan for this account's id.
            info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity_info_karyawan.this, detail_karyawan.class);
                    try {
                        intent.putExtra("id_user", data.getString("id"));
                        startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Deletion runs only after "Yes"; deleteuser reads the id first and throws if it is
            // missing, which is printed here and sends nothing.
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity_info_karyawan.this);
                    builder.setMessage("Apakah anda yakin ingin menghapus user ini?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        deleteuser();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.setTitle("Delete User");
                    dialog.show();
                }
            });

            } catch (JSONException e) {
            e.printStackTrace();
        }

        // Fires on every change and sends the new status right away, unless the label already
        // shows it (the switch set back after a failed change). The status label changes only
        // when the server accepts it.
        tog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String stt = "";
                if (tog.isChecked()) {
                    stt = "active";
                }
                else {
                    stt = "inactive";
                }
                // Example: label "active" and the switch turned off gives stt "inactive", which
                // differs, so updateUser("inactive") runs.
                if (!stt.equals(status.getText().toString())) updateUser(stt);

            }
        });

    }

    /**
     * Posts the account id as a form field to the delete endpoint. The id is read before the
     * request is built, so a missing id throws to the caller with nothing sent. When "error" is
     * "no" the screen closes; otherwise error_detail is shown and the screen stays open.
     */
    private void deleteuser() throws JSONException {
        final ProgressDialog sendCheck = ProgressDialog.show(this, "", "Connecting", true);
        final String iduser = data.getString("id");
        String url = route.getURL() + "rest_hrd/delete_member";

        // A new queue for this single request, stopped in both callbacks.
        final RequestQueue queue = Volley.newRequestQueue(this);
        queue.add(new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                queue.stop();
                if (!activity_info_karyawan.this.isFinishing()) {
                    sendCheck.dismiss();
                }
                Log.d("result", response);

                try {
                    // This local data is the server reply and shadows the profile field of the
                    // same name.
                    JSONObject data = new JSONObject(response);
                    if (data.getString("error").equals("no")) {
                        Toast.makeText(activity_info_karyawan.this, "Sukses", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(activity_info_karyawan.this, data.getString("error_detail"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    // A reply that is not the expected JSON dismisses the dialog again and only
                    // prints the exception; no toast appears.
                    sendCheck.dismiss();
                    e.printStackTrace();
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                if (!activity_info_karyawan.this.isFinishing()) {
                    sendCheck.dismiss();
                }
                Log.d("Error : ",error.toString());
                Toast.makeText(activity_info_karyawan.this,"Gagal terhubung ke server",Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Sent form-encoded under the key id, matching the content type below.
                params.put("id", iduser);
                return params;
            }

            public String getBodyContentType()
            {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        });
    }

    /**
     * Sends the new status for this account. On success, the label text and colour follow the
     * switch; on a refusal or network error, the label keeps its previous value and the switch is
     * set back to it.
     */
    private void updateUser(final String stt) {
        final ProgressDialog sendCheck = ProgressDialog.show(this, "", "Connecting", true);
        String url = route.getURL() + "rest_hrd/status_member_by_hrd";
        final RequestQueue queue = Volley.newRequestQueue(this);
        queue.add(new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                queue.stop();
                if (!activity_info_karyawan.this.isFinishing()) {
                    sendCheck.dismiss();
                }
                Log.d("result", response);

                try {
                    // This local data is the server reply and shadows the profile field of the
                    // same name.
                    JSONObject data = new JSONObject(response);
                    if (data.getString("error").equals("no")) {
                        // Colour follows the switch, green when checked and red otherwise, and the
                        // text becomes the stt that was sent, so label and switch agree again.
                        if (tog.isChecked()) {
                            status.setTextColor(ContextCompat.getColor(activity_info_karyawan.this, R.color.green));
                        }
                        else {
                            status.setTextColor(ContextCompat.getColor(activity_info_karyawan.this, R.color.red));
                        }
                        status.setText(stt);
                        Toast.makeText(activity_info_karyawan.this,"Suskes",Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity_info_karyawan.this, data.getString("error_detail"), Toast.LENGTH_SHORT).show();
                        // Flipping the switch back fires the listener again, but its computed
                        // status now equals the unchanged label, so no second request goes out.
                        // Example: label "active", switch turned off, server refuses; the switch
                        // returns to on and the listener computes "active", equal to the label.
                        tog.setChecked(!tog.isChecked());
                    }

                } catch (JSONException e) {
                    sendCheck.dismiss();
                    e.printStackTrace();
                    // A reply that cannot be parsed is rolled back the same way and reported as a
                    // connection failure.
                    tog.setChecked(!tog.isChecked());
                    Toast.makeText(activity_info_karyawan.this,"Gagal terhubung ke server",Toast.LENGTH_SHORT).show();
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                if (!activity_info_karyawan.this.isFinishing()) {
                    sendCheck.dismiss();
                }
                // A network error also sets the switch back, and the listener's label check again
                // stops a repeat request.
                tog.setChecked(!tog.isChecked());
                Toast.makeText(activity_info_karyawan.this,"Gagal terhubung ke server",Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // A missing id is only printed, and the request still goes out carrying just the
                // status field.
                try {
                    params.put("id_account", data.getString("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                params.put("status", stt);
                return params;
            }

            public String getBodyContentType()
            {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        });
    }
}
