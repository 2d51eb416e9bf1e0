/*
 * Shows each NotificationObject as a row with its text and a read-status icon, reusing a recycled
 * row when the list passes one in. The two child views are looked up again on every bind, and
 * setSeenView picks the icon and its opacity from the seen flag.
 */
package com.raldedex.ag.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldedex.ag.R;
import com.raldedex.ag.model.NotificationObject;
import com.raldedex.ag.utils.LoggingUtils;

import java.util.ArrayList;

public class NotificationListAdapter extends ArrayAdapter<NotificationObject> {
	
	private ArrayList<NotificationObject> listOfNotifications;
	private Context context;
	
	public NotificationListAdapter(Context aContext, ArrayList<NotificationObject> objects) {
		super(aContext, R.layout.notification_list_view, objects);
		
		listOfNotifications = objects;
		context = aContext;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView;

		if (convertView == null){
			// if it's not recycled, initialize some attributes
			LoggingUtils.getSingletonObject().logI("NEW VIEW");
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
			rowView = inflater.inflate(R.layout.notification_list_view,  parent, false);	
		}
		else {
			// A recycled row keeps its layout; its text and icon are overwritten below.
			rowView = convertView; 
		}
		
		TextView tv_notification_text = (TextView) rowView.findViewById(R.id.tv_notification_text);
		ImageView iv_notification_read_status = (ImageView) rowView.findViewById(R.id.iv_notification_read_status);
		
		setSeenView(iv_notification_read_status, listOfNotifications.get(position).isSeen());
		
		tv_notification_text.setText(listOfNotifications.get(position).getNotificationText());
		
		return rowView;
	}
	
	/**
	 * Seen notifications get the noti drawable at alpha 0.1, almost transparent; unseen ones get
	 * noti_selected fully opaque. Both branches set the drawable and the alpha, so a recycled row
	 * never keeps the previous row's look. A missing image view is logged rather than
	 * dereferenced.
	 */
	private void setSeenView(ImageView ivSeenStatus, boolean isSeen) {
		if (ivSeenStatus != null) {
			Resources res = context.getResources();
			Drawable imageToUse;
			if (isSeen)
				imageToUse = res.getDrawable(R.drawable.noti);
			else
				imageToUse = res.getDrawable(R.drawable.noti_selected);
			
			ivSeenStatus.setImageDrawable(imageToUse);
			
			// help to differentiate between read and unread notifications
			if (isSeen)
				ivSeenStatus.setAlpha(0.1f);
			else
				ivSeenStatus.setAlpha(1.0f);
		}
		else
			LoggingUtils.getSingletonObject().logWTF("Read status imageView is null");
	}
}
