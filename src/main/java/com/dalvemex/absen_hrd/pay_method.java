/*
 * Fetches the payment methods from the server's rest_adv/payment_method endpoint when the screen
 * is created, and hands the JSON array as it arrives to methodAdapter for a vertical RecyclerView.
 * A blocking progress dialog covers the fetch, and both callbacks dismiss it. On failure no list
 * appears; a network-error alert is shown on the otherwise empty screen. The back arrow in the
 * custom action bar only finishes the activity.
 */
package com.dalvemex.absen_hrd;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.dalvemex.absen_hrd.item.methodAdapter;
import com.dalvemex.absen_hrd.library.BaseRoute;

import org.json.JSONArray;

/**
 * Lists the payment methods the subscription can be paid with.
 */
public class pay_method extends AppCompatActivity {
    /**
     * Supplies the server base URL, to which the endpoint path is appended directly with no
     * separator.
     */
    BaseRoute route;
    RecyclerView listMethod;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_method);
        ActionBar mActionBar = getSupportActionBar();
        // The custom view replaces the default title bar with abs_layout, and the tvTitle and
        // backAction lookups below depend on it, so it has to be set first.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.abs_layout);
        AppCompatTextView textviewTitle = findViewById(R.id.tvTitle);
        textviewTitle.setText("Metode Pembayaran");
        ImageView back = findViewById(R.id.backAction);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay_method.this.finish();
            }
        });

        route = new BaseRoute();
        listMethod = findViewById(R.id.methodList);
        // RecyclerView lays out nothing without a layout manager, so one is set before the adapter
        // arrives from the response.
        listMethod.setLayoutManager(new LinearLayoutManager(this));

        // The dialog is indeterminate and shown as the request is queued; each callback dismisses
        // it.
        final ProgressDialog loading = ProgressDialog.show(this, "", "Loading", true);
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        queue.add(new JsonArrayRequest(Request.Method.GET, route.getURL() + "rest_adv/payment_method", null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // A new adapter is built from the whole response each time; there is no
                        // paging or merging with earlier data.
                        listMethod.setAdapter(new methodAdapter(response, pay_method.this));
                        // If the user has already left with the back arrow, the isFinishing check
                        // keeps the callback from touching a dialog whose window is being torn
                        // down.
                        if (!isFinishing()) {
                            loading.dismiss();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The alert's OK button has no listener, so it only closes the alert and the
                // screen stays open with no list.
                AlertDialog.Builder builder = new AlertDialog.Builder(pay_method.this);
                builder.setMessage("Gagal terhubung ke server").setPositiveButton("OK", null);
                AlertDialog dialog = builder.create();
                dialog.setTitle("Network Error");
                if (!isFinishing()) {
                    loading.dismiss();
                    dialog.show();
                }
            }
        }));
    }
}
