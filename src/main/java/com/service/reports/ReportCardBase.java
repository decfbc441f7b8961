/*
 * Provides a base view for report cards. Subclasses call inflateViews with a layout that holds the
 * expected text views and buttons, assign settings, then call bindSummary to fill the labels from
 * a ReportStats object. The share button calls onShare, the options button calls onOptions, and a
 * click on the publisher label is forwarded to the listener given to setOnClickCardListener.
 * showShareDialog lists three fixed entries plus any extra items and passes the chosen title
 * resource to onOptionSelected. Static helpers load the settings from default shared preferences
 * and build "label: value" strings, HTML rows and a plain-text send intent.
 */
package com.service.reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.service.common.DateUtils;
import com.service.common.HtmlBuilder;
import com.service.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class ReportCardBase extends LinearLayout {

    protected Context context;
    protected Activity activity;

    protected TextView timeView;
    protected TextView ldcTimeView;
    protected TextView publisherView;
    protected TextView placementsView;
    protected TextView videoView;
    protected TextView booksView;
    protected TextView tractsView;
    protected TextView magazinesView;
    protected TextView returnVisitsView;
    protected TextView bibleStudiesView;
    protected TextView milesView;

    protected Button optionsButton;
    protected Button shareButton;
    protected View buttonSeparator;

    /**
     * Kept apart from the View's own click listener, so only clicks on the publisher label reach
     * it through fireCardClick; while it is null those clicks do nothing.
     */
    private OnClickListener cardClickListener = null;

    /**
     * Assigned by bindSummary. settings has to be set before bindSummary runs, because bindSummary
     * reads settings.distance.
     */
    public AttendanceSaver.ReportStats summary;
    public ReportSettings settings;

    public ReportCardBase(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        // The cast needs an Activity context; any other context throws ClassCastException here.
        // shareText later uses that Activity to start the send intent.
        activity = (Activity) context;
    }

    /**
     * Builds a two-line list adapter. The base ArrayAdapter fills text1 from toString, which is
     * the detail. getView then overwrites text1 with the item's title resource and puts the detail
     * in text2.
     */
    public static ArrayAdapter createShareAdapter(final Context context, final List<ShareItem> items) {
        ArrayAdapter adapter = new ArrayAdapter(context, R.layout.com_simple_list_item_2, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv1 = (TextView) v.findViewById(android.R.id.text1);
                TextView tv2 = (TextView) v.findViewById(android.R.id.text2);
                tv1.setText(context.getString(items.get(position).titleRes));
                tv2.setText(items.get(position).detail);
                return v;
            }
        };

        return adapter;
    }

    /**
     * Reads each preference with a fallback. Text sharing defaults on; email, SMS and the PDF
     * attachment default off. Distance defaults to 0, which later hides the miles row in
     * bindSummary. The default header is the localized begin text with a newline appended. A new
     * object is returned on each call.
     */
    public static ReportCardBase.ReportSettings loadSettings(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        ReportSettings settings = new ReportSettings();

        settings.sendEmail = prefs.getBoolean("prefReportsSendEmail", false);
        settings.sendSms = prefs.getBoolean("prefReportsSendSMS", false);
        settings.sendText = prefs.getBoolean("prefReportsSendText", true);
        settings.emailAddress = prefs.getString("prefReportsEmail", "");
        settings.smsNumber = prefs.getString("prefReportsSMS", "");
        settings.header = prefs.getString("prefReportsMessageBegin", context.getString(R.string.loc_prefReportsMessageBeginDefault_2).concat("\n"));
        settings.footer = prefs.getString("prefReportsMessageEnd", context.getString(R.string.loc_prefReportsMessageEndDefault_2));

        settings.attachPdf = prefs.getBoolean("prefReportS4", false);
        settings.ldc = prefs.getBoolean("prefLDC", false);
        // An empty "prefTPUser" is passed to ReportHelper.orLdcDefault so a missing user name falls
        // back to its default.
        settings.tpUser = ReportHelper.orLdcDefault(prefs.getString("prefTPUser", ""), context);

        settings.distance = prefs.getInt("prefDistance", 0);

        return settings;
    }

    /**
     * The three overloads end in one format: label, the localized separator, a space, then the
     * value. If the separator is ":", a label "Books" and 3 give "Books: 3".
     */
    public static String formatLabel(Context context, int resID, int value) {
        return formatLabel(context, resID, String.valueOf(value));
    }

    protected static String formatLabel(Context context, int resID, String value) {
        return formatLabel(context, context.getString(resID), value);
    }

    public static String formatLabel(Context context, String label, String value) {
        return label + context.getString(R.string.com_sep) + " " + value;
    }

    protected ArrayAdapter createAdapter(List<ShareItem> items) {
        return createShareAdapter(context, items);
    }

    protected String formatLabel(int resID, int value) {
        return formatLabel(context, resID, value);
    }

    /**
     * Uses the same layout as formatLabel, with the value taken from TimeOfDay.toDisplayString for
     * this context.
     */
    protected String formatLabel(String label, DateUtils.TimeOfDay timeOfDay) {
        return label + context.getString(R.string.com_sep) + " " + timeOfDay.toDisplayString(context);
    }

    protected abstract void onShare();

    /**
     * Must run before bindSummary or showShareDialog, since both use the fields assigned here
     * without null checks. The layout needs every listed id, or a later call on a missing view
     * throws. With attachToRoot true, the inflated views become children of this card.
     */
    protected void inflateViews(int layout) {
        LayoutInflater.from(context).inflate(layout, this, true);

        timeView = (TextView) findViewById(R.id.txtTime);
        ldcTimeView = (TextView) findViewById(R.id.txtTimeLDC);
        publisherView = (TextView) findViewById(R.id.txtPublisher);
        milesView = (TextView) findViewById(R.id.txtMiles);
        placementsView = (TextView) findViewById(R.id.txtPlacements);
        videoView = (TextView) findViewById(R.id.txtVideo);
        booksView = (TextView) findViewById(R.id.txtBooks);
        tractsView = (TextView) findViewById(R.id.txtTracts);
        magazinesView = (TextView) findViewById(R.id.txtMagazines);
        returnVisitsView = (TextView) findViewById(R.id.txtReturnVisits);
        bibleStudiesView = (TextView) findViewById(R.id.txtBibleStudies);

        publisherView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fireCardClick();
            }
        });

        buttonSeparator = findViewById(R.id.sepButtons);
        shareButton = (Button) findViewById(R.id.btnShare);
        // Strips "..." from the menu text, so a label such as "Share..." reads "Share" on the
        // button. The same button text later titles the share dialog.
        shareButton.setText(context.getString(R.string.com_menu_share).replace("...", ""));
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onShare();
            }
        });

        optionsButton = (Button) findViewById(R.id.btnOptions);
        optionsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptions();
            }
        });
    }

    /**
     * Values of zero or less write no row. Other values are formatted to one decimal by
     * CardAverage and added as a bullet through addStringRow.
     */
    protected void addFloatRow(HtmlBuilder html, int labelID, float value) {
        if (value > 0) {
            addStringRow(html, labelID, CardAverage.formatOneDecimal(value));
        }
    }

    /**
     * Unlike addCountRow, this writes an HTML field rather than a bullet. Values of zero or less
     * are skipped.
     */
    protected void addIntRow(HtmlBuilder html, int labelID, int value) {
        if (value > 0) {
            html.addField(context.getString(labelID), String.valueOf(value));
        }
    }

    protected void addStringRow(HtmlBuilder html, int labelID, String value) {
        // like appendStringLine: an empty value (no notes) writes no row, not "Notes: null"
        if (!StringUtils.isBlank(value))
        html.addBullet(StringUtils.formatLabel(context, labelID, value));
    }

    /**
     * Writes the bullet unconditionally, even when value is blank.
     */
    protected void addRow(HtmlBuilder html, String label, String value) {
        html.addBullet(StringUtils.formatLabel(context, label, value));
    }

    /**
     * Makes the card visible and refills every label, so one card can be rebound to a new summary.
     * The placements label shows the sum of placements, books, tracts and magazines: 2, 1, 3 and 4
     * show as 10.
     */
    protected void bindSummary(AttendanceSaver.ReportStats summary, String ldcLabel, boolean allowMiles) {
        setVisibility(VISIBLE);
        this.summary = summary;

        publisherView.setText(summary.name);
        publisherView.setVisibility(summary.showName ? VISIBLE : GONE);

        // The LDC row is labelled with ldcLabel and hidden when the time is empty, so a
        // stale value from a previous bind never stays visible.
        if (!summary.otherTime.isZero()) {
            ldcTimeView.setText(formatLabel(ldcLabel, summary.otherTime));
            ldcTimeView.setVisibility(VISIBLE);
        } else {
            ldcTimeView.setVisibility(GONE);
        }

        // The miles row appears only when a nonzero distance unit is stored and the caller passes
        // allowMiles. Otherwise it is hidden.
        if (settings.distance != 0 && allowMiles) {
            milesView.setVisibility(VISIBLE);
            milesView.setText(formatLabel(settings.getDistanceUnit(), summary.miles));
        } else {
            milesView.setVisibility(GONE);
        }

        placementsView.setText(formatLabel(R.string.loc_Placements, summary.placements
                + summary.books + summary.tracts + summary.magazines));

        videoView.setText(formatLabel(R.string.loc_Video, summary.videos));
        booksView.setText(formatLabel(R.string.loc_Books, summary.books));
        tractsView.setText(formatLabel(R.string.loc_Tracts, summary.tracts));
        magazinesView.setText(formatLabel(R.string.loc_Magazines, summary.magazines));

        // Older periods list books, tracts and magazines instead of placements and video
        boolean legacyFormat = summary.periodType == 1 ? summary.reportDate.year < 2016 : summary.reportDate.serviceYear() < 2015;

        // Exactly one of the two row groups is visible after each bind. When periodType is 1, a
        // report year of 2015 is legacy and 2016 is not. Other period types compare the service
        // year, so 2014 is legacy and 2015 is not.
        placementsView.setVisibility(legacyFormat ? GONE : VISIBLE);
        videoView.setVisibility(legacyFormat ? GONE : VISIBLE);

        booksView.setVisibility(legacyFormat ? VISIBLE : GONE);
        tractsView.setVisibility(legacyFormat ? VISIBLE : GONE);
        magazinesView.setVisibility(legacyFormat ? VISIBLE : GONE);

        returnVisitsView.setText(formatLabel(R.string.loc_ReturnVisit_plural, summary.returnVisits));
        bibleStudiesView.setText(formatLabel(R.string.loc_BibleStudy_plural, summary.bibleStudies));
    }

    protected void shareText(String msg) {
        shareText(msg, null);
    }

    /**
     * Html.fromHtml turns msg into plain text, so callers may pass HTML markup. The type stays
     * text/plain even when an attachment stream is added.
     */
    protected void shareText(String msg, Uri attachment) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(msg).toString());
        if (attachment != null) {
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
        }
        intent.setType("text/plain");

        activity.startActivity(intent);
    }

    /**
     * Plain-text counterpart of addIntRow. It appends the label, separator, a space, the value and
     * a newline, and skips values of zero or less.
     */
    protected void appendIntLine(StringBuilder sb, int labelID, int value) {
        if (value > 0) {
            sb.append(context.getString(labelID));
            sb.append(context.getString(R.string.com_sep));
            sb.append(" ");
            sb.append(value);
            sb.append("\n");
        }
    }

    /**
     * Same line format as appendIntLine, skipping any value StringUtils.isBlank reports as blank.
     */
    protected void appendStringLine(StringBuilder sb, int labelID, String value) {
        if (!StringUtils.isBlank(value)) {
            sb.append(context.getString(labelID));
            sb.append(context.getString(R.string.com_sep));
            sb.append(" ");
            sb.append(value);
            sb.append("\n");
        }
    }

    /**
     * The list always starts with the loc_email_2, loc_prefReportsSendTextTitle_2 and loc_excel
     * entries. Non-null extra items follow in the order given. A selection passes only the title
     * resource id on, so two items sharing a title resource cannot be told apart by
     * onOptionSelected. Cancel and back simply dismiss the dialog.
     */
    protected void showShareDialog(ShareItem... items) {
        final List<ShareItem> options = new ArrayList<>();

        options.add(new ShareItem(R.string.loc_email_2, context.getString(R.string.loc_email_share)));
        options.add(new ShareItem(R.string.loc_prefReportsSendTextTitle_2,
                context.getString(R.string.loc_prefReportsSendTextSummary_2)));
        options.add(new ShareItem(R.string.loc_excel, context.getString(R.string.loc_excel_share)));

        if (items != null) {
            for (ShareItem item : items) {
                if (item != null) {
                    options.add(item);
                }
            }
        }

        new AlertDialog.Builder(context).setTitle(shareButton.getText())
                .setIcon(R.drawable.ic_share_grey400_24dp)
                .setAdapter(createAdapter(options), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int pos) {
                        // pos indexes the same options list that backs the adapter, so each
                        // position maps directly to its item.
                        onOptionSelected(options.get(pos).titleRes);
                    }
                })
                .setCancelable(true)
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    protected abstract void onOptionSelected(int titleRes);

    protected abstract void onOptions();

    /**
     * Like addIntRow, but the count is written as a bullet through addStringRow. Zero or negative
     * counts are skipped.
     */
    protected void addCountRow(HtmlBuilder html, int labelID, int value) {
        if (value > 0) {
            addStringRow(html, labelID, String.valueOf(value));
        }
    }

    protected void fireCardClick() {
        if (cardClickListener != null) cardClickListener.onClick(this);
    }

    public void setOnClickCardListener(OnClickListener listener) {
        cardClickListener = listener;
    }

    /**
     * The fields are package-private and filled by loadSettings. getDistanceUnit maps the stored
     * distance to the label resource used for the miles row.
     */
    public static class ReportSettings {
        boolean sendEmail, sendSms, sendText;
        String emailAddress, smsNumber;
        String header, footer;
        boolean attachPdf;
        boolean ldc;
        String tpUser;
        int distance;

        public int getDistanceUnit() {
            return ReportHelper.getPioneerDistanceLabel(distance);
        }
    }

    public static class ShareItem {
        int titleRes;
        String detail;

        public ShareItem(int titleRes, String detail) {
            this.titleRes = titleRes;
            this.detail = detail;
        }

        /**
         * ArrayAdapter uses this value for text1 before createShareAdapter's getView replaces it
         * with the title.
         */
        @Override
        public String toString() {
            return detail;
        }
    }
}
