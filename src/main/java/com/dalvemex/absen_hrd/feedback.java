/*
 * Shows a feedback form with name, email and message fields and posts them to the server's
 * save_feedback endpoint. onCreate sets up a custom action bar with a title and a back button, and
 * hides the keyboard when the background layout is touched. The send button goes on to
 * sendFeedback only when all three fields are non-empty. sendFeedback builds a one-off Volley
 * queue for a single form POST and covers it with a progress dialog. The screen closes only when
 * the reply's error field is no; every other outcome shows a toast and leaves the form filled in.
 */
package com.dalvemex.absen_hrd;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dalvemex.absen_hrd.library.BaseRoute;
import com.dalvemex.absen_hrd.library.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class feedback extends AppCompatActivity {
    BaseRoute route;
    SecurePreferences session;
    EditText email,nama,feedbackText;
    Button send;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        ActionBar mActionBar = getSupportActionBar();
        // With only DISPLAY_SHOW_CUSTOM set, the default title is replaced by the custom view set
        // next. The theme must supply an action bar, because getSupportActionBar returns null
        // otherwise and this call would throw.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        mActionBar.setCustomView(R.layout.abs_layout);
        AppCompatTextView textviewTitle = findViewById(R.id.tvTitle);

        textviewTitle.setText("Feedback");
        ImageView back = findViewById(R.id.backAction);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                feedback.this.finish();
            }
        });


        RelativeLayout parentLayout = (RelativeLayout) findViewById(R.id.parent_layout);
        // Hides the keyboard when the user touches outside the inputs. Returning false leaves the
        // event to the layout's own handling, so nothing is consumed here.
        parentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(v);
                return false;
            }
        });

        session = new SecurePreferences(this, "user-session", "Mfs!@#$", true);
        route = new BaseRoute();


        email = findViewById(R.id.emailFeed);
        nama = findViewById(R.id.namaFeed);
        feedbackText = findViewById(R.id.feedBack);
        send = findViewById(R.id.sendBtn);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check compares against the empty string only. A field holding just spaces
                // counts as filled and is sent as is.
                if(email.getText().toString().equals("") || nama.getText().toString().equals("") || feedbackText.getText().toString().equals("")){
                    Toast.makeText(feedback.this, "Mohon isi semua field!", Toast.LENGTH_SHORT).show();
                }else {
                    sendFeedback();
                }
            }
        });


    }

    private void sendFeedback(){
        // The four-argument show makes an indeterminate dialog that cannot be cancelled by the
        // user. It stays up until one of the two listeners below dismisses it.
        final ProgressDialog sendCheck = ProgressDialog.show(this, "", "Connecting", true);

        String url = route.getURL()+"rest_adv/save_feedback";
        // A new queue is made for each send and stopped inside whichever listener runs, so it does
        // not outlive this one request.
        final RequestQueue queue = Volley.newRequestQueue(feedback.this);

        StringRequest requestData = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        queue.stop();
                        try {
                            Log.d("Error", response);
                            JSONObject result = new JSONObject(response);
                            // The server signals success with "error" equal to "no". A missing key
                            // throws JSONException, which is caught and told, and the dialog is
                            // still dismissed below.
                            if (result.getString("error").equals("no")) {
                                Toast.makeText(feedback.this, "Sukses", Toast.LENGTH_SHORT).show();
                                feedback.this.finish();
                            } else {
                                Toast.makeText(feedback.this, result.getString("error_detail"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(feedback.this, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show();
                        }
                        // After finish() on success the activity is finishing but not yet
                        // destroyed, so the dialog is still dismissed. The check only skips the
                        // dismiss once the window is gone.
                        if(!feedback.this.isDestroyed()){
                            sendCheck.dismiss();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        queue.stop();
                        // Concatenating with an empty string gives the text null when the error
                        // has no message, rather than passing null to makeText.
                        Toast.makeText(feedback.this, "" + volleyError.getMessage(), Toast.LENGTH_SHORT).show();
                        if(!feedback.this.isDestroyed()){
                            sendCheck.dismiss();
                        }
                    }
                }){
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<String, String>();
                params.put("name",nama.getText().toString());
                params.put("email",email.getText().toString());
                params.put("feedback",feedbackText.getText().toString());
                return params;
            }
        };
        queue.add(requestData);
    }


    /**
     * Asks the input method service to hide the soft keyboard for the window holding the given
     * view. HIDE_NOT_ALWAYS leaves it showing if it was opened with SHOW_FORCED.
     */
    protected void hideKeyboard(View view) {
        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
