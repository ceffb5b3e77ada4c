/*
 * Shows one news item using only the extras of the Intent that opened it; the only network use is
 * the picture load. Title, content, source and a joined date-time line are copied into text views.
 * If a picture name is given, Glide fetches it from the news upload folder under route.getURL().
 */
package com.dalvemex.absen_hrd;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.bumptech.glide.Glide;
import com.dalvemex.absen_hrd.library.BaseRoute;

public class detail_news extends AppCompatActivity {
    BaseRoute route;

    //TAMPILAN
    //==========================
    TextView judul, konten, datetime, user;
    ImageView gambar;
    //==========================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_news);

        //CUSTOM ACTIONBAR
        //=================================================
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.abs_layout);
        // Zero elevation removes the shadow under the bar so it blends with the content.
        actionBar.setElevation(0);

        AppCompatTextView title = (AppCompatTextView) findViewById(R.id.tvTitle);
        // The title is left empty, so the custom bar shows only the back button.
        title.setText("");

        ImageView imageView = (ImageView) findViewById(R.id.backAction);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        //=================================================

        //KONEKSI
        //===============================
        route = new BaseRoute();
        //===============================

        judul = (TextView) findViewById(R.id.judulNews);
        konten = (TextView) findViewById(R.id.kontenNews);
        gambar = (ImageView) findViewById(R.id.imgNews);
        datetime = (TextView) findViewById(R.id.datetime);
        user = (TextView) findViewById(R.id.source);

        judul.setText(getIntent().getStringExtra("title"));
        konten.setText(getIntent().getStringExtra("content"));
        // Joins the date and time extras with a comma and a space, so A and B show as A, B; a
        // missing extra shows as the text null.
        datetime.setText(getIntent().getStringExtra("date")+", "+getIntent().getStringExtra("time"));
        user.setText(getIntent().getStringExtra("source"));
        // The foto extra must be present. The text null marks an item without a picture, and then
        // the image view keeps its layout content.
        if (!getIntent().getStringExtra("foto").equals("null")){
            Glide.with(detail_news.this)
                .load(route.getURL() + "filesupload/news/" + getIntent().getStringExtra("foto"))
                .into(gambar);
        }
    }
}
