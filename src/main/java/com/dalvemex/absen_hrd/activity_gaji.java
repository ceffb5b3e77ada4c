/*
 * Shows salary report rows for one company and month, lets the user narrow them by first name, and
 * asks the server to generate reports for a chosen month. Picking a period with the calendar icon
 * calls loadData, which fetches the rows, keeps them in dataPeriode and builds the adapter. Typing
 * in the filter box then calls filter, which narrows that stored array into the adapter's list.
 * The floating button picks a month, asks for confirmation and calls generateReport. Both requests
 * send the company id read from the session and a two-digit month built from the picker's 0-based
 * month.
 */
package com.dalvemex.absen_hrd;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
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
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalvemex.absen_hrd.item.gajiAdapter;
import com.dalvemex.absen_hrd.library.BaseRoute;
import com.dalvemex.absen_hrd.library.SecurePreferences;
import com.whiteelephant.monthpicker.MonthPickerDialog;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * dataPeriode and adap stay null until the first non-empty load, and filter needs both, which is
 * why the text watcher checks dataPeriode first.
 */
public class activity_gaji extends AppCompatActivity {

    RecyclerView dataGaji;
    /**
     * Full, unfiltered rows from the last non-empty load; filter reads it every time, so deleting
     * filter text brings hidden rows back.
     */
    JSONArray dataPeriode;
    gajiAdapter adap;
    /**
     * Session store that supplies id_perusahaan for both request URLs.
     */
    SecurePreferences session;
    BaseRoute route;
    TextView ind;
    FloatingActionButton generateGaji;
    ImageView changePeriode;
    AutoCompleteTextView userFilter;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gaji);
        ActionBar actionBar = getSupportActionBar();
        // Replaces the standard action bar content with the custom layout that holds the title and
        // the back arrow looked up next.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.abs_layout);
        AppCompatTextView title = (AppCompatTextView) findViewById(R.id.tvTitle);
        title.setText("Report Gaji");
        ((ImageView) findViewById(R.id.backAction)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Read once when the screen is created; both month pickers start on this month and cap the
        // year at this year, so a screen left open across a year change keeps the old limit.
        final Calendar today = Calendar.getInstance(TimeZone.getDefault());

        session = new SecurePreferences(this, "user-session", "Mfs!@#$", true);
        route = new BaseRoute();

        RelativeLayout parentLayout = (RelativeLayout) findViewById(R.id.parent_layout);
        // Hides the soft keyboard when the background is touched; returning false leaves the touch
        // unconsumed so normal handling still runs.
        parentLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(v);
                return false;
            }
        });



        ind = (TextView) findViewById(R.id.indicator);

        userFilter = (AutoCompleteTextView) findViewById(R.id.userFilter);
        userFilter.addTextChangedListener(new TextWatcher() {
            // Runs the filter on every edit, but only once a load has stored rows; before that,
            // typed text is ignored.
            public void afterTextChanged(Editable s) {
                if (dataPeriode != null)
                    filter();
            }
            public void  beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        dataGaji = (RecyclerView) findViewById(R.id.info_gaji);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        dataGaji.setLayoutManager(mLayoutManager);
        dataGaji.setItemAnimator(new DefaultItemAnimator());

        // Same keyboard hiding on list touches; returning false keeps the RecyclerView's own
        // scroll handling.
        dataGaji.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(v);

                return false;
            }
        });

        changePeriode = (ImageView) findViewById(R.id.changePeriode);
        changePeriode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker reports a 0-based month, the same numbering as Calendar.MONTH, which
                // loadData turns into the server's two-digit month.
                MonthPickerDialog.Builder builder = new MonthPickerDialog.Builder(activity_gaji.this, new MonthPickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(int selectedMonth, int selectedYear) {
                        loadData(selectedMonth,selectedYear);
                    }
                }, today.get(Calendar.YEAR), today.get(Calendar.MONTH));
                // Years from 1990 up to the year read at creation are offered, with all twelve
                // months in the month range.
                builder.setActivatedMonth(today.get(Calendar.MONTH))
                        .setMinYear(1990)
                        .setActivatedYear(today.get(Calendar.YEAR))
                        .setMaxYear(today.get(Calendar.YEAR))
                        .setMinMonth(Calendar.JANUARY)
                        .setTitle("Pilih Periode")
                        .setMonthRange(Calendar.JANUARY, Calendar.DECEMBER)
                        .build().show();
            }
        });

        generateGaji = (FloatingActionButton) findViewById(R.id.generateBtn);
        generateGaji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking a month here generates nothing yet; it opens a confirmation, and only
                // "Ya" calls generateReport with the picked month and year, while "Tidak" has an
                // empty handler so the dialog just closes.
                MonthPickerDialog.Builder builder = new MonthPickerDialog.Builder(activity_gaji.this, new MonthPickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(final int selectedMonth, final int selectedYear) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity_gaji.this);
                        // namaBulan takes the same 0-based month the picker returns, so 0 reads as
                        // Januari.
                        builder.setMessage("Buat Report periode " + namaBulan(selectedMonth) + " " + selectedYear + " untuk semua karyawan?")
                                .setPositiveButton("Ya", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        generateReport(selectedMonth,selectedYear);
                                    }
                                })
                                .setNegativeButton("Tidak", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.setTitle("Generate Report");
                        dialog.show();
                    }
                }, today.get(Calendar.YEAR), today.get(Calendar.MONTH));
                builder.setActivatedMonth(today.get(Calendar.MONTH))
                        .setMinYear(1990)
                        .setActivatedYear(today.get(Calendar.YEAR))
                        .setMaxYear(today.get(Calendar.YEAR))
                        .setMinMonth(Calendar.JANUARY)
                        .setTitle("Pilih Periode")
                        .setMonthRange(Calendar.JANUARY, Calendar.DECEMBER)
                        .build().show();
            }
        });
    }

    /**
     * Fetches the salary rows for a 0-based month bulan and a year tahun and shows them; for
     * example bulan 2 is sent as 03 and bulan 11 as 12.
     */
    public void loadData(int bulan, int tahun){

        final ProgressDialog loadGaji = ProgressDialog.show(this, "", "Connecting", true);
        String url = route.getURL() + "rest_hrd/data_gaji";
        // A fresh queue per call; both callbacks stop it once its single request finishes.
        final RequestQueue queue = Volley.newRequestQueue(this);
        // month is 0-based; the server expects a two-digit 1-based month
        String bl = "";
        if ((bulan +1) < 10) {
            bl = "0" + String.valueOf(bulan+1);
        }
        else {
            bl = String.valueOf(bulan+1);
        }
        url += "?id_perusahaan=" + session.getString("id_perusahaan")+"&bulan=" + bl + "&tahun=" + tahun;

        queue.add(new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                queue.stop();
                // An empty array only shows a toast: the previous rows, adapter and indicator text
                // stay as they were.
                if (response.length() > 0) {

                    dataPeriode = response;
                    // A new adapter over the full response; text already in the filter box is not
                    // applied until it is edited again.
                    adap = new gajiAdapter(dataPeriode, activity_gaji.this);
                    dataGaji.setAdapter(adap);
                    ind.setText("");

                }
                else {
                    Toast.makeText(activity_gaji.this,"Data gaji tidak ditemukan",Toast.LENGTH_LONG).show();
                }
                // Skips dismissing while the activity is finishing, since the dialog's window is
                // going away with it.
                if (!activity_gaji.this.isFinishing()) {
                    loadGaji.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                Log.d("Error", "" + error.getLocalizedMessage());
                Toast.makeText(activity_gaji.this, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show();
                if (!activity_gaji.this.isFinishing()) {
                    loadGaji.dismiss();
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

        });

    }

    /**
     * Asks the server to build salary reports for every employee of the company for the given
     * 0-based month and year, padding the month the same way as loadData. It reports the outcome
     * in a toast and does not reload the list.
     */
    public void generateReport(int bulan, int tahun) {
        final ProgressDialog loadGaji = ProgressDialog.show(this, "", "Connecting", true);
        String url = route.getURL() + "rest_hrd/generate_gaji";
        final RequestQueue queue = Volley.newRequestQueue(this);
        String bl = "";
        if ((bulan +1) < 10) {
            bl = "0" + String.valueOf(bulan+1);
        }
        else {
            bl = String.valueOf(bulan+1);
        }
        url += "?id_perusahaan=" + session.getString("id_perusahaan")+"&bulan=" + bl + "&tahun=" + tahun;

        queue.add(new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                queue.stop();
                try {
                    // The reply is an object whose "error" field is "no" on success; otherwise its
                    // "error_detail" text is shown. If a field is missing the exception is only
                    // printed, and the dialog below is still dismissed because the dismissal sits
                    // after the try.
                    if (response.getString("error").equals("no")) {
                        Toast.makeText(activity_gaji.this,"Sukses Generate Laporan Gaji",Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(activity_gaji.this,response.getString("error_detail"),Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!activity_gaji.this.isFinishing()) {
                    loadGaji.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                Log.d("Error", "" + error.getLocalizedMessage());
                Toast.makeText(activity_gaji.this, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show();
                if (!activity_gaji.this.isFinishing()) {
                    loadGaji.dismiss();
                }
            }
        }) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                    Log.d("Hasil", jsonString);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return super.parseNetworkResponse(response);
            }

        });
    }

    /**
     * Rebuilds the visible list from dataPeriode on each call, keeping rows whose first_name
     * contains the filter text, ignoring case. For example "an" keeps "Bandana" and "ANDES" but
     * not "Rosi". An empty filter keeps every row, and a row without first_name is dropped after
     * its exception is printed.
     */
    private void filter() {
        // The dialog is shown and dismissed within this same call on the main thread.
        final ProgressDialog loadFilter = ProgressDialog.show(this, "", "Loading", true);

        JSONArray users = new JSONArray();
        for (int i = 0; i < dataPeriode.length(); i++) {
            try {
                if (dataPeriode.getJSONObject(i).getString("first_name").toLowerCase().contains(userFilter.getText().toString().toLowerCase()) || userFilter.getText().toString().equals("")) {
                    users.put(dataPeriode.getJSONObject(i));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Only the adapter's list changes; dataPeriode keeps the full set for the next keystroke.
        adap.updateList(users);
        loadFilter.dismiss();
    }

    /**
     * Hides the soft keyboard for the window that holds view; HIDE_NOT_ALWAYS leaves it showing if
     * it was forced open.
     */
    protected void hideKeyboard(View view)
    {
        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }



    /**
     * Maps a 0-based month, 0 for Januari through 11 for Desember, to its Indonesian name for the
     * confirmation message; any other value gives an empty string.
     */
    public String namaBulan (int bulan) {
        String b = "";
        switch (bulan){
            case 0:
                b = "Januari";
                break;
            case 1:
                b = "Februari";
                break;
            case 2:
                b = "Maret";
                break;
            case 3:
                b = "April";
                break;
            case 4:
                b = "Mei";
                break;
            case 5:
                b = "Juni";
                break;
            case 6:
                b = "Juli";
                break;
            case 7:
                b = "Agustus";
                break;
            case 8:
                b = "September";
                break;
            case 9:
                b = "Oktober";
                break;
            case 10:
                b = "November";
                break;
            case 11:
                b = "Desember";
                break;

        }
        return b;
    }
}
