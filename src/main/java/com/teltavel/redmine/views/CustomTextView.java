/*
 * A text view whose size follows the stored font-size preference, scaled by a size class. The
 * class comes from the size attribute in XML, defaulting to NORMAL_SIZE, or from setFontSize. init
 * reads the preference, converts it with DisplayUtil and applies the scaled size. setFontSize only
 * stores the class, so refreshView must be called afterwards to apply it.
 */
package com.teltavel.redmine.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.teltavel.redmine.R;
import com.teltavel.redmine.utils.DisplayUtil;
import com.teltavel.redmine.utils.PreferenceUtil;

public class CustomTextView extends TextView {

	/**
	 * Size classes: SMALL_SIZE scales the base size by 0.8, NORMAL_SIZE by 1 and LARGE_SIZE by
	 * 1.2.
	 */
	public static final int SMALL_SIZE = 0;
	public static final int NORMAL_SIZE = 1;
	public static final int LARGE_SIZE = 2;
	private int textType = NORMAL_SIZE;

	public CustomTextView(Context context) {
		super(context);
		init(context);
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.CustomTextView);
		textType = a.getInt(R.styleable.CustomTextView_size,
				NORMAL_SIZE);
		a.recycle();
		init(context);
	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.CustomTextView);
		textType = a.getInt(R.styleable.CustomTextView_size,
				NORMAL_SIZE);
		a.recycle();
		init(context);
	}

	public void setFontSize(int fontSize) {
		textType = fontSize;
	}

	public void refreshView(Context context) {
		init(context);
	}

	private void init(Context context) {
		// The preference helper is given the context before the font size is read from it.
		PreferenceUtil.setContext(context);
		float fontSize = (float) PreferenceUtil.getFontSize();
		float size = DisplayUtil.pixelsToSp(context, fontSize);

		// For a converted size of 15, the classes give 12, 15 and 18; any other class value leaves
		// the current text size unchanged.
		if (textType == SMALL_SIZE) {
			setTextSize(0.8f * size);
		} else if (textType == NORMAL_SIZE) {
			setTextSize(size);
		} else if (textType == LARGE_SIZE) {
			setTextSize(1.2f * size);
		}
	}
}
