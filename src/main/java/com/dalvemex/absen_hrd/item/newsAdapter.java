/*
 * Lists news entries from a JSONArray, showing the title, the date with the time cut to hours and
 * minutes, the poster's first name and a thumbnail. Tapping a row opens detail_news with that
 * entry's fields passed as intent extras. Each new ViewHolder sets the shared route and
 * requestOptions used by every bind, and updateList replaces the array and redraws all rows.
 */
package com.dalvemex.absen_hrd.item;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dalvemex.absen_hrd.R;
import com.dalvemex.absen_hrd.detail_news;
import com.dalvemex.absen_hrd.library.BaseRoute;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class newsAdapter extends RecyclerView.Adapter<newsAdapter.MyViewHolder> {
    /**
     * Each element must be an object with title, date, time, first_name, foto and content strings.
     */
    JSONArray listNews;
    BaseRoute route;
    Context context;
    View promptsView;
    RequestOptions requestOptions;
    public newsAdapter(JSONArray listNews,Context context) {
        this.listNews = listNews;
        this.context = context;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        try {
            final JSONObject news = this.listNews.getJSONObject(position);
            holder.judul.setText(news.getString("title"));
            // substring(0,5) turns a time such as "14:30:00" into "14:30"; the time must have at
            // least five characters or this throws StringIndexOutOfBoundsException, which the
            // JSONException catch does not cover.
            holder.ket.setText(news.getString("date") + ", " + news.getString("time").substring(0,5));
            holder.user.setText(news.getString("first_name"));
            // A foto whose text is "null" clears the image with resource 0 instead of loading a
            // thumbnail.
            if(!news.getString("foto").equals("null")) {
                // The path is route.getURL() + "filesupload/news/thumb/" + foto; only a
                // placeholder is set, with no separate error image.
                Glide.with(context)
                        .setDefaultRequestOptions(requestOptions)
                        .load(route.getURL() + "filesupload/news/thumb/" + news.getString("foto"))
                        .into(holder.gambar);
            } else {
                holder.gambar.setImageResource(0);
            }
            // The listener captures this row's JSONObject, so a tap sends the data bound here,
            // with time sent whole; any missing field stops the launch and is only logged.
            holder.box.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    Intent intent = new Intent(context,detail_news.class);
                    try {
                        intent.putExtra("title", news.getString("title"));
                        intent.putExtra("content", news.getString("content"));
                        intent.putExtra("foto", news.getString("foto"));
                        intent.putExtra("date", news.getString("date"));
                        intent.putExtra("time", news.getString("time"));
                        intent.putExtra("source", news.getString("first_name"));
                        context.startActivity(intent);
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
        return this.listNews.length();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView judul, ket, user;
        ImageView gambar;
        RelativeLayout box;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            this.judul = itemView.findViewById(R.id.judulNews);
            this.ket = itemView.findViewById(R.id.ketNews);
            this.user = itemView.findViewById(R.id.source);
            this.gambar = itemView.findViewById(R.id.gambarNews);
            box = itemView.findViewById(R.id.cardClick);
            // Sets the adapter's own fields each time a holder is made; binds need them, and a
            // holder always exists before its first bind.
            route = new BaseRoute();
            requestOptions = new RequestOptions();
            requestOptions.placeholder(R.drawable.progress_animation);
        }
    }

    public void updateList(JSONArray mList){
        this.listNews = mList;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so a holder is only recycled into the same row.
        return position;
    }
}
