/*
 * Main screen for a site: a tabbed ViewPager of the site's pages with a side drawer, an issue
 * search box and a date picker for work history. onCreate resolves the site; only when the site is
 * logged in does it build the pager, one action-bar tab per page, and the drawer toggle. Tab taps
 * and page swipes drive each other, and both call showPlusItem to decide which menu items are
 * visible. A receiver registered in onCreate recreates the activity on a refresh broadcast, and
 * onResume counts visits toward a one-time review prompt.
 */
package com.teltavel.redmine.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.DatePicker;
import android.widget.SearchView;
import android.widget.Toast;

import com.teltavel.redmine.R;
import com.teltavel.redmine.bases.BaseActivity;
import com.teltavel.redmine.controllers.ProjectViewPagerAdapter;
import com.teltavel.redmine.core.beans.Site;
import com.teltavel.redmine.services.RedmineService;
import com.teltavel.redmine.utils.DateUtil;
import com.teltavel.redmine.utils.PreferenceUtil;
import com.teltavel.redmine.utils.SplunkMintManager;
import com.teltavel.redmine.views.CustomDrawerLayout;
import com.teltavel.redmine.views.CustomDrawerToggle;
import com.teltavel.redmine.views.MenuView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ProjectListActivity extends BaseActivity {

    /**
     * Null only when lookup fails; onDestroy uses this to decide whether the receiver was
     * registered.
     */
    private Site site;

    /**
     * Set only for a logged-in site, so code that touches the pager or the adapter checks for null
     * or runs only in that case.
     */
    private ViewPager viewPager;
    private ProjectViewPagerAdapter adapter;
    private ActionBarDrawerToggle drawerToggle;

    private CustomDrawerLayout drawerLayout;
    private Menu menu;

    /**
     * Reset to now each time the calendar item is chosen, then overwritten with the picked date.
     */
    private Calendar selectedCalendar;

    /**
     * Any "mintRedmine.project.refresh" broadcast rebuilds the whole activity through recreate,
     * which runs onCreate again.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            recreate();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SplunkMintManager.getInstance(this).sendEvent("load_project_list");

        site = getSite();

        if (site == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.label_none), Toast.LENGTH_LONG).show();
            finish();
        } else {
            putContentView(R.layout.activity_project_list);
            putTitle(site.getName());

            if (site.isLogged()) {
                // viewPager is null when the site is not logged in, so onCreateOptionsMenu skips
                // showPlusItem in that case.
                adapter = new ProjectViewPagerAdapter(this, getSupportFragmentManager(), site);
                viewPager = (ViewPager) findViewById(R.id.viewpager);
                viewPager.setAdapter(adapter);
                viewPager.setOnPageChangeListener(onPageChangeListener);
                // Keeps up to four pages on each side of the current one alive, so switching tabs
                // does not reload them.
                viewPager.setOffscreenPageLimit(4);

                getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
                // One tab per adapter page, in the same order, so a tab position equals a page
                // index.
                for (int i = 0; i < adapter.getCount(); i++) {
                    getActionBar().addTab(getActionBar().newTab().setText(adapter.getPageTitle(i)).setTabListener(tabListener));
                }
                setProjectTabSelect();
                drawerLayout = (CustomDrawerLayout) findViewById(R.id.drawer_layout);
                drawerToggle = new CustomDrawerToggle(
                        this,
                        drawerLayout,
                        R.drawable.ic_drawer,
                        R.string.app_name,
                        R.string.app_name);
                drawerLayout.setDrawerListener(drawerToggle);

                MenuView menuView = (MenuView) findViewById(R.id.menu_view);
                menuView.setContext(this, site.getName());
            }

            // Registered whether or not the site is logged in; onDestroy unregisters it whenever
            // site is non-null.
            IntentFilter filter = new IntentFilter("mintRedmine.project.refresh");
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Counts resumes up to 4. Counts 0, 1 and 2 are incremented silently. At 3 the review dialog
     * is shown and the count becomes 4, which fails the < 4 test, so later resumes do nothing.
     * Errors are only printed.
     */
    private void checkPageViewCount() {
        try {
            if (PreferenceUtil.getInstance(this).getMainPageCount() < 4) {
                if (PreferenceUtil.getInstance(this).getMainPageCount() == 3) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle(R.string.term_pause);
                    alert.setMessage(R.string.msg_review);
                    alert.setPositiveButton(R.string.term_go_google_play, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=com.teltavel.redmine"));
                            startActivity(intent);
                        }
                    });
                    alert.setNegativeButton(getString(android.R.string.no), null);
                    alert.show();
                    PreferenceUtil.getInstance(this).setMainPageCount(PreferenceUtil.getInstance(this).getMainPageCount() + 1);
                } else {
                    PreferenceUtil.getInstance(this).setMainPageCount(PreferenceUtil.getInstance(this).getMainPageCount() + 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        checkPageViewCount();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Registered in onCreate only when a site was found.
        if (site != null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * Opens on the page whose title equals the project label, matching by text rather than by a
     * fixed index; if none matches, the pager stays on its first page.
     */
    private void setProjectTabSelect() {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getPageTitle(i).equals(getString(R.string.label_project))) {
                viewPager.setCurrentItem(i);
                break;
            }
        }

    }

    /**
     * The three menus are inflated in order into one menu, and the menu is kept so showPlusItem
     * can toggle items after tab changes.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_issue_list, menu);
        getMenuInflater().inflate(R.menu.action_set_calendar, menu);
        getMenuInflater().inflate(R.menu.action_search_issue, menu);
        SearchView searchview = (SearchView) menu.findItem(R.id.action_search).getActionView();

        searchview.setOnQueryTextListener(IssueSearchListener);
        searchview.setQueryHint(getString(R.string.search_hint));
        this.menu = menu;

        if (viewPager != null) {
            showPlusItem(viewPager.getCurrentItem());
        }
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Starts RedmineService and sends the news-load broadcast once projects have finished loading.
     */
    public void loadProjectFinish() {
        startService(new Intent(this, RedmineService.class));
        sendBroadcast(new Intent("com.teltavel.load.activities.news"));
    }

    /**
     * for drawerToggle
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (drawerToggle != null) drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        if (drawerToggle != null) drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event

        if (drawerToggle == null || !drawerToggle.onOptionsItemSelected(item)) {
            // The drawer toggle gets the event first; only when it does not consume it is the
            // calendar item checked.
            if (item.getItemId() == R.id.menu_set_activity_cal) {
                selectedCalendar = Calendar.getInstance();
                // The date listener is empty; the chosen date is read from the picker inside the
                // positive button's handler.
                final DatePickerDialog pickerDialog = new DatePickerDialog(
                        this,
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                  int dayOfMonth) {


                            }
                        },
                        selectedCalendar.get(Calendar.YEAR),
                        selectedCalendar.get(Calendar.MONTH),
                        selectedCalendar.get(Calendar.DAY_OF_MONTH)
                );
                pickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int year = pickerDialog.getDatePicker().getYear();
                        int monthOfYear = pickerDialog.getDatePicker().getMonth();
                        int dayOfMonth = pickerDialog.getDatePicker().getDayOfMonth();
                        // The picked date is formatted as date only and passed with the site name
                        // to WorkHistoryListActivity.
                        selectedCalendar.set(year, monthOfYear, dayOfMonth);
                        SimpleDateFormat formatter = DateUtil.getSimpleForamtOnlyDate();
                        Intent intent = new Intent(ProjectListActivity.this, WorkHistoryListActivity.class);
                        intent.putExtra("selectedDate", formatter.format(selectedCalendar.getTime()));
                        intent.putExtra("siteName", site.getName());
                        startActivity(intent);
                    }
                });

                pickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                    }
                });
                // The maximum date is the current time, so future dates cannot be picked.
                pickerDialog.getDatePicker().setMaxDate(selectedCalendar.getTimeInMillis());
                pickerDialog.show();

            }
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    /**
     * for ViewPager
     */
    private void showPlusItem(int position) {
        // The create item is always hidden, and the calendar item is shown only on the page titled
        // with the activity label. Nothing changes until the menu exists.
        String tapTitle = adapter.getPageTitle(position).toString();
        if (menu != null) {
            MenuItem createMenuItem = menu.findItem(R.id.menu_issue_create);
            MenuItem setCalendar = menu.findItem(R.id.menu_set_activity_cal);
            createMenuItem.setVisible(false);

            if (getString(R.string.label_activity).equals(tapTitle)) {
                setCalendar.setVisible(true);
            } else {
                setCalendar.setVisible(false);
            }
        }
    }

    private ViewPager.SimpleOnPageChangeListener onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        public void onPageSelected(int position) {
            // Keeps the action-bar tab in step with a swipe and updates the menu for the new page.
            getActionBar().setSelectedNavigationItem(position);
            showPlusItem(position);
        }
    };

    private ActionBar.TabListener tabListener = new ActionBar.TabListener() {

        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // Moves the pager to the tapped tab's position, which is the same as its page index.
            viewPager.setCurrentItem(tab.getPosition());
            showPlusItem(tab.getPosition());
        }
    };

    SearchView.OnQueryTextListener IssueSearchListener = new SearchView.OnQueryTextListener() {

        public boolean onQueryTextSubmit(String query) {
            try {
                // All-digit input opens that issue by id, and other text searches by subject. An
                // empty string also matches, but parseInt then throws, as it does for numbers too
                // large for an int; the catch shows an error toast instead.
                if (query.matches("^[0-9]*$")) {
                    Intent intent = new Intent(getBaseContext(), IssueDetailActivity.class);
                    intent.putExtra("siteName", site.getName());
                    intent.putExtra("issue_id", Integer.parseInt(query));
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getBaseContext(), IssueBySubjectListActivity.class);
                    intent.putExtra("siteName", site.getName());
                    intent.putExtra("subject", query);
                    startActivity(intent);
                }
            } catch (Exception e) {
                Toast.makeText(ProjectListActivity.this, getString(R.string.msg_issue_search_error), Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        public boolean onQueryTextChange(String newText) {
            // Returning false leaves typing to SearchView's default handling; only submission is
            // acted on.
            return false;
        }
    };
}
