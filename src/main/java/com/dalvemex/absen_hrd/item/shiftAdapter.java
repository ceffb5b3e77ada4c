/*
 * Lists work shifts from a JSON array in shift_item rows, showing the name, the working hours and
 * the break hours, with each time cut to its first five characters. Tapping a row opens edit_shift
 * with the shift's raw fields as extras. Tapping the delete icon asks for confirmation, posts the
 * id to the server's delete_shift route through a one-off Volley queue, and on success calls
 * refresh() on the hosting activity_shift. As in the other adapters, route is assigned in the view
 * holder constructor and read only when a delete is confirmed.
 */
package com.dalvemex.absen_hrd.item;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dalvemex.absen_hrd.R;
import com.dalvemex.absen_hrd.activity_shift;
import com.dalvemex.absen_hrd.edit_shift;
import com.dalvemex.absen_hrd.library.BaseRoute;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class shiftAdapter extends RecyclerView.Adapter<shiftAdapter.MyViewHolder>{
    BaseRoute route;
    /**
     * Each element is read as a JSONObject with string fields id, name, time_start, time_end,
     * telat, rest_start and rest_end; it must not be null, because getItemCount calls length() on
     * it.
     */
    JSONArray listShift;
    Context context;
    public shiftAdapter(JSONArray listShift, Context context) {
        this.listShift = listShift;
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.shift_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(shiftAdapter.MyViewHolder holder, int position) {
        // Here i set data to my views
        try{
            // Final so that the listeners capture this position's object; a failure anywhere
            // before the listeners are attached leaves this row without click handling.
            final JSONObject item = listShift.getJSONObject(position);
            holder.nama.setText(item.getString("name"));
            // substring(0,5) keeps the first five characters, so "08:00:00" and "17:00:00" show as
            // "Jam Kerja : 08:00 - 17:00"; a value shorter than five characters throws
            // StringIndexOutOfBoundsException, which the JSONException catch does not handle.
            holder.detail.setText("Jam Kerja : " + item.getString("time_start").substring(0,5) + " - " + item.getString("time_end").substring(0,5));
            // The break is trimmed the same way but joined with no spaces around the dash, e.g.
            // "Istirahat : 12:00-13:00".
            holder.detail2.setText("Istirahat : " + item.getString("rest_start").substring(0,5) + "-" + item.getString("rest_end").substring(0,5));

            holder.box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The extras carry the untrimmed strings, including "telat", which the row
                        // itself doesn't display; all seven are read at tap time, so a missing key
                        // prints the exception and nothing opens.
                        Intent page = new Intent(context, edit_shift.class);
                        page.putExtra("id",item.getString("id"));
                        page.putExtra("name",item.getString("name"));
                        page.putExtra("time_start",item.getString("time_start"));
                        page.putExtra("time_end",item.getString("time_end"));
                        page.putExtra("telat",item.getString("telat"));
                        page.putExtra("rest_start",item.getString("rest_start"));
                        page.putExtra("rest_end",item.getString("rest_end"));
                        context.startActivity(page);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The id is read at tap time; a missing key means no dialog.
                        deleteDialog(item.getString("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public int getItemCount() {
        return listShift.length();
    }

    /**
     * Replaces the array reference and rebinds every visible row.
     */
    public void updateList(JSONArray data){
        listShift = data;
        notifyDataSetChanged();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder{

        TextView nama, detail, detail2;
        ImageView delete;
        RelativeLayout box;

        public MyViewHolder(View view) {
            super(view);
            nama = (TextView) view.findViewById(R.id.namaShift);
            detail = (TextView) view.findViewById(R.id.detailShift);
            detail2 = (TextView) view.findViewById(R.id.detailShift2);
            delete = (ImageView) view.findViewById(R.id.deleteBtn);
            box = (RelativeLayout) view.findViewById(R.id.cardClick);
            // route is set only when a holder is created. A delete tap always comes after a bind,
            // so deleteDialog always sees it set.
            route = new BaseRoute();
        }
    }

    @Override
    public long getItemId(int position) {
        // A row's id is its position.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets a distinct view type, so RecyclerView pools holders per position and
        // onCreateViewHolder runs for each new position.
        return position;
    }

    /**
     * Shows a confirmation dialog; only "Ya" starts the request, and "Tidak" closes the dialog
     * with no other effect.
     */
    private void deleteDialog(String id) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);

        builder.setMessage("Apakah anda yakin ingin menghapus data ini?")
                .setPositiveButton("Ya", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The spinner can't be cancelled by the user and is dismissed only by the
                        // two listeners below.
                        final ProgressDialog sendCheck = ProgressDialog.show(context, "", "Connecting", true);
                        String server_url = route.getURL() + "rest_shift/delete_shift";
                        // A new queue per delete, stopped by whichever listener runs.
                        final RequestQueue queue = Volley.newRequestQueue(context);
                        StringRequest deleteRequest = new StringRequest(Request.Method.POST,server_url, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                queue.stop();
                                try {
                                    JSONObject object = new JSONObject(response);
                                    // Success requires the reply to be a JSON object whose "error"
                                    // is "no"; any other value shows "error_detail". A parse
                                    // failure only prints, and the spinner still closes after the
                                    // try.
                                    if(object.getString("error").equals("no")){
                                        // After the toast, context is cast to activity_shift to
                                        // reload the list; any other context type throws
                                        // ClassCastException.
                                        Toast.makeText(context, "Sukses", Toast.LENGTH_SHORT).show();
                                        ((activity_shift)context).refresh();
                                    }else{
                                        Toast.makeText(context, object.getString("error_detail"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                sendCheck.dismiss();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                queue.stop();
                                // networkResponse is null when no response arrived (e.g. timeout or no connection)
                                if (error.networkResponse != null) {
                                    Log.d("Error", "" + new String(error.networkResponse.data));
                                }
                                // After the optional log, the user is told that the server could
                                // not be reached, then the spinner closes.
                                Toast.makeText(context, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show();
                                sendCheck.dismiss();
                            }
                        }){
                            @Override
                            protected Map<String, String> getParams() {
                                Map<String,String> params = new HashMap<String, String>();
                                // Volley form-encodes this map into the POST body, so the shift's
                                // id is sent under the key "id".
                                params.put("id",id);
                                return params;
                            }

                            @Override
                            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                                try {
                                    // Decoded with the header charset only for logging;
                                    // super.parseNetworkResponse still builds the string passed to
                                    // onResponse.
                                    String utf8String = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                                    Log.d("Hasil",utf8String);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                return super.parseNetworkResponse(response);
                            }
                        };
                        queue.add(deleteRequest);
                    }
                })
                .setNegativeButton("Tidak", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // User cancelled the dialog

                    }
                });
        // Create the AlertDialog object and show it
        android.app.AlertDialog alert = builder.create();
        // The title is set on the created dialog before it is shown.
        alert.setTitle("Delete Shift");
        alert.show();
    }
}
