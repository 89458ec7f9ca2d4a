/*
 * Shows one project of the current site as swipeable pages kept in step with action bar tabs, for
 * the project id passed in the intent. onCreate builds the pager only for a logged-in site and
 * starts a disk-cache fetch; each onResume schedules a network fetch seven seconds later, and
 * onPause cancels the pending one. When a fetch finishes, FetchAsyncTask either builds the pager,
 * if it is still missing, or reloads the roadmap and possibly activities and news. The tab
 * listener and the page listener both call showMenuItem, so the options menu changes with the
 * visible page. Screens started for a result report back to onActivityResult, which reloads the
 * matching adapter lists.
 */
package com.teltavel.redmine.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.DatePicker;
import android.widget.SearchView;
import android.widget.Toast;

import com.teltavel.redmine.R;
import com.teltavel.redmine.bases.BaseActivity;
import com.teltavel.redmine.bases.BaseFragment;
import com.teltavel.redmine.controllers.IssueViewPagerAdapter;
import com.teltavel.redmine.core.beans.Site;
import com.teltavel.redmine.utils.DateUtil;
import com.teltavel.redmine.utils.GoogleAnalyticsManager;
import com.teltavel.redmine.utils.SplunkMintManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class IssueActivity extends BaseActivity {
    /**
     * Request codes for startActivityForResult, checked in onActivityResult together with
     * BaseFragment.EDIT_WIKI; EDIT_ISSUE is compared there with the result code, not the request
     * code.
     */
    private static final int CREATE_ISSUE = 2000;
    private static final int EDIT_ISSUE = 2001;
    private static final int CHANGE_QUERY = 2003;
    private static final int CREATE_WIKI = 3000;

    private Site site;
    private IssueViewPagerAdapter viewPagerAdapter;
    private ViewPager viewPager;
    private Menu menu;
    /**
     * -1 means no project was passed; onCreate shows a toast and finishes in that case.
     */
    private int projectId = -1;
    /**
     * Set to the current moment each time the calendar dialog opens; it is also the picker's
     * maximum date and then holds the chosen day.
     */
    private Calendar selectedCalendar;
    /**
     * Holds the radio choice in the wiki history dialog until OK applies it; it is reset from the
     * wiki page each time the dialog opens.
     */
    private int selectedWikiVersion = -1;
    /**
     * Replaced by a new Handler on every reFetchStatus(false); onPause removes fetchRun from the
     * current one.
     */
    private Handler networkFetchHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        putContentView(R.layout.activity_issue);

        if (getIntent().hasExtra("projectId")) {
            projectId = getIntent().getIntExtra("projectId", -1);
        }

        if (projectId == -1) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.label_none), Toast.LENGTH_SHORT).show();
            finish();
        }

        site = getSite();

        if (site == null) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.label_none), Toast.LENGTH_LONG).show();
            finish();
        } else {
            // The title is set only when the site knows the project; otherwise the default title
            // stays.
            if (site.findProject(projectId) != null) {
                putTitle(site.findProject(projectId).getName());
            }
            // Without a login no pager and no cache fetch are started here; the delayed network
            // fetch from onResume builds the pager later if the site is logged in by then.
            if (site.isLogged()) {
                viewPagerAdapter = new IssueViewPagerAdapter(getSupportFragmentManager(), this, site, projectId);
                viewPager = (ViewPager) findViewById(R.id.viewpager);
                viewPager.setOnPageChangeListener(onPageChangeListener);
                // Keeps up to seven pages on each side of the current one alive, so switching tabs
                // does not recreate their fragments.
                viewPager.setOffscreenPageLimit(7);
                viewPager.setAdapter(viewPagerAdapter);
                actionbarSetting();
                // true selects the immediate disk-cache fetch; its onPostExecute finds the adapter
                // already built and takes the reload branch.
                reFetchStatus(true);
            }
        }
    }

    /**
     * Adds one tab per adapter page, with the adapter's page titles, then opens the all-issues
     * page if there is one.
     */
    private void actionbarSetting() {
        getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        for (int i = 0; i < viewPagerAdapter.getNames().size(); i++) {
            ActionBar.Tab tab = getActionBar().newTab()
                    .setText(viewPagerAdapter.getPageTitle(i))
                    .setTabListener(tabListener);
            getActionBar().addTab(tab);
        }

        if (viewPagerAdapter.getNames().contains(getString(R.string.label_issues_visibility_all))) {
            for (int i = 0; i < viewPagerAdapter.getNames().size(); i++) {
                if (viewPagerAdapter.getNames().get(i).equals(getString(R.string.label_issues_visibility_all))) {
                    final int position = i;
                    // The pager moves at once, but the tab selection is posted one second later;
                    // selecting the tab also runs tabListener, which sets the pager again and
                    // updates the menu.
                    viewPager.setCurrentItem(position);
                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getActionBar().setSelectedNavigationItem(position);
                        }
                    }, 1000);
                    break;
                }
            }
        }
    }

    /**
     * Does nothing until the adapter exists, for example before login.
     */
    public synchronized void loadActivitiesAndNews() {
        if (viewPagerAdapter != null) {
            viewPagerAdapter.loadActivitiesAndNews();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume schedules a network refresh seven seconds later; onPause cancels it if it
        // has not run yet.
        reFetchStatus(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsManager.startMonitoring(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalyticsManager.stopMonitoring(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only removes a fetch that has not yet started; a FetchAsyncTask already executing still
        // runs to completion.
        networkFetchHandler.removeCallbacks(fetchRun);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the wiki tab, back returns to the first wiki page while more than one entry is loaded
        // and finishes otherwise; other tabs get the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                if ((getActionBar().getTabAt(viewPager.getCurrentItem()).getText())
                        .equals(getString(R.string.label_wiki))) {
                    if (viewPagerAdapter.getWikiPage().wikiDatas.size() > 1) {
                        viewPagerAdapter.getWikiPage().loadFirstPage();
                        return true;
                    } else {
                        finish();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Posted by reFetchStatus(false); true makes the task fetch from the network.
     */
    Runnable fetchRun = new Runnable() {
        @Override
        public void run() {
            new FetchAsyncTask().execute(true);
        }
    };

    /**
     * The Boolean argument picks the source: true calls fetchAllProjectInfo, false checks the disk
     * cache first. The result just echoes that mode and is not read in onPostExecute.
     */
    private class FetchAsyncTask extends AsyncTask<Boolean, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Boolean... networkMode) {
            if (networkMode[0]) {
                site.fetchAllProjectInfo(projectId);
            } else {
                site.checkDiskCacheAndFetchProjectInfos(projectId);
            }
            return networkMode[0];
        }

        @Override
        protected void onPostExecute(Boolean networkMode) {
            try {
                // Builds the pager the same way as onCreate when none exists yet and the site is
                // now logged in; the cache fetch it starts then takes the else branch.
                if (viewPagerAdapter == null) {
                    if (site.isLogged()) {
                        viewPagerAdapter = new IssueViewPagerAdapter(getSupportFragmentManager(), IssueActivity.this, site, projectId);
                        viewPager = (ViewPager) findViewById(R.id.viewpager);
                        viewPager.setOnPageChangeListener(onPageChangeListener);
                        viewPager.setOffscreenPageLimit(7);
                        viewPager.setAdapter(viewPagerAdapter);
                        actionbarSetting();
                        reFetchStatus(true);
                    }

                } else {
                    // With the pager already built, the roadmap is reloaded, and activities and
                    // news are loaded only when the adapter reports that not all issues exist.
                    viewPagerAdapter.reloadRoadMap();
                    if (!viewPagerAdapter.checkAllIssueExisted()) {
                        loadActivitiesAndNews();
                    }
                }
            } catch (Exception e) {
                // Failures are only printed, so a failed refresh leaves the pages as they were.
                e.printStackTrace();
            }
        }
    }

    SearchView.OnQueryTextListener IssueSearchListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            try {
                setProgressBarIndeterminateVisibility(true);
                // Digits only means an issue id and opens that issue; anything else searches by
                // subject in this project. The pattern also accepts an empty string or an
                // over-long number, where parseInt throws and the catch shows the error toast.
                if (s.matches("^[0-9]*$")) {
                    Intent i = new Intent(getBaseContext(), IssueDetailActivity.class);
                    i.putExtra("siteName", site.getName());
                    i.putExtra("issue_id", Integer.parseInt(s));
                    startActivity(i);
                    setProgressBarIndeterminateVisibility(false);
                } else {
                    Intent i = new Intent(getBaseContext(), IssueBySubjectListActivity.class);
                    i.putExtra("siteName", site.getName());
                    i.putExtra("projectId", projectId);
                    i.putExtra("subject", s);
                    startActivity(i);
                }
                SplunkMintManager.getInstance(IssueActivity.this).sendEvent("load_issue_by_search");
            } catch (Exception e) {
                Toast.makeText(IssueActivity.this,
                        getString(R.string.msg_issue_search_error),
                        Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            // false leaves the text change to the SearchView's default handling.
            return false;
        }
    };

    /**
     * false schedules a network fetch after 7000 ms on a fresh Handler; true runs a disk-cache
     * fetch immediately.
     */
    private void reFetchStatus(boolean isFirst) {
        if (!isFirst) {
            networkFetchHandler = new Handler();
            networkFetchHandler.postDelayed(fetchRun, 7000L);
        } else {
            new FetchAsyncTask().execute(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The create item is only inflated with the add_issues permission. showMenuItem sets the
        // other items' visibility with or without it.
        if (site.isHasPermission(projectId, "add_issues")) {
            getMenuInflater().inflate(R.menu.action_issue_list, menu);
        }
        // The calendar, sort, search and wiki items are inflated on every call, so showMenuItem
        // can rely on them.
        getMenuInflater().inflate(R.menu.action_set_calendar, menu);
        getMenuInflater().inflate(R.menu.action_sort_menu, menu);
        getMenuInflater().inflate(R.menu.action_search_issue, menu);
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        search.setOnQueryTextListener(IssueSearchListener);
        search.setQueryHint(getString(R.string.search_hint));

        getMenuInflater().inflate(R.menu.action_wiki_menu, menu);

        // Kept for showMenuItem, which does nothing while this is still null.
        this.menu = menu;
        // viewPager is null until the pager is built, so no tab state is applied before then.
        if (viewPager != null) {
            showMenuItem(viewPager.getCurrentItem());
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The one create item serves both tabs: on the wiki tab it creates a wiki page, elsewhere
        // an issue. Until the pager is built there is no tab, and the tap does nothing.
        if (item.getItemId() == R.id.menu_issue_create && viewPager != null) {
            if ((getActionBar().getTabAt(viewPager.getCurrentItem()).getText())
                    .equals(getString(R.string.label_wiki))) {
                Intent intent = new Intent(this, WikiCreateAndEditActivity.class);
                intent.putExtra("siteName", site.getName());
                intent.putExtra("projectId", projectId);
                startActivityForResult(intent, CREATE_WIKI);
            } else {
                Intent intent = new Intent(this, IssueCreateActivity.class);
                intent.putExtra("projectId", projectId);
                intent.putExtra("siteName", site.getName());
                startActivityForResult(intent, CREATE_ISSUE);
            }
            return true;
        } else if (item.getItemId() == R.id.menu_set_activity_cal) {
            // Today's date is both the picker's starting day and its maximum.
            selectedCalendar = Calendar.getInstance();
            // The date is read from the picker when OK is pressed, so this callback is left empty.
            final DatePickerDialog pickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {

                }
            }, selectedCalendar.get(Calendar.YEAR), selectedCalendar.get(Calendar.MONTH), selectedCalendar.get(Calendar.DAY_OF_MONTH));

            pickerDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    int year = pickerDialog.getDatePicker().getYear();
                    int month = pickerDialog.getDatePicker().getMonth();
                    int day = pickerDialog.getDatePicker().getDayOfMonth();

                    // DatePicker months and Calendar months are both zero-based, so the month
                    // index is passed through unchanged; for example, 0 stays January.
                    selectedCalendar.set(year, month, day);
                    // The chosen day is sent as text in DateUtil's date-only format for the work
                    // history list.
                    SimpleDateFormat sdf = DateUtil.getSimpleForamtOnlyDate();
                    Intent intent = new Intent(IssueActivity.this, WorkHistoryListActivity.class);
                    intent.putExtra("projectId", projectId);
                    intent.putExtra("selectedDate", sdf.format(selectedCalendar.getTime()));
                    intent.putExtra("siteName", site.getName());
                    startActivity(intent);

                }
            });
            pickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getString(R.string.button_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {

                        }
                    });
            // Days after today cannot be chosen.
            pickerDialog.getDatePicker().setMaxDate(selectedCalendar.getTimeInMillis());
            pickerDialog.show();
        } else if (item.getItemId() == R.id.menu_wiki_edit) {
            // The wiki edit item is ignored until the pager and its wiki page exist.
            if (viewPagerAdapter != null) {
                if (viewPagerAdapter.getWikiPage() != null) {
                    viewPagerAdapter.getWikiPage().showWikiEditActivity();
                }
            }
        } else if (item.getItemId() == R.id.menu_wiki_version && viewPagerAdapter != null) {
            showWikiVersionsDialog();
        } else if (item.getItemId() == R.id.menu_sort_list) {
            Intent intent = new Intent(this, QueryChoiceListActivity.class);
            intent.putExtra("projectId", projectId);
            intent.putExtra("siteName", site.getName());
            startActivityForResult(intent, CHANGE_QUERY);
        }

        // The base class result is returned for every item, including those handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lists the wiki page's versions with its current one preselected; OK shows the selected
     * version and Cancel keeps the current one. When there are no versions, only a no-data toast
     * appears.
     */
    private final void showWikiVersionsDialog() {
        String[] versions = viewPagerAdapter.getWikiPage().getWikiVersions();
        if (versions != null) {
            selectedWikiVersion = viewPagerAdapter.getWikiPage().getSelectedWikiVersionPosition();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.label_history));
            // Taps only record the position; nothing changes until OK.
            builder.setSingleChoiceItems(versions, selectedWikiVersion,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            selectedWikiVersion = which;
                        }
                    }
            );
            builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    viewPagerAdapter.getWikiPage().showSelectedWikiVersion(selectedWikiVersion);
                }
            });

            builder.setNegativeButton(getString(android.R.string.cancel), null);
            builder.create().show();
        } else {
            Toast.makeText(getApplicationContext(), R.string.label_no_data, Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a wiki page is created or edited successfully, the wiki page is reloaded.
        if ((requestCode == BaseFragment.EDIT_WIKI || requestCode == CREATE_WIKI) && resultCode == RESULT_OK) {
            viewPagerAdapter.reloadWikiPage();

        } else if (requestCode == CREATE_ISSUE && resultCode == RESULT_OK) {
            viewPagerAdapter.reloadIssueList();
        } else if (resultCode == EDIT_ISSUE) {
            viewPagerAdapter.refreshIssueList();
            viewPagerAdapter.reloadWatchIssueList();
        } else if (requestCode == CHANGE_QUERY && resultCode == RESULT_OK) {
            // A successful query choice only refreshes the issue list under the new query.
            viewPagerAdapter.refreshIssueList();
        }
    }

    /**
     * Tab selection moves the pager to the same position and updates the menu; unselect and
     * reselect need no action.
     */
    private ActionBar.TabListener tabListener = new ActionBar.TabListener() {
        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
            viewPager.setCurrentItem(tab.getPosition());
            showMenuItem(tab.getPosition());
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        }
    };

    /**
     * The page change listener is the counterpart of tabListener: swiping selects the matching tab
     * and updates the menu.
     */
    private ViewPager.SimpleOnPageChangeListener onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            getActionBar().setSelectedNavigationItem(position);
            showMenuItem(position);
        }
    };

    /**
     * Sets menu visibility from the page title. The create item is hidden on the watched-issues,
     * activity, roadmap and news pages and shown elsewhere, the calendar only on activity, sort
     * only on all issues, and wiki edit and history only on wiki. For example, on the wiki page
     * create, edit and history are visible while calendar and sort are hidden.
     */
    private void showMenuItem(int position) {
        String tapTitle = viewPagerAdapter.getPageTitle(position).toString();
        if (menu != null && !TextUtils.isEmpty(tapTitle)) {
            MenuItem contentItem = menu.findItem(R.id.menu_issue_create);
            MenuItem activityItem = menu.findItem(R.id.menu_set_activity_cal);
            MenuItem wikiEditItem = menu.findItem(R.id.menu_wiki_edit);
            MenuItem wikiHistoryItem = menu.findItem(R.id.menu_wiki_version);
            MenuItem sortListItem = menu.findItem(R.id.menu_sort_list);
            // Visibility is changed only when all four items are present in the menu.
            if (activityItem != null && wikiEditItem != null
                    && wikiHistoryItem != null && sortListItem != null) {
                if (contentItem == null) {
                    // Without add_issues the create item is not inflated.
                } else if (getString(R.string.label_watched_issues).equals(tapTitle)
                        || getString(R.string.label_activity).equals(tapTitle)
                        || getString(R.string.label_roadmap).equals(tapTitle)
                        || getString(R.string.project_module_news).equals(tapTitle)) {
                    contentItem.setVisible(false);
                } else {
                    contentItem.setVisible(true);
                }

                if (getString(R.string.label_activity).equals(tapTitle)) {
                    activityItem.setVisible(true);
                } else {
                    activityItem.setVisible(false);
                }

                if (getString(R.string.label_issues_visibility_all).equals(tapTitle)) {
                    sortListItem.setVisible(true);
                } else {
                    sortListItem.setVisible(false);
                }

                if (getString(R.string.label_wiki).equals(tapTitle)) {
                    wikiEditItem.setVisible(true);
                    wikiHistoryItem.setVisible(true);
                } else {
                    wikiEditItem.setVisible(false);
                    wikiHistoryItem.setVisible(false);
                }
            }
        }
    }
}
