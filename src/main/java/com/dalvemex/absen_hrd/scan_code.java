/*
 * Opens the camera in a DecoratedBarcodeView set to decode a single code, then sends the decoded
 * text to rest_adv/cek_kode. The camera runs only while the screen is resumed and the CAMERA
 * permission is granted. Without the permission it is requested, and a refusal closes the screen.
 * When the server answers with error "no", daftar_activity opens with the code, the returned
 * company name and tipe "lama"; any other answer shows the server's error_detail as a toast. The
 * screen finishes after every server response and after the OK of a network-error alert, so
 * another scan means opening it again.
 */
package com.dalvemex.absen_hrd;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.dalvemex.absen_hrd.library.BaseRoute;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scans the company's QR code with the camera, then checks the scanned code as login_activity
 * checks a typed one.
 */
public class scan_code extends AppCompatActivity {
    BaseRoute route;
    DecoratedBarcodeView barcodeView;
    /**
     * The callback is created with the activity, but it only reads barcodeView when a result
     * arrives, and onCreate has assigned the view by then.
     */
    BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // The camera is paused before the network check starts, so no further frames are
            // decoded while the answer is awaited.
            barcodeView.pause();
            cekcode(result.getText());
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_code);
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.abs_layout);
        AppCompatTextView textviewTitle = findViewById(R.id.tvTitle);
        textviewTitle.setText("Scan QR Code");
        ImageView back = findViewById(R.id.backAction);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scan_code.this.finish();
            }
        });

        route = new BaseRoute();
        barcodeView = findViewById(R.id.barcodeView);
        barcodeView.setStatusText("Arahkan kamera ke QR Code perusahaan");
        // decodeSingle passes only the first successful decode to the callback and then stops
        // decoding.
        barcodeView.decodeSingle(callback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs again after the permission dialog closes, so a grant made there starts the
        // camera on that later onResume.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            barcodeView.resume();
        } else {
            // The request code 1 is not checked in onRequestPermissionsResult, which handles any
            // result as the camera request.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, which comes from an interrupted request, is treated the same as a
        // denial and closes the screen.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Izin kamera diperlukan untuk scan QR Code", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released whenever the screen leaves the foreground, and onResume restarts
        // it.
        barcodeView.pause();
    }

    private void cekcode(final String code) {
        final ProgressDialog loadCheck = ProgressDialog.show(this, "", "Loading", true);
        String url = route.getURL() + "rest_adv/cek_kode";
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        // Uri.encode percent-escapes the scanned text, so characters such as &, # or spaces in a
        // QR code stay inside the kode parameter.
        queue.add(new JsonObjectRequest(Request.Method.GET, url + "?kode=" + Uri.encode(code), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!isFinishing()) {
                            loadCheck.dismiss();
                        }
                        try {
                            // Only an exact "no" counts as success. A missing error or
                            // nama_perusahaan key throws JSONException, which is only printed, and
                            // the screen then finishes without a message.
                            if (response.getString("error").equals("no")) {
                                Intent intent = new Intent(scan_code.this, daftar_activity.class);
                                intent.putExtra("kode", code);
                                intent.putExtra("nama", response.getString("nama_perusahaan"));
                                intent.putExtra("tipe", "lama");
                                startActivity(intent);
                            } else {
                                Toast.makeText(getApplicationContext(), response.getString("error_detail"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // This runs after every response, after daftar_activity has been started
                        // on success, so pressing back there skips this scanner.
                        finish();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Concatenating with an empty string turns a null message into the text
                        // "null" instead of passing null to Log.d.
                        Log.d("Error", "" + error.getMessage());
                        AlertDialog.Builder builder = new AlertDialog.Builder(scan_code.this);
                        builder.setMessage("Gagal terhubung ke server")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // OK closes the scanner as well as the alert, so a failed
                                        // check does not leave a paused camera on screen.
                                        finish();
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.setTitle("Network Error");
                        if (!isFinishing()) {
                            loadCheck.dismiss();
                            dialog.show();
                        }
                    }
                }));
    }
}
