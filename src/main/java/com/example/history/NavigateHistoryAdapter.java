/*
 * Feeds a list of HistoryEntry records to a list view, one row per entry showing name, address,
 * date and time. Rows are recycled through a ViewHolder kept in the row's tag, so the findViewById
 * lookups run only when a new row is inflated.
 */
package com.example.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.model.HistoryEntry;
import com.example.pmyihangcj.R;

import java.util.ArrayList;

public class NavigateHistoryAdapter extends BaseAdapter {

	private ArrayList<HistoryEntry> items;

	private LayoutInflater inflater;

	public NavigateHistoryAdapter(ArrayList<HistoryEntry> items, Context context) {
		this.items = items;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return (items != null ? items.size() : 0);
	}

	@Override
	public Object getItem(int position) {
		return (items != null ? items.get(position) : null);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell entries apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = null;
		ViewHolder viewHolder;
		// With a null or empty list this returns null instead of a row.
		if (items != null && items.size() > 0) {
			if (convertView == null) {
				viewHolder = new ViewHolder(this);
				rowView = inflater.inflate(R.layout.item_navigate_history, null);
				viewHolder.name = (TextView) rowView.findViewById(R.id.NavigateHistoryAdapter_TV_Name);
				viewHolder.address = (TextView) rowView.findViewById(R.id.NavigateHistoryAdapter_TV_Address);
				viewHolder.date = (TextView) rowView.findViewById(R.id.NavigateHistoryAdapter_TV_Date);
				viewHolder.time = (TextView) rowView.findViewById(R.id.NavigateHistoryAdapter_TV_Time);
				rowView.setTag(viewHolder);
			}else{
				rowView = convertView;
				viewHolder = (ViewHolder)rowView.getTag();
			}
			String name=items.get(position).name;
			String prefix="";
			// Tests the tens digit of flags. For 213, 213 % 100 = 13 and 13 / 10 = 1, so the name
			// gets the point-of-interest prefix; 203 gives 0 and no prefix.
			if(items.get(position).flags%100/10==1){
				prefix+="兴趣点:";
			}
			name=prefix+name;
			if(items.get(position).via!=null){
				name+="-途经-"+items.get(position).via;
			}
			viewHolder.name.setText(name);		
			viewHolder.address.setText(items.get(position).address);
			String dateTime=items.get(position).dateTime;
			// The date is characters 0 to 9 of dateTime and the time is characters 11 to 15. A
			// string shorter than 16 characters throws StringIndexOutOfBoundsException.
			viewHolder.date.setText(dateTime.substring(0, 10));
			viewHolder.time.setText(dateTime.substring(11,16));
		}
		return rowView;
	}

}
