/*
 * Shows a title above a value. init inflates a layout with two texts and adds it as the only
 * child. The title and value are filled in only by the constructor that takes them; the other
 * constructors call init while both fields are still null. getCustomTextView exposes the value
 * text so callers can change it later.
 */
package com.teltavel.redmine.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.teltavel.redmine.R;

public class CustomFieldsView extends LinearLayout {

	private String title;
	private String value;
	private CustomTextView valueTextView;

	public CustomFieldsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public CustomFieldsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomFieldsView(Context context, String title, String value) {
		super(context);
		// Assigned before init, because init reads both fields when filling the texts.
		this.title = title;
		this.value = value;
		init(context);
	}

	public CustomTextView getCustomTextView() {
		return valueTextView;
	}

	private void init(Context context) {
		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.view_custom_fields, null);
		CustomTextView titleTextView = (CustomTextView) view.findViewById(R.id.custom_field_title);
		valueTextView = (CustomTextView) view
				.findViewById(R.id.custom_field_value);
		titleTextView.setText(title);
		valueTextView.setText(value);
		addView(view);
	}
}
