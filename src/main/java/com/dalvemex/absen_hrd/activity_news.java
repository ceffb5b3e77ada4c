/*
 * Shows the company's news list in a RecyclerView, fetched from the server as a JSON array with
 * Volley. onCreate sets up the custom action bar and the list, then waits 500 ms before sending a
 * GET request. The success handler creates the newsAdapter, installs the swipe-to-refresh listener
 * and sets cek. From then on, refresh() sends the same request again and hands the new array to
 * the existing adapter. refresh() runs on a swipe and from onResume, so items created on the add
 * screen appear when the user returns.
 */
package com.dalvemex.absen_hrd;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalvemex.absen_hrd.item.newsAdapter;
import com.dalvemex.absen_hrd.library.BaseRoute;
import com.dalvemex.absen_hrd.library.SecurePreferences;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;

public class activity_news extends AppCompatActivity {
    /**
     * Holds the last array the server returned. It is replaced on every successful load and passed
     * to the adapter.
     */
    JSONArray dataNews;
    SecurePreferences session;
    BaseRoute route;
    RecyclerView listNews;
    /**
     * Created only in the first load's success handler. refresh() calls updateList on it without a
     * null check, so it depends on that handler having run.
     */
    newsAdapter adap;
    SwipeRefreshLayout refreshLayout;
    /**
     * Status text for the list. A load that returns items clears it, and refresh() sets the
     * empty-list message when the array is empty.
     */
    TextView ind;
    /**
     * Set to true after the first successful load and never reset. The onResume that follows
     * onCreate sees false and does not send a second request while the delayed first one is still
     * pending.
     */
    Boolean cek = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        ActionBar actionBar = getSupportActionBar();
        // Replaces the default title bar with the shared custom layout; the title text and back
        // arrow are looked up from that layout next.
        actionBar.setDisplayOptions(actionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.abs_layout);
        AppCompatTextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("Berita/Info");
        ImageView backAction = findViewById(R.id.backAction);
        backAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Session preferences opened under the name user-session. The id_perusahaan value read
        // from them is the only query parameter of both requests.
        session = new SecurePreferences(this, "user-session", "Mfs!@#$", true);
        route = new BaseRoute();
        FloatingActionButton addNews = (FloatingActionButton) findViewById(R.id.addBtn);
        addNews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the add screen. When the user comes back, onResume calls refresh, so the
                // list reloads without a manual swipe.
                Intent move = new Intent(activity_news.this, add_news_activity.class);
                startActivity(move);
            }
        });
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        ind = (TextView) findViewById(R.id.indicator);
        listNews = (RecyclerView) findViewById(R.id.listNews);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity_news.this);
        listNews.setLayoutManager(mLayoutManager);
        listNews.setItemAnimator(new DefaultItemAnimator());

        //load news using volley
        final ProgressBar loadNews = (ProgressBar) findViewById(R.id.loadNews);
        final String url = route.getURL() + "rest_adv/all_news";
        // Posts the first request 500 ms later on the main thread's looper, and onCreate returns
        // at once. The progress bar stays visible until one of the callbacks hides it.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // A new queue is created for each load. Each callback stops the queue once its
                // single request has been answered.
                final RequestQueue requestQueue = Volley.newRequestQueue(activity_news.this);
                // The id is appended as is; for example, an id of 7 gives
                // .../rest_adv/all_news?id_perusahaan=7.
                JsonArrayRequest jArr = new JsonArrayRequest(Request.Method.GET,url + "?id_perusahaan="+session.getString("id_perusahaan"),
                        null,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                requestQueue.stop();
                                dataNews = response;
                                adap = new newsAdapter(dataNews, activity_news.this);
                                listNews.setAdapter(adap);
                                // The swipe listener is installed only here, so swiping does
                                // nothing before the first success. This also means refresh()
                                // never runs with adap still null.
                                refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                                    @Override
                                    public void onRefresh() {
                                        refresh();
                                    }
                                });

                                // An empty array leaves ind's current text unchanged; only
                                // refresh() writes the empty-list message.
                                if(response.length() > 0){
                                    ind.setText("");
                                }
                                cek = true;
                                // The response can arrive after the user has left, so the view is
                                // changed only while the activity is not finishing.
                                if(!isFinishing()){
                                    loadNews.setVisibility(View.INVISIBLE);
                                }
                            }


                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        requestQueue.stop();
                        // OK only dismisses the dialog and no retry is offered. cek stays false
                        // and no swipe listener exists, so the list stays empty until the screen
                        // is opened again.
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity_news.this);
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
                            loadNews.setVisibility(View.INVISIBLE);
                            alert.show();
                        }
                    }
                }) {
                    @Override
                    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                        try {
                            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                            Log.d("Hasil", json);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        return super.parseNetworkResponse(response);
                    }
                };
                requestQueue.add(jArr);
            }
        }, 500);
    }

    @Override
    public void onResume() {
        super.onResume();  // Always call the superclass method first

        // Runs only after a successful first load. This covers returning from the add screen as
        // well as any later resume.
        if(cek) refresh();
    }

    /**
     * Repeats the first load's request after the same 500 ms delay. It requires adap to be set,
     * which its two callers guarantee.
     */
    private void refresh(){
        final String url = route.getURL() + "rest_adv/all_news";
        new Handler().postDelayed(new Runnable() {
            public void run() {
                final RequestQueue requestQueue = Volley.newRequestQueue(activity_news.this);
                JsonArrayRequest jArr = new JsonArrayRequest(Request.Method.GET,url + "?id_perusahaan="+session.getString("id_perusahaan"),
                        null,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                requestQueue.stop();
                                dataNews = response;
                                // Gives the new array to the existing adapter instead of building
                                // a new one, as the first load does.
                                adap.updateList(dataNews);
                                // Stops the swipe spinner. When the refresh came from onResume no
                                // spinner is showing, and this call changes nothing.
                                refreshLayout.setRefreshing(false);
                                if(response.length() > 0){
                                    ind.setText("");
                                }else{
                                    // Unlike the first load, an empty result writes the empty-list
                                    // text, so ind always matches the latest response.
                                    ind.setText("Tidak ada berita");
                                }
                            }

                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        requestQueue.stop();
                        // Appending an empty string keeps the log argument a non-null String even
                        // when the error has no message.
                        Log.d("Error", error.getMessage() + "");
                        refreshLayout.setRefreshing(false);
                        // A failed refresh shows a short toast instead of the first load's dialog
                        // and keeps the previous list on screen.
                        Toast.makeText(activity_news.this, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show();
                    }
                }) {
                    @Override
                    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                        try {
                            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                            Log.d("Hasil", json);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        return super.parseNetworkResponse(response);
                    }
                };
                requestQueue.add(jArr);
            }
        }, 500);
    }
}
