/*
 * Collects a name, an email and a description, checks that none is empty, and posts them as a
 * form. The reply is a JSON object: "error" equal to "no" closes the screen, while any other value
 * shows error_detail and keeps the form. A touch listener on the root layout hides the keyboard
 * whenever the user taps outside the fields.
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects a name, an email and a bug description and posts them to rest_adv/save_bug; closes
 * once the server reports success.
 */
public class bug_report extends AppCompatActivity {
    /**
     * Only the base URL is needed; unlike the other screens, this one reads nothing from the
     * session.
     */
    BaseRoute route;
    EditText email,nama,bugText;
    Button send;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bug_report);
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        mActionBar.setCustomView(R.layout.abs_layout);
        AppCompatTextView textviewTitle = findViewById(R.id.tvTitle);

        textviewTitle.setText("Laporkan Bug");
        ImageView back = findViewById(R.id.backAction);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                bug_report.this.finish();
            }
        });


        // Touches on the root layout hide the keyboard.
        RelativeLayout parentLayout = (RelativeLayout) findViewById(R.id.parent_layout);
        parentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(v);
                // Returning false leaves the touch unconsumed, so other touch handling still runs.
                return false;
            }
        });

        route = new BaseRoute();


        email = findViewById(R.id.emailBug);
        nama = findViewById(R.id.namaBug);
        bugText = findViewById(R.id.bugText);
        send = findViewById(R.id.sendBtn);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check compares the raw text without trimming, so any non-empty text, spaces
                // included, passes.
                if(email.getText().toString().equals("") || nama.getText().toString().equals("") || bugText.getText().toString().equals("")){
                    Toast.makeText(bug_report.this, "Mohon isi semua field!", Toast.LENGTH_SHORT).show();
                }else {
                    sendBug();
                }
            }
        });


    }

    private void sendBug(){
        // Both callbacks dismiss this dialog, but only while the activity is not finishing.
        final ProgressDialog sendCheck = ProgressDialog.show(this, "", "Connecting", true);

        String url = route.getURL()+"rest_adv/save_bug";
        RequestQueue queue = Volley.newRequestQueue(bug_report.this);

        StringRequest requestData = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            Log.d("Error", response);
                            JSONObject result = new JSONObject(response);
                            // A missing error or error_detail key throws JSONException; the catch
                            // only logs it, and the form stays open.
                            if (result.getString("error").equals("no")) {
                                Toast.makeText(bug_report.this, "Sukses", Toast.LENGTH_SHORT).show();
                                // The activity closes on success; the dismissal below is then
                                // skipped because isFinishing is already true.
                                bug_report.this.finish();
                            } else {
                                Toast.makeText(bug_report.this, result.getString("error_detail"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The dismissal comes after the try/catch, so a malformed reply still
                        // closes the progress dialog.
                        if(!bug_report.this.isFinishing()){
                            sendCheck.dismiss();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Concatenating with an empty string turns a null message into the text
                        // "null", so the toast always has something to show.
                        Toast.makeText(bug_report.this, "" + volleyError.getMessage(), Toast.LENGTH_SHORT).show();
                        if(!bug_report.this.isFinishing()){
                            sendCheck.dismiss();
                        }
                    }
                }){
            @Override
            protected Map<String, String> getParams() {
                // The three fields are read when Volley builds the body, so they carry the text
                // present at send time.
                Map<String,String> params = new HashMap<String, String>();
                params.put("name",nama.getText().toString());
                params.put("email",email.getText().toString());
                params.put("bug",bugText.getText().toString());
                return params;
            }
        };
        queue.add(requestData);
    }


    protected void hideKeyboard(View view) {
        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS hides the keyboard unless the user opened it explicitly; the token of
        // the touched view identifies the window.
        in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
