/*
 * Shows the activity_contact_us layout under the custom action bar titled "Hubungi Kami". The back
 * image closes the activity, and the screen has no other behaviour.
 */
package com.dalvemex.absen_hrd;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * The contact texts (string resources contact_*).
 */
public class contact_us extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        // tvTitle and backAction belong to the abs_layout custom view, so they can be found only
        // after setCustomView.
        mActionBar.setCustomView(R.layout.abs_layout);
        AppCompatTextView textviewTitle = findViewById(R.id.tvTitle);
        textviewTitle.setText("Hubungi Kami");
        ImageView back = findViewById(R.id.backAction);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
