/*
 * Shows the status and id_order extras of a finished payment. The back arrow, the login button and
 * the system back key all go through onBackPressed. That override starts login_activity in a
 * cleared task and finishes this screen, so none of the payment screens behind it can be returned
 * to.
 */
package com.dalvemex.absen_hrd;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * The outcome of a payment (extras status and id_order), opened by espay_payment; it leads back
 * to the login screen.
 */
public class result_payment extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_payment);
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.abs_layout);
        AppCompatTextView textviewTitle = findViewById(R.id.tvTitle);
        textviewTitle.setText("Status Pembayaran");
        // Both buttons share one listener that calls onBackPressed, so they act exactly like the
        // system back key.
        View.OnClickListener toLogin = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        };
        ImageView back = findViewById(R.id.backAction);
        back.setOnClickListener(toLogin);
        Button loginBtn = findViewById(R.id.loginBtn);
        loginBtn.setOnClickListener(toLogin);

        ((TextView) findViewById(R.id.statusTxt)).setText("Status: " + getIntent().getStringExtra("status"));
        ((TextView) findViewById(R.id.orderTxt)).setText("Order ID: " + getIntent().getStringExtra("id_order"));
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, login_activity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the task before
        // login_activity starts, so pressing back on the login screen leaves the app instead of
        // reaching the payment flow.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
