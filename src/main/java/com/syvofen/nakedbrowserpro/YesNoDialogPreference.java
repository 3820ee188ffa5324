/*
 * Dialog preference that stores, as a boolean, whether its dialog was closed with the positive
 * button.
 */
package com.syvofen.nakedbrowserpro;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
* A Custom Preference that persists whether its dialog was confirmed.
*/
public final class YesNoDialogPreference extends DialogPreference {

	public YesNoDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
            
		// When it is already true and confirmed again, false is written first, so a repeat
		// confirmation still changes the stored value.
		if (
				this.getPersistedBoolean(false)
				&&
				positiveResult)
			this.persistBoolean(false);
		
		this.persistBoolean(positiveResult);
	}
}
