/*
 * A form that picks an optional image from any gallery app, downscales it on arrival and uploads
 * it with two text fields through VolleyMultipartRequest. The picked bitmap lives in the photo
 * field, shared between onActivityResult, which sets it, and getByteData, which JPEG-encodes it at
 * send time. Sending is allowed only when both trimmed texts are non-empty. A reply whose error
 * field is "no" closes the screen; any other reply leaves the form open for another try.
 */
package com.dalvemex.absen_hrd;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.dalvemex.absen_hrd.library.BaseRoute;
import com.dalvemex.absen_hrd.library.SecurePreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form for a new news item: title, content and an optional picture from the gallery, posted as a
 * multipart request. The screen closes once the server accepts it.
 */
public class add_news_activity extends AppCompatActivity {
    /**
     * Request code that onActivityResult matches to recognize the picker's answer.
     */
    static final int PICK_IMAGE = 1;
    SecurePreferences session;
    BaseRoute route;
    EditText judul, konten;
    ImageView gambar;
    /**
     * The most recently picked and scaled picture; it stays null until a pick succeeds, and
     * getByteData then sends no file.
     */
    Bitmap photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_news);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.abs_layout);
        AppCompatTextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("Tambah Berita");
        ((ImageView) findViewById(R.id.backAction)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        session = new SecurePreferences(this, "user-session", "Mfs!@#$", true);
        route = new BaseRoute();

        judul = findViewById(R.id.judulNews);
        konten = findViewById(R.id.kontenNews);
        gambar = findViewById(R.id.gambarNews);
        gambar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                startActivityForResult(pick, PICK_IMAGE);
            }
        });

        Button send = findViewById(R.id.sendBtn);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming rejects fields that hold only spaces as well as empty ones.
                if (judul.getText().toString().trim().equals("") || konten.getText().toString().trim().equals("")) {
                    Toast.makeText(add_news_activity.this, "Judul dan isi berita harus diisi!", Toast.LENGTH_SHORT).show();
                } else {
                    sendNews();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns a result other than RESULT_OK or no URI, and the current photo
        // is then kept.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                photo = BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()));
                // Large gallery pictures are scaled so the longer side is at most 1024 px.
                float scale = 1024f / Math.max(photo.getWidth(), photo.getHeight());
                // Only larger pictures shrink. For example, 4000x3000 gives scale 1024/4000 =
                // 0.256 and becomes 1024x768, while 800x600 gives 1.28 and is kept as is.
                if (scale < 1) {
                    photo = Bitmap.createScaledBitmap(photo, Math.round(photo.getWidth() * scale), Math.round(photo.getHeight() * scale), true);
                }
                gambar.setImageBitmap(photo);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public byte[] getFileDataFromDrawable(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // JPEG at quality 80; because it is called from getByteData, the bitmap is encoded again
        // each time a body is built.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    private void sendNews() {
        // Dismissed by both callbacks, but only while the activity is not finishing.
        final ProgressDialog sendCheck = ProgressDialog.show(this, "", "Sending", true);
        String url = route.getURL() + "rest_adv/add_news";

        VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST, url,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        // The dialog is closed before the reply is parsed, so a parse failure
                        // cannot leave it open.
                        if (!add_news_activity.this.isFinishing()) {
                            sendCheck.dismiss();
                        }
                        try {
                            // The bytes are decoded with the charset from the Content-Type header;
                            // Volley's parseCharset falls back to ISO-8859-1 when the header names
                            // none.
                            JSONObject result = new JSONObject(new String(response.data, HttpHeaderParser.parseCharset(response.headers)));
                            if (result.getString("error").equals("no")) {
                                Toast.makeText(add_news_activity.this, "Sukses", Toast.LENGTH_SHORT).show();
                                // Success closes the form; an error keeps it, with the text and
                                // picture intact.
                                finish();
                            } else {
                                Toast.makeText(add_news_activity.this, result.getString("error_detail"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException | UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Error", "" + error.getMessage());
                        AlertDialog.Builder builder = new AlertDialog.Builder(add_news_activity.this);
                        builder.setMessage("Gagal terhubung ke server. Silahkan cek apakah internet sudah berjalan dengan baik.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.setTitle("Network Error");
                        // The alert is shown only while the activity is alive; the error is logged
                        // either way.
                        if (!add_news_activity.this.isFinishing()) {
                            sendCheck.dismiss();
                            alert.show();
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // The text is read while the body is built, so what is sent is whatever the fields
                // hold at send time, along with both session ids.
                Map<String, String> params = new HashMap<>();
                params.put("id_perusahaan", session.getString("id_perusahaan"));
                params.put("id_account", session.getString("id"));
                params.put("title", judul.getText().toString());
                params.put("content", konten.getText().toString());
                return params;
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                if (photo != null) {
                    // The file name comes from the current millisecond count. With no picture
                    // chosen the map stays empty, so the body holds only text parts.
                    params.put("foto", new DataPart(System.currentTimeMillis() + ".jpg", getFileDataFromDrawable(photo)));
                }
                return params;
            }
        };
        // Like the profile upload: no timeout and no retry, so a slow upload is never posted twice.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // A fresh queue is created for this one upload.
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.add(request);
    }
}
