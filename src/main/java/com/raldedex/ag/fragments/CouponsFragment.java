/*
 * Shows the coupon messages in a list backed by the coupons chat adapter taken from the shared
 * model data, with a text box that filters that adapter as the user types. onCreateView wires the
 * views, then the listeners, then the data. Like clicks go to the model logic, and the result
 * comes back through onDataChange, which clears pending-like flags and redraws the list. The
 * adapter's other message actions are ignored here.
 */
package com.raldedex.ag.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.raldedex.ag.R;
import com.raldedex.ag.adapters.GroupChatListAdapter;
import com.raldedex.ag.model.Constants;
import com.raldedex.ag.model.GroupMessage;

public class CouponsFragment extends BaseFragment implements GroupChatListAdapter.onGroupMessageClicked{

	private View rootView;
	private ListView lv_group_chat;
	private TextView tv_noData;	
	private EditText et_filter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater
				.inflate(R.layout.fragment_coupons, container, false);

		String[] navTitle = getResources().getStringArray(
				R.array.nav_drawer_items);
		// Whatever sits at index 4 of nav_drawer_items becomes this screen's title, so reordering
		// that array changes it.
		getActivity().getActionBar().setTitle(navTitle[4]);
		
		enablePreloader(false);
		
		// The adapter comes from the shared model data rather than being created here, so it is
		// handed the current activity as its context each time the view is built.
		mModelData.getCouponsChatAdapter().context = getActivity();

		// Views must be found before listeners attach to them, and data comes last because it
		// toggles those views.
		initViews();
		initListeners();
		initData();

		setHasOptionsMenu(true);

		return rootView;
	}

	private void initViews() {

		tv_noData = (TextView) rootView.findViewById(R.id.tv_noData);
		et_filter = (EditText) rootView.findViewById(R.id.et_filter);

		lv_group_chat = (ListView) rootView
				.findViewById(R.id.lv_group_chat_messages);

	}

	private void initListeners() {

		et_filter.addTextChangedListener(searchTextWatcher);
		
		mModelData.getCouponsChatAdapter().setOnGroupMessageClickListener(this);
		
	}

	private void initData() {
		
		mModelLogic.prepareCustomMessages();
		
		lv_group_chat.setAdapter(mModelData.getCouponsChatAdapter());

		// With no coupons the list is hidden, the no-data text is shown and the filter box is
		// disabled. Otherwise an empty filter string makes the adapter show every coupon.
		if (mModelData.getCouponsMessages().size() == 0) {
			mLoggingUtils.logI("We have no coupons to show");
			lv_group_chat.setVisibility(View.INVISIBLE);
			tv_noData.setVisibility(View.VISIBLE);
			et_filter.setEnabled(false);
		} else {
			mModelData.getCouponsChatAdapter().getFilter().filter("");
		}
	}
	
	private TextWatcher searchTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Every edit reruns the adapter's filter on the whole current text, so an empty box
			// shows all coupons again.
			mModelData.getCouponsChatAdapter().getFilter().filter(s.toString());
		}
	};
	
	
	@Override
	public void onDataChange(Constants.UIActions action, boolean bSuccess, Intent data) {

		// A successful send re-sorts the shared adapter with its own timeComparator before
		// redrawing; a failed send leaves the order as it was.
		if (action.equals(Constants.UIActions.uiaAllMessagesSent)) {
			if(bSuccess) {
				mModelData.getCouponsChatAdapter().sort(mModelData.getCouponsChatAdapter().timeComparator);
				mModelData.getCouponsChatAdapter().notifyDataSetChanged();
			}
		} 
		// like response
		else if(action.equals(Constants.UIActions.uiaLikeMessage)) {
				// Any like reply, success or error, clears the pending like flag on every message,
				// not only the one that was liked.
				for (int currentMessage = 0; currentMessage < mModelData.getCouponsMessages().size(); currentMessage++) {
					GroupMessage currentMessageObject = mModelData.getCouponsMessages().get(currentMessage);
					currentMessageObject.setLikeInAction(false);
				}
				
				// The redraw comes before the success check, so the cleared flags show in both
				// cases.
				notifyListView();
				
				if(bSuccess) {
					mLoggingUtils.logI("like success");
				} else {
					mLoggingUtils.logI("like error");
					// Error code 146 means the message was already liked.
					if(data != null && data.hasExtra("likeError") && data.getIntExtra("likeError", -1) == 146) {
						Toast.makeText(mSelfContext, 
								getResources().getString(R.string.ag_general__error_alreadyLiked), 
								Toast.LENGTH_SHORT).show();
					}
				}
		} else if(action.equals(Constants.UIActions.uiaGotNewLike)) {
			if (bSuccess) {
				notifyListView();
			}
		}
		super.onDataChange(action, bSuccess, data);
	}
	
	private void notifyListView() {
		// The notification is posted to the UI thread, so it runs there whichever thread delivers
		// the data event.
		getActivity().runOnUiThread(new Runnable() {		
			@Override
			public void run() {
				mModelData.getCouponsChatAdapter().notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onMessageMakeCallClicked(String userName, String phoneToCall) {
	
	}
	
	@Override
	public void onMessagePrivateChatClicked(String userName, String userGroupId) {	
	}
	
	@Override
	public void onMessageLikeClicked(String messageId, boolean isUserLikeMessage) {
		mLoggingUtils.logI("clicked on like");
		// The result is not returned here; it arrives later as uiaLikeMessage in onDataChange.
		mModelLogic.likeMessage(messageId, isUserLikeMessage);
	}
	
	@Override
	public void onMessageSenderClicked(String userGroupObjectId) {	
	}
	
	@Override
	public void onMessageCommentClicked(String messageId) {
	}

	@Override
	public void onMessageDeleteClicked(String messageObjectId) {
	}
	
}
