/*
 * Shows the private groups as an expandable list in a title-less dialog, with every group opened
 * at start. The list's adapter comes from the shared ModelData singleton. A child tap is turned
 * back into a group by reading the same singleton: the group position picks a parent item, that
 * item's id picks a list, and the child position picks one group. That group's id and name go to
 * the listener set through setOnExpandableListDlgChildClickListener; with no listener set, the tap
 * is only logged.
 */
package com.raldedex.ag.components;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.raldedex.ag.R;
import com.raldedex.ag.model.GroupObject;
import com.raldedex.ag.model.ModelData;
import com.raldedex.ag.model.NavDrawerItem;
import com.raldedex.ag.utils.LoggingUtils;

import java.util.List;

public class DlgExpandableListView extends Dialog implements ExpandableListView.OnChildClickListener
{

	private TextView mTxtTitle;
	private ExpandableListView elv_thelist;
	private onDlgClicked mDlgClicked = null;

	public DlgExpandableListView(Context context)
	{
		super(context);
		initCommon(context);
	}

	protected DlgExpandableListView(Context context, int theme)
	{
		super(context, theme);
		initCommon(context);
	}

	protected DlgExpandableListView(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
		initCommon(context);
	}

	private void initCommon(Context aContext)
	{
		// remove the top "title bar"
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// full screen window with a transparent background
		Window window = this.getWindow();
		WindowManager.LayoutParams l = window.getAttributes();
		l.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		window.setAttributes(l);
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		initControllers();
		initUIListeners();
	}

	private void initControllers()
	{
		setContentView(R.layout.dlg_alert_et);
		//
		mTxtTitle = (TextView) findViewById(R.id.txtDlgMsgTitleText);
		elv_thelist = (ExpandableListView) findViewById(R.id.elv_thelist);
		// The list shows whatever the singleton's adapter holds, so changes to that adapter reach
		// this dialog.
		elv_thelist.setAdapter(ModelData.getInstance().getListAdapterPrivateGroups());
		// Each group present at construction is expanded once, and with zero groups the loop does
		// nothing. Groups added to the adapter later are not expanded by this loop.
		for (int currentParent = 0; currentParent < ModelData.getInstance().getListAdapterPrivateGroups().getGroupCount(); currentParent++)
		{
			elv_thelist.expandGroup(currentParent);
		}
		elv_thelist.setOnChildClickListener(this);
	}

	private void initUIListeners()
	{

	}

	// -------------------------------------------------------------------------------------
	// region - Properties
	// ------------------------- Public Facades -------------------------

	// ---------------- Properties Facades ----------------
	public void setTitle(String aString)
	{
		mTxtTitle.setText(aString);
	}

	// endregion

	// -------------------------------------------------------------------------------------
	// region - UI Interaction And Listeners
	// ------------------------- UI Interation -------------------------

	public void setOnDlgClickListener(onDlgClicked aDlgClicked)
	{

		mDlgClicked = aDlgClicked;
	}

	// ------------------------- Interfaces -------------------------
	public interface onDlgClicked
	{
		public void onDlgYesClicked(String groupName);
	}

	// endregion
	// -------------------------------------------------------------------------------------
	onExpandableListDlgChildClicked mExpandableListDlgChildClickedListener;

	/**
	 * The lookup assumes the adapter orders its parents like getNavDrawerItemsOnlyPrivateGroups,
	 * and orders each parent's children like the list stored under that parent's id. Example:
	 * groupPosition 1 and childPosition 0 select the second parent item; its id selects a list,
	 * and that list's first GroupObject supplies the id and name.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
	{
		LoggingUtils.getSingletonObject().logD("");
		NavDrawerItem parentGroupItem = ModelData.getInstance().getNavDrawerItemsOnlyPrivateGroups().get(groupPosition);
		String parentGroupId = parentGroupItem.getID();
		List<GroupObject> listOfPrivateGroupObjects = ModelData.getInstance().GetPrivateGroupsMenuItems().get(parentGroupId);
		GroupObject currentPrivateGroup = listOfPrivateGroupObjects.get(childPosition);
		String privateGroupID = currentPrivateGroup.getGroupId();
		String privateGroupName = currentPrivateGroup.getGroupName();
		if (mExpandableListDlgChildClickedListener != null)
		{
			mExpandableListDlgChildClickedListener.onPrivateGroupClicked(privateGroupID, privateGroupName);
		}
		// Returning false leaves the click unconsumed, so the list's default child-click handling
		// still runs.
		return false;
	}

	/**
	 * Event handlers
	 */
	public void setOnExpandableListDlgChildClickListener(onExpandableListDlgChildClicked aListener)
	{
		mExpandableListDlgChildClickedListener = aListener;
	}

	public interface onExpandableListDlgChildClicked
	{
		public void onPrivateGroupClicked(String groupId, String groupName);
	}
}
