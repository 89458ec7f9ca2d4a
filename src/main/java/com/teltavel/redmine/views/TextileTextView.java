/*
 * Renders Textile-style text into a vertical stack of child views, one input line at a time.
 * setMarkDownText sorts each line into one of several kinds: a preformatted block shown in a
 * WebView, a numbered item, a bullet item, a line with inline images, a heading, plain text or a
 * blank spacer. Numbered and bullet items are buffered in digitArr and listArr and drawn as a
 * group by addMarkdownDigitText and addMarkdownListText, which work out numbers and margins.
 * Inline markup becomes HTML in changeMarkDown and spans in getStrikeSpnnableText. Each
 * CustomTextView created is recorded in wikiLinks with its source text, so a tap can collect links
 * from it and its neighbours and open one, and a long press copies it. The mode setters and
 * setInfoData take effect only if called before setMarkDownText, and site is read while images are
 * added and when links are built.
 */
package com.teltavel.redmine.views;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltavel.redmine.R;
import com.teltavel.redmine.activities.ImagePopUpActivity;
import com.teltavel.redmine.core.beans.Attachment;
import com.teltavel.redmine.core.beans.Site;
import com.teltavel.redmine.utils.DateUtil;
import com.teltavel.redmine.utils.DisplayUtil;
import com.teltavel.redmine.utils.Downloader;
import com.teltavel.redmine.utils.PreferenceUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextileTextView extends LinearLayout {

    /**
     * How many wikiLinks entries on each side of the tapped one getLinkStrings also scans; with 2,
     * a tap on entry 5 searches entries 3 through 7.
     */
    private static final int WIKI_SEARCH_RANGE = 2;

    /**
     * Kept for creating child views, reading string resources, reaching the clipboard and package
     * manager, and starting activities.
     */
    private Context context;

    /**
     * True while consecutive numbered or bullet lines are being buffered; the two flush methods
     * set their flag back to false.
     */
    private boolean inDigitMode = false;
    private boolean inListMode = false;

    /**
     * Buffers for the current run of items; each flush method empties its buffer through the field
     * once the views are added, and the parameter passed in at every call site is this same list.
     */
    ArrayList<DigitBean> digitArr = new ArrayList<DigitBean>();
    ArrayList<ListBean> listArr = new ArrayList<ListBean>();

    /**
     * site supplies the attachment list, the API key for image downloads and the site name put
     * into link URIs; projectId is read only when wiki link URIs are built.
     */
    private Site site;
    private int projectId = 0;

    /**
     * Replaced in every constructor by initJournalName with the localized field labels; a bullet
     * line that contains any of them is treated as a journal change entry and drawn at indent 0.
     */
    private String []journalNames = new String[15];

    /**
     * isWikiText adds 17-pixel bottom spacers after lists and blank lines; isJournalText gives
     * plain lines a 30-pixel left margin and forces bullet indents to 0. Both are only ever set to
     * true.
     */
    private boolean isWikiText = false;
    private boolean isJournalText = false;

    /**
     * Switches blank lines and list ends to the taller wiki spacing for later setMarkDownText
     * calls.
     */
    public void setWikiTextMode() {
        isWikiText = true;
    }

    /**
     * Makes later setMarkDownText calls lay out every bullet at indent 0 and indent plain lines by
     * 30 pixels.
     */
    public void setJournalTextMode() {
        isJournalText = true;
    }

    /**
     * Must be called before rendering lines with images and before a link is tapped, since both
     * paths read site.
     */
    public void setInfoData(Site site, int projectId) {
        this.site = site;
        this.projectId = projectId;
    }

    /**
     * One buffered numbered item. number is filled in during the flush; indent is the column of a
     * lone '#' or the count of '#' characters; hasBeforeEmptyLine marks a blank source line just
     * before it, and changeViewTopMargin asks the flush for a 15-pixel top margin.
     */
    public class DigitBean {

        int number;
        int indent;

        boolean hasBeforeEmptyLine = false;
        boolean changeViewTopMargin = false;

        String contentString;

        public DigitBean(String content, int indent) {
            this.contentString = content;
            this.indent = indent;
        }

    }

    /**
     * One buffered bullet item, with the same indent and margin flags as DigitBean; isJournal
     * makes the flush draw it at indent 0 whatever its markers were.
     */
    public class ListBean {

        int indent;

        boolean hasBeforeEmptyLine = false;
        boolean changeViewTopMargin = false;

        boolean isJournal = false;

        String contentString;

        public ListBean(String content, int indent, boolean isJournal) {
            this.contentString = content;
            this.indent = indent;
            this.isJournal = isJournal;
        }

    }

    /**
     * Reads 15 labels from resources, so it needs context to be assigned first, which is why every
     * constructor sets context before calling it.
     */
    private void initJournalName() {
        String []journals = {context.getString(R.string.field_fixed_version)
                ,context.getString(R.string.field_priority)
                ,context.getString(R.string.field_status)
                ,context.getString(R.string.field_assigned_to)
                ,context.getString(R.string.field_project)
                ,context.getString(R.string.field_start_date)
                ,context.getString(R.string.field_done_ratio)
                ,context.getString(R.string.field_due_date)
                ,context.getString(R.string.field_subject)
                ,context.getString(R.string.field_tracker)
                ,context.getString(R.string.field_category)
                ,context.getString(R.string.field_description)
                ,context.getString(R.string.field_estimated_hours)
                ,context.getString(R.string.field_parent_issue)
                ,context.getString(R.string.label_relates_to)};

        journalNames = journals;
    }

    /**
     * The three constructors differ only in which LinearLayout constructor they call; each stores
     * the context and then loads the journal labels.
     */
    public TextileTextView(Context context) {
        super(context);
        this.context = context;
        initJournalName();
    }

    public TextileTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initJournalName();
    }

    public TextileTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initJournalName();
    }

    /**
     * Drops every child view and the tap registry together, so no entry in wikiLinks refers to a
     * view that is no longer shown; the item buffers and pre state are not touched here.
     */
    public void clear() {
        this.removeAllViews();
        wikiLinks.clear();
    }

    /**
     * While isPreMode is true, lines are gathered into preString until a line containing </pre>
     * closes the block.
     */
    private boolean isPreMode = false;
    private String preString = "";

    /**
     * Splits the text on '\n' and handles lines in order, so the child views appear in source
     * order; empty or null text only clears the view. Flushes of buffered items are triggered by
     * the first line that no longer belongs to the run, which is why the checks near the top of
     * the loop run before the line itself is classified.
     */
    public void setMarkDownText(String mText, List<Attachment> attachments) {
        if (TextUtils.isEmpty(mText)) {
            clear();
        } else {
            clear();
            isPreMode = false;
            preString = "";

            // Children are stacked top to bottom; list items and images rely on this.
            this.setOrientation(VERTICAL);

            String[] strings = mText.split("\n");
            for (int i = 0; i < strings.length; i++) {
                String string = strings[i];

                if (isPreMode && !string.contains("</pre>")) {
                    // HTML collapses whitespace, so every whitespace character becomes &nbsp; to
                    // keep the alignment inside the block.
                    preString += "<br>" + string.replaceAll("\\s", "&nbsp;");
                }

                // Html.fromHtml strips tags before the test. A visible line that does not start
                // with "# " or "## " ends a numbered run, so the buffered items are drawn above
                // it. Blank lines pass this test without flushing, which lets a blank line stay
                // inside a run and restart numbering there.
                if (!TextUtils.isEmpty(Html.fromHtml(string))
                        && (!Html.fromHtml(string).toString().startsWith("# "))
                        && (!Html.fromHtml(string).toString().startsWith("## "))) {
                    inDigitMode = false;
                    addMarkdownDigitText(digitArr);
                }

                // The same rule for bullet runs: any visible line whose text does not start with
                // '*' draws the buffered bullets before this line is handled.
                if (!TextUtils.isEmpty(Html.fromHtml(string))
                        && !Html.fromHtml(string).toString().startsWith("*")) {
                    inListMode = false;
                    addMarkdownListText(listArr);
                }

                // A line that opens <pre> without closing it starts the block; a line holding both
                // tags goes straight to the closing branch, so a one-line block is shown in a
                // WebView too.
                if (string.contains("<pre>") && !string.contains("</pre>")) {
                    isPreMode = true;
                    preString += string;
                }
                else if (string.contains("</pre>")) {
                    // The closing line is appended after a line break and the whole block becomes
                    // one WebView placed at this point in the stack.
                    isPreMode = false;
                    preString += "</br>" + string;
                    // The block is HTML, so a WebView displays it. It is passed as it is, not as a
                    // URL, so '#' and '%' in it stay text.
                    WebView webView = new WebView(context);
                    webView.loadDataWithBaseURL(null, preString, "text/html", "utf-8", null);
                    addView(webView);
                    // Reset so the next block starts from an empty string.
                    preString = "";
                } else if (!isPreMode && (inDigitMode
                        || (string.contains("# ") && Html.fromHtml(string)
                        .toString().startsWith("# ")))) {
                    // Numbered-item branch. Any visible line not starting with "# " or "## " has
                    // already cleared inDigitMode above, so entry through inDigitMode alone means
                    // a blank line or a "## " line inside a run. A blank line is buffered as an
                    // item with empty content: the flush skips drawing it but still uses it when
                    // numbering.
                    inListMode = false;

                    inDigitMode = true;

                    // With one '#', indent is its column, so "# a" gives 0 and "  # a" gives 2;
                    // with more, the count is used, so "## b" after "# a" gives 2. Every '#' is
                    // removed from the content, including ones inside the text.
                    int charCount = getCharContainCount(string, "#");
                    String contentStr = string.replaceAll("#", "");

                    DigitBean digitBean;
                    if (charCount == 1) {
                        digitBean = new DigitBean(contentStr,
                                string.indexOf("#"));
                    } else {
                        digitBean = new DigitBean(contentStr,
                                charCount);
                    }
                    // Marks an item whose previous source line renders empty; addMarkdownDigitText
                    // restarts numbering at 1 for such an item on the same indent.
                    if (i != 0 && TextUtils.isEmpty(Html.fromHtml(strings[i - 1]))) {
                        digitBean.hasBeforeEmptyLine = true;
                    }
                    digitArr.add(digitBean);

                    // No later line exists to trigger the flush, so the last line of the text
                    // draws the run itself.
                    if (i == strings.length - 1) {
                        addMarkdownDigitText(digitArr);
                    }
                } else if (!isPreMode && (inListMode || ((string.contains("* ") && Html.fromHtml(string)
                            .toString().startsWith("*"))))
                        && (getCharContainCount(string, "*") != 2
                        || Html.fromHtml(string).toString().startsWith("** "))) {
                    // Bullet branch: taken while a bullet run is open, or when the line contains
                    // "* " and its text starts with '*'. A line with exactly two '*' that does not
                    // start with "** " is left to the plain-text path, so "*bold* text" becomes
                    // bold text rather than a bullet.
                    inListMode = true;
                    inDigitMode = false;

                    // Leading whitespace is removed and the line split on whitespace; the first
                    // token (the marker) is dropped, a second token that is a lone "*" is dropped
                    // too, and the rest is joined back with a leading space. Example: "** item
                    // two" gives " item two".
                    String deleteSpaceStr = string.replaceAll("^\\s*", "");

                    String[] splitStr = deleteSpaceStr.split("\\s");

                    String contentStr = "";
                    for (int j = 0; j < splitStr.length; j++) {
                        if (j >= 1) {
                            if (j == 1) {
                                if (!splitStr[j].equals("*")) {
                                    contentStr += " " + splitStr[j];
                                }
                            } else {
                                contentStr += " " + splitStr[j];
                            }
                        }
                    }

                    // Counts every '*' on the line, including any inside the text.
                    int charCount = getCharContainCount(string, "*");

                    ListBean listBean;
                    boolean isJournal = false;

                    // A label appearing anywhere on the line is enough to mark it as a journal
                    // entry.
                    for(String journalName :journalNames) {
                        if (string.contains(journalName)) {
                            isJournal = true;
                        }
                    }

                    // One '*' or a journal entry uses the column of the first '*', so " * x" gives
                    // 1; otherwise the '*' count is used, so "*** x" gives 3. The indent later
                    // picks the bullet marker and a left margin of indent * 20 + 20 pixels.
                    if (charCount == 1 || isJournal) {
                        listBean = new ListBean(contentStr, string.indexOf("*"), isJournal);
                    } else {
                        listBean = new ListBean(contentStr, charCount, isJournal);
                    }
                    // The blank-line flag is set only from the third source line on (i > 1).
                    if (i != 0 && i > 1 && TextUtils.isEmpty(Html.fromHtml(strings[i - 1]))) {
                        listBean.hasBeforeEmptyLine = true;
                    }

                    listArr.add(listBean);

                    // Last line of the text: draw the run now, as no later line will.
                    if (i == strings.length - 1) {
                        addMarkdownListText(listArr);
                    }
                } else {
                    // Everything else. In pre mode the line was already appended above; outside
                    // it, buffered items are drawn first so they appear above this line.
                    if (!isPreMode) {
                        if (digitArr.size() > 0) {
                            addMarkdownDigitText(digitArr);
                        }
                        if (listArr.size() > 0) {
                            addMarkdownListText(listArr);
                        }

                        if (inDigitMode) {
                            if (i < strings.length - 1) {
                                if (strings[i + 1].contains("*")) {
                                    addMarkdownDigitText(digitArr);
                                } else {
                                    boolean isContain = false;

                                    for (int j = i; j >= 3; j--) {
                                        if (strings[j].contains("*")) {
                                            isContain = true;
                                        }
                                    }

                                    for (int j = i; j < 3; j++) {
                                        if (!strings[j].contains("*")) {
                                            isContain = true;
                                        }
                                    }

                                    if (!isContain) {
                                        addMarkdownDigitText(digitArr);
                                    }
                                }
                            } else {
                                addMarkdownDigitText(digitArr);
                            }
                        }
                        if (inListMode) {
                            if (i < strings.length - 1) {
                                if (strings[i + 1].contains("#")) {
                                    addMarkdownListText(listArr);
                                    inListMode = false;
                                } else {
                                    boolean isContain = false;

                                    for (int j = i; j >= 3; j--) {
                                        if (strings[j].contains("*")) {
                                            isContain = true;
                                        }
                                    }

                                    for (int j = i; j <= 3; j++) {
                                        if (!strings[j].contains("*")) {
                                            isContain = true;
                                        }
                                    }

                                    if (!isContain) {
                                        addMarkdownListText(listArr);
                                        inListMode = false;
                                    }
                                }
                            } else {
                                addMarkdownListText(listArr);
                                inListMode = false;
                            }
                        }

                        // Each "!...!" span with at least one other character between the marks
                        // counts as an image reference, as long as the line has visible text once
                        // tags are stripped.
                        ArrayList<String> imageUrls = new ArrayList<String>();

                        Pattern ptn = Pattern.compile("[!][^!]+[!]");
                        Matcher matcher = ptn.matcher(string);

                        while (matcher.find()) {
                            if (!TextUtils.isEmpty(Html.fromHtml(string).toString())) {
                                String imageUrl = matcher.group();
                                imageUrls.add(imageUrl);
                            } else {
                                break;
                            }
                        }

                        // Images are handled left to right. Text before an image becomes its own
                        // view, without the character just before the image, then the image view
                        // follows, and the line is cut after the image so the next index is
                        // measured in the remainder. Example: "see !a.png! and !b.png!" yields
                        // "see", image a.png, " and", image b.png. An image at the start of the
                        // line gets no text view before it.
                        if (imageUrls.size() > 0) {
                            for (String imageUrl : imageUrls) {

                                int index = string.indexOf(imageUrl);
                                if (index > 0) {
                                    CustomTextView textView = new CustomTextView(context);

                                    textView.setOnClickListener(onLinkClickListener);
                                    textView.setOnLongClickListener(onCopyDataListner);

                                    textView.setText(string.substring(0, index - 1));

                                    wikiLinks.add(new WikiLink(textView, string.substring(0, index - 1)));
                                    addView(textView);
                                }

                                // Drops the two '!' delimiters, leaving the URL or file name.
                                String imageUrlString = imageUrl.substring(1,
                                        imageUrl.length() - 1);

                                if (!imageUrlString.startsWith("http://") || !imageUrlString
                                        .startsWith("https://")) {
                                    // a matching attachment file name is replaced by its content url
                                    for (Attachment attachment : site.attachments) {
                                        if (attachment.getFilename().equals(imageUrlString)) {
                                            imageUrlString = attachment.getContentUrl();
                                            break;
                                        }
                                    }
                                }

                                // Final copy so the download callback and click listener can read
                                // it.
                                final String imageUrlStr = imageUrlString;

                                final ImageView image = new ImageView(context);

                                // The view is added before its bitmap arrives, so it keeps its
                                // place in the stack while the download runs.
                                image.setLayoutParams(new ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT));

                                image.setScaleType(ImageView.ScaleType.FIT_CENTER);

                                addView(image);

                                // The download sends the site key in the X-Redmine-API-Key header;
                                // the Runnable sets whatever bitmap the downloader holds once it
                                // finishes.
                                final Downloader downloader = new Downloader();

                                downloader.downloadImageUrl(imageUrlStr,
                                        "X-Redmine-API-Key", site.getSiteKey(), new Runnable() {
                                    @Override
                                    public void run() {
                                        image.setImageBitmap(downloader
                                                .getBitmap());
                                    }
                                });

                                // A tap opens ImagePopUpActivity with the image URL, the site name
                                // and a file name built from the current time, formatted with
                                // DateUtil's format in UTC.
                                image.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent imageIntent = new Intent(
                                                context,
                                                ImagePopUpActivity.class);
                                        imageIntent.putExtra("url", imageUrlStr);
                                        imageIntent.putExtra("siteName", site.getName());

                                        Calendar cal = Calendar.getInstance();
                                        SimpleDateFormat format = DateUtil.getSimpleForamt();
                                        format.setTimeZone(TimeZone.getTimeZone("UTC"));
                                        Date date = new Date(cal.getTimeInMillis());
                                        String str = format.format(date);
                                        imageIntent.putExtra("fileName", str);
                                        context.startActivity(imageIntent);
                                    }
                                });
                                string = string.substring(imageUrl.length()
                                        + index, string.length());
                            }

                            // Text left after the last image becomes one trailing view, registered
                            // for link taps like the rest.
                            if (!TextUtils.isEmpty(string)) {
                                CustomTextView textView = new CustomTextView(context);

                                textView.setOnClickListener(onLinkClickListener);
                                textView.setOnLongClickListener(onCopyDataListner);

                                textView.setText(string);
                                wikiLinks.add(new WikiLink(textView, string));
                                addView(textView);
                            }
                        } else {
                            // Plain or heading line with visible text. changeMarkDown turns "h1."
                            // to "h4." prefixes into header tags; a heading is shown in bold at
                            // 1.4, 1.2, 1.1 or 1.1 times the preference size as plain text, which
                            // drops any other inline formatting on that line.
                            if (!TextUtils.isEmpty(Html.fromHtml(string).toString())) {
                                CustomTextView textView = new CustomTextView(context);

                                textView.setOnClickListener(onLinkClickListener);
                                textView.setOnLongClickListener(onCopyDataListner);

                                // The stored font size is in pixels and setTextSize(float) takes
                                // sp, hence the conversion; for a 20 sp setting an h1 line is
                                // drawn at 28 sp.
                                float fontSize = DisplayUtil.pixelsToSp(context, PreferenceUtil.getFontSize());

                                String convertString = changeMarkDown(string);

                                if (convertString.contains("<h1>")) {
                                    String changeStr = convertString.replaceAll("<h1>", "");
                                    changeStr  = changeStr.replaceAll("</h1>", "");
                                    textView.setTextSize(fontSize * 1.4f);
                                    textView.setTypeface(null, android.graphics.Typeface.BOLD);
                                    textView.setText(Html.fromHtml(changeStr).toString());
                                } else if (convertString.contains("<h2>")) {
                                    String changeStr = convertString.replaceAll("<h2>", "");
                                    changeStr  = changeStr.replaceAll("</h2>", "");
                                    textView.setTextSize(fontSize * 1.2f);
                                    textView.setTypeface(null, android.graphics.Typeface.BOLD);
                                    textView.setText(Html.fromHtml(changeStr).toString());
                                } else if (convertString.contains("<h3>")) {
                                    String changeStr = convertString.replaceAll("<h3>", "");
                                    changeStr  = changeStr.replaceAll("</h3>", "");
                                    textView.setTextSize(fontSize * 1.1f);
                                    textView.setTypeface(null, android.graphics.Typeface.BOLD);
                                    textView.setText(Html.fromHtml(changeStr).toString());
                                } else if (convertString.contains("<h4>")) {
                                    String changeStr = convertString.replaceAll("<h4>", "");
                                    changeStr  = changeStr.replaceAll("</h4>", "");
                                    textView.setTextSize(fontSize * 1.1f);
                                    textView.setTypeface(null, android.graphics.Typeface.BOLD);
                                    textView.setText(Html.fromHtml(changeStr).toString());
                                } else {
                                    // Non-heading lines go through getStrikeSpnnableText, which
                                    // runs changeMarkDown again itself, so the raw line is passed
                                    // in, not convertString.
                                    textView.setText(getStrikeSpnnableText(string),
                                            TextView.BufferType.SPANNABLE);
                                }

                                LayoutParams llp = new LayoutParams(
                                        LayoutParams.WRAP_CONTENT,
                                        LayoutParams.WRAP_CONTENT);

                                if (string.contains("http://") ||
                                        (i > 1 && Html.fromHtml(strings[i - 1])
                                        .toString().startsWith("*") && getCharContainCount(string, "*") == 1)
                                        || isJournalText) {
                                    llp.setMargins(30, 0, 0, 0);
                                } else {
                                    llp.setMargins(6, 0, 0, 0);
                                }

                                textView.setLayoutParams(llp);

                                // The raw line, not the converted HTML, is stored, because the
                                // link finders match source syntax such as [[...]].
                                wikiLinks.add(new WikiLink(textView, string));
                                addView(textView);
                            } else {
                                // A line with no visible text becomes an empty full-width
                                // container used as vertical space: 17 pixels of bottom margin in
                                // wiki mode, otherwise 8 pixels left and 4 bottom.
                                LinearLayout container = new LinearLayout(context);

                                LinearLayout.LayoutParams containerLLP = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.FILL_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);

                                if (isWikiText) {
                                    containerLLP.setMargins(0, 0, 0, 17);
                                } else {
                                    containerLLP.setMargins(8, 0, 0, 4);
                                }

                                addView(container, containerLLP);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Numbers the buffered items, then draws them. The first item is 1. An item on the same indent
     * as the one before continues its number, unless a blank line came before it, which restarts
     * at 1 with a top margin. When the indent changes, the previous item is indented and no blank
     * line intervenes, the nearest earlier visible item on the new indent is continued. Otherwise
     * numbering starts at 1. Example: "# a"(0), "## b"(2), "# c"(0) give a=1, b=1, c=2, with c
     * moved down 15 pixels.
     */
    private void addMarkdownDigitText(ArrayList<DigitBean> digitArr) {

        inDigitMode = false;

        for (int i = 0; i < digitArr.size(); i++) {
            if (i == 0) {
                digitArr.get(i).number = 1;
            } else {
                if (digitArr.get(i).indent != digitArr.get(i - 1).indent) {
                    boolean isStraight = false;
                    if (digitArr.get(i - 1).indent != 0
                            && !digitArr.get(i).hasBeforeEmptyLine) {
                        // The search starts at i - 1, which has a different indent, so the match
                        // is always an earlier item; items with empty content are skipped.
                        for (int j = (i - 1); j >= 0; j--) {
                            if (!TextUtils.isEmpty(Html
                                    .fromHtml(digitArr.get(j).contentString))) {
                                if (digitArr.get(i).indent == digitArr.get(j).indent) {
                                    digitArr.get(i).number = digitArr.get(j).number + 1;
                                    digitArr.get(i).changeViewTopMargin = true;
                                    isStraight = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (!isStraight) {
                        digitArr.get(i).number = 1;
                    }
                } else {
                    if (digitArr.get(i).hasBeforeEmptyLine) {
                        digitArr.get(i).number = 1;
                        digitArr.get(i).changeViewTopMargin = true;
                    } else {
                        digitArr.get(i).number = digitArr.get(i - 1).number + 1;
                    }
                }
            }
        }

        // One horizontal row per item with visible content: left margin indent * 20 + 20 pixels
        // (indent 2 gives 60) and a 15-pixel top margin on the first row or flagged rows. The
        // number label and the content are separate views, each registered in wikiLinks.
        for (int i = 0; i < digitArr.size(); i++) {
            if (!TextUtils.isEmpty(Html.fromHtml(digitArr.get(i).contentString))) {
                LinearLayout container = new LinearLayout(context);
                container.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams containerLLP = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                containerLLP.setMargins((digitArr.get(i).indent) * 20 + 20,
                        digitArr.get(i).changeViewTopMargin || i == 0 ? 15 : 0, 0, 0);

                addView(container, containerLLP);

                CustomTextView textView = new CustomTextView(context);

                textView.setOnClickListener(onLinkClickListener);
                textView.setOnLongClickListener(onCopyDataListner);

                textView.setText(Integer.toString(digitArr.get(i).number) + ". ");
                wikiLinks.add(new WikiLink(textView,
                        Integer.toString(digitArr.get(i).number) + ". "));
                container.addView(textView);

                CustomTextView textView2 = new CustomTextView(context);

                textView2.setOnClickListener(onLinkClickListener);
                textView2.setOnLongClickListener(onCopyDataListner);
                textView2.setText(getStrikeSpnnableText(digitArr.get(i).contentString),
                        TextView.BufferType.SPANNABLE);

                wikiLinks.add(new WikiLink(textView2, digitArr.get(i).contentString));
                container.addView(textView2);

            }

            // In wiki mode a 17-pixel spacer follows the last item, added even when that item had
            // empty content.
            if (isWikiText) {
                if (i == digitArr.size() - 1) {
                    LinearLayout container = new LinearLayout(context);

                    LinearLayout.LayoutParams containerLLP = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    containerLLP.setMargins(0, 0, 0, 17);

                    addView(container, containerLLP);
                }
            }
        }

        // Empties the buffer through the field; since callers pass this same list, the next run
        // starts empty.
        this.digitArr.clear();
    }

    /**
     * First pass only decides top margins: a shallower item gets one if a blank line preceded it;
     * a same-or-deeper item after an indented one, with no blank line before, gets one if any
     * earlier item shares its indent. Example: "** a", "** b" gives b a 15-pixel top margin, while
     * "* a", "** b" gives none because a is at indent 0.
     */
    private void addMarkdownListText(ArrayList<ListBean> listArr) {
        inListMode = false;

        for (int i = 0; i < listArr.size(); i++) {
            if (i > 0) {
                if (listArr.get(i).indent < listArr.get(i - 1).indent) {
                    if (listArr.get(i).hasBeforeEmptyLine) {
                        listArr.get(i).changeViewTopMargin = true;
                    }
                } else {
                    if (listArr.get(i - 1).indent != 0 && !listArr.get(i).hasBeforeEmptyLine) {
                        for (int j = (i - 1); j >= 0; j--) {
                            if (listArr.get(i).indent == listArr.get(j).indent) {
                                listArr.get(i).changeViewTopMargin = true;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Second pass draws a row per item with content: journal entries and journal mode reset
        // the indent to 0 before the margin is computed, and indent 0, 1 and anything deeper each
        // get a different marker character. Empty items become 17-pixel spacers only in wiki mode.
        for (int i = 0; i < listArr.size(); i++) {
            if (!TextUtils.isEmpty(listArr.get(i).contentString)) {
                LinearLayout conatainer = new LinearLayout(context);
                conatainer.setOrientation(LinearLayout.HORIZONTAL);

                if (listArr.get(i).isJournal || isJournalText) {
                    listArr.get(i).indent = 0;
                }

                LinearLayout.LayoutParams containerLLP = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                containerLLP.setMargins(listArr.get(i).indent * 20 + 20,
                        listArr.get(i).changeViewTopMargin || i == 0 ? 15 : 0, 0, 0);

                addView(conatainer, containerLLP);

                CustomTextView textView = new CustomTextView(context);

                textView.setOnClickListener(onLinkClickListener);
                textView.setOnLongClickListener(onCopyDataListner);

                if (listArr.get(i).indent == 0) {
                    wikiLinks.add(new WikiLink(textView, " \u2022 "));
                    textView.setText(" \u2022 ");
                }
                else  if (listArr.get(i).indent == 1) {
                    wikiLinks.add(new WikiLink(textView, " \uffee "));
                    textView.setText(" \uffee ");
                }
                else  {
                    wikiLinks.add(new WikiLink(textView, " \uffed "));
                    textView.setText(" \uffed ");
                }
                conatainer.addView(textView);

                CustomTextView textView2 = new CustomTextView(context);

                textView2.setOnClickListener(onLinkClickListener);
                textView2.setOnLongClickListener(onCopyDataListner);
                textView2.setText(getStrikeSpnnableText(listArr.get(i).contentString),
                        TextView.BufferType.SPANNABLE);

                wikiLinks.add(new WikiLink(textView2, listArr.get(i).contentString));
                conatainer.addView(textView2);

            } else {
                if (isWikiText) {
                    LinearLayout container = new LinearLayout(context);

                    LinearLayout.LayoutParams containerLLP = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    containerLLP.setMargins(0, 0, 0, 17);

                    addView(container, containerLLP);
                }
            }
            // In wiki mode a 17-pixel spacer closes the list after its last item.
            if (isWikiText) {
                if (i == listArr.size() - 1) {
                    LinearLayout container = new LinearLayout(context);

                    LinearLayout.LayoutParams containerLLP = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    containerLLP.setMargins(0, 0, 0, 17);

                    addView(container, containerLLP);
                }
            }
        }

        // Empties the buffer through the field; callers pass this same list.
        this.listArr.clear();
    }

    /**
     * A long press sets isLongClick, and because the long-click listener returns false the
     * platform can still deliver a click on release; that one click is swallowed so copying does
     * not also open the link dialog.
     */
    private OnClickListener onLinkClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isLongClick) {
                isLongClick = false;
            } else {
                showLinkDialog(view);
            }
        }
    };

    /**
     * Copies the displayed text of the pressed view (not its source markup) and shows a toast with
     * the platform's "Copy" string.
     */
    private OnLongClickListener onCopyDataListner = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            isLongClick = true;
            ClipboardManager clipboard = (ClipboardManager)
                    context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied Text", ((CustomTextView) v).getText().toString());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(context, context.getString(android.R.string.copy), Toast.LENGTH_SHORT).show();
            return false;
        }
    };

    private String changeMarkDown(String text) {

        if (!TextUtils.isEmpty(text)) {

            int i = 0;
            String regex;
            do {
                i++;

                regex = "[*](.+)[*]";
                text = text.replaceFirst(regex, "<b>$1</b>");

                regex = "[+](.+)[+]";
                text = text.replaceFirst(regex, "<u>$1</u>");

                regex = "\\?\\?(.+)\\?\\?";
                text = text.replaceFirst(regex, "<i>$1</i>");

                regex = "h1[.](.+)";
                text = text.replaceFirst(regex, "<h1>$1</h1>");

                regex = "h2[.](.+)";
                text = text.replaceFirst(regex, "<h2>$1</h2>");

                regex = "h3[.](.+)";
                text = text.replaceFirst(regex, "<h3>$1</h3>");

                regex = "h4[.](.+)";
                text = text.replaceFirst(regex, "<h4>$1</h4>");

                regex = "@(.+)@";
                text = text.replaceFirst(regex, "<tt>$1</tt>");
            } while (i != 10 && (text.contains(" _")
                    || text.matches("[*](.+)[*]") || text.matches("[+](.+)[+]")
                    || text.contains("h1.") || text.contains("h2.") || text.contains("h3.")
                    || text.contains("h4.") || text.contains("@")));
        }

        HashMap<String, String> changeWikiHashMap = new HashMap<String, String>();

        // "[[Page|Label]]" shows Label and "[[Page]]" shows Page; the map holds one replacement
        // per distinct match, and each is then applied to every occurrence.
        String wikiStringCompile = "\\[\\[(.+?)\\]\\]";
        Pattern ptn = Pattern.compile(wikiStringCompile);
        Matcher matcher = ptn.matcher(text);

        while (matcher.find()) {
            String compareStr = matcher.group(1).toString();
            String changeStr = null;
            if(compareStr.contains("|")) {
                int indexBar = compareStr.indexOf("|");
                changeStr = compareStr.substring(indexBar + 1 , compareStr.length());
                compareStr = compareStr.substring(0, indexBar);
            }
            if (!TextUtils.isEmpty(changeStr)) {
                changeWikiHashMap.put(matcher.group(), "<font color='#7731b8e1'>" + changeStr + "</font>");
            } else {
                changeWikiHashMap.put(matcher.group(), "<font color='#7731b8e1'>" + compareStr + "</font>");
            }
        }

        for (String compareString : changeWikiHashMap.keySet()) {
            text = text.replace(compareString, changeWikiHashMap.get(compareString));
        }

        HashMap<String, String> changeIssueHashMap = new HashMap<String, String>();

        Pattern issuePattern;
        // At the start of the text "#12" is matched directly; elsewhere whitespace must precede
        // '#', so a '#' glued to a word is not taken. The whitespace is part of the match and the
        // replacement ends with a space instead, so " #12" becomes the colored "#12" followed by a
        // space.
        if ((text.startsWith("#") || text.startsWith("<font color='gray'>#"))) {
            issuePattern = Pattern.compile("#[0-9]+");
        } else {
            issuePattern = Pattern.compile("\\s+#[0-9]+");
        }

        Matcher issueMatcher = issuePattern.matcher(text);
        while (issueMatcher.find()) {
            String compareText = issueMatcher.group().toString().replaceAll("#", "");
            String issueNumber = Html.fromHtml(compareText).toString();
            changeIssueHashMap.put(issueMatcher.group().toString(), "<font color='#7731b8e1'>" + "#" + issueNumber + "</font> ");
        }

        try {
            Pattern mailAdressPattern =
                    Pattern.compile("((?:https?://|www\\d{0,3}[.]|[a-z0-9.\\-]+[.][a-z]{2,4}/)(?:[^\\s()<>]+|\\(([^\\s()<>]+|(\\([^\\s()<>]+\\)))*\\))+(?:\\(([^\\s()<>]+|(\\([^\\s()<>]+\\)))*\\)|[^\\s`!()\\[\\]{};:'\".,<>???\u201c\u201d\u2018\u2019]))");

            matcher = mailAdressPattern.matcher(text);
            while (matcher.find()) {
                changeIssueHashMap.put(matcher.group(),
                        "<font color='#7731b8e1'>" + "\u2752" + matcher.group() + "</font> ");
            }

            // Simple e-mail addresses made only of letters and digits around '@' and one '.' are
            // colored; the same pattern drives emailComplie and showUrlAndEmailView.
            mailAdressPattern = Pattern.compile("\\p{Alnum}+@\\p{Alnum}+\\.\\p{Alnum}+");

            matcher = mailAdressPattern.matcher(text);
            while (matcher.find()) {
                changeIssueHashMap.put(matcher.group(),
                        "<font color='#7731b8e1'>" + matcher.group() + "</font> ");
            }

            // Issue, web and e-mail replacements share one map and are applied together after all
            // three patterns have been matched on the same text.
            for (String compareString : changeIssueHashMap.keySet()) {
                text = text.replace(compareString, changeIssueHashMap.get(compareString));
            }

            return text;
        } catch (Exception e) {
            e.printStackTrace();
            return text;
        }
    }

    /**
     * Converts the line with changeMarkDown and parses the HTML into spans, then applies three
     * more markups to the rendered text: "(-_x_-)" gets strikethrough and italic, "-x-"
     * strikethrough, and "_x_" italic. In each case the span is set first and then the delimiters
     * are deleted, closing one before opening one, so the opening position is still valid when it
     * is removed.
     */
    private SpannableStringBuilder getStrikeSpnnableText(String string) {
        String tempString = changeMarkDown(string);

        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(tempString));

        String regex = "[^\\p{Alnum}|\\s|\uAC00-\uD7A3\u3131-\u314E\u314F-\u3163]*[\\(][-][_]([^\\s][^\\(|\\)]*)[_][-][\\)]";

        Pattern ptn = Pattern.compile(regex);
        Matcher matcher = ptn.matcher(text);
        while (matcher.find()) {

            String compareStr = matcher.group(1).toString();

            // Example: "(-_old_-)" has "old" at 3..6; deleting "_-" at 6..8 and then "-_" at 1..3
            // leaves "(old)" with both spans on "old", since the builder shifts spans as text is
            // removed.
            int firstPosition = matcher.start(1);
            int lastPosition = firstPosition + compareStr.length();

            text.setSpan(new StrikethroughSpan(), firstPosition, lastPosition, 0);
            text.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), firstPosition, lastPosition, 0);

            text.delete(lastPosition, lastPosition + 2);
            text.delete(firstPosition - 2, firstPosition);
        }

        // The leading character class lets some non-letter characters be matched in front of the
        // delimiter, so the whole match is looked up again with indexOf from indexStart to find
        // where it begins.
        regex = "[^\\p{Alnum}|\\s|\uAC00-\uD7A3\u3131-\u314E\u314F-\u3163]*[-]([^\\s][^-]*)[-]";
        ptn = Pattern.compile(regex);
        matcher = ptn.matcher(text);
        int indexStart = 0;
        while (matcher.find()) {
            String compareStr = matcher.group().toString();

            int firstPosition = text.toString().indexOf(compareStr, indexStart);

            // From position 2 on, the character before must be whitespace, '(', ')' or '|', and
            // the character after must be one of those too unless the match ends the text.
            // Example: "a -b- c" matches "-b-" at 2 with a space on each side and becomes "a b c"
            // with "b" struck through.
            if (firstPosition > 1) {
                if (text.toString().substring(firstPosition - 1,
                        firstPosition).matches("[\\s|\\(|\\)]")) {
                    if (text.toString().length() < compareStr.length() + firstPosition + 1) {
                        int lastPosition = firstPosition + compareStr.length();
                        text.setSpan(new StrikethroughSpan(), firstPosition + 1, lastPosition - 1,
                                0);
                        text.delete(lastPosition - 1, lastPosition);
                        text.delete(firstPosition, firstPosition + 1);
                    } else {
                        if (text.toString().substring(compareStr.length() + firstPosition,
                                compareStr.length() + firstPosition + 1).matches("[\\s|\\(|\\)]")) {
                            int lastPosition = firstPosition + compareStr.length();
                            text.setSpan(new StrikethroughSpan(), firstPosition + 1,
                                    lastPosition - 1, 0);
                            text.delete(lastPosition - 1, lastPosition);
                            text.delete(firstPosition, firstPosition + 1);
                        }
                    }
                }
            } else {
                // A match at position 0 or 1 is converted without checking neighbours.
                int lastPosition = firstPosition + compareStr.length();
                text.setSpan(new StrikethroughSpan(), firstPosition + 1, lastPosition - 1, 0);
                text.delete(lastPosition - 1, lastPosition);
                text.delete(firstPosition, firstPosition + 1);
            }
            // Two delimiters were removed, so the next search starts two characters earlier than
            // the match's old end.
            indexStart = firstPosition + compareStr.length() - 2;
        }

        regex = "[^\\p{Alnum}|\\s|\uAC00-\uD7A3\u3131-\u314E\u314F-\u3163]*[_]([^\\s][^_]*)[_]";
        ptn = Pattern.compile(regex);
        matcher = ptn.matcher(text);
        indexStart = 0;
        while (matcher.find()) {

            String compareStr = matcher.group().toString();

            int firstPosition = text.toString().indexOf(compareStr, indexStart);

            // Italic needs whitespace before and after (or the end of text), so "snake_case_name"
            // stays as is: its match "_case_" starts at 5 after 'e'.
            if (firstPosition > 1) {
                if (!text.toString().substring(firstPosition - 1,
                        firstPosition).matches("[^\\s]")) {
                    if (text.toString().length() < compareStr.length() + firstPosition + 1) {
                        int lastPosition = firstPosition + compareStr.length();
                        text.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), firstPosition + 1,
                                lastPosition - 1, 0);
                        text.delete(lastPosition - 1, lastPosition);
                        text.delete(firstPosition, firstPosition + 1);
                    } else {
                        if (!text.toString().substring(compareStr.length() + firstPosition,
                                compareStr.length() + firstPosition + 1).matches("[^\\s]")) {
                            int lastPosition = firstPosition + compareStr.length();
                            text.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC),
                                    firstPosition + 1, lastPosition - 1, 0);
                            text.delete(lastPosition - 1, lastPosition);
                            text.delete(firstPosition, firstPosition + 1);
                        }
                    }
                }
            } else {
                int lastPosition = firstPosition + compareStr.length();
                text.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC),
                        firstPosition + 1, lastPosition - 1, 0);
                text.delete(lastPosition - 1, lastPosition);
                text.delete(firstPosition, firstPosition + 1);
            }
            // Same offset adjustment as the strikethrough pass.
            indexStart = firstPosition + compareStr.length() - 2;
        }
        return text;
    }

    /**
     * Returns the string with the character at index replaced by a space, for example "abc" and 1
     * give "a c"; a null string or an index outside 0..length-1 returns the input unchanged.
     */
    public String replaceCharIndex(String str, int index) {
        if (str != null && index >= 0 && index < str.length()) {
            char[] c = str.toCharArray();
            c[index] = " ".charAt(0);
            str = String.valueOf(c);
        }
        return str;
    }

    /**
     * Counts occurrences of the first character of character, for example "## a" and "#" give 2;
     * an empty character string makes charAt throw.
     */
    private int getCharContainCount(String container, String character) {
        int cnt = 0;
        char charStr = character.charAt(0);

        for (int i = 0; i < container.length(); i++) {
            if (container.charAt(i) == charStr) {
                cnt++;
            }
        }

        return cnt;
    }

    /**
     * Finds the tapped view's entry, and only if its own source text holds at least one link,
     * collects links from it and up to two entries either side. A single link opens at once;
     * several are offered in a chooser by display text. Tapping a number label such as "1. " does
     * nothing, even when the content beside it has links.
     */
    private void showLinkDialog(View v) {

        for (int i = 0; i < wikiLinks.size(); i++) {
            WikiLink wikiLink = wikiLinks.get(i);
            CustomTextView selectedView = wikiLink.customTextView;
            if (selectedView.equals(v)) {
                if (getLinkText(wikiLinks.getOriginLink(selectedView)).size() > 0) {
                    final WikiLinkStringArrayList result = getLinkStrings(i);

                    final String[] listStrings = new String[result.size()];
                    int cnt = 0;
                    for (WikiLinkString wikiLinkString : result) {
                        listStrings[cnt] = wikiLinkString.originText;
                        cnt++;
                    }
                    if (listStrings.length == 1) {
                        showUrlAndEmailView(result, listStrings[0]);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(context.getString(R.string.term_select_link));

                        builder.setItems(listStrings, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                showUrlAndEmailView(result, listStrings[item]);
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
                break;
            }
        }

    }

    /**
     * Maps the chosen display text back to its target. A target containing a simple e-mail address
     * opens a mailto compose intent for that address; anything else is parsed as a URI and viewed
     * only if some activity resolves it, so a link with no handler is ignored rather than making
     * startActivity throw.
     */
    private void showUrlAndEmailView(WikiLinkStringArrayList result, String listString) {
        PackageManager packageManager = context.getPackageManager();

        Pattern mailAdressPattern = Pattern.compile("\\p{Alnum}+@\\p{Alnum}+\\.\\p{Alnum}+");

        Matcher matcher = mailAdressPattern.matcher(result.getConvertText(listString));

        if (matcher.find()) {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", matcher.group(), null));
            context.startActivity(emailIntent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(result.getConvertText(listString));
            intent.setData(uri);

            List<ResolveInfo> activities = packageManager
                    .queryIntentActivities(intent, 0);
            boolean isIntentSafe = activities.size() > 0;

            if (isIntentSafe) {
                context.startActivity(intent);
            }
        }
    }

    /**
     * Every CustomTextView created here, paired with its source text, in creation order;
     * neighbouring indexes are what the link search treats as nearby text.
     */
    private WikiLinkArrayList wikiLinks = new WikiLinkArrayList();

    /**
     * Set by a long press and cleared by the next click, which it suppresses.
     */
    private boolean isLongClick = false;

    /**
     * Pairs a shown view with the source text it was built from, so taps search the source markup
     * rather than the rendered text.
     */
    private class WikiLink {
        public CustomTextView customTextView;
        public String originText;

        public WikiLink(CustomTextView customTextView, String originText) {
            this.customTextView = customTextView;
            this.originText = originText;
        }
    }

    /**
     * getConvertText returns the target of the first entry whose display text equals the given
     * string, or null; with duplicate display texts the first entry wins.
     */
    private class WikiLinkStringArrayList extends ArrayList<WikiLinkString> {

        public String getConvertText(String compareString) {
            for (WikiLinkString wikiLinkString : this) {
                if (wikiLinkString.originText.equals(compareString)) {
                    return wikiLinkString.convertText;
                }
            }
            return null;
        }
    }

    /**
     * Returns the source text of the first entry holding this view, or null if it was never
     * registered.
     */
    private class WikiLinkArrayList extends ArrayList<WikiLink> {

        public String getOriginLink(CustomTextView customTextView) {
            for (WikiLink wikiLink : this) {
                if (wikiLink.customTextView.equals(customTextView)) {
                    return wikiLink.originText;
                }
            }
            return null;
        }

    }

    /**
     * Scans indexes mainPosition-2 through mainPosition+2, skipping those outside the list, so for
     * mainPosition 0 only 0 to 2 are read; results keep index order and may repeat links found in
     * several entries.
     */
    private WikiLinkStringArrayList getLinkStrings(int mainPosition) {
        WikiLinkStringArrayList result = new WikiLinkStringArrayList();

        for (int i = mainPosition - WIKI_SEARCH_RANGE; i <= mainPosition
                + WIKI_SEARCH_RANGE; i++) {
            if (wikiLinks.size() > i && -1 < i) {
                result.addAll(getLinkText(wikiLinks.get(i).originText));
            }
        }

        return result;
    }

    /**
     * Collects wiki, issue, web and e-mail links in that order, which is the order they appear in
     * the chooser.
     */
    private WikiLinkStringArrayList getLinkText(String text) {

        WikiLinkStringArrayList changeWikiList = new WikiLinkStringArrayList();

        wikiCompile(text, changeWikiList);
        issueCompile(text, changeWikiList);
        webLinkComplie(text, changeWikiList);
        emailComplie(text, changeWikiList);

        return changeWikiList;
    }

    private void emailComplie(String text,
            WikiLinkStringArrayList changeWikiList) {
        Pattern mailAdressPattern = Pattern
                .compile("\\p{Alnum}+@\\p{Alnum}+\\.\\p{Alnum}+");

        Matcher matcher = mailAdressPattern.matcher(text);

        while (matcher.find()) {
            changeWikiList.add(new WikiLinkString(matcher.group(), matcher
                    .group()));
        }
    }

    private void webLinkComplie(String text,
            WikiLinkStringArrayList changeWikiList) {
        Pattern webLinkPattern =
                Pattern.compile("((?:https?://|www\\d{0,3}[.]|[a-z0-9.\\-]+[.][a-z]{2,4}/)(?:[^\\s()<>]+|\\(([^\\s()<>]+|(\\([^\\s()<>]+\\)))*\\))+(?:\\(([^\\s()<>]+|(\\([^\\s()<>]+\\)))*\\)|[^\\s`!()\\[\\]{};:'\".,<>???\u201c\u201d\u2018\u2019]))");

        Matcher matcher = webLinkPattern.matcher(text);

        while (matcher.find()) {
            if(matcher.group().startsWith("http")) {
                changeWikiList.add(new WikiLinkString("\u2752" + matcher.group(),
                        matcher.group()));
            } else {
                changeWikiList.add(new WikiLinkString("\u2752" + matcher.group(),
                        "http://" + matcher.group()));
            }
        }
    }

    /**
     * Uses the same whitespace rule as changeMarkDown, but this runs on raw source text, where a
     * leading "-#" is accepted instead of the gray font prefix. The match includes any leading
     * whitespace; '#' is stripped and the rest passed through Html.fromHtml to get the number,
     * which goes into both the "#" display text and the issue-detail URI with the site name.
     */
    private void issueCompile(String text,
            WikiLinkStringArrayList changeWikiList) {

        Pattern issuePattern;
        if ((text.startsWith("#") || text.startsWith("-#"))) {
            issuePattern = Pattern.compile("#[0-9]+");
        } else {
            issuePattern = Pattern.compile("\\s+#[0-9]+");
        }

        Matcher matcher = issuePattern.matcher(text);

        while (matcher.find()) {
            String compareText = matcher.group().toString().replaceAll("#", "");
            String issueNumber = Html.fromHtml(compareText).toString();
            changeWikiList.add(new WikiLinkString("#" + issueNumber,
                    "mintredmine-issue-detail://query?siteName=" + site.getName() + "&issueId=" + issueNumber));
        }
    }

    private void wikiCompile(String text,
            WikiLinkStringArrayList wikiLinkStringList) {

        // "[[Title|Label]]" shows Label and "[[Title]]" shows Title; the target URI carries the
        // calling activity, site name, projectId and the title with whitespace turned into '_', so
        // "[[Release Notes|Notes]]" shows "Notes" with wikiTitle=Release_Notes.
        String wikiStringCompile = "\\[\\[(.+?)\\]\\]";
        Pattern ptn = Pattern.compile(wikiStringCompile);
        Matcher matcher = ptn.matcher(text);

        while (matcher.find()) {
            String compareStr = matcher.group(1).toString();
            String changeStr = null;
            if(compareStr.contains("|")) {
                int indexBar = compareStr.indexOf("|");
                changeStr = compareStr.substring(indexBar + 1 , compareStr.length());
                compareStr = compareStr.substring(0, indexBar);
            }

            // The runtime class name of the context passed to the constructor goes into the link's
            // callActivity parameter.
            String callActivityName = context.getClass().getName();

            if (!TextUtils.isEmpty(changeStr)) {
                wikiLinkStringList.add(new WikiLinkString(changeStr,
                        "mintredmine-passanger://query?type=wiki" + "&callActivity=" + callActivityName +
                                "&siteName=" + site.getName() + "&projectId=" + projectId
                                + "&wikiTitle=" + compareStr.replaceAll("\\s", "_")));
            } else {
                wikiLinkStringList.add(new WikiLinkString(compareStr,
                        "mintredmine-passanger://query?type=wiki" + "&callActivity=" + callActivityName +
                                "&siteName=" + site.getName() + "&projectId=" + projectId
                                + "&wikiTitle=" + compareStr.replaceAll("\\s", "_")));
            }
        }
    }

    /**
     * originText is what the chooser shows and getConvertText matches on; convertText is the URI
     * or address acted on when it is picked.
     */
    private class WikiLinkString {
        public String originText;
        public String convertText;

        public WikiLinkString(String originText, String convertText) {
            this.originText = originText;
            this.convertText = convertText;
        }

    }

}
