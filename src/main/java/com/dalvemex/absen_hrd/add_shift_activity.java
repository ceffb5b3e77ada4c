/*
 * Builds a form for creating a shift from a name, start and end times, rest start and end times
 * and a telat value, plus a set of employees, and POSTs it to the server. onCreate sets up the
 * custom action bar and the form views. It also builds four reusable time-picker dialogs that
 * write zero-padded "HH:mm" text into the time labels, and it starts loadUser. loadUser GETs the
 * company's employees into dataKar, dataUser (id plus select flag) and kar (first_name plus foto),
 * three structures kept in matching order by index. userDialog shows those employees through
 * karyawanShiftAdapter with a name filter, and changeKar rewrites a flag in dataUser by id. The
 * add button then sends every id flagged "yes" together with the form text. Both requests are
 * scoped by the id_perusahaan value read from the session.
 */
package com.dalvemex.absen_hrd;

import android.app.Activity;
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
import com.dalvemex.absen_hrd.item.karyawanShiftAdapter;
import com.dalvemex.absen_hrd.library.BaseRoute;
import com.dalvemex.absen_hrd.library.SecurePreferences;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps every piece of form state in fields, so the add button's listener, the dialogs and the
 * network callbacks all read and write the same objects on the main thread.
 */
public class add_shift_activity extends AppCompatActivity {
    EditText nama,telat;
    Button addBtn;
    TextView startTime,endTime,startIstTime,endIstTime;
    SecurePreferences session;
    BaseRoute route;
    TimePicker start,end,startist,endist;
    /**
     * Created once in onCreate and shown again on each icon tap, so each picker keeps the last
     * time chosen between showings.
     */
    AlertDialog startDialog,endDialog,startIDialog,endIDialog;
    AlertDialog.Builder alertDialogBuilder;
    AlertDialog.Builder alertDialogBuilder2;
    AlertDialog.Builder alertDialogBuilder3;
    AlertDialog.Builder alertDialogBuilder4;
    ImageView setStart,setEnd,setIstStart,setIstEnd;
    /**
     * Raw employee array from loadUser. The filter in userDialog reads names and ids from it by
     * position.
     */
    JSONArray dataKar = new JSONArray();
    /**
     * Pairs of (id, select flag). When loading completes, position i here matches position i in
     * dataKar and kar.
     */
    ArrayList<Pair<String,String>> dataUser = new ArrayList<>();
    /**
     * Pairs of (first_name, foto), in the same order as dataUser.
     */
    ArrayList<Pair<String,String>> kar = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_shift);
        // Keeps the soft keyboard closed when the screen opens, even though the first field is an
        // EditText.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        );
        ActionBar mActionBar = getSupportActionBar();
        // DISPLAY_SHOW_CUSTOM replaces the default title with abs_layout. Because of that, tvTitle
        // and backAction are then found through the activity's findViewById.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        mActionBar.setCustomView(R.layout.abs_layout);
        TextView title=(AppCompatTextView)findViewById(R.id.tvTitle);
        title.setText("Add Shift");
        ImageView backAction = (ImageView) findViewById(R.id.backAction);
        backAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                add_shift_activity.this.finish();
            }
        });
        // Opens the preference store named "user-session". Both requests take id_perusahaan from
        // it.
        session=new SecurePreferences(this,"user-session","Mfs!@#$",true);
        route=new BaseRoute();
        LinearLayout parentLayout=(LinearLayout)findViewById(R.id.parent_layout);
        // Returning false lets the touch keep travelling to child views after the keyboard is
        // hidden, so taps on the form still work.
        parentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboard(view);
                return false;
            }
        });
        nama=(EditText)findViewById(R.id.shiftName);
        startTime=(TextView)findViewById(R.id.timeStart);
        endTime=(TextView)findViewById(R.id.timeEnd);
        startIstTime=(TextView)findViewById(R.id.timeStartIst);
        endIstTime=(TextView)findViewById(R.id.timeEndIst);
        telat=(EditText)findViewById(R.id.telatTxt);
        addBtn=(Button)findViewById(R.id.updateBtn);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The only check before sending is that telat is non-empty. If it is empty the tap
                // does nothing, with no message. Other fields, including time labels never set
                // through a dialog, go out as whatever text they hold.
                if(!telat.getText().toString().equals("")){
                    // Selected employees are sent as [{"id_karyawan": ...}, ...]
                    JSONArray jsonArray = new JSONArray();

                    // Only entries whose flag is exactly "yes" are sent. With none selected,
                    // id_account goes out as "[]". dataUser is filled only when loadUser's response
                    // arrives; until then it is empty.
                    for(int i =0;i<dataUser.size();i++){
                        if(dataUser.get(i).second.equals("yes")){
                            JSONObject person = new JSONObject();
                            try {
                                person.put("id_karyawan", dataUser.get(i).first);
                                jsonArray.put(person);
                            }catch (JSONException e){e.printStackTrace();}
                        }
                    }

                    // The selection is captured at tap time. Changes made to dataUser after this
                    // point do not alter the request already queued.
                    final String jsondata = jsonArray.toString();
                    final ProgressDialog sendCheck = ProgressDialog.show(add_shift_activity.this, "", "Connecting", true);
                    String url = route.getURL()+"rest_shift/add_shift";
                    // A new queue is made for each tap. Both callbacks stop it after the single
                    // request finishes, so it does not keep its dispatcher threads running.
                    final RequestQueue requestQueue = Volley.newRequestQueue(add_shift_activity.this);

                    StringRequest sendData = new StringRequest(Request.Method.POST, url,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    requestQueue.stop();
                                    try {
                                        Log.d("Error",response);
                                        JSONObject res = new JSONObject(response);
                                        // The server replies with JSON whose "error" field is "no"
                                        // on success. Any other value shows error_detail and
                                        // leaves the form open so the user can correct it and tap
                                        // again. A reply without these keys throws JSONException,
                                        // which is caught, so no toast appears.
                                        if(res.getString("error").equals("no")){
                                            Toast.makeText(add_shift_activity.this,"Sukses",Toast.LENGTH_SHORT).show();
                                            add_shift_activity.this.finish();
                                        }else{
                                            Toast.makeText(add_shift_activity.this,res.getString("error_detail"),Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {e.printStackTrace();}
                                    // On success finish() has already run, but the activity is
                                    // not destroyed yet, so the dialog is still dismissed.
                                    if(!isDestroyed()){
                                        sendCheck.dismiss();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    requestQueue.stop();
                                    // networkResponse is null when no HTTP reply arrived, as with
                                    // a timeout or no connection. In that case nothing is logged
                                    // and the user sees no message, only the progress dialog
                                    // closing.
                                    if(error.networkResponse!=null){
                                        Log.d("Error",""+new String(error.networkResponse.data));
                                    }
                                    if(!isFinishing()){
                                        sendCheck.dismiss();
                                    }
                                }
                            }) {
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<>();
                            params.put("id_perusahaan",session.getString("id_perusahaan"));
                            params.put("name",nama.getText().toString());
                            // The times are "HH:mm" strings from the picker dialogs, for example
                            // "08:00", or the label's layout text if no time was picked.
                            params.put("time_start",startTime.getText().toString());
                            params.put("time_end",endTime.getText().toString());
                            params.put("telat",telat.getText().toString());
                            params.put("rest_start",startIstTime.getText().toString());
                            params.put("rest_end",endIstTime.getText().toString());
                            params.put("id_account",jsondata);
                            return params;
                        }
                        @Override
                        protected Response<String> parseNetworkResponse(NetworkResponse response) {
                            try {
                                Log.d("Hasil",new String(response.data, HttpHeaderParser.parseCharset(response.headers)));
                            }catch (UnsupportedEncodingException e){e.printStackTrace();}
                            return super.parseNetworkResponse(response);
                        }
                    };
                    requestQueue.add(sendData);
                }
            }
        });

        LayoutInflater inflater=LayoutInflater.from(this);
        // Each dialog gets its own inflated copy of timepicker_layout, because one view can have
        // only one parent and each dialog needs its own picker.
        final View timeStart=inflater.inflate(R.layout.timepicker_layout,null);
        final View timeEnd=inflater.inflate(R.layout.timepicker_layout,null);
        final View rStart=inflater.inflate(R.layout.timepicker_layout,null);
        final View rEnd=inflater.inflate(R.layout.timepicker_layout,null);

        start=(TimePicker)timeStart.findViewById(R.id.timePick);
        end=(TimePicker)timeEnd.findViewById(R.id.timePick);
        startist=(TimePicker)rStart.findViewById(R.id.timePick);
        endist=(TimePicker)rEnd.findViewById(R.id.timePick);

        alertDialogBuilder= new AlertDialog.Builder(add_shift_activity.this);
        alertDialogBuilder.setView(timeStart);
        // With setCancelable(false) and only an OK button, back presses and outside taps do not
        // close the dialog. The only way out is to confirm a time, which always overwrites the
        // label.
        alertDialogBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Pads each part to two digits. For example, hour 7 and minute 5 become "07:05",
                // while 14 and 30 stay "14:30". getCurrentHour returns 0 to 23 whatever the
                // picker's display mode.
                String jam="";
                String menit="";
                if(start.getCurrentHour()<10){
                    jam="0"+start.getCurrentHour();
                }else{
                    jam=""+start.getCurrentHour();
                }
                if(start.getCurrentMinute()<10){
                    menit="0"+start.getCurrentMinute();
                }else{
                    menit=""+start.getCurrentMinute();
                }
                startTime.setText(jam+":"+menit);
                // Closes the dialog only after the label is updated. The dialog object stays in
                // the field so the next tap can show it again.
                dialog.cancel();
            }
        });
        startDialog = alertDialogBuilder.create();

        alertDialogBuilder2= new AlertDialog.Builder(add_shift_activity.this);
        alertDialogBuilder2.setView(timeEnd);
        // Same padding as the start dialog, written into endTime from its own picker.
        alertDialogBuilder2.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String jam="";
                String menit="";
                if(end.getCurrentHour()<10){
                    jam="0"+end.getCurrentHour();
                }else{
                    jam=""+end.getCurrentHour();
                }
                if(end.getCurrentMinute()<10){
                    menit="0"+end.getCurrentMinute();
                }else{
                    menit=""+end.getCurrentMinute();
                }
                endTime.setText(jam+":"+menit);
                dialog.cancel();
            }
        });
        endDialog = alertDialogBuilder2.create();

        alertDialogBuilder3= new AlertDialog.Builder(add_shift_activity.this);
        alertDialogBuilder3.setView(rStart);
        // Same padding, writing the rest-start time into startIstTime.
        alertDialogBuilder3.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String jam="";
                String menit="";
                if(startist.getCurrentHour()<10){
                    jam="0"+startist.getCurrentHour();
                }else{
                    jam=""+startist.getCurrentHour();
                }
                if(startist.getCurrentMinute()<10){
                    menit="0"+startist.getCurrentMinute();
                }else{
                    menit=""+startist.getCurrentMinute();
                }
                startIstTime.setText(jam+":"+menit);
                dialog.cancel();
            }
        });
        startIDialog = alertDialogBuilder3.create();

        alertDialogBuilder4= new AlertDialog.Builder(add_shift_activity.this);
        alertDialogBuilder4.setView(rEnd);
        // Same padding, writing the rest-end time into endIstTime.
        alertDialogBuilder4.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String jam="";
                String menit="";
                if(endist.getCurrentHour()<10){
                    jam="0"+endist.getCurrentHour();
                }else{
                    jam=""+endist.getCurrentHour();
                }
                if(endist.getCurrentMinute()<10){
                    menit="0"+endist.getCurrentMinute();
                }else{
                    menit=""+endist.getCurrentMinute();
                }
                endIstTime.setText(jam+":"+menit);
                dialog.cancel();
            }
        });
        endIDialog = alertDialogBuilder4.create();

        setStart=(ImageView)findViewById(R.id.setStart);
        setEnd=(ImageView)findViewById(R.id.setEnd);
        setIstStart=(ImageView)findViewById(R.id.setStartist);
        setIstEnd=(ImageView)findViewById(R.id.setEndIst);

        // Each icon only shows its prebuilt dialog. The picker opens at whatever it last held, so
        // reopening does not reset the time.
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

        // The employee load starts here. Until its response arrives, opening the selection dialog
        // shows an empty list, and the add button sends "[]" as id_account.
        loadUser();
        Button setKarBtn=(Button)findViewById(R.id.setKaryawan);
        // The layout's text is replaced at runtime. This button only opens the employee selection
        // dialog and sends nothing to the server.
        setKarBtn.setText("Submit");
        setKarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userDialog();
            }
        });
    }
    /**
     * Fetches this company's employees and fills dataKar, dataUser and kar. Until this succeeds,
     * those fields stay empty. If a JSONException interrupts the loop, the lists keep only the
     * entries built before it.
     */
    private void loadUser(){
        final ProgressDialog loadCheck = ProgressDialog.show(add_shift_activity.this, "", "Loading", true);
        // id_perusahaan is appended to the query string as it is, without URL encoding.
        String url = route.getURL() + "rest_adv/add_shift_detail";
        Log.d("Perus",session.getString("id_perusahaan"));
        final RequestQueue requestQueue = Volley.newRequestQueue(this);
        JsonArrayRequest sendData = new JsonArrayRequest(Request.Method.GET,url+"?id_perusahaan="+session.getString("id_perusahaan"), null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        requestQueue.stop();
                        // dataKar takes the whole response even if the parsing loop below stops
                        // early.
                        dataKar=response;
                        try {
                            // Fresh lists replace the old ones instead of being cleared. Each
                            // later call to userDialog hands the adapter the newest lists.
                            dataUser = new ArrayList<>();
                            kar = new ArrayList<>();
                            for (int i = 0; i < response.length(); i++) {
                                // Keeps each employee's "select" value as the server sends it.
                                // Only entries whose flag is exactly "yes" are included when the
                                // shift is added.
                                dataUser.add(new Pair(response.getJSONObject(i).getString("id"), response.getJSONObject(i).getString("select")));
                                kar.add(new Pair(response.getJSONObject(i).getString("first_name"),response.getJSONObject(i).getString("foto")));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (!isFinishing()) {
                            loadCheck.dismiss();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        requestQueue.stop();
                        // On failure the three employee fields keep their previous contents, which
                        // are empty on a first load. There is no automatic retry.
                        Toast.makeText(add_shift_activity.this, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show();
                        if (!isFinishing()) {
                            loadCheck.dismiss();
                        }
                    }
                }) {
            @Override
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                try {
                    Log.d("Hasil", new String(response.data, HttpHeaderParser.parseCharset(response.headers)));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return super.parseNetworkResponse(response);
            }
        };
        requestQueue.add(sendData);
    }
    /**
     * Builds a new dialog and adapter on every call. The adapter receives the current dataUser and
     * kar, and the activity itself.
     */
    private void userDialog(){
        LayoutInflater inflater =LayoutInflater.from(this);
        View userLayout=inflater.inflate(R.layout.view_user_radius_dialog,null);
        RecyclerView rv=(RecyclerView)userLayout.findViewById(R.id.listRad);
        final karyawanShiftAdapter adap=new karyawanShiftAdapter(dataUser,kar,this);
        RecyclerView.LayoutManager mLayoutManager =new LinearLayoutManager(this);
        rv.setLayoutManager(mLayoutManager);
        rv.setItemAnimator(new DefaultItemAnimator());
        rv.setAdapter(adap);
        final AutoCompleteTextView userFilter =(AutoCompleteTextView) userLayout.findViewById(R.id.userFilter);
        userFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Rebuilds both lists from dataKar on every keystroke, using a case-insensitive
                // substring match on first_name. For example, typing "an" keeps names containing
                // "An", "AN" or "an", and an empty filter keeps everyone. The flag is taken from
                // dataUser at the same index j, so choices made before filtering stay shown.
                ArrayList<Pair<String,String>> newList=new ArrayList<>();
                ArrayList<Pair<String,String>> karList=new ArrayList<>();
                for(int j=0;j<dataKar.length();j++){
                    try {
                        if(userFilter.getText().toString().equals("") || dataKar.getJSONObject(j).getString("first_name").toLowerCase().contains(userFilter.getText().toString().toLowerCase()) ){
                            newList.add(new Pair(dataKar.getJSONObject(j).getString("id"),dataUser.get(j).second));
                            karList.add(new Pair(dataKar.getJSONObject(j).getString("first_name"),dataKar.getJSONObject(j).getString("foto")));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                adap.updateList(newList,karList);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        AlertDialog.Builder dialog;
        dialog=new AlertDialog.Builder(this);
        // OK writes nothing back and only closes the dialog. The add button sends whatever flags
        // dataUser holds at that moment.
        dialog.setView(userLayout).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        AlertDialog alertDialog = dialog.create();
        alertDialog.setTitle("Karyawan Yang Masuk Pada Shift Ini");
        alertDialog.show();
    }
    /**
     * Swaps in a new Pair for every entry whose id equals value, because Pair fields cannot be
     * reassigned. An unknown id changes nothing, and duplicate ids are all updated. For example,
     * with ("12","no") at index 3, changeKar("12","yes") leaves ("12","yes") at index 3.
     */
    public void changeKar(String value,String selected){
        for(int i =0;i<dataUser.size();i++){
            if(dataUser.get(i).first.equals(value)){
                dataUser.set(i,new Pair<String,String>(value,selected));
            }
        }
    }
    protected void hideKeyboard(View view)
    {
        // Uses the touched view's window token. HIDE_NOT_ALWAYS leaves the keyboard up if it was
        // shown with SHOW_FORCED.
        InputMethodManager in = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
