/*
 * Feeds a ListView one row per track title with its ayat text, and shows a download mark by
 * checking storage each time a row is bound. Inflated rows are reused through a ViewHolder kept in
 * the view tag.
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
 * Adapter for the tracks of one album. Row i shows mListSong[i] and mListAyat[i], plus a
 * mark when <external storage>/<app_name>/<name_album>/<title>.mp3 exists.
 */
public class AlbumListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	
	// arraylist surah title
	private ArrayList<String> mListSong;
	private ArrayList<String> mListAyat;
	/**
	 * Holds only the path built for the row bound last; getView overwrites it on each call.
	 */
	private File songFile = null;
	
	/**
	 * Folder under the app directory where this album's mp3 files are looked for.
	 */
	private String name_album;
	int[] bgr_btn = { R.drawable.bgr_btn_1, R.drawable.bgr_btn_2,
			R.drawable.bgr_btn_3, R.drawable.bgr_btn_4, R.drawable.bgr_btn_5,
			R.drawable.bgr_btn_6, R.drawable.bgr_btn_7, R.drawable.bgr_btn_8,
			R.drawable.bgr_btn_9, R.drawable.bgr_btn_10, R.drawable.bgr_btn_11 };

	
	public AlbumListAdapter(Context mContext, ArrayList<String> mArrayList, ArrayList<String> mArrayListAyat,String name_album) 
	{
		super();
		this.mContext = mContext;
		this.mListSong = mArrayList;
		this.mListAyat = mArrayListAyat;
		this.mInflater = LayoutInflater.from(this.mContext);
	
		
		this.name_album = name_album;
	}

	@Override
	public int getCount() {
		// The row count follows the title list; mListAyat is read at the same index, so it needs
		// at least as many entries.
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
	
	/**
	 * Math.random() is below 1, so the index lies from 0 to bgr_btn.length - 1.
	 */
	public int getRandomBackground() {
		int randomInt = (int) (Math.random() * bgr_btn.length);
		return bgr_btn[randomInt];
	}

	private class ViewHolder {
		TextView mRowItem1;
		TextView mRowItem2;
		ImageView imgViewDownload;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;
		View rowView;

		// A new row is inflated only when none is recycled, and its three child views are cached
		// in the holder.
		if (convertView == null) 
		{
			holder = new ViewHolder();
			rowView = mInflater.inflate(R.layout.row_item_list, null);

			// init textview row item 1
			holder.mRowItem1 = (TextView) rowView.findViewById(R.id.tv_item_1);
			holder.mRowItem2 = (TextView) rowView.findViewById(R.id.imv_item_ayat);
			
			holder.imgViewDownload = (ImageView) rowView
					.findViewById(R.id.tv_item_download);
			rowView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
			rowView = convertView;
		} // end if
		holder.mRowItem1.setText(mListSong.get(position));
		// Both texts are set on each bind so recycled rows show the current position.
		holder.mRowItem2.setText(mListAyat.get(position));
		// show the download mark when the file is present
		
		songFile = new File(Environment.getExternalStorageDirectory()
				.getPath()
				+ File.separator
				+ mContext.getResources().getString(
						R.string.app_name)
				+ File.separator
				+ name_album
				+ File.separator
				+ mListSong.get(position) + ".mp3");
		// Visibility is set in both branches so a recycled row does not keep the mark of a
		// downloaded track.
		if (!songFile.exists()) {
			holder.imgViewDownload.setVisibility(View.GONE);
		} else {
			holder.imgViewDownload.setVisibility(View.VISIBLE);
		}

		
		return rowView;
	}
	/**
	 * Pads to three digits by string length: 7 gives "007", 42 gives "042", and 114 or any longer
	 * number is returned unchanged.
	 */
	private String appendDigits(int num){
		if(String.valueOf(num).length() == 1){
			return "00"+ String.valueOf(num);
		}else if (String.valueOf(num).length() == 2){
			return "0" + String.valueOf(num);
		}else{
			return String.valueOf(num);			
		}
	}

}
