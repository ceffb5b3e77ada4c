/*
 * Edits a work area's name, coordinates and radius and which employees belong to it. onCreate
 * fills the text fields from intent extras and calls loadUser. loadUser fetches an array of
 * employees with id, select, first_name and foto. It keeps that array three ways: dataKar as raw
 * JSON, dataUser as id and flag pairs, and kar as name and photo pairs, all built in one loop.
 * userDialog shows these in a karyawanRadiusAdapter with a name filter. changeKar rewrites a flag
 * in dataUser by id. update_radius serialises dataUser and posts it with the field values,
 * choosing the add or edit endpoint from the add flag.
 */
package com.dalvemex.absen_hrd;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dalvemex.absen_hrd.item.karyawanRadiusAdapter;
import com.dalvemex.absen_hrd.library.BaseRoute;
import com.dalvemex.absen_hrd.library.SecurePreferences;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds (tipe "add") or edits (tipe "edit", with the row's id, nama, lat, lng and radius) a work
 * area and the employees who may clock in inside it.
 */
public class edit_radius extends AppCompatActivity {
    /**
     * Seeded from extras. A missing extra gives null, which setText shows as empty text.
     */
    EditText nama, lat, lng, radius;
    /**
     * Same index means same employee in both lists, and in dataKar, as long as the loop in
     * loadUser finished without a JSONException.
     */
    ArrayList<Pair<String, String>> kar = new ArrayList<>(), dataUser = new ArrayList<>();
    /**
     * Kept so that the filter can rebuild both lists by index from the original reply.
     */
    JSONArray dataKar = new JSONArray();
    Button update;
    BaseRoute route;
    SecurePreferences session;
    /**
     * True only for tipe "add". A missing or any other tipe takes the edit path.
     */
    boolean add;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_radius);
        // Keeps the soft keyboard from opening when the screen starts.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        add = "add".equals(getIntent().getStringExtra("tipe"));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.abs_layout);
        AppCompatTextView t = findViewById(R.id.tvTitle);
        t.setText(add ? "Add Radius" : "Edit Radius");
        ImageView back = findViewById(R.id.backAction);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        session = new SecurePreferences(this, "user-session", "Mfs!@#$", true);
        route = new BaseRoute();

        LinearLayout layout = findViewById(R.id.parent_layout);
        // Returning false leaves the touch unconsumed, so normal handling continues after the
        // keyboard is hidden.
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(v);
                return false;
            }
        });

        nama = findViewById(R.id.radiusName);
        lat = findViewById(R.id.latTxt);
        lng = findViewById(R.id.lngTxt);
        radius = findViewById(R.id.radiusTxt);
        nama.setText(getIntent().getStringExtra("nama"));
        lat.setText(getIntent().getStringExtra("lat"));
        lng.setText(getIntent().getStringExtra("lng"));
        radius.setText(getIntent().getStringExtra("radius"));
        update = findViewById(R.id.updateBtn);
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                update_radius();
            }
        });

        // Fills dataKar, dataUser and kar. Until the reply arrives all three are empty, and
        // update_radius would send an empty array.
        loadUser();

        Button userSet = findViewById(R.id.setKaryawan);
        userSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userDialog();
            }
        });
    }

    private void loadUser() {
        final ProgressDialog loadCheck = ProgressDialog.show(this, "", "Loading", true);

        String url = route.getURL() + "rest_adv/edit_detail_radius";

        // Without an id extra, as when adding, the request carries id_radius=0.
        String myRadius = "0";
        if (getIntent().getStringExtra("id") != null) {
            myRadius = getIntent().getStringExtra("id");
        }

        // Example: id 5 and company 2 give edit_detail_radius?id_radius=5&id_perusahaan=2.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url + "?id_radius=" + myRadius + "&id_perusahaan=" + session.getString("id_perusahaan"), null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        dataKar = response;

                        try {
                            // Fresh lists replace the old ones, so a repeated load never appends
                            // duplicates. An adapter built earlier keeps the old list objects.
                            dataUser = new ArrayList<>();
                            kar = new ArrayList<>();

                            for (int i = 0; i < response.length(); i++) {
                                // select is stored as the server's string. update_radius treats
                                // only the exact value "yes" as ticked when adding.
                                dataUser.add(new Pair<>(response.getJSONObject(i).getString("id"), response.getJSONObject(i).getString("select")));
                                kar.add(new Pair<>(response.getJSONObject(i).getString("first_name"), response.getJSONObject(i).getString("foto")));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (!isFinishing()) {
                            loadCheck.dismiss();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // If the activity is finishing, neither the dismiss nor the alert runs, because a
                // dialog cannot be shown for a closing activity.
                if (!isFinishing()) {
                    loadCheck.dismiss();
                    networkError();
                }
            }
        });

        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(jsonArrayRequest);
    }

    private void userDialog() {
        View dView = LayoutInflater.from(edit_radius.this).inflate(R.layout.view_user_radius_dialog, null);
        RecyclerView listRad = dView.findViewById(R.id.listRad);
        // A new adapter is built on each open from the current dataUser list object. It therefore
        // shows the flags as changeKar last set them.
        final karyawanRadiusAdapter adapter = new karyawanRadiusAdapter(dataUser, kar, edit_radius.this);
        RecyclerView.LayoutManager mLayoutManager2 = new LinearLayoutManager(edit_radius.this);
        listRad.setLayoutManager(mLayoutManager2);
        listRad.setItemAnimator(new DefaultItemAnimator());
        listRad.setAdapter(adapter);

        final AutoCompleteTextView userFilter = dView.findViewById(R.id.userFilter);
        userFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both lists are rebuilt from dataKar on every text change. The flag is taken from
                // dataUser at the same index i, so a tick made under one filter is still shown
                // under the next.
                ArrayList<Pair<String, String>> newList = new ArrayList<>();
                ArrayList<Pair<String, String>> karList = new ArrayList<>();
                for (int i = 0; i < dataKar.length(); i++) {
                    try {
                        // An empty filter keeps every row. Otherwise a case-insensitive substring
                        // test on first_name decides; for example, "an" keeps a first_name of
                        // "HANA".
                        if (userFilter.getText().toString().equals("") || dataKar.getJSONObject(i).getString("first_name").toLowerCase().contains(userFilter.getText().toString().toLowerCase())) {
                            newList.add(new Pair<>(dataKar.getJSONObject(i).getString("id"), dataUser.get(i).second));
                            karList.add(new Pair<>(dataKar.getJSONObject(i).getString("first_name"), dataKar.getJSONObject(i).getString("foto")));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                adapter.updateList(newList, karList);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(edit_radius.this);
        alertDialogBuilder.setView(dView);
        alertDialogBuilder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    // OK only closes the dialog. Nothing is read back here, so the selection must
                    // already be in dataUser.
                    public void onClick(DialogInterface dialog,int id) { }
                });
        AlertDialog dialog = alertDialogBuilder.create();
        dialog.setTitle("Karyawan Yang Masuk Pada Radius Ini");
        dialog.show();
    }

    /**
     * Replaces the flag of every entry with this id, so a duplicate id gets the same flag and an
     * unknown id changes nothing. android.util.Pair fields are final, which is why a new Pair is
     * set.
     */
    public void changeKar(String id, String cek) {
        for (int i = 0; i < dataUser.size(); i++) {
            if (dataUser.get(i).first.equals(id)) {
                dataUser.set(i, new Pair<>(id, cek));
            }
        }
    }

    /**
     * Adding sends only the ticked employees as [{"id_karyawan"}]; editing sends every employee
     * with "cek" yes or no.
     */
    private void update_radius() {
        JSONArray array = new JSONArray();

        // Example: rows a, b and c flagged yes, no and yes. Adding sends
        // [{"id_karyawan":a},{"id_karyawan":c}]; editing sends all three, each with its cek.
        for (int i = 0; i < dataUser.size(); i++) {
            if (add && !dataUser.get(i).second.equals("yes")) {
                continue;
            }
            JSONObject obj = new JSONObject();
            try {
                obj.put("id_karyawan", dataUser.get(i).first);
                if (!add) {
                    obj.put("cek", dataUser.get(i).second);
                }
                array.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Serialised once here, so getParams, which Volley calls later, sends this snapshot even
        // if dataUser changes in the meantime.
        final String jsondata = array.toString();

        final ProgressDialog sendCheck = ProgressDialog.show(edit_radius.this, "", "Connecting", true);

        // The add flag picks the endpoint and, in getParams, which identifying field is sent.
        String url = route.getURL() + (add ? "rest_adv/add_radius" : "rest_adv/edit_radius");

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getString("error").equals("no")) {
                        Toast.makeText(edit_radius.this, "Radius Sukses Disimpan", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(edit_radius.this, json.getString("error_detail"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (!isFinishing()) {
                    sendCheck.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The error body is logged only when the server actually answered. With no
                // connection or a timeout, networkResponse is null.
                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    Log.d("Error", "" + new String(volleyError.networkResponse.data));
                }
                if (!isFinishing()) {
                    sendCheck.dismiss();
                    networkError();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Adding ties the new area to the session's company; editing identifies the area
                // by the id extra.
                if (add) {
                    params.put("id_perusahaan", session.getString("id_perusahaan"));
                } else {
                    params.put("id", getIntent().getStringExtra("id"));
                }
                params.put("nama", nama.getText().toString());
                params.put("lat", lat.getText().toString());
                params.put("lng", lng.getText().toString());
                params.put("radius", radius.getText().toString());
                // The whole employee array travels as one form field of JSON text.
                params.put("id_account", jsondata);
                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    // Decodes the body with the charset from the headers only to log it. super
                    // decodes it again, and that result is what the listeners receive.
                    String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                    Log.d("Hasil", jsonString);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return super.parseNetworkResponse(response);
            }
        };

        RequestQueue requestQueue = Volley.newRequestQueue(edit_radius.this);
        requestQueue.add(stringRequest);
    }

    /**
     * Shows immediately. Both callers check isFinishing before calling it.
     */
    private void networkError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(edit_radius.this);
        builder.setMessage("Gagal terhubung ke server. Silahkan cek apakah internet sudah berjalan dengan baik.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = builder.create();
        alert.setTitle("Network Error");
        alert.show();
    }

    protected void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS hides the keyboard unless it was forced open. The window token of the
        // touched view identifies the window.
        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
