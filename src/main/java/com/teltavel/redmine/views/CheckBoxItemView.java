/*
 * Builds one labelled checkbox row and reports its state. Callers run setView once after
 * construction. It inflates the row layout, stores the label as the row's tag, and adds the row to
 * this layout. isChecked, getLabelText and enabledChecked all read the row stored by setView, so
 * they need it to have run first. Tapping anywhere on the row flips the checkbox, and every state
 * change is passed to the given listener along with the row view.
 */
package com.teltavel.redmine.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltavel.redmine.R;
import com.teltavel.redmine.activities.NotificationSettingActivity;

public class CheckBoxItemView extends LinearLayout {

	private Context context;
	private View contentView;

	public CheckBoxItemView(Context context) {
		super(context);
		init(context);
	}

	public CheckBoxItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CheckBoxItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
	}

	/**
	 * チェックボックスのView追加
	 *
	 * @param label
	 * @param onCheckedProjectsListener
	 */
	public void setView(String label, boolean isChecked,
			final NotificationSettingActivity.OnCheckedProjectsListener onCheckedProjectsListener) {
		LayoutInflater inflater = LayoutInflater.from(context);
		contentView = inflater.inflate(R.layout.view_checkbox_item, null);
		contentView.setTag(label);
		TextView labelText = (TextView) contentView.findViewById(R.id.text_label);
		final CheckBox checkBox = (CheckBox) contentView.findViewById(R.id.checkbox_select);
		labelText.setText(label);
		// Set before the change listener is attached, so showing the initial state does not notify
		// the listener.
		checkBox.setChecked(isChecked);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (onCheckedProjectsListener != null) {
					// Passes the inflated row, not this layout, so the listener can read the label
					// back from the row's tag.
					onCheckedProjectsListener.checked(contentView);
				}
			}
		});

		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		contentView.setLayoutParams(params);
		contentView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean isCheck = checkBox.isChecked();
				// This toggle goes through the checkbox's change listener above, so a row tap
				// notifies just like a direct tap on the checkbox.
				checkBox.setChecked(!isCheck);
			}
		});
		this.addView(contentView);
	}

	/**
	 * @return チェックされてる場合はtrue
	 */
	public boolean isChecked() {
		CheckBox checkbox = (CheckBox) contentView.findViewById(R.id.checkbox_select);
		return checkbox.isChecked();
	}

	/**
	 * チェックボックスのラベルを取得
	 */
	public String getLabelText() {
		// The label was stored as the row's tag in setView, so this returns the same string that
		// is shown.
		return (String) contentView.getTag();
	}

	/**
	 * チェックボックスを選択、解除
	 * 
	 * @param checked
	 */
	public void enabledChecked(boolean checked) {
		CheckBox checkbox = (CheckBox) contentView.findViewById(R.id.checkbox_select);
		// The change listener fires only when this actually changes the state.
		checkbox.setChecked(checked);
	}
}
