/*
 * Shows the signed-in HR user's attendance records in a list, lets the user narrow them by date
 * range, absence type and employee name, and exports them to an .xls sheet. onCreate wires the
 * views and requests the member names through insertUser at once, then loads the records after a
 * 500 ms delay into dataAbsen and a new absenAdapter. Once dataAbsen is set, each filter control
 * calls filter(), which rebuilds newData and swaps it into the adapter. Pull-to-refresh calls
 * refresh() to reload dataAbsen and show it unfiltered. generateXls writes either dataAbsen or
 * newData, chosen by cekInit2, with one row per date and name.
 */
package com.dalvemex.absen_hrd;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.dalvemex.absen_hrd.item.absenAdapter;
import com.dalvemex.absen_hrd.library.BaseRoute;
import com.dalvemex.absen_hrd.library.SecurePreferences;
import com.robertlevonyan.views.customfloatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Activity that owns all list, filter and export state; the listeners, the Handler runnables and
 * the Volley callbacks all run on the main thread, so these fields are read and written without
 * locking.
 */
public class activity_list_absen extends AppCompatActivity {

    /**
     * Shows either the full records or the last filtered ones, always through the single adapter
     * adap.
     */
    RecyclerView listAbsen;
    AlertDialog endDialog;
    LinearLayout dateStart;
    LinearLayout dateEnd;

    /**
     * Result of the last filter() run, rebuilt from scratch each time; generateXls reads it while
     * cekInit2 is true.
     */
    JSONArray newData;
    /**
     * Full record list from the server; null until the first load succeeds, which is why every
     * filter trigger and the export button check it first.
     */
    JSONArray dataAbsen;

    AlertDialog.Builder alertDialogBuilder;
    AlertDialog.Builder alertDialogBuilder2;
    AlertDialog startDialog;

    /**
     * The two picker views are separate inflations of the same layout, so each dialog has its own
     * DatePicker under the same id.
     */
    View dateStartDialog;
    Spinner listTipe;
    AutoCompleteTextView userFilter;
    View dateEndDialog;

    /**
     * The picked dates live only as the text of these two labels, in dd-MM-yyyy; filter() parses
     * them back and treats the exact texts "Tanggal Mulai" and "Tanggal Selesai" as no date
     * picked.
     */
    TextView startText;
    TextView endText;
    DatePicker startdate;
    DatePicker enddate;
    /**
     * Its refresh listener is attached only after the first load succeeds.
     */
    SwipeRefreshLayout refreshLayout;
    /**
     * Created once, on the first successful load; refresh() and filter() only call updateList on
     * it, so both depend on that load having happened.
     */
    absenAdapter adap;
    View filterLayout;
    /**
     * route supplies the server base URL, and session supplies the stored "id" that each request
     * sends as idhrd.
     */
    BaseRoute route;
    SecurePreferences session;
    /**
     * cekInit swallows the spinner's own first selection event. cekInit2 records that filter() has
     * run since the last load, which switches the export to the filtered data.
     */
    Boolean cekInit = false;
    Boolean cekInit2 = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_absen);
        ActionBar bar =getSupportActionBar();
        // Only the custom view is shown in the action bar, so the title and the back arrow come
        // from abs_layout.
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.setCustomView(R.layout.abs_layout);
        AppCompatTextView titleActionBar = findViewById(R.id.tvTitle);
        titleActionBar.setText("List Absen");
        ImageView back = findViewById(R.id.backAction);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        session = new SecurePreferences(this, "user-session", "Mfs!@#$", true);
        route = new BaseRoute();
        RelativeLayout main = findViewById(R.id.parent_layout);
        // Touching empty space hides the keyboard; returning false leaves the touch to the view's
        // normal handling.
        main.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboard(view);
                return false;
            }
        });

        // The progress bar stays visible until the first load either succeeds or fails.
        final ProgressBar loadAbsen = findViewById(R.id.absenLoad);
        loadAbsen.setVisibility(View.VISIBLE);

        // The filter controls live in a separately inflated layout that is later put in a bottom
        // sheet, so their views are looked up on filterLayout rather than on the activity.
        filterLayout = LayoutInflater.from(this).inflate(R.layout.filter_absen, null);
        listTipe = filterLayout.findViewById(R.id.absenList);
        // The name box comes from the activity layout itself, not from filterLayout.
        userFilter = findViewById(R.id.userFilter);

        // Entries come from absen_list; filter() relies on absen_code having the same order, so
        // position N here matches code N there, and position 0 means every type.
        ArrayAdapter<String> arr = new ArrayAdapter<String>(this, R.layout.spinner_item, getResources().getStringArray(R.array.absen_list));
        arr.setDropDownViewResource(R.layout.spinner_dropdown);
        listTipe.setAdapter(arr);
        listTipe.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The first selection is fired by the spinner itself on setup
                if(!cekInit){
                    cekInit = true;
                }else{
                    // After setup, every selection change re-filters, but only once the records
                    // have loaded.
                    if(dataAbsen != null){
                        filter();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // The member names are requested now, before the delayed record load below starts.
        insertUser();
        dateStartDialog = LayoutInflater.from(this).inflate(R.layout.datepicker_layout, null);
        dateEndDialog = LayoutInflater.from(this).inflate(R.layout.datepicker_layout, null);

        startText = filterLayout.findViewById(R.id.startText);
        endText = filterLayout.findViewById(R.id.endText);

        alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(dateStartDialog);
        // With setCancelable(false) the dialog closes only through OK, and OK always writes a date
        // into the label.
        alertDialogBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // getMonth() is zero-based, hence the +1; day and month are zero-padded so the
                // label fits the dd-MM-yyyy pattern that filter() parses, e.g. month index 2 and
                // day 7 give "07-03-" followed by the year.
                String month = (startdate.getMonth()+1)+"";
                String day = (startdate.getDayOfMonth()) +"";
                if((startdate.getMonth()+1) < 10){
                    month = "0" + (startdate.getMonth()+1);
                }
                if(startdate.getDayOfMonth() < 10){
                    day = "0" + (startdate.getDayOfMonth());
                }

                startText.setText(day+"-"+month+"-"+startdate.getYear());
                // Re-filters right away with the new start date if the records are loaded.
                if(dataAbsen != null ) {
                    filter();
                }
                dialogInterface.cancel();
            }
        });
        startDialog = alertDialogBuilder.create();

        alertDialogBuilder2 = new AlertDialog.Builder(this);
        alertDialogBuilder2.setView(dateEndDialog);
        alertDialogBuilder2.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Same formatting as the start picker, written into endText and followed by the
                // same conditional re-filter.
                String month = (enddate.getMonth()+1)+"";
                String day = (enddate.getDayOfMonth()) +"";
                if((enddate.getMonth()+1) < 10){
                    month = "0" + (enddate.getMonth()+1);
                }
                if(enddate.getDayOfMonth() < 10){
                    day = "0" + (enddate.getDayOfMonth());
                }

                endText.setText(day+"-"+month+"-"+enddate.getYear());
                if(dataAbsen != null ) {
                    filter();
                }
                dialogInterface.cancel();
            }
        });
        endDialog = alertDialogBuilder2.create();
        // The pickers are looked up only after the dialogs are built; that is enough, because they
        // are read only inside the OK handlers, which run later.
        startdate =  dateStartDialog.findViewById(R.id.datePick);
        enddate = dateEndDialog.findViewById(R.id.datePick);
        dateStart = filterLayout.findViewById(R.id.filterDateStart);
        // Tapping a date row in the sheet opens that row's picker dialog.
        dateStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDialog.show();
            }
        });
        dateEnd = filterLayout.findViewById(R.id.filterDateEnd);
        dateEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endDialog.show();
            }
        });
        listAbsen = findViewById(R.id.listAbsen);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);

        // Items slide in from the bottom; the animation is replayed after the first load through
        // scheduleLayoutAnimation.
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_anim_slide_from_bottom);
        listAbsen.setLayoutAnimation(controller);

        listAbsen.setLayoutManager(mLayoutManager);
        // Touching the list also hides the keyboard opened by the name box; returning false lets
        // the list still handle the touch.
        listAbsen.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboard(view);
                return false;
            }
        });
        refreshLayout = findViewById(R.id.refreshLayout);

        // One bottom sheet holds filterLayout for the life of the activity, so the filter choices
        // stay set between openings.
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(filterLayout);

        ImageView filter = findViewById(R.id.filter);

        filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.show();
            }
        });

        FloatingActionButton exportBtn = findViewById(R.id.export);
        exportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The export does nothing until the records have loaded.
                if(dataAbsen != null ) {
                    generateXls();
                }
            }
        });
        // This first load and refresh() call the same endpoint, with the session id as idhrd.
        String url = route.getURL() + "rest_hrd/data_absensi";

        final Handler handler = new Handler();
        // Delays the first request by 500 ms; the Handler posts to the main thread, so the
        // callbacks below can touch views directly.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A fresh request queue is made per request and stopped in both the success and
                // the error handler once its single request is done.
                RequestQueue queue = Volley.newRequestQueue(activity_list_absen.this);
                JsonArrayRequest det_req = new JsonArrayRequest(Request.Method.GET, url+"?idhrd="+session.getString("id"), null,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                queue.stop();

                                // dataAbsen keeps the server's array itself; filter() only reads
                                // it, and generateXls copies it before removing entries.
                                dataAbsen = response;
                                adap = new absenAdapter(dataAbsen, activity_list_absen.this);
                                listAbsen.setAdapter(adap);
                                listAbsen.scheduleLayoutAnimation();
                                // Pull-to-refresh is wired only here, after adap exists, because
                                // refresh() calls adap.updateList.
                                refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                                    @Override
                                    public void onRefresh() {
                                        refresh();
                                    }
                                });
                                // The activity may have started finishing during the delay or the
                                // request, so the view is touched only while it is not.
                                if(!isFinishing()) {
                                    loadAbsen.setVisibility(View.INVISIBLE);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                        // On failure adap stays null and dataAbsen stays null, so refresh is never
                        // enabled and the filters and the export keep doing nothing while this
                        // activity stays open.
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity_list_absen.this);
                        alertBuilder.setMessage("Gagal terhubung ke server. Silahkan cek apakah internet sudah berjalan dengan baik.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                        AlertDialog alert = alertBuilder.create();
                        alert.setTitle("Network Error");
                        if(!isFinishing()) {
                            loadAbsen.setVisibility(View.INVISIBLE);
                            alert.show();
                        }
                    }
                })
                {
                    @Override
                    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                        try {
                            String jsonString = new String(response.data,
                                    HttpHeaderParser.parseCharset(response.headers));
                            Log.d("Hasil", jsonString);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        return super.parseNetworkResponse(response);
                    }
                };
                queue.add(det_req);
            }
        },500);
    }

    /**
     * HIDE_NOT_ALWAYS leaves the keyboard open when the user forced it open explicitly; the view
     * only supplies the window token.
     */
    protected void hideKeyboard(View view){
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Fills the name box's suggestions from the member list and only then attaches the watcher
     * that re-filters on each edit, so text typed before the list arrives filters only after the
     * next edit.
     */
    private void insertUser(){


        String url = route.getURL() + "rest_hrd/data_member";
        RequestQueue queue = Volley.newRequestQueue(activity_list_absen.this);

        JsonArrayRequest det_req = new JsonArrayRequest(Request.Method.GET, url+"?idhrd="+session.getString("id"), null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        queue.stop();

                        // Suggestions use each member's first_name; a member without that field is
                        // skipped, because the JSONException is caught per item and the loop goes
                        // on.
                        List<String> names = new ArrayList<>();
                        for (int i = 0; i < response.length() ; i++){
                            try {
                                names.add(response.getJSONObject(i).getString("first_name"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        ArrayAdapter<String> userAdap = new ArrayAdapter<String>(activity_list_absen.this, android.R.layout.simple_spinner_dropdown_item, names);
                        userFilter.setAdapter(userAdap);
                        userFilter.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                            }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                if(dataAbsen != null ) {
                                    filter();
                                }
                            }
                        });
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed member load only logs; the name box then has no suggestions and no
                // watcher, so typing does not filter.
                queue.stop();
                Log.d("Error", error.getMessage()+"");
            }
        }) {
            @Override
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                try {
                    String jsonString = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers));
                    Log.d("Hasil", jsonString);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return super.parseNetworkResponse(response);
            }
        };
        queue.add(det_req);
    }

    /**
     * Reloads dataAbsen after the same 500 ms delay and pushes the full list into the existing
     * adapter. Any filter shown before is replaced by the unfiltered data, and the export goes
     * back to writing dataAbsen.
     */
    public void refresh(){
        String url = route.getURL() + "rest_hrd/data_absensi";

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                RequestQueue queue = Volley.newRequestQueue(activity_list_absen.this);
                JsonArrayRequest det_req = new JsonArrayRequest(Request.Method.GET, url+"?idhrd="+session.getString("id"), null,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                queue.stop();

                                dataAbsen = response;
                                // Reuses the adapter built on the first load; refresh() is
                                // reachable only after that load, through the listener attached
                                // there.
                                adap.updateList(dataAbsen);
                                // The full list is shown again, so the export writes it too.
                                cekInit2 = false;
                                // The pull-to-refresh spinner is stopped in both the success and
                                // the error path.
                                refreshLayout.setRefreshing(false);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                        refreshLayout.setRefreshing(false);
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity_list_absen.this);
                        alertBuilder.setMessage("Gagal terhubung ke server. Silahkan cek apakah internet sudah berjalan dengan baik.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });

                        AlertDialog alert = alertBuilder.create();
                        alert.setTitle("Network Error");
                        // Unlike the first load there is no progress bar here; only the dialog is
                        // guarded against a finishing activity.
                        if(!isFinishing()) {
                            alert.show();
                        }
                    }
                })
                {
                    @Override
                    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                        try {
                            String jsonString = new String(response.data,
                                    HttpHeaderParser.parseCharset(response.headers));
                            Log.d("Hasil", jsonString);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        return super.parseNetworkResponse(response);
                    }
                };
                queue.add(det_req);
            }
        },500);
    }

    /**
     * Keeps each record of dataAbsen that passes the date, name and type tests together and shows
     * the result through adap; it always scans the whole list, so a result never depends on an
     * earlier filter.
     */
    private void filter(){

        // Marks the shown list as filtered, so generateXls exports newData until the next refresh.
        cekInit2 = true;
        final ProgressDialog progDialog = ProgressDialog.show(this, "", "Loading", true);
        String[] code_absen = getResources().getStringArray(R.array.absen_code);
        newData = new JSONArray();
        // The same pattern the picker handlers write; each record's date field must use it too,
        // and a record whose date does not parse is skipped by the ParseException catch below.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

        // Defaults used when a label still holds its placeholder; in that case the range test is
        // bypassed anyway, so their value does not matter.
        Date startDate = new Date();
        Date endDate = new Date();

        try {
            if(!startText.getText().toString().equals("Tanggal Mulai")) {
                startDate = dateFormat.parse(startText.getText().toString());
            }
            if(!endText.getText().toString().equals("Tanggal Selesai")) {
                endDate = dateFormat.parse(endText.getText().toString());
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < dataAbsen.length(); i++){
            try {
                Date d = dateFormat.parse(dataAbsen.getJSONObject(i).getString("date"));
                // Both bounds are inclusive, and the parsed dates carry no time, so a record dated
                // on the end day passes; picking the same day for start and end keeps only that
                // day's records. The range applies only when both dates are picked: if either
                // label still shows its placeholder, every date passes.
                if((!d.before(startDate) && !d.after(endDate)) || startText.getText().toString().equals("Tanggal Mulai") || endText.getText().toString().equals("Tanggal Selesai")) {
                    // An empty name box matches everyone; otherwise the record's name must contain
                    // the typed text, ignoring case, so typing part of a name keeps every employee
                    // whose name includes it.
                    if (userFilter.getText().toString().equals("")) {
                        // Position 0 keeps every status; any other position keeps only records
                        // whose status equals absen_code at that same position.
                        if (listTipe.getSelectedItemPosition() == 0) {
                            newData.put(dataAbsen.getJSONObject(i));
                        } else if (dataAbsen.getJSONObject(i).getString("status").equals(code_absen[listTipe.getSelectedItemPosition()])) {
                            newData.put(dataAbsen.getJSONObject(i));
                        }
                    } else if (dataAbsen.getJSONObject(i).getString("name").toLowerCase().contains(userFilter.getText().toString().toLowerCase())) {
                        if (listTipe.getSelectedItemPosition() == 0) {
                            newData.put(dataAbsen.getJSONObject(i));
                        } else if (dataAbsen.getJSONObject(i).getString("status").equals(code_absen[listTipe.getSelectedItemPosition()])) {
                            newData.put(dataAbsen.getJSONObject(i));
                        }
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The adapter switches to newData while dataAbsen stays whole, so later filters start
        // again from all records.
        adap.updateList(newData);
        progDialog.dismiss();
    }

    /**
     * Builds a one-sheet .xls with a header row and one row per date-and-name pair, fills four
     * time columns from each record's status, then writes it to a timestamped file under external
     * storage. All of this runs on the main thread between showing and dismissing the progress
     * dialog.
     */
    private void generateXls(){
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Generating", true);
        HSSFWorkbook workbook = new HSSFWorkbook();
        HSSFSheet first = workbook.createSheet("Sheet 1");
        HSSFRow rowHead = first.createRow(0);
        // Time stamp for the file name, made of day-month-year and hour-minute-second joined by
        // hyphens and one underscore.
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss");
        String dateNow = format.format(new Date());

        //Generate Title
        String[] title = {"Tanggal", "Nama Karyawan", "Absen Masuk", "Absen Keluar", "Mulai Istirahat", "Selesai Istirahat"};
        HSSFCellStyle alignment = workbook.createCellStyle();
        alignment.setAlignment(HorizontalAlignment.CENTER);
        for (int i = 0; i < title.length; i++) {
            HSSFCell cell = rowHead.createCell(i);
            cell.setCellValue(title[i]);
            cell.setCellStyle(alignment);
        }
        // Widths are in units of 1/256 of a character, so 4000 is about 15 characters and 10000
        // about 39.
        first.setColumnWidth(0, 4000);
        first.setColumnWidth(1, 10000);
        first.setColumnWidth(2, 6000);
        first.setColumnWidth(3, 6000);
        first.setColumnWidth(4, 6000);
        first.setColumnWidth(5, 6000);

        // cekInit2 becomes true once filter() has run, and until the next refresh the export writes
        // the last filtered result in newData instead of the full dataAbsen. The records are copied
        // into newRecap because the grouping loop removes entries as it goes.
        if(!cekInit2){
            JSONArray newRecap = new JSONArray();
            for (int i = 0; i < dataAbsen.length(); i++) {
                try {
                    newRecap.put(dataAbsen.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Row 1 is prepared for the first record before the loop; i tracks the last row index
            // used, and row 0 holds the titles.
            HSSFRow row = first.createRow(1);
            HSSFCell tanggal = row.createCell(0);
            HSSFCell nama = row.createCell(1);
            HSSFCell absen_masuk = row.createCell(2);
            HSSFCell absen_keluar = row.createCell(3);
            HSSFCell istirahatAwal = row.createCell(4);
            HSSFCell istirahatAkhir = row.createCell(5);
            int i = 1;
            try {
                // On an empty list getJSONObject(0) throws, the catch skips the grouping, and the
                // file is still written with just the header row.
                String date = newRecap.getJSONObject(0).getString("date");
                String name = newRecap.getJSONObject(0).getString("name");
                tanggal.setCellValue(newRecap.getJSONObject(0).getString("date"));
                nama.setCellValue(newRecap.getJSONObject(0).getString("name"));

                // One row per date and name; matching records are consumed from the list
                while(newRecap.length() > 0){
                    // The head of the list always belongs to a pair that is not yet written,
                    // because the inner loop removes every record of the current pair; a new date
                    // starts a new row, taking both date and name from the head.
                    if(!newRecap.getJSONObject(0).getString("date").equals(date)){
                        i++;
                        name = newRecap.getJSONObject(0).getString("name");
                        date = newRecap.getJSONObject(0).getString("date");
                        row = first.createRow(i);
                        tanggal = row.createCell(0);
                        nama = row.createCell(1);
                        absen_masuk = row.createCell(2);
                        absen_keluar = row.createCell(3);
                        istirahatAwal = row.createCell(4);
                        istirahatAkhir = row.createCell(5);
                        tanggal.setCellValue(newRecap.getJSONObject(0).getString("date"));
                        nama.setCellValue(newRecap.getJSONObject(0).getString("name"));
                    }else{
                        // The same date with another person also starts a new row; only the name
                        // changes.
                        if(!newRecap.getJSONObject(0).getString("name").equals(name)){
                            i++;
                            name = newRecap.getJSONObject(0).getString("name");

                            row = first.createRow(i);
                            tanggal = row.createCell(0);
                            nama = row.createCell(1);
                            absen_masuk = row.createCell(2);
                            absen_keluar = row.createCell(3);
                            istirahatAwal = row.createCell(4);
                            istirahatAkhir = row.createCell(5);
                            tanggal.setCellValue(newRecap.getJSONObject(0).getString("date"));
                            nama.setCellValue(newRecap.getJSONObject(0).getString("name"));

                        }
                    }
                    // Collects every record of the current date and name from anywhere in the
                    // list, not just neighbours. Example: (day1, X, in, 08:00), (day1, Y, in,
                    // 08:10), (day1, X, out, 17:00) give row 1 day1/X with in 08:00 and out 17:00,
                    // then row 2 day1/Y with in 08:10.
                    for (int j = 0; j < newRecap.length();j++){
                        if(newRecap.getJSONObject(j).getString("date").equals(date) && newRecap.getJSONObject(j).getString("name").equals(name)){
                            // Each status fills its own column; when a status appears twice for
                            // one pair, the later record's time overwrites the earlier one, and a
                            // status outside these four is removed without writing a cell.
                            switch (newRecap.getJSONObject(j).getString("status")){
                                case "in" :
                                    absen_masuk.setCellValue(newRecap.getJSONObject(j).getString("time"));
                                    break;
                                case "out" :
                                    absen_keluar.setCellValue(newRecap.getJSONObject(j).getString("time"));
                                    break;
                                case "breakin" :
                                    istirahatAwal.setCellValue(newRecap.getJSONObject(j).getString("time"));
                                    break;
                                case "breakout" :
                                    istirahatAkhir.setCellValue(newRecap.getJSONObject(j).getString("time"));
                                    break;
                            }
                            // j-- keeps the index on the record that slid into slot j after the
                            // removal; without it the record after each match would be skipped.
                            newRecap.remove(j);
                            j--;
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            // Same grouping as the branch above, applied to a copy of the last filter result in
            // newData, so an empty filter result also yields a header-only sheet.
            JSONArray newRecap = new JSONArray();
            for (int i = 0; i < newData.length(); i++) {
                try {
                    newRecap.put(newData.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            HSSFRow row = first.createRow(1);
            HSSFCell tanggal = row.createCell(0);
            HSSFCell nama = row.createCell(1);
            HSSFCell absen_masuk = row.createCell(2);
            HSSFCell absen_keluar = row.createCell(3);
            HSSFCell istirahatAwal = row.createCell(4);
            HSSFCell istirahatAkhir = row.createCell(5);
            int i = 1;
            try {
                String date = newRecap.getJSONObject(0).getString("date");
                String name = newRecap.getJSONObject(0).getString("name");
                tanggal.setCellValue(newRecap.getJSONObject(0).getString("date"));
                nama.setCellValue(newRecap.getJSONObject(0).getString("name"));

                while(newRecap.length() > 0){
                    if(!newRecap.getJSONObject(0).getString("date").equals(date)){
                        i++;
                        name = newRecap.getJSONObject(0).getString("name");
                        date = newRecap.getJSONObject(0).getString("date");
                        row = first.createRow(i);
                        tanggal = row.createCell(0);
                        nama = row.createCell(1);
                        absen_masuk = row.createCell(2);
                        absen_keluar = row.createCell(3);
                        istirahatAwal = row.createCell(4);
                        istirahatAkhir = row.createCell(5);
                        tanggal.setCellValue(newRecap.getJSONObject(0).getString("date"));
                        nama.setCellValue(newRecap.getJSONObject(0).getString("name"));
                    }else{
                        if(!newRecap.getJSONObject(0).getString("name").equals(name)){
                            i++;
                            name = newRecap.getJSONObject(0).getString("name");

                            row = first.createRow(i);
                            tanggal = row.createCell(0);
                            nama = row.createCell(1);
                            absen_masuk = row.createCell(2);
                            absen_keluar = row.createCell(3);
                            istirahatAwal = row.createCell(4);
                            istirahatAkhir = row.createCell(5);
                            tanggal.setCellValue(newRecap.getJSONObject(0).getString("date"));
                            nama.setCellValue(newRecap.getJSONObject(0).getString("name"));

                        }
                    }
                    for (int j = 0; j < newRecap.length();j++){
                        if(newRecap.getJSONObject(j).getString("date").equals(date) && newRecap.getJSONObject(j).getString("name").equals(name)){
                            // Logs each matched record's date and name while it is being exported.
                            Log.d("Data absen", newRecap.getJSONObject(j).getString("date") + newRecap.getJSONObject(j).getString("name"));
                            switch (newRecap.getJSONObject(j).getString("status")){
                                case "in" :
                                    absen_masuk.setCellValue(newRecap.getJSONObject(j).getString("time"));
                                    break;
                                case "out" :
                                    absen_keluar.setCellValue(newRecap.getJSONObject(j).getString("time"));
                                    break;
                                case "breakin" :
                                    istirahatAwal.setCellValue(newRecap.getJSONObject(j).getString("time"));
                                    break;
                                case "breakout" :
                                    istirahatAkhir.setCellValue(newRecap.getJSONObject(j).getString("time"));
                                    break;
                            }
                            newRecap.remove(j);
                            j--;
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        FileOutputStream fileOut = null;
        try {
            // The folder "Report Absen" sits directly under the external storage root and is
            // created if it is missing.
            File directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Report Absen");
            if (!directory.exists()) {
                directory.mkdirs();
            }
            String folder_main = Environment.getExternalStorageDirectory().toString() + File.separator + "Report Absen";
            // The name is "Report Absen ", the time stamp and ".xls"; HSSFWorkbook writes the
            // binary Excel format that this extension stands for.
            File output = new File(folder_main, "Report Absen " + dateNow + ".xls");
            fileOut = new FileOutputStream(output);
            workbook.write(fileOut);
            // The toast names the folder, not the file, so several exports show the same message.
            String path = "Report Generated at " + Environment.getExternalStorageDirectory().toString() + File.separator + "Report Absen";
            Toast toast = Toast.makeText(this, path, Toast.LENGTH_SHORT);
            toast.show();
        } catch (IOException e) {
            // On a write failure the user sees the error toast instead of the folder message.
            e.printStackTrace();
            progressDialog.dismiss();
            Toast.makeText(this, "Gagal membuat report", Toast.LENGTH_SHORT).show();
        } finally {
            // The finally block flushes and closes the stream whenever it was opened and dismisses
            // the progress dialog in both outcomes.
            try {
                if (fileOut != null) {
                    fileOut.flush();
                    fileOut.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            progressDialog.dismiss();
        }
    }

}
