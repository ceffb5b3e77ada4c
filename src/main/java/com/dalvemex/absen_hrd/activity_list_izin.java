/*
 * Downloads a JSON array of izin records for the logged-in HRD id, shows it in a RecyclerView,
 * filters it locally and exports it to an .xls file. onCreate wires the views, starts the
 * member-name request through insertUser() and, half a second later, the records request, whose
 * response fills dataIjin, creates the adapter and only then enables swipe refresh. Each filter
 * control (type spinner, start and end date dialogs, name autocomplete) calls filter(), which
 * rebuilds newData from dataIjin and passes it to the adapter. refresh() replaces dataIjin and
 * shows it unfiltered, and generateXls() writes dataIjin or newData depending on cekInit2.
 */
package com.dalvemex.absen_hrd;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import com.dalvemex.absen_hrd.item.ijinAdapter;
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

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Everything runs on the main thread: Volley delivers its callbacks there, so the fields below are
 * read and replaced without locking.
 */
public class activity_list_izin extends AppCompatActivity {
    /**
     * dataIjin is the full array from the last successful load or refresh and stays null until the
     * first one arrives, which is why every filter and export trigger checks it first; newData is
     * the result of the latest filter() call.
     */
    JSONArray dataIjin, newData;
    RecyclerView listIjin;
    Spinner listTipe;
    ijinAdapter adap;
    LinearLayout dateStart, dateEnd;
    TextView startText, endText;
    View filterLayout, dateStartDialog, dateEndDialog;
    AlertDialog.Builder alertDialogBuilder, alertDialogBuilder2;
    AlertDialog startDialog, endDialog;
    DatePicker startdate, enddate;
    SwipeRefreshLayout refreshLayout;
    AutoCompleteTextView userFilter;
    /**
     * route supplies the base URL that each endpoint path is appended to, and session supplies the
     * "id" value sent as the idhrd query parameter.
     */
    BaseRoute route;
    SecurePreferences session;

    /**
     * cekInit lets the spinner's first automatic selection pass without filtering. cekInit2
     * chooses whether the export writes dataIjin or newData: filter() sets it, a refresh clears it.
     */
    Boolean cekInit = false, cekInit2 = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_izin);

        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.abs_layout);

        AppCompatTextView abTitle = (AppCompatTextView) findViewById(R.id.tvTitle);
        abTitle.setText("List Izin");

        ImageView action = (ImageView) findViewById(R.id.backAction);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // All three requests in this screen read session.getString("id"), so this must be set
        // before insertUser() and the delayed load run.
        session = new SecurePreferences(activity_list_izin.this,"user-session", "Mfs!@#$", true);
        route = new BaseRoute();

        RelativeLayout parentLayout = (RelativeLayout) findViewById(R.id.parent_layout);
        // Returning false hides the keyboard but leaves the touch unconsumed, so the views
        // underneath still receive it.
        parentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(v);
                return false;
            }
        });

        LayoutInflater layoutInflater = LayoutInflater.from(activity_list_izin.this);
        final ProgressBar loadAbsen = findViewById(R.id.absenLoad);
        loadAbsen.setVisibility(View.VISIBLE);

        // The spinner, the two date labels and the two date rows live in this inflated layout,
        // which is later shown in a bottom sheet, so they are looked up on filterLayout;
        // userFilter is part of the activity layout itself.
        filterLayout = layoutInflater.inflate(R.layout.filter_izin, null);
        listTipe = filterLayout.findViewById(R.id.izinList);
        userFilter = (AutoCompleteTextView) findViewById(R.id.userFilter);

        // filter() compares the "tipe" field with R.array.izin_code at the spinner's position, so
        // izin_list and izin_code must have matching order, with position 0 meaning every type.
        ArrayAdapter adapterArray = new ArrayAdapter(this, R.layout.spinner_item, getResources().getStringArray(R.array.izin_list));
        adapterArray.setDropDownViewResource(R.layout.spinner_dropdown);
        listTipe.setAdapter(adapterArray);
        listTipe.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // skip the selection fired when the spinner is first set up
                if(!cekInit){
                    cekInit = true;
                }else{
                    // A selection made before the records arrive is only remembered by the
                    // spinner; it takes effect on the next filter() call.
                    if(dataIjin != null){
                        filter();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The member request runs alongside the delayed records request and may finish before or
        // after it, which is why the name watcher checks dataIjin too.
        insertUser();

        // Each dialog gets its own inflated copy of the picker layout, so the start and end
        // pickers keep separate values even though both use the id datePick.
        dateStartDialog = layoutInflater.inflate(R.layout.datepicker_layout, null);
        dateEndDialog = layoutInflater.inflate(R.layout.datepicker_layout, null);

        startText = (TextView) filterLayout.findViewById(R.id.startText);
        endText = (TextView) filterLayout.findViewById(R.id.endText);

        alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(dateStartDialog);
        // setCancelable(false) means the dialog closes only through OK, so each opening ends by
        // writing a date into startText.
        alertDialogBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // DatePicker months are zero-based, hence the +1 before padding.
                String month = (startdate.getMonth()+1) + "";
                String day = startdate.getDayOfMonth() + "";
                // Month and day are padded to two digits so the label matches the dd-MM-yyyy
                // pattern that filter() parses; getMonth() 2 and day 5 give "05-03-" followed by
                // the year.
                String monthfix = ((startdate.getMonth()+1) < 10)? "0" + (startdate.getMonth()+1) : month;
                String dayfix = (startdate.getDayOfMonth() < 10)? "0" + startdate.getDayOfMonth() : day;

                // Once set, the label never returns to "Tanggal Mulai", so the start date stays
                // active in filter() for the rest of this screen's life.
                startText.setText(dayfix + "-" + monthfix + "-" + startdate.getYear());
                if(dataIjin != null){
                    filter();
                }
                dialog.cancel();
            }
        });

        startDialog = alertDialogBuilder.create();

        alertDialogBuilder2 = new AlertDialog.Builder(this);
        alertDialogBuilder2.setView(dateEndDialog);
        // Same as the start dialog, but it writes endText, which filter() uses as the inclusive
        // upper bound.
        alertDialogBuilder2.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String month = (enddate.getMonth()+1) + "";
                String day = enddate.getDayOfMonth() + "";
                String monthfix = ((enddate.getMonth()+1) < 10)? "0" + (enddate.getMonth()+1) : month;
                String dayfix = (enddate.getDayOfMonth() < 10)? "0" + enddate.getDayOfMonth() : day;

                endText.setText(dayfix + "-" + monthfix + "-" + enddate.getYear());
                if(dataIjin != null){
                    filter();
                }
                dialog.cancel();
            }
        });

        endDialog = alertDialogBuilder2.create();

        // The pickers are looked up after the dialogs are built; the OK handlers only read them on
        // click, by which time these fields are set.
        startdate = (DatePicker) dateStartDialog.findViewById(R.id.datePick);
        enddate = (DatePicker) dateEndDialog.findViewById(R.id.datePick);

        dateStart = (LinearLayout) filterLayout.findViewById(R.id.filterDateStart);
        dateStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDialog.show();
            }
        });

        dateEnd = (LinearLayout) filterLayout.findViewById(R.id.filterDateEnd);
        dateEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endDialog.show();
            }
        });

        FloatingActionButton export = (FloatingActionButton) findViewById(R.id.export);
        export.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before the first load finishes there is nothing to export, so the button does
                // nothing.
                if(dataIjin != null){
                    generateXls();
                }
            }
        });

        listIjin = findViewById(R.id.listIjin);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_anim_slide_from_bottom);
        listIjin.setLayoutAnimation(controller);
        listIjin.setLayoutManager(layoutManager);
        // Touching the list hides the keyboard left open by the name filter; returning false keeps
        // scrolling working.
        listIjin.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(v);
                return false;
            }
        });
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        // The bottom sheet owns filterLayout, so the filter controls keep their values between
        // openings of the sheet.
        BottomSheetDialog d = new BottomSheetDialog(activity_list_izin.this);
        d.setContentView(filterLayout);

        ImageView filterAction = findViewById(R.id.filter);
        filterAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                d.show();
            }
        });

        final String url = route.getURL() + "rest_hrd/data_ijin";
        Handler handler = new Handler();
        // The first records request is posted half a second after onCreate; until it answers, the
        // progress bar stays visible and the list has no adapter.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each request builds its own queue and the callbacks stop it after one answer, so
                // no queue outlives its single request.
                RequestQueue queue = Volley.newRequestQueue(activity_list_izin.this);
                // The HRD id is appended to the URL as-is, without encoding.
                JsonArrayRequest arrayRequest = new JsonArrayRequest(Request.Method.GET, url + "?idhrd=" + session.getString("id"), null,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                queue.stop();
                                dataIjin = response;
                                // The adapter is created here only; later loads reuse it through
                                // updateList, so refresh() and filter() both depend on this having
                                // run.
                                adap = new ijinAdapter(dataIjin, activity_list_izin.this);
                                listIjin.setAdapter(adap);
                                listIjin.scheduleLayoutAnimation();

                                // The refresh listener is attached only after the adapter exists,
                                // because refresh() calls adap.updateList; before that, a swipe
                                // does not trigger refresh().
                                refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                                    @Override
                                    public void onRefresh() {
                                        refresh();
                                    }
                                });

                                // The UI is touched only if the activity is still alive, since the
                                // response can arrive after the user has left.
                                if (!activity_list_izin.this.isFinishing()) {
                                    loadAbsen.setVisibility(View.INVISIBLE);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                        // On failure the list keeps no adapter and swipe refresh stays unwired, so
                        // the screen stays empty until it is reopened.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity_list_izin.this);
                        alertDialogBuilder.setMessage("Gagal terhubung ke server. Silahkan cek apakah internet sudah berjalan dengan baik.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });

                        AlertDialog err = alertDialogBuilder.create();
                        err.setTitle("Network Error");
                        if(!activity_list_izin.this.isFinishing()){
                            loadAbsen.setVisibility(View.INVISIBLE);
                            err.show();
                        }
                    }
                }){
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
                queue.add(arrayRequest);
            }
        }, 500);
    }

    /**
     * Fetches the member list to fill the name autocomplete, and only after it arrives attaches
     * the watcher that makes typing trigger filter().
     */
    private void insertUser() {
        String url = route.getURL() + "rest_hrd/data_member";
        RequestQueue queue = Volley.newRequestQueue(activity_list_izin.this);
        JsonArrayRequest arrayRequest = new JsonArrayRequest(Request.Method.GET, url + "?idhrd=" + session.getString("id"), null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        queue.stop();
                        ArrayList<String> names = new ArrayList<>();
                        // A member without "first_name" is skipped, so the suggestion list can be
                        // shorter than the response.
                        for(int i = 0; i < response.length(); i++){
                            try {
                                names.add(response.getJSONObject(i).getString("first_name"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Suggestions only help the user type; filter() matches any substring of
                        // first_name, not only a chosen suggestion.
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>
                                (activity_list_izin.this,android.R.layout.simple_spinner_dropdown_item,names);
                        userFilter.setAdapter(adapter);
                        // This watcher is added each time this response handler runs; typed text
                        // before it arrives does not filter.
                        userFilter.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                            }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                // Every keystroke, including clearing the field, runs a full
                                // filter() pass over dataIjin.
                                if(dataIjin != null){
                                    filter();
                                }
                            }
                        });

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failure here leaves the autocomplete without suggestions or watcher, so name
                // filtering stays off while the rest of the screen still works.
                queue.stop();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity_list_izin.this);
                alertDialogBuilder.setMessage("Gagal terhubung ke server. Silahkan cek apakah internet sudah berjalan dengan baik.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                AlertDialog err = alertDialogBuilder.create();
                err.setTitle("Network Error");
                if(!activity_list_izin.this.isFinishing()){
                    err.show();
                }
            }
        }){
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
        queue.add(arrayRequest);
    }

    /**
     * Rebuilds newData from scratch from dataIjin using all three filters at once (date range,
     * name, type), so the order in which controls are changed does not matter. The caller must
     * ensure dataIjin and adap are set; every caller in this screen checks dataIjin, and adap is
     * assigned in the same callback.
     */
    private void filter(){
        // Marks that the list on screen is filtered so generateXls() exports newData; refresh()
        // clears it.
        cekInit2 = true;
        ProgressDialog progressDialog = ProgressDialog.show(this, "", "Loading", true);
        String[] array = getResources().getStringArray(R.array.izin_code);
        newData = new JSONArray();
        // One format object serves both the labels and each record's "date" field; records whose
        // date does not parse are skipped by the catch below.
        SimpleDateFormat dsf = new SimpleDateFormat("dd-MM-yyyy");
        // Both bounds start as the current time and are replaced only when their label holds a
        // chosen date; the unset case is handled by the OR in the range test below.
        Date start = new Date();
        Date end = new Date();
        try {
            // The placeholder texts mark an unset date; any other label text is parsed as
            // dd-MM-yyyy.
            if(!startText.getText().toString().equals("Tanggal Mulai")){
                start = dsf.parse(startText.getText().toString());
            }

            if(!endText.getText().toString().equals("Tanggal Selesai")){
                end = dsf.parse(endText.getText().toString());
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        for(int i=0; i < dataIjin.length(); i++){
            try {
                // A record missing "date", or with text that does not parse, throws here and is
                // left out of newData.
                Date d = dsf.parse(dataIjin.getJSONObject(i).getString("date"));
                // The range is inclusive at both ends: labels parse to midnight, so a record dated
                // exactly on the end day passes. If either label is still a placeholder, the date
                // test is skipped entirely, so a range applies only when both dates are chosen.
                if((!d.before(start) && !d.after(end)) || (startText.getText().toString().equals("Tanggal Mulai") || endText.getText().toString().equals("Tanggal Selesai"))){
                    // An empty name field turns off the name test; otherwise the name must contain
                    // the typed text, case-insensitively.
                    if(userFilter.getText().toString().equals("")){
                        // Position 0 keeps every type; any other position keeps only records whose
                        // "tipe" equals the izin_code entry at that position.
                        if(listTipe.getSelectedItemPosition() == 0){
                            newData.put(dataIjin.getJSONObject(i));
                        }else{
                            if(dataIjin.getJSONObject(i).getString("tipe").equals(array[listTipe.getSelectedItemPosition()])){
                                newData.put(dataIjin.getJSONObject(i));
                            }
                        }
                    }else{
                        // Example: typing "an" keeps first names "Andi" and "Diana" but drops
                        // "Budi"; a record without "first_name" throws and is dropped.
                        if(dataIjin.getJSONObject(i).getString("first_name").toLowerCase().contains(userFilter.getText().toString().toLowerCase())){
                            if(listTipe.getSelectedItemPosition() == 0){
                                newData.put(dataIjin.getJSONObject(i));
                            }else{
                                if(dataIjin.getJSONObject(i).getString("tipe").equals(array[listTipe.getSelectedItemPosition()])){
                                    newData.put(dataIjin.getJSONObject(i));
                                }
                            }
                        }
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The adapter now shows newData, even when it is empty, until the next filter() or
        // refresh().
        adap.updateList(newData);
        progressDialog.dismiss();
    }

    /**
     * Reloads dataIjin from the same endpoint after a swipe, half a second after it is triggered.
     * Only wired after the first load, so adap is never null here.
     */
    public void refresh(){
        final String url = route.getURL() + "rest_hrd/data_ijin";
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                RequestQueue queue = Volley.newRequestQueue(activity_list_izin.this);
                JsonArrayRequest arrayRequest = new JsonArrayRequest(Request.Method.GET, url + "?idhrd=" + session.getString("id"), null,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                queue.stop();
                                dataIjin = response;
                                // A refresh shows the whole new list, and the export writes it. Any
                                // filter chosen earlier is not reapplied until one of the filter
                                // controls changes again.
                                adap.updateList(dataIjin);
                                cekInit2 = false;
                                refreshLayout.setRefreshing(false);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                        // Failure keeps the old dataIjin and whatever the adapter last showed;
                        // only the spinner stops and a toast appears.
                        Log.d("Error", error.getMessage() + "");
                        refreshLayout.setRefreshing(false);
                        Toast.makeText(activity_list_izin.this, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show();
                    }
                }){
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
                queue.add(arrayRequest);
            }
        }, 500);

    }

    /**
     * Builds a single-sheet workbook with a centred header row and one row per record, then writes
     * it to "Report Izin" on external storage. The source is dataIjin when cekInit2 is false (no
     * filter since the last load or refresh) and newData otherwise, so the file matches what the
     * list shows.
     */
    private void generateXls(){
        ProgressDialog progressDialog = ProgressDialog.show(this, "", "Generating", true);

        HSSFWorkbook hssfWorkbook = new HSSFWorkbook();
        HSSFSheet hssfSheet = hssfWorkbook.createSheet("Sheet 1");
        HSSFRow hssfRow;

        // The timestamp goes into the file name, so exports made in different seconds never
        // overwrite each other.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss");
        Date currentTime = new Date();
        String currDate = sdf.format(currentTime);

        hssfRow = hssfSheet.createRow(0);
        String[] col = {
                "Waktu Submit",
                "Nama Karyawan",
                "Tipe Izin",
                "Tanggal Mulai",
                "Tanggal Selesai",
                "Jam",
                "Keterangan",
                "Keterangan HRD",
        };

        // The centred style is applied only to header cells; data cells keep the default style.
        HSSFCellStyle style = hssfWorkbook.createCellStyle();
        style.setAlignment(HorizontalAlignment.CENTER);

        for(int i = 0; i < col.length; i++){
            HSSFCell hssfCell = hssfRow.createCell(i);
            hssfCell.setCellValue(col[i]);
            hssfCell.setCellStyle(style);
        }

        // POI column widths are in 1/256ths of a character, so 6000 is roughly 23 characters and
        // 10000 roughly 39.
        hssfSheet.setColumnWidth(0, 6000);
        hssfSheet.setColumnWidth(1, 10000);
        hssfSheet.setColumnWidth(2, 4000);
        hssfSheet.setColumnWidth(3, 6000);
        hssfSheet.setColumnWidth(4, 6000);
        hssfSheet.setColumnWidth(5, 3000);
        hssfSheet.setColumnWidth(6, 9000);
        hssfSheet.setColumnWidth(7, 9000);

        // The two branches differ only in their source array.
        if(!cekInit2){
            // Records are copied into raw first; a record that is not a JSON object is left out
            // here, and the row loop then fails on it at the same index.
            JSONArray raw = new JSONArray();
            for(int i = 0; i < dataIjin.length(); i++){
                try {
                    raw.put(dataIjin.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            try {
                // row 0 holds the header, so data row i shows entry i - 1
                for(int i = 1; i <= dataIjin.length(); i++){
                    HSSFRow hssfRows = hssfSheet.createRow(i);

                    HSSFCell hssfDate = hssfRows.createCell(0);
                    HSSFCell hssfName = hssfRows.createCell(1);
                    HSSFCell hssfTipe = hssfRows.createCell(2);
                    HSSFCell hssfStart = hssfRows.createCell(3);
                    HSSFCell hssfEnd = hssfRows.createCell(4);
                    HSSFCell hssfTime = hssfRows.createCell(5);
                    HSSFCell hssfNotes = hssfRows.createCell(6);
                    HSSFCell hssfNotesh = hssfRows.createCell(7);

                    // optString gives an empty cell for a missing field instead of throwing, so a
                    // record with absent keys still produces a full row.
                    hssfDate.setCellValue(raw.getJSONObject(i - 1).optString("date"));
                    hssfName.setCellValue(raw.getJSONObject(i - 1).optString("first_name"));
                    hssfTipe.setCellValue(raw.getJSONObject(i - 1).optString("tipe"));
                    hssfStart.setCellValue(raw.getJSONObject(i - 1).optString("date_start"));
                    hssfEnd.setCellValue(raw.getJSONObject(i - 1).optString("date_end"));
                    hssfTime.setCellValue(raw.getJSONObject(i - 1).optString("time_khusus"));
                    hssfNotes.setCellValue(raw.getJSONObject(i - 1).optString("notes"));
                    hssfNotesh.setCellValue(raw.getJSONObject(i - 1).optString("notes_admin"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            JSONArray raw = new JSONArray();
            for(int i = 0; i < newData.length(); i++){
                try {
                    raw.put(newData.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Same layout as above: rows 1 to n hold newData entries 0 to n-1; an empty newData
            // gives a sheet with only the header.
            try {
                // row 0 holds the header, so data row i shows entry i - 1
                for(int i = 1; i <= newData.length(); i++){
                    HSSFRow hssfRows = hssfSheet.createRow(i);

                    HSSFCell hssfDate = hssfRows.createCell(0);
                    HSSFCell hssfName = hssfRows.createCell(1);
                    HSSFCell hssfTipe = hssfRows.createCell(2);
                    HSSFCell hssfStart = hssfRows.createCell(3);
                    HSSFCell hssfEnd = hssfRows.createCell(4);
                    HSSFCell hssfTime = hssfRows.createCell(5);
                    HSSFCell hssfNotes = hssfRows.createCell(6);
                    HSSFCell hssfNotesh = hssfRows.createCell(7);

                    hssfDate.setCellValue(raw.getJSONObject(i - 1).optString("date"));
                    hssfName.setCellValue(raw.getJSONObject(i - 1).optString("first_name"));
                    hssfTipe.setCellValue(raw.getJSONObject(i - 1).optString("tipe"));
                    hssfStart.setCellValue(raw.getJSONObject(i - 1).optString("date_start"));
                    hssfEnd.setCellValue(raw.getJSONObject(i - 1).optString("date_end"));
                    hssfTime.setCellValue(raw.getJSONObject(i - 1).optString("time_khusus"));
                    hssfNotes.setCellValue(raw.getJSONObject(i - 1).optString("notes"));
                    hssfNotesh.setCellValue(raw.getJSONObject(i - 1).optString("notes_admin"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        FileOutputStream fileOutputStream = null;
        try {
            // The folder under the external storage root is created if missing; mkdirs' result is
            // not checked, so a failure shows up as an IOException when opening the stream.
            File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "Report Izin");
            if (!folder.exists()) {
                folder.mkdirs();
            }
            String dest = Environment.getExternalStorageDirectory().toString() + File.separator + "Report Izin";
            File files = new File(dest, "Report Izin " + currDate + ".xls");
            // FileOutputStream creates the file or truncates an existing one of the same name.
            fileOutputStream = new FileOutputStream(files);
            hssfWorkbook.write(fileOutputStream);
            // The toast names the folder, not the file, since each file name carries its own
            // timestamp.
            String message = "Report Generated at " + Environment.getExternalStorageDirectory().toString() + File.separator + "Report Izin";
            Toast.makeText(activity_list_izin.this, message, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            // Any write failure shows a toast instead of the success message; the partially
            // written file, if any, stays on disk.
            e.printStackTrace();
            progressDialog.dismiss();
            Toast.makeText(activity_list_izin.this, "Gagal membuat report", Toast.LENGTH_SHORT).show();
        } finally {
            // The stream is flushed and closed in all cases, and the progress dialog is dismissed
            // at the end of this block, so it never stays on screen after an export.
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            progressDialog.dismiss();
        }


    }

    /**
     * Used by the touch listeners on the root layout and the list to close the soft keyboard
     * opened by the name field.
     */
    protected void hideKeyboard(View view) {
        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
