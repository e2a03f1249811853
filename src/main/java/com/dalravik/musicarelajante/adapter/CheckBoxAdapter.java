/*
 * Backs a list of labelled checkboxes whose states live in a Boolean list kept parallel to the
 * labels by index. Taps write into that list, and getCheckedItems reads it back. getView reuses
 * row views through a holder stored in the view tag, then binds the label and state for the
 * requested position.
 */
package com.dalravik.musicarelajante.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dalravik.musicarelajante.R;

import java.util.ArrayList;
import java.util.List;

public class CheckBoxAdapter extends BaseAdapter {

	public CheckBoxAdapter(Activity activity, List<String>
	items, List<Boolean> initialChecked) {
		this.activity = activity; 
		this.items = items; 
		this.checked = initialChecked; 
	}
	protected Activity activity;
	protected List<String> items; 
	protected List<Boolean> checked; 
	/**
	 * Walks checked and items together by index and keeps labels whose flag is true. A true flag
	 * past the end of items is skipped, so the lists may differ in length. For example, items [a,
	 * b] and checked [true, false, true] give [a].
	 */
	public List<String> getCheckedItems() { 
		List<String> checkedList = new ArrayList<String>(); 
			int i = 0; 
			for (Boolean isnowChecked : checked) { 
				if (isnowChecked && i < items.size()) 
					checkedList.add(items.get(i)); 
				i++; } return checkedList; }

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		CheckHolder holder;
		LayoutInflater inflater =
		activity.getLayoutInflater();
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_dialog, null);
			holder = new CheckHolder();
			holder.text = (TextView) convertView.findViewById(R.id.dialogText);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.dialogCheckBox);
			final CheckHolder capturedHolder = holder;
			holder.checkBox.setOnCheckedChangeListener(new
				   CompoundButton.OnCheckedChangeListener() {
				     @Override
				     public void onCheckedChanged(CompoundButton 
				    		 buttonView,boolean isChecked) { 
				    	 // The position is read when the tap happens. A recycled view carries its
				    	 // current position in the checkbox tag. A view that was never recycled
				    	 // has no tag and falls back to the position captured when it was
				    	 // inflated.
				    	 int rowPosition = (buttonView.getTag() != null) 
				    			 ? ((Integer) buttonView.getTag()).intValue() : position;
				    	 checked.set(rowPosition, capturedHolder.checkBox.isChecked()); } });
			convertView.setTag(holder); }
		else { 
			holder = (CheckHolder) convertView.getTag(); 
			// The tag is set before setChecked below, so a listener fired by that call writes to
			// the newly bound row.
			holder.checkBox.setTag(position); }
		holder.text.setText(items.get(position));
		// If this changes the box, the listener writes the same value back into checked at this
		// position, so the list stays unchanged.
		holder.checkBox.setChecked(checked.get(position).booleanValue());
		return convertView; }
	static class CheckHolder {
		public TextView text;
		public CheckBox checkBox; }
	

}
