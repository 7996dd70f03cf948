package fr.sydemex.holyquranpro.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import fr.sydemex.holyquranpro.R;
import fr.sydemex.holyquranpro.models.DownloadModel;

import java.util.ArrayList;

/**
 * The download dialog's checkable list: the same rows as DeleteListAdapter, with the download
 * mark shown on surahs already stored.
 */
public class DownloadListAdapter extends DeleteListAdapter {

	public DownloadListAdapter(Context context,
			ArrayList<DownloadModel> arrayList) {
		super(context, arrayList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = super.getView(position, convertView, parent);
		rowView.findViewById(R.id.tv_item_download).setVisibility(
				((DownloadModel) getItem(position)).isDownloaded ? View.VISIBLE
						: View.GONE);
		return rowView;
	}
}
