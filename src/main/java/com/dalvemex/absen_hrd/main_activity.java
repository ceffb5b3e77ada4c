/*
 * The HRD's landing screen. onCreate builds the menu grid, whose tap position selects an activity
 * from the pages array, and sets up two lists plus the pull-to-refresh. Every onResume, and every
 * pull, fires two independent GETs keyed by the session's "id": one refills the leave-request
 * adapter in place, the other builds a new check-in adapter. Either request failing calls
 * networkError, which stops the refresh spinner and shows a dialog, so two dialogs can appear when
 * both fail.
 */
package com.dalvemex.absen_hrd;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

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
import com.dalvemex.absen_hrd.item.izinDashboardAdapter;
import com.dalvemex.absen_hrd.item.karyawanAdapter;
import com.dalvemex.absen_hrd.item.navMenuAdapter;
import com.dalvemex.absen_hrd.library.BaseRoute;
import com.dalvemex.absen_hrd.library.SecurePreferences;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;

/**
 * Dashboard: the menu to every screen, the company's leave requests and today's check-ins.
 */
public class main_activity extends AppCompatActivity {
    SecurePreferences session;
    BaseRoute route;
    SwipeRefreshLayout refreshLayout;
    RecyclerView listIzin, listAbsen;
    /**
     * Kept as a field so refreshIzin can swap its data with updateList instead of creating a new
     * adapter.
     */
    izinDashboardAdapter izinAdap;
    /**
     * Parallel to the menu names, in the order of navMenuAdapter's icons.
     */
    Class[] pages = {activity_karyawan.class, activity_jabatan.class, activity_shift.class, activity_radius.class,
            activity_news.class, activity_list_izin.class, activity_list_absen.class, activity_gaji.class,
            activity_report.class, hrd_info.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        session = new SecurePreferences(this, "user-session", "Mfs!@#$", true);
        route = new BaseRoute();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(actionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.abs_layout);
        AppCompatTextView tvTitle = findViewById(R.id.tvTitle);
        // The title is read from the session on create only, so a company renamed elsewhere
        // appears here after this activity is created again.
        tvTitle.setText(session.getString("nama_perusahaan"));
        ((ImageView) findViewById(R.id.backAction)).setVisibility(View.GONE);

        GridView menu = (GridView) findViewById(R.id.menuGrid);
        // Ten names for ten entries in pages; the grid position of a name is the index of its
        // screen, for example position 5, "Izin", opens activity_list_izin.
        menu.setAdapter(new navMenuAdapter(this, new ArrayList<>(Arrays.asList("Karyawan", "Jabatan", "Shift",
                "Radius", "Berita", "Izin", "Absensi", "Gaji", "Report", "Setting"))));
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes pages directly, so the names list and pages must keep the same
                // length and order.
                startActivity(new Intent(main_activity.this, pages[position]));
            }
        });

        listIzin = (RecyclerView) findViewById(R.id.listIzin);
        listIzin.setLayoutManager(new LinearLayoutManager(this));
        // Starts with an empty array so the list has an adapter before the first response arrives.
        izinAdap = new izinDashboardAdapter(new JSONArray(), this);
        listIzin.setAdapter(izinAdap);
        listAbsen = (RecyclerView) findViewById(R.id.listAbsen);
        // No adapter is set here; loadAbsen attaches one when its first response comes back.
        listAbsen.setLayoutManager(new LinearLayoutManager(this));

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Both loads start together; the spinner is turned off by the leave-request reply
                // or by any error, not by the check-in reply.
                refreshIzin();
                loadAbsen();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also the first load; picks up approvals made on other screens.
        refreshIzin();
        loadAbsen();
    }

    /**
     * Public so other code holding this activity can trigger a reload of the leave requests.
     */
    public void refreshIzin() {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // The session id is appended unencoded; a new RequestQueue is created for each call.
        requestQueue.add(new JsonArrayRequest(Request.Method.GET, route.getURL() + "rest_hrd/data_ijin?idhrd=" + session.getString("id"), null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // The adapter is reused, so the list keeps its adapter across refreshes.
                        izinAdap.updateList(response);
                        // The only success path that clears the pull-to-refresh indicator.
                        refreshLayout.setRefreshing(false);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                networkError();
            }
        }));
    }

    private void loadAbsen() {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(new JsonArrayRequest(Request.Method.GET, route.getURL() + "rest_hrd/absen_today?idhrd=" + session.getString("id"), null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // A new adapter on every load replaces whatever list was shown before.
                        listAbsen.setAdapter(new karyawanAdapter(response, main_activity.this));
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                networkError();
            }
        }));
    }

    private void networkError() {
        // Cleared first so a failed pull does not leave the spinner running behind the dialog.
        refreshLayout.setRefreshing(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The OK handler is empty; tapping it only closes the dialog.
        builder.setMessage("Gagal terhubung ke server. Silahkan cek apakah internet sudah berjalan dengan baik.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = builder.create();
        alert.setTitle("Network Error");
        // Skipped when the activity is finishing, since the reply can arrive after the user has
        // left the screen.
        if (!isFinishing()) {
            alert.show();
        }
    }
}
