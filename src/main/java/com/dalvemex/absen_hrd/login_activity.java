/*
 * Runs the HR login screen of an attendance app. It reads a device identifier and a Firebase
 * messaging token, then asks the server whether that identifier is registered and rebuilds the
 * form to match. A registered device sees a greeting and a password field, and its button calls
 * login(). login() posts the credentials and passes the reply to cekPayment(), which fills the
 * SecurePreferences session and picks the next screen. An unregistered device sees a "Daftar"
 * button that opens chained dialogs for a new registration or for joining with a company code
 * checked by cekcode(). The fields im, token, email, nama and cek carry state between the Volley
 * callbacks, so cekImei() must have set email and cek before login() or lupapassword() can send
 * useful data.
 */
package com.dalvemex.absen_hrd;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.dalvemex.absen_hrd.library.BaseRoute;
import com.dalvemex.absen_hrd.library.SecurePreferences;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity holding the login state; onCreate and the device-check reply in cekImei fill the
 * fields, and the request builders read them later.
 */
public class login_activity extends AppCompatActivity {
    /**
     * Password input; insertContent replaces it with a freshly inflated field, so login() reads
     * whichever EditText was assigned last.
     */
    EditText pass;
    Button loginBtn;
    /**
     * Session store that cekPayment fills with account fields after a successful login and cekImei
     * clears when the device is not registered.
     */
    SecurePreferences session;
    /**
     * Account email from the device-check reply; login() and lupapassword() post it, so it stays
     * null until cekImei has succeeded with a "yes".
     */
    public String email;
    TelephonyManager telephonyManager;
    /**
     * Device identifier set in onCreate and sent as the imei parameter of the device check, the
     * login and the reactivation requests.
     */
    public String im = "";
    String nama;
    /**
     * True only after the server reports this identifier as registered; it decides whether the
     * main button logs in or opens the registration dialog, and which form insertContent builds.
     */
    Boolean cek = false;
    BaseRoute route;
    EditText em;
    /**
     * Firebase instance token, set asynchronously by the success listener; it can still be null
     * when login runs, hence the null check there.
     */
    String token;
    /**
     * Without READ_PHONE_STATE the screen hands control to splash_activity and returns before any
     * view is wired, because the telephony identifier calls below need that permission. The device
     * check itself starts from onPostResume, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        telephonyManager = (TelephonyManager)  this.getSystemService(Context.TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(login_activity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            startActivity(new Intent(this, splash_activity.class));
            finish();
            return;
        }
        // The identifier source depends on API level: Android 10 and later use the ANDROID_ID
        // secure setting, 8 and 9 use getImei, and older releases use getDeviceId.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            im = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            Log.d("imei",im);
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            im = telephonyManager.getImei();
        } else {
            im = telephonyManager.getDeviceId();
        }

        // Only the success path stores the token, so a failed lookup leaves token null for the
        // rest of the activity's life.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        token = instanceIdResult.getToken();
                    }
                });

        // Route object supplies the base URL that every request below appends its endpoint path
        // to.
        route = new BaseRoute();
        session = new SecurePreferences(this, "user-session", "Mfs!@#$", true);
        RelativeLayout view = (RelativeLayout) findViewById(R.id.parent_layout);
        // Tapping the background hides the soft keyboard; returning false leaves the touch
        // unconsumed so normal handling still runs.
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(v);
                return false;
            }
        });
        pass = (EditText) findViewById(R.id.passTxt);
        TextView howTo = (TextView) findViewById(R.id.howto);
        // Opens the how-to document in whatever app handles ACTION_VIEW for that link.
        howTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("https://attendance-docs.example/download/mobile_absensi_advance.pdf");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            }
        });

        loginBtn = (Button) findViewById(R.id.loginButton);
        // The click result depends on cek, which cekImei sets: a registered device logs in, and
        // any other device gets the registration-type dialog.
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cek) {
                        login();

                } else {

                        View subView = LayoutInflater.from(login_activity.this)
                            .inflate(R.layout.daftar_dialog, null);
                    RadioGroup tipe = (RadioGroup) subView.findViewById(R.id.groupTipe);
                    AlertDialog.Builder builder = new AlertDialog.Builder(login_activity.this);
                    builder.setView(subView)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The first radio button in the group means a brand-new
                                // registration, passed as tipe "baru". Any other choice goes to
                                // tipeCode to join an existing company.
                                if (((RadioButton)tipe.getChildAt(0)).isChecked()) {
                                    Intent intent = new Intent(login_activity.this, daftar_activity.class);
                                    intent.putExtra("tipe", "baru");
                                    startActivity(intent);
                                } else {
                                    tipeCode();
                                }
                                dialog.dismiss();
                            }
                        });
                    AlertDialog dialog = builder.create();
                    dialog.setTitle("Daftar");
                    dialog.show();

                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Apakah anda yakin ingin keluar?")
                .setPositiveButton("Ya", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                })
                .setNegativeButton("Tidak", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.setTitle("Exit");
        dialog.show();
    }

    /**
     * Second registration dialog: the first radio choice starts scan_code to read the company
     * code, and any other choice opens codedialog to type it by hand.
     */
    private void tipeCode() {
        View subView = LayoutInflater.from(this)
                .inflate(R.layout.code_dialog, null);
        RadioGroup tipe = (RadioGroup) subView.findViewById(R.id.groupTipe);
        AlertDialog.Builder builder = new AlertDialog.Builder(login_activity.this);
        builder.setView(subView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (((RadioButton)tipe.getChildAt(0)).isChecked()) {
                            Intent intent = new Intent(login_activity.this, scan_code.class);
                            startActivity(intent);
                        } else {
                            codedialog();
                        }
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.setTitle("Daftar");
        dialog.show();
    }

    /**
     * Dialog for typing the company code. A non-empty entry is checked by cekcode, while an empty
     * one only shows an invalid-code toast and sends no request.
     */
    private void codedialog() {
        View subView = LayoutInflater.from(this)
                .inflate(R.layout.enter_code, null);
        EditText kode = (EditText) subView.findViewById(R.id.kode_unik);
        AlertDialog.Builder builder = new AlertDialog.Builder(login_activity.this);
        builder.setView(subView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (!kode.getText().toString().equals("")) {
                            cekcode(kode.getText().toString());
                            dialog.dismiss();
                        } else {
                            Toast.makeText(getApplicationContext(), "Kode tidak valid", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.setTitle("Kode Unik Perusahaan");
        dialog.show();
    }

    /**
     * Checks a company code with a GET to rest_adv/cek_kode, URL-encoding the code into the query.
     * When the reply's error is "no", it opens daftar_activity as tipe "lama" with the code and
     * the company name from nama_perusahaan; otherwise it toasts error_detail. The progress dialog
     * closes after any parsed reply, even one whose missing field only prints a JSONException.
     */
    private void cekcode(final String code) {
        final ProgressDialog loadCheck = ProgressDialog.show(this,"", "Loading",true);
        String url = route.getURL()+"rest_adv/cek_kode";
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        Log.d("Kode", code);
        queue.add(new JsonObjectRequest
                (Request.Method.GET, url+"?kode="+Uri.encode(code), null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    if (response.getString("error").equals("no")) {
                                        Intent intent = new Intent(login_activity.this, daftar_activity.class);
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
                                if(!isFinishing()) {
                                    loadCheck.dismiss();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure only logs its message; the user sees the progress
                        // dialog close with no toast.
                        Log.d("Error", ""+error.getMessage());
                        if(!isFinishing()) {
                            loadCheck.dismiss();
                        }
                    }
                }));

    }

    /**
     * Asks the server whether im is registered via GET rest_login/imei. If imei_exist is "yes", it
     * stores email and nama_depan and sets cek; any other value clears cek and the whole session.
     * Either way insertContent rebuilds the form. It runs from onPostResume, so it repeats each
     * time the screen returns to the foreground.
     */
    public void cekImei() {
        final ProgressDialog imeiCheck = ProgressDialog.show(this,"", "Connecting",true);
        String url = route.getURL()+"rest_login/imei";
        final RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        queue.add(new JsonObjectRequest(Request.Method.GET, url+"?imei="+im, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // This queue exists for this one request, so it is stopped as soon as any reply or
                // error arrives.
                queue.stop();
                try {
                    if (response.getString("imei_exist").equals("yes")) {
                        email = response.getString("email");
                        nama = response.getString("nama_depan");
                        cek = true;
                    } else {
                        cek = false;
                        session.clear();
                    }
                    if(!isFinishing()) {
                        imeiCheck.dismiss();
                    }
                    // insertContent sits inside the try, so a reply missing imei_exist, email or
                    // nama_depan leaves the form as it was.
                    insertContent();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                // On a network error, the dialog's OK button closes the login screen, because
                // nothing can proceed without the device check.
                AlertDialog.Builder builder = new AlertDialog.Builder(login_activity.this);
                builder.setMessage("Gagal terhubung ke server")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.setTitle("Network Error");
                // The progress dialog is dismissed and the error dialog shown only while the
                // activity is still alive, so no window is attached to a finishing activity.
                if(!isFinishing()) {
                    imeiCheck.dismiss();
                    dialog.show();
                }
            }
        }) {
            // The override only logs the raw body, decoded with the charset from the response
            // headers, and then defers to normal JSON parsing. Both paths return the same result.
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try
                {
                    String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                    Log.d("Hasil", jsonString);
                    return super.parseNetworkResponse(response);
                }catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
                return super.parseNetworkResponse(response);
            }
        });

    }

    /**
     * Rebuilds the two placeholder layouts for the current cek value. Both are emptied first, so
     * repeated calls from cekImei on every resume do not stack duplicate views.
     */
    public void insertContent() {
        LinearLayout linearParent = (LinearLayout) findViewById(R.id.loginInput);
        LinearLayout layoutTombol = (LinearLayout) findViewById(R.id.tombolLayout);
        linearParent.removeAllViews();
        layoutTombol.removeAllViews();
        if(cek) {
            TextView textHI = new TextView(this);
            textHI.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            textHI.setText("Hi, " + nama);
            textHI.setTextSize(dpToPx(7));
            // Vertical padding comes from dpToPx; for example, dpToPx(20) is 40 pixels on a screen
            // of density 2.0.
            textHI.setPadding(0, dpToPx(20), 0, dpToPx(20));
            linearParent.addView(textHI);

            View subView = LayoutInflater.from(this).inflate(R.layout.input_password, null);
            // This reassignment matters: login() reads the password from this inflated EditText,
            // not from the one found in onCreate.
            pass = (EditText) subView.findViewById(R.id.passTxt);
            linearParent.addView(subView);

            // The same button object is relabelled and retinted here; its click handler from
            // onCreate branches on cek, so it now logs in.
            loginBtn.setText("Login");
            loginBtn.setBackgroundTintList(ContextCompat.getColorStateList(login_activity.this, R.color.colorPrimary));

            TextView forgetPass = new TextView(this);
            forgetPass.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            forgetPass.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            forgetPass.setText("Lupa Password?");
            forgetPass.setTextSize(dpToPx(5));
            forgetPass.setTextColor(getResources().getColor(R.color.colorPrimary));
            forgetPass.setPadding(0, dpToPx(10), 0, dpToPx(10));
            // The forgot-password link posts the email that cekImei stored, so it works only in
            // this registered-device form where that email is set.
            forgetPass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lupapassword();
                }
            });
            layoutTombol.addView(forgetPass);
        } else {
            TextView textHI = new TextView(this);
            textHI.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            textHI.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            textHI.setText("Anda Belum Terdaftar");
            textHI.setTextSize(dpToPx(7));
            textHI.setPadding(0, dpToPx(20), 0, dpToPx(20));
            linearParent.addView(textHI);

            // In the unregistered form, the button reads "Daftar" and the cek branch of its click
            // handler opens the registration dialog.
            loginBtn.setText("Daftar");
            loginBtn.setBackgroundTintList(ContextCompat.getColorStateList(login_activity.this, R.color.darkBlueGray));

            TextView regist = new TextView(this);
            regist.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            regist.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            regist.setText("Sudah Terdaftar?");
            regist.setTextSize(dpToPx(5));
            regist.setTextColor(getResources().getColor(R.color.colorPrimary));
            regist.setPadding(0, dpToPx(10), 0, dpToPx(10));
            // Lets a user whose device is not recognised enter an account email and ask for
            // reactivation through reaktivasi.
            regist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View subView = LayoutInflater.from(login_activity.this)
                            .inflate(R.layout.validation_layout, null);
                    EditText emailConf = (EditText) subView.findViewById(R.id.emailConf);
                    AlertDialog.Builder builder = new AlertDialog.Builder(login_activity.this);
                    builder.setView(subView);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            reaktivasi(emailConf.getText().toString());
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.setTitle("Enter Email Account");
                    dialog.show();

                }
            });
            layoutTombol.addView(regist);
        }
    }

    /**
     * Posts the typed email and the device identifier as form parameters to rest_login/cek_email.
     * An error of "no" toasts that the reactivation request was sent to the admin; any other value
     * toasts the server's error_detail. The progress dialog closes after any reply or failure.
     */
    private void reaktivasi(final String e) {
        final ProgressDialog sendPass = ProgressDialog.show(this,"", "Connecting",true);
        String url = route.getURL()+"rest_login/cek_email";
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        StringRequest request = new StringRequest(Request.Method.POST,url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Error", response);
                try {
                    JSONObject jsonobj = new JSONObject(response);
                    if (jsonobj.getString("error").equals("no")) {
                        Toast.makeText(getApplicationContext(), "Permintaan untuk aktivasi ulang akun sudah dikirim ke admin", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), jsonobj.getString("error_detail"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                if(!isFinishing()) {
                    sendPass.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", ""+error.getMessage());
                if(!isFinishing()) {
                    sendPass.dismiss();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email", e);
                params.put("imei", im);
                return params;
            }
        };

        queue.add( request);
    }

    /**
     * Posts the email from cekImei to rest_account/lupa_password. Success toasts that a new
     * password was emailed, a server error toasts error_detail, and a network failure toasts a
     * connection message.
     */
    private void lupapassword() {
        final ProgressDialog sendPass = ProgressDialog.show(this,"", "Connecting",true);
        String url = route.getURL()+"rest_account/lupa_password";
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        StringRequest request = new StringRequest(Request.Method.POST,url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Error", response);
                try {
                    JSONObject jsonobj = new JSONObject(response);
                    if (jsonobj.getString("error").equals("no")) {
                        Toast.makeText(getApplicationContext(), "Passsword baru telah dikirim ke email anda, silahkan di cek.", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), jsonobj.getString("error_detail"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(!isFinishing()) {
                    sendPass.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), "Gagal terhubung ke server", Toast.LENGTH_SHORT).show();
                Log.d("Error.Response", ""+error.getLocalizedMessage());
                if(!isFinishing()) {
                    sendPass.dismiss();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email", email);
                return params;
            }
        };

        queue.add( request);

    }

    /**
     * Posts the login form to rest_hrd/login_hrd. A reply with error "yes" toasts error_detail;
     * any other value passes the whole JSON to cekPayment, which decides the next screen. This
     * progress dialog closes first because cekPayment opens its own.
     */
    public void login() {
        final ProgressDialog loginCheck = ProgressDialog.show(this,"", "Connecting",true);
        String url = route.getURL()+"rest_hrd/login_hrd";
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        StringRequest request = new StringRequest(Request.Method.POST,url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(!isFinishing()) {
                    loginCheck.dismiss();
                }
                Log.d("Error", response);
                try {
                    JSONObject jsonobj = new JSONObject(response);
                    if (jsonobj.getString("error").equals("yes")) {
                        Toast.makeText(getApplicationContext(), jsonobj.getString("error_detail"), Toast.LENGTH_SHORT).show();
                    } else {
                        // A JSONException thrown by cekPayment, for example when the reply has no
                        // email field, is caught below and only printed, leaving the user on this
                        // screen.
                        cekPayment(jsonobj);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(!isFinishing()) {
                    loginCheck.dismiss();
                }
                Log.d("Error : ", error.toString());
                Toast.makeText(getApplicationContext(), "Gagal terhubung ke server", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", email);
                params.put("password", pass.getText().toString());
                params.put("level","hrd");
                // The Firebase token may not have arrived yet, so an empty string is sent in its
                // place rather than null.
                params.put("token", token == null ? "" : token);
                params.put("imei", im);
                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try
                {
                    String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                    Log.d("Hasil", jsonString);
                    return super.parseNetworkResponse(response);
                }catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
                return super.parseNetworkResponse(response);
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        queue.add( request);
    }

    /**
     * Second login step: a GET to rest_login/cek_pembayaran for the email in the login reply, then
     * routing on both replies. Here data is the login reply and response is the payment check.
     * Each branch also requires data's error "no" and level "hrd"; otherwise it toasts data's
     * error_detail and stays. The JSONException comes from reading the email before the request is
     * sent.
     */
    private void cekPayment(final JSONObject data) throws JSONException {
        final ProgressDialog loginCheck = ProgressDialog.show(this,"", "Checking Status",true);
        String url = route.getURL()+"rest_login/cek_pembayaran";
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        queue.add(new JsonObjectRequest
                (Request.Method.GET, url+"?email="+Uri.encode(data.getString("email")), null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if(!isFinishing()) {
                                    loginCheck.dismiss();
                                }
                                try {
                                    // Error "no" in the payment reply lets the account proceed
                                    // normally. If otp_status is "0", the user first goes to
                                    // input_pin as tipe "login" with the login JSON and the token.
                                    if (response.getString("error").equals("no")) {
                                        if (data.getString("error").equals("no") && data.getString("level").equals("hrd")) {
                                            if (data.getString("otp_status").equals("0")) {
                                                Intent intent = new Intent(login_activity.this, input_pin.class);
                                                intent.putExtra("data", data.toString());
                                                intent.putExtra("token", token);
                                                intent.putExtra("tipe", "login");
                                                startActivity(intent);
                                            } else {
                                                //login success
                                                session.put("id",data.getString("id_account"));
                                                session.put("id_perusahaan",data.getString("id_perusahaan"));
                                                session.put("nama_perusahaan",data.getString("nama_perusahaan"));
                                                session.put("email",data.getString("email"));
                                                session.put("nama",data.getString("nama"));
                                                session.put("foto",data.getString("foto"));
                                                session.put("kode",data.getString("kode"));
                                                session.put("token", token);
                                                // An acc_status of "belum" forces the profile
                                                // editor, opened with tipe "wajib", before the main
                                                // screen; any other value opens main_activity
                                                // directly.
                                                if (data.getString("acc_status").equals("belum")) {
                                                    Intent intent = new Intent(login_activity.this, edit_infohrd_detail.class);
                                                    intent.putExtra("tipe", "wajib");
                                                    startActivity(intent);
                                                } else {
                                                    Intent intent = new Intent(login_activity.this, main_activity.class);
                                                    startActivity(intent);
                                                }
                                            }
                                            // Finishing here removes the login screen from the
                                            // back stack on every successful route, including the
                                            // detour through input_pin.
                                            finish();
                                        }  else {
                                            Toast.makeText(getApplicationContext(), data.getString("error_detail"), Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        // Any other error value in the payment reply routes toward
                                        // payment. If otp_status is "0", the user goes to
                                        // input_pin as tipe "pay" with the order id. Otherwise the
                                        // session is stored first and the payment screen gets
                                        // nominal, in, order_id and error_detail from the reply.
                                        if (data.getString("error").equals("no") && data.getString("level").equals("hrd")) {
                                            if (data.getString("otp_status").equals("0")) {
                                                Intent intent = new Intent(login_activity.this, input_pin.class);
                                                intent.putExtra("data", data.toString());
                                                intent.putExtra("token", token);
                                                intent.putExtra("tipe", "pay");
                                                intent.putExtra("order_id", response.getString("order_id"));
                                                startActivity(intent);
                                            } else {
                                                session.put("id",data.getString("id_account"));
                                                session.put("id_perusahaan",data.getString("id_perusahaan"));
                                                session.put("nama_perusahaan",data.getString("nama_perusahaan"));
                                                session.put("email",data.getString("email"));
                                                session.put("nama",data.getString("nama"));
                                                session.put("foto",data.getString("foto"));
                                                session.put("kode",data.getString("kode"));
                                                session.put("token", token);
                                                Intent intent = new Intent(login_activity.this, payment.class);
                                                intent.putExtra("harga", response.getString("nominal"));
                                                intent.putExtra("status", response.getString("in"));
                                                intent.putExtra("order_id", response.getString("order_id"));
                                                intent.putExtra("ket", response.getString("error_detail"));
                                                startActivity(intent);
                                            }
                                            finish();
                                        } else {
                                            Toast.makeText(getApplicationContext(), data.getString("error_detail"), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    // A failed payment check shows a dialog whose OK button finishes the activity,
                    // so the user must reopen the screen to retry.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(login_activity.this);
                        builder.setMessage("Gagal terhubung ke server. Silahkan cek apakah internet sudah berjalan dengan baik.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        finish();
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.setTitle("Network Error");
                        if(!isFinishing()) {
                            loginCheck.dismiss();
                            dialog.show();
                        }
                    }
                }));
    }

    /**
     * Hides the soft keyboard of the window holding the given view; HIDE_NOT_ALWAYS leaves it open
     * if the user opened it explicitly.
     */
    protected void hideKeyboard(View view)
    {
        InputMethodManager in = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        cekImei();
    }

    //Converting dp to pixel
    public int dpToPx(int dp) {
        Resources r = getResources();
        // Multiplies dp by the screen density and rounds; for example, 5 dp at density 1.5 gives
        // 7.5, which rounds to 8 pixels.
        int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
        return px;
    }

}
