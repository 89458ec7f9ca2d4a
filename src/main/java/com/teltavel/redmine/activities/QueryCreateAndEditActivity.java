/*
 * Builds a new saved query or edits an existing one for a site and project named in the intent,
 * and stores it as a JSON array string through the Site. Loading is asynchronous: loadQueryInfo
 * asks a GetQueryConditionWebView for the available filters, and its callback fills the
 * filter-picker arrays, unhides the form, and then either creates default column, group and sort
 * views or rebuilds them from the saved JSON passed as queryUrl. Filter condition views are chosen
 * through a multi-choice dialog and kept in optionViews. Saving is accepted only after that
 * callback has run, because createQuery reads the column, group, sort and filter views it creates,
 * and a successful save returns RESULT_OK.
 */
package com.teltavel.redmine.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltavel.redmine.R;
import com.teltavel.redmine.bases.BaseActivity;
import com.teltavel.redmine.beans.FilterBean;
import com.teltavel.redmine.beans.SortFilterBean;
import com.teltavel.redmine.consts.QueryConsts;
import com.teltavel.redmine.core.beans.Site;
import com.teltavel.redmine.listeners.OnQueryConditionRequestListener;
import com.teltavel.redmine.views.ColumnOptionView;
import com.teltavel.redmine.views.FilterOptionView;
import com.teltavel.redmine.views.GetQueryConditionWebView;
import com.teltavel.redmine.views.GroupOptionView;
import com.teltavel.redmine.views.SortOptionView;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryCreateAndEditActivity extends BaseActivity {

    /**
     * Stays true unless a non-empty queryName arrives, and decides the title, the duplicate-name
     * check and the toast shown after saving.
     */
    private boolean isCreateMode = true;

    private RelativeLayout mLayoutAllView;
    private LinearLayout mGroupLayout;
    private LinearLayout mColumnLayout;
    private LinearLayout mSortLayout;
    private LinearLayout mLayoutAllOptions;

    /**
     * Parallel to items; both are sized and filled in the parse callback and stay null until it
     * runs.
     */
    private boolean[] checkedItems;
    private String[] items;

    /**
     * Set only in the parse callback, and it gates the save menu item.
     */
    private boolean isParseComplete = false;
    private int projectId;
    private Site site;
    private String queryName;
    /**
     * Despite its name this holds the saved JSON array, one object per column, group, sort or
     * filter entry, keyed by "key".
     */
    private String queryUrl;
    private ArrayList<FilterBean> filterBeanList = new ArrayList<FilterBean>();

    private GroupOptionView groupOptionView;
    private ColumnOptionView columnOptionView;
    private SortOptionView sortOptionView;

    private SortFilterBean sortFilterBean = new SortFilterBean();
    /**
     * Filter views in display order; createQuery serialises them in this order.
     */
    private ArrayList<FilterOptionView> optionViews = new ArrayList<FilterOptionView>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        putContentView(R.layout.activity_query_create);
        TextView fieldName = (TextView) findViewById(R.id.field_name);
        // The leading asterisk marks the name as a required field.
        fieldName.setText("*" + getString(R.string.field_name));

        site = Site.findSite(this, getIntent().getStringExtra("siteName"));

        if (site == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.label_none), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        projectId = getIntent().getIntExtra("projectId", -1);

        queryName = getIntent().getStringExtra("queryName");
        queryUrl = getIntent().getStringExtra("queryUrl");
        // A non-empty name means edit mode, and the name field is locked so the save overwrites
        // the same stored entry.
        if (!android.text.TextUtils.isEmpty(queryName)) {
            ((EditText) findViewById(R.id.edit_query_name)).setText(queryName);
            ((EditText) findViewById(R.id.edit_query_name)).setEnabled(false);
            isCreateMode = false;
        }

        putTitle(isCreateMode ? getString(R.string.label_query_new) : getString(R.string.button_edit));
        // The progress bar stays visible and the form hidden until the parse callback swaps them.
        setProgressBarVisible(true);
        mLayoutAllView = ((RelativeLayout) findViewById(R.id.layout_all_view));
        mLayoutAllView.setVisibility(View.GONE);
        mGroupLayout = ((LinearLayout) findViewById(R.id.layout_group));
        mColumnLayout = ((LinearLayout) findViewById(R.id.layout_column));
        mSortLayout = ((LinearLayout) findViewById(R.id.layout_sort));
        mLayoutAllOptions = ((LinearLayout) findViewById(R.id.layout_options));
        Button btnAdd = ((Button) findViewById(R.id.btn_add));
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddSearchConditionDialog();
            }
        });

        // Called last, after every layout field is looked up, because the callback writes into
        // those layouts.
        loadQueryInfo();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_query_create, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save) {
            // A tap before parsing finishes is ignored rather than queued.
            if (isParseComplete) {
                saveQuery();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveQuery() {
        // Reads the field's current text; this local hides the queryName field taken from the
        // intent.
        String queryName = ((EditText) findViewById(R.id.edit_query_name)).getText().toString();
        // Duplicate names are rejected only when creating, so an edit can overwrite its own stored
        // entry.
        if (isCreateMode && site.existedQueryName(queryName)) {
            Toast.makeText(this, getString(R.string.msg_same_query), Toast.LENGTH_SHORT).show();
            return;
        }
        // The name is rendered from HTML to text first, so a name made only of tags, such as
        // "<b></b>", counts as blank.
        if (TextUtils.isEmpty(Html.fromHtml(queryName).toString()) || createQuery().equals("?project_id=" + projectId)) {
            Toast.makeText(this, "* " + getString(R.string.activerecord_errors_messages_blank), Toast.LENGTH_SHORT).show();
            return;
        }

        // The query is serialised again here, and a false return from the store gets the same
        // blank-field message.
        if (site.saveAppQueryInFile(queryName, createQuery())) {
            Toast.makeText(this, getString(isCreateMode ? R.string.field_created_on : R.string.button_edit), Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        } else {
            Toast.makeText(this, "* " + getString(R.string.activerecord_errors_messages_blank), Toast.LENGTH_SHORT).show();
        }

    }

    private void setProgressBarVisible(boolean isVisible) {
        // Brought to front before it is shown so it draws above the sibling views.
        findViewById(R.id.progress_bar).bringToFront();
        findViewById(R.id.progress_bar).setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void showAddSearchConditionDialog() {

        // The dialog toggles the checkedItems array in place, so the item listener is empty and
        // the OK handler reads the array directly.
        new AlertDialog.Builder(this)
                .setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int clicked, boolean selected) {

                    }
                }).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The previous views are copied aside so a filter that stays checked keeps
                        // the values already entered, while unchecked filters are dropped.
                        ArrayList<FilterOptionView> tempViews = new ArrayList<FilterOptionView>();
                        tempViews.addAll(optionViews);
                        optionViews.clear();

                        // The layout is rebuilt from scratch in checkbox order, not appended to.
                        mLayoutAllOptions.removeAllViews();
                        for (int i = 0; i < checkedItems.length; i++) {
                            if (checkedItems[i]) {
                                // Index i is used in filterBeanList directly, which lines up with
                                // items[i] only after the first two entries (columns and group)
                                // have been removed from that list.
                                FilterBean filterBean = filterBeanList.get(i);
                                boolean isMatch = false;
                                // Existing views are matched by filter key; a key with no existing
                                // view gets a fresh view built from the bean.
                                for (FilterOptionView queryOptionView : tempViews) {
                                    if (queryOptionView.getFilterKey().equals(filterBean.getKey())) {
                                        addQueryOptionView(queryOptionView);
                                        isMatch = true;
                                    }
                                }
                                if (!isMatch) {
                                    FilterOptionView optionData = new FilterOptionView(QueryCreateAndEditActivity.this);
                                    optionData.setView(QueryCreateAndEditActivity.this, filterBean);
                                    addQueryOptionView(optionData);
                                }
                            }
                        }
                    }
                }).create().show();
    }

    private void loadQueryInfo() {
        GetQueryConditionWebView getQueryConditionWebView = (GetQueryConditionWebView) findViewById(R.id.webview_condition);
        getQueryConditionWebView.getQueryCondition(site, projectId, new OnQueryConditionRequestListener() {
            @Override
            public void onParserComplete(ArrayList<FilterBean> filterList) {
                setProgressBarVisible(false);
                mLayoutAllView.setVisibility(View.VISIBLE);
                filterBeanList.clear();
                filterBeanList.addAll(filterList);
                // The first two entries are the column and group definitions, so only the rest
                // become choices: with 12 entries, 10 choices are made and items[0] is the title
                // of entry 2.
                checkedItems = new boolean[filterBeanList.size() - 2];
                items = new String[filterBeanList.size() - 2];
                for (int i = 2; i < filterBeanList.size(); i++) {
                    items[i - 2] = QueryConsts.getTitleByKey(QueryCreateAndEditActivity.this, filterBeanList.get(i).getKey());
                }

                // Set before the views are built, so saving becomes possible as soon as this
                // callback returns.
                isParseComplete = true;
                // An empty queryUrl means a new query with default views; otherwise the saved JSON
                // is replayed.
                if (TextUtils.isEmpty(queryUrl)) {
                    setGroupAndColumnView(filterBeanList);
                    setSortView(sortFilterBean);
                } else {
                    setBeforeQueryData(filterBeanList);
                }
            }
        });
    }

    private void setSortView(SortFilterBean sortFilterBean) {
        SortOptionView optionData = new SortOptionView(QueryCreateAndEditActivity.this);
        optionData.setView(this, sortFilterBean);
        mSortLayout.addView(optionData);
        sortOptionView = optionData;
    }

    /**
     * Entry 0 feeds the column view and entry 1 the group view, and both are then removed so the
     * list holds only filter conditions.
     */
    private void setGroupAndColumnView(ArrayList<FilterBean> filterList) {
        ColumnOptionView columnOptionView = new ColumnOptionView(QueryCreateAndEditActivity.this);
        columnOptionView.setView(this, filterList.get(0));
        mColumnLayout.addView(columnOptionView);
        this.columnOptionView = columnOptionView;
        GroupOptionView groupOptionView = new GroupOptionView(QueryCreateAndEditActivity.this);
        groupOptionView.setView(this, filterList.get(1));
        mGroupLayout.addView(groupOptionView);
        this.groupOptionView = groupOptionView;
        // remove(0) is called twice because the first removal shifts the group entry down to index
        // 0.
        filterList.remove(0);
        filterList.remove(0);
    }

    /**
     * Each saved JSON object is sent to a builder by its "key"; the matched column and group beans
     * are removed from the list so they are not also treated as filters.
     */
    private void setBeforeQueryData(ArrayList<FilterBean> filterList) {
        try {
            JSONArray jsonArray = new JSONArray(queryUrl);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if ("group_by".equals(jsonObject.getString("key"))) {
                    for (int j = 0; j < filterList.size(); j++) {
                        FilterBean filter = filterList.get(j);
                        if (filter.getKey().equals(jsonObject.getString("key"))) {
                            GroupOptionView optionData = new GroupOptionView(QueryCreateAndEditActivity.this);
                            optionData.setView(this, filter, jsonObject);
                            mGroupLayout.addView(optionData);
                            groupOptionView = optionData;
                            filterList.remove(filter);
                            break;
                        }
                    }
                } else if ("c[]".equals(jsonObject.getString("key"))) {
                    StringBuilder contactArray = new StringBuilder();
                    // The saved query string is split on '&' and only the parts holding a
                    // percent-encoded "c[]" are kept, each prefixed with '&':
                    // "c%5B%5D=subject&f%5B%5D=status" becomes "&c%5B%5D=subject", and it is
                    // decoded to "&c[]=subject" below.
                    String[] queryArry = jsonObject.getString("query").split("\\&");
                    for (String str : queryArry) {
                        if (str.contains("c%5B%5D")) {
                            contactArray.append("&" + str);
                        }
                    }

                    for (int j = 0; j < filterList.size(); j++) {
                        FilterBean filter = filterList.get(j);
                        if ("c[]".equals(filter.getKey())) {
                            try {
                                ColumnOptionView optionData = new ColumnOptionView(QueryCreateAndEditActivity.this);
                                // URLDecoder.decode with a named charset declares a checked
                                // exception, hence the try; on failure no column view is built for
                                // this bean.
                                optionData.setView(this, filter, URLDecoder.decode(contactArray.toString(), "utf-8"));
                                mColumnLayout.addView(optionData);
                                columnOptionView = optionData;
                                filterList.remove(filter);
                                break;
                            } catch (Exception e) {
                                e.printStackTrace();

                            }
                        }
                    }
                } else if ("sort".equals(jsonObject.getString("key"))) {
                    try {
                        SortOptionView sort = new SortOptionView(QueryCreateAndEditActivity.this);
                        // The sort view is restored into the shared sortFilterBean together with
                        // its saved JSON.
                        sort.setView(this, sortFilterBean, jsonObject);
                        mSortLayout.addView(sort);
                        sortOptionView = sort;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any other key is a filter: its checkbox at index j is ticked and a view
                    // restored from the saved values is added; the loop does not break, so every
                    // bean with that key gets a view.
                    for (int j = 0; j < filterList.size(); j++) {
                        FilterBean filter = filterList.get(j);
                        if (filter.getKey().equals(jsonObject.getString("key"))) {
                            checkedItems[j] = true;
                            FilterOptionView optionData = new FilterOptionView(QueryCreateAndEditActivity.this);
                            optionData.setView(this, filter, jsonObject);
                            addQueryOptionView(optionData);
                        }
                    }
                }

            }

            // With no saved sort entry a default sort view is still built, so createQuery always
            // has a sort view to read.
            if (sortOptionView == null) {
                setSortView(sortFilterBean);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds to the layout and the list together so what is shown and what is saved stay in step.
     */
    private void addQueryOptionView(FilterOptionView optionView) {
        mLayoutAllOptions.addView(optionView);
        optionViews.add(optionView);
    }


    /**
     * Serialises in a fixed order of columns, group, filters, then sort, skipping any view whose
     * getQuery returns null; it reads the column, group and sort views that are created only after
     * parsing.
     */
    private String createQuery() {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = columnOptionView.getQuery();
        if (jsonObject != null) {
            jsonArray.put(jsonObject);
        }
        jsonObject = groupOptionView.getQuery();
        if (jsonObject != null) {
            jsonArray.put(jsonObject);
        }
        for (int i = 0; i < optionViews.size(); i++) {
            jsonObject = optionViews.get(i).getQuery();
            if (jsonObject != null) {
                jsonArray.put(jsonObject);
            }
        }
        jsonObject = sortOptionView.getQuery();
        if (jsonObject != null) {
            jsonArray.put(jsonObject);
        }
        return jsonArray.toString();
    }


}
