/*
 * Lists the company's radius entries fetched from the server with Volley, and opens edit_radius in
 * add mode from the floating button. onCreate sets up the custom action bar and the list, then
 * fetches data_radius after a 500 ms delay. On success it creates the radiusAdapter, installs the
 * swipe-to-refresh listener and sets init. refresh() sends the same GET with no delay and updates
 * the adapter, creating one if none exists. refresh() runs on a swipe and from onResume once init
 * is true, and failures on either path show the same network-error dialog.
 */
package com.dalvemex.absen_hrd;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalvemex.absen_hrd.item.radiusAdapter;
import com.dalvemex.absen_hrd.library.BaseRoute;
import com.dalvemex.absen_hrd.library.SecurePreferences;

import org.json.JSONArray;

public class activity_radius extends AppCompatActivity {
    /**
     * Holds the last array the server returned; every successful load replaces it.
     */
    JSONArray dataRadius;
    SecurePreferences session;
    BaseRoute route;
    SwipeRefreshLayout refreshLayout;
    RecyclerView listRadius;
    /**
     * Set by the first successful load. refresh() creates it itself if it is still null.
     */
    radiusAdapter adap;
    /**
     * Becomes true inside the first success handler and is never reset. onResume checks it so that
     * the resume right after onCreate does not send a second request alongside the delayed first
     * one.
     */
    Boolean init = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radius);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(actionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.abs_layout);
        AppCompatTextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("List Radius");
        ImageView backAction = findViewById(R.id.backAction);
        backAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Session preferences opened under the name user-session. The id_perusahaan value read
        // from them is the only query parameter of the radius requests.
        session = new SecurePreferences(this, "user-session", "Mfs!@#$", true);
        route = new BaseRoute();
        //load radius list using volley
        final ProgressBar loadRadius = (ProgressBar) findViewById(R.id.absenLoad);
        listRadius = (RecyclerView) findViewById(R.id.listRadius);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity_radius.this);
        listRadius.setLayoutManager(mLayoutManager);
        listRadius.setItemAnimator(new DefaultItemAnimator());
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);

        final String url = route.getURL() + "rest_adv/data_radius";

        // Delays the first request by 500 ms on the main thread's looper. onCreate finishes first,
        // and the Volley callbacks also run on the main thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // A queue is created just for this first load.
                final RequestQueue requestQueue = Volley.newRequestQueue(activity_radius.this);
                JsonArrayRequest jArr = new JsonArrayRequest(Request.Method.GET, url + "?id_perusahaan="+session.getString("id_perusahaan") , null,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                // Setting init here, and only on success, lets later resumes
                                // refresh the list. A failed first load keeps resumes from sending
                                // requests.
                                init = true;
                                dataRadius = response;
                                adap = new radiusAdapter(dataRadius, activity_radius.this);
                                listRadius.setAdapter(adap);
                                // The listener exists only after a successful first load, so
                                // swiping before that triggers nothing.
                                refreshLayout.setOnRefreshListener(
                                    new SwipeRefreshLayout.OnRefreshListener() {
                                        @Override
                                        public void onRefresh() {
                                            refresh();
                                        }
                                    }
                                );
                                // The response may arrive after the user has left, so the progress
                                // bar is changed only while the activity is not finishing.
                                if(!isFinishing()){
                                    loadRadius.setVisibility(View.INVISIBLE);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a failed first load, init stays false and no swipe listener is added.
                        // The list stays empty until the screen is opened again.
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity_radius.this);
                        builder.setMessage("Gagal terhubung ke server. Silahkan cek apakah internet sudah berjalan dengan baik.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        final AlertDialog alert = builder.create();
                        alert.setTitle("Network Error");
                        // Showing a dialog on a finishing activity can fail with a bad window
                        // token error, so the dialog is shown only when the activity is still
                        // active.
                        if(!isFinishing()){
                            loadRadius.setVisibility(View.INVISIBLE);
                            alert.show();
                        }

                    }
                });
                //add them into listQueu so can execute the request
                requestQueue.add(jArr);
            }
        }, 500);
        FloatingActionButton addrad = (FloatingActionButton) findViewById(R.id.addBtn);
        addrad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent move = new Intent(activity_radius.this, edit_radius.class);
                // Opens edit_radius with the extra tipe set to add. After it closes, onResume
                // refreshes the list.
                move.putExtra("tipe", "add");
                startActivity(move);
            }
        });
    }

    /**
     * Sends the request immediately, without the 500 ms delay of the first load, using its own
     * queue that the callbacks stop after the single response.
     */
    public void refresh(){
        String url = route.getURL() + "rest_adv/data_radius";
        final RequestQueue requestQueue = Volley.newRequestQueue(activity_radius.this);
        JsonArrayRequest jArr = new JsonArrayRequest(Request.Method.GET, url + "?id_perusahaan="+session.getString("id_perusahaan") , null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        requestQueue.stop();
                        dataRadius = response;
                        // adap is normally already set, because init only becomes true after the
                        // first load created it. The null branch covers a swipe or call made
                        // before that.
                        if(adap == null){
                            adap = new radiusAdapter(dataRadius, activity_radius.this);
                            listRadius.setAdapter(adap);
                        }else{
                            adap.updateList(dataRadius);
                        }
                        // Stops the swipe spinner. After a refresh from onResume no spinner is
                        // showing, and this call has no effect.
                        refreshLayout.setRefreshing(false);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Stopping the queue here and on success releases it after its one request.
                requestQueue.stop();
                refreshLayout.setRefreshing(false);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity_radius.this);
                builder.setMessage("Gagal terhubung ke server. Silahkan cek apakah internet sudah berjalan dengan baik.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                final AlertDialog alert = builder.create();
                alert.setTitle("Network Error");
                // Unlike the first load, there is no progress bar to hide here, only the swipe
                // spinner to stop and the dialog.
                if(!isFinishing()){
                    alert.show();
                }
            }
        });
        requestQueue.add(jArr);
    }

    @Override
    public void onResume() {
        super.onResume();  // Always call the superclass method first
        // Skipped until the first load has succeeded. After that, each return to this screen, such
        // as from edit_radius, reloads the list.
        if(init)refresh();
    }
}
