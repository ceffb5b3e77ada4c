/*
 * Profile and settings screen for the logged-in HR account, filled from the shared session store.
 * It shows the account name, company name and profile thumbnail, and turns each text row into a
 * menu entry that opens one activity. The change-photo icon starts the cropper; onActivityResult
 * scales the crop to 200 by 200, shows it, and calls changefoto. changefoto uploads the photo as
 * multipart and stores the file name the server returns under foto. Logout asks for confirmation,
 * calls the server, and only when the reply's error field is no does it clear the session and
 * restart at the login screen in a fresh task.
 */
package com.dalvemex.absen_hrd;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.makeramen.roundedimageview.RoundedImageView;
import com.dalvemex.absen_hrd.library.BaseRoute;
import com.dalvemex.absen_hrd.library.SecurePreferences;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class hrd_info extends AppCompatActivity {
    /**
     * Glide options built once in onCreate and set as the defaults before the thumbnail load.
     */
    RequestOptions requestOptions;
    RoundedImageView profile;
    SecurePreferences session;
    BaseRoute route;
    /**
     * Uri of the last successful crop, set in onActivityResult.
     */
    Uri uri;
    /**
     * The 200 by 200 bitmap from the last crop. The upload body reads it lazily in getByteData, so
     * it must be set before changefoto runs.
     */
    Bitmap photo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hrd_info);

        ImageView back = findViewById(R.id.backAction);


        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hrd_info.this.finish();
            }
        });

        //FUNGSI PERLOADING IMAGE

        requestOptions = new RequestOptions();
        // Both the disk and memory caches are off, so every load fetches the thumbnail from the
        // server again. The placeholder animation shows while loading, and default_profile shows
        // if the load fails.
        requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE);
        requestOptions.skipMemoryCache(true);
        requestOptions.placeholder(R.drawable.progress_animation);
        requestOptions.error(R.drawable.default_profile);


        // getURL() is the prefix joined to every endpoint and image path used on this screen.
        route = new BaseRoute();
        // Opened with the same file name and key as in login_activity, so this screen reads what
        // login wrote.
        session = new SecurePreferences(this, "user-session", "Mfs!@#$", true);

        TextView nama = findViewById(R.id.namaHrd);
        nama.setText(session.getString("nama"));

        TextView namaPT = findViewById(R.id.namaPT);
        namaPT.setText(session.getString("nama_perusahaan"));

        profile = (RoundedImageView)findViewById(R.id.profile);
        profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A stored value equal to the text null counts as no photo, the same as a missing
                // key. In that case a tap does nothing.
                if(session.containsKey("foto") && !session.getString("foto").equals("null")){
                    //untuk prienview foto
                    Intent viewFoto = new Intent(hrd_info.this, view_foto.class);
                    // The preview gets the foto_profile path, while the thumbnail below loads from
                    // foto_profile/thumb with the same file name.
                    viewFoto.putExtra("foto","foto_profile/"+session.getString("foto"));
                    startActivity(viewFoto);
                }

            }
        });

        // Uses the same test as the click handler. With no photo, Glide is never called and the
        // view keeps the image from its layout; otherwise the thumb version loads with the options
        // set above.
        if(session.containsKey("foto") && !session.getString("foto").equals("null")){
            Glide.with(this)
                    .setDefaultRequestOptions(requestOptions)
                    .load(route.getURL()+"filesupload/foto_profile/thumb/"+session.getString("foto"))
                    .into(profile);
        }

        ImageView changePhotoBtn = (ImageView)findViewById(R.id.changePhotoButton);
        changePhotoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launches the cropper locked to a 1:1 ratio. Its result comes back to
                // onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                CropImage.activity()
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .setAspectRatio(1,1)
                        .start(hrd_info.this);
            }
        });

        TextView changeTxtBtn = (TextView) findViewById(R.id.changeTxtBtn);
        changeTxtBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every menu row below repeats this listener. ACTION_DOWN multiplies the row's
                // background by lightGray and ACTION_UP clears the filter, with invalidate forcing
                // a redraw each time.
                final int overlay = ResourcesCompat.getColor(getResources(), R.color.lightGray, null);
                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        v.getBackground().setColorFilter(overlay, PorterDuff.Mode.MULTIPLY);
                        v.invalidate();
                        break;

                    case MotionEvent.ACTION_UP:
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }
                // Returning false leaves the event unconsumed, so the view's own handling still
                // runs and the click listener below fires on release.
                return false;
            }
        });

        changeTxtBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of these click listeners only starts the named activity. No result is
                // expected, so this screen stays underneath in the back stack.
                Intent changeTxt = new Intent(hrd_info.this, changepass_hrd.class);
                startActivity(changeTxt);
            }
        });

        TextView changeInfoBtn = (TextView) findViewById(R.id.changeInfoBtn);
        changeInfoBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int overlay = ResourcesCompat.getColor(getResources(), R.color.lightGray, null);
                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        v.getBackground().setColorFilter(overlay, PorterDuff.Mode.MULTIPLY);
                        v.invalidate();
                        break;

                    case MotionEvent.ACTION_UP:
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }
                return false;
            }
        });

        changeInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent changeInfo = new Intent(hrd_info.this, editinfo_hrd.class);
                startActivity(changeInfo);
            }
        });

        TextView changeDetailInfoBtn = (TextView) findViewById(R.id.changeDetailInfoBtn);
        changeDetailInfoBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int overlay = ResourcesCompat.getColor(getResources(), R.color.lightGray, null);
                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        v.getBackground().setColorFilter(overlay, PorterDuff.Mode.MULTIPLY);
                        v.invalidate();
                        break;

                    case MotionEvent.ACTION_UP:
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }
                return false;
            }
        });

        changeDetailInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent changeDetailInfo = new Intent(hrd_info.this, edit_infohrd_detail.class);
                startActivity(changeDetailInfo);
            }
        });

        TextView changePTBtn = (TextView) findViewById(R.id.changePTBtn);
        changePTBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int overlay = ResourcesCompat.getColor(getResources(), R.color.lightGray, null);
                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        v.getBackground().setColorFilter(overlay, PorterDuff.Mode.MULTIPLY);
                        v.invalidate();
                        break;

                    case MotionEvent.ACTION_UP:
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }
                return false;
            }
        });

        changePTBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent changePT = new Intent(hrd_info.this, editptinfo_hrd.class);
                startActivity(changePT);
            }
        });


        TextView viewQrBtn = (TextView) findViewById(R.id.viewQR);
        viewQrBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int overlay = ResourcesCompat.getColor(getResources(), R.color.lightGray, null);
                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        v.getBackground().setColorFilter(overlay, PorterDuff.Mode.MULTIPLY);
                        v.invalidate();
                        break;

                    case MotionEvent.ACTION_UP:
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }
                return false;
            }
        });

        viewQrBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent viewQR = new Intent(hrd_info.this, qrview.class);
                // The QR screen gets the session's kode value under the extra kode.
                viewQR.putExtra("kode", session.getString("kode"));
                startActivity(viewQR);
            }
        });

        TextView bugReportBtn = (TextView) findViewById(R.id.bugReport);
        bugReportBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int overlay = ResourcesCompat.getColor(getResources(), R.color.lightGray, null);
                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        v.getBackground().setColorFilter(overlay, PorterDuff.Mode.MULTIPLY);
                        v.invalidate();
                        break;

                    case MotionEvent.ACTION_UP:
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }
                return false;
            }
        });

        bugReportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent bugReport = new Intent(hrd_info.this, bug_report.class);
                startActivity(bugReport);
            }
        });

        TextView feedbackBtn = (TextView) findViewById(R.id.feedbackReport);
        feedbackBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int overlay = ResourcesCompat.getColor(getResources(), R.color.lightGray, null);
                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        v.getBackground().setColorFilter(overlay, PorterDuff.Mode.MULTIPLY);
                        v.invalidate();
                        break;

                    case MotionEvent.ACTION_UP:
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }
                return false;
            }
        });

        feedbackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent feedback = new Intent(hrd_info.this, feedback.class);
                startActivity(feedback);
            }
        });

        TextView payMethodBtn = (TextView) findViewById(R.id.payMethod);
        payMethodBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int overlay = ResourcesCompat.getColor(getResources(), R.color.lightGray, null);
                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        v.getBackground().setColorFilter(overlay, PorterDuff.Mode.MULTIPLY);
                        v.invalidate();
                        break;

                    case MotionEvent.ACTION_UP:
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }
                return false;
            }
        });


        payMethodBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent payMethod = new Intent(hrd_info.this, pay_method.class);
                startActivity(payMethod);
            }
        });

        TextView contactUsBtn = (TextView) findViewById(R.id.contactUs);
        contactUsBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int overlay = ResourcesCompat.getColor(getResources(), R.color.lightGray, null);
                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        v.getBackground().setColorFilter(overlay, PorterDuff.Mode.MULTIPLY);
                        v.invalidate();
                        break;

                    case MotionEvent.ACTION_UP:
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }
                return false;
            }
        });

        contactUsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent contactUs = new Intent(hrd_info.this, contact_us.class);
                startActivity(contactUs);
            }
        });

        TextView logoutBtn = (TextView) findViewById(R.id.logoutBtn);
        logoutBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int overlay = ResourcesCompat.getColor(getResources(), R.color.lightGray, null);
                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        v.getBackground().setColorFilter(overlay, PorterDuff.Mode.MULTIPLY);
                        v.invalidate();
                        break;

                    case MotionEvent.ACTION_UP:
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }
                return false;
            }
        });

        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only Ya calls logout; Tidak just closes the dialog and leaves the session
                // untouched.
                AlertDialog.Builder builder = new AlertDialog.Builder(hrd_info.this);
                builder.setMessage("Apakah anda yakin ingin Log Out?")
                        .setPositiveButton("Ya", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                logout();
                            }
                        })
                        .setNegativeButton("Tidak", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        });
                // Create the AlertDialog object
                AlertDialog exitDialogPop = builder.create();
                exitDialogPop.setTitle("Exit");
                exitDialogPop.show();
            }
        });

    }


    /**
     * Sends a GET to rest_hrd/logout with the account id from the session as the id query
     * parameter. The local session is changed only after the server replies with error equal to
     * no.
     */
    private void logout(){
        // Non-cancellable dialog, dismissed in both callbacks unless the activity is already
        // destroyed.
        final ProgressDialog loadCheck = ProgressDialog.show(this, "", "Loading", true);

        String checkLogout = route.getURL()+"rest_hrd/logout";

        // The queue is built on the application context and stopped in whichever listener runs,
        // after its single request.
        final RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.GET, checkLogout+"?id="+session.getString("id"), null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        queue.stop();
                        try {
                            if (response.getString("error").equals("no")) {
                                // The session is cleared before the login screen starts, so it
                                // finds no stored account.
                                session.clear();
                                Intent login = new Intent(hrd_info.this, login_activity.class);
                                // NEW_TASK together with CLEAR_TASK removes every activity already
                                // in the task. Pressing back from login therefore cannot return to
                                // this screen or any earlier one.
                                login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                hrd_info.this.startActivity(login);
                                hrd_info.this.finish();
                            } else {
                                // A failure reported by the server keeps the session and leaves
                                // the user here, showing error_detail.
                                Toast.makeText(hrd_info.this,  "" +response.getString("error_detail"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A reply without the error key ends here. No toast is shown; only the
                            // dialog below is dismissed.
                            e.printStackTrace();
                        }
                        // On success finish() has already run, but the activity is not yet
                        // destroyed, so the dialog is still dismissed.
                        if(!hrd_info.this.isDestroyed()){
                            loadCheck.dismiss();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                        // Network errors are only logged, so the user sees the dialog close with
                        // no message.
                        Log.d("Error", "" +error.getMessage());
                        if(!hrd_info.this.isDestroyed()){
                            loadCheck.dismiss();
                        }
                    }
                });
        queue.add(jsonObjectRequest);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Only the cropper's request code is handled; results for any other code are ignored.
        if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if(resultCode == RESULT_OK){
                uri = result.getUri();
                try {
                    // Decodes the whole cropped image from its uri. An IOException skips the
                    // scaling, the display and the upload alike.
                    photo = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);

                    // The output is always 200 by 200. Since the crop was forced to 1:1, this
                    // scaling does not distort the picture.
                    photo = Bitmap.createScaledBitmap(photo, 200, 200, true);

                    profile.setImageBitmap(photo);
                    // The new image is shown before the upload answers. If the upload fails, the
                    // view keeps the new picture while the session still holds the old file name.
                    changefoto();

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }else if(resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE){
                Exception error = result.getError();
            }
        }
    }

    /**
     * PNG is lossless, so Bitmap.compress ignores the quality value of 30. The returned array is
     * the complete encoded image.
     */
    public byte[] getFileDataFromDrawable(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 30, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Posts photo to rest_adv/upload_profile as multipart, with the account id and the previously
     * stored photo name as text parts. On success it saves the file name from the reply under
     * foto, so the next time this screen is built the thumbnail and preview point at the new file.
     */
    public void changefoto(){
        final ProgressDialog uploadCheck = ProgressDialog.show(this, "", "Sending", true);

        String urlUpload = route.getURL()+"rest_adv/upload_profile";

        VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, urlUpload,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        // The dialog is dismissed before the body is parsed, so it closes even
                        // when parsing fails. This check uses isFinishing, whereas logout uses
                        // isDestroyed.
                        if(!hrd_info.this.isFinishing()){
                            uploadCheck.dismiss();
                        }
                        String resultResponse = null;
                        try {
                            // Decodes the raw bytes using the charset named in the response
                            // headers.
                            resultResponse = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // parse success output

                        try {
                            JSONObject result = new JSONObject(resultResponse);
                            if (result.getString("error").equals("no")) {
                                // The stored name is the one the server returned, not the
                                // timestamp name sent in the upload.
                                session.put("foto", result.getString("foto"));
                                Toast.makeText(hrd_info.this, "Sukses", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(hrd_info.this, "" + result.getString("error_detail"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Toast.makeText(hrd_info.this, ""+volleyError.getMessage(), Toast.LENGTH_SHORT).show();
                        if(!hrd_info.this.isFinishing()){
                            uploadCheck.dismiss();
                        }
                    }
                }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("id_account", session.getString("id"));
                // Sends the name stored before this upload, which can be the text null when no
                // photo was set yet.
                params.put("nama_foto", session.getString("foto"));
                return params;
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                // upload the scaled photo as a PNG named after the current time
                long imagename = System.currentTimeMillis();
                params.put("foto", new DataPart(imagename + ".png", getFileDataFromDrawable(photo)));

                return params;
            }
        };
        // The first argument is the initial timeout in milliseconds and the second the number of
        // retries. The upload is therefore tried once, and the backoff multiplier never comes into
        // play.
        volleyMultipartRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        // A new queue is made for this upload on the activity context.
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.add(volleyMultipartRequest);
    }
}
