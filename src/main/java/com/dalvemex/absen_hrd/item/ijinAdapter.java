/*
 * Shows a list of leave and attendance requests from a JSON array as cards, and lets a reviewer
 * open a detail dialog for each one and approve or reject it. For each bound position,
 * onBindViewHolder chooses a detail layout by the "tipe" value and fills it. It stores that view
 * in promptsView at the same index, builds an AlertDialog around it and shows the dialog when the
 * card is tapped. Requests still "waiting" get Approve and Not Approve buttons that call
 * send_approve, which POSTs the decision to the server and reports the reply in a toast.
 * updateList swaps the data and resizes promptsView so indexes keep matching positions.
 */
package com.dalvemex.absen_hrd.item;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dalvemex.absen_hrd.R;
import com.dalvemex.absen_hrd.library.BaseRoute;
import com.dalvemex.absen_hrd.view_foto;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ijinAdapter extends RecyclerView.Adapter<ijinAdapter.MyViewHolder> {
    /**
     * Each element is a JSON object whose keys are read in onBindViewHolder; the whole array is
     * swapped by updateList rather than edited in place.
     */
    private JSONArray listIjin;
    Context context;
    /**
     * One dialog content view per adapter position, indexed by position, so its length must equal
     * listIjin.length(); the constructor and updateList both keep that true.
     */
    View promptsView[];
    BaseRoute route;


    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView user, tipe,datetime, status;
        CardView box;

        /**
         * Looks up the row's views once so onBindViewHolder can set text without searching the
         * layout again.
         */
        public MyViewHolder(View view) {
            super(view);
            user = (TextView) view.findViewById(R.id.userIjin);
            tipe = (TextView) view.findViewById(R.id.tipeIjin);
            datetime= (TextView) view.findViewById(R.id.dateIjin);
            status = (TextView) view.findViewById(R.id.statusApp);
            box = (CardView) view.findViewById(R.id.cardClick);
            // The holder is a non-static inner class, so this assigns the adapter's shared route
            // field. Until at least one holder has been created, route is null and send_approve
            // cannot build its URL.
            route= new BaseRoute();
        }
    }

    public ijinAdapter(JSONArray listIjin, Context context) {
        this.context = context;
        this.listIjin = listIjin;
        // Sizing the array from the list here means a position from the same list always has a
        // slot.
        promptsView= new View[listIjin.length()];

    }

    /**
     * Every row inflates the same ijin_item layout; the position-based view type from
     * getItemViewType only stops holders from being shared between positions.
     */
    @Override
    public ijinAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ijin_item, parent, false);

        return new MyViewHolder(itemView);
    }

    /**
     * Fills both the card row and a separate dialog view for this position, and wires the card to
     * open that dialog. Any missing JSON key throws JSONException, which is caught at the end, so
     * the rest of the bind for that row is skipped.
     */
    @Override
    public void onBindViewHolder(final ijinAdapter.MyViewHolder holder, final int position) {

        try {
            final JSONObject data = listIjin.getJSONObject(position);

            // The "tipe" value picks which detail layout and which fields are used: cuti and izin
            // share one layout, while sakit, telat, konfirmasi and lembur each have their own.
            if(data.getString("tipe").equals("cuti") || data.getString("tipe").equals("izin")) {
                Log.d("Sukses",""+position);
                // Inflated without a parent because the view is not part of the list; it becomes
                // the content of the AlertDialog built further down.
                promptsView[position] = LayoutInflater.from(context).inflate(R.layout.cuti_izin_detail_dialog, null);
                TextView dateStart = (TextView) promptsView[position].findViewById(R.id.dateStart);
                TextView dateEnd = (TextView) promptsView[position].findViewById(R.id.dateEnd);
                TextView ket = (TextView) promptsView[position].findViewById(R.id.ket);


                dateStart.setText(data.getString("date_start"));
                dateEnd.setText(data.getString("date_end"));
                ket.setText(data.getString("notes"));
            }
            else if(data.getString("tipe").equals("sakit")) {
                Log.d("Sukses", "" + position);
                promptsView[position] = LayoutInflater.from(context).inflate(R.layout.sakit_detail_layout, null);
                TextView dateStart = (TextView) promptsView[position].findViewById(R.id.dateStart);
                TextView dateEnd = (TextView) promptsView[position].findViewById(R.id.dateEnd);
                TextView ket = (TextView) promptsView[position].findViewById(R.id.ket);
                TextView lampiranNama = (TextView) promptsView[position].findViewById(R.id.namaLampiran);

                Button viewLampiran = (Button) promptsView[position].findViewById(R.id.viewLampiran);

                dateStart.setText(data.getString("date_start"));
                dateEnd.setText(data.getString("date_end"));
                ket.setText(data.getString("notes"));
                // org.json's getString returns a JSON null as the text "null", so this comparison
                // is how an absent attachment is detected; the label keeps whatever text the
                // layout had.
                if (!data.getString("foto").equals("null")){
                    lampiranNama.setText(data.getString("foto"));
                }

                // The listener reads "foto" again at click time from the captured data object for
                // this position, so it follows the same null rule as the label above.
                viewLampiran.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            if (!data.getString("foto").equals("null")){
                                // The activity receives the file name prefixed with "foto_ijin/",
                                // for example "a.jpg" becomes "foto_ijin/a.jpg".
                                Intent img =new Intent(context,view_foto.class);
                                img.putExtra("foto","foto_ijin/"+data.getString("foto"));
                                context.startActivity(img);
                            }
                            else{
                                Toast.makeText(context, "Tidak ada lampiran", Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });



            }
            else if(data.getString("tipe").equals("telat")){
                Log.d("Sukses",""+position);
                promptsView[position] = LayoutInflater.from(context).inflate(R.layout.telat_detail_layout, null);
                TextView dateTelat = (TextView) promptsView[position].findViewById(R.id.dateTelat);
                TextView ket = (TextView) promptsView[position].findViewById(R.id.ket);
                TextView lampiranNama = (TextView) promptsView[position].findViewById(R.id.namaLampiran);

                Button viewLampiran = (Button) promptsView[position].findViewById(R.id.viewLampiran);

                // Late-arrival requests show the single "date" field here, while the other types
                // read "date_start".
                dateTelat.setText(data.getString("date"));
                ket.setText(data.getString("notes"));
                if (!data.getString("foto").equals("null")){
                    lampiranNama.setText(data.getString("foto"));
                }


                viewLampiran.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            if (!data.getString("foto").equals("null")){
                                Intent img =new Intent(context,view_foto.class);
                                img.putExtra("foto","foto_ijin/"+data.getString("foto"));
                                context.startActivity(img);
                            }
                            else{
                                Toast.makeText(context, "Tidak ada lampiran", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            else if(data.getString("tipe").equals("konfirmasi")){
                Log.d("Sukses",""+position);
                promptsView[position] = LayoutInflater.from(context).inflate(R.layout.konfirmasi_detail_layout, null);
                TextView dateKonf = (TextView) promptsView[position].findViewById(R.id.dateKonf);
                TextView timeKhusus = (TextView) promptsView[position].findViewById(R.id.timeKonf);
                TextView ket = (TextView) promptsView[position].findViewById(R.id.ket);

                dateKonf.setText(data.getString("date_start"));
                // A JSON null time leaves the field at its layout default instead of printing
                // "null".
                if(!data.getString("time_khusus").equals("null")){
                    timeKhusus.setText(data.getString("time_khusus"));
                }
                ket.setText(data.getString("notes"));
            }
            else if(data.getString("tipe").equals("lembur")){
                Log.d("Sukses",""+position);
                promptsView[position] = LayoutInflater.from(context).inflate(R.layout.lembur_detail_layout, null);
                TextView dateLembur = (TextView) promptsView[position].findViewById(R.id.dateLembur);
                TextView timeKhusus = (TextView) promptsView[position].findViewById(R.id.timeLembur);
                TextView ket = (TextView) promptsView[position].findViewById(R.id.ket);

                dateLembur.setText(data.getString("date_start"));
                if(!data.getString("time_khusus").equals("null")){
                    // Keeps the whole hours without a leading zero, for example "08:00:00" shows "8"
                    // and "10:00:00" shows "10".
                    timeKhusus.setText(Integer.parseInt(data.getString("time_khusus").split(":")[0])+"");
                }
                ket.setText(data.getString("notes"));
            }
            Log.d("Pos",""+position);
            // The lookups below run for every type, so each detail layout is expected to contain
            // these shared ids (statusApp, userIjin, tipeIjin, dateIjin, kethrd).
            final TextView statusApp = (TextView) promptsView[position].findViewById(R.id.statusApp);
            final TextView userIjin = (TextView) promptsView[position].findViewById(R.id.userIjin);
            final TextView tipeIjin = (TextView) promptsView[position].findViewById(R.id.tipeIjin);
            final TextView dateIjin = (TextView) promptsView[position].findViewById(R.id.dateIjin);
            final TextView kethrd= (TextView) promptsView[position].findViewById(R.id.kethrd);

            userIjin.setText(data.getString("first_name"));
            tipeIjin.setText(data.getString("tipe"));
            dateIjin.setText(data.getString("date")+", "+data.getString("time"));
            statusApp.setText(data.getString("status"));
            // The reviewer's note appears only when the server sent a non-null value.
            if(!data.getString("notes_admin").equals("null")){
                kethrd.setText(data.getString("notes_admin"));
            }


            // The card row shows the same name, type, date-time and status as the dialog header.
            holder.user.setText(data.getString("first_name"));
            holder.tipe.setText(data.getString("tipe"));
            holder.datetime.setText(data.getString("date")+", "+data.getString("time"));
            holder.status.setText(data.getString("status"));
            // The same colour is applied to the row badge and to the dialog badge. A status other
            // than these three leaves both backgrounds without a colour filter.
            switch (data.getString("status")){
                case "waiting":
                    holder.status.getBackground().setColorFilter(context.getResources().getColor(R.color.orangeYellow), PorterDuff.Mode.SRC_ATOP);
                    statusApp.getBackground().setColorFilter(context.getResources().getColor(R.color.orangeYellow), PorterDuff.Mode.SRC_ATOP);
                    break;
                case "approved":
                    holder.status.getBackground().setColorFilter(context.getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);
                    statusApp.getBackground().setColorFilter(context.getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);
                    break;
                case "unapproved":
                    holder.status.getBackground().setColorFilter(context.getResources().getColor(R.color.red), PorterDuff.Mode.SRC_ATOP);
                    statusApp.getBackground().setColorFilter(context.getResources().getColor(R.color.red), PorterDuff.Mode.SRC_ATOP);
                    break;
            }

            // Building Dialog
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            // The per-position view becomes the dialog body, so its contents match the row being
            // bound.
            alertDialogBuilder.setView(promptsView[position]);
            // Only waiting requests can be decided; every other status gets a single Ok button
            // that just closes the dialog.
            if(data.getString("status").equals("waiting")){
                alertDialogBuilder
                        .setPositiveButton("Approve",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.dismiss();
                                try {
                                    // Approval is sent as 1 with an empty reason.
                                    send_approve(data.getString("id_ijin"),1,"");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton("Not Approve",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.dismiss();

                                // This local promptsView and builder shadow the field and the
                                // outer builder. The field array is not touched, and the reason
                                // prompt is a fresh view each time.
                                final View promptsView= LayoutInflater.from(context).inflate(R.layout.not_approve_ket,null);
                                final EditText ket = (EditText) promptsView.findViewById(R.id.ket);
                                final android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(context);
                                alertDialogBuilder.setView(promptsView);
                                alertDialogBuilder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.dismiss();
                                        try {
                                            // The reason text is read when Ok is pressed, not when
                                            // the prompt opens, and it is sent with approval 0.
                                            send_approve(data.getString("id_ijin"),0,ket.getText().toString());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                android.app.AlertDialog k = alertDialogBuilder.create();
                                k.setTitle("Not Approve");
                                k.show();

                            }
                        });
            }
            else{
                alertDialogBuilder
                        .setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.dismiss();
                            }
                        });
            }

            // The dialog is created once per bind and only shown on tap. Binding the position
            // again replaces both the stored view and the listener.
            final AlertDialog alert = alertDialogBuilder.create();
            alert.setTitle("Detail Izin");
            holder.box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alert.show();
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        // The row count comes straight from the current JSON array, so it changes only when
        // updateList swaps the array.
        return listIjin.length();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it shifts whenever the list order changes.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives every row its own view type. RecyclerView only reuses a
        // holder for the same view type, so a holder is never rebound to a different position.
        return position;
    }
    /**
     * promptsView is reallocated before notifyDataSetChanged so that rebinding writes into an
     * array of the new length. Without that step, a longer list would index past the end of the
     * old array.
     */
    public void updateList(JSONArray newlist){
        listIjin = newlist;
        promptsView= new View[newlist.length()];
        notifyDataSetChanged();
    }

    private void send_approve(final String idijin, final int status, final String ket) {
        // The indeterminate progress dialog stays up until one of the two listeners below
        // dismisses it.
        final ProgressDialog sendCheck = ProgressDialog.show(context,"","Connecting",true);
        // The URL is built from the shared route object plus the approve endpoint.
        String URL = route.getURL()+"rest_hrd/approve";
        // A new request queue is created for each approval call and stopped once it is answered.
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        final StringRequest js = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Stopping the queue on both the success and error paths ends the one-off
                        // queue made for this call.
                        requestQueue.stop();
                        try {
                            Log.d("Error",response);
                            JSONObject res = new JSONObject(response);
                            // The server signals success with error equal to "no"; any other value
                            // shows its error_detail text instead.
                            if(res.getString("error").equals("no")) {
                                Toast.makeText(context, "Sukses", Toast.LENGTH_SHORT).show();
                            }
                            else {
                                Toast.makeText(context, res.getString("error_detail"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Placed after the catch so the progress dialog closes even when the reply
                        // is not valid JSON.
                        sendCheck.dismiss();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                requestQueue.stop();
                // networkResponse is null when no response arrived (timeout, no connection)
                if (error.networkResponse != null) {
                    Log.d("Error",new String(error.networkResponse.data));
                }
                // Concatenating with "" turns a null message into the text "null" instead of
                // throwing.
                Toast.makeText(context, ""+error.getMessage(), Toast.LENGTH_SHORT).show();

                sendCheck.dismiss();
            }
        }) {
            // Volley sends these pairs as the form-encoded POST body.
            @Override
            protected Map<String, String> getParams() {
                Map <String, String> params = new HashMap<String, String>();
                params.put("id_ijin", idijin);
                // The decision goes out as text, "1" for approve and "0" for not approve, and
                // ket_unapp carries the reason, which is empty on approval.
                params.put("approval",""+status);
                params.put("ket_unapp",ket);
                return params;
            }
        };
        // Adding the request starts it. Both listeners run on the main thread, so they can show
        // toasts and dismiss the dialog directly.
        requestQueue.add(js);

    }



}
