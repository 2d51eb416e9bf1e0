/*
 * Adapter that binds an Emojicon array to TextView cells for a grid. Each cell shows the text of
 * the emoji at its position. One click listener is shared by every cell. It reads the position tag
 * that getView stores and passes that emoji's text to the KeyClickListener supplied at
 * construction.
 */
package com.raldedex.ag.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raldedex.ag.R;
import com.raldedex.ag.components.emoji.Emojicon;

/**
 * One page of the emoji picker. Each cell shows one emoji; a tap hands its text to the listener.
 */
public class EmoticonsGridAdapter extends BaseAdapter {

	public interface KeyClickListener {
		public void keyClickedIndex(String emoticon);
	}

	private Context mContext;
	private Emojicon[] mEmojis;
	private KeyClickListener mListener;

	/**
	 * Shared by every cell; the tag read here is set in getView before the cell is returned, so it
	 * always matches the cell's current position.
	 */
	private View.OnClickListener onCellClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag(R.string.TAG_ITEM_POSITION);
			mListener.keyClickedIndex(mEmojis[position].getEmoji());
		}
	};

	public EmoticonsGridAdapter(Context aContext, Emojicon[] aEmojis, KeyClickListener aListener) {
		mContext = aContext;
		mEmojis = aEmojis;
		mListener = aListener;
	}

	@Override
	public int getCount() {
		// The cell count equals the array length, so an empty array gives an empty page.
		return mEmojis.length;
	}

	@Override
	public Object getItem(int position) {
		return mEmojis[position];
	}

	@Override
	public long getItemId(int position) {
		// The ID is just the array index.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView cellView;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			cellView = (TextView) inflater.inflate(R.layout.emoticons_grid_item, parent, false);
			// The listener is attached only when a cell is inflated; recycled cells keep it.
			cellView.setOnClickListener(onCellClick);
		} else {
			cellView = (TextView) convertView;
		}

		// Recycled cells move to new positions, so the position is tagged on every bind.
		cellView.setTag(R.string.TAG_ITEM_POSITION, position);
		cellView.setText(mEmojis[position].getEmoji());
		return cellView;
	}
}
