/*
 * Shows the user's notifications in a list backed by the model's shared adapter, and sends a tap
 * on a row to the screen its type points to. onCreateView wires the views, sets the adapter and
 * asks the model logic to fetch notifications. onDataChange handles the uiaGotNotifications result
 * by choosing between the list and the empty message and refreshing the adapter. Leaving the
 * screen marks everything seen and zeroes the main activity's notification counter. Group
 * invitations open a DlgInfo dialog, and a join started there ends in a uiaJoiningGroupFinished
 * callback that closes the dialog.
 */
package com.raldedex.ag.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.raldedex.ag.R;
import com.raldedex.ag.activities.MainActivity;
import com.raldedex.ag.components.DlgInfo;
import com.raldedex.ag.model.Constants;
import com.raldedex.ag.model.NotificationObject;
import com.raldedex.ag.utils.IUIUpdateInterface;

public class NotificationsFragment extends BaseFragment implements IUIUpdateInterface, AdapterView.OnItemClickListener
{

    private View rootView;
    private ListView lv_notifications;
    private TextView tv_noNotifications;
    /**
     * The invite dialog shown most recently, kept so onDataChange can cancel it when a join
     * finishes; it stays null until an invite row is tapped.
     */
    private DlgInfo theInfo;

    @Override
    public void onResume()
    {
        // Recomputed on each resume so the choice between the list and the empty message matches
        // the model's current list size.
        setListVisibility();
        getActivity().getActionBar().setTitle("Notifications");
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.dashboard_fragment_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the search item is handled here; any other item goes straight to the superclass.
        if (item.getItemId() == R.id.dashboard_fragment__search)
        {
            ((MainActivity) getActivity()).toggleRightSlider();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_notifications, container, false);
        ((MainActivity) getActivity()).showTopNavigationBar(true);
        ((MainActivity) getActivity()).setupRightDrawer();
        // Without this flag the host never calls onCreateOptionsMenu for this fragment, and the
        // search item would not appear.
        setHasOptionsMenu(true);

        // Order matters: initListeners and initData both use the list view that initViews looks
        // up.
        initViews();
        initListeners();
        initData();

        lv_notifications.setSelectionAfterHeaderView();

        // onDataChange handles the uiaGotNotifications action that reports the outcome of this
        // fetch.
        mModelLogic.getNotificationsFromParse();

        return rootView;
    }


    private void initViews()
    {
        lv_notifications = (ListView) rootView.findViewById(R.id.lv_notifications);
        tv_noNotifications = (TextView) rootView.findViewById(R.id.tv_noNotifications);
    }

    private void initListeners()
    {
        lv_notifications.setOnItemClickListener(this);
    }

    private void initData()
    {
        lv_notifications.setAdapter(mModelData.getNotificationsAdapter());
    }

    private void setListVisibility()
    {
        // For example, an empty list hides the ListView and shows the "no notifications" text,
        // while a list of three rows does the opposite.
        if (mModelData.getNotificationsList().size() > 0)
        {
            lv_notifications.setVisibility(View.VISIBLE);
            tv_noNotifications.setVisibility(View.GONE);
        }
        else
        {
            lv_notifications.setVisibility(View.GONE);
            tv_noNotifications.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDataChange(Constants.UIActions action, boolean bSuccess, Intent data)
    {

        if (action.equals(Constants.UIActions.uiaGotNotifications))
        {
            if (bSuccess)
            {
                mLoggingUtils.logI("got notifications");
                setListVisibility();
                // The adapter is shared with the model, so it only needs to be told the underlying
                // list changed in order to redraw.
                mModelData.getNotificationsAdapter().notifyDataSetChanged();
                // A successful result must carry a non-null Intent, because hasExtra is called on
                // it directly.
                if (data.hasExtra("newNotifications"))
                {
                    lv_notifications.setSelectionAfterHeaderView();
                }
                lv_notifications.setSelectionAfterHeaderView();
            }
            else
            {
                mLoggingUtils.logI("something went wrong");
            }
        }
        else if (action.equals(Constants.UIActions.uiaJoiningGroupFinished))
        {
            // The check guards the case where no invite dialog has been opened yet.
            if (theInfo != null)
                theInfo.cancel();
            // Matches the enablePreloader(true) call made when Join is clicked in the invite
            // dialog.
            enablePreloader(false);
        }

        super.onDataChange(action, bSuccess, data);
    }

    @Override
    public void onPause()
    {
        // The counter is set straight to 0 rather than recounted, in line with every notification
        // having just been marked seen.
        mModelLogic.markAllNotificationsAsSeen();
        ((MainActivity) getActivity()).nbi_notifications.setCounter(0);
        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The click position indexes the model list directly, so this relies on the adapter
        // showing rows in the same order as getNotificationsList.
        NotificationObject notificationObject = mModelData.getNotificationsList().get(position);

        String type = notificationObject.getType();

        // Types are matched as exact strings, so a type not listed below does nothing on click;
        // equals is called on the type, so it must be non-null.
        if (type.equals("01_NEW_MESSAGE") || type.equals("04_NEW_LIKE"))
        {
            String groupId = mModelData.getNotificationsList().get(position).getRelatedId();
            if (groupId != null)
            {
                // A related id equal to this fixed value opens the lobby instead of a group
                // screen.
                if (groupId.equals("tyhlO1qDSS"))
                {
                    //open the lobby
                    LobbyFragment lf = new LobbyFragment();
                    performTransaction(lf);
                }
                else
                {
                    // Group screens read their id from the "groupID" argument key.
                    GroupFragment frag = new GroupFragment();
                    Bundle params = new Bundle();
                    params.putString("groupID", groupId);
                    frag.setArguments(params);
                    performTransaction(frag);
                }

            }
        }

        else if (type.equals("02_BANNED_FROM_GROUP"))
        {
            // A ban notification sends the user to the dashboard rather than to the group.
            goToDashboard();
        }
        else if (type.equals("03_UNBANNED_FROM_GROUP"))
        {
            // The fragment is built before the null check, so with a null related id it is simply
            // discarded and nothing opens.
            GroupFragment frag = new GroupFragment();
            Bundle params = new Bundle();
            String groupId = mModelData.getNotificationsList().get(position).getRelatedId();
            if (groupId != null)
            {
                params.putString("groupID", groupId);
                frag.setArguments(params);
                performTransaction(frag);
            }
        }
        else if (type.equals("05_NEW_CREATOR"))
        {
            GroupFragment frag = new GroupFragment();
            Bundle params = new Bundle();
            String groupId = mModelData.getNotificationsList().get(position).getRelatedId();
            if (groupId != null)
            {
                params.putString("groupID", groupId);
                frag.setArguments(params);
                performTransaction(frag);
            }
        }
        else if (type.equals("06_GROUP_INVITE"))
        {
            //open the group info dialog
            String groupId = mModelData.getNotificationsList().get(position).getRelatedId();
            if (groupId != null)
            {
                // An invite opens the info dialog instead of the group, so the user chooses
                // between joining and entering.
                showGroupInfoDialog(groupId);
            }

        }
        else if (type.equals("07_NEW_COMMENT"))
        {
            //open the message
            String messageId = mModelData.getNotificationsList().get(position).getRelatedId();
            if (messageId != null)
            {
                ((MainActivity) getActivity()).goToComments(messageId, null, null);
            }
        }

    }

    /**
     * Join shows the preloader and sends the join request while leaving the dialog open until
     * onDataChange cancels it; Enter navigates and dismisses the dialog at once.
     */
    public void showGroupInfoDialog(String theGroup)
    {
        theInfo = new DlgInfo(mSelfContext, theGroup);
        theInfo.show();
        theInfo.setOnGroupInfoDlgClickListener(new DlgInfo.onGroupInfoDlgConfirm()
        {
            @Override
            public void onJoinClicked(String groupId)
            {
                enablePreloader(true);
                mModelLogic.joinGroup(groupId);

            }

            @Override
            public void onEnterClicked(String groupId, String groupName)
            {
                goBackToGroup(groupId, groupName);
                theInfo.dismiss();
            }
        });
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = theInfo.getWindow();
        // Copying the current attributes first means only width and height are overridden, and
        // every other window setting is kept.
        lp.copyFrom(window.getAttributes());

        //This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * Unlike the row-click paths, this passes the group name as well as the id under "groupName".
     */
    public void goBackToGroup(String groupId, String groupName)
    {
        mLoggingUtils.logI("groupId: " + groupId + ", group name: " + groupName);
        GroupFragment groupFragment = new GroupFragment();
        Bundle params = new Bundle();
        params.putString("groupID", groupId);
        params.putString("groupName", groupName);
        groupFragment.setArguments(params);
        performTransaction(groupFragment);
    }

}
