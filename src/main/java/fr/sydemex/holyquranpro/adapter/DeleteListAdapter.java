/*
 * Shows DownloadModel items as rows with a checkbox and writes each checkbox change back to that
 * item's isChecked, so a caller can read the selection from the same list it passed in. The
 * download mark in every row is hidden.
 */
package fr.sydemex.holyquranpro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import fr.sydemex.holyquranpro.R;
import fr.sydemex.holyquranpro.models.DownloadModel;

import java.util.ArrayList;

public class DeleteListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<DownloadModel> arrayList;

	public DeleteListAdapter(Context context,
			ArrayList<DownloadModel> arrayList) {
		super();
		this.context = context;
		this.arrayList = arrayList;
	}

	@Override
	public int getCount() {
		// One row per model in the caller's list, which this adapter shares and changes in place.
		return arrayList.size();
	}

	@Override
	public Object getItem(int position) {
		return arrayList.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			// Inflated only when no row is recycled; the views found are kept in a Holder in the
			// tag.
			convertView = layoutInflater.inflate(R.layout.row_item_multiple,
					null);
			holder = new Holder();

			holder.text = (TextView) convertView
					.findViewById(R.id.row_item_multiple_item_1);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.row_item_checkbox);
			holder.downloaded = (ImageView) convertView
					.findViewById(R.id.tv_item_download);
			convertView.setTag(holder);

		} else {
			holder = (Holder) convertView.getTag();
		}
		// The position is stored on the checkbox before setChecked. A recycled row's old listener
		// may fire on setChecked, and it then writes the value just read back to the same item,
		// leaving the model unchanged.
		holder.checkBox.setTag(position);

		holder.text.setText(arrayList.get(position).songName);
		if (arrayList.get(position).isChecked) {
			holder.checkBox.setChecked(true);
		} else {
			holder.checkBox.setChecked(false);

		}

		// Hidden for every row, whatever the item.
		holder.downloaded.setVisibility(View.GONE);

		// A fresh listener replaces the previous one on each bind.
		holder.checkBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Reads the row from the tag, not from the captured position, so it
						// follows whichever item the row shows now.
						int mPos = (Integer) buttonView.getTag();
						arrayList.get(mPos).isChecked = isChecked;

					}
				});
		return convertView;
	}

	private class Holder {
		private TextView text;
		private CheckBox checkBox;
		private ImageView downloaded;

	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
