/*
 * Shows a refreshable list of accounts fetched as a JSON array for the HRD user whose session id
 * is sent as idhrd. Loading happens only in refresh, which onResume and the swipe gesture call;
 * onCreate just sets up views and listeners. The first response creates the adapter, and later
 * responses hand their array to the same instance.
 */
package com.dalvemex.absen_hrd;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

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
import com.android.volley.toolbox.Volley;
import com.dalvemex.absen_hrd.item.userAdapter;
import com.dalvemex.absen_hrd.library.BaseRoute;
import com.dalvemex.absen_hrd.library.SecurePreferences;

import org.json.JSONArray;

/**
 * Lists the employees of the HRD's company from rest_hrd/data_member; a row opens
 * activity_info_karyawan.
 */
public class activity_karyawan extends AppCompatActivity {
    /**
     * Same store name and arguments as the other screens, so the id saved there is read here.
     */
    SecurePreferences session;
    BaseRoute route;
    SwipeRefreshLayout refreshLayout;
    RecyclerView listUser;
    ProgressBar loadUser;
    /**
     * Null until the first successful load; refresh checks this to choose between creating and
     * updating the adapter.
     */
    userAdapter adap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_karyawan);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(actionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.abs_layout);
        AppCompatTextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("List Karyawan");
        ImageView backAction = findViewById(R.id.backAction);
        backAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        session = new SecurePreferences(this, "user-session", "Mfs!@#$", true);
        route = new BaseRoute();
        loadUser = (ProgressBar) findViewById(R.id.loadUser);
        listUser = (RecyclerView) findViewById(R.id.listUser);
        // The layout manager is set before the first response attaches an adapter.
        listUser.setLayoutManager(new LinearLayoutManager(this));
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also the first load; shows a deleted or switched employee after activity_info_karyawan.
        refresh();
    }

    /**
     * Every return to this screen goes through onResume, so each return issues a fresh GET; a
     * pull-to-refresh issues another.
     */
    public void refresh() {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // The session id is the only query parameter, sent as idhrd.
        requestQueue.add(new JsonArrayRequest(Request.Method.GET, route.getURL() + "rest_hrd/data_member?idhrd=" + session.getString("id"), null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Only the first response creates and attaches the adapter; after that the
                        // attached instance is reused.
                        if (adap == null) {
                            adap = new userAdapter(response, activity_karyawan.this);
                            listUser.setAdapter(adap);
                        } else {
                            adap.updateList(response);
                        }
                        // The swipe spinner is stopped on both paths; the loadUser bar is hidden
                        // on success and, on error, only while the activity is not finishing.
                        refreshLayout.setRefreshing(false);
                        loadUser.setVisibility(View.INVISIBLE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                refreshLayout.setRefreshing(false);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity_karyawan.this);
                builder.setMessage("Gagal terhubung ke server. Silahkan cek apakah internet sudah berjalan dengan baik.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog alert = builder.create();
                alert.setTitle("Network Error");
                // A dialog cannot be shown on a closing activity, so both the alert and the hiding
                // of the bar are skipped then.
                if (!isFinishing()) {
                    loadUser.setVisibility(View.INVISIBLE);
                    alert.show();
                }
            }
        }));
    }
}
