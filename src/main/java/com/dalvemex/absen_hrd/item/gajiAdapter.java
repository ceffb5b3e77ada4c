/*
 * Shows salary rows from a JSONArray in a RecyclerView: a profile thumbnail, name, job title and
 * formatted total for each. Tapping a row downloads that row's salary report. Binding reads the
 * keys foto, first_name, nama_jabatan, tGaji, id and date_end. The server base comes from route
 * and the Glide defaults from requestOptions; both are adapter fields assigned in MyViewHolder, so
 * they are set before any bind uses them. A tap builds the report URL from the record id and
 * passes it to downloadFile, which queues it with DownloadManager.
 */
package com.dalvemex.absen_hrd.item;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dalvemex.absen_hrd.R;
import com.dalvemex.absen_hrd.library.BaseRoute;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class gajiAdapter extends RecyclerView.Adapter<gajiAdapter.MyViewHolder> {
    Context context;
    /**
     * One JSONObject per row, replaced as a whole by updateList.
     */
    JSONArray listGaji;
    /**
     * Assigned in each MyViewHolder constructor; it gives the server base for photos and reports.
     */
    BaseRoute route;
    RequestOptions requestOptions;

    public gajiAdapter(JSONArray listGaji, Context context) {
        this.listGaji = listGaji;
        this.context = context;
    }

    @Override
    public gajiAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gaji_item, parent, false);
        return new gajiAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(gajiAdapter.MyViewHolder holder, int position) {
        try{
            final JSONObject data = listGaji.getJSONObject(position);

            // decimal formatter
            DecimalFormat formatter = new DecimalFormat("#,##0.00");
            // The separators are forced to ',' for decimals and '.' for grouping whatever the
            // locale, so 1234567.5 shows as 1.234.567,50.
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
            symbols.setDecimalSeparator(',');
            symbols.setGroupingSeparator('.');
            formatter.setDecimalFormatSymbols(symbols);


            // A JSON null reaches getString as the text "null", so both it and "" mean no photo.
            // The ImageView then shows the layout's default image, not an earlier row's photo.
            if(!data.getString("foto").equals("null") && !data.getString("foto").equals("")){
                Glide.with(context).setDefaultRequestOptions(requestOptions)
                        .load(route.getURL()+"filesupload/foto_profile/thumb/"+data.getString("foto"))
                        .into(holder.foto);
            } else {
                // Clearing cancels any Glide load still pending for this reused view, so it cannot
                // overwrite the default image.
                Glide.with(context).clear(holder.foto);
                holder.foto.setImageResource(R.drawable.default_profile);
            }

            holder.nama.setText(data.getString("first_name"));
            holder.jab.setText(data.getString("nama_jabatan"));
            // tGaji must be a plain decimal string. Anything else (null, empty or already
            // formatted) shows "-" in place of the amount.
            try {
                // BigDecimal keeps the server's exact digits; for example, "2500000" shows as "Rp.
                // 2.500.000,00".
                holder.gaji.setText("Rp. "+formatter.format(new BigDecimal(data.getString("tGaji"))));
            } catch (NumberFormatException e) {
                holder.gaji.setText("-");
            }

            holder.box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        // The report URL carries the record id, for example base +
                        // "rest_hrd/detail_gaji?id=7", and the file is named from first_name and
                        // date_end.
                        downloadFile(route.getURL()+"rest_hrd/detail_gaji?id="+data.getString("id"), data.getString("first_name"), data.getString("date_end"));
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            });
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return listGaji.length();
    }

    public void updateList(JSONArray list){
        listGaji = list;
        notifyDataSetChanged();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView nama;
        TextView jab;
        TextView gaji;
        ImageView foto;
        RelativeLayout box;
        public MyViewHolder(View itemView) {
            super(itemView);
            nama = (TextView) itemView.findViewById(R.id.nama_karyawan);
            jab = (TextView) itemView.findViewById(R.id.jabKar);
            gaji = (TextView) itemView.findViewById(R.id.gaji);
            foto = (ImageView) itemView.findViewById(R.id.fotoKaryawan);
            box = (RelativeLayout) itemView.findViewById(R.id.cardClick);

            // Like requestOptions below, this overwrites the adapter's shared field each time a
            // holder is created.
            route = new BaseRoute();

            requestOptions = new RequestOptions();
            requestOptions.placeholder(R.drawable.progress_animation);
            requestOptions.error(R.drawable.default_profile);
        }
    }

    /**
     * Queues the file with the system DownloadManager. It is saved in the public Download folder,
     * under "Report Gaji", as "Gaji <date> - <name>.pdf", and a notification shows when it finishes.
     */
    private void downloadFile(String link, String name, String date){

        Toast.makeText(context, "Downloading", Toast.LENGTH_SHORT).show();
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(link);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle("Report Gaji");
        request.setDescription("Downloading");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(true);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Report Gaji/Gaji "+date+" - "+name+".pdf");
        // enqueue returns at once; the system download service does the transfer and shows the
        // notification.
        downloadManager.enqueue(request);

    }

    @Override
    public long getItemId(int position) {
        // The id is the position, not a record key.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // One view type per position, so a holder is reused only for the same position.
        return position;
    }
}
