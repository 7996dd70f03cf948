/*
 * Binds the player's playlist rows. Each row shows a title from the list it was given. Its
 * download mark is recomputed on every bind from whether the matching MP3 exists on external
 * storage, so the marks follow the disk without the adapter being notified.
 */
package fr.sydemex.holyquranpro.adapter;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.sydemex.holyquranpro.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Adapter for the player's playlist. Row i shows mListSong[i], plus a mark when
 * <external storage>/<app_name>/<name_album>/<title>.mp3 exists.
 */
public class PlayerListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<String> mListSong;
	private String name_album;

	public PlayerListAdapter(Context mContext, ArrayList<String> mArrayList, String name_album)
	{
		super();
		this.mContext = mContext;
		// The list is held by reference, so later changes to it show on the next bind.
		this.mListSong = mArrayList;
		this.mInflater = LayoutInflater.from(this.mContext);
		this.name_album = name_album;
	}

	@Override
	public int getCount() {
		return mListSong.size();
	}

	@Override
	public Object getItem(int position) {
		return mListSong.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled row is reused as it is. Both the title and the mark are set below on every
		// call, so nothing carries over from the row's previous position.
		View rowView = convertView;
		if (rowView == null) {
			rowView = mInflater.inflate(R.layout.playlist_item, null);
		}
		((TextView) rowView.findViewById(R.id.tv_item_1)).setText(mListSong.get(position));
		// show the download mark when the file is present
		File file = new File(Environment.getExternalStorageDirectory().getPath()
				+ File.separator + mContext.getResources().getString(R.string.app_name)
				+ File.separator + name_album
				+ File.separator + mListSong.get(position) + ".mp3");
		ImageView imgViewDownload = (ImageView) rowView.findViewById(R.id.tv_item_download);
		imgViewDownload.setVisibility(file.exists() ? View.VISIBLE : View.GONE);
		return rowView;
	}
}
