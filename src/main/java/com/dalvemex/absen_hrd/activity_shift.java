/*
 * Lists the company's shifts fetched from the rest_shift endpoint with Volley, and opens
 * add_shift_activity from the floating button. onCreate sets up the custom action bar and the
 * list, then sends the first GET after a 500 ms delay. On success it creates the shiftAdapter,
 * installs the swipe-to-refresh listener and sets init. refresh() sends the same request without
 * the delay and updates or creates the adapter. refresh() runs on a swipe and from onResume once
 * init is true, and failures on either path show a network-error dialog.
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
import com.dalvemex.absen_hrd.item.shiftAdapter;
import com.dalvemex.absen_hrd.library.BaseRoute;
import com.dalvemex.absen_hrd.library.SecurePreferences;

import org.json.JSONArray;

public class activity_shift extends AppCompatActivity {
    /**
     * Holds the last array the server returned; every successful load replaces it.
     */
    JSONArray dataShift;
    SecurePreferences session;
    BaseRoute route;
    SwipeRefreshLayout refreshLayout;
    RecyclerView listShift;
    /**
     * Set by the first successful load. refresh() creates it itself if it is still null.
     */
    shiftAdapter adap;
    /**
     * Becomes true only in the first success handler and is never reset. It stops the resume right
     * after onCreate from sending a second request while the delayed first one is pending.
     */
    Boolean init = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shift);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(actionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.abs_layout);
        AppCompatTextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("List Shift");
        ImageView backAction = findViewById(R.id.backAction);
        backAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Session preferences opened under the name user-session. The id_perusahaan value read
        // from them is the only query parameter of the shift requests.
        session = new SecurePreferences(this, "user-session", "Mfs!@#$", true);
        route = new BaseRoute();
        // Visible from the start and hidden when the first load ends, whether it succeeded or
        // failed.
        final ProgressBar loadShift = (ProgressBar) findViewById(R.id.shiftLoad);
        listShift = (RecyclerView) findViewById(R.id.listShift);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity_shift.this);
        listShift.setLayoutManager(mLayoutManager);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);

        final String url = route.getURL() + "rest_shift";


        // Posts the first request 500 ms later on the main thread's looper, so onCreate returns at
        // once. The Volley callbacks also run on the main thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                final RequestQueue requestQueue = Volley.newRequestQueue(activity_shift.this);
                // The id is appended to the URL as is; for example, an id of 3 gives
                // .../rest_shift?id_perusahaan=3.
                JsonArrayRequest jArr = new JsonArrayRequest(Request.Method.GET, url + "?id_perusahaan="+session.getString("id_perusahaan"), null,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {

                                dataShift = response;
                                adap=new shiftAdapter(dataShift, activity_shift.this);
                                listShift.setAdapter(adap);
                                // The listener is installed only after a successful first load, so
                                // a swipe before that does nothing.
                                refreshLayout.setOnRefreshListener(
                                        new SwipeRefreshLayout.OnRefreshListener() {
                                            @Override
                                            public void onRefresh() {
                                                refresh();
                                            }
                                        }
                                );
                                // Because init is set only here, a failed first load keeps
                                // onResume from sending requests.
                                init = true;
                                // The response may arrive after the user has left, so the progress
                                // bar is changed only while the activity is not finishing.
                                if(!isFinishing()){
                                    loadShift.setVisibility(View.INVISIBLE);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure, init stays false and no swipe listener is added. The list
                        // stays empty until the screen is opened again.
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity_shift.this);
                        builder.setMessage("Gagal terhubung ke server. Silahkan cek apakah internet sudah berjalan dengan baik.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        final AlertDialog alert = builder.create();
                        alert.setTitle("Network Error");
                        // Showing a dialog on a finishing activity can fail with a bad window
                        // token error, which is why this check is here.
                        if(!isFinishing()){
                            loadShift.setVisibility(View.INVISIBLE);
                            alert.show();
                        }
                    }
                });
                requestQueue.add(jArr);
            }
        }, 500);

        FloatingActionButton addShift = (FloatingActionButton) findViewById(R.id.addBtn);
        addShift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When add_shift_activity closes, onResume refreshes the list, so a new shift
                // appears without a swipe.
                Intent move = new Intent(activity_shift.this, add_shift_activity.class);
                startActivity(move);
            }
        });
    }

    /**
     * Sends the request immediately, with no 500 ms delay, using its own queue that each callback
     * stops after the single response.
     */
    public void refresh(){
        String url = route.getURL() + "rest_shift";
        final RequestQueue requestQueue = Volley.newRequestQueue(activity_shift.this);
        JsonArrayRequest jArr = new JsonArrayRequest(Request.Method.GET, url + "?id_perusahaan="+session.getString("id_perusahaan"), null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        requestQueue.stop();
                        dataShift = response;
                        // adap is usually set already, because init only becomes true after the
                        // first load created it. This branch covers a call made before that.
                        if(adap == null){
                            adap=new shiftAdapter(dataShift, activity_shift.this);
                            listShift.setAdapter(adap);
                        }else{
                            adap.updateList(dataShift);
                        }
                        // Stops the swipe spinner. After a refresh from onResume no spinner is
                        // showing, and this call has no effect.
                        refreshLayout.setRefreshing(false);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                requestQueue.stop();
                refreshLayout.setRefreshing(false);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity_shift.this);
                builder.setMessage("Gagal terhubung ke server. Silahkan cek apakah internet sudah berjalan dengan baik.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                final AlertDialog alert = builder.create();
                alert.setTitle("Network Error");
                // A failed refresh stops the swipe spinner and shows the same network dialog as
                // the first load, with no progress bar to hide.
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
        // Skipped until the first load has succeeded. After that, each return to this screen
        // reloads the list.
        if(init)refresh();
    }
}
