/*
 * Renders a fixed navigation menu through an ArrayAdapter, pairing each label from menuNames with
 * an icon chosen purely by its position. Row views are inflated from nav_menu_item only when no
 * convertView is offered and are otherwise reused, with icon and label rewritten on each call. Ids
 * are simply the positions.
 */
package com.dalvemex.absen_hrd.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvemex.absen_hrd.R;

import java.util.ArrayList;

public class navMenuAdapter extends ArrayAdapter<String> {
    public navMenuAdapter(Context context, ArrayList<String> menuNames) {
        // Resource id 0 is passed because getView inflates nav_menu_item itself instead of relying
        // on ArrayAdapter's default row view.
        super(context, 0, menuNames);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.nav_menu_item, parent, false);
        }

        // Looked up on every call, so a reused row gets its icon and label replaced each time.
        ImageView img = (ImageView) convertView.findViewById(R.id.iconNav);
        TextView nav = (TextView) convertView.findViewById(R.id.textNav);

        // Icons are tied to positions 0 to 9 rather than to the label text, so reordering
        // menuNames changes which icon each label gets; positions past 9 set neither icon nor
        // text.
        switch (position) {
            case 0:
                // Every case sets the label from getItem the same way; only the drawable differs.
                img.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.ic_bxs_group));
                nav.setText(getItem(position));
                break;
            case 1:
                img.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.ic_bxs_user_badge));
                nav.setText(getItem(position));
                break;
            case 2:
                img.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.ic_bx_timer));
                nav.setText(getItem(position));
                break;
            case 3:
                img.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.ic_bxs_map));
                nav.setText(getItem(position));
                break;
            case 4:
                img.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.ic_bxs_news));
                nav.setText(getItem(position));
                break;
            case 5:
                img.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.ic_bxs_file));
                nav.setText(getItem(position));
                break;
            case 6:
                img.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.ic_bxs_archive));
                nav.setText(getItem(position));
                break;
            case 7:
                img.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.ic_bxs_dollar_circle));
                nav.setText(getItem(position));
                break;
            case 8:
                img.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.ic_insert_chart_black_24dp));
                nav.setText(getItem(position));
                break;
            case 9:
                img.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.ic_bxs_cog));
                nav.setText(getItem(position));
                break;
        }

        // Return the completed view to render on screen
        return convertView;
    }

    @Override
    public String getItem(int position) {
        // Delegates to ArrayAdapter, returning the menuNames entry at that position.
        return super.getItem(position);
    }

    @Override
    public int getCount() {
        // Same as ArrayAdapter's count, which is the size of menuNames.
        return super.getCount();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, matching the position-based switch in getView.
        return position;
    }
}
