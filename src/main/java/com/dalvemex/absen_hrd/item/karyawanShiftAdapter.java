/*
 * Shows the employee picker for adding a shift: each row has a name, a profile thumbnail and a
 * checkbox whose changes go to the hosting add_shift_activity via changeKar. Rows are built from
 * two lists read at the same index, dataKaryawan for the key and "yes"/"no" state and kar for the
 * name and photo file. updateList swaps them as a pair and redraws all rows.
 */
package com.dalvemex.absen_hrd.item;

import android.content.Context;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.makeramen.roundedimageview.RoundedImageView;
import com.dalvemex.absen_hrd.R;
import com.dalvemex.absen_hrd.add_shift_activity;
import com.dalvemex.absen_hrd.library.BaseRoute;

import java.util.ArrayList;

public class karyawanShiftAdapter extends RecyclerView.Adapter<karyawanShiftAdapter.MyViewHolder> {
    /**
     * Entry first is the key handed to changeKar and second is the stored state; getItemCount uses
     * its size, so kar needs a matching entry per row.
     */
    private ArrayList<Pair<String, String>> dataKaryawan;
    private ArrayList<Pair<String, String>> kar;
    BaseRoute route;
    RequestOptions requestOptions;
    Context c;

    public karyawanShiftAdapter(ArrayList<Pair<String, String>> dataKaryawan, ArrayList<Pair<String, String>> kar, Context c) {
        this.dataKaryawan = dataKaryawan;
        this.kar = kar;
        this.c = c;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.karyawan_radius_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
        holder.nama.setText(this.kar.get(position).first);
        Log.d("Cek2",dataKaryawan.get(position).second + ", Pos : " + position);
        // A case-sensitive match on "yes" ticks the box; "Yes", "no" or any other text leaves it
        // unticked.
        if(dataKaryawan.get(position).second.equals("yes")) {
            holder.rad.setChecked(true);
        } else {
            holder.rad.setChecked(false);
        }
        holder.rad.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Assumes the adapter's context is add_shift_activity; any other context makes the
                // cast throw on the first toggle.
                add_shift_activity c = (add_shift_activity) karyawanShiftAdapter.this.c;
                if(isChecked) {
                    c.changeKar(dataKaryawan.get(position).first, "yes");
                } else {
                    c.changeKar(dataKaryawan.get(position).first, "no");
                }
            }
        });
        // The thumbnail path is route.getURL() plus "filesupload/foto_profile/thumb/" plus the
        // file name from kar; default_profile replaces it if the load fails.
        Glide.with(c)
                .setDefaultRequestOptions(requestOptions)
                .load(route.getURL() + "filesupload/foto_profile/thumb/" + this.kar.get(position).second)
                .into(holder.foto);
    }

    @Override
    public int getItemCount() {
        return this.dataKaryawan.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView nama;
        RoundedImageView foto;
        CheckBox rad;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            this.nama = itemView.findViewById(R.id.namaUser);
            this.foto = itemView.findViewById(R.id.userFoto);
            this.rad = itemView.findViewById(R.id.isRad);
            // Every holder rebuilds the adapter-wide route and requestOptions; onBindViewHolder
            // reads them, and RecyclerView always creates a holder before binding one.
            route = new BaseRoute();
            requestOptions = new RequestOptions();
            requestOptions.placeholder(R.drawable.progress_animation);
            requestOptions.error(R.drawable.default_profile);
        }
    }

    public void updateList(ArrayList<Pair<String, String>> mList, ArrayList<Pair<String, String>> nama){
        this.dataKaryawan = mList;
        this.kar = nama;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an id names a slot in the list rather than a particular
        // employee.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
