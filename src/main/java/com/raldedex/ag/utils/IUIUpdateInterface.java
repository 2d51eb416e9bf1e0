package com.raldedex.ag.utils;

import android.content.Intent;

import com.raldedex.ag.model.Constants;

/**
 * Implemented by screens and components that ModelData.fireUpdateChange notifies on the UI thread.
 */
public interface IUIUpdateInterface {

	/** data may be null. */
	public void onDataChange(Constants.UIActions action, boolean bSuccess, Intent data);
}
