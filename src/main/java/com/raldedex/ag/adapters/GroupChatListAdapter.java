/*
 * Turns a list of GroupMessage objects into chat-bubble rows, placing each bubble on the right
 * when its sender id matches the current user from ModelData and on the left otherwise. getView
 * inflates a row or reuses a recycled one, finding its child views through keyed tags, then binds
 * the sender label, icon and color, image thumbnail, timestamp, role badges, likes, comments and
 * the optional action panel. Only one row is expanded at a time: the static currentlyOpenPosition
 * and each message's GUI-extended flag are changed together by the click listeners, and each
 * change is followed by notifyDataSetChanged. Row actions go to the onGroupMessageClicked
 * listener. The filter swaps mMessages for a subset of mOriginalMessages, and the position tags on
 * a row's views always index mMessages.
 */
package com.raldedex.ag.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedex.ag.AgApplication;
import com.raldedex.ag.R;
import com.raldedex.ag.components.DlgImage;
import com.raldedex.ag.model.Constants.ChatHeadsColors;
import com.raldedex.ag.model.Constants.Directions;
import com.raldedex.ag.model.GroupMessage;
import com.raldedex.ag.model.GroupObject;
import com.raldedex.ag.model.ModelData;
import com.raldedex.ag.utils.GeneralUtils;
import com.raldedex.ag.utils.LoggingUtils;
import com.raldedex.ag.utils.PreferenceUtils;
import com.raldedex.ag.utils.UsersColorAllolcation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Adapter of list view that shows GroupMessage objects.
 */
public class GroupChatListAdapter extends ArrayAdapter<GroupMessage> implements OnClickListener {

    /**
     * Index into mMessages of the expanded row, or -1 when no row is expanded. Because it is
     * static, every instance of this adapter shares it, and each constructor resets it to -1.
     */
    private static int currentlyOpenPosition;
    public Context context;
    /**
     * The list currently shown. getView, getItem, getCount and every click listener index into it,
     * and publishResults replaces it with the filter's result.
     */
    private ArrayList<GroupMessage> mMessages;
    /**
     * The full list that filtering always searches. An empty constraint restores it. The
     * constructor assigns the same reference here and to mMessages, so until a filter runs they
     * are one list.
     */
    private ArrayList<GroupMessage> mOriginalMessages;
    /**
     * Null until setOnGroupMessageClickListener is called. The like, comment and sender handlers
     * skip the callback while it is null.
     */
    private onGroupMessageClicked mGroupMessageClicked;
    /**
     * Recomputed at the start of every getView for that row's message, so its value only means
     * something inside a single bind.
     */
    private Directions leftOrRight;
    /**
     * Loaded from the "isChatHeadBig" preference in setCurrentGroupObject. Until that call it
     * stays false, and sender images keep their layout size.
     */
    private boolean isChatHeadBig = false;
    private AgApplication mApp;
    /**
     * When set, supplies the user name and icon index for the current user's own messages in place
     * of the values stored on each message.
     */
    private GroupObject currentGroupObject;
    private UsersColorAllolcation usersColorAllolcation;
    /**
     * Filled in setCurrentGroupObject and turned back into pixels in getView only when
     * isChatHeadBig is true.
     */
    private int chatHeadSizeInDp;
    /**
     * In coupon mode the label shows the group name, the icon index stays 0, and the call and
     * private-chat actions are dimmed.
     */
    private boolean isCoupons = false;
    /**
     * Roles of the current user in the group, set through setAdmin and setCreator. If either is
     * true, every row shows the delete button.
     */
    boolean isAdminForGroup, isCreatorForGroup;
    /**
     * Orders messages oldest first by getMessageTimeMS. It compares with > and < instead of
     * subtracting, so a large difference between the times cannot overflow the int result.
     * Example: 1000 against 2000 returns -1.
     */
    public Comparator<GroupMessage> timeComparator = new Comparator<GroupMessage>() {

        @Override
        public int compare(GroupMessage lhs, GroupMessage rhs) {
            return (lhs.getMessageTimeMS() > rhs.getMessageTimeMS() ? 1 : (lhs
                    .getMessageTimeMS() < rhs.getMessageTimeMS() ? -1 : 0));
        }
    };
    /**
     * Newest first, the mirror of timeComparator. Example: 2000 against 1000 returns -1, so the
     * message at 2000 sorts ahead.
     */
    public Comparator<GroupMessage> timeComparatorReverse = new Comparator<GroupMessage>() {

        @Override
        public int compare(GroupMessage lhs, GroupMessage rhs) {
            return (lhs.getMessageTimeMS() > rhs.getMessageTimeMS() ? -1 : (lhs.getMessageTimeMS() < rhs
                    .getMessageTimeMS() ? 1 : 0));
        }
    };
    /**
     * Orders messages by the natural compareTo ordering of their group ids, which groups messages
     * of the same group next to each other.
     */
    public Comparator<GroupMessage> groupComparator = new Comparator<GroupMessage>() {

        @Override
        public int compare(GroupMessage lhs, GroupMessage rhs) {
            return lhs.getGroupId().compareTo(rhs.getGroupId());
        }

    };

    /**
     * Ctor.
     *
     * @param aContext  Application Context.
     * @param aMessages Data of MessageObjects.
     */
    public GroupChatListAdapter(Context aContext, ArrayList<GroupMessage> aMessages, boolean isCoupon) {
        // The base ArrayAdapter gets the same list and the row layout. This class overrides
        // getItem and getCount to read mMessages instead.
        super(aContext, R.layout.group_chat_list_view_both_sides, aMessages);
        context = aContext;
        // The application context must be an AgApplication, because getView takes its image
        // fetcher to load thumbnails.
        mApp = (AgApplication) context.getApplicationContext();
        mMessages = aMessages;
        mOriginalMessages = aMessages;
        leftOrRight = Directions.LEFT;
        usersColorAllolcation = UsersColorAllolcation.getInstance();
        // Clears the shared open position, so an index left by an earlier adapter is not treated
        // as an expanded row in this list.
        setCurrentlyOpenPosition(-1);
        mGroupMessageClicked = null;
        setIsCoupons(isCoupon);
    }

    /**
     * Besides storing the group, this call loads the big-chat-head preference and its size, so
     * resizing only takes effect after it has been called.
     */
    public void setCurrentGroupObject(GroupObject aGroupObject) {
        this.currentGroupObject = aGroupObject;
        isChatHeadBig = PreferenceUtils.getSingletonObject(context).
                GetBooleanFromSharedPrefs("isChatHeadBig", false);
        // getDimension returns pixels. Divided by the density it is kept here in dp, and getView
        // scales it back to pixels. For example, 100dp is 200 px at density 2.0, kept as 100.
        chatHeadSizeInDp = (int) (getContext().getResources().getDimension(R.dimen.chatSenderSizeBig) / getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Override of getView for the ArrayAdapter.
     *
     * @param position
     * @param convertView
     * @param parent
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Set to true below when the row's sender is the current user. It controls bubble side,
        // the sender click, the label source and the disabled actions.
        boolean isMe = false;
        // Retrieving the views-fields from the cache for smooth scrolling.
        View rowView;
        RelativeLayout rl_chat_msg_container;
        RelativeLayout rl_groupchatlistview_message_stats;
        LinearLayout rl_groupchatlistview_message_txt;
        ImageView iv_sender_left;
        ImageView iv_shpitz_left;
        ImageView iv_sender_right;
        ImageView iv_shpitz_right;
        TextView tv_likesCounter;
        ImageView iv_like_heart_toggle;
        ProgressBar pb_likeAction;
        View v_actionsDevider;
        TextView tvMessage;
        TextView tvSender;
        LinearLayout ll_actionsView;
        ImageView iv_deleteMessage;
        ImageView iv_imageThumb;
        ImageView iv_admin;
        TextView tv_groupchatlistview_commentsCount;
        ImageView iv_groupchatlistview_comments;
        // For a new row, each child view is found once and stored on the row under its own id as
        // the tag key, so a recycled row can skip findViewById.
        if (convertView == null) {
            LoggingUtils.getSingletonObject().logD("=NEW VIEW=");
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the ListView adds the row itself. Passing parent still
            // lets the row's root layout params be resolved.
            rowView = inflater.inflate(R.layout.group_chat_list_view_both_sides, parent, false);
            rl_chat_msg_container = (RelativeLayout) rowView
                    .findViewById(R.id.rl_chat_msg_container);
            rl_groupchatlistview_message_stats = (RelativeLayout) rowView
                    .findViewById(R.id.rl_groupchatlistview_message_stats);
            rl_groupchatlistview_message_txt = (LinearLayout) rowView
                    .findViewById(R.id.rl_groupchatlistview_message_txt);
            iv_sender_left = (ImageView) rowView
                    .findViewById(R.id.iv_sender_left);
            iv_shpitz_left = (ImageView) rowView
                    .findViewById(R.id.iv_shpitz_left);
            // The right sender image uses this id both here and as its tag key in both branches.
            // The keys must match, or the cached lookup returns null.
            iv_sender_right = (ImageView) rowView
                    .findViewById(R.id.iv_sender_tight);
            iv_shpitz_right = (ImageView) rowView
                    .findViewById(R.id.iv_shpitz_right);
            tv_likesCounter = (TextView) rowView
                    .findViewById(R.id.tv_groupchatlistview_likesCount);
            iv_like_heart_toggle = (ImageView) rowView
                    .findViewById(R.id.iv_groupchatlistview_heart);
            pb_likeAction = (ProgressBar) rowView
                    .findViewById(R.id.pb_likeAction);
            v_actionsDevider = rowView
                    .findViewById(R.id.view_groupchatlistview_actions_devider);
            tvMessage = (TextView) rowView
                    .findViewById(R.id.tv_groupchatlistview_message_txt);
            tvSender = (TextView) rowView
                    .findViewById(R.id.tv_groupchatlistview_sender);
            ll_actionsView = (LinearLayout) rowView
                    .findViewById(R.id.ll_groupchatlistview_actionButtons);
            iv_deleteMessage = (ImageView) rowView
                    .findViewById(R.id.iv_groupcharlistview__deleteMessage);
            iv_imageThumb = (ImageView) rowView
                    .findViewById(R.id.ivImageDlgImage);
            iv_admin = (ImageView) rowView
                    .findViewById(R.id.iv_groupcharlistview__admin);
            tv_groupchatlistview_commentsCount = (TextView) rowView
                    .findViewById(R.id.tv_groupchatlistview_commentsCount);
            iv_groupchatlistview_comments = (ImageView) rowView
                    .findViewById(R.id.iv_groupchatlistview_comments);


            // Caching the views in the tags
            rowView.setTag(R.id.rl_chat_msg_container, rl_chat_msg_container);
            rowView.setTag(R.id.rl_groupchatlistview_message_stats, rl_groupchatlistview_message_stats);
            rowView.setTag(R.id.rl_groupchatlistview_message_txt, rl_groupchatlistview_message_txt);
            rowView.setTag(R.id.iv_sender_left, iv_sender_left);
            rowView.setTag(R.id.iv_shpitz_left, iv_shpitz_left);
            rowView.setTag(R.id.iv_sender_tight, iv_sender_right);
            rowView.setTag(R.id.iv_shpitz_right, iv_shpitz_right);
            rowView.setTag(R.id.tv_groupchatlistview_likesCount, tv_likesCounter);
            rowView.setTag(R.id.iv_groupchatlistview_heart, iv_like_heart_toggle);
            rowView.setTag(R.id.pb_likeAction, pb_likeAction);
            rowView.setTag(R.id.view_groupchatlistview_actions_devider, v_actionsDevider);
            rowView.setTag(R.id.tv_groupchatlistview_message_txt, tvMessage);
            rowView.setTag(R.id.tv_groupchatlistview_sender, tvSender);
            rowView.setTag(R.id.ll_groupchatlistview_actionButtons, ll_actionsView);
            rowView.setTag(R.id.ivImageDlgImage, iv_imageThumb);
            rowView.setTag(R.id.iv_groupcharlistview__admin, iv_admin);
            rowView.setTag(R.id.tv_groupchatlistview_commentsCount, tv_groupchatlistview_commentsCount);
            rowView.setTag(R.id.iv_groupchatlistview_comments, iv_groupchatlistview_comments);
            rowView.setTag(R.id.iv_groupcharlistview__deleteMessage, iv_deleteMessage);

        } else { // View was already cached, retrive it from the tags.
            // A recycled row already holds every child in its keyed tags. It may still show
            // another message's state, so every property below is set again.
            rowView = convertView;
            rl_chat_msg_container = (RelativeLayout) rowView.getTag(R.id.rl_chat_msg_container);
            rl_groupchatlistview_message_stats = (RelativeLayout) rowView.getTag(R.id.rl_groupchatlistview_message_stats);
            rl_groupchatlistview_message_txt = (LinearLayout) rowView.getTag(R.id.rl_groupchatlistview_message_txt);
            iv_sender_left = (ImageView) rowView.getTag(R.id.iv_sender_left);
            iv_shpitz_left = (ImageView) rowView.getTag(R.id.iv_shpitz_left);
            iv_sender_right = (ImageView) rowView.getTag(R.id.iv_sender_tight);
            iv_shpitz_right = (ImageView) rowView.getTag(R.id.iv_shpitz_right);
            tv_likesCounter = (TextView) rowView.getTag(R.id.tv_groupchatlistview_likesCount);
            iv_like_heart_toggle = (ImageView) rowView.getTag(R.id.iv_groupchatlistview_heart);
            pb_likeAction = (ProgressBar) rowView.getTag(R.id.pb_likeAction);
            v_actionsDevider = (View) rowView.getTag(R.id.view_groupchatlistview_actions_devider);
            tvMessage = (TextView) rowView.getTag(R.id.tv_groupchatlistview_message_txt);
            tvSender = (TextView) rowView.getTag(R.id.tv_groupchatlistview_sender);
            ll_actionsView = (LinearLayout) rowView.getTag(R.id.ll_groupchatlistview_actionButtons);
            iv_imageThumb = (ImageView) rowView.getTag(R.id.ivImageDlgImage);
            iv_admin = (ImageView) rowView.getTag(R.id.iv_groupcharlistview__admin);
            tv_groupchatlistview_commentsCount = (TextView) rowView.getTag(R.id.tv_groupchatlistview_commentsCount);
            iv_groupchatlistview_comments = (ImageView) rowView.getTag(R.id.iv_groupchatlistview_comments);
            iv_deleteMessage = (ImageView) rowView.getTag(R.id.iv_groupcharlistview__deleteMessage);
        }

        // Retrieving the data from GroupMessages
        GroupMessage groupMessage = mMessages.get(position);
        boolean isAdmin = groupMessage.getIsAdmin();
        boolean isCreator = groupMessage.getIsCreator();

        // Updating the view with the data from the GroupMessage object.
        // Will use the direction for placing the sender ImageView on the left or right
        // side of the message's bubble.
        if (groupMessage.getSenderId().equals(ModelData.getInstance().getMe().getObjectId())) {
            leftOrRight = Directions.RIGHT;
            isMe = true;
        } else {
            leftOrRight = Directions.LEFT;
        }

        // After the side is chosen, this points at the visible sender image, and all later icon,
        // color, size and click binding goes through it.
        ImageView iv_sender = null;

        // Makinf the message container and sender image appear nicely on both sides.
        if (this.leftOrRight == Directions.RIGHT) {
            iv_sender_left.setVisibility(View.GONE);
            iv_shpitz_left.setVisibility(View.GONE);
            iv_sender_right.setVisibility(View.VISIBLE);
            iv_shpitz_right.setVisibility(View.VISIBLE);
            iv_sender = iv_sender_right;


            // These layout params come from a recycled row. addRule adds to whatever rules that
            // row already had, so each branch clears the other side's rule before setting its own.
            RelativeLayout.LayoutParams prmsShpitz = (RelativeLayout.LayoutParams) rl_groupchatlistview_message_txt
                    .getLayoutParams();
            // An anchor of 0 removes a RIGHT_OF rule that the row may still carry from an earlier
            // left-side bind. Otherwise both rules would apply to the bubble.
            prmsShpitz.addRule(RelativeLayout.RIGHT_OF, 0);
            prmsShpitz.addRule(RelativeLayout.LEFT_OF, R.id.iv_shpitz_right);
            rl_groupchatlistview_message_txt.setLayoutParams(prmsShpitz);

            // getLayoutParams returns the same params object that was just updated. Own messages
            // get the minimum margin on the left edge only, which clears any right margin from a
            // left-side bind.
            RelativeLayout.LayoutParams prmsMargn = (RelativeLayout.LayoutParams) rl_groupchatlistview_message_txt
                    .getLayoutParams();
            prmsMargn
                    .setMargins(
                            (int) getContext().getResources().getDimension(
                                    R.dimen.ag_margin_min), 0, 0, 0);
            rl_groupchatlistview_message_txt.setLayoutParams(prmsMargn);
        } else {
            iv_sender_right.setVisibility(View.GONE);
            iv_shpitz_right.setVisibility(View.GONE);
            iv_sender_left.setVisibility(View.VISIBLE);
            iv_shpitz_left.setVisibility(View.VISIBLE);
            iv_sender = iv_sender_left;

            RelativeLayout.LayoutParams prmsShpitz = (RelativeLayout.LayoutParams) rl_groupchatlistview_message_txt
                    .getLayoutParams();
            // The mirror of the right-side branch: any LEFT_OF rule is cleared first, then the
            // bubble is anchored to the right of the left pointer.
            prmsShpitz.addRule(RelativeLayout.LEFT_OF, 0);
            prmsShpitz.addRule(RelativeLayout.RIGHT_OF, R.id.iv_shpitz_left);
            rl_groupchatlistview_message_txt.setLayoutParams(prmsShpitz);

            RelativeLayout.LayoutParams prmsMargn = (RelativeLayout.LayoutParams) rl_groupchatlistview_message_txt
                    .getLayoutParams();
            // Other users' messages get the minimum margin on the right edge only, which replaces
            // the left margin a right-side bind may have set.
            prmsMargn.setMargins(0, 0,
                    (int) getContext().getResources().getDimension(R.dimen.ag_margin_min), 0);
            rl_groupchatlistview_message_txt.setLayoutParams(prmsMargn);
        }

        // Changing the size of the chat head
        if (isChatHeadBig) {
            // Converts the stored dp size back to pixels at the current density and applies it to
            // both sides. Example: 100 dp at density 2.0 gives 200 px for width and height.
            int sizeInPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, chatHeadSizeInDp, getContext().getResources().getDisplayMetrics());
            iv_sender.getLayoutParams().height = sizeInPx;
            iv_sender.getLayoutParams().width = sizeInPx;
        }

        // Setting the on-click listeners.
        rl_chat_msg_container.setTag(position);
        iv_sender.setTag(position);
        tvMessage.setTag(position);
        rl_chat_msg_container.setOnClickListener(clickedOnMessageContainer);
        tvMessage.setOnClickListener(clickedOnMessageContainer);

        // Not allowing to click on my own icon
        if (!isMe) {
            iv_sender.setOnClickListener(clickedOnMessageSender);
        } else {
            iv_sender.setOnClickListener(null);
        }

        String senderID = groupMessage.getUserGroupId();
        // The color is keyed by the sender's user group id. addUser runs before getColorForUser so
        // that a sender seen for the first time gets a color.
        usersColorAllolcation.addUser(senderID);
        ChatHeadsColors changingColor = usersColorAllolcation.getColorForUser(senderID);
        GeneralUtils.setColorForSenderImage(context, iv_sender, changingColor);

        // The label starts with "@". A name, then the timestamp, and possibly a sending marker are
        // appended to it in that order.
        String msg = groupMessage.getMessageText();
        String sender = "@";
        int iconIndex = 0;
        // In coupon mode the group name stands in for a user name, and iconIndex stays at 0.
        if (isCoupons) {
            sender += groupMessage.getGroupName();
        } else {
            if (isMe) {
                // For the user's own messages, the current group object's name and icon are
                // preferred when one has been set. Otherwise the message's stored values are used.
                if (currentGroupObject != null) {
                    sender += currentGroupObject.getUserName();
                    iconIndex = currentGroupObject.getIconIndex();
                } else {
                    sender += groupMessage.getUserName();
                    iconIndex = groupMessage.getIconIndex();
                }
            } else {
                sender += groupMessage.getUserName();
                iconIndex = groupMessage.getIconIndex();
            }
        }

        // An index past the end of the icon list falls back to icon 0 and logs the values.
        // Example: with 10 icons, index 12 shows icon 0.
        if (iconIndex < ModelData.getInstance().getListOfUserIcons().size()) {
            iv_sender.setImageResource(ModelData.getInstance().getListOfUserIcons().get(iconIndex));
        } else {
            LoggingUtils.getSingletonObject().logE(" OUT OF BOUNDS!! -=> Icon index: " + iconIndex
                    + ", numOfIcons: " + ModelData.getInstance().getListOfUserIcons().size());
            iv_sender.setImageResource(ModelData.getInstance().getListOfUserIcons().get(0));
        }

        // Checking if we have an image to show here.
        String imgURL = groupMessage.getImageURL();
        // Both null and the string "-1" mean the message has no image, and the thumbnail is
        // hidden.
        if (imgURL != null && !imgURL.equals("-1")) {

            // While the image upload is pending, a local loading drawable is shown. The text
            // becomes three lines: image name, message text, then "Loading...".
            if (groupMessage.isImagePendingSend()) {
                msg = groupMessage.getImageName() + "\n" + msg + "\n" + "Loading...";
                iv_imageThumb.setImageResource(R.drawable.loading);
            } else {
                // The application's image fetcher loads the URL into the thumbnail, and the image
                // name is put on a line above the message text.
                mApp.getImageFetcher().loadImage(imgURL, iv_imageThumb);
                msg = groupMessage.getImageName() + "\n" + msg;
            }
            iv_imageThumb.setVisibility(View.VISIBLE);
            iv_imageThumb.setTag(position);
            iv_imageThumb
                    .setOnClickListener(listenerForImage);
            // The LEFT_OF rule makes the message text end before the thumbnail instead of running
            // under it.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tvMessage.getLayoutParams();
            lp.addRule(RelativeLayout.LEFT_OF, R.id.ivImageDlgImage);
            tvMessage.setLayoutParams(lp);
        } else {
            iv_imageThumb.setVisibility(View.GONE);
        }

        // The message time is formatted as a two-digit year, month and day, followed by 24-hour
        // time. Locale.US fixes the digits and separators, and the default time zone applies.
        Date date = new Date();
        date.setTime(groupMessage.getMessageTimeMS());
        String pattern = "yy-MM-dd, HH:mm";
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.US);
        String dateStr = dateFormat.format(date);
        sender += ", " + dateStr;

        // Checking if the message is pending send, if so, we will let the user know about it!
        if (groupMessage.getIsPendingSend()) {
            sender += " (Sending...)";
            rl_chat_msg_container.setOnClickListener(null);
            iv_sender.setOnClickListener(null);
        }

        // If a message has both flags, the creator icon wins, because it is set after the admin
        // icon.
        if (isAdmin) {
            iv_admin.setImageResource(R.drawable.ag_ic_admin_b_w);
        }

        if (isCreator) {
            iv_admin.setImageResource(R.drawable.ag_ic_creator);
        }

        if (isCreator || isAdmin) {
            iv_admin.setVisibility(View.VISIBLE);
        } else {
            iv_admin.setVisibility(View.GONE);
        }

        // The delete button depends on the current user's role in the group, not on who sent the
        // message. So a moderator sees it on every row.
        if (isAdminForGroup || isCreatorForGroup) {
            iv_deleteMessage.setVisibility(View.VISIBLE);
            // The delete button's position tag is read by this adapter's own onClick, which is
            // registered as its listener.
            iv_deleteMessage.setTag(position);
            iv_deleteMessage.setOnClickListener(this);
        } else {
            iv_deleteMessage.setVisibility(View.GONE);
        }

        // The texts are set only after every addition to msg and sender is done.
        tvMessage.setText(msg);
        tvSender.setText(sender);

        // Handling the likes and comments

        int numOfLike = groupMessage.getNumOfLikes();
        tv_likesCounter.setText(Integer.toString(numOfLike));

        // The heart shows whether the current user has liked this message. The like callback
        // receives that same flag.
        if (groupMessage.isUserLikeMessage()) {
            iv_like_heart_toggle.setImageResource(R.drawable.ag_heart_on);
        } else {
            iv_like_heart_toggle.setImageResource(R.drawable._ag_heart_off);
        }

        // The comment icon and count are made visible on every bind.
        iv_groupchatlistview_comments.setVisibility(View.VISIBLE);
        tv_groupchatlistview_commentsCount.setVisibility(View.VISIBLE);

        if (groupMessage.getCommentsCounter() > 0) {
            tv_groupchatlistview_commentsCount.setText(Integer.toString(groupMessage.getCommentsCounter()));
        } else {
            tv_groupchatlistview_commentsCount.setText(Integer.toString(groupMessage.getCommentsCounter()));
        }

        // Unseen messages are shown in purple, seen ones in black.
        boolean isSeen = groupMessage.getIsSeen();
        if (!isSeen) {
            tvMessage.setTextColor(getContext().getResources().getColor(R.color.chat_head_dark_purple));
        } else {
            tvMessage.setTextColor(getContext().getResources().getColor(android.R.color.black));
        }

        // Finding if the like is in-action, if so, displaying the loading animation.
        boolean isLikeAction = groupMessage.isLikeInAction();

        if (isLikeAction) {
            iv_like_heart_toggle.setVisibility(View.INVISIBLE);
            pb_likeAction.setVisibility(View.VISIBLE);
        } else {
            iv_like_heart_toggle.setVisibility(View.VISIBLE);
            pb_likeAction.setVisibility(View.GONE);
        }

        // Should we show the bottom panel for actions, or leave the message open.
        boolean isExtended = groupMessage.getIsGUIExtended();
        // Only one row is extended at a time, and that is the row recorded in
        // currentlyOpenPosition.
        ll_actionsView.setVisibility((isExtended) ? View.VISIBLE : View.GONE);

        // If we want to extend the message, that is to show the actions buttons
        if (isExtended) {
            // When expanded, the divider and a background without rounded corners join the stats
            // area to the action panel below it. The collapsed branch restores the rounded bottom.
            v_actionsDevider.setVisibility(View.VISIBLE);
            rl_groupchatlistview_message_stats
                    .setBackgroundResource(R.drawable.chat_bubble_bg_white_no_round);


            // These action buttons are not in the tag cache, so they are looked up on each
            // expanded bind.
            ImageButton iv_makeCall = (ImageButton) rowView
                    .findViewById(R.id.iv_groupchatlistview_makeCall);
            ImageButton iv_privateChat = (ImageButton) rowView
                    .findViewById(R.id.iv_groupchatlistview_privateChat);
            ImageButton iv_like = (ImageButton) rowView
                    .findViewById(R.id.iv_groupchatlistview_like);
            ImageButton iv_comment = (ImageButton) rowView
                    .findViewById(R.id.iv_groupchatlistview_addcomment);

            // Each button is tagged with its own id, and listenerForActionButtons switches on that
            // tag to pick the action.
            iv_privateChat.setTag(R.id.iv_groupchatlistview_privateChat);
            iv_makeCall.setTag(R.id.iv_groupchatlistview_makeCall);
            iv_like.setTag(R.id.iv_groupchatlistview_like);
            iv_comment.setTag(R.id.iv_groupchatlistview_addcomment);

            // Like and comment are wired on every expanded row, including the user's own messages
            // and coupon lists.
            iv_like.setOnClickListener(listenerForActionButtons);
            iv_comment
                    .setOnClickListener(listenerForActionButtons);

            RelativeLayout rl_groupchatAction_privateChat = (RelativeLayout) rowView
                    .findViewById(R.id.rl_groupchatAction_privateChat);



            // Calling or chatting privately is not offered for your own messages or in coupon
            // lists. The controls are dimmed to 0.4 alpha and lose any listener a recycled row
            // had; enabled ones get full alpha back.
            if (isMe || isCoupons) {
                RelativeLayout rl_groupchatAction_makeCall = (RelativeLayout) rowView
                        .findViewById(R.id.rl_groupchatAction_makeCall);
                rl_groupchatAction_makeCall.setAlpha(0.4f);
                rl_groupchatAction_privateChat.setAlpha(0.4f);
                iv_makeCall.setOnClickListener(null);
                iv_privateChat.setOnClickListener(null);
            } else {
                iv_makeCall.setOnClickListener(listenerForActionButtons);
                rowView.findViewById(R.id.rl_groupchatAction_makeCall).setAlpha(1f);

                // In a private group, private chat stays dimmed and without a listener even for
                // other users' messages. The listener also re-checks this at click time.
                if (!ModelData.getInstance().isPrivateGroup()) {
                    iv_privateChat
                            .setOnClickListener(listenerForActionButtons);
                    rl_groupchatAction_privateChat.setAlpha(1f);
                } else {
                    iv_privateChat.setOnClickListener(null);
                    rl_groupchatAction_privateChat.setAlpha(0.4f);
                }
            }
        } else {
            // When collapsed, the action panel is hidden and the stats area gets back its rounded
            // lower corners.
            v_actionsDevider.setVisibility(View.GONE);
            rl_groupchatlistview_message_stats
                    .setBackgroundResource(R.drawable.chat_bubble_bg_white_rounded_down);
        }

        return rowView;
    }

    /**
     * Setting the listener for the MessageClicked.
     *
     * @param aTheListener
     */
    public void setOnGroupMessageClickListener(onGroupMessageClicked aTheListener) {
        mGroupMessageClicked = aTheListener;
    }

    /**
     * Retrieving a specific item from the list of messages.
     *
     * @param position
     * @return GroupMessage object of specific position in list.
     */
    @Override
    public GroupMessage getItem(int position) {
        return mMessages.get(position);
    }

    /**
     * @return the count of number of messages in add to screen.
     */
    @Override
    public int getCount() {
        return mMessages.size();
    }

    /**
     * This is the on-click listener that will handle when a message in the list
     * view is getting clicked. Will enlarge the object and set is as our current
     * selected item in list.
     */
    OnClickListener clickedOnMessageContainer = new OnClickListener() {

        @Override
        public void onClick(View v) {
            LoggingUtils.getSingletonObject().logI("clicked on message at position " + v.getTag());
            // If clicked same container
            int position = (Integer) v.getTag();

            if (position != getCurrentlyOpenPosition()) {
                if (GroupChatListAdapter.getCurrentlyOpenPosition() != -1) {
                    // The recorded position can exceed the current list, for example after a
                    // filter shrinks mMessages. The exception is logged, and the position is still
                    // reset to -1 before the new row opens.
                    try {
                        mMessages.get(GroupChatListAdapter.getCurrentlyOpenPosition()).setIsGUIExtended(false);

                        LoggingUtils.getSingletonObject().logI("Closing # " + GroupChatListAdapter.getCurrentlyOpenPosition());
                    } catch (IndexOutOfBoundsException ex) {
                        ex.printStackTrace();
                        LoggingUtils.getSingletonObject().logE("Index error: " + ex.getMessage());
                    }
                    GroupChatListAdapter.setCurrentlyOpenPosition(-1);
                }

                mMessages.get(position).setIsGUIExtended(true);
                LoggingUtils.getSingletonObject().logI("Opening # " + position);
                GroupChatListAdapter.setCurrentlyOpenPosition(position);
                notifyDataSetChanged();
            } else {
                closePreviousExtendedGui();
                GroupChatListAdapter.setCurrentlyOpenPosition(-1);
            }

        }
    };

    /**
     * Acts on the row in currentlyOpenPosition. These buttons only get listeners while their row is
     * extended, so that row is the one the button belongs to.
     */
    OnClickListener listenerForActionButtons = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The buttons only get listeners on the expanded row, so the open position names the
            // message that owns the clicked button.
            GroupMessage messageClicked = mMessages.get(getCurrentlyOpenPosition());

            switch ((Integer) v.getTag()) {
                case R.id.iv_groupchatlistview_makeCall:

                    mGroupMessageClicked.onMessageMakeCallClicked(
                            mMessages.get(getCurrentlyOpenPosition()).getUserName(),
                            messageClicked.getUserGroupId());
                    break;

                case R.id.iv_groupchatlistview_privateChat:

                    // Private chat is re-checked at click time, so the callback is skipped if the
                    // group became private after the row was bound.
                    if (!ModelData.getInstance().isPrivateGroup()) {
                        mGroupMessageClicked.onMessagePrivateChatClicked(
                                mMessages.get(getCurrentlyOpenPosition()).getUserName(),
                                messageClicked.getUserGroupId());
                    }
                    break;

                case R.id.iv_groupchatlistview_like:

                    if (mGroupMessageClicked != null) {
                        // The message is marked as having a like in action before the callback.
                        // The refresh from closePreviousExtendedGui below then redraws the heart
                        // as a progress bar.
                        mMessages.get(getCurrentlyOpenPosition()).setLikeInAction(true);
                        mGroupMessageClicked.onMessageLikeClicked(messageClicked.getObjectId(), messageClicked.isUserLikeMessage());
                    }
                    break;

                case R.id.iv_groupchatlistview_addcomment:

                    if (mGroupMessageClicked != null) {
                        mGroupMessageClicked.onMessageCommentClicked(messageClicked.getObjectId());
                    }
                    break;
            }

            // Every action collapses the expanded row and refreshes the list, which also shows the
            // like spinner set above.
            closePreviousExtendedGui();
        }
    };

    /**
     * Opens the sender's profile callback with the user group id of the message at the tagged
     * position. It is attached only to other users' icons and is removed while a message is
     * sending.
     */
    OnClickListener clickedOnMessageSender = new OnClickListener() {

        @Override
        public void onClick(View v) {
            LoggingUtils.getSingletonObject().logI("clicked on message at position " + v.getTag());

            if (mGroupMessageClicked != null) {
                mGroupMessageClicked.onMessageSenderClicked(
                        mMessages.get((Integer) v.getTag()).getUserGroupId());
            }
        }
    };

    /**
     * Opens a DlgImage for the tapped thumbnail, built from that message's image URL, text and
     * image name, using the context of the window's root view.
     */
    OnClickListener listenerForImage = new OnClickListener() {

        @Override
        public void onClick(View v) {

            int pos = (Integer) v.getTag();
            String imageUUID = mMessages.get(pos).getImageURL();
            String messageTxt = mMessages.get(pos).getMessageText();
            String imageName = mMessages.get(pos).getImageName();


            DlgImage dlgImage = new DlgImage(v.getRootView().getContext(), imageUUID, messageTxt, imageName);
            dlgImage.show();
        }
    };

    /**
     * Collapses the open row if there is one and resets the shared position. The list is refreshed
     * even when nothing was open.
     */
    private void closePreviousExtendedGui() {
        if (getCurrentlyOpenPosition() != -1) {
            mMessages.get(getCurrentlyOpenPosition()).setIsGUIExtended(false);
            LoggingUtils.getSingletonObject().logI("Closing # " + getCurrentlyOpenPosition());
            GroupChatListAdapter.setCurrentlyOpenPosition(-1);
        }
        this.notifyDataSetChanged();
    }

    /**
     * All the possible callback function for the on message item clicked.
     */
    public static interface onGroupMessageClicked {
        public void onMessageMakeCallClicked(String userName, String userGroupId);

        public void onMessagePrivateChatClicked(String userName, String userGroupId);

        public void onMessageLikeClicked(String messageID, boolean isLiked);

        public void onMessageCommentClicked(String messageID);

        public void onMessageSenderClicked(String userGroupId);

        public void onMessageDeleteClicked(String messageID);
    }

    /**
     * Filters the messages by image name or message text.
     */
    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {

            /**
             * After doing the pattern matching we will place the filtered data
             * and inform the ListView that the data is changed.
             */
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                // Only the shown list changes, and mOriginalMessages stays whole, so each new
                // constraint searches the full list again rather than the last result.
                mMessages = (ArrayList<GroupMessage>) results.values;
                notifyDataSetChanged();
            }

            /**
             * While performing the filtering we will take the constraint and
             * search in our list and based on that preparing a new filtered
             * list.
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                ArrayList<GroupMessage> filteredList = new ArrayList<GroupMessage>();

                // An empty constraint hands back the original list itself, not a copy, so
                // mMessages and mOriginalMessages become one list again.
                if (constraint.equals("")) {
                    filteredList = mOriginalMessages;
                } else {
                    // The constraint is cast to String and lowercased, and each message is
                    // lowercased too, so matching ignores case. Example: "Cat" matches a message
                    // text of "my cat". Both image name and text must be non-null for each
                    // message.
                    constraint = ((String) constraint).toLowerCase();
                    int originalSize = mOriginalMessages.size();
                    for (int messageIndex = 0; messageIndex < originalSize; messageIndex++) {
                        // if the existing elements contains the constraint character.
                        GroupMessage groupMessage = mOriginalMessages.get(messageIndex);
                        if ((groupMessage.getImageName().toLowerCase().contains(constraint))
                                || (groupMessage.getMessageText().toLowerCase()
                                .contains(constraint))) {
                            filteredList.add(groupMessage);
                        }
                    }
                }
                // The matching messages keep their original order, because the loop walks
                // mOriginalMessages from index 0 upward.
                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                return filterResults;
            }
        };

        return filter;
    }

    /**
     * Static accessors for the open position shared by all adapter instances. The listeners call
     * these rather than touching the field directly.
     */
    public static int getCurrentlyOpenPosition() {
        return currentlyOpenPosition;
    }

    public static void setCurrentlyOpenPosition(int currentlyOpenPosition) {
        GroupChatListAdapter.currentlyOpenPosition = currentlyOpenPosition;
    }

    /**
     * No refresh happens here, so a change shows up on the next bind.
     */
    public void setIsCoupons(boolean aIsCoupons) {
        this.isCoupons = aIsCoupons;
    }

    @Override
    public void onClick(View v) {
        // Only the delete button uses this adapter as its listener. Clicks from any other id are
        // ignored.
        if (v.getId() == R.id.iv_groupcharlistview__deleteMessage) {
            int pos = (Integer) v.getTag();
            GroupMessage currentMessage = getItem(pos);
            mGroupMessageClicked.onMessageDeleteClicked(currentMessage.getObjectId());
        }
    }

    /**
     * The refresh makes every visible row show or hide its delete button at once.
     */
    public void setAdmin(boolean aIsAdmin) {
        isAdminForGroup = aIsAdmin;
        this.notifyDataSetChanged();
    }

    /**
     * Like setAdmin, it refreshes the list so the delete buttons follow the new role.
     */
    public void setCreator(boolean aIsCreator) {
        isCreatorForGroup = aIsCreator;
        this.notifyDataSetChanged();
    }
}
