/*
 * Lets the user write a new wiki page, or change an existing one, for a project on the current
 * site, then sends the text to the server. onCreate picks the mode from the "wikiTitle" extra. An
 * empty title means creation and shows a title field; a present title starts WikiEditAsynTask to
 * fetch the page and fill the text box. The submit button wraps the text in a JSON body and hands
 * it to WikiAsyncTask, which saves it off the UI thread and, on success, returns RESULT_OK and
 * closes the screen. Both tasks call getSite(), so onCreate finishes at once when no site is set.
 */
package com.teltavel.redmine.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teltavel.redmine.R;
import com.teltavel.redmine.bases.BaseActivity;
import com.teltavel.redmine.core.beans.WikiDetail;
import com.teltavel.redmine.helpers.NetworkResult;
import com.teltavel.redmine.utils.SplunkMintManager;

import org.json.JSONObject;

/**
 * The Class WikiCreateAndEditActivity.
 * Wiki Documents Create and Edit Activity
 */
public class WikiCreateAndEditActivity extends BaseActivity {

  /**
   * Heading for the existing page's title; made visible only in edit mode.
   */
  private TextView titleText;

  /**
   * Title input, shown only when creating; its text becomes wikiTitle at submit time.
   */
  private EditText editTitleText;

  private EditText editContents;

  /**
   * Title sent with the save: taken from the intent in edit mode, or read from editTitleText on
   * each submit when creating.
   */
  private String wikiTitle;

  private String contents;

  /**
   * Defaults to -1 when the intent carries no projectId, and that value is passed on to the site
   * call unchanged.
   */
  private int projectId;

  /** The is created. 신규 wiki의 경우 true. */
  private boolean isCreated = false;

  /** The progress bar. */
  private ProgressBar progressBar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    putContentView(R.layout.activity_wiki_create_edit);

    // set site
    if (getSite() == null) {
      Toast.makeText(getApplicationContext(), getString(R.string.label_none),
          Toast.LENGTH_LONG).show();
      finish();
    } else {
      titleText = (TextView) findViewById(R.id.text_wiki_title);
      editTitleText = (EditText) findViewById(R.id.edit_wiki_title);
      editContents = (EditText) findViewById(R.id.edit_wiki_contents);
      progressBar = (ProgressBar) findViewById(R.id.progress_bar);
      progressBar.setVisibility(View.GONE);

      projectId = getIntent().getIntExtra("projectId", -1);
      wikiTitle = getIntent().getStringExtra("wikiTitle");

      // A null extra and an empty one both count as a new page, e.g. wikiTitle "" gives isCreated
      // = true.
      if (TextUtils.isEmpty(wikiTitle)) // 신규 wiki 만들기
        isCreated = true;
      else
        // have a wikiTitle -> update Case!
        isCreated = false;

      if (isCreated) {
        editTitleText.setVisibility(View.VISIBLE);
        putTitle(getString(R.string.button_create));
      } else {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.bringToFront();
        // Reads the extras again rather than the fields, but they hold the same values just stored
        // above.
        new WikiEditAsynTask(getIntent().getIntExtra("projectId", -1),
            getIntent().getStringExtra("wikiTitle")).execute();
      }

      Button wiki_create_edit_btn = (Button) findViewById(R.id.btn_wiki_create_edit);
      wiki_create_edit_btn.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          try {
            // 버튼 클릭시 분석시작
            SplunkMintManager.getInstance(WikiCreateAndEditActivity.this).sendEvent("wiki_create_edit");

            Button btnWikiSubmit = (Button) findViewById(R.id.btn_wiki_create_edit);
            // Stays disabled until WikiAsyncTask's onPostExecute enables it again, so a second tap
            // cannot start a parallel save.
            btnWikiSubmit.setEnabled(false);

            // build the request json from the contents.
            contents = editContents.getText().toString();

            JSONObject json = new JSONObject();
            json.put("text", contents);
            JSONObject rJson = new JSONObject();
            // Request body shape: typing "Hello" gives {"wiki_page":{"text":"Hello"}}.
            rJson.put("wiki_page", json);

            if (isCreated) {
              // Read at submit time so the latest typed title is used; in edit mode the title from
              // the intent is kept.
              wikiTitle = editTitleText.getText().toString();
            }

            progressBar.setVisibility(View.VISIBLE);
            progressBar.bringToFront();

            // create or update the wiki
            new WikiAsyncTask(projectId, wikiTitle).execute(rJson.toString());
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
    }
  }

  /**
   * The Class WikiAsyncTask.
   */
  private class WikiAsyncTask extends AsyncTask<String, Integer, NetworkResult> {

    private int projectId;
    private String wikiTitle;

    public WikiAsyncTask(int projectId, String wikiTitle) {
      this.projectId = projectId;
      this.wikiTitle = wikiTitle;
    }

    @Override
    protected NetworkResult doInBackground(String... target) {

      // target[0] is the JSON string passed to execute; the returned NetworkResult's isSuccess
      // decides what onPostExecute does.
      return getSite().createAndEditWiki(projectId, wikiTitle, target[0]);
    }

    @Override
    protected void onPostExecute(NetworkResult createdWiki) {
      ((Button) findViewById(R.id.btn_wiki_create_edit)).setEnabled(true);

      progressBar.setVisibility(View.GONE);

      // Only a save the server took (201 created, 204 updated) returns RESULT_OK, which the
      // calling screen answers by raising its version count. A failed save keeps the screen open.
      if (createdWiki.isSuccess) {
        setResult(RESULT_OK);
        finish();
      }
    }
  }

  /**
   * The Class WikiEditAsynTask.
   */
  private class WikiEditAsynTask extends AsyncTask<Void, Integer, WikiDetail> {

    /** The project id. */
    private int projectId;

    /** The wiki title. */
    private String wikiTitle;


    public WikiEditAsynTask(int projectId, String wikiTitle) {
      this.projectId = projectId;
      this.wikiTitle = wikiTitle;
    }

    @Override
    protected WikiDetail doInBackground(Void... voids) {
      // Fetches the current page so the editor can be pre-filled; a null return is handled in
      // onPostExecute.
      return getSite().wiki(projectId, wikiTitle);
    }

    @Override
    protected void onPostExecute(WikiDetail wiki) {
      // A page that cannot be fetched (no permission, network error, deleted) is not edited.
      if (wiki == null) {
        Toast.makeText(getApplicationContext(), getString(R.string.notice_file_not_found),
            Toast.LENGTH_SHORT).show();
        finish();
        return;
      }

      progressBar.setVisibility(View.GONE);

      titleText.setVisibility(View.VISIBLE);

      titleText.setText(wiki.getTitle());
      // Fills the editor with the stored text, so the submit sends the whole edited page rather
      // than only the new part.
      editContents.setText(wiki.getTextString());

      putTitle(getString(R.string.label_wiki_edit));

    }
  }



}
