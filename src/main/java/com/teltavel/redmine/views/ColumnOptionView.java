/*
 * Shows one query option as a title and a button listing the chosen columns, lets the user pick
 * columns in a multi-choice dialog, and turns the choice into a query. setView merges the filter's
 * selected and available columns into allOptionBeans and writes the selected labels into the
 * button, one per line. When a saved query string is given, it replaces that text first.
 * checkedItems and items are then rebuilt from the button text. The dialog edits a copy of
 * checkedItems, and only OK commits the copy and rewrites the button. getQuery reads checkedItems
 * by index against allOptionBeans.
 */
package com.teltavel.redmine.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltavel.redmine.R;
import com.teltavel.redmine.beans.FilterBean;
import com.teltavel.redmine.beans.OptionBean;
import com.teltavel.redmine.consts.QueryConsts;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ColumnOptionView extends LinearLayout {

	private Context context;
	private LayoutInflater inflater;
	private View currentView;
	private FilterBean filterBean;
	/**
	 * Parallel to items and allOptionBeans: entry i tells whether option i is chosen.
	 */
	private boolean[] checkedItems;
	/**
	 * Display labels shown in the dialog, one per option, in allOptionBeans order.
	 */
	private String[] items;

	/**
	 * Holds the selected columns first, then the available ones; each setView call appends to this
	 * list.
	 */
	ArrayList<OptionBean> allOptionBeans = new ArrayList<OptionBean>();

	public ColumnOptionView(Context context) {
		super(context);
		init(context);
	}

	public ColumnOptionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ColumnOptionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
	}

	public void setView(FragmentActivity activity, FilterBean filterBean) {
		setView(activity, filterBean, null);
	}

	public String getFilterKey() {
		return filterBean.getKey();
	}

	public void setView(final FragmentActivity activity, FilterBean filterBean, String query) {
		this.filterBean = filterBean;
		currentView = inflater.inflate(R.layout.view_column_option, null);
		allOptionBeans.addAll(filterBean.getSelectedColumns());
		allOptionBeans.addAll(filterBean.getAvailableColumns());

		TextView textQueryName = (TextView) currentView.findViewById(R.id.text_query_title);
		textQueryName.setText(QueryConsts.getTitleByKey(context, this.filterBean.getKey()));
		Button columnButton = (Button) currentView.findViewById(R.id.btn_column);
		columnButton.setText(getColumnString(filterBean.getSelectedColumns()));
		((Button) currentView.findViewById(R.id.btn_column)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showSelectListView((Button) v);
			}
		});
		// Derives the checks from the button text just written, so the initial checks match the
		// filter's selected columns.
		selectedListItem(((Button) currentView.findViewById(R.id.btn_column)));

		// A null or empty query keeps the filter's own selected columns on the button.
		if (!TextUtils.isEmpty(query)) {
			setBeforeDate(filterBean, query);
		}
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		currentView.setLayoutParams(params);
		this.addView(currentView);
	}

	/**
	 * An option is checked when its label equals one whole line of the button text. The label
	 * comes from QueryConsts when it maps the option value, and from the option name otherwise.
	 * For example, the text "Status\nSubject" checks every option labelled Status or Subject, and
	 * all other entries stay false.
	 */
	private void selectedListItem(Button button) {
		String[] ButtonTexts = button.getText().toString().split("\n");
		checkedItems = new boolean[allOptionBeans.size()];
		items = new String[allOptionBeans.size()];
		for (int i = 0; i < allOptionBeans.size(); i++) {
			String key = QueryConsts.getOperatorByKey(context, allOptionBeans.get(i).getValue());
			items[i] = TextUtils.isEmpty(key) ? allOptionBeans.get(i).getName() : key;
			for (String text : ButtonTexts) {
				if (items[i].equals(text)) {
					checkedItems[i] = true;
					break;
				}
			}
		}
	}

	/**
	 * The first label goes in with no separator because the builder is still empty, so the result
	 * has no leading or trailing newline.
	 */
	private String getColumnString(ArrayList<OptionBean> selectedColumns) {
		StringBuilder builder = new StringBuilder();
		for (OptionBean optionBean : selectedColumns) {
			if (TextUtils.isEmpty(builder.toString())) {
				String key = QueryConsts.getOperatorByKey(context, optionBean.getValue());
				String displayValue = !TextUtils.isEmpty(key) ? key : optionBean.getName();
				builder.append(displayValue);
			} else {
				String columnValue = QueryConsts.getOperatorByKey(context, optionBean.getValue());
				columnValue = "\n"
						+ (!TextUtils.isEmpty(columnValue) ? columnValue : optionBean.getName());
				builder.append(columnValue);
			}
		}
		return builder.toString();
	}

	private void setBeforeDate(FilterBean filterBean, String query) {
		// Splits on the literal "&c[]=" separator; for example "x&c[]=subject&c[]=status" gives
		// the pieces x, subject and status, and each piece is compared whole against option
		// values.
		String[] split = query.split("\\&c\\[\\]\\=");
		StringBuilder builder = new StringBuilder();
		// Labels follow allOptionBeans order, not the order in the query.
		for (OptionBean optionBean : allOptionBeans) {
			for (String value : split) {
				if (optionBean.getValue().equals(value)) {
					String key = QueryConsts.getOperatorByKey(context, optionBean.getValue());
					if (TextUtils.isEmpty(builder.toString())) {
						String displayValue = !TextUtils.isEmpty(key) ? key : optionBean.getName();
						builder.append(displayValue);
					} else {
						String columnValue = !TextUtils.isEmpty(key) ? "\n" + key
								: "\n" + optionBean.getName();
						builder.append(columnValue);
					}
				}
			}
		}
		((Button) currentView.findViewById(R.id.btn_column)).setText(builder.toString());
		// Rebuilds the checks from the new button text so the dialog and getQuery reflect the
		// saved query.
		selectedListItem(((Button) currentView.findViewById(R.id.btn_column)));
	}

	/**
	 * 入力値をurl形式（param1=value1&param2=value2）取得
	 */
	public JSONObject getQuery() {
		StringBuilder query = new StringBuilder();
		try {
			// Only the key is URL-encoded; each option value is appended unchanged.
			String key = URLEncoder.encode(filterBean.getKey(), "utf-8");
			for (int i = 0; i < checkedItems.length; i++) {
				if (checkedItems[i]) {
					if (TextUtils.isEmpty(query.toString())) {
						// Repeats the key once per checked option. For example, two checked
						// options with values a and b give key=a&key=b.
						query.append(key + "=" + allOptionBeans.get(i).getValue());
					} else {
						query.append("&" + key + "=" + allOptionBeans.get(i).getValue());
					}
				}
			}

			JSONObject queryData = new JSONObject();
			queryData.put("key", filterBean.getKey());
			queryData.put("query", query.toString());
			return queryData;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Reached only when encoding or JSON building throws, so callers get null in that case.
		return null;
	}

	private void showSelectListView(final Button button) {
		selectedListItem(button);
		// The dialog checks and unchecks a copy, so only OK changes checkedItems.
		final boolean[] checked = checkedItems.clone();
		new AlertDialog.Builder(context)
				.setMultiChoiceItems(items, checked,
						new DialogInterface.OnMultiChoiceClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							}
						})
				.setPositiveButton(
						context.getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								checkedItems = checked;
								StringBuilder builder = new StringBuilder();
								boolean isSetting = false;
								for (int i = 0; i < checkedItems.length; i++) {
									if (checkedItems[i]) {
										if (!isSetting) {
											builder.append(items[i]);
											isSetting = true;
										} else {
											builder.append("\n" + items[i]);
										}
									}
								}
								// The next opening of the dialog rebuilds the checks from this
								// text, so the choice carries over between openings through the
								// button.
								button.setText(builder.toString());
							}
						}).create().show();
	}
}
