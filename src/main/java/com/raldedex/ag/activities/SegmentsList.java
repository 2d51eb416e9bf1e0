/*
 * Shows the system segments from the shared model in a list and lets the user pick several. IDs
 * passed in the "selectedSegmentsId" extra are preselected. The select action returns the list
 * positions of the selected segments as "segment" with RESULT_OK. The activity listens for model
 * updates between onStart and onStop so the list refreshes when segments arrive.
 */
package com.raldedex.ag.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.raldedex.ag.R;
import com.raldedex.ag.model.Constants;
import com.raldedex.ag.model.SegmentObject;
import com.raldedex.ag.utils.IUIUpdateInterface;

import java.util.ArrayList;

public class SegmentsList extends BaseActivity implements IUIUpdateInterface {
	
	private ListView lv_segments;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_segments_list);
		setupActionBar();
		
		InitViews();
		InitListeners();
		
		// set exlusive IDs from intent if we have such
		@SuppressWarnings("unchecked")
		ArrayList<String> selectedSegs = (ArrayList<String>) getIntent().getSerializableExtra("selectedSegmentsId");
		// The preselected ids are given to the adapter before the segments are loaded and the
		// adapter is attached.
		mModelData.getSegmentListAdapter().setSelectedObjectId(selectedSegs);
		
		InitData();
	}
	
	private void InitViews() {
		lv_segments = (ListView)findViewById(R.id.lv_segments);
	}
	
	private void InitListeners() {}
	
	private void InitData() {
		// The fetch runs in the model layer; the list is refreshed when onDataChange receives
		// uiaGotSystemSegmentsFromParse.
		mModelLogic.GetSystemSegmentsFromParseToModel();
		lv_segments.setAdapter(mModelData.getSegmentListAdapter());
	}
	
	private void setupActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getResources().getString(R.string.segments_list__title));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.segments_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
			break;
			case R.id.selectSegments:
				// Positions are collected before finish, so onPause clearing the flags does not
				// affect the result.
				ArrayList<Integer> segmentsPositions = new ArrayList<Integer>();
				int numOfSegments = mModelData.getSegmentsList().size();
				SegmentObject currentSegmentObject;
				for (int currentSegmentPos = 0; currentSegmentPos < numOfSegments; currentSegmentPos++)
				{
					currentSegmentObject = mModelData.getSegmentsList().get(currentSegmentPos);
					if (currentSegmentObject.isSelected())
						segmentsPositions.add(currentSegmentPos);
				}
			    // Reusing the launching intent means the returned data also still carries the
			    // original "selectedSegmentsId" extra.
			    Intent data = getIntent();
				data.putExtra("segment", segmentsPositions);
				setResult(RESULT_OK, data);
				finish();
			break;
			default:
			  handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	@Override
	public void onBackPressed() {
		// Back closes the screen without setResult, so the caller gets RESULT_CANCELED and no
		// selection.
		finish();
	}

	private void ClearSelectedSegments() {
		int numOfSegments = mModelData.getSegmentsList().size();
		for (int currentSegmentIndex = 0; currentSegmentIndex < numOfSegments; currentSegmentIndex++){
			mModelData.getSegmentsList().get(currentSegmentIndex).setSelected(false);
		}
	}

	@Override
	protected void onPause() {
		// Selection flags live on the shared model objects, so they are reset to keep them from
		// showing up on the next visit.
		ClearSelectedSegments();
		
		super.onPause();
	}

	@Override
	protected void onResume() {
		mModelData.getSegmentListAdapter().notifyDataSetChanged();
		super.onResume();
	}
	
	@Override
	public void onStart() {
		// Registration is paired with onStop, so updates are received even while the list is
		// partly hidden.
		mModelData.registerUIUpdateChange(this);
		super.onStart();
	}
	
	@Override
	public void onStop() {
		mModelData.unRegisterUIUpdateChange(this);
		super.onStop();
	}
	
	@Override
	public void onDataChange(Constants.UIActions action, boolean bSuccess, Intent data) {
		// Only a successful segment fetch triggers a redraw; other actions are ignored.
		if (action.equals(Constants.UIActions.uiaGotSystemSegmentsFromParse) && bSuccess) 
        {
			// Refresh data
			mModelData.getSegmentListAdapter().notifyDataSetChanged();
        }
	}
}
