/*
 * Shows the saved queries for one site and project, both taken from the launching intent, in a
 * QueryListFragment, and finishes at once with a toast when the site name is absent or unknown.
 * The create button starts QueryCreateAndEditActivity for a result, and an OK result from that
 * request or from the fragment's edit request makes the fragment reload its list. The reset button
 * clears the project's stored query flag and returns RESULT_OK, as does selectedQuery.
 */
package com.teltavel.redmine.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Toast;

import com.teltavel.redmine.R;
import com.teltavel.redmine.core.beans.Site;
import com.teltavel.redmine.fragments.QueryListFragment;
import com.teltavel.redmine.utils.PreferenceUtil;
import com.teltavel.redmine.utils.SplunkMintManager;
import com.teltavel.redmine.views.CustomTextView;

/**
 * Lets the user choose a saved query for a project, create a new one, or reset to all issues.
 */
public class QueryChoiceListActivity extends FragmentActivity {

    private QueryListFragment queryFragment;
    private CustomTextView btnCreateQuery;
    /**
     * Request code for the create screen; onActivityResult treats it the same as the fragment's
     * edit request code.
     */
    private static final int CREATE_QUERY = 4000;

    private Site site = null;
    private int projectId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_list);
        // Falls back to -1 when the caller passes no project id, and that value is still forwarded
        // to the fragment and the create screen.
        projectId = getIntent().getIntExtra("projectId", -1);
        if (getIntent().hasExtra("siteName")) {
            site = Site.findSite(getApplicationContext(), getIntent().getStringExtra("siteName"));
        }

        // finish() does not leave onCreate, so all view setup is kept in the else branch and never
        // runs without a site.
        if (site == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.label_none), Toast.LENGTH_LONG).show();
            finish();
        } else {
            btnCreateQuery = (CustomTextView) findViewById(R.id.btn_create_query);
            btnCreateQuery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent queryCreateIntent = new Intent(QueryChoiceListActivity.this, QueryCreateAndEditActivity.class);
                    queryCreateIntent.putExtra("siteName", site.getName());
                    queryCreateIntent.putExtra("projectId", projectId);
                    startActivityForResult(queryCreateIntent, CREATE_QUERY);
                }
            });
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // The fragment is built from the site name and project id rather than the Site object
            // itself.
            queryFragment = QueryListFragment.getInstance(this, site.getName(), projectId);

            fragmentTransaction.replace(R.id.container_query_fragment, queryFragment)
                    .commit();
            // Runs the replace now rather than later, so the fragment is attached before onCreate
            // returns and queryFragment is live when results arrive.
            fragmentManager.executePendingTransactions();

            CustomTextView btnEditFilterConditions = (CustomTextView) findViewById(R.id.btn_init);
            btnEditFilterConditions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The static preference helper is given a context before the per-project flag
                    // is written through it.
                    PreferenceUtil.setContext(QueryChoiceListActivity.this);
                    // Writing false for this project id resets it away from a saved query before
                    // the caller is told RESULT_OK.
                    PreferenceUtil.setIsQueryInAllIssue(projectId, false);
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }
    }

    /**
     * Returns RESULT_OK and closes this screen, so the caller is notified in the same way as a
     * reset.
     */
    public void selectedQuery() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results from the create or edit request reload the list; cancelled results or
        // other request codes leave it unchanged.
        if ((requestCode == CREATE_QUERY || requestCode == QueryListFragment.EDIT_QUERY) && resultCode == RESULT_OK) {
            SplunkMintManager.getInstance(this).sendEvent("load_query_list");
            queryFragment.reloadList();
        }
    }
}
