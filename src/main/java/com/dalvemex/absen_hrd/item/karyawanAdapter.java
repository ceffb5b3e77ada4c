/*
 * Shows one row for each record in dataKaryawan, with its nama, the first five characters of
 * jam_in, and a thumbnail that Glide loads from the server's foto_profile/thumb folder. Glide uses
 * requestOptions, which show a progress placeholder while loading and default_profile on failure.
 * Both requestOptions and route are set in the holder constructor, which runs before any bind
 * reads them.
 */
package com.dalvemex.absen_hrd.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.makeramen.roundedimageview.RoundedImageView;
import com.dalvemex.absen_hrd.R;
import com.dalvemex.absen_hrd.library.BaseRoute;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class karyawanAdapter extends RecyclerView.Adapter<karyawanAdapter.MyViewHolder> {
    private JSONArray dataKaryawan;
    Context context;
    BaseRoute route;
    RequestOptions requestOptions;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView nama, jam;
        RoundedImageView foto;

        public MyViewHolder(View itemView) {
            super(itemView);

            nama = itemView.findViewById(R.id.namaUser);
            jam = itemView.findViewById(R.id.timeIn);
            foto = itemView.findViewById(R.id.userFoto);

            route = new BaseRoute();
            requestOptions = new RequestOptions();
            requestOptions.placeholder(R.drawable.progress_animation);
            requestOptions.error(R.drawable.default_profile);
        }
    }

    public karyawanAdapter(JSONArray dataKaryawan, Context context) {
        this.dataKaryawan = dataKaryawan;
        this.context = context;
    }

    @Override
    public karyawanAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.karyawan_item, parent, false);
        return new karyawanAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        try {
            JSONObject jsonObject = dataKaryawan.getJSONObject(position);

            holder.nama.setText(jsonObject.getString("nama"));
            // jam_in must have at least five characters; for example, "08:15:30" shows as "08:15".
            // A shorter value throws StringIndexOutOfBoundsException, which the JSONException
            // catch below does not handle.
            holder.jam.setText(jsonObject.getString("jam_in").substring(0, 5));
            // The file name from foto is appended to the thumbnail path under the base URL from
            // route.
            Glide.with(context)
                    .setDefaultRequestOptions(requestOptions)
                    .load(route.getURL() + "filesupload/foto_profile/thumb/" + jsonObject.getString("foto"))
                    .into(holder.foto);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return dataKaryawan.length();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each position is its own view type, so a holder is reused only at the position it was made
     * for.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
