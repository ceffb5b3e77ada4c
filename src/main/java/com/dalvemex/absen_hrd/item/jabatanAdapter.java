/*
 * Binds only the nama_jabatan text and a tap listener for each row, and reads the record's id and
 * name from its JSONObject when the tap happens. editDialog builds a fresh dialog each time,
 * filled in with the current name, and each of its two buttons sends one POST through its own
 * Volley queue. Both requests follow the same sequence: show a progress dialog, send, stop the
 * queue, and read error and error_detail from the JSON reply. On success they refresh the
 * activity, then dismiss the progress dialog if the activity is still running. route is set when a
 * holder is created and is used only inside editDialog.
 */
package com.dalvemex.absen_hrd.item;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import com.dalvemex.absen_hrd.activity_jabatan;
import com.dalvemex.absen_hrd.library.BaseRoute;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one row per entry of listJab. Tapping a row opens a dialog that updates or deletes that
 * entry on the server. context must be an Activity for the isFinishing checks, and an
 * activity_jabatan for the refresh after Update or Delete.
 */
public class jabatanAdapter extends RecyclerView.Adapter<jabatanAdapter.MyViewHolder> {
    /**
     * Backing records, each read for nama_jabatan and id; the array is kept as given and swapped
     * out by updateList.
     */
    JSONArray listJab;
    Context context;
    /**
     * Assigned in the holder constructor. editDialog runs only after a row has been created and
     * tapped, so a holder has set it by then.
     */
    BaseRoute route;
    View promptsView;

    /**
     * Holds the name label and the layout that takes the tap.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView nama;
        RelativeLayout box;

        public MyViewHolder(View itemView) {
            super(itemView);

            nama = itemView.findViewById(R.id.namaJabatan);
            box = itemView.findViewById(R.id.cardClick);
            // Each new holder replaces route with a fresh BaseRoute.
            route = new BaseRoute();
        }
    }

    public jabatanAdapter(JSONArray listJab, Context context) {
        this.listJab = listJab;
        this.context = context;
    }

    /**
     * viewType is not used, so every row inflates jabatan_item; passing false leaves attaching the
     * view to RecyclerView.
     */
    @Override
    public jabatanAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.jabatan_item, parent, false);
        return new jabatanAdapter.MyViewHolder(itemView);
    }

    /**
     * A record without nama_jabatan throws, which is caught, and the row then gets no listener
     * from this bind.
     */
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
        try {
            final JSONObject jabatan = listJab.getJSONObject(position);

            holder.nama.setText(jabatan.getString("nama_jabatan"));
            holder.box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // id and name are read at tap time; a missing id throws JSONException and
                        // no dialog opens.
                        editDialog(jabatan.getString("nama_jabatan"), jabatan.getString("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // The length of the current array, which updateList can replace.
        return listJab.length();
    }

    /**
     * Swaps in the new array and redraws every row; no per-position state needs resizing here.
     */
    public void updateList(JSONArray listJab) {
        this.listJab = listJab;
        notifyDataSetChanged();
    }

    /**
     * Builds and shows the edit dialog for one record: namaJabatan fills the text box, and idJab
     * is sent by both Update and Delete.
     */
    private void editDialog(String namaJabatan, final String idJab) {
        // A new view is inflated on each call, so text typed into a dialog that was closed is not
        // kept.
        View promptsView = LayoutInflater.from(context).inflate(R.layout.add_jabatan_dialog, null);
        final EditText nama = promptsView.findViewById(R.id.jabatanTxt);
        nama.setText(namaJabatan);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        //dialog layout
        alertDialogBuilder.setView(promptsView)
                .setPositiveButton("Update",
                        new DialogInterface.OnClickListener() {
                            // Update: the builder's button closes the edit dialog once this
                            // returns, while the progress dialog below stays until a listener
                            // dismisses it.
                            public void onClick(DialogInterface dialog, int id) {
                                final ProgressDialog sendCheck = ProgressDialog.show(context, "", "Connecting", true);
                                String url = route.getURL() + "rest_jabatan/edit_jabatan";

                                // A new request queue is created for each tap, and stopped once
                                // its one request is answered.
                                final RequestQueue requestQueue = Volley.newRequestQueue(context);
                                StringRequest sendData = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        requestQueue.stop();
                                        try {
                                            JSONObject object = new JSONObject(response);
                                            // Success means the error field equals no; any other
                                            // value shows error_detail.
                                            if (object.getString("error").equals("no")) {
                                                Toast.makeText(context, "Sukses", Toast.LENGTH_SHORT).show();
                                                ((activity_jabatan) context).refresh();
                                            } else {
                                                Toast.makeText(context, object.getString("error_detail"), Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (JSONException e) {
                                            // A reply that is not JSON, or that has no error
                                            // field, gets the same connection-failure toast as a
                                            // network error.
                                            e.printStackTrace();
                                            Toast.makeText(context, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show();
                                        }

                                        // Dismissing is skipped once the activity is finishing,
                                        // since the window that holds the progress dialog is being
                                        // removed.
                                        if (!((Activity)context).isFinishing()) {
                                            sendCheck.dismiss();
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        requestQueue.stop();
                                        // no response body when the connection itself failed
                                        if (error.networkResponse != null) {
                                            Log.d("Error", "" + new String(error.networkResponse.data));
                                        }
                                        // Volley sends both connection failures and non-success
                                        // HTTP statuses here, and both show the same text.
                                        Toast.makeText(context, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show();
                                        if (!((Activity)context).isFinishing()) {
                                            sendCheck.dismiss();
                                        }
                                    }
                                }) {
                                    @Override
                                    protected Map<String, String> getParams() {
                                        // Posting parameters ke post url
                                        Map<String, String> params = new HashMap<>();

                                        // getParams runs when Volley builds the body, so the name
                                        // is whatever the box held when Update was tapped; an
                                        // empty box sends an empty name.
                                        params.put("id", idJab);
                                        params.put("nama_jabatan", nama.getText().toString());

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

                                // request add
                                requestQueue.add(sendData);
                            }
                        }).setNegativeButton("Delete",
                        new DialogInterface.OnClickListener() {
                            // Delete follows the same steps as Update but calls delete_jabatan,
                            // with no extra confirmation; only the id is posted, so text typed
                            // into the box is ignored.
                            public void onClick(DialogInterface dialog, int id) {
                                final ProgressDialog sendCheck = ProgressDialog.show(context, "", "Connecting", true);
                                String url = route.getURL() + "rest_jabatan/delete_jabatan";

                                // A separate queue for this request, stopped in both listeners
                                // like the Update queue.
                                final RequestQueue requestQueue = Volley.newRequestQueue(context);
                                StringRequest sendData = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        requestQueue.stop();
                                        try {
                                            JSONObject object = new JSONObject(response);
                                            if (object.getString("error").equals("no")) {
                                                Toast.makeText(context, "Sukses", Toast.LENGTH_SHORT).show();
                                                ((activity_jabatan) context).refresh();
                                            } else {
                                                Toast.makeText(context, object.getString("error_detail"), Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Toast.makeText(context, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show();
                                        }

                                        if (!((Activity)context).isFinishing()) {
                                            sendCheck.dismiss();
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        requestQueue.stop();
                                        // no response body when the connection itself failed
                                        if (error.networkResponse != null) {
                                            Log.d("Error", "" + new String(error.networkResponse.data));
                                        }
                                        Toast.makeText(context, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show();
                                        if (!((Activity)context).isFinishing()) {
                                            sendCheck.dismiss();
                                        }
                                    }
                                }) {
                                    @Override
                                    protected Map<String, String> getParams() {
                                        // Posting parameters ke post url
                                        Map<String, String> params = new HashMap<>();

                                        // The server receives only the record id.
                                        params.put("id", idJab);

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

                                // request add
                                requestQueue.add(sendData);
                            }
                        });

        // create alert dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();
        // Each tap builds and shows a new dialog, and no reference to it is kept after this method
        // returns.
        alertDialog.setTitle("Edit Jabatan");
        alertDialog.show();
    }

    /**
     * Ids are positions, not the records' id fields.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Every position is its own view type, so a holder is reused only at the position it was made
     * for.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
