/*
 * Shows an attachment from a URL full screen, or saves it when it cannot be shown as an image.
 * onCreate fetches the url extra through Downloader; a decoded bitmap is shown in a zoomable
 * ImageView with a download button, while a null bitmap starts a save to the Downloads folder
 * instead. Saves go through the system DownloadManager from an AsyncTask that stores the queued id
 * in lastedId. A receiver registered between onResume and onPause reports the outcome of that id
 * with a toast. Tapping the image or the background closes the screen.
 */
package com.teltavel.redmine.activities;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.imagezoom.ImageAttacher;
import com.teltavel.redmine.R;
import com.teltavel.redmine.bases.BaseActivity;
import com.teltavel.redmine.utils.Downloader;

public class ImagePopUpActivity extends BaseActivity {
    /**
     * Marks lastedId as holding no queued download yet.
     */
    private static final int EMPTY_VALUE = -1;

    private ImageView imageView;
    private Button btnDownload;
    private String url;
    private ProgressBar progressBar;
    /**
     * Id returned by DownloadManager.enqueue for the latest save; each new save replaces it, so
     * only the latest one is reported.
     */
    private long lastedId = EMPTY_VALUE;
    private DownloadManager downloadManager;

    /**
     * Runs on every download-complete broadcast the system sends, not only for this screen's save,
     * and looks up the stored id to choose the toast.
     */
    private BroadcastReceiver completeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(lastedId);
                Cursor c = downloadManager.query(query);

                // When lastedId matches no download, such as EMPTY_VALUE, the cursor has no row
                // and reading the column throws, which the catch below only logs.
                c.moveToFirst();
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = c.getInt(columnIndex);
                int columnReason = c.getColumnIndex(DownloadManager.COLUMN_REASON);
                int reason = c.getInt(columnReason);

                // A success toast needs both a successful status and a reason of 0; any other pair
                // counts as failed.
                if (status == DownloadManager.STATUS_SUCCESSFUL && reason == 0) {
                    Toast.makeText(context, R.string.term_download_complete, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, R.string.term_download_failed, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Log.e("BroadcastReceiver Error", "Error: " + e.getMessage());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        putContentView(R.layout.activity_image_popup);

        // Without a current site there is no key or login for the requests, so the screen closes
        // after the notice.
        if (getSite() == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.label_none), Toast.LENGTH_LONG).show();
            finish();
        } else {
            url = getIntent().getStringExtra("url");
            progressBar = (ProgressBar) findViewById(R.id.progress_activity);

            RelativeLayout container = (RelativeLayout) findViewById(R.id.container);
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            imageView = (ImageView) findViewById(R.id.image_view);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });


            btnDownload = (Button) findViewById(R.id.btn_download);
            btnDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AsyncTaskForDownloadingImageToFolder().execute(true);
                }
            });

            // The screen's width and height in pixels are passed to the downloader as its last two
            // arguments.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            final Downloader downloader = new Downloader();
            downloader.downloadImageUrl(url, "X-Redmine-API-Key", getSite().getSiteKey(), new Runnable() {
                @Override
                public void run() {
                    // Either way the spinner is hidden; only a decoded bitmap reveals the image
                    // and the download button.
                    if (downloader.getBitmap() == null) {
                        // Not shown as an image: save the file to Downloads instead
                        progressBar.setVisibility(View.GONE);
                        new AsyncTaskForDownloadingImageToFolder().execute(false);
                    } else {
                        progressBar.setVisibility(View.GONE);
                        btnDownload.setVisibility(View.VISIBLE);
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageBitmap(downloader.getBitmap());
                    }
                }
            }, displayMetrics.widthPixels, displayMetrics.heightPixels);

            // Zoom handling is attached at creation, before the bitmap arrives.
            usingSimpleImage(imageView);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // downloadManager is assigned here, so the receiver and the save task rely on onResume
        // having run before they use it.
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        IntentFilter completeFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Paired with the unregister in onPause, so completions while the screen is paused are not
        // reported.
        ImagePopUpActivity.this.registerReceiver(completeReceiver, completeFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(completeReceiver);
    }

    public void usingSimpleImage(ImageView imageView) {
        ImageAttacher mAttacher = new ImageAttacher(imageView);
        // These are static fields, so the 1x to 4x zoom limits apply to every ImageAttacher, and
        // they are set after this attacher is built.
        ImageAttacher.MAX_ZOOM = 4.0f;
        ImageAttacher.MIN_ZOOM = 1f;
        MatrixChangeListener mMaListener = new MatrixChangeListener();
        mAttacher.setOnMatrixChangeListener(mMaListener);
    }

    /**
     * The Boolean argument picks the folder: true saves under Pictures from the download button,
     * false under Downloads when the image could not be decoded. Returns the queued id, or null
     * when building the request fails.
     */
    class AsyncTaskForDownloadingImageToFolder extends AsyncTask<Boolean, Integer, Long> {
        protected Long doInBackground(Boolean... boolValue) {
            DownloadManager.Request downloadRequest = new DownloadManager.Request(Uri.parse(url));
            // Login name and password are joined with a colon and Base64-encoded without line
            // wraps, so the header value stays on one line; this header is used only when the site
            // has no API key.
            String userpass = getSite().getSiteLoginName() + ":" + getSite().getSiteLoginPassword();
            String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);

            if (getSite().getSiteKey() == null) {
                downloadRequest.addRequestHeader("Authorization", basicAuth);
            } else {
                downloadRequest.addRequestHeader("X-Redmine-API-Key", getSite().getSiteKey());
            }

            try {
                // The fileName extra is both the notification title and the file name inside the
                // chosen public folder, and that folder is created if missing.
                downloadRequest.setTitle(getIntent().getStringExtra("fileName"));
                if (!boolValue[0]) {
                    downloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, getIntent().getStringExtra("fileName"));
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
                } else {
                    downloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, getIntent().getStringExtra("fileName"));
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            // enqueue sits outside the try, so a failure here is not turned into a null result.
            return downloadManager.enqueue(downloadRequest);
        }

        protected void onPostExecute(Long result) {
            super.onPostExecute(result);

            // Runs on the main thread; a null result shows the failed toast at once, since there
            // is no id for the receiver to report.
            if (result != null) {
                lastedId = result;
            } else {
                Toast.makeText(ImagePopUpActivity.this, getString(R.string.term_download_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class MatrixChangeListener implements ImageAttacher.OnMatrixChangedListener {
        @Override
        public void onMatrixChanged(RectF rect) {
        }
    }
}
