/*
 * Shows one wiki page of a project, lets the user step through its saved versions, and opens the
 * editor for it. The project id and title come either from a link's query parameters or from
 * intent extras; a link lacking either is handed to the browser and this screen closes. Loading
 * waits for onCreateOptionsMenu, because the version spinner lives in the action bar and
 * WikiDetalAsyncTask's result fills it through setSpinner. Choosing spinner entry n fetches
 * version n with WikiVersionAsyncTask. A successful edit returns through onActivityResult, which
 * raises the version count and passes RESULT_OK back to this screen's caller.
 */
package com.teltavel.redmine.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.teltavel.redmine.R;
import com.teltavel.redmine.bases.BaseActivity;
import com.teltavel.redmine.core.beans.WikiDetail;
import com.teltavel.redmine.views.TextileTextView;

import java.util.ArrayList;

/**
 * The Class WikiDetailActivity.
 */
public class WikiDetailActivity extends BaseActivity {

  /** The wiki title. */
  private String wikiTitle;

  /** The project id. */
  private String projectId;

  /**
   * Request code that onActivityResult matches to recognise the editor's result.
   */
  private static final int EDIT_WIKI = 3000;

  /** The wiki. */
  private WikiDetail wiki = null;

  /**
   * Highest known version number of the page, -1 until the first fetch succeeds; setSpinner builds
   * one entry per version from 1 up to this.
   */
  private int wikiVersion = -1;

  /**
   * Action view of the dropdown menu item, so it stays null until onCreateOptionsMenu has run.
   */
  private Spinner versionSpinner;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    putContentView(R.layout.activity_wiki_detail);

    // set site
    if (getSite() == null) {
      Toast.makeText(getApplicationContext(), getString(R.string.label_none),
          Toast.LENGTH_LONG).show();
      finish();
    } else {

      ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_wiki);
      progressBar.setVisibility(View.VISIBLE);

      // projectId와 wikiTitle query가 들어 있음.
      if (getIntent().getData() != null) {
        wikiTitle = getIntent().getData().getQueryParameter("wikiTitle");
        projectId = getIntent().getData().getQueryParameter("projectId");
        // A link missing either parameter cannot be loaded here, so it is opened in the browser
        // package instead and this screen closes.
        if (TextUtils.isEmpty(projectId) || TextUtils.isEmpty(wikiTitle)) {
          Intent browserIntent =
              new Intent(Intent.ACTION_VIEW, getIntent().getData());
          browserIntent.setPackage("com.android.browser");
          startActivity(browserIntent);
          finish();
        }
      } else {
        wikiTitle = getIntent().getStringExtra("wikiTitle");
        // Kept as a string so both sources share one field; a missing extra becomes "-1", which is
        // non-empty and so still lets the page fetch start.
        projectId =
            Integer.toString(getIntent().getIntExtra("projectId", -1));
      }

    }

  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {
    case R.id.menu_issue_edit:
      Intent intent = new Intent(WikiDetailActivity.this, WikiCreateAndEditActivity.class);
      intent.putExtra("wikiTitle", wikiTitle);
      // parseInt undoes the string form, because the editor reads projectId as an int extra.
      intent.putExtra("projectId", Integer.parseInt(projectId));
      intent.putExtra("siteName", getSite().getName());
      // The outcome arrives in onActivityResult under EDIT_WIKI.
      startActivityForResult(intent, EDIT_WIKI);
      break;
    }

    return super.onOptionsItemSelected(item);
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.action_wiki_detail, menu);

    MenuItem spinnerItem = menu.findItem(R.id.menu_wiki_dropdown);
    // setSpinner needs this view, which is why the page fetch starts here rather than in onCreate,
    // and only when both projectId and wikiTitle are non-empty.
    versionSpinner = (Spinner) spinnerItem.getActionView();

    // have a project id and wiki title
    if (!TextUtils.isEmpty(projectId) && !TextUtils.isEmpty(wikiTitle))
      new WikiDetalAsyncTask().execute();

    return true;
  }

  /**
   * Set Spinner.
   */
  private void setSpinner() {

    ArrayList<String> itemList = new ArrayList<String>();

    // Entries are labelled 1 to wikiVersion, e.g. wikiVersion 3 gives three entries at positions 0
    // to 2; a wikiVersion below 1 gives an empty list.
    for (int i = 1; i <= wikiVersion; i++) {
      itemList.add(getString(R.string.label_history) + " : " + i);
    }
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(
        WikiDetailActivity.this, R.layout.list_item_wiki_version, android.R.id.text1, itemList);
    versionSpinner.setAdapter(adapter);
    versionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
          int position, long id) {
            // Spinner positions start at 0 while version numbers start at 1, so position 2 asks
            // for version 3.
            new WikiVersionAsyncTask().execute(position + 1);
          }

      @Override
      public void onNothingSelected(AdapterView<?> parentView) {}
    });

    // Selects the newest entry, e.g. wikiVersion 3 selects position 2.
    versionSpinner.setSelection(wikiVersion -1);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == EDIT_WIKI && resultCode == RESULT_OK) {
      // A successful save adds one version on the server, so the count is raised locally and the
      // spinner rebuilt with the new entry selected.
      wikiVersion++;
      setSpinner();
      // Passes the change on so the caller of this screen also learns that the wiki changed.
      setResult(RESULT_OK);  
    }
  }

  /**
   * The Class WikiDetalAsyncTask.
   */
  private class WikiDetalAsyncTask extends AsyncTask<Void, Integer, WikiDetail> {

    @Override
    protected WikiDetail doInBackground(Void... params) {
      // Fetches the latest version; onPostExecute treats null as no permission or a missing page
      // and closes the screen.
      return getSite().wiki(Integer.parseInt(projectId), wikiTitle);
    }

    @Override
    protected void onPostExecute(WikiDetail wiki) {
      // wiki null 체크 (권한이 없거나 없는 wiki인 경우)
      if (wiki != null) {

        WikiDetailActivity.this.wiki = wiki;
        // Seeds the version count that setSpinner uses to build its entries.
        wikiVersion = WikiDetailActivity.this.wiki.getVersion();
        
        putTitle(WikiDetailActivity.this.wiki.getTitle());
        
        ((TextileTextView) findViewById(R.id.text_wiki_content))
            .setInfoData(getSite(), Integer.parseInt(projectId));

        ((TextileTextView) findViewById(R.id.text_wiki_content)).setMarkDownText(
             WikiDetailActivity.this.wiki.getTextString(), null);
        
        ((TextileTextView) findViewById(R.id.text_wiki_content)).setWikiTextMode();

        ((ProgressBar) findViewById(R.id.progress_wiki)).setVisibility(View.GONE);

        // Called only after wikiVersion is set from the fetched page, so the entries match its
        // versions.
        setSpinner();
      } else {
        // not found wiki
        finish();
        Toast.makeText(WikiDetailActivity.this,
            getString(R.string.notice_file_not_found), Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Loads the one version given as the single execute argument and shows its text in place of the
   * current one, leaving the spinner as it is.
   */
  private class WikiVersionAsyncTask extends AsyncTask<Integer, Integer, WikiDetail> {

    @Override
    protected WikiDetail doInBackground(Integer... params) {
      // params[0] is the 1-based version number chosen in the spinner.
      return getSite().wiki(Integer.parseInt(projectId), wikiTitle, params[0]);
    }
    
    @Override
    protected void onPostExecute(WikiDetail wiki) {
      // A version that cannot be fetched (no permission, network error, missing version) keeps
      // the page shown.
      if (wiki == null) {
        Toast.makeText(WikiDetailActivity.this,
            getString(R.string.notice_file_not_found), Toast.LENGTH_SHORT).show();
        return;
      }

      // keep the highest known version
      WikiDetailActivity.this.wiki = wiki;
      if(wikiVersion < WikiDetailActivity.this.wiki.getVersion())
        wikiVersion = WikiDetailActivity.this.wiki.getVersion();
      
      setTitle(WikiDetailActivity.this.wiki.getTitle());
      
      ((TextileTextView) findViewById(R.id.text_wiki_content)).setInfoData(getSite(), Integer.parseInt(projectId));

      ((TextileTextView) findViewById(R.id.text_wiki_content)).setMarkDownText(WikiDetailActivity.this.wiki.getTextString(), null);

      ((ProgressBar) findViewById(R.id.progress_wiki)).setVisibility(View.GONE);
      
    }

  }
}
