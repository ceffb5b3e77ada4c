/*
 * Shows a refreshable list of entries, fetched as a JSON array for the company id in the session,
 * and adds an entry through a one-field dialog. refresh is the only loader: onCreate, the swipe
 * gesture and a successful add all call it. The adapter field is shared across those calls: the
 * first response creates it, and later responses pass their array to its updateList. An add posts
 * a form and reads back a JSON object whose "error" field decides success.
 */
package com.dalvemex.absen_hrd;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalvemex.absen_hrd.item.jabatanAdapter;
import com.dalvemex.absen_hrd.library.BaseRoute;
import com.dalvemex.absen_hrd.library.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the company's positions from rest_jabatan/data_jabatan; the add button posts a new one,
 * and a row's own dialog edits or deletes it.
 */
public class activity_jabatan extends AppCompatActivity {
    /**
     * Opened with the same store name and arguments as the other screens, so values saved there,
     * such as id_perusahaan, are read here.
     */
    SecurePreferences session;
    BaseRoute route;
    SwipeRefreshLayout refreshLayout;
    RecyclerView listJabatan;
    ProgressBar loadJabatan;
    /**
     * Null until the first successful load; refresh checks this to choose between building the
     * adapter and updating it.
     */
    jabatanAdapter adap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jabatan);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(actionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.abs_layout);
        AppCompatTextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("List Jabatan");
        ImageView backAction = findViewById(R.id.backAction);
        backAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        session = new SecurePreferences(this, "user-session", "Mfs!@#$", true);
        route = new BaseRoute();
        loadJabatan = (ProgressBar) findViewById(R.id.loadJabatan);
        listJabatan = (RecyclerView) findViewById(R.id.listJabatan);
        // The layout manager is set before any adapter arrives, so the list can lay out rows as
        // soon as the first response sets one.
        listJabatan.setLayoutManager(new LinearLayoutManager(this));
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        FloatingActionButton addBtn = (FloatingActionButton) findViewById(R.id.addBtn);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDialog();
            }
        });
        // First load. The loadJabatan progress bar stays visible until this request returns a
        // response or an error.
        refresh();
    }

    public void refresh() {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // The company id from the session is the only query parameter.
        requestQueue.add(new JsonArrayRequest(Request.Method.GET, route.getURL() + "rest_jabatan/data_jabatan?id_perusahaan=" + session.getString("id_perusahaan"), null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Only the first response creates and attaches the adapter, so the
                        // attached adapter stays the same across refreshes.
                        if (adap == null) {
                            adap = new jabatanAdapter(response, activity_jabatan.this);
                            listJabatan.setAdapter(adap);
                        } else {
                            adap.updateList(response);
                        }
                        // The swipe spinner is stopped on both success and error; otherwise it
                        // would keep turning after a pull-to-refresh.
                        refreshLayout.setRefreshing(false);
                        loadJabatan.setVisibility(View.INVISIBLE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                refreshLayout.setRefreshing(false);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity_jabatan.this);
                builder.setMessage("Gagal terhubung ke server. Silahkan cek apakah internet sudah berjalan dengan baik.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog alert = builder.create();
                alert.setTitle("Network Error");
                // A dialog cannot be shown on a closing activity, so both the dialog and the
                // hiding of the bar are skipped then; the swipe spinner was already stopped above.
                if (!isFinishing()) {
                    loadJabatan.setVisibility(View.INVISIBLE);
                    alert.show();
                }
            }
        }));
    }

    private void addDialog() {
        // Inflated without a parent because the dialog, not a view group, hosts this layout.
        View promptsView = LayoutInflater.from(this).inflate(R.layout.add_jabatan_dialog, null);
        final EditText nama = promptsView.findViewById(R.id.jabatanTxt);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptsView)
                .setPositiveButton("Simpan", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The text is read when Simpan is pressed and passed on as typed.
                        addJabatan(nama.getText().toString());
                    }
                })
                .setNegativeButton("Batal", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setTitle("Tambah Jabatan");
        alertDialog.show();
    }

    private void addJabatan(final String nama) {
        // Indeterminate progress dialog. Both the success and the error callback dismiss it.
        final ProgressDialog sendCheck = ProgressDialog.show(this, "", "Connecting", true);
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(new StringRequest(Request.Method.POST, route.getURL() + "rest_jabatan/add_jabatan", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    // The server signals success with error equal to "no"; any other value shows
                    // error_detail in the toast. A missing key throws JSONException, which the
                    // catch below handles.
                    if (object.getString("error").equals("no")) {
                        Toast.makeText(activity_jabatan.this, "Sukses", Toast.LENGTH_SHORT).show();
                        // Reloads the list so the new entry appears.
                        refresh();
                    } else {
                        Toast.makeText(activity_jabatan.this, object.getString("error_detail"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The dismissal comes after the try/catch, so a malformed reply still closes the
                // progress dialog.
                if (!isFinishing()) {
                    sendCheck.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(activity_jabatan.this, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show();
                if (!isFinishing()) {
                    sendCheck.dismiss();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("id_perusahaan", session.getString("id_perusahaan"));
                params.put("nama_jabatan", nama);
                return params;
            }
        });
    }
}
