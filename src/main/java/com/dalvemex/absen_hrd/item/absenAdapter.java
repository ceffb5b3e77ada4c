/*
 * Shows attendance records from a JSONArray in a RecyclerView, and opens one shared detail dialog
 * with a photo and a map pin when a row is tapped. The constructor builds that dialog and its
 * MapView once. Each row's click handler fills the same dialog views with its record, then calls
 * moveMap and shows the dialog. The GoogleMap and the current Marker are kept as fields, so each
 * new pin replaces the one before. Records are read by key: telat, name, status, date, time, foto
 * and location, and updateList swaps the whole array.
 */
package com.dalvemex.absen_hrd.item;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dalvemex.absen_hrd.R;
import com.dalvemex.absen_hrd.library.BaseRoute;
import com.dalvemex.absen_hrd.view_foto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter is also the OnMapReadyCallback, so the dialog's MapView hands its map back through
 * onMapReady below.
 */
public class absenAdapter extends RecyclerView.Adapter<absenAdapter.MyViewHolder> implements OnMapReadyCallback{
    /**
     * Backing records, one JSONObject per row position, replaced as a whole by updateList.
     */
    private JSONArray listabsen;
    /**
     * Assigned in each MyViewHolder constructor, so it is set once a holder exists, before any
     * bind reads it to build image URLs.
     */
    BaseRoute route;
    Context context;
    /**
     * Content view of the one dialog, inflated once and reused for every tapped row; its child
     * views are looked up again on each click.
     */
    View promptsView;
    /**
     * Glide defaults built in MyViewHolder: a progress placeholder while loading and no_image on
     * error; each new holder replaces it with an equal object.
     */
    RequestOptions requestOptions;
    Dialog alert;
    /**
     * Null until onMapReady runs; moveMap returns early while it is null.
     */
    GoogleMap gmap;
    /**
     * The single pin on the map, removed before the next one is added.
     */
    Marker marker;
    public absenAdapter(JSONArray listabsen, Context context) {
        this.listabsen = listabsen;
        this.context = context;
        // Inflated with no parent because the Dialog takes it as its content view below.
        promptsView = LayoutInflater.from(context).inflate(R.layout.view_absen_dialog, null);
        final TextView close = (TextView) promptsView.findViewById(R.id.close);

        MapView mapView = (MapView) promptsView
                .findViewById(R.id.mapViewAbsen);
        // The MapView inside the dialog is driven by hand: onCreate, then an async map request,
        // then onResume. gmap stays null until onMapReady runs, and moveMap leaves the map alone
        // until then.
        mapView.onCreate(null);
        mapView.getMapAsync(this);
        mapView.onResume();

        // The single dialog that every row reuses; close only dismisses it, so its views keep the
        // last record's content.
        alert = new Dialog(this.context);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        alert.setContentView(promptsView);
        alert.setTitle("Detail Absen");

    }


    @Override
    public absenAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the list itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.absen_item, parent, false);

        return new absenAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final absenAdapter.MyViewHolder holder, final int position) {
        try{
            // If the entry is missing or not an object, a JSONException goes to the catch at the
            // end, and the rest of this row stays unbound.
            final JSONObject data = listabsen.getJSONObject(position);
            // "n" means not late. Removing the background and making the text colour fully
            // transparent hides the late badge; any other value shows it as absen_item draws it,
            // because a filter binds a position's holder again to another record.
            if(data.getString("telat").equals("n")){
                holder.telat.setBackgroundResource(0);
                holder.telat.setTextColor(Color.TRANSPARENT);
            } else {
                holder.telat.setBackgroundResource(R.color.red);
                holder.telat.setTextColor(context.getResources().getColor(R.color.white));
            }
            holder.nama.setText(data.getString("name"));
            // A status other than these four leaves the badge text and tint as they already were
            // on this holder.
            switch (data.getString("status")){
                case "in":
                    holder.tipe.getBackground().setColorFilter(context.getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);
                    holder.tipe.setText("Absen Masuk");
                    break;
                case "out":
                    holder.tipe.getBackground().setColorFilter(context.getResources().getColor(R.color.red), PorterDuff.Mode.SRC_ATOP);
                    holder.tipe.setText("Absen Keluar");
                    break;

                case "breakin":
                    holder.tipe.getBackground().setColorFilter(context.getResources().getColor(R.color.blueButton), PorterDuff.Mode.SRC_ATOP);
                    holder.tipe.setText("Absen Mulai Istirihat");
                    break;

                case "breakout":
                    holder.tipe.getBackground().setColorFilter(context.getResources().getColor(R.color.orangeYellow), PorterDuff.Mode.SRC_ATOP);
                    holder.tipe.setText("Absen Selesai Istirahat");
                    break;
            }

            // The time is cut to its first five characters, so "08:15:30" shows as "08:15"; the
            // time string needs at least five characters.
            holder.dateAbsen.setText(data.getString("date")+", "+data.getString("time").substring(0, 5));
            // An empty foto name shows no_image directly instead of requesting a URL.
            if(!data.getString("foto").equals("")){
                // The thumbnail URL is the server base from route, then the thumb folder, then the
                // file name. requestOptions gives the placeholder and error images.
                Glide.with(context).setDefaultRequestOptions(requestOptions)
                        .load(route.getURL()+"filesupload/foto_absensi/thumb/"+data.getString("foto"))
                        .into(holder.fotoabsen);
            }else{
                holder.fotoabsen.setImageDrawable(context.getResources().getDrawable(R.drawable.no_image));
            }

            // The listener captures this bind's data, so rebinding the holder installs a new
            // listener for the new record.
            holder.itemclick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Found inside promptsView on each click because every row writes into the
                        // same dialog views.
                        TextView dateAbsen = (TextView) promptsView.findViewById(R.id.dateViewAbsen);
                        TextView tipeAbsen = (TextView) promptsView.findViewById(R.id.tipeViewAbsen);
                        TextView telat = (TextView) promptsView.findViewById(R.id.telatInd);

                        // Unlike the row badge, the dialog badge keeps its background and is
                        // tinted white for "n", with transparent text.
                        if (data.getString("telat").equals("n")) {
                            telat.getBackground().setColorFilter(context.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                            telat.setTextColor(Color.TRANSPARENT);
                        } else {
                            telat.getBackground().setColorFilter(context.getResources().getColor(R.color.red), PorterDuff.Mode.SRC_ATOP);
                            telat.setTextColor(context.getResources().getColor(R.color.white));
                        }

                        dateAbsen.setText(data.getString("date")+", "+data.getString("time").substring(0, 5));
                        switch (data.getString("status")){
                            case "in":
                                tipeAbsen.setText("Absen Masuk");
                                tipeAbsen.getBackground().setColorFilter(context.getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);
                                break;
                            case "out":
                                tipeAbsen.setText("Absen Keluar");
                                tipeAbsen.getBackground().setColorFilter(context.getResources().getColor(R.color.red), PorterDuff.Mode.SRC_ATOP);
                                break;

                            case "breakin":
                                tipeAbsen.setText("Absen Mulai Istirihat");
                                tipeAbsen.getBackground().setColorFilter(context.getResources().getColor(R.color.blueButton), PorterDuff.Mode.SRC_ATOP);
                                break;
                            case "breakout":
                                tipeAbsen.setText("Absen Selesai Istirahat");
                                tipeAbsen.getBackground().setColorFilter(context.getResources().getColor(R.color.orangeYellow), PorterDuff.Mode.SRC_ATOP);
                                break;
                        }

                        // Every branch below sets both the image and its listeners, so the shared
                        // view keeps nothing from the row shown before.
                        ImageView fotoAbsn = (ImageView) promptsView.findViewById(R.id.fotoDialog);

                        if(!data.getString("foto").equals("")){
                            // Loads the same thumbnail as the row, with a crossfade from the
                            // placeholder.
                            Glide.with(context).setDefaultRequestOptions(requestOptions)
                                    .load(route.getURL()+"filesupload/foto_absensi/thumb/"+data.getString("foto"))
                                    .transition(DrawableTransitionOptions.withCrossFade()).into(fotoAbsn);

                            fotoAbsn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try{
                                        Intent toViewFoto = new Intent(context,  view_foto.class);
                                        // view_foto gets the path without the thumb folder; for
                                        // example, foto "a.jpg" becomes "foto_absensi/a.jpg".
                                        toViewFoto.putExtra("foto", "foto_absensi/"+data.getString("foto"));
                                        // A one-element array given to startActivities starts just
                                        // that activity.
                                        context.startActivities(new Intent[]{toViewFoto});
                                    }catch (JSONException e){
                                        e.printStackTrace();
                                    }
                                }
                            });


                            fotoAbsn.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    // Gray is multiplied into the photo on press and cleared on
                                    // release or cancel, so the image darkens while held.
                                    int PRESSED_COLOR_FILTER = ResourcesCompat.getColor(context.getResources(), R.color.gray, null);

                                    switch (event.getAction()) {
                                        case MotionEvent.ACTION_DOWN:
                                            ((ImageView) v).getDrawable().setColorFilter(PRESSED_COLOR_FILTER, PorterDuff.Mode.MULTIPLY);
                                            v.invalidate();
                                            break;
                                        case MotionEvent.ACTION_UP:
                                        case MotionEvent.ACTION_CANCEL:
                                            ((ImageView) v).getDrawable().clearColorFilter();
                                            v.invalidate();
                                            break;
                                    }
                                    // Returning false lets the click listener above still receive
                                    // the tap.
                                    return(false);
                                }
                            });

                        }else{
                            fotoAbsn.setImageDrawable(context.getResources().getDrawable(R.drawable.no_image));

                            // Empty listeners replace any a previous photo row set on this shared
                            // view, so tapping no_image opens nothing.
                            fotoAbsn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            });

                            fotoAbsn.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    return false;
                                }
                            });
                        }

                        // The location must be "lat, lon" with a comma and a space, for example
                        // "-6.2, 106.8".
                        moveMap(data.getString("location"));
                        // If the map is not ready yet, the dialog still opens, with no pin moved.
                        alert.show();

                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            });

            holder.itemclick.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Light gray is multiplied into the card background while pressed, and cleared
                    // on release or cancel.
                    int PRESSED_COLOR_FILTER = ResourcesCompat.getColor(context.getResources(), R.color.lightGray, null);
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            v.getBackground().setColorFilter(PRESSED_COLOR_FILTER, PorterDuff.Mode.MULTIPLY);
                            v.invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            v.getBackground().clearColorFilter();
                            v.invalidate();
                            break;
                    }
                    // Returning false keeps the card's click listener working.
                    return(false);
                }
            });


        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        gmap = googleMap;
        // The user cannot zoom out past level 12.
        gmap.setMinZoomPreference(12);
    }


    private void moveMap(String location) {
        if (gmap == null) {
            return;
        }
        // Removing the old marker keeps at most one pin on the map.
        if (marker != null) {
            marker.remove();
        }

        // Splits on exactly ", ". Input such as "-6.2,106.8" with no space gives one element, and
        // reading latLon[1] then throws ArrayIndexOutOfBoundsException.
        String[] latLon = location.split(", ");

        // Parsed as float, so each coordinate keeps about seven significant digits before LatLng
        // widens it to double.
        float lat = Float.parseFloat(latLon[0]);
        float lon = Float.parseFloat(latLon[1]);

        LatLng latLng = new LatLng(lat, lon);
        MarkerOptions markerOptions = new MarkerOptions()
                .position(latLng)
                .draggable(false)
                .title("Your Position");
        marker = gmap.addMarker(markerOptions);
        // Jumps to zoom 20 on the pin without animation.
        CameraUpdate yourLocation = CameraUpdateFactory.newLatLngZoom(latLng, 20);
        gmap.moveCamera(yourLocation);
        gmap.getUiSettings().setZoomControlsEnabled(true);
    }

    @Override
    public int getItemCount() {
        // One row per array element.
        return listabsen.length();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView nama;
        public TextView tipe;
        public TextView dateAbsen;
        public TextView telat;
        public ImageView fotoabsen;
        public CardView itemclick;

        public MyViewHolder(View itemView) {
            super(itemView);
            // Sets the outer adapter's route and requestOptions, which all holders share; every
            // new holder overwrites them.
            route = new BaseRoute();
            nama = (TextView) itemView.findViewById(R.id.namaUser);
            dateAbsen = (TextView) itemView.findViewById(R.id.dateAbsen);
            tipe = (TextView) itemView.findViewById(R.id.tipeAbsen);
            telat = (TextView) itemView.findViewById(R.id.telatInd);
            fotoabsen = (ImageView) itemView.findViewById(R.id.absenImg);
            itemclick = (CardView) itemView.findViewById(R.id.cardClick);
            requestOptions = new RequestOptions();
            requestOptions.placeholder(R.drawable.progress_animation);
            requestOptions.error(R.drawable.no_image);
        }
    }

    /**
     * Swaps in the new array and redraws every row, with no per-item change events.
     */
    public void updateList(JSONArray list){
        listabsen = list;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it follows the row slot, not the record.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so RecyclerView reuses a holder only for the same
        // position.
        return position;
    }
}
