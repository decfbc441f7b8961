package com.service.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.service.common.R;

import java.util.ArrayList;

/**
 * Logs errors, shows messages (Toast for short notices, AlertDialog for alerts), builds message
 * texts from string resources and sends e-mail, SMS and share intents. Messages built from an id
 * and an int[] put each resource in its own paragraph; the String forms put each part on its own line.
 */
public class ErrorReporter {

    private static final String TAG = "ErrorReporter";

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    // ---------- logging and reporting ----------

    public static void log(Throwable e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void log(Throwable e, Context context) {
        log(e);
    }

    public static void logError(Throwable e) {
        log(e);
    }

    public static void logException(Throwable e, Context context) {
        log(e);
    }

    public static void report(Throwable e) {
        log(e);
    }

    /** Logs the error and tells the user about it. */
    public static void report(Throwable e, Context context) {
        showError(e, context);
    }

    public static void report(Context context, Throwable e) {
        showError(e, context);
    }

    public static void report(Context context) {
        showError(context);
    }

    public static void reportError(Throwable e, Context context) {
        showError(e, context);
    }

    public static void reportException(Throwable e, Context context) {
        showError(e, context);
    }

    public static void handleException(Throwable e, Context context) {
        showError(e, context);
    }

    // ---------- messages ----------

    /**
     * Shows the text as a Toast, from another thread through the activity's UI thread. Returns
     * false when it cannot be shown (no text, or another thread with no activity to post to).
     */
    public static boolean showMessage(Context context, CharSequence text) {
        return toast(context, text, Toast.LENGTH_LONG);
    }

    private static boolean toast(final Context context, final CharSequence text, final int duration) {
        if (context == null || text == null) return false;
        if (isMainThread()) {
            Toast.makeText(context, text, duration).show();
        } else if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, duration).show();
                }
            });
        } else {
            return false;
        }
        return true;
    }

    public static boolean showMessage(Context context, int resId) {
        return context != null && showMessage(context, context.getText(resId));
    }

    public static void showMessageId(Context context, int resId) {
        showMessage(context, resId);
    }

    public static void showMessageRes(Context context, int resId) {
        showMessage(context, resId);
    }

    public static void showNotice(Context context, int resId) {
        showMessage(context, resId);
    }

    public static void showText(Context context, CharSequence text) {
        showMessage(context, text);
    }

    public static void showToast(Context context, int resId) {
        if (context != null) showToastText(context, context.getText(resId));
    }

    public static void showToastText(Context context, CharSequence text) {
        toast(context, text, Toast.LENGTH_SHORT);
    }

    /** Shows the text in an AlertDialog with an OK button (as a Toast when the context is no Activity). */
    public static void showAlert(Context context, final CharSequence text) {
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            showMessage(context, text);
            return;
        }
        final Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
            }
        });
    }

    public static void showAlertRes(Context context, int resId) {
        showAlert(context, context.getText(resId));
    }

    public static void showError(Context context) {
        showMessage(context, R.string.com_error);
    }

    public static void showError(Context context, int resId) {
        showMessage(context, resId);
    }

    /** Logs the error and shows its message. */
    public static void showError(Throwable e, Context context) {
        log(e);
        if (context == null) return;
        String message = e.getLocalizedMessage();
        showMessage(context, message == null ? context.getString(R.string.com_error)
                : context.getString(R.string.com_error).concat("\n").concat(message));
    }

    public static void showSaveError(Context context) {
        showMessage(context, R.string.com_save_failed);
    }

    public static void showSaveFailed(Context context) {
        showSaveError(context);
    }

    // ---------- message texts ----------

    /** The resource formatted with the argument. */
    public static String formatString(Context context, int resId, String arg) {
        return context.getString(resId, arg);
    }

    public static String formatString(Context context, int resId, int[] moreIds) {
        return joinResources(context, resId, moreIds);
    }

    public static String formatMessage(Context context, int resId, String arg) {
        return formatString(context, resId, arg);
    }

    /** The first resource formatted with the argument, then the second resource as a new paragraph. */
    public static String formatMessage(Context context, int resId, String arg, int nextId) {
        return context.getString(resId, arg).concat("\n\n").concat(context.getString(nextId));
    }

    public static String formatMessage(Context context, int resId, int[] moreIds) {
        return joinResources(context, resId, moreIds);
    }

    public static String buildMessage(Context context, int resId, int[] moreIds) {
        return joinResources(context, resId, moreIds);
    }

    public static String buildHelpText(Context context, int resId, int[] moreIds) {
        return joinResources(context, resId, moreIds);
    }

    public static String helpText(Context context, int resId, int[] moreIds) {
        return joinResources(context, resId, moreIds);
    }

    public static String joinStrings(Context context, int resId, int[] moreIds) {
        return joinResources(context, resId, moreIds);
    }

    public static String joinMessages(Context context, int resId, int[] moreIds) {
        return joinResources(context, resId, moreIds);
    }

    /** The texts one per line. */
    public static String joinMessages(String... parts) {
        return joinLines(parts);
    }

    public static String joinLines(String... lines) {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            if (sb.length() > 0) sb.append('\n');
            if (line != null) sb.append(line);
        }
        return sb.toString();
    }

    public static String formatRoundText(String first, String second) {
        return joinLines(first, second);
    }

    private static String joinResources(Context context, int resId, int[] moreIds) {
        StringBuilder sb = new StringBuilder(context.getString(resId));
        if (moreIds != null) {
            for (int id : moreIds) sb.append("\n\n").append(context.getString(id));
        }
        return sb.toString();
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            log(e);
            return "";
        }
    }

    public static String getAppVersion(Context context) {
        return getVersionName(context);
    }

    // ---------- e-mail, SMS and share ----------

    /**
     * Puts subject, text and recipients into the intent and starts it through a chooser titled
     * titleRes. byEmail gives the intent the e-mail type when it has none yet.
     */
    public static void shareIntent(Intent intent, boolean byEmail, Context context, int titleRes, String subject, CharSequence text, String... to) {
        if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (text != null) intent.putExtra(Intent.EXTRA_TEXT, text);
        if (to != null && to.length > 0 && to[0] != null) intent.putExtra(Intent.EXTRA_EMAIL, to);
        if (intent.getType() == null && intent.getData() == null) intent.setType(byEmail ? "message/rfc822" : "text/plain");
        start(context, Intent.createChooser(intent, context.getString(titleRes)));
    }

    /** Starts the intent (as a new task outside an activity); says so when no app takes it. */
    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showMessage(context, R.string.com_NotAvailable);
        }
    }

    private static Intent sendIntent(Uri attachment) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (attachment != null) {
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return intent;
    }

    /** Sends subject, HTML body (as sendReport) and attachment by e-mail (byEmail) or to any app that takes them. */
    public static void sendEmail(Context context, boolean byEmail, String subject, String body, Uri attachment, String... to) {
        sendReport(context, byEmail, subject, body, attachment, to);
    }

    public static void sendEmail(Context context, int titleRes, String subject, String body, Uri attachment, String[] to) {
        shareIntent(sendIntent(attachment), true, context, titleRes, subject, body, to);
    }

    public static void sendEmail(Context context, String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        shareIntent(intent, true, context, R.string.com_menu_share, subject, body);
    }

    public static void sendReportEmail(Context context, int titleRes, String subject, String body, Uri attachment, String[] to) {
        sendEmail(context, titleRes, subject, body, attachment, to);
    }

    /** Sends an HTML report: the text as styled text plus the HTML itself. */
    public static void sendReport(Context context, boolean byEmail, String subject, String html, Uri attachment, String... to) {
        Intent intent = sendIntent(attachment);
        intent.putExtra(Intent.EXTRA_HTML_TEXT, html);
        if (!byEmail) intent.setType("text/html");
        shareIntent(intent, byEmail, context, R.string.com_menu_share, subject, Html.fromHtml(html), to);
    }

    public static void sendFiles(Context context, boolean byEmail, String subject, String body, ArrayList<Uri> files, String to) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent(intent, byEmail, context, R.string.com_menu_share, subject, body, to);
    }

    public static void sendSms(Context context, String number, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (number == null ? "" : number)));
        intent.putExtra("sms_body", body);
        start(context, intent);
    }

    public static void shareText(Context context, int subjectRes, String text, String link, String[] to) {
        shareIntent(new Intent(Intent.ACTION_SEND), false, context, R.string.com_menu_share, context.getString(subjectRes), text.concat(link), to);
    }
}
