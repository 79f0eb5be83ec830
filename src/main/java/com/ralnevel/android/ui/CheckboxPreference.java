/*
 * Combines a checkbox and a text label in one row inflated from checkbox_layout, and reports every
 * change of the check state to an OnPreferenceChecked listener. A tap on the row or on the box,
 * setCheck and toggle all change the CheckBox. Its change listener then calls setOnClick, which
 * passes this view and the new state to the listener. isManually records that the last change came
 * through code.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.ralnevel.android.eventedge.socialgoodsummit18.R;

public class CheckboxPreference extends LinearLayout {
	private View view;
	private LinearLayout layout;
	private CheckBox checkBox;
	private CustomTextView txtCheckBox;
	private OnPreferenceChecked onPreferenceChecked = null;
	/**
	 * Set by setCheck and toggle, cleared by a tap on the box; nothing in the shown code reads it
	 * to skip notification.
	 */
	private boolean isManually = false;

	public CheckboxPreference(final Context context, AttributeSet attrs) {
		super(context, attrs);
		view = LayoutInflater.from(context).inflate(
                R.layout.checkbox_layout, this);
		layout = (LinearLayout) view.findViewById(R.id.checkLayout);
		checkBox = (CheckBox) view.findViewById(R.id.checkBox);
		txtCheckBox = (CustomTextView) view.findViewById(R.id.txt_checkBox);
		// Tapping the row toggles the box, which notifies through onCheckedChanged.
		layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (checkBox != null)
                    checkBox.toggle();
			}
		});
		// Fires for changes made by code as well as by taps, so the listener sees setCheck and
		// toggle too. CompoundButton calls this only when the state actually changes, so setCheck
		// with the current value notifies nothing.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				setOnClick();
			}
		});

		checkBox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// isManually is set by setCheck and toggle and cleared only by the next tap on the
				// box. The tap itself has already notified through onCheckedChanged.
				if (isManually) {
                    isManually = false;
                }
			}
		});
		setOrientation(HORIZONTAL);
	}

	/**
	 * Enables or disables both the row and the box so neither kind of tap can toggle a disabled
	 * preference.
	 */
	public void setEnableCheckBox(boolean isValue) {
		if (isValue) {
			layout.setEnabled(true);
			checkBox.setEnabled(true);
		} else {
			layout.setEnabled(false);
			checkBox.setEnabled(false);
		}
	}

	/**
	 * Does nothing until setOnPreferenceChecked has supplied a listener.
	 */
	public void setOnClick() {
		if (onPreferenceChecked != null && checkBox != null) {
			onPreferenceChecked.onCheck(this, checkBox.isChecked());
		}
	}

	public void setCheck(boolean value) {
		isManually = true;
		if (checkBox != null)
            checkBox.setChecked(value);
	}

	public boolean isChecked() {
		return checkBox.isChecked();
	}

	public void setCheckBoxText(String text) {
		txtCheckBox.setText(text);
	}

	public void setOnPreferenceChecked(
			OnPreferenceChecked onPreferenceChecked) {
		this.onPreferenceChecked = onPreferenceChecked;
	}

	public void toggle() {
		isManually = true;


			if (checkBox != null)
                checkBox.toggle();


	}

    public interface OnPreferenceChecked {
		public void onCheck(View view, boolean isChecked);
	}

}
