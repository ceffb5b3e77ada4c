/*
 * Shows a list of named entries, each with a logo, from a JSONArray of objects carrying "nama" and
 * "logo" strings. Rows are bound straight from the array by position, and updateList swaps in a
 * new array and redraws everything.
 */
package com.dalvemex.absen_hrd.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.dalvemex.absen_hrd.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class methodAdapter extends RecyclerView.Adapter<methodAdapter.MyViewHolder> {
    Context context;
    /**
     * Each element must be a JSON object, and the array's length is the row count.
     */
    JSONArray listPay;
    public methodAdapter(JSONArray listPay, Context context) {
        this.listPay = listPay;
        this.context = context;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.method_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        try {
            // A non-object element or a missing "nama" or "logo" key ends up in the catch below,
            // which only prints the stack trace.
            JSONObject jsonObject = this.listPay.getJSONObject(position);
            holder.nama.setText(jsonObject.getString("nama"));
            // An empty logo skips the load and clears what an earlier bind of this row showed.
            if(!jsonObject.getString("logo").equals("")) {
                // The logo string is handed to Glide as is and appears with a cross-fade.
                Glide.with(context)
                        .load(jsonObject.getString("logo"))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(holder.icon);
            } else {
                Glide.with(context).clear(holder.icon);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return this.listPay.length();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView nama;
        ImageView icon;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            this.nama = itemView.findViewById(R.id.methodName);
            this.icon = itemView.findViewById(R.id.methodPic);
        }
    }

    /**
     * The new array replaces the old one by reference, and notifyDataSetChanged rebinds every
     * visible row.
     */
    public void updateList(JSONArray mList){
        this.listPay = mList;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Gives each position a separate view type, so holders are never shared between rows.
        return position;
    }
}
