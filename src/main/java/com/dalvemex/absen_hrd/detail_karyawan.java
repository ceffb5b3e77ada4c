/*
 * Loads one record, chosen by the id_user intent extra, into an edit form and posts the edited
 * form back to the server. onCreate builds the spinners and first fetches the position list for
 * the session's id_perusahaan. Only when that list arrives does it fill the jabatan spinner and
 * call loadData, because loadData selects a position by matching names against that spinner. idJab
 * holds the position ids in the same order as the spinner items, and updateData uses it to turn
 * the selected item back into an id. The update button calls updateData, which sends every form
 * value in one POST and closes the screen when the server answers with error set to no.
 */
package com.dalvemex.absen_hrd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dalvemex.absen_hrd.library.BaseRoute;
import com.dalvemex.absen_hrd.library.SecurePreferences;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class detail_karyawan extends AppCompatActivity {
    BaseRoute route;
    SecurePreferences session;

    RequestOptions requestOptions;
    ProgressDialog loadCheck;

    ArrayList<String> idJab;
    Spinner jabatan, status, agama, tanggungan;
    ArrayAdapter<String> statusAdapter, agamaAdapter, tanggunganAdapter, jabAdapter;
    Switch radius;
    EditText pokok, lembur;
    CheckBox pajak, bK, bTK;
    ImageView fotoKK;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_karyawan);
        // Keeps the keyboard closed when the screen opens, even though the form has text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        //CUSTOM ACTIONBAR
        //=================================================
        ActionBar actionBar = getSupportActionBar();
        // Only the custom view is shown, so the title and back button come from abs_layout instead
        // of the default bar.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.abs_layout);

        AppCompatTextView title = (AppCompatTextView) findViewById(R.id.tvTitle);
        title.setText("Detail Karyawan");

        ImageView imageView = (ImageView) findViewById(R.id.backAction);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        //=================================================

        RelativeLayout parent_layout = (RelativeLayout) findViewById(R.id.parent_layout);
        // Tapping outside the fields hides the keyboard; returning false lets the touch reach
        // other handlers.
        parent_layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(v);
                return false;
            }
        });

        //koneksi
        route = new BaseRoute();
        session = new SecurePreferences(this, "user-session", "Mfs!@#$", true);

        //Cover Load Foto
        requestOptions = new RequestOptions();
        // Glide shows the progress animation while the fotoKK image loads, and the default profile
        // image if loading fails.
        requestOptions.placeholder(R.drawable.progress_animation);
        requestOptions.error(R.drawable.default_profile);

        fotoKK = (ImageView) findViewById(R.id.fotoKK);
        jabatan = (Spinner) findViewById(R.id.jabSpinner);
        status = (Spinner) findViewById(R.id.statusList);
        agama = (Spinner) findViewById(R.id.agamaList);
        tanggungan = (Spinner) findViewById(R.id.tanggungan);
        pokok = (EditText) findViewById(R.id.pokokTxt);
        lembur = (EditText) findViewById(R.id.lemburTxt);
        radius = (Switch) findViewById(R.id.switchStatus);
        pajak = (CheckBox) findViewById(R.id.pajak);
        bK = (CheckBox) findViewById(R.id.bpjsK);
        bTK = (CheckBox) findViewById(R.id.bpjsTK);

        // This dialog is dismissed by loadData's callbacks, which start after the position list
        // arrives, or here when the position list fails.
        loadCheck = ProgressDialog.show(this, "", "Loading", true);
        String url = route.getURL()+"rest_jabatan/data_jabatan";
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // The company id from the stored session goes in the query string. The reply must be a
        // JSON array of objects that each carry nama_jabatan and id.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url+"?id_perusahaan="+session.getString("id_perusahaan"), null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                ArrayList<String> listjab = new ArrayList<>();
                idJab = new ArrayList<>();

                // Names and ids are appended in the same pass, so spinner item i matches
                // idJab.get(i). For example, [{"id":"7","nama_jabatan":"Staff"}] gives item 0
                // Staff and id 7.
                for (int i = 0; i < response.length(); i++){
                    try {
                        listjab.add(response.getJSONObject(i).getString("nama_jabatan"));
                        idJab.add(response.getJSONObject(i).getString("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                jabAdapter = new ArrayAdapter<>(detail_karyawan.this,
                        android.R.layout.simple_spinner_item,listjab);
                jabAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                jabatan.setAdapter(jabAdapter);

                loadData();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error", error.getMessage()+"");
                Toast.makeText(detail_karyawan.this, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show();
                // isDestroyed keeps a reply that comes after the screen closed from dismissing a
                // dialog whose window is gone.
                if(!isDestroyed()) loadCheck.dismiss();
            }
        });

        requestQueue.add(jsonArrayRequest);

        // The fixed spinners take their items from string arrays. loadData picks entries by
        // position and updateData by label, so each array's order and wording must match the cases
        // in those methods.
        statusAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,getResources().getStringArray(R.array.status_menikah));
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        status.setAdapter(statusAdapter);

        agamaAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,getResources().getStringArray(R.array.agama));
        agamaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        agama.setAdapter(agamaAdapter);

        tanggunganAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,getResources().getStringArray(R.array.tanggungan));
        tanggunganAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tanggungan.setAdapter(tanggunganAdapter);

        Button button = (Button) findViewById(R.id.updateBtn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateData();
            }
        });
    }

    private void loadData(){
        String url = route.getURL()+"rest_hrd/view_karyawan";
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.GET, url+"?id="+ getIntent().getStringExtra("id_user"),
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A screen closed before the reply (e.g. turned) has nothing left to fill.
                if (isDestroyed()) return;
                // Every field is read as a string. A missing key throws JSONException and stops
                // filling the form at that field, but the dialog below is still dismissed.
                try {
                    // The server sends the text null when no position is set, which leaves the
                    // spinner on its first item. Otherwise the name is compared with each item:
                    // Staff at item 2 selects item 2, and a name not in the list also leaves the
                    // first item.
                    if (!response.getString("nama_jabatan").equals("null")) {
                        for (int i=0; i < idJab.size(); i++){
                            if (response.getString("nama_jabatan").equals(jabatan.getItemAtPosition(i).toString())) {
                                jabatan.setSelection(i);
                                break;
                            }
                        }
                    }

                    pokok.setText(response.getString("gpokok"));
                    lembur.setText(response.getString("glembur"));

                    // Only the text active turns the switch on; any other value leaves it as the
                    // layout set it.
                    if (response.getString("radius").equals("active")) {
                        radius.setChecked(true);
                    }

                    // Maps the stored code to a spinner position, k to 1 and tk to 0. updateData
                    // maps back by label, so item 0 of status_menikah must read Belum Menikah and
                    // item 1 Sudah Menikah for a save to send the same code back.
                    switch (response.getString("status_nikah")){
                        case "k":
                            status.setSelection(1);
                            break;
                        case "tk":
                            status.setSelection(0);
                            break;
                    }

                    // The count 0 to 3 is used directly as the position; any other value leaves
                    // the spinner on its first item.
                    switch (response.getString("jml_tg")){
                        case "0":
                            tanggungan.setSelection(0);
                            break;
                        case "1":
                            tanggungan.setSelection(1);
                            break;
                        case "2":
                            tanggungan.setSelection(2);
                            break;
                        case "3":
                            tanggungan.setSelection(3);
                            break;
                    }

                    // Codes map to positions 0 to 5 in the order islam, kristen, katolik, hindu,
                    // buddha, konghucu, which must match the label order in the agama array. An
                    // unknown code keeps position 0.
                    switch (response.getString("agama")){
                        case "islam":
                            agama.setSelection(0);
                            break;
                        case "kristen":
                            agama.setSelection(1);
                            break;
                        case "katolik":
                            agama.setSelection(2);
                            break;
                        case "hindu":
                            agama.setSelection(3);
                            break;
                        case "buddha":
                            agama.setSelection(4);
                            break;
                        case "konghucu":
                            agama.setSelection(5);
                            break;
                    }

                    // An empty foto_kk means there is no photo, so the image keeps its layout
                    // content and gets no click handler.
                    if (!response.getString("foto_kk").equals("")) {
                        Glide.with(detail_karyawan.this)
                                .setDefaultRequestOptions(requestOptions)
                                .load(route.getURL() + "filesupload/foto_kk/" + response.getString("foto_kk"))
                                .into(fotoKK);

                        // Copied into a final local so the click listener can use it after this
                        // callback returns. The viewer gets only foto_kk/ plus the file name, not
                        // the full URL Glide loads above.
                        final String url = "foto_kk/"+response.getString("foto_kk");
                        fotoKK.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(detail_karyawan.this, view_foto.class);
                                intent.putExtra("foto", url);
                                startActivities(new Intent[]{intent});
                            }
                        });
                    }

                    // Each flag is set only when the server sends 1; other values leave the box as
                    // the layout set it.
                    if (response.getString("pajak").equals("1")) pajak.setChecked(true);
                    if (response.getString("bpjs_kes").equals("1")) bK.setChecked(true);
                    if (response.getString("bpjs_tk").equals("1")) bTK.setChecked(true);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Also reached after a JSONException, so a partly filled form still ends the
                // loading dialog.
                if(!isFinishing()) loadCheck.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error", error.getMessage()+"");
                if(!isFinishing()) loadCheck.dismiss();
            }
        }){
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Decodes the body with the charset named in the headers only to log it. The
                // parsed result still comes from the superclass, so an unsupported charset only
                // prints a stack trace.
                try {
                    String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                    Log.d("Hasil", jsonString);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return super.parseNetworkResponse(response);
            }
        };

        requestQueue.add(objectRequest);
    }

    private void updateData(){
        // This dialog is separate from loadCheck; each save creates its own, and this request's
        // callbacks dismiss it.
        final ProgressDialog statusLoad = ProgressDialog.show(this, "", "Connecting", true);
        String url = route.getURL()+"rest_hrd/update_karyawan";

        // Each save gets its own queue, and both callbacks stop it once the single request is
        // done, which ends that queue's dispatchers.
        final RequestQueue requestQueue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                requestQueue.stop();
                try {
                    Log.d("Error", response);
                    JSONObject jsonObject = new JSONObject(response);
                    // error equal to no means the save worked, and the screen closes. Any other
                    // value shows error_detail. A reply that is not JSON or lacks these keys shows
                    // the connection failure message.
                    if (jsonObject.getString("error").equals("no")){
                        Toast.makeText(detail_karyawan.this, "Sukses", Toast.LENGTH_SHORT).show();
                        finish();
                    }else{
                        Toast.makeText(detail_karyawan.this, jsonObject.getString("error_detail"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(detail_karyawan.this, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show();
                }

                if(!isFinishing()) statusLoad.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                requestQueue.stop();
                // Joining with an empty string makes a null error message show as the text null.
                Toast.makeText(detail_karyawan.this, error.getMessage()+"", Toast.LENGTH_SHORT).show();
                if(!isFinishing()) statusLoad.dismiss();
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls this when it builds the request body, so the values are whatever
                // the form holds at that moment.
                Map<String, String> parameters = new HashMap<>();
                parameters.put("id", getIntent().getStringExtra("id_user"));
                // Needs the position list to have loaded, since idJab is only created in its
                // response. The selected position indexes idJab in spinner order, so with the
                // earlier example item 0 Staff sends jabatan 7.
                parameters.put("jabatan", idJab.get(jabatan.getSelectedItemPosition()));

                if (radius.isChecked()){
                    parameters.put("radius", "active");
                }else{
                    parameters.put("radius", "inactive");
                }

                // Labels 0 to 3 are sent unchanged; any other label leaves jumlah_tanggungan out
                // of the request.
                switch (tanggungan.getSelectedItem().toString()){
                    case "0":
                        parameters.put("jumlah_tanggungan", "0");
                        break;
                    case "1":
                        parameters.put("jumlah_tanggungan", "1");
                        break;
                    case "2":
                        parameters.put("jumlah_tanggungan", "2");
                        break;
                    case "3":
                        parameters.put("jumlah_tanggungan", "3");
                        break;
                }

                // Labels are turned back into the codes loadData reads, Belum Menikah to tk and
                // Sudah Menikah to k. Any other label leaves status_menikah out.
                switch (status.getSelectedItem().toString()){
                    case "Belum Menikah":
                        parameters.put("status_menikah", "tk");
                        break;
                    case "Sudah Menikah":
                        parameters.put("status_menikah", "k");
                        break;
                }

                // The same round trip for agama. For example, Kristen Protestan is sent as
                // kristen, which loadData maps back to position 1. An unmatched label leaves the
                // key out.
                switch (agama.getSelectedItem().toString()){
                    case "Islam":
                        parameters.put("agama", "islam");
                        break;
                    case "Kristen Protestan":
                        parameters.put("agama", "kristen");
                        break;
                    case "Katolik":
                        parameters.put("agama", "katolik");
                        break;
                    case "Hindu":
                        parameters.put("agama", "hindu");
                        break;
                    case "Buddha":
                        parameters.put("agama", "buddha");
                        break;
                    case "Kong Hu Cu":
                        parameters.put("agama", "konghucu");
                        break;
                }

                // Pay fields are sent as typed, with no number check here; an empty field sends an
                // empty string.
                parameters.put("gpokok", pokok.getText().toString());
                parameters.put("glembur", lembur.getText().toString());

                // Unlike the spinners, the switch and the check boxes always send a value, active
                // or inactive and 1 or 0, so an unchecked box is sent as 0 rather than left out.
                if (pajak.isChecked()){
                    parameters.put("pajak", "1");
                }else{
                    parameters.put("pajak", "0");
                }

                if (bK.isChecked()){
                    parameters.put("bpjs_kes", "1");
                }else{
                    parameters.put("bpjs_kes", "0");
                }

                if (bTK.isChecked()){
                    parameters.put("bpjs_tk", "1");
                }else{
                    parameters.put("bpjs_tk", "0");
                }

                return parameters;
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

    protected void hideKeyboard(View view) {
        // Same as the touch handler above: uses the touched view's window token and does not hide
        // a keyboard shown with SHOW_FORCED.
        InputMethodManager in = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
