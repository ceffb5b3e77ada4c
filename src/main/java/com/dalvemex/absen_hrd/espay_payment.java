/*
 * Shows the payment gateway's order page in a WebView for one order. The page address is built
 * from the intent's id_order, total, bank_code and product_code extras, plus a callback address on
 * the app's own server. The toolbar back arrow, the system back button and the page navigating to
 * that callback address all open result_payment with the same extras plus status "pending",
 * clearing the task. Swipe-to-refresh reloads the same page, and the spinner stops when any page
 * finishes loading.
 */
package com.dalvemex.absen_hrd;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalvemex.absen_hrd.library.BaseRoute;

public class espay_payment extends AppCompatActivity {
    WebView payView;
    BaseRoute route;
    SwipeRefreshLayout refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_espay_payment);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.abs_layout);
        AppCompatTextView t = findViewById(R.id.tvTitle);
        t.setText("Payment");
        ImageView back = findViewById(R.id.backAction);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // NEW_TASK with CLEAR_TASK removes this screen and everything beneath it, so back
                // from the result screen cannot return to the payment page.
                Intent i = new Intent(espay_payment.this, result_payment.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtras(getIntent().getExtras());
                i.putExtra("status", "pending");
                startActivity(i);
            }
        });

        route = new BaseRoute();
        refreshLayout = findViewById(R.id.refreshLayout);
        payView = findViewById(R.id.payView);
        payView.getSettings().setLoadsImagesAutomatically(true);
        payView.getSettings().setJavaScriptEnabled(true);
        payView.getSettings().setDomStorageEnabled(true);
        // Logs the order address with the key replaced by asterisks.
        Log.d("Hasil", "https://kit.espay.id/index/order/?url=" + route.getURL() + "callback&key=***" + "&paymentId=" + getIntent().getStringExtra("id_order") + "&paymentAmount=" + getIntent().getIntExtra("total", 0) + "&signature=&commCode=" + getString(R.string.comm_code) + "&bankCode=" + getIntent().getStringExtra("bank_code") + "&productCode=" + getIntent().getStringExtra("product_code"));
        payView.getSettings().setSupportZoom(true);
        payView.getSettings().setBuiltInZoomControls(true);
        payView.getSettings().setDisplayZoomControls(false);
        payView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        payView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Only an exact match triggers the hand-off. The callback address with a query
                // string or trailing slash loads normally in the WebView.
                if (url.equals(route.getURL() + "callback")) {
                    Intent i = new Intent(espay_payment.this, result_payment.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.putExtras(getIntent().getExtras());
                    i.putExtra("status", "pending");
                    startActivity(i);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                refreshLayout.setRefreshing(false);
            }
        });

        // "total" is read as a string extra and parsed, so it must be a plain integer or
        // NumberFormatException is thrown. The signature parameter is sent empty.
        payView.loadUrl("https://kit.espay.id/index/order/?url=" + route.getURL() + "callback&key=" + getString(R.string.espay_api) + "&paymentId=" + getIntent().getStringExtra("id_order") + "&paymentAmount=" + Integer.parseInt(getIntent().getStringExtra("total")) + "&signature=&commCode=" + getString(R.string.comm_code) + "&bankCode=" + getIntent().getStringExtra("bank_code") + "&productCode=" + getIntent().getStringExtra("product_code"));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads the identical order address rather than calling reload(), so a refresh
                // after the page has navigated elsewhere returns to the order page.
                payView.loadUrl("https://kit.espay.id/index/order/?url=" + route.getURL() + "callback&key=" + getString(R.string.espay_api) + "&paymentId=" + getIntent().getStringExtra("id_order") + "&paymentAmount=" + Integer.parseInt(getIntent().getStringExtra("total")) + "&signature=&commCode=" + getString(R.string.comm_code) + "&bankCode=" + getIntent().getStringExtra("bank_code") + "&productCode=" + getIntent().getStringExtra("product_code"));
            }
        });
        // The first load is not started by a swipe, so the spinner is turned on by hand and
        // stopped by onPageFinished.
        refreshLayout.setRefreshing(true);
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent(this, result_payment.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtras(getIntent().getExtras());
        i.putExtra("status", "pending");
        startActivity(i);
    }
}
