/*
 * Binds a JSON array of per-employee attendance summaries to report_item rows. Each row shows a
 * profile thumbnail loaded with Glide from the server's thumbnail folder, the first name, and six
 * totals, with the overtime total followed by " Jam". Rows have no click handling. The BaseRoute
 * and Glide RequestOptions used while binding are adapter fields filled in by the view holder
 * constructor; binding works because a holder is created before it is bound.
 */
package com.dalvemex.absen_hrd.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dalvemex.absen_hrd.R;
import com.dalvemex.absen_hrd.library.BaseRoute;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class reportAdapter extends RecyclerView.Adapter<reportAdapter.MyViewHolder>{

    /**
     * Shows progress_animation while a photo loads and default_profile when loading fails; rebuilt
     * each time a holder is created.
     */
    RequestOptions requestOptions;
    BaseRoute route;
    Boolean cek = false;
    JSONArray listReport;
    Context context;
    public reportAdapter(JSONArray listReport, Context context) {
        this.listReport = listReport;
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.report_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(reportAdapter.MyViewHolder holder, int position) {
        // Here i set data to my views
        try{
            // The image URL is the route base, then "filesupload/foto_profile/thumb/", then the
            // row's "foto" value. If any key is missing, the exception is printed and the fields
            // not yet set keep their earlier text.
            JSONObject jsonObject = listReport.getJSONObject(position);
            Glide.with(context).setDefaultRequestOptions(requestOptions)
                    .load(route.getURL() + "filesupload/foto_profile/thumb/" + jsonObject.getString("foto"))
                    .into(holder.foto);
            holder.nama.setText(jsonObject.getString("first_name"));
            holder.absen.setText(jsonObject.getString("total_hadir"));
            holder.telat.setText(jsonObject.getString("total_telat"));
            holder.cuti.setText(jsonObject.getString("total_cuti"));
            holder.izin.setText(jsonObject.getString("total_izin"));
            holder.konfirmasi.setText(jsonObject.getString("total_konfirmasi"));
            // The value is shown as given and followed by " Jam", so a "total_lembur" of "3"
            // displays as "3 Jam".
            holder.lembur.setText(jsonObject.getString("total_lembur") + " Jam");
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public int getItemCount() {
        return listReport.length();
    }

    public void updateList(JSONArray data){
        // The new array replaces the old reference, and notifyDataSetChanged rebinds every visible
        // row.
        listReport = data;

        notifyDataSetChanged();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder{
        TextView nama, absen, telat, cuti, izin, konfirmasi, lembur;

        ImageView foto;

        public MyViewHolder(View view) {
            super(view);
            nama = (TextView) view.findViewById(R.id.nama);
            absen = (TextView) view.findViewById(R.id.absen);
            telat = (TextView) view.findViewById(R.id.telat);
            cuti = (TextView) view.findViewById(R.id.cuti);
            izin = (TextView) view.findViewById(R.id.izin);
            konfirmasi = (TextView) view.findViewById(R.id.konfirmasi);
            lembur = (TextView) view.findViewById(R.id.lembur);
            foto = (ImageView) view.findViewById(R.id.foto);
            route = new BaseRoute();

            requestOptions = new RequestOptions();
            requestOptions.placeholder(R.drawable.progress_animation);
            requestOptions.error(R.drawable.default_profile);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is reused only for the same position.
        return position;
    }
}
