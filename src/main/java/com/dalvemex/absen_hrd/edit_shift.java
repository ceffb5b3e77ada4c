/*
 * Screen for editing an existing shift. It fills the name, the telat value and four HH:mm times
 * from the launching intent's extras, and lets each time be changed through its own TimePicker
 * dialog. loadUser fetches the shift's employees into three index-aligned structures: the raw JSON
 * array, (id, select) pairs and (first_name, foto) pairs. userDialog filters over them, and
 * changeKar updates selections in place. update_shift asks for confirmation, then posts the form
 * fields plus every (id, select) pair as JSON, and closes the screen when the server reports no
 * error. Both the employee picker and the save action return early until the employee load has
 * succeeded.
 */
package com.dalvemex.absen_hrd;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dalvemex.absen_hrd.item.karyawanShiftAdapter2;
import com.dalvemex.absen_hrd.library.BaseRoute;
import com.dalvemex.absen_hrd.library.SecurePreferences;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that reuses the add-shift layout, prefilled from intent extras "id", "name",
 * "time_start", "time_end", "telat", "rest_start" and "rest_end".
 */
public class edit_shift extends AppCompatActivity {
    EditText nama,  telat;
    TextView startTime, endTime, endIstTime, startIstTime;
    /**
     * For each response index i, kar holds (first_name, foto) and dataUser holds (id, select),
     * built in the same loop. They must stay aligned with dataKar, because the filter in
     * userDialog reads dataUser.get(i) for dataKar entry i.
     */
    ArrayList<Pair<String, String>> kar, dataUser;
    ImageView setStart, setIstStart, setEnd, setIstEnd;
    AlertDialog.Builder alertDialogBuilder, alertDialogBuilder2, alertDialogBuilder3, alertDialogBuilder4;
    /**
     * Raw array from the last successful employee load; the filter in userDialog rebuilds its
     * visible rows from it on every keystroke.
     */
    JSONArray dataKar;
    TimePicker start, end, startist, endist;
    /**
     * Built once in onCreate and shown again on each tap, so each picker keeps its last chosen
     * value between openings.
     */
    AlertDialog startDialog, endDialog, startIDialog, endIDialog;
    Button update;
    BaseRoute route;
    /**
     * Read in loadUser for the id_perusahaan query parameter.
     */
    SecurePreferences session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_shift);
        // Keeps the keyboard closed when the screen opens, even though the name field is an
        // EditText.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.abs_layout);
        AppCompatTextView t = findViewById(R.id.tvTitle);
        t.setText("Edit Shift");
        ImageView back = findViewById(R.id.backAction);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        session = new SecurePreferences(this, "user-session", "Mfs!@#$", true);
        route = new BaseRoute();

        LinearLayout layout = findViewById(R.id.parent_layout);
        // Touching empty space in the form closes the keyboard. Returning false lets the touch
        // continue to other handlers.
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(v);
                return false;
            }
        });

        nama = findViewById(R.id.shiftName);
        nama.setText(getIntent().getStringExtra("name"));
        startTime = findViewById(R.id.timeStart);
        endTime = findViewById(R.id.timeEnd);
        startIstTime = findViewById(R.id.timeStartIst);
        endIstTime = findViewById(R.id.timeEndIst);
        telat = findViewById(R.id.telatTxt);
        update = findViewById(R.id.updateBtn);
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                update_shift();
            }
        });

        // Each picker gets its own inflated copy of the same layout, because a view can only be
        // attached to one dialog at a time.
        View sView = LayoutInflater.from(edit_shift.this).inflate(R.layout.timepicker_layout, null);
        View sEndView = LayoutInflater.from(edit_shift.this).inflate(R.layout.timepicker_layout, null);
        View sIstView = LayoutInflater.from(edit_shift.this).inflate(R.layout.timepicker_layout, null);
        View sIstEndView = LayoutInflater.from(edit_shift.this).inflate(R.layout.timepicker_layout, null);
        start = sView.findViewById(R.id.timePick);
        end = sEndView.findViewById(R.id.timePick);
        startist = sIstView.findViewById(R.id.timePick);
        endist = sIstEndView.findViewById(R.id.timePick);

        Calendar cl = Calendar.getInstance();
        // Parses the full "HH:mm:ss" form of the extras so each picker can be set to the stored
        // hour and minute.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        // The text views show only the first five characters, so "08:30:00" becomes "08:30". Each
        // time extra must be present and at least five characters long, or substring throws.
        startTime.setText(getIntent().getStringExtra("time_start").substring(0,5));
        endTime.setText(getIntent().getStringExtra("time_end").substring(0,5));
        telat.setText(getIntent().getStringExtra("telat"));
        startIstTime.setText(getIntent().getStringExtra("rest_start").substring(0,5));
        endIstTime.setText(getIntent().getStringExtra("rest_end").substring(0,5));
        // A ParseException stops at the first bad value. Pickers after it keep their default time,
        // while the text views above already show the extras.
        try {
            cl.setTime(sdf.parse(getIntent().getStringExtra("time_start")));
            start.setCurrentHour(cl.get(Calendar.HOUR_OF_DAY));
            start.setCurrentMinute(cl.get(Calendar.MINUTE));
            cl.setTime(sdf.parse(getIntent().getStringExtra("time_end")));
            end.setCurrentHour(cl.get(Calendar.HOUR_OF_DAY));
            end.setCurrentMinute(cl.get(Calendar.MINUTE));
            cl.setTime(sdf.parse(getIntent().getStringExtra("rest_start")));
            startist.setCurrentHour(cl.get(Calendar.HOUR_OF_DAY));
            startist.setCurrentMinute(cl.get(Calendar.MINUTE));
            cl.setTime(sdf.parse(getIntent().getStringExtra("rest_end")));
            endist.setCurrentHour(cl.get(Calendar.HOUR_OF_DAY));
            endist.setCurrentMinute(cl.get(Calendar.MINUTE));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Not cancelable, so back or an outside touch does not close it; only OK closes it, and OK
        // also writes the picked time into its text view.
        alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(sView);
        alertDialogBuilder.setCancelable(false).setPositiveButton("OK",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int id) {
                String jam = "" + start.getCurrentHour();
                String menit = "" + start.getCurrentMinute();

                // Zero-pads to HH:mm: hour 7 and minute 5 give "07:05", while 14 and 30 give
                // "14:30". This matches the five-character form shown from the extras and later
                // posted by update_shift.
                if (start.getCurrentHour() < 10) {
                    jam = "0"  + start.getCurrentHour();
                }
                if (start.getCurrentMinute() < 10) {
                    menit = "0"  + start.getCurrentMinute();
                }

                startTime.setText(jam + ":" + menit);
                dialog.cancel();
            }
        });
        startDialog = alertDialogBuilder.create();

        alertDialogBuilder2 = new AlertDialog.Builder(this);
        alertDialogBuilder2.setView(sEndView);
        alertDialogBuilder2.setCancelable(false).setPositiveButton("OK",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int id) {
                String jam = "" + end.getCurrentHour();
                String menit = "" + end.getCurrentMinute();

                // Same zero-padding as the start picker, written to the end-time text view.
                if (end.getCurrentHour() < 10) {
                    jam = "0"  + end.getCurrentHour();
                }
                if (end.getCurrentMinute() < 10) {
                    menit = "0"  + end.getCurrentMinute();
                }

                endTime.setText(jam + ":" + menit);
                dialog.cancel();
            }
        });
        endDialog = alertDialogBuilder2.create();


        alertDialogBuilder3 = new AlertDialog.Builder(this);
        alertDialogBuilder3.setView(sIstView);
        alertDialogBuilder3.setCancelable(false).setPositiveButton("OK",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int id) {
                String jam = "" + startist.getCurrentHour();
                String menit = "" + startist.getCurrentMinute();

                // Same zero-padding as the start picker, written to the rest-start text view.
                if (startist.getCurrentHour() < 10) {
                    jam = "0"  + startist.getCurrentHour();
                }
                if (startist.getCurrentMinute() < 10) {
                    menit = "0"  + startist.getCurrentMinute();
                }

                startIstTime.setText(jam + ":" + menit);
                dialog.cancel();
            }
        });
        startIDialog = alertDialogBuilder3.create();

        alertDialogBuilder4 = new AlertDialog.Builder(this);
        alertDialogBuilder4.setView(sIstEndView);
        alertDialogBuilder4.setCancelable(false).setPositiveButton("OK",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int id) {
                String jam = "" + endist.getCurrentHour();
                String menit = "" + endist.getCurrentMinute();

                // Same zero-padding as the start picker, written to the rest-end text view.
                if (endist.getCurrentHour() < 10) {
                    jam = "0"  + endist.getCurrentHour();
                }
                if (endist.getCurrentMinute() < 10) {
                    menit = "0"  + endist.getCurrentMinute();
                }

                endIstTime.setText(jam + ":" + menit);
                dialog.cancel();
            }
        });
        endIDialog = alertDialogBuilder4.create();

        setStart = findViewById(R.id.setStart);
        setEnd = findViewById(R.id.setEnd);
        setIstStart = findViewById(R.id.setStartist);
        setIstEnd = findViewById(R.id.setEndIst);
        setStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDialog.show();
            }
        });
        setEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endDialog.show();
            }
        });
        setIstStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startIDialog.show();
            }
        });
        setIstEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endIDialog.show();
            }
        });

        // Starts the asynchronous employee load; dataUser stays null until its success response is
        // parsed.
        loadUser();

        Button userSet = findViewById(R.id.setKaryawan);
        userSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userDialog();
            }
        });
    }

    /**
     * Fetches the shift's employee list with a GET carrying the shift id and the session's company
     * id. It stores the raw array and rebuilds dataUser and kar from it while a non-cancelable
     * progress dialog is shown.
     */
    private void loadUser() {
        final ProgressDialog loadCheck = ProgressDialog.show(this, "", "Loading", true);

        String url = route.getURL() + "rest_adv/edit_detail_shift";
        final RequestQueue requestQueue = Volley.newRequestQueue(this);

        // With no "id" extra, the request asks for shift "0".
        String myShift = "0";
        if (getIntent().getStringExtra("id") != null) {
            myShift = getIntent().getStringExtra("id");
        }

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url + "?id_shift=" + myShift + "&id_perusahaan=" + session.getString("id_perusahaan"), null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Each call creates its own RequestQueue, so the queue is stopped as soon
                        // as its single request answers.
                        requestQueue.stop();
                        dataKar = response;

                        try {
                            // Both lists are recreated before parsing. Each element must have
                            // "id", "select", "first_name" and "foto"; a JSONException leaves the
                            // lists holding only the elements parsed before it.
                            dataUser = new ArrayList<>();
                            kar = new ArrayList<>();

                            for (int i = 0; i < response.length(); i++) {
                                dataUser.add(new Pair<>(response.getJSONObject(i).getString("id"), response.getJSONObject(i).getString("select")));
                                kar.add(new Pair<>(response.getJSONObject(i).getString("first_name"), response.getJSONObject(i).getString("foto")));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Dismissal is skipped once the activity is finishing, since its window is
                        // being torn down.
                        if (!isFinishing()) {
                            loadCheck.dismiss();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                requestQueue.stop();
                // On failure dataUser stays null, so the employee picker and the update button do
                // nothing.
                Toast.makeText(edit_shift.this, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show();
                if (!isFinishing()) {
                    loadCheck.dismiss();
                }
            }
        }) {
            @Override
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                try {
                    String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                    Log.d("Hasil", jsonString);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return super.parseNetworkResponse(response);
            }
        };

        requestQueue.add(jsonArrayRequest);
    }

    private void userDialog() {
        // Without the employee list (its load failed or has not come back) there is nothing to
        // choose from.
        if (dataUser == null) return;
        // Builds a fresh dialog each time. The adapter starts with the current dataUser and kar
        // lists, so earlier selections are shown.
        View dView = LayoutInflater.from(edit_shift.this).inflate(R.layout.view_user_radius_dialog, null);
        RecyclerView listRad = dView.findViewById(R.id.listRad);
        final karyawanShiftAdapter2 adapter = new karyawanShiftAdapter2(dataUser, kar, edit_shift.this);
        RecyclerView.LayoutManager mLayoutManager2 = new LinearLayoutManager(edit_shift.this);
        listRad.setLayoutManager(mLayoutManager2);
        listRad.setItemAnimator(new DefaultItemAnimator());
        listRad.setAdapter(adapter);

        final AutoCompleteTextView userFilter = dView.findViewById(R.id.userFilter);
        userFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Rebuilds both lists from dataKar on every change. An empty filter keeps every
                // row; otherwise a row is kept when first_name, lowercased, contains the
                // lowercased text, so "AB" matches "xaby".
                ArrayList<Pair<String, String>> newList = new ArrayList<>();
                ArrayList<Pair<String, String>> karList = new ArrayList<>();
                for (int i = 0; i < dataKar.length(); i++) {
                    try {
                        if (userFilter.getText().toString().equals("") || dataKar.getJSONObject(i).getString("first_name").toLowerCase().contains(userFilter.getText().toString().toLowerCase())) {
                            // The select value is taken from dataUser at the same index, so
                            // selections made before filtering stay visible in the filtered list.
                            newList.add(new Pair<>(dataKar.getJSONObject(i).getString("id"), dataUser.get(i).second));
                            karList.add(new Pair<>(dataKar.getJSONObject(i).getString("first_name"), dataKar.getJSONObject(i).getString("foto")));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                adapter.updateList(newList, karList);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(edit_shift.this);
        alertDialogBuilder.setView(dView);
        // OK has an empty handler and only closes the dialog. Selections are already held in
        // dataUser, and nothing is sent until update_shift runs.
        alertDialogBuilder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) { }
                });
        AlertDialog dialog = alertDialogBuilder.create();
        dialog.setTitle("Karyawan Yang Masuk Pada Shift Ini");
        dialog.show();
    }

    /**
     * Replaces the (id, select) pair for every entry whose id equals the given id; an unknown id
     * changes nothing. This is the list shown by userDialog and posted by update_shift. It must
     * only be called after loadUser has filled dataUser.
     */
    public void changeKar(String id, String cek) {
        for (int i = 0; i < dataUser.size(); i++) {
            if (dataUser.get(i).first.equals(id)) {
                dataUser.set(i, new Pair<>(id, cek));
            }
        }
    }

    /**
     * Shows a confirmation dialog. On "Ya" it posts the shift fields and employee selections to
     * rest_shift/edit_shift, and "Tidak" does nothing.
     */
    private void update_shift() {
        // Without the employee list (its load failed or has not come back) the update would take
        // every employee off this shift.
        if (dataUser == null) return;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("Pastikan karyawan yang shift nya di-edit sudah menyelesaikan shift nya sebelum shift di update. Apakah anda yakin ingin mengupdate shift?")
                .setPositiveButton("Ya",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int id) {
                        // Serialises every employee, selected or not, as {"id_karyawan": id,
                        // "cek": select}. The server therefore receives the full membership state,
                        // not just changes.
                        JSONArray array = new JSONArray();

                        for (int i = 0; i < dataUser.size(); i++) {
                            JSONObject obj = new JSONObject();
                            try {
                                obj.put("id_karyawan", dataUser.get(i).first);
                                obj.put("cek", dataUser.get(i).second);
                                array.put(obj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Serialised once here and captured by getParams below, so later changes
                        // to dataUser do not affect this request.
                        final String jsondata = array.toString();

                        final ProgressDialog sendCheck = ProgressDialog.show(edit_shift.this, "", "Connecting", true);

                        String url = route.getURL() + "rest_shift/edit_shift";
                        final RequestQueue requestQueue = Volley.newRequestQueue(edit_shift.this);

                        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                requestQueue.stop();
                                try {
                                    Log.d("Error", response);
                                    JSONObject json = new JSONObject(response);
                                    // Success is exactly "error" equal to "no", which shows a
                                    // toast and closes the screen. Any other value shows
                                    // "error_detail" and keeps the form open. A body that is not
                                    // JSON or lacks these keys shows the connection-failure toast.
                                    if (json.getString("error").equals("no")) {
                                        Toast.makeText(edit_shift.this, "Shift Sukses Diedit", Toast.LENGTH_SHORT).show();
                                        finish();
                                    } else {
                                        Toast.makeText(edit_shift.this, json.getString("error_detail"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(edit_shift.this, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show();
                                }

                                // finish() may have just run on success, which makes isFinishing()
                                // already true. Checking isDestroyed() instead still lets the
                                // progress dialog be dismissed in that case.
                                if (!isDestroyed()) {
                                    sendCheck.dismiss();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                // The error path shows no toast; it only logs the response body
                                // when one exists and closes the progress dialog.
                                requestQueue.stop();
                                // No response at all on timeouts or without connection
                                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                                    Log.d("Error", "" + new String(volleyError.networkResponse.data));
                                }
                                if (!isFinishing()) {
                                    sendCheck.dismiss();
                                }
                            }
                        }) {
                            @Override
                            protected Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<>();
                                params.put("id", getIntent().getStringExtra("id"));
                                params.put("name", nama.getText().toString());
                                params.put("time_start", startTime.getText().toString());
                                params.put("time_end", endTime.getText().toString());
                                params.put("telat", telat.getText().toString());
                                params.put("rest_start", startIstTime.getText().toString());
                                params.put("rest_end", endIstTime.getText().toString());
                                params.put("id_account", jsondata);
                                return params;
                            }

                            @Override
                            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                                try {
                                    String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                                    Log.d("Hasil", jsonString);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                return super.parseNetworkResponse(response);
                            }
                        };

                        requestQueue.add(stringRequest);
                    }
                }).setNegativeButton("Tidak",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) { }
        });
        AlertDialog dialog = alertDialogBuilder.create();
        dialog.setTitle("Update Shift");
        dialog.show();
    }

    /**
     * Closes the soft keyboard for the window that holds v.
     */
    protected void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
