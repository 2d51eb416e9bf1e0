/*
 * A single message row: a LinearLayout that inflates the lobby list item layout into itself and
 * exposes setters for the sender name, text, date, image, image name, sender icon and icon colour.
 * The likes area of that layout is hidden as soon as the view is built. Images load through the
 * application's image fetcher, and icons come from ModelData's icon list. The icon tint comes from
 * the shared UsersColorAllolcation instance, keyed by the sender's user-group id. Every setter
 * relies on InflateRootView and InitViews having run in the constructor.
 */
package com.raldedex.ag.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedex.ag.AgApplication;
import com.raldedex.ag.R;
import com.raldedex.ag.model.Constants;
import com.raldedex.ag.model.ModelData;
import com.raldedex.ag.utils.GeneralUtils;
import com.raldedex.ag.utils.UsersColorAllolcation;

import java.text.DateFormat;
import java.util.Date;

public class CommentsParentView extends LinearLayout {

    private View rootView;
    private Context mContext;
    private TextView tv_msgTxt, tv_username, tv_date, tv_lobby__image_name;
    private ImageView iv_img, iv_icon;
    private RelativeLayout rl_lobby_list_item_likes;
    private AgApplication mApp;
    private UsersColorAllolcation mUsersColorAllolcation;

    public CommentsParentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // The application object supplies the image fetcher used by setImageUrl.
        mApp = (AgApplication) mContext.getApplicationContext();
        mUsersColorAllolcation = UsersColorAllolcation.getInstance();
        InflateRootView();
        InitViews();
        rl_lobby_list_item_likes.setVisibility(View.GONE);

    }

    private void InitViews() {

        rl_lobby_list_item_likes = (RelativeLayout) rootView
                .findViewById(R.id.rl_lobby_list_item_likes);
        tv_msgTxt = (TextView) rootView.findViewById(R.id.tv_lobby__msg_txt);
        tv_lobby__image_name = (TextView) rootView
                .findViewById(R.id.tv_lobby__image_name);
        tv_date = (TextView) rootView.findViewById(R.id.tv_lobby__message_date);
        tv_username = (TextView) rootView
                .findViewById(R.id.tv_lobby__sender_name);

        iv_icon = (ImageView) rootView.findViewById(R.id.iv_lobby_list__sender);
        iv_img = (ImageView) rootView.findViewById(R.id.iv_lobby__image);

    }

    private void InflateRootView() {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a parent and attachToRoot true, inflate returns the parent, so rootView is this
        // view and the lookups in InitViews search its inflated children.
        rootView = inflater.inflate(R.layout.lobby_list_item_view, this);

    }

    public void setUserName(String userName) {
        tv_username.setText(userName);
    }

    public void setMsgTxt(String msgTxt) {
        tv_msgTxt.setText(msgTxt);
    }

    public void setImageUrl(String imgUrl) {

        // Null, an empty string and the string "-1" all count as no image, and each hides the
        // image view instead of starting a load.
        if (imgUrl != null && !imgUrl.isEmpty() && !imgUrl.equals("-1")) {
            mApp.getImageFetcher().loadImage(imgUrl, iv_img);
        } else {
            iv_img.setVisibility(View.GONE);
        }
    }

    public void setDate(long messageTimeInMS) {

        Date date = new Date(messageTimeInMS);

        // Uses the date format from the device's locale and settings, so only the day is shown,
        // without the time.
        DateFormat dateFormat = android.text.format.DateFormat
                .getDateFormat(mContext);
        tv_date.setText(dateFormat.format(date));

    }

    public void setImageName(String imageName) {
        tv_lobby__image_name.setText(imageName);
    }

    public void setuserIconIndex(int iconIndex) {
        // iconIndex must be a valid index into ModelData's icon list, the same list
        // UserIconListAdapter shows, or get throws IndexOutOfBoundsException.
        iv_icon.setImageResource(ModelData.getInstance().getListOfUserIcons()
                .get(iconIndex));
    }

    public void setImageBackgroundColor(String senderUsergroupId) {
        // The sender is added to the allocator before its colour is looked up, so getColorForUser
        // is asked about an id the allocator has already seen.
        mUsersColorAllolcation.addUser(senderUsergroupId);
        Constants.ChatHeadsColors changingColor = mUsersColorAllolcation
                .getColorForUser(senderUsergroupId);

        GeneralUtils.setColorForSenderImage(mContext, iv_icon, changingColor);

    }

}
