/*
 * Inflates each row from layoutRes and caches its text and image views in a holder kept as the
 * view's tag. It then binds the CoverItem at the requested position into them.
 */
package com.dalravik.musicarelajante.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalravik.musicarelajante.R;
import com.dalravik.musicarelajante.d.CoverItem;
import com.dalravik.musicarelajante.b.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for category rows. Each row shows the name from AppUtils.getGenreLabel and the category's
 * bitmap.
 */
public class ItemAdapter extends ArrayAdapter<CoverItem> {

    static class ItemHolder {
        TextView nameText;
        ImageView image;
    }

    /**
     * Holds the list passed to the constructor, which is the same list the superclass uses for its
     * count.
     */
    List<CoverItem> items = new ArrayList<>();
    int layoutRes;
    Context context;

    public ItemAdapter(Context context, int layoutRes, List<CoverItem> items) {
        super(context, layoutRes, items);
        this.layoutRes = layoutRes;
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ItemHolder holder;
        if (convertView == null) {
            // Needs an Activity context for its layout inflater. The parent is passed for layout
            // parameters only.
            convertView = ((Activity) context).getLayoutInflater().inflate(layoutRes, parent, false);
            holder = new ItemHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.item_text);
            holder.image = (ImageView) convertView.findViewById(R.id.item_image);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        // Reading from the shared list means items added through the ArrayAdapter methods are
        // shown too.
        CoverItem currentItem = items.get(position);
        holder.nameText.setText(AppUtils.getGenreLabel(currentItem.getName(), context));
        holder.image.setImageBitmap(currentItem.getBitmap());

        return convertView;
    }
}
