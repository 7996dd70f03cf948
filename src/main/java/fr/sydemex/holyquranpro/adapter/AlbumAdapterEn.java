/*
 * Feeds a ListView one row per album name with its download count, inflating row_item_en and
 * reusing rows through a ViewHolder stored in the view tag.
 */
package fr.sydemex.holyquranpro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fr.sydemex.holyquranpro.R;

import java.util.ArrayList;

/**
 * Same as AlbumAdapter but with the row_item_en layout. Row i shows mListAlbum[i] and
 * mArrayListAlbumCount[i], so both lists must line up and hold at least getCount() entries.
 */
public class AlbumAdapterEn extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	
	// arraylist album name
	private ArrayList<String> mListAlbum;
	private ArrayList<String> mArrayListAlbumCount;
	
	/**
	 * Eleven backgrounds; only getRandomBackground reads them.
	 */
	int[] bgr_btn = { R.drawable.bgr_btn_1, R.drawable.bgr_btn_2,
			R.drawable.bgr_btn_3, R.drawable.bgr_btn_4, R.drawable.bgr_btn_5,
			R.drawable.bgr_btn_6, R.drawable.bgr_btn_7, R.drawable.bgr_btn_8,
			R.drawable.bgr_btn_9, R.drawable.bgr_btn_10, R.drawable.bgr_btn_11 };

	
	public AlbumAdapterEn(Context mContext, ArrayList<String> mArrayList, ArrayList<String> mArrayListAlbumCount) 
	{
		super();
		this.mContext = mContext;
		this.mListAlbum = mArrayList;
		this.mArrayListAlbumCount = mArrayListAlbumCount;
		this.mInflater = LayoutInflater.from(this.mContext);
	}

	@Override
	public int getCount() {
		// Rows follow the name list; the count list is only indexed in getView, so it must not be
		// shorter.
		return mListAlbum.size();
	}

	@Override
	public Object getItem(int position) {
		return mListAlbum.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * The index is floor(Math.random() * 11), so it is always 0 to 10. Example: a random value of
	 * 0.5 gives 5.5, which becomes 5.
	 */
	public int getRandomBackground() {
		int randomInt = (int) (Math.random() * bgr_btn.length);
		return bgr_btn[randomInt];
	}

	private class ViewHolder {
		TextView mRowItem1;
		TextView mRowItem2;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;
		View rowView;

		// A new row is inflated only without a recycled view, and its lookups are cached in the
		// tag.
		if (convertView == null) 
		{
			holder = new ViewHolder();
			rowView = mInflater.inflate(R.layout.row_item_en, null);

			// init textview row item 1
			holder.mRowItem1 = (TextView) rowView.findViewById(R.id.tv_item_1);
			holder.mRowItem2 = (TextView) rowView.findViewById(R.id.tv_download_count);
			rowView.setTag(holder);
		}
		else
		{
			// The tag holds this adapter's ViewHolder, because only this adapter sets it.
			holder = (ViewHolder) convertView.getTag();
			rowView = convertView;
		} // end if
		holder.mRowItem1.setText(mListAlbum.get(position));
		
		// set download
		holder.mRowItem2.setVisibility(View.VISIBLE);
		// Shows the count over 114. Example: the count "7" is shown as "7 /114".
		holder.mRowItem2.setText(mArrayListAlbumCount.get(position) + " /114");
		
		
		return rowView;
	}

}
