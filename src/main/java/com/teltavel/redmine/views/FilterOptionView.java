/*
 * Builds one editable row of an issue-query filter. The row has a title, an operator spinner and
 * whichever value widget the chosen operator needs, and it can turn the entered values back into a
 * query fragment. setView inflates the row and wires the spinner; its selection listener records
 * operatorPosition and currentType and switches which widgets are visible. getQuery later reads
 * those two fields and the visible widgets. A JSON object returned by getQuery can be passed back
 * to setView, where setBeforeDate restores the operator and values. For multi-select filters the
 * button text, one display name per line, is the only stored selection, shared by the picker
 * dialog, setBeforeDate and getQuery.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltavel.redmine.R;
import com.teltavel.redmine.beans.FilterBean;
import com.teltavel.redmine.beans.OptionBean;
import com.teltavel.redmine.consts.QueryConsts;
import com.teltavel.redmine.fragments.QueryDatePickerDialogFragment;
import com.teltavel.redmine.utils.DateUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class FilterOptionView extends LinearLayout {
    private LayoutInflater inflater;
    private View           currentView;
    private FilterBean     filterBean;
    private Context        context;
    /**
     * Index into filterBean.getOperator(), set only by the spinner listener; it stays -1 until the
     * spinner first reports a selection.
     */
    private int            operatorPosition = -1;
    /**
     * Value-type code from QueryConsts for the selected operator, also set only by the spinner
     * listener; -1 means the operator has no known type, and getQuery then returns null.
     */
    private int            currentType;
    /**
     * Display names and checked flags for the multi-select dialog; checkedItems is rebuilt from
     * the button text before each use, so it carries no selection between calls.
     */
    private String[] items;
    private boolean[] checkedItems;

    public FilterOptionView(Context context) {
        super(context);
        init(context);
    }

    public FilterOptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FilterOptionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * All three constructors end here, so the inflater is bound to the same context used for
     * labels, adapters and dialogs.
     */
    private void init(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    public void setView(final FragmentActivity activity, FilterBean filterBean) {
        setView(activity, filterBean, null);
    }
    
    public String getFilterKey() {
        return this.filterBean.getKey();
    }

    /**
     * Inflates a fresh row on each call and appends it, so currentView, and therefore getQuery,
     * only sees the most recent row. The listener set here captures the widget references and the
     * activity used for the date dialogs.
     */
    public void setView(final FragmentActivity activity, FilterBean bean, JSONObject beforeSet) {
        this.filterBean = bean;
        currentView = inflater.inflate(R.layout.view_filter_option, null);
        final EditText editValue = (EditText) currentView.findViewById(R.id.edit_value);
        final Button btnMultiValue = (Button) currentView.findViewById(R.id.btn_multi_value);
        final Button btnValue = (Button) currentView.findViewById(R.id.btn_value);
        final LinearLayout layoutMultiEdit = (LinearLayout) currentView.findViewById(R.id.layout_multi_edit);
        final LinearLayout layoutMultiDate = (LinearLayout) currentView.findViewById(R.id.layout_multi_date);
        final TextView   titleView     = (TextView) currentView.findViewById(R.id.text_query_title);
        Spinner	        operatorSpinner = (Spinner) currentView.findViewById(R.id.spinner_query_operator);
        ArrayList<String> operatorList = new ArrayList<String>();

        // Spinner positions match filterBean.getOperator() indexes one to one, which is what lets
        // the listener and getQuery map a position back to its operator value.
        for (OptionBean optionBean : filterBean.getOperator()) {
            operatorList.add(QueryConsts.getOperatorByKey(context, optionBean.getValue()));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                R.layout.list_item_query, operatorList);
        titleView.setText(QueryConsts.getTitleByKey(context, filterBean.getKey()));
        operatorSpinner.setAdapter(adapter);
        operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                operatorPosition = position;

                // The type depends on both the filter key and the operator value, so the same
                // operator can need different widgets on different filters.
                currentType = QueryConsts.getOperatorTypeByKey(context, filterBean.getKey(),
                        filterBean.getOperator().get(position).getValue());

                // An unknown type leaves the widgets as they were, and getQuery returns null for
                // it.
                if (currentType == -1) {
                    return;
                }
                // 5: no value, 0: one text field, 1: two text fields,
                // 2: multi-select list, 3: one date, 4: date range
                if (currentType == QueryConsts.TYPE_NONE) {
                    editValue.setVisibility(View.GONE);
                    btnMultiValue.setVisibility(View.GONE);
                    btnValue.setVisibility(View.GONE);
                    layoutMultiEdit.setVisibility(View.GONE);
                    layoutMultiDate.setVisibility(View.GONE);
                } else if (currentType == QueryConsts.TYPE_EDIT) {

                    editValue.setVisibility(View.VISIBLE);
                    btnMultiValue.setVisibility(View.GONE);
                    btnValue.setVisibility(View.GONE);
                    layoutMultiEdit.setVisibility(View.GONE);
                    layoutMultiDate.setVisibility(View.GONE);
                } else if (currentType == QueryConsts.TYPE_DOUBLE_EDIT) {
                    editValue.setVisibility(View.GONE);
                    btnMultiValue.setVisibility(View.GONE);
                    btnValue.setVisibility(View.GONE);
                    layoutMultiEdit.setVisibility(View.VISIBLE);
                    layoutMultiDate.setVisibility(View.GONE);
                } else if (currentType == QueryConsts.TYPE_MULTI_SELECT) {
                    editValue.setVisibility(View.GONE);
                    btnMultiValue.setVisibility(View.VISIBLE);
                    btnValue.setVisibility(View.GONE);
                    layoutMultiEdit.setVisibility(View.GONE);
                    layoutMultiDate.setVisibility(View.GONE);
                    // Click listeners are attached each time this type is selected;
                    // setOnClickListener replaces the previous one, so reselecting does not stack
                    // handlers.
                    btnMultiValue.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showSelectListView(filterBean,btnMultiValue);
                        }
                    });
                } else if (currentType == QueryConsts.TYPE_DATE) {
                    editValue.setVisibility(View.GONE);
                    btnMultiValue.setVisibility(View.GONE);
                    btnValue.setVisibility(View.VISIBLE);
                    layoutMultiEdit.setVisibility(View.GONE);
                    layoutMultiDate.setVisibility(View.GONE);
                    btnValue.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDatePickerDialog(activity, btnValue, QueryConsts.getTitleByKey(context, filterBean.getKey()), true,
                                    btnValue.getText().toString(), null);
                        }
                    });
                } else if (currentType == QueryConsts.TYPE_DOUBLE_DATE) {
                    editValue.setVisibility(View.GONE);
                    btnMultiValue.setVisibility(View.GONE);
                    btnValue.setVisibility(View.GONE);
                    layoutMultiEdit.setVisibility(View.GONE);
                    layoutMultiDate.setVisibility(View.VISIBLE);
                    // Both date buttons pass both current texts so the picker sees the whole
                    // range; the first opens as the start date (true) and the second as the end
                    // date (false).
                    final Button multi1 = (Button) layoutMultiDate.findViewById(R.id.btn_multi_1);
                    final Button multi2 = (Button) layoutMultiDate.findViewById(R.id.btn_multi_2);
                    multi1.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDatePickerDialog(activity, multi1, QueryConsts.getTitleByKey(context, filterBean.getKey()), true,
                                    multi1.getText().toString(), multi2.getText().toString());
                        }
                    });
                    multi2.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDatePickerDialog(activity, multi2, QueryConsts.getTitleByKey(context, filterBean.getKey()), false,
                                    multi1.getText().toString(), multi2.getText().toString());
                        }
                    });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // setBeforeDate only selects the saved operator and fills values; which widgets are
        // visible is still decided by the listener above.
        if (beforeSet != null) {
            setBeforeDate(filterBean, beforeSet);
        }
        // Full width and content height, so stacked rows fill the parent horizontally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        currentView.setLayoutParams(params);
        addView(currentView);
    }

    /**
     * Restores a row from an object produced by getQuery. The 'value' entry is URL-decoded back
     * into the operator followed by the entered value, the operator prefix is stripped, and the
     * remainder is written into the widget for that operator's type. Any missing key or parsing
     * problem is caught below and leaves the row partly restored.
     */
    private void setBeforeDate(FilterBean filterBean, JSONObject beforeSet) {
        try {
            OptionBean optionBean = null;
            String operatorString = beforeSet.getString("operator");
            String valueString = beforeSet.getString("value");
            valueString = URLDecoder.decode(valueString,"utf-8");
            int    operatorPostion = beforeSet.getInt("operatorPosition");
            for (int i = 0; i < filterBean.getOperator().size();i++) {
                if (filterBean.getOperator().get(i).getValue().equals(operatorString)) {
                    optionBean = filterBean.getOperator().get(i);
                    break;
                }
            }
            int type = QueryConsts.getOperatorTypeByKey(context, filterBean.getKey(),
                    operatorString);

            // The spinner is positioned by the saved index, while the parsing below goes by the
            // saved operator string.
            Spinner operatorSpinner = (Spinner) currentView.findViewById(R.id.spinner_query_operator);
            operatorSpinner.setSelection(operatorPostion);

            // The selection is restored even when the operator is no longer offered or has no
            // type; only filling in the value is skipped.
            if (optionBean == null || type == -1) {
                return;
            }

            if (type == QueryConsts.TYPE_EDIT) {
                // Removes the operator prefix that getQuery prepended; for example, operator '='
                // with stored value '=12' leaves '12'.
                valueString = valueString.replaceAll(optionBean.getValue(), "");
                EditText edit = (EditText) currentView.findViewById(R.id.edit_value);
                edit.setText(valueString);
            } else if (type == QueryConsts.TYPE_DOUBLE_EDIT) {
                LinearLayout layoutMultiEdit = (LinearLayout) currentView.findViewById(R.id.layout_multi_edit);
                EditText editValue1 = (EditText) layoutMultiEdit.findViewById(R.id.edit_multi_1);
                EditText editValue2 = (EditText) layoutMultiEdit.findViewById(R.id.edit_multi_2);
                valueString = valueString.replaceAll(optionBean.getValue(), "");
                // Two-value types were saved as 'first|second', so '3|7' gives '3' for the first
                // field and '7' for the second.
                String[] valueStrings = valueString.split("\\|");
                editValue1.setText(valueStrings[0]);
                editValue2.setText(valueStrings[1]);
            } else if (type == QueryConsts.TYPE_MULTI_SELECT) {
                // Multi-select saves option values joined by '|', for example 'a|b', while the
                // button shows their display names one per line.
                valueString = valueString.replaceAll(optionBean.getValue(), "");
                String[] valueStrings = valueString.split("\\|");
                StringBuilder result = new StringBuilder();
                // Flags are set by matching values; saved codes that are no longer among
                // filterBean's values are ignored.
                checkedItems = new boolean[filterBean.getValues().size()];
                for (int i = 0; i < filterBean.getValues().size();i++) {
                    for (String key : valueStrings) {
                        if (filterBean.getValues().get(i).getValue().equals(key)) {
                            checkedItems[i] = true;
                            break;
                        }
                    }
                }

                // Names are written in the saved order, separated by newlines, because getQuery
                // and showSelectListView read the selection back by splitting the button text on
                // newlines and matching names.
                boolean isFirstSet = false;
                for (String key : valueStrings) {
                    for (int i = 0; i < filterBean.getValues().size();i++) {
                        if (key.equals(filterBean.getValues().get(i).getValue())) {
                            if (!isFirstSet) {
                                result.append(filterBean.getValues().get(i).getName());
                                isFirstSet = true;
                            } else {
                                result.append("\n" + filterBean.getValues().get(i).getName());
                            }
                            break;
                        }
                    }
                }
                Button btnMultiValue = (Button) currentView.findViewById(R.id.btn_multi_value);
                btnMultiValue.setText(result.toString());
            } else if (type == QueryConsts.TYPE_DATE) {
                valueString = valueString.replaceAll(optionBean.getValue(), "");
                Button btnValue = (Button) currentView.findViewById(R.id.btn_value);
                btnValue.setText(valueString);
            } else if (type == QueryConsts.TYPE_DOUBLE_DATE) {
                LinearLayout layoutMultiDate = (LinearLayout) currentView.findViewById(R.id.layout_multi_date);
                Button btnValue1 = (Button) layoutMultiDate.findViewById(R.id.btn_multi_1);
                Button btnValue2 = (Button) layoutMultiDate.findViewById(R.id.btn_multi_2);
                valueString = valueString.replaceAll(optionBean.getValue(), "");
                String[] valueStrings = valueString.split("\\|");
                btnValue1.setText(valueStrings[0]);
                btnValue2.setText(valueStrings[1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the saved form of this row. It returns null when the type is unknown, the key or
     * operator is empty, a visible value field is empty, or no multi-select name matches. The
     * value is the operator immediately followed by the entered text, with two-value types joined
     * by '|'. Example: key 'k', operator '=', fields '1' and '2' give value '%3D1%7C2' and query
     * 'k=%3D1%7C2'.
     */
    public JSONObject getQuery() {
        // The operator is read before any other check, so this needs the spinner to have reported
        // a selection first.
        String operator = filterBean.getOperator().get(operatorPosition).getValue();
        StringBuilder query = new StringBuilder();
        JSONObject result = null;

        if (currentType == -1) {
            return null;
        } else if (TextUtils.isEmpty(filterBean.getKey()) || TextUtils.isEmpty(operator)) {
            return null;
        }
        query.append(operator);
        if (currentType == QueryConsts.TYPE_EDIT) {
            EditText editValue = (EditText) currentView.findViewById(R.id.edit_value);
            if (TextUtils.isEmpty(editValue.getText())) {
                return null;
            }
            query.append(editValue.getText());
        } else if (currentType == QueryConsts.TYPE_DOUBLE_EDIT) {
            LinearLayout layoutMultiEdit = (LinearLayout) currentView.findViewById(R.id.layout_multi_edit);
            EditText editValue1 = (EditText) layoutMultiEdit.findViewById(R.id.edit_multi_1);
            EditText editValue2 = (EditText) layoutMultiEdit.findViewById(R.id.edit_multi_2);
            if (TextUtils.isEmpty(editValue1.getText()) || TextUtils.isEmpty(editValue2.getText())) {
                return null;
            }
            query.append(editValue1.getText() + "|" + editValue2.getText());
        } else if (currentType == QueryConsts.TYPE_MULTI_SELECT) {
            Button btnMultiValue = (Button) currentView.findViewById(R.id.btn_multi_value);
            // The selection lives only in the button text; each line is a display name, mapped
            // back to its option value below.
            String[] values = btnMultiValue.getText().toString().split("\n");

            // Values are emitted in filterBean order, not the order shown on the button, and
            // options that share a display name are selected together.
            checkedItems = new boolean[filterBean.getValues().size()];
            for (int i = 0; i < filterBean.getValues().size();i++) {
                for (String key : values) {
                    if (filterBean.getValues().get(i).getName().equals(key)) {
                        checkedItems[i] = true;
                        break;
                    }
                }
            }

            boolean isFirstSet = false;
            for (int i = 0;i < checkedItems.length; i++) {
                if (checkedItems[i]) {
                    if (!isFirstSet) {
                        query.append(filterBean.getValues().get(i).getValue());
                        isFirstSet = true;
                    } else {
                        query.append("|" + filterBean.getValues().get(i).getValue());
                    }
                }
            }
            if (!isFirstSet) {
                return null;
            }
        } else if (currentType == QueryConsts.TYPE_DATE) {
            Button btnValue = (Button) currentView.findViewById(R.id.btn_value);
            if (TextUtils.isEmpty(btnValue.getText())) {
                return null;
            }
            query.append(btnValue.getText());
        } else if (currentType == QueryConsts.TYPE_DOUBLE_DATE) {
            LinearLayout layoutMultiDate = (LinearLayout) currentView.findViewById(R.id.layout_multi_date);
            Button btnValue1 = (Button) layoutMultiDate.findViewById(R.id.btn_multi_1);
            Button btnValue2 = (Button) layoutMultiDate.findViewById(R.id.btn_multi_2);
            if (TextUtils.isEmpty(btnValue1.getText()) || TextUtils.isEmpty(btnValue2.getText())) {
                return null;
            }
            query.append(btnValue1.getText() + "|" + btnValue2.getText());
        }
        // operatorPosition and operator are stored next to the encoded value so setBeforeDate can
        // restore the spinner and strip the prefix.
        try {
            result = new JSONObject();
            result.put("key", filterBean.getKey());
            result.put("operatorPosition", operatorPosition);
            result.put("operator", operator);
            result.put("value", URLEncoder.encode(query.toString(),"utf-8"));
            // 'query' carries the same encoded string as 'value', prefixed with the filter key and
            // '='.
            result.put("query", filterBean.getKey() + "=" + URLEncoder.encode(query.toString(),"utf-8"));
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Opens the date picker fragment. The calendar captured by both callbacks collects each date
     * change, and the OK handler writes it into the given button in DateUtil's date-only format.
     * The button text is what getQuery later reads. isStartDate, startDate and endDate are only
     * passed through to the fragment.
     */
    private void showDatePickerDialog(final FragmentActivity activity, final Button view, String title, boolean isStartDate, String startDate, String endDate) {
        // Starts at the current date and time; only onDateChanged moves it.
        final Calendar calendar = Calendar.getInstance();
        DatePicker.OnDateChangedListener listener = new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
            {
                calendar.set(year, monthOfYear, dayOfMonth);
            }
        };

        android.support.v4.app.DialogFragment datePicker = QueryDatePickerDialogFragment.newInstance(isStartDate, title, startDate, endDate, listener, new  DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which)
            {
                SimpleDateFormat format = DateUtil.getSimpleForamtOnlyDate();
                view.setText(format.format(calendar.getTime()));
            }
        }, null);
        datePicker.show(activity.getSupportFragmentManager(), "query");
    }

    /**
     * Rebuilds the checked flags from the button's newline-separated names, shows a multi-choice
     * list of all display names, and on OK rewrites the button text from the flags. The list and
     * flags are built from the filterBean field, not from the bean argument.
     */
    private void showSelectListView(final FilterBean bean, final Button button) {
        String[] values = button.getText().toString().split("\n");

        checkedItems = new boolean[filterBean.getValues().size()];
        items = new String[filterBean.getValues().size()];
        for (int i = 0; i < filterBean.getValues().size();i++) {
            items[i] = filterBean.getValues().get(i).getName();
            for (String key : values) {
                if (items[i].equals(key)) {
                    checkedItems[i] = true;
                    break;
                }
            }
        }
        // The dialog writes each toggle into the checkedItems array passed to it, so the empty
        // item listener below is enough and the OK handler reads the final choices from the field.
        new AlertDialog.Builder(context)
        .setMultiChoiceItems(items,checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which,
                    boolean isChecked) {
            }
        })
        .setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling leaves the button text, and so the selection, unchanged. Pressing OK
                // with nothing checked clears the text, and getQuery then returns null.
                StringBuilder result = new StringBuilder();
                boolean isFirstSet = false;
                for (int i = 0;i < checkedItems.length; i++) {
                    if (checkedItems[i]) {
                        if (!isFirstSet) {
                            result.append(filterBean.getValues().get(i).getName());
                            isFirstSet = true;
                        } else {
                            result.append("\n" + filterBean.getValues().get(i).getName());
                        }
                    }
                }
                button.setText(result.toString());
            }
        }).create().show();
    }
}
