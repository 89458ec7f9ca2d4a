/*
 * Fetches the issue-query options for one project (group-by choices, columns and filters) from the
 * site and hands them to a listener. getQueryCondition first reports any cached copy. A background
 * task then resolves the query page address using session cookies and loads it here. WebClient
 * logs in through the page form when redirected to the login page; otherwise it runs a script that
 * prints the relevant markup to the console behind a marker prefix. WebSearchConditionClient
 * catches that message, caches it per project and, unless a cached copy was already reported,
 * parses it for the listener.
 */
package com.teltavel.redmine.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teltavel.redmine.core.beans.Site;
import com.teltavel.redmine.listeners.OnQueryConditionRequestListener;
import com.teltavel.redmine.utils.UsingSessionCookieUtil;
import com.teltavel.redmine.utils.XMLUtil;

import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class GetQueryConditionWebView extends WebView {
    private static final String HTMLBODY = "HTMLBODY";
    private Site mSite;
    private int projectId;
    private OnQueryConditionRequestListener onQueryConditionRequestListener;
    /**
     * Set when cached markup was already reported, so the fresh result only refreshes the cache
     * and the listener is called once.
     */
    private boolean isOnlyCache = false;
    /**
     * True once the credentials were submitted; a login page after that means they were refused.
     */
    private boolean isLoginSubmitted = false;

    public GetQueryConditionWebView(Context context) {
        super(context);
    }

    public GetQueryConditionWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GetQueryConditionWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must be called before anything loads, since both clients and the task read mSite and
     * projectId set here.
     */
    public void getQueryCondition(Site site, int projectid, OnQueryConditionRequestListener onQueryConditionRequestListener) {
        this.mSite = site;
        this.projectId = projectid;
        this.onQueryConditionRequestListener = onQueryConditionRequestListener;
        this.getSettings().setJavaScriptEnabled(true); // 有効にする
        this.getSettings().setSavePassword(false);
        this.setWebViewClient(new WebClient());
        this.setWebChromeClient(new WebSearchConditionClient());

        // The cache key is per project, and the console handler writes fresh markup under the same
        // key.
        String html = mSite.getFileContent("query_info_" + projectid);
        if (TextUtils.isEmpty(html)) {
            new GetSearchQueryString().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,mSite.getSiteUrl() + "/projects/" + projectId + "/issues?set_filter=1");
        } else {
            isOnlyCache = true;
            onQueryConditionRequestListener.onParserComplete(XMLUtil.parseSearchCondition(html));
            new GetSearchQueryString().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,mSite.getSiteUrl() + "/projects/" + projectId + "/issues?set_filter=1");
        }

    }

    private class GetSearchQueryString extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... args) {
            // Fetches the issues page with the site's session cookie and extracts the query page
            // path, which onPostExecute appends to the site URL.
            return XMLUtil.parseSearchQueryUrl(projectId, UsingSessionCookieUtil.getInstance(getContext(), mSite).getHtmlForm(args[0]).response);
        }

        @Override
        protected void onPostExecute(String result) {
            GetQueryConditionWebView.this.loadUrl(mSite.getSiteUrl() + result);
        }
    }

    private class WebClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // Credentials are quoted as JSON strings, so quotes or backslashes in them stay inside
            // the script string literals.
            if (url != null && url.startsWith(mSite.getSiteUrl() + "/login")) {
                if (isLoginSubmitted) {
                    return;
                }
                isLoginSubmitted = true;
                String username = mSite.getSiteLoginName();
                String password = mSite.getSiteLoginPassword();
                view.loadUrl("javascript: {"
                        + "document.getElementById('username').value = " + JSONObject.quote(username) + ";" +
                        "document.getElementById('password').value = " + JSONObject.quote(password) + ";" +
                        "var frms = document.getElementsByName('login');" +
                        "frms[0].click(); " +
                        "};");
            } else {
                // Each fragment is wrapped in select or filter tags so
                // XMLUtil.parseSearchCondition receives one combined document; the marker prefix
                // lets the console handler tell this message apart from the page's own logging.
                StringBuilder javascript = new StringBuilder();
                javascript.append("javascript:console.log('" + HTMLBODY + "' + ");
                javascript.append("'<select id=\"group_by\" name=\"group_by\">' + document.getElementById('group_by').innerHTML + '</select>'+");
                javascript.append("'<select id=\"selected_columns\" name=\"c[]\">' + document.getElementById('selected_c').innerHTML + '</select>'+");
                javascript.append("'<select id=\"available_columns\" name=\"available_columns[]\" >' + document.getElementById('available_c').innerHTML + '</select>'+");
                javascript.append("'<filter>' + document.getElementById('filters-table').innerHTML + '</filter>'");
                javascript.append(");");
                view.loadUrl(javascript.toString());
            }
        }
    }

    private class WebSearchConditionClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage cmsg) {
            String result = cmsg.message();
            // Returning true consumes the marker message; any other console message returns false
            // and gets the default handling.
            if (cmsg.message().startsWith(HTMLBODY)) {
                result = cmsg.message().substring(HTMLBODY.length());
                mSite.writeFile("query_info_" + projectId, result);
                if (!isOnlyCache) {
                    onQueryConditionRequestListener.onParserComplete(XMLUtil.parseSearchCondition(result));
                }
                return true;
            }
            return false;
        }
    }


}
