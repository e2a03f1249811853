/*
 * Shows folder cover rows with a label, a bitmap and a song count. The counts are computed once in
 * the constructor, by querying the songs of each item's name with an empty SongFilter. They are
 * stored in a list parallel to items, which getView reads by the same position. Counts are not
 * recomputed later, so they match the items only as the adapter was built.
 */
package com.dalravik.musicarelajante.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalravik.musicarelajante.R;
import com.dalravik.musicarelajante.d.CoverItem;
import com.dalravik.musicarelajante.b.AppUtils;
import com.dalravik.musicarelajante.b.SongFilter;
import com.dalravik.musicarelajante.d.DatabaseQueries;
import com.dalravik.musicarelajante.d.RelaxDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Cover adapter that also shows how many songs each folder holds.
 */
public class CountItemAdapter extends ArrayAdapter<CoverItem> {
    /**
     * Caches one row's views so a recycled row skips the findViewById lookups.
     */
    static class CountHolder {
        TextView nameText;
        ImageView image;
        TextView countText;
    }
    List<CoverItem> items = new ArrayList<>();
    /**
     * counts[i] is the number of songs found for items[i].
     */
    List<Integer> counts = new ArrayList<>();
    int layoutRes;
    Context context;

    public CountItemAdapter(Context context, int layoutRes, List<CoverItem> items) {
        super(context, layoutRes, items);
        this.layoutRes = layoutRes;
        this.context = context;
        this.items = items;
        SQLiteDatabase database = RelaxDatabaseHelper.getInstance(context).getWritableDatabase();
        // A null item list leaves counts empty and skips the database query.
        if (items != null) {
            for (CoverItem item : items) {
                // The count is the size of the returned list, so every matching song is loaded
                // just to be counted.
                counts.add(DatabaseQueries.querySongs(database, new SongFilter(), item.getName()).size());
            }
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CountHolder holder;
        if (convertView == null) {
            // The cast requires an Activity context. Passing the parent with false gives the
            // layout its parameters without attaching it yet.
            convertView = ((Activity) context).getLayoutInflater().inflate(layoutRes, 
            		parent, false);
            holder = new CountHolder();
            holder.countText = (TextView) convertView.findViewById(R.id.number_items);
            holder.nameText = (TextView) convertView.findViewById(R.id.item_text);
            holder.image = (ImageView) convertView.findViewById(R.id.item_image);
            convertView.setTag(holder);
        } else {
            holder = (CountHolder) convertView.getTag();
        }

        CoverItem currentItem = items.get(position);
        holder.nameText.setText(AppUtils.getGenreLabel(currentItem.getName(), context));
        String number = context.getResources().getString(R.string.Values);
        // The text is the count, a space and the Values string, so a count of 12 shows as "12 "
        // followed by that string.
        holder.countText.setText(String.valueOf(counts.get(position)) + " " + number);
        holder.image.setImageBitmap(currentItem.getBitmap());

        return convertView;
    }
}
