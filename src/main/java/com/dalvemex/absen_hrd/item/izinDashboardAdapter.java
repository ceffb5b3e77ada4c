/*
 * Lists request records from a JSONArray in a RecyclerView and lets each row open a detail dialog,
 * where records whose status is waiting can be approved or rejected. For each bound position,
 * onBindViewHolder picks a detail layout by the tipe field and inflates it into promptsView at
 * that index. It fills that layout and the row from the same JSONObject, then builds an
 * AlertDialog around the layout, which the row's card shows on tap. The Approve and Not Approve
 * buttons call send_approve, which posts the decision to the server and, on success, asks the
 * hosting main_activity to refresh. promptsView must keep the length of listIjin, so the
 * constructor and updateList both size it from the array.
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

import androidx.annotation.NonNull;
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
import com.dalvemex.absen_hrd.main_activity;
import com.dalvemex.absen_hrd.view_foto;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class izinDashboardAdapter extends RecyclerView.Adapter<izinDashboardAdapter.MyViewHolder> {
    /**
     * Backing records, one JSONObject per row; the constructor keeps the given array itself and
     * each bind reads from it.
     */
    private JSONArray listIjin;
    /**
     * One detail view per position, inflated in onBindViewHolder and handed to that row's dialog;
     * positions index into it directly, so its length must match listIjin.
     */
    View[] promptsView;
    /**
     * Used to inflate views, build dialogs and toasts, and start view_foto; after a successful
     * approval it is also cast to main_activity.
     */
    Context context;
    BaseRoute route;

    /**
     * Holds the row's four labels and the card whose tap opens the detail dialog.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView user, tipe, datetime, status;
        CardView box;

        public MyViewHolder(View itemView) {
            super(itemView);

            user = itemView.findViewById(R.id.userIjin);
            tipe = itemView.findViewById(R.id.tipeIjin);
            datetime = itemView.findViewById(R.id.dateIjin);
            status = itemView.findViewById(R.id.statusApp);
            box = itemView.findViewById(R.id.cardClick);
            // route is assigned only when a holder is created. send_approve reads it, and it is
            // reached only from the dialog of a bound row, so route is set by then.
            route = new BaseRoute();
        }
    }

    /**
     * listIjin must not be null; promptsView gets one empty slot per record, and each slot is
     * filled when its row is bound.
     */
    public izinDashboardAdapter(JSONArray listIjin, Context context) {
        this.context = context;
        this.listIjin = listIjin;
        promptsView = new View[listIjin.length()];
    }

    /**
     * viewType is ignored, so every row uses the same item layout; passing false leaves attaching
     * the view to RecyclerView.
     */
    @Override
    public izinDashboardAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.izin_home_item, parent, false);
        return new izinDashboardAdapter.MyViewHolder(itemView);
    }

    /**
     * Fills a detail layout chosen by tipe, then the header fields shared by all detail layouts
     * and the row itself, and tints both status labels. It then builds the dialog and attaches it
     * to the card's click. A missing key throws JSONException, which ends binding at that point,
     * so later steps, including the click listener, are skipped for that row.
     */
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
        try {
            final JSONObject data = listIjin.getJSONObject(position);

            // tipe picks one of five detail layouts, and cuti and izin share one. The shared steps
            // after this chain read promptsView[position], so tipe is expected to be one of these
            // values.
            if (data.getString("tipe").equals("cuti") || data.getString("tipe").equals("izin")) {
                Log.d("Sukses", "" + position);
                // Inflated with no parent because the view is later given to
                // AlertDialog.Builder.setView, which places it in the dialog window.
                promptsView[position] = LayoutInflater.from(context).inflate(R.layout.cuti_izin_detail_dialog, null);
                TextView dateStart = promptsView[position].findViewById(R.id.dateStart);
                TextView dateEnd = promptsView[position].findViewById(R.id.dateEnd);
                TextView ket = promptsView[position].findViewById(R.id.ket);

                dateStart.setText(data.getString("date_start"));
                dateEnd.setText(data.getString("date_end"));
                ket.setText(data.getString("notes"));
            } else
            if (data.getString("tipe").equals("sakit")) {
                Log.d("Sukses", "" + position);
                promptsView[position] = LayoutInflater.from(context).inflate(R.layout.sakit_detail_layout, null);
                TextView dateStart = promptsView[position].findViewById(R.id.dateStart);
                TextView dateEnd = promptsView[position].findViewById(R.id.dateEnd);
                TextView ket = promptsView[position].findViewById(R.id.ket);
                TextView fileSakit = promptsView[position].findViewById(R.id.namaLampiran);
                Button viewLampiran = promptsView[position].findViewById(R.id.viewLampiran);

                dateStart.setText(data.getString("date_start"));
                dateEnd.setText(data.getString("date_end"));
                ket.setText(data.getString("notes"));

                // org.json's getString turns a JSON null into the text "null", so that text means
                // there is no attachment; the name label then keeps its layout text.
                if (!data.getString("foto").equals("null")) {
                    fileSakit.setText(data.getString("foto"));
                }

                // The listener checks foto again at click time; with no attachment it shows a
                // toast instead of opening view_foto.
                viewLampiran.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (!data.getString("foto").equals("null")) {
                                Intent i = new Intent(context, view_foto.class);
                                // view_foto gets the file name under foto_ijin; for example, foto
                                // "a.jpg" is passed as "foto_ijin/a.jpg".
                                i.putExtra("foto", "foto_ijin/" + data.getString("foto"));
                                context.startActivity(i);
                            } else {
                                Toast.makeText(context, "Tidak ada lampiran", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else
            if (data.getString("tipe").equals("telat")) {
                Log.d("Sukses", "" + position);
                promptsView[position] = LayoutInflater.from(context).inflate(R.layout.telat_detail_layout, null);
                TextView dateTelat = promptsView[position].findViewById(R.id.dateTelat);
                TextView ket = promptsView[position].findViewById(R.id.ket);
                TextView fileTelat = promptsView[position].findViewById(R.id.namaLampiran);
                Button viewLampiran = promptsView[position].findViewById(R.id.viewLampiran);

                // This layout has a single date, taken from the same date key that the header line
                // below also shows.
                dateTelat.setText(data.getString("date"));
                ket.setText(data.getString("notes"));

                if (!data.getString("foto").equals("null")) {
                    fileTelat.setText(data.getString("foto"));
                }

                viewLampiran.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (!data.getString("foto").equals("null")) {
                                Intent i = new Intent(context, view_foto.class);
                                i.putExtra("foto", "foto_ijin/" + data.getString("foto"));
                                context.startActivity(i);
                            } else {
                                Toast.makeText(context, "Tidak ada lampiran", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else
            if (data.getString("tipe").equals("konfirmasi")) {
                Log.d("Sukses", "" + position);
                promptsView[position] = LayoutInflater.from(context).inflate(R.layout.konfirmasi_detail_layout, null);
                TextView dateKonfirmasi = promptsView[position].findViewById(R.id.dateKonf);
                TextView timeKonfirmasi = promptsView[position].findViewById(R.id.timeKonf);
                TextView ketKonf = promptsView[position].findViewById(R.id.ket);

                dateKonfirmasi.setText(data.getString("date_start"));
                // time_khusus may be JSON null, and then the time label keeps its layout text.
                if (!data.getString("time_khusus").equals("null")) {
                    timeKonfirmasi.setText(data.getString("time_khusus"));
                }
                ketKonf.setText(data.getString("notes"));
            } else
            if (data.getString("tipe").equals("lembur")) {
                Log.d("Sukses", "" + position);
                promptsView[position] = LayoutInflater.from(context).inflate(R.layout.lembur_detail_layout, null);
                TextView dateLembur = promptsView[position].findViewById(R.id.dateLembur);
                TextView timeLembur = promptsView[position].findViewById(R.id.timeLembur);
                TextView ketLembur = promptsView[position].findViewById(R.id.ket);

                dateLembur.setText(data.getString("date_start"));
                if (!data.getString("time_khusus").equals("null")) {
                    // Shows the whole hours without a leading zero, e.g. "03:00" shows as "3" and
                    // "10:00" as "10".
                    timeLembur.setText(Integer.parseInt(data.getString("time_khusus").split(":")[0]) + "");
                }
                ketLembur.setText(data.getString("notes"));
            }

            // Every detail layout must contain these five ids, because the same lookups run
            // whichever layout was inflated above.
            Log.d("Pos", "" + position);
            TextView statusApp = promptsView[position].findViewById(R.id.statusApp);
            TextView userIjin = promptsView[position].findViewById(R.id.userIjin);
            TextView tipeIjin = promptsView[position].findViewById(R.id.tipeIjin);
            TextView dateIjin = promptsView[position].findViewById(R.id.dateIjin);
            TextView kethrd = promptsView[position].findViewById(R.id.kethrd);

            userIjin.setText(data.getString("first_name"));
            tipeIjin.setText(data.getString("tipe"));
            // Date and time are joined by a comma and a space; for example, date D and time T show
            // as "D, T".
            dateIjin.setText(data.getString("date") + ", " + data.getString("time"));
            statusApp.setText(data.getString("status"));
            // The admin note is shown only when the server sent a value, using the same "null"
            // text check as the attachment.
            if (!data.getString("notes_admin").equals("null")) {
                kethrd.setText(data.getString("notes_admin"));
            }

            holder.user.setText(data.getString("first_name"));
            holder.tipe.setText(data.getString("tipe"));
            holder.datetime.setText(data.getString("date") + ", " + data.getString("time"));
            holder.status.setText(data.getString("status"));

            // The row label and the dialog label get the same tint. For a status other than these
            // three, no color filter is set here.
            switch (data.getString("status")) {
                case "unapproved":
                    holder.status.getBackground().setColorFilter(context.getResources().getColor(R.color.red), PorterDuff.Mode.SRC_ATOP);
                    statusApp.getBackground().setColorFilter(context.getResources().getColor(R.color.red), PorterDuff.Mode.SRC_ATOP);
                    break;
                case "approved":
                    holder.status.getBackground().setColorFilter(context.getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);
                    statusApp.getBackground().setColorFilter(context.getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);
                    break;
                case "waiting":
                    holder.status.getBackground().setColorFilter(context.getResources().getColor(R.color.orangeYellow), PorterDuff.Mode.SRC_ATOP);
                    statusApp.getBackground().setColorFilter(context.getResources().getColor(R.color.orangeYellow), PorterDuff.Mode.SRC_ATOP);
                    break;
            }

            // A new builder and dialog are made on every bind, so the dialog always shows the
            // record last bound at this position.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

            //dialog layout
            if (data.getString("status").equals("waiting")) {
                // Only waiting records get Approve and Not Approve buttons; the other branch shows
                // just Ok.
                alertDialogBuilder.setView(promptsView[position])
                        .setPositiveButton("Approve",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The detail dialog closes before the request starts, so
                                        // the progress dialog from send_approve is the one left
                                        // showing.
                                        dialog.dismiss();

                                        try {
                                            // Approval sends status 1 with an empty reason.
                                            send_approve(data.getString("id_ijin"), 1, "");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                })
                        .setNegativeButton("Not Approve",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();

                                        //not approved
                                        View promptsView2 = LayoutInflater.from(context).inflate(R.layout.not_approve_ket, null);
                                        final EditText ket = promptsView2.findViewById(R.id.ket);

                                        // A second dialog asks for the reason. Its only button
                                        // sends the rejection, so closing it any other way sends
                                        // nothing.
                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                                        alertDialogBuilder.setView(promptsView2)
                                                .setPositiveButton("Ok",
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                dialog.dismiss();

                                                                try {
                                                                    // Rejection sends status 0 with the typed text, read
                                                                    // when Ok is pressed; an empty box sends an empty
                                                                    // reason.
                                                                    send_approve(data.getString("id_ijin"), 0, ket.getText()
                                                                            .toString());
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        });

                                        final AlertDialog alertDialog2 = alertDialogBuilder.create();
                                        alertDialog2.setTitle("Not Approve");
                                        alertDialog2.show();
                                    }
                                });
            } //not waiting: only an Ok button
            else {
                alertDialogBuilder.setView(promptsView[position])
                        .setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
            }

            // create alert dialog
            final AlertDialog alertDialog = alertDialogBuilder.create();
            // This one dialog instance is shown on every tap of the row until the row is bound
            // again.
            alertDialog.setTitle("Detail Izin");

            holder.box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // show it
                    alertDialog.show();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // The count follows the current array, so after updateList it matches the new length of
        // promptsView.
        return listIjin.length();
    }

    /**
     * Replaces the records and resizes promptsView before notifyDataSetChanged rebinds rows, so no
     * bound position indexes past the end of the array.
     */
    public void updateList(JSONArray listIjin) {
        this.listIjin = listIjin;
        promptsView = new View[listIjin.length()];
        notifyDataSetChanged();
    }

    /**
     * Posts one decision for a request id to rest_hrd/approve: status is 1 for approve or 0 for
     * reject, and ket is the reason. The progress dialog stays up until the response or error
     * listener dismisses it.
     */
    private void send_approve(final String idijin, final int status, final String ket) {
        // Indeterminate progress dialog, shown for as long as the request runs.
        final ProgressDialog send = ProgressDialog.show(context, "", "Connecting", true);
        String url = route.getURL() + "rest_hrd/approve";

        // A new request queue is created on each call and stopped once its one request is answered.
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        StringRequest sendData = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                requestQueue.stop();
                try {
                    Log.d("Error", response);

                    // The reply must be a JSON object with an error field. Text that is not JSON
                    // only prints a stack trace, and the dismiss below still runs because it sits
                    // after the catch.
                    JSONObject object = new JSONObject(response);
                    if (object.getString("error").equals("no")) {
                        // The value no marks success, which shows a toast and then calls
                        // refreshIzin on context; context must be a main_activity, or the cast
                        // throws ClassCastException.
                        Toast.makeText(context, "Sukses", Toast.LENGTH_SHORT).show();
                        ((main_activity) context).refreshIzin();
                    } else {
                        // Any other error value shows the server's error_detail text.
                        Toast.makeText(context, object.getString("error_detail"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                send.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                requestQueue.stop();
                // no response body when the connection itself failed
                if (error.networkResponse != null) {
                    Log.d("Error", new String(error.networkResponse.data));
                }
                // Volley's error message is shown, and then the progress dialog is closed.
                Toast.makeText(context, "" + error.getMessage(), Toast.LENGTH_SHORT).show();
                send.dismiss();
            }
        }) {
            // Volley calls this when it builds the POST body and sends the pairs form-encoded; for
            // example, a rejection sends id_ijin, approval "0" and ket_unapp set to the typed
            // reason.
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters ke post url
                Map<String, String> params = new HashMap<>();

                params.put("id_ijin", idijin);
                params.put("approval", "" + status);
                params.put("ket_unapp", ket);

                return params;
            }
        };

        // request add
        requestQueue.add(sendData);
    }

    /**
     * Ids are positions, so they change when rows move; they identify slots, not records.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each position is its own view type, so onCreateViewHolder runs for every new position, and a
     * holder is reused only at the position it was made for.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
