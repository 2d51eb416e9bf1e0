/*
 * Extends the action mode callback with a notice each time an item's checked state changes while
 * the action mode is active.
 */
package com.raldedex.ag.utils.horizontalListView.v11;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.ActionMode;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public interface MultiChoiceModeListener extends ActionMode.Callback {

	public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked);

}
