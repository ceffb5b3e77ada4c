/*
 * Shows employees from a JSON array as user_item rows with first name, a colour-tinted status
 * badge, job title and a profile thumbnail loaded with Glide. Tapping a row opens
 * activity_info_karyawan with the whole employee object serialized to a JSON string under "data".
 * As in reportAdapter, route and requestOptions are filled in by the view holder constructor and
 * read while binding. Each bind also inflates a detail_user_dialog view into promptsView at that
 * position, so the array is sized from the list in both the constructor and updateList.
 */
package com.dalvemex.absen_hrd.item;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dalvemex.absen_hrd.R;
import com.dalvemex.absen_hrd.activity_info_karyawan;
import com.dalvemex.absen_hrd.library.BaseRoute;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class userAdapter extends RecyclerView.Adapter<userAdapter.MyViewHolder>{

    RequestOptions requestOptions;
    BaseRoute route;
    /**
     * Has a constant initial value of false.
     */
    Boolean cek = false;
    JSONArray listUser;
    Context context;
    /**
     * Holds one slot per list item, indexed by position; it must stay as long as listUser or the
     * store in onBindViewHolder goes out of bounds.
     */
    View[] promptsView;
    public userAdapter(JSONArray listUser, Context context) {
        this.listUser = listUser;
        this.context = context;
        // listUser must be non-null here, since its length sizes the array.
        promptsView = new View[listUser.length()];
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.user_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(userAdapter.MyViewHolder holder, int position) {
        // Here i set data to my views
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflated with no parent, so the root layout params of detail_user_dialog are not
        // applied; each bind replaces whatever an earlier bind stored at this position.
        promptsView[position] = layoutInflater.inflate(R.layout.detail_user_dialog, null);
        try{
            final JSONObject data = listUser.getJSONObject(position);
            holder.nama.setText(data.getString("first_name"));
            holder.status.setText(data.getString("status"));
            // The thumbnail URL is the route base, then "filesupload/foto_profile/thumb/", then
            // the "foto" value, loaded with the placeholder and error images from requestOptions.
            Glide.with(context).setDefaultRequestOptions(requestOptions)
                    .load(route.getURL() + "filesupload/foto_profile/thumb/" + data.getString("foto")).into(holder.foto);
            // Android's getString returns the text "null" for a JSON null, so employees with no
            // job title skip this, and the label keeps its layout text.
            if(!data.getString("nama_jabatan").equals("null")) {
                holder.jabatan.setText(data.getString("nama_jabatan"));
            }

            // Only "active" (green) and "inactive" (red) tint the badge; any other status leaves
            // the background as it was. SRC_ATOP keeps the drawable's shape and replaces its
            // colour.
            switch (data.getString("status")) {
                case "active":
                    holder.status.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.green), PorterDuff.Mode.SRC_ATOP);
                    break;
                case "inactive":
                    holder.status.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.red), PorterDuff.Mode.SRC_ATOP);
                    break;
            }

            holder.box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent page = new Intent(context,activity_info_karyawan.class);
                    // The object is sent as its JSON text, so the receiving activity must parse
                    // the string back.
                    page.putExtra("data",data.toString());
                    context.startActivity(page);
                }
            });

        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public int getItemCount() {
        return listUser.length();
    }

    public void updateList(JSONArray data){
        listUser = data;
        // Resized together with the new list so that positions from the next binds stay in range.
        promptsView = new View[listUser.length()];
        notifyDataSetChanged();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder{
        TextView nama, status, jabatan;

        ImageView foto;

        LinearLayout box;

        public MyViewHolder(View view) {
            super(view);
            nama = (TextView) view.findViewById(R.id.namaUser);
            status = (TextView) view.findViewById(R.id.statusUser);
            jabatan = (TextView) view.findViewById(R.id.jabatanUser);
            foto = (ImageView) view.findViewById(R.id.userFoto);
            box = (LinearLayout) view.findViewById(R.id.cardClick);
            route = new BaseRoute();

            requestOptions = new RequestOptions();
            requestOptions.placeholder(R.drawable.progress_animation);
            requestOptions.error(R.drawable.default_profile);
        }
    }

    @Override
    public long getItemId(int position) {
        // A row's id is its position.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is reused only for the same position.
        return position;
    }

}
