/*
 * Dialog preference that edits a persisted integer with a SeekBar, built entirely in code.
 * onCreateDialogView creates the optional message, a centered value label and the bar, and loads
 * the stored value, falling back to the XML defaultValue. onProgressChanged keeps the label and
 * currentValue in step with the bar. On close, the slider value is saved, or on cancel the value
 * from when the dialog opened. onCreateDialogView must run first, since the other methods use the
 * views it creates.
 */
package com.syvofen.nakedbrowserpro;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
* A Custom Preference to set a value via a SeekBar.
*/
public final class SliderDialogPreference extends DialogPreference implements DialogInterface.OnClickListener, SeekBar.OnSeekBarChangeListener {

	private TextView messageView, valueView;
	private SeekBar seekBar;
	private String dialogMessage, suffix;
	private Context context;
	/**
	 * progress is the value loaded when the dialog opens, originalValue is kept for cancel, and
	 * currentValue follows the bar.
	 */
	private int defaultValue, maxValue, progress, originalValue, currentValue = 0;

	public SliderDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context; 
		// All four settings come from android-namespace XML attributes: text becomes the label
		// suffix, defaultValue falls back to 0 and max to 100.
		this.dialogMessage = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "dialogMessage");
		this.suffix = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
		this.defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 0);
		this.maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		// Reapplies max and the loaded position once the dialog view is bound.
		this.seekBar.setMax(this.maxValue);
		this.seekBar.setProgress(this.progress);
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout.LayoutParams params;
		LinearLayout layout = new LinearLayout(this.context);
		layout.setOrientation(LinearLayout.VERTICAL);
        this.messageView = new TextView(this.context);
  
        // The message view is added to the layout only when dialogMessage was set.
        if (this.dialogMessage != null) {
        	this.messageView.setText(this.dialogMessage);
        	layout.addView(this.messageView);
        }

        this.valueView = new TextView(this.context);
        valueView.setGravity(Gravity.CENTER);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(this.valueView, params);

        this.seekBar = new SeekBar(this.context);
        this.seekBar.setOnSeekBarChangeListener(this);
        layout.addView(this.seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // setProgress calls onProgressChanged only when the bar moves, so it is called here too to
        // fill valueView and currentValue; originalValue is set after it from progress.
        this.progress = this.getPersistedInt(this.defaultValue);
        this.seekBar.setMax(this.maxValue);
        this.seekBar.setProgress(this.progress);
        this.onProgressChanged(this.seekBar, this.progress, false);
        this.originalValue = this.currentValue = this.progress;
        return layout;  
    }  

    @Override  
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
            
        // Cancel restores the snapshot: opened at 40 and dragged to 70, cancel writes 40 again
        // while OK writes 70.
        if (!positiveResult)
        	this.currentValue = this.originalValue;
        
        this.persistInt(this.currentValue);
    }  

    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
        String text = String.valueOf(value);
        
        // Value 75 with suffix "%" shows "75%"; with no suffix it shows "75".
        this.valueView.setText(this.suffix == null ? text : text.concat(this.suffix));
        this.currentValue = value;
    } 

    /**
     * Empty touch-tracking callbacks required by SeekBar.OnSeekBarChangeListener.
     */
    public void onStartTrackingTouch(SeekBar seek) {}

    public void onStopTrackingTouch(SeekBar seek) {}
}
