/*
 * Loads one picture with Glide into fotoView. The URL is the server base URL, then filesupload/,
 * then the "foto" extra. While loading it shows the progress_animation placeholder; if the load
 * fails it shows no_image.
 */
package com.dalvemex.absen_hrd;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dalvemex.absen_hrd.library.BaseRoute;

/**
 * Shows one picture full size; the "foto" extra is its path below filesupload/.
 */
public class view_foto extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_foto);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.abs_layout);
        AppCompatTextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("Lihat Foto");
        ImageView backAction = findViewById(R.id.backAction);
        backAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The options are applied through setDefaultRequestOptions, so they hold for loads made by
        // this RequestManager; the placeholder and error drawables come from them.
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.placeholder(R.drawable.progress_animation);
        requestOptions.error(R.drawable.no_image);
        Glide.with(this)
                .setDefaultRequestOptions(requestOptions)
                .load(new BaseRoute().getURL() + "filesupload/" + getIntent().getStringExtra("foto"))
                .into((ImageView) findViewById(R.id.fotoView));
    }
}
