/*
 * Fetches a JSON array for the HRD user in the session, limited to the current month and year, and
 * shows it in a refreshable list. refresh runs from onCreate and from the swipe gesture, and it
 * recomputes the month on each call. The adapter is built on the first response and updated with
 * each later one.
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
import com.dalvemex.absen_hrd.item.reportAdapter;
import com.dalvemex.absen_hrd.library.BaseRoute;
import com.dalvemex.absen_hrd.library.SecurePreferences;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;

/**
 * The current month's attendance report of the HRD's company, one row per employee, from
 * rest_hrd/data_report.
 */
public class activity_report extends AppCompatActivity {
    /**
     * Same store name and arguments as the other screens, so the id saved there is read here.
     */
    SecurePreferences session;
    BaseRoute route;
    SwipeRefreshLayout refreshLayout;
    RecyclerView listReport;
    ProgressBar loadReport;
    /**
     * Null until the first successful load; refresh checks this to choose between creating and
     * updating the adapter.
     */
    reportAdapter adap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(actionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.abs_layout);
        AppCompatTextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("Report Absensi");
        ImageView backAction = findViewById(R.id.backAction);
        backAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        session = new SecurePreferences(this, "user-session", "Mfs!@#$", true);
        route = new BaseRoute();
        loadReport = (ProgressBar) findViewById(R.id.loadReport);
        listReport = (RecyclerView) findViewById(R.id.listReport);
        listReport.setLayoutManager(new LinearLayoutManager(this));
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        refresh();
    }

    public void refresh() {
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from zero, so one is added and the result is zero-padded. For
        // example, month index 2 becomes bulan=03, and tahun is the full four-digit year.
        // Locale.US keeps the digits ASCII on any device locale.
        String month = "&bulan=" + String.format(Locale.US, "%02d", now.get(Calendar.MONTH) + 1) + "&tahun=" + now.get(Calendar.YEAR);
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // The final URL is rest_hrd/data_report?idhrd=<session id>&bulan=MM&tahun=YYYY; the month
        // string already begins with its own ampersand.
        requestQueue.add(new JsonArrayRequest(Request.Method.GET, route.getURL() + "rest_hrd/data_report?idhrd=" + session.getString("id") + month, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Only the first response creates the adapter; later ones call updateList
                        // on the same instance.
                        if (adap == null) {
                            adap = new reportAdapter(response, activity_report.this);
                            listReport.setAdapter(adap);
                        } else {
                            adap.updateList(response);
                        }
                        // The swipe spinner and the first-load bar are both cleared once data
                        // arrives.
                        refreshLayout.setRefreshing(false);
                        loadReport.setVisibility(View.INVISIBLE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The spinner is stopped before the alert is shown, so a failed pull-to-refresh
                // does not leave it turning.
                refreshLayout.setRefreshing(false);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity_report.this);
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
                    loadReport.setVisibility(View.INVISIBLE);
                    alert.show();
                }
            }
        }));
    }
}
