/*
 * Lists the user's private group chats in an expandable list of parent items with child rows, plus
 * a text filter that swaps between a full-list adapter and a reused filtered adapter. onCreateView
 * builds the full adapter from the model's private groups and expands every parent. Typing in the
 * filter box rebuilds a filtered map by name and switches adapters, and clearing the text switches
 * back. Tapping a child reads the group id and name from the row view's tags and opens a
 * GroupFragment, while taps on parents are consumed. Resuming, or choosing the filter menu item
 * while the bar is open, closes the filter and so resets the list.
 */
package com.raldedex.ag.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedex.ag.R;
import com.raldedex.ag.activities.MainActivity;
import com.raldedex.ag.adapters.PrivateChatsListAdapter;
import com.raldedex.ag.model.Constants;
import com.raldedex.ag.model.GroupObject;
import com.raldedex.ag.utils.IUIUpdateInterface;
import com.raldedex.ag.utils.LoggingUtils;

import java.util.HashMap;
import java.util.List;

public class PrivateChatsFragment extends BaseFragment implements IUIUpdateInterface, ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener
{

    private View rootView;
    private ExpandableListView elv_privateChats;
    /**
     * The full-list adapter, built once in initData from the model's private groups.
     */
    private PrivateChatsListAdapter mPrivateChatsListAdapter;
    private EditText et_publicGroups_filter;
    private ImageButton ib_filter_clear;
    /**
     * The filtered adapter is created on the first non-empty filter and afterwards refilled
     * through replaceContent instead of being rebuilt.
     */
    private PrivateChatsListAdapter aPrivateChatsListAdapterFiltered;
    /**
     * The filter bar container; whether it is shown serves as the open or closed state of the
     * filter.
     */
    private RelativeLayout rl_publicGroups__filter;

    @Override
    public void onResume()
    {

        getActivity().getActionBar().setTitle("Chats");
        ((MainActivity) getActivity()).updateChatsCounter();

        // Calling the clear listener directly closes any open filter on resume; clearing the text
        // fires afterTextChanged, which restores the full adapter.
        clearFilterClickListener.onClick(ib_filter_clear);
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.dashboard_fragment_menu_filter, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.dashboard_fragment__search)
        {
            ((MainActivity) getActivity()).toggleRightSlider();
        }
        else if (item.getItemId() == R.id.dashboard_fragment__filter)
        {
            // isShown is also false when an ancestor is hidden, and in that case the filter is
            // opened.
            if (!rl_publicGroups__filter.isShown())
            {
                showFilter();
            }
            else
            {
                clearFilterClickListener.onClick(ib_filter_clear);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The bar is made visible before focus is requested, since a view that is not visible cannot
     * take focus.
     */
    private void showFilter()
    {
        rl_publicGroups__filter.setVisibility(View.VISIBLE);
        showKeyboard(et_publicGroups_filter);
        et_publicGroups_filter.requestFocus();
    }

    /**
     * In every call v is the clear button, so it is hidden together with the bar; setting the text
     * to "" triggers the watcher, which swaps the full adapter back in.
     */
    private void closeFilter(View v)
    {
        hideKeyboard(et_publicGroups_filter);

        elv_privateChats.requestFocus();
        et_publicGroups_filter.setText("");
        v.setVisibility(View.GONE);
        rl_publicGroups__filter.setVisibility(View.GONE);
    }

    /**
     * The "no groups" message, shown only when the list starts out empty.
     */
    private TextView tv_publicGroups_noGroups;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_private_chats, container, false);
        ((MainActivity) getActivity()).showTopNavigationBar(true);
        ((MainActivity) getActivity()).setupRightDrawer();
        setHasOptionsMenu(true);

        // initViews must run first, because the listener and data setup use the views it looks up.
        initViews();
        initListeners();
        initData();

        elv_privateChats.setSelectionAfterHeaderView();

        return rootView;
    }


    private void initViews()
    {
        elv_privateChats = (ExpandableListView) rootView.findViewById(R.id.lv_notifications);
        et_publicGroups_filter = (EditText) rootView.findViewById(R.id.et_publicGroups_filter);
        ib_filter_clear = (ImageButton) rootView.findViewById(R.id.iv_publicGroups__filter_clear);
        rl_publicGroups__filter = (RelativeLayout) rootView.findViewById(R.id.rl_publicGroups__filter);
        tv_publicGroups_noGroups = (TextView) rootView.findViewById(R.id.tv_privatechats_noGroups);
    }

    private void initListeners()
    {
        et_publicGroups_filter.addTextChangedListener(filterGroupsTextWatcher);
        ib_filter_clear.setOnClickListener(clearFilterClickListener);
    }

    /**
     * Held as a field so onResume and the filter menu item can reuse the same close logic the
     * clear button triggers.
     */
    View.OnClickListener clearFilterClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            closeFilter(v);
        }
    };


    TextWatcher filterGroupsTextWatcher = new TextWatcher()
    {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void afterTextChanged(Editable s)
        {
            mLoggingUtils.logI("After Text: " + s.toString());
            // For example, typing "ab" shows only the groups matching
            // getMyPrivateGroupsByName("ab"), and deleting back to an empty string brings back the
            // full list.
            if (s.length() > 0)
            {
                mLoggingUtils.logI("filtered list");
                HashMap<String, List<GroupObject>> filteredResults = mModelLogic.createPrivateGroupsHashMap(mModelLogic.getMyPrivateGroupsByName(s.toString()));

                if (aPrivateChatsListAdapterFiltered == null)
                {
                    mLoggingUtils.logI("Creating new adapter");
                    aPrivateChatsListAdapterFiltered = new PrivateChatsListAdapter(getActivity(), mModelLogic.createPrivateParentGroupItems(filteredResults), filteredResults);
                }
                else
                {
                    mLoggingUtils.logI("Replacing content in adapter");
                    aPrivateChatsListAdapterFiltered.replaceContent(mModelLogic.createPrivateParentGroupItems(filteredResults), filteredResults);
                }
                // After the adapter is set, every parent is expanded again below, so each row
                // stays visible without a tap.
                elv_privateChats.setAdapter(aPrivateChatsListAdapterFiltered);
                ib_filter_clear.setVisibility(View.VISIBLE);

                // Every parent is expanded because taps on parents are consumed and cannot open
                // them.
                for (int currentItemIndex = 0; currentItemIndex < aPrivateChatsListAdapterFiltered.getGroupCount(); currentItemIndex++)
                {
                    elv_privateChats.expandGroup(currentItemIndex);
                }
            }
            else
            {
                mLoggingUtils.logI("Showing all data");
                elv_privateChats.setAdapter(mPrivateChatsListAdapter);
                ib_filter_clear.setVisibility(View.GONE);

                for (int currentItemIndex = 0; currentItemIndex < mPrivateChatsListAdapter.getGroupCount(); currentItemIndex++)
                {
                    elv_privateChats.expandGroup(currentItemIndex);
                }
            }

            // Scrolls back to the top after every change to the filter text.
            elv_privateChats.setSelectionAfterHeaderView();
        }
    };

    private void initData()
    {

        // Groups the model's private groups into a map, and the parent items are derived from that
        // same map so both arguments agree.
        HashMap<String, List<GroupObject>> fullListResults = mModelLogic.createPrivateGroupsHashMap(mModelData.getMyPrivateGroupsObjects());
        mPrivateChatsListAdapter = new PrivateChatsListAdapter(getActivity(), mModelLogic.createPrivateParentGroupItems(fullListResults), fullListResults);

        elv_privateChats.setAdapter(mPrivateChatsListAdapter);

        for (int currentItemIndex = 0; currentItemIndex < mModelData.getPrivateChatsListAdapter().getGroupCount(); currentItemIndex++)
        {
            elv_privateChats.expandGroup(currentItemIndex);
        }

        elv_privateChats.setOnChildClickListener(this);
        elv_privateChats.setOnGroupClickListener(this);

        //Show no groups message
        tv_publicGroups_noGroups.setVisibility(elv_privateChats.getCount() == 0 ? View.VISIBLE : View.GONE);

    }

    /**
     * No model action is handled here, so the list is not refreshed by model callbacks.
     */
    @Override
    public void onDataChange(Constants.UIActions action, boolean bSuccess, Intent data)
    {

    }

    @Override
    public void onPause()
    {
        // Leaving the chats screen also marks all notifications as seen.
        mModelLogic.markAllNotificationsAsSeen();
        super.onPause();
    }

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


    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
    {
        LoggingUtils.getSingletonObject().logD("");
        // The id and name come from tags on the clicked row view, not from the adapter positions;
        // a missing tag is passed on as null.
        String privateGroupID = (String) v.getTag(R.string.tag__privateChatAdapter__groupId);
        String privateGroupName = (String) v.getTag(R.string.tag__privateChatAdapter__groupName);

        goBackToGroup(privateGroupID, privateGroupName);
        // Returning false leaves the click unconsumed after navigation.
        return false;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
    {
        // Returning true consumes the tap, so a parent cannot be collapsed and keeps the expansion
        // set up in initData and by the filter.
        return true;
    }
}
