/*
 * Static helpers shared by the app's activities: API-level branches, unit and theme lookups,
 * tolerant parsing of text fields, dialog builders for text input, confirmation and group editing,
 * locale switching, runtime permission checks and a set of timed prompts. Most dialog helpers
 * build an AlertDialog, show it at once and report back only through the callback they receive, so
 * callers carry on in that callback rather than from a return value. The prompt logic keeps its
 * state in the default SharedPreferences: a FirstInstall time written by checkFirstRunAndVersion,
 * one due-time key per prompt and one shared LastDayNews key. Because of that shared key,
 * isPromptDue lets at most one prompt through per calendar day, and checkAllPrompts stops at the
 * first prompt it shows. A separate preferences file named BackgroundApps holds the flags for the
 * power-management dialog. GroupFilter turns a group id into a SQL filter whose placeholders must
 * be filled by its own addSelectionArgs, in the same order.
 */
package com.service.common;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.service.util.ErrorReporter;
import com.service.util.StringUtils;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.preferences.MainPreferencesBase;
import com.service.common.preferences.MainPreferencesBaseHeader;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EmailAutoComplete;
import com.service.common.widgets.MyToolbar;
import com.service.common.widgets.PhoneContactAutoComplete;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AppUtils {

    /**
     * Both bounds are inclusive: with min 21 and max 23, devices on API 21, 22 and 23 pass and API
     * 24 fails.
     */
    public static boolean isSdkInRange(int min, int max) {
        return android.os.Build.VERSION.SDK_INT >= min && android.os.Build.VERSION.SDK_INT <= max;
    }
    public static int getSdkVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }
    /**
     * True from API 8 on, since the test is strictly greater than 7.
     */
    public static boolean isApiAboveSeven() {
        return getSdkVersion() > 7;
    }

    /**
     * Gives the 1/0 form that booleanToString and checkedAsInt build on, so flags stored or
     * compared as integer columns use the same encoding.
     */
    public static int boolToInt(boolean val) {
        return (val ? 1 : 0);
    }

    // true when the single-page preferences screen is used instead of the headers screen
    public static boolean useSinglePanePreferences(Context context) {
        // Devices below HONEYCOMB always get the headers screen. From HONEYCOMB on, only
        // extra-large layouts get the headers screen, so phones and large but not extra-large
        // tablets get the single page.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
            return false;

        return !isTabletLayout(context);
    }

    public static float getDensity(Context c) {
        return c.getResources().getDisplayMetrics().density;
    }
    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating: 3 dp at
     * density 1.5 gives 4.5 + 0.5 = 5.0, so 5 px. The cast truncates toward zero, so negative dp
     * values do not round the same way.
     */
    public static int dpToPx(float density, int dp)
    {
        return (int)(dp * density + 0.5F);
    }
    /**
     * Divides by the system-wide density from Resources.getSystem(), not by the density of ctx's
     * own resources. For example, 48 px at density 3.0 gives 16 dp, and the result is not rounded.
     */
    public static float pxToDp(Context ctx, float px)
    {
        ctx.getResources();
        float d = Resources.getSystem().getDisplayMetrics().density;
        return (px / d);
    }
    /**
     * Multiplies by the system-wide density and keeps the fraction: 10 dp at density 1.5 gives
     * 15.0. Use scaleDpInt when a whole, rounded pixel count from the context's own metrics is
     * needed.
     */
    public static float dpToPxFloat(Context ctx, float dp)
    {
        ctx.getResources();
        float d = Resources.getSystem().getDisplayMetrics().density;
        return (dp * d);
    }
    /**
     * Uses the density of ctx's own resources and rounds through dpToPx, so 16 dp at density 2.625
     * gives 42.0 + 0.5, which becomes 42 px.
     */
    public static int scaleDpInt(Context ctx, int dp) {
        return dpToPx(getDensity(ctx), dp);
    }

    public static int getAccentColor(Context context) {

        return resolveThemeColor(context, R.attr.colorAccent);
    }
    public static int getPrimaryColor(Context context) {

        return resolveThemeColor(context, R.attr.colorPrimary);
    }
    public static int getPrimaryDarkColor(Context context) {

        return resolveThemeColor(context, R.attr.colorPrimaryDark);
    }
    /**
     * resolveAttribute is called with resolveRefs true, so an attribute that points at a color
     * resource is followed and data holds the final color value, not a reference id.
     */
    public static int resolveThemeColor(Context context, int customAttr) {

        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(customAttr, typedValue, true);
        return typedValue.data;
    }
    /**
     * Returns the resource id the attribute refers to, such as a drawable. The dialog builders in
     * this class pass it to setIcon so that their icons follow the current theme.
     */
    public static int resolveThemeResourceId(Context context, int customAttr) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(customAttr, typedValue, true);
        return typedValue.resourceId;
    }
    /**
     * Only valid for dialogs built by AlertDialog with a choice list. The cast throws for any
     * other DialogInterface, and getCheckedItemPosition gives the list's invalid position when
     * nothing is checked.
     */
    public static int getCheckedPosition(DialogInterface dialog) {
        return ((AlertDialog) dialog).getListView().getCheckedItemPosition();
    }
    public static int checkedAsInt(CheckBox chk) {
        return boolToInt(chk.isChecked());
    }
    /**
     * Chooses one of three helpers by API level (HONEYCOMB and up, FROYO and up, or older) and
     * returns whatever that helper computes for the list.
     */
    public static int getListCheckedCount(ListView listView) {
        if (getSdkVersion() >= android.os.Build.VERSION_CODES.HONEYCOMB)
            return CursorColumnTypes.getCheckedCount(listView);
        else if (getSdkVersion() >= android.os.Build.VERSION_CODES.FROYO)
            return ListViewCheckedHelper.getCheckedCount(listView);
        else
            return CursorWindowColumnTypes.getCheckedCount(listView);
    }

    /**
     * When nothing is selected, returns 0 instead of the spinner's invalid-row id, so callers can
     * treat 0 as "no choice" and compare it with ordinary ids.
     */
    public static long getSelectedSpinnerId(Spinner spinner) {
        if (spinner.getSelectedItem() == null)
            return 0;
        return spinner.getSelectedItemId();
    }

    /**
     * From API 23 the Context method is used and follows the context's theme. Older releases fall
     * back to the Resources lookup without a theme.
     */
    public static int getColorCompat(Context context, int colorId) {
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColor(colorId);
        } else {
            return context.getResources().getColor(colorId);
        }
    }
    /**
     * Masks out only the size bits of screenLayout, because the field also packs other flags. The
     * >= comparison then accepts extra-large and any larger size constant.
     */
    public static boolean isTabletLayout(Context context) {
        Configuration configuration = context.getResources().getConfiguration();

        return (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * From API 13 the configuration already holds the width in dp. Older releases divide pixels by
     * density and truncate, so 1080 px at density 3.0 gives 360 dp.
     */
    public static int getScreenWidthDp(Context context) {
        if (getSdkVersion() >= 13)
            return context.getResources().getConfiguration().screenWidthDp;
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int) (displayMetrics.widthPixels / displayMetrics.density);
    }
    /**
     * Follows the same two paths as getScreenWidthDp: 1920 px at density 3.0 gives 640 dp before
     * API 13.
     */
    public static int getScreenHeightDp(Context context) {
        if (getSdkVersion() >= 13)
            return context.getResources().getConfiguration().screenHeightDp;
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int) (displayMetrics.heightPixels / displayMetrics.density);
    }

    /**
     * Overlays R.style.DialogLayoutTheme on the caller's theme, so views inflated for dialogs take
     * their styling from that style while unset attributes still come from the activity theme.
     */
    private static ContextThemeWrapper getThemeWrapper(Context context) {
        return new ContextThemeWrapper(context, R.style.DialogLayoutTheme);
    }
    private static LayoutInflater getDialogInflater(Context context) {
        ContextThemeWrapper contextWrapper = getThemeWrapper(context);
        return LayoutInflater.from(contextWrapper);
    }

    /**
     * Inflates with a null parent, so the root's layout parameters from XML are not applied. The
     * returned view is meant to be handed to a dialog's setView, which supplies its own parent.
     */
    public static View inflateLayout(Context context, int layoutId) {
        LayoutInflater dialogInflater = getDialogInflater(context);
        return dialogInflater.inflate(layoutId, null);
    }

    public static void showConfirmDialogRes(Context context, String title, int messageRes, DialogInterface.OnClickListener onYes) {
        showConfirmDialog(context, title, context.getString(messageRes), onYes);
    }
    public static void showDeleteConfirm(Context context, String title, DialogInterface.OnClickListener onYes) {
        // Fixes the message to the shared delete-confirmation string, so callers only choose the
        // title and what happens on OK.
        showConfirmDialogRes(context, title, R.string.com_deleteRecord_2, onYes);
    }
    /**
     * Only OK runs onYes. Cancel has a null listener, so it just dismisses, and dismissing by back
     * press reports nothing either.
     */
    public static void showConfirmDialog(Context context, final String title, String message, final DialogInterface.OnClickListener onYes){
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
        dlgAlert.setTitle(title);
        dlgAlert.setIcon(AppUtils.resolveThemeResourceId(context, R.attr.com_ic_warning));
        dlgAlert.setMessage(message);
        dlgAlert.setPositiveButton(android.R.string.ok, onYes);
        dlgAlert.setNegativeButton(android.R.string.cancel, null);
        dlgAlert.show();
    }
    /**
     * setContentView must run before findViewById, or R.id.toolbar cannot be found. The layout
     * must contain a MyToolbar with that id, otherwise the cast throws or a null toolbar is
     * installed.
     */
    public static void setupToolbar(int layoutId, AppCompatActivity context, boolean up) {

        context.setContentView(layoutId);

        MyToolbar toolbar = (MyToolbar) context.findViewById(R.id.toolbar);
        context.setSupportActionBar(toolbar); // Setting toolbar as the ActionBar with setSupportActionBar() call

        if (up) {
            // make it flat
            setElevationCompat(toolbar, 0);
        }
    }
    /**
     * applyLanguagePref runs before the layout is inflated and before setTitle, so both the views
     * and the title string resolve in the language chosen in preferences.
     */
    public static void setupActivityToolbar(AppCompatActivity context, int layoutId, int title, boolean up) {
        applyLanguagePref(context);
        setupToolbar(layoutId, context, up);
        context.setTitle(title);
    }
    /**
     * Does nothing below LOLLIPOP. View.setElevation takes pixels, and the argument is passed
     * through without scaling.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setElevationCompat(View view, float elevation) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setElevation(elevation);
        }
    }

    public static Drawable setIconEnabled(Drawable icon, Boolean enabled) {
        // An enabled icon gets full alpha back, and the disabled branch lowers it.
        if (enabled) {
            Log.w("GetIcon", "Icon.mutate().setAlpha(255)");
            icon.mutate().setAlpha(255);
            return icon;
        }
        // mutate() gives this drawable its own state, so lowering alpha to 30 of 255 does not also
        // dim other drawables loaded from the same resource.
        icon.mutate().setAlpha(30);
        return icon;
    }

    /**
     * StateListDrawable returns the first entry whose state set matches, so the pressed entry must
     * be added before the empty set. The empty set matches every state and acts as the fallback.
     */
    public static StateListDrawable createButtonStateDrawable(Context context) {
        int pressedColor = getPrimaryDarkColor(context);
        int normalColor = getPrimaryColor(context);
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        drawable.addState(new int[0], new ColorDrawable(normalColor));
        return drawable;
    }

    /**
     * Chooses the column-type helper by API level and returns its per-column type codes.
     * getRowData indexes this array by column index.
     */
    public static int[] getColumnTypes(Cursor c) {
        if (getSdkVersion() >= android.os.Build.VERSION_CODES.HONEYCOMB)
            return CursorColumnTypes.getColumnTypes(c);
        else
            return CursorWindowColumnTypes.getColumnTypes(c);
    }

    /**
     * Takes the part after the last occurrence of the separator string, trimmed. If the separator
     * were a comma, the text "Work, 123" would yield "123". split treats the separator as a
     * regular expression. Empty text returns null.
     */
    private static String extractPhoneNumber(Context context, View view) {
        String phone = ((TextView) view).getText().toString();
        if (StringUtils.isEmpty(phone))
            return null;
        String sep = context.getString(R.string.com_sep);
        String [] parts = phone.split(sep);
        return parts[parts.length-1].trim();
    }
    /**
     * FROYO and later use ListViewCheckedHelper, and older releases use CursorWindowColumnTypes.
     * The string format is whatever the chosen helper builds.
     */
    public static String getListCheckedIds(ListView listView) {
        if (getSdkVersion() >= android.os.Build.VERSION_CODES.FROYO)
            return ListViewCheckedHelper.getCheckedIdsString(listView);
        else
            return CursorWindowColumnTypes.getCheckedIdsString(listView);
    }

    /**
     * Builds the pattern from the width, so width 3 and number 7 give "%03d" and "007". A number
     * wider than the width is printed in full. A width of 0 gives "%00d", which String.format
     * rejects.
     */
    public static String formatZeroPadded(int number, int width) {
        return String.format("%0".concat(String.valueOf(width)).concat("d"), Integer.valueOf(number));
    }
    /**
     * Clears the text as well as hiding the view, so a recycled view never keeps stale content.
     * The return value tells the caller whether anything is shown.
     */
    public static boolean setTextOrHide(TextView txt, String text) {
        if (StringUtils.isEmpty(text)) {
            txt.setVisibility(View.GONE);
            txt.setText("");
            return false;
        }
        else {
            txt.setVisibility(View.VISIBLE);
            txt.setText(text);
            return true;
        }
    }
    /**
     * Same contract as setTextOrHide, but the visible text is StringUtils.formatLabel built from
     * the string resource id and the value.
     */
    public static boolean setTextOrHideFormatted(TextView txt, String text, Context context, int id) {
        if (StringUtils.isEmpty(text)) {
            txt.setVisibility(View.GONE);
            txt.setText("");
            return false;
        }
        else {
            txt.setVisibility(View.VISIBLE);
            txt.setText(StringUtils.formatLabel(context, id, text));
            return true;
        }
    }
    /**
     * Hidden when the date is unset; otherwise shows the date formatted with its period through
     * the given text resource. Returns whether the view is visible.
     */
    public static boolean bindStatus(TextView textView, DateUtils.CalendarDate statusDate, Context context, int textId) {
        if (statusDate.isUnset()) {
            textView.setVisibility(View.GONE);
            textView.setText("");
            return false;
        }
        else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(statusDate.formatWithResource(context, textId));
            return true;
        }
    }
    /**
     * Only an empty field fails, so whitespace counts as filled. Calling setError(null) on success
     * removes a marker left by an earlier failed check.
     */
    public static boolean validateRequired(EditText editText, Context context, boolean requestFocus) {
        if (editText.getText().length() == 0) {
            editText.setError(context.getString(R.string.com_Required));
            if (requestFocus)
                editText.requestFocus();
            return false;
        }
        editText.setError(null);
        return true;
    }
    public static int parseIntOrZero(String val) {

        return parseInt(val, 0);
    }
    /**
     * Returns the default for null or empty input and for anything Integer.valueOf rejects, such
     * as "12.5", " 3" with a leading space, or "3000000000", which is past int range.
     */
    public static int parseInt(String val, int defaultValue) {

        if (StringUtils.isEmpty(val))
            return defaultValue;
        try {
            return Integer.valueOf(val);
        }
        catch (Exception ex){
            return defaultValue;
        }
    }
    public static int parseIntField(EditText editText) {

        return parseIntOrZero(editText.getText().toString());
    }

    /**
     * Returns 0 for empty or unparsable text, so "abc" and "0" cannot be told apart.
     * Double.valueOf accepts forms such as "1e3", giving 1000.0.
     */
    public static double parseDoubleSafe(String val) {
        if (StringUtils.isEmpty(val))
            return 0;
        try {
            return Double.valueOf(val);
        }
        catch (Exception ex){
            return 0;
        }
    }
    public static double parseDoubleField(EditText editText) {

        return parseDoubleSafe(editText.getText().toString());
    }
    /**
     * Rounds half up instead of truncating: 7 / 2 = 3.5, which becomes 4, where integer division
     * would give 3. The division is done in double, so a zero denominator does not throw.
     */
    public static int divideInt(int numenator, int denominator) {
        return (int) divideRounded(numenator, denominator, 0);
    }
    public static double divideRounded(int numenator, int denominator, int scale) {
        return roundTo((double)numenator / denominator, scale);
    }
    /**
     * Scales, rounds and scales back: 1.2345 with scale 2 gives 123.45, rounded to 123, then 1.23.
     * Math.round rounds halves toward positive infinity, so -2.5 at scale 0 gives -2. The result
     * is still a double and can carry binary representation error.
     */
    public static double roundTo(double value, int scale) {
        value *= Math.pow(10, scale);
        value = Math.round(value);
        value /= Math.pow(10, scale);
        return value;
    }

    public static float parseFloatOrZero(String val) {
        return parseFloat(val, 0);
    }
    /**
     * Float.valueOf accepts forms such as "2.5f" or "1e2". Empty or rejected text gives the
     * default.
     */
    public static float parseFloat(String val, float defaultValue) {

        if (StringUtils.isEmpty(val))
            return defaultValue;
        try {
            return Float.valueOf(val);
        }
        catch (Exception ex){
            return defaultValue;
        }
    }
    public static float parseFloatField(EditText editText) {

        return parseFloatOrZero(editText.getText().toString());
    }

    /**
     * Keeps null as null instead of turning it into the text "null", so an absent value stays
     * absent when bound as a SQL argument.
     */
    public static String integerToString(Integer value) {
        if (value == null)
            return null;
        return String.valueOf(value);
    }
    public static String longToString(Long value) {
        if (value == null)
            return null;
        return String.valueOf(value);
    }
    /**
     * Encodes true and false as "1" and "0" through boolToInt, matching the integer form the SQL
     * filters compare against. Null stays null.
     */
    public static String booleanToString(Boolean value) {
        if (value == null)
            return null;
        return String.valueOf(AppUtils.boolToInt(value));
    }
    /**
     * Unlike parseIntOrZero, this keeps an empty or invalid field distinguishable from an entered
     * 0 by returning null.
     */
    public static Integer parseIntegerOrNull(String val) {
        if (StringUtils.isEmpty(val))
            return null;
        try {
            return Integer.valueOf(val);
        }
        catch (Exception ex){
            return null;
        }
    }
    public static Integer parseIntegerField(EditText editText) {
        return parseIntegerOrNull(editText.getText().toString());
    }
    /**
     * Does nothing when no view has focus. Clearing focus first keeps an edit field from taking
     * the keyboard straight back.
     */
    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            view.clearFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    /**
     * Applies to the activity's window mode, so it governs how the keyboard behaves when the
     * window gains focus, not a keyboard that is already open.
     */
    public static void hideKeyboardOnStart(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
    public static void openOwnPlayStore(Context context) {
        openStoreListing(context, context.getPackageName());
    }
    /**
     * Empty or null text gives null instead of an empty Uri.
     */
    public static Uri parseUriOrNull(String text) {
        return StringUtils.isEmpty(text) ? null : Uri.parse(text);
    }

    /**
     * Builds a view intent for the store's web listing with the package name appended. The system
     * resolves it to whichever app handles such links.
     */
    public static Intent createPlayStoreIntent(String packageName) {
        return new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=".concat(packageName)));
    }

    /**
     * Resolves both string resources and opens a single-line, sentence-capitalized text dialog.
     * The callback receives the given request id.
     */
    public static void showNamedInputDialogRes(String oldName, int titleRes, int messageRes,
                                               Activity context, int requestId,
                                               TextInputCallback onInputCallback) {
        showPlainTextInput(oldName, context.getString(titleRes),
                context.getString(messageRes), context, requestId, onInputCallback);
    }
    /**
     * Uses an EmailAutoComplete widget as the dialog body and reads the result from its inner text
     * view. The callback always receives request id 30003.
     */
    public static void showNamedInputDialogShort(String oldName, int titleRes, int messageRes,
                                               Activity context,
                                               TextInputCallback onInputCallback) {
        EmailAutoComplete emailAutoComplete = new EmailAutoComplete(context, null);
        showEditDialogRes(emailAutoComplete, emailAutoComplete.getTextView(),
                oldName, titleRes, messageRes, context, 30003, onInputCallback);
    }

    /**
     * The input type combines plain text with sentence capitalization, so the keyboard capitalizes
     * the first letter of each sentence.
     */
    public static void showPlainTextInput(String oldName, String title, String message,
                                          Activity context, int requestId, TextInputCallback onInputCallback) {
        showInputDialog(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                oldName, title, message, context, requestId, onInputCallback);
    }
    /**
     * The multi-line and long-message flags let Enter add a new line instead of closing the input.
     */
    public static void showMultiLineInput(String oldValue, String title, String message, Activity context, int requestId, TextInputCallback onInputCallback) {
        showInputDialog(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                oldValue, title, message, context, requestId, onInputCallback);
    }
    /**
     * Like showNamedInputDialogShort but with a PhoneContactAutoComplete body. The callback always
     * receives request id 30005.
     */
    public static void showPhoneInputDialog(String oldValue, int titleRes, int messageRes, Activity context, TextInputCallback onInputCallback) {
        PhoneContactAutoComplete phoneAutoComplete = new PhoneContactAutoComplete(context, null);

        showEditDialogRes(phoneAutoComplete, phoneAutoComplete.getTextView(), oldValue, titleRes,
                messageRes, context, 30005, onInputCallback);
    }
    /**
     * Even though it takes resource ids, this goes through showMultiLineInput, so the field
     * accepts several lines.
     */
    public static void showTextInputDialog(String initialText, int titleRes, int bodyRes,
                                                   Activity context, int requestId, TextInputCallback onInputCallback){

        showMultiLineInput(initialText, context.getString(titleRes), context.getString(bodyRes), context, requestId, onInputCallback);
    }
    private static void showEditDialogRes(View view, EditText editText, String initialText,
                                          int titleRes, int bodyRes, Activity context, int requestId, TextInputCallback onInputCallback) {
        showEditDialog(view, editText, initialText, context.getString(titleRes),
                context.getString(bodyRes), context, requestId, onInputCallback);
    }
    /**
     * Pads the body 16 dp on the sides and bottom and reports the raw, untrimmed text only when OK
     * is pressed. Cancel or back press ends silently. The dialog is shown before the old value is
     * written, so an EditTextAutoComplete already has its dialog reference once the text is set.
     */
    public static void showEditDialog(View view, final EditText editText, String oldValue,
                                      String title, String bodyText, final Activity context,
                                      final int requestId, final TextInputCallback onInputCallback) {
        int padding = scaleDpInt(context, 16);
        view.setPadding(padding, 0, padding, padding);

        AlertDialog.Builder alert = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(bodyText)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String value = editText.getText().toString();
                        onInputCallback.onOkClicked(requestId, value);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        final AlertDialog dialog = alert.create();
        // The keyboard opens with the dialog only when there is no previous value to look at, for
        // a new entry.
        if (StringUtils.isEmpty(oldValue)) {
            showSoftInputOnOpen(dialog);
        }
        dialog.show();
        // An auto-complete body gets the text through its own setText, and then learns which
        // dialog hosts it. A plain body writes straight into the EditText.
        if (view instanceof EditTextAutoComplete) {
            EditTextAutoComplete editTextAC = (EditTextAutoComplete) view;
            editTextAC.setText(oldValue);

            editTextAC.setCurrentDialog(dialog);
        }
        else
            editText.setText(oldValue);
    }
    /**
     * Wraps the EditText in a vertical LinearLayout so that the padding showEditDialog applies
     * goes on the container while the field fills its width.
     */
    public static void showInputDialog(int inputType, String oldValue, String title, String bodyText, final Activity context, final int requestId, final TextInputCallback onInputCallback) {

        final EditText editText = new EditText(context);
        editText.setInputType(inputType);

        LinearLayout v = new LinearLayout(context);
        v.setOrientation(LinearLayout.VERTICAL);
        v.addView(editText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        showEditDialog(v, editText, oldValue, title, bodyText, context, requestId, onInputCallback);

    }

    /**
     * Called only from an OK click, with the request id given to the dialog, so one activity can
     * route several dialogs through a single implementation.
     */
    public static interface TextInputCallback {
        void onOkClicked(int requestId, String value);
    }
    /**
     * Returns true when the app lacks ACCESS_NETWORK_STATE, because connectivity cannot be checked
     * then. A connecting network also counts as available. The toast appears only on the false
     * path and only when showMessage is true.
     */
    public static Boolean isNetworkAvailable(Context context, Boolean showMessage) {
        if (!AppUtils.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE))
            return true;

        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting())
            return true;
        else {
            if (showMessage)
                Toast.makeText(context, R.string.com_NotConnected, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Only 1 maps to true, so 2 or -1 read as false.
     */
    public static Boolean intToBoolean(int i) {
        return i == 1;
    }

    public static void setTitleWithLanguage(Activity context, int titleId) {

        applyLanguagePref(context);

        context.setTitle(titleId);

    }
    /**
     * Reads the language code stored under prefConflanguage. A missing preference gives "", which
     * parseLocale turns into the system locale. Any failure is reported and leaves the current
     * locale in place.
     */
    public static void applyLanguagePref(Activity context) {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            String lang = settings.getString("prefConflanguage","");
            setAppLocale(context, lang);
        }
        catch (Exception ex){
            ErrorReporter.handleException(ex, context);
        }
    }

    /**
     * "pt_BR" gives a language plus country locale and "fr" gives a language-only locale. Parts
     * after the second underscore are dropped, and an empty string returns the device's system
     * locale.
     */
    public static Locale parseLocale(String locale) {
        if ("".equals(locale))
            return Resources.getSystem().getConfiguration().locale;

        String [] parts = locale.split("_");
        return parts.length > 1 ? new Locale(parts[0],parts[1]) : new Locale(locale);
    }

    /**
     * Changes the base context's resources in place, so strings loaded after this call use the
     * locale while views already inflated keep their old text. That is why callers run it before
     * setContentView.
     */
    public static void setAppLocale(Activity context, String lang)  {

        Locale locale = parseLocale(lang);

        // Locale.setDefault is process-wide, so formatting that relies on the default locale, such
        // as String.format, follows the chosen language too.
        Locale.setDefault(locale);

        Resources resources = context.getBaseContext().getResources();

        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        Configuration configuration = resources.getConfiguration();

        configuration.locale = locale;

        // Layout direction is only set from JELLY_BEAN_MR1, so right-to-left mirroring for a
        // chosen language needs API 17 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLayoutDirection(locale);
        }

        resources.updateConfiguration(configuration, displayMetrics);

    }
    /**
     * Shows only an OK button. The callback runs only if the "don't show again" box is ticked when
     * OK is pressed.
     */
    public static void showDontShowAgainDialog(final Activity context, final int titleRes, final String text,
                                               final ConfirmCallback confirmCallback) {
        showDontShowAgainDialogWithCancel(context, titleRes, text, confirmCallback, null);
    }
    public static interface ConfirmCallback {
        public void onConfirmed();
    }
    /**
     * The Cancel button exists only when onCancel is given. Either button runs confirmCallback
     * when the box is ticked, and OK also forwards the click to onCancel when it is set.
     * Dismissing by back press or outside touch runs neither callback.
     */
    public static void showDontShowAgainDialogWithCancel(Activity context, final int titleRes, String text,
                                               final ConfirmCallback confirmCallback,
                                               final DialogInterface.OnClickListener onCancel) {
        View checkBoxView = inflateLayout(context, R.layout.com_dialog_checkbox);
        final AppCompatCheckBox checkBox = (AppCompatCheckBox) checkBoxView.findViewById(android.R.id.checkbox);

        checkBox.setText(R.string.com_dont_show_again_2);

        AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setIcon(AppUtils.resolveThemeResourceId(context, R.attr.com_ic_info))
                .setMessage(text)
                .setView(checkBoxView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (checkBox.isChecked()) {
                            confirmCallback.onConfirmed();
                        }
                        if (onCancel != null)
                            onCancel.onClick(dialog, which);
                    }
                });
        if (onCancel != null)
            dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (checkBox.isChecked()) {
                        confirmCallback.onConfirmed();
                    }
                }
            });

        dialog.show();
    }
    /**
     * The boolean under pref is written only after the box is ticked and OK is pressed. Until then
     * the dialog appears on every call, and afterwards it never appears.
     */
    public static void showOnceDialog(final Activity context, int titleRes, String message,
                                      final String pref) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (!prefs.getBoolean(pref, false))
            showDontShowAgainDialog(context, titleRes,
                    message
                    ,
                    new AppUtils.ConfirmCallback() {
                        @Override
                        public void onConfirmed() {
                            prefs.edit().putBoolean(pref, true).commit();
                        }
                    });
    }
    /**
     * From API O the shortcut is requested through ShortcutManager pinning, and the launcher asks
     * the user to confirm. Older releases send the legacy install broadcast and report success at
     * once, since that broadcast gives no answer. Failures go to ErrorReporter.
     */
    private static void addLauncherShortcut(Context context, Class<?> cls, int nameRes, int iconRes) {
        try {
            Intent shortcutIntent = new Intent(context, cls);
            shortcutIntent.setAction(Intent.ACTION_MAIN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                // Some launchers do not support pinning. In that case a not-available message is
                // shown and nothing is requested.
                if (shortcutManager == null || !shortcutManager.isRequestPinShortcutSupported()) {
                    ErrorReporter.showMessage(context, R.string.com_NotAvailable);
                    return;
                }

                // The shortcut id is the name resource id as text, so requesting the same nameRes
                // again reuses the same id and does not create a new one.
                ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, String.valueOf(nameRes));
                builder.setShortLabel(context.getString(nameRes));
                builder.setLongLabel(context.getString(nameRes));

                builder.setIcon(Icon.createWithResource(context, iconRes));
                builder.setIntent(shortcutIntent);
                shortcutManager.requestPinShortcut(builder.build(), null);

            } else {
                final Intent intent = new Intent();
                intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(nameRes));
                Intent.ShortcutIconResource iconResource =
                        Intent.ShortcutIconResource.fromContext(context, iconRes);
                intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

                intent.setAction(
                        "com.android.launcher.action.INSTALL_SHORTCUT");
                context.sendBroadcast(intent);

                ErrorReporter.showMessage(context, R.string.com_shortcut_added);
            }
        }
        catch (Exception ex){
            ErrorReporter.handleException(ex, context);
        }
    }

    /**
     * Proceeds only when checkPermissionFragment reports the permission as held. Otherwise a
     * request is issued through the fragment, and the caller has to call this again from the
     * fragment's permission result.
     */
    public static void addShortcut(Activity context, PreferenceFragment fragment, int requestCode, Class<?> cls, int nameRes, int iconRes) {
        if (AppUtils.checkPermissionFragment(context, fragment, requestCode, "com.android.launcher.permission.INSTALL_SHORTCUT"))
            AppUtils.addLauncherShortcut(context, cls, nameRes, iconRes);
    }

    /**
     * Inflates the shared group input layout and hands it to showGroupDialog, which picks the
     * title from the group id.
     */
    public static void showGroupDialogDefault(String displayName, long groupId, Activity context, GroupCreateListener listener) {
        showGroupDialog(displayName, groupId, context,
                inflateLayout(context, R.layout.com_input_group), listener);
    }
    /**
     * A groupId of -2 marks a new group: the name field starts empty, the keyboard opens and OK
     * calls onNewGroup. For an existing group, OK calls onEditGroup only when the listener
     * implements GroupActionListener, and a Delete button is added. The dialog cannot be cancelled
     * by back press, so one of its buttons must be used.
     */
    public static void showGroupEditDialog(final String displayName, final long groupId,
                                           final Activity context,
                                           String title, final View view,
                                           final GroupCreateListener listener) {
        final Boolean isNewGroup = groupId == -2L;

        final TextView input = (TextView) view.findViewById(R.id.txtInput);
        if (!isNewGroup)
            input.setText(displayName);

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(context.getString(R.string.com_name_2).concat(":"))
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String value = input.getText().toString();
                        if (isNewGroup)
                            listener.onNewGroup(value, view);
                        else if (listener instanceof GroupActionListener) {
                            ((GroupActionListener) listener).onEditGroup(groupId, value, view);
                        }
                        // Runs after every OK, whether or not an edit happened, so a Refreshable
                        // activity reloads its data.
                        notifyGroupChanged(context);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);

        // The delete label is the formatted delete string with an empty argument. Deleting needs a
        // second confirmation, and the listener must implement GroupActionListener because the
        // handler casts to it.
        if (!isNewGroup)
            builder.setNeutralButton(context.getResources().getString(R.string.com_menu_delete, ""), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    new AlertDialog.Builder(context)
                            .setTitle(displayName)
                            .setIcon(AppUtils.resolveThemeResourceId(context, R.attr.com_ic_warning))
                            .setMessage(R.string.com_deleteRecord_2)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The refresh happens only when the listener reports a
                                    // successful delete.
                                    if (((GroupActionListener) listener).onDeleteGroup(groupId))
                                        notifyGroupChanged(context);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null).show();
                }
            });
        final AlertDialog dialog = builder.create();
        // Only new groups open the keyboard right away, since an existing name is shown first for
        // review.
        if (isNewGroup) {
            showSoftInputOnOpen(dialog);
        }
        dialog.show();

        // The search button appears only for a GroupSearchListener; otherwise it is hidden. After
        // a search on an existing group the dialog is cancelled, while a new-group dialog stays
        // open.
        ImageButton btnProc = (ImageButton) view.findViewById(R.id.BtnProc);
        if (listener instanceof GroupSearchListener) {
            btnProc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    ((GroupSearchListener) listener).onSearchClick(groupId);
                    if (!isNewGroup) {
                        if (dialog != null)
                            dialog.cancel();
                    }
                }
            });
        }
        else {
            btnProc.setVisibility(View.GONE);
        }
    }
    /**
     * Must be called before show() so the window opens with the keyboard visible. Changing the
     * mode afterwards does not open it.
     */
    public static void showSoftInputOnOpen(AlertDialog dialog) {
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Chooses the "new group" title for id -2 and the plain group title for every other id.
     */
    public static void showGroupDialog(final String displayName, final long groupId,
                                       final Activity context, View view,
                                       final GroupCreateListener listener) {
        String title = context.getString(groupId == -2L ?
                R.string.com_Group_new : R.string.com_Group);
        showGroupEditDialog(displayName, groupId, context, title, view, listener);
    }

    /**
     * The activity itself must implement GroupCreateListener, or the cast throws.
     */
    public static void createNewGroupDialog(Activity context) {
        showGroupDialogDefault("", -2L, context, (GroupCreateListener) context);
    }
    /**
     * Does nothing for activities that do not implement Refreshable.
     */
    public static void notifyGroupChanged(final Activity context) {
        if (context instanceof Refreshable) {
            ((Refreshable) context).refresh();
        }
    }
    public interface Refreshable {
        void refresh();
    }
    /**
     * Two flags in the BackgroundApps file gate the dialog: skipBackgroundAppsMessage, set from
     * the checkbox, and hasPowerManagement, which defaults to true until a lookup finds no
     * settings screen. Yes opens the screen found, and No only dismisses.
     */
    public static void showBackgroundAppsDialog(final Context context, int msgId) {
        try {
            final SharedPreferences settings = context. getSharedPreferences("BackgroundApps", 0);
            final boolean siletMode = settings.getBoolean("skipBackgroundAppsMessage", false);
            boolean hasPowerManagement = settings.getBoolean("hasPowerManagement", true);

            if (siletMode || !hasPowerManagement)
                return;
            final Intent intent = findPowerManagerIntent(context);
            // Storing false means later calls return early without repeating the slow lookup.
            // resetPowerManagementPref sets the flag back to true after a system update.
            if (intent == null) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("hasPowerManagement", false);
                editor.commit();
                return;
            }

            View checkBoxView = inflateLayout(context, R.layout.com_dialog_checkbox);
            final AppCompatCheckBox checkBox = (AppCompatCheckBox) checkBoxView.findViewById(android.R.id.checkbox);
            checkBox.setText(R.string.com_dont_show_again_2);

            // The skip flag is saved as soon as the box is toggled, not when a button is pressed,
            // and unticking writes false again.
            checkBox
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("skipBackgroundAppsMessage", isChecked);
                            editor.commit();
                        }
                    });

            // The app name comes from labelRes. If the label is literal text rather than a
            // resource, labelRes is 0, getString throws, and the outer catch reports the error.
            new AlertDialog.Builder(context)
                    .setTitle(R.string.com_RunBackground_Title_2)
                    .setMessage(StringUtils.concatLines(
                            context.getString(msgId),
                            context.getString(R.string.com_RunBackground_xApp_2,
                                    context.getString(context.getApplicationInfo().labelRes))))
                    .setIcon(AppUtils.resolveThemeResourceId(context, R.attr.com_ic_warning))
                    .setView(checkBoxView)

                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            context.startActivity(intent);
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)

                    .show();
        }
        catch (Exception ex){
            ErrorReporter.handleException(ex, context);
        }
    }
    /**
     * Tries a fixed list of known power-management or auto-start settings screens in order and
     * returns the first one that resolves on this device, or null. Intent objects are reused by
     * resetting the class name, which is harmless because a match is returned immediately.
     */
    private static Intent findPowerManagerIntent(Context context) {
        final Intent intent = new Intent();
        intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity");
        if (isIntentResolvable(context, intent)) {
            return intent;
        }
        intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
        if (isIntentResolvable(context, intent)) {
            return intent;
        }
        // getLaunchIntentForPackage returns null when the package is missing, and
        // isIntentResolvable treats null as not resolvable.
        Intent intentProtectedApps = context.getPackageManager().getLaunchIntentForPackage("com.huawei.systemmanager");
        if (isIntentResolvable(context, intentProtectedApps)) {
            return intentProtectedApps;
        }
        Intent intentMiui = new Intent();
        intentMiui.setClassName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsContainerManagementActivity");
        if (isIntentResolvable(context, intentMiui)) {
            return intentMiui;
        }
        intentMiui.setClassName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        if (isIntentResolvable(context, intentMiui)) {
            return intentMiui;
        }
        Intent intentLetv = new Intent();
        intentLetv.setClassName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity");
        if (isIntentResolvable(context, intentLetv)) {
            return intentLetv;
        }
        intentLetv.setClassName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity");
        if (isIntentResolvable(context, intentLetv)) {
            return intentLetv;
        }
        intentLetv.setClassName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity");
        if (isIntentResolvable(context, intentLetv)) {
            return intentLetv;
        }
        intentLetv.setClassName("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity");
        if (isIntentResolvable(context, intentLetv)) {
            return intentLetv;
        }
        Intent intentProtectedAppsOppo = context.getPackageManager().getLaunchIntentForPackage("com.color.safecenter");
        if (isIntentResolvable(context, intentProtectedAppsOppo)) {
            return intentProtectedAppsOppo;
        }
        Intent intentProtectedAppsOppo1 = new Intent();
        intentProtectedAppsOppo1.setClassName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity");
        if (isIntentResolvable(context, intentProtectedAppsOppo1)) {
            return intentProtectedAppsOppo1;
        }
        Intent intenFunTouch = new Intent();
        intenFunTouch.setClassName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity");
        if (isIntentResolvable(context, intenFunTouch)) {
            return intenFunTouch;
        }
        intenFunTouch.setClassName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager");
        if (isIntentResolvable(context, intenFunTouch)) {
            return intenFunTouch;
        }
        intenFunTouch.setClassName("com.iqoo.secure", "com.iqoo.secure.MainGuideActivity");
        if (isIntentResolvable(context, intenFunTouch)) {
            return intenFunTouch;
        }
        intenFunTouch.setClassName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
        if (isIntentResolvable(context, intenFunTouch)) {
            return intenFunTouch;
        }
        intenFunTouch.setClassName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity");
        if (isIntentResolvable(context, intenFunTouch)) {
            return intenFunTouch;
        }
        intenFunTouch.setClassName("com.htc.pitroad", "com.htc.pitroad.landingpage.activity.LandingPageActivity");
        if (isIntentResolvable(context, intenFunTouch)) {
            return intenFunTouch;
        }
        intenFunTouch.setClassName("com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity");
        if (isIntentResolvable(context, intenFunTouch)) {
            return intenFunTouch;
        }
        Intent appIntent = context.getPackageManager().getLaunchIntentForPackage("com.asus.mobilemanager");
        if (isIntentResolvable(context, appIntent)) {
            return appIntent;
        }

        return null;
    }

    /**
     * MATCH_DEFAULT_ONLY counts only activities that can handle an implicit start, which is how
     * startActivity will resolve the intent.
     */
    private static boolean isIntentResolvable(Context context, Intent intent) {
        if (intent == null)
            return false;
        List list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return  list.size() > 0;
    }

    /**
     * Removes both flags, so the background-apps dialog can appear again and the settings-screen
     * lookup is repeated.
     */
    public static void clearBackgroundAppsPrefs(Context context) {
        try {
            context.
                    getSharedPreferences("BackgroundApps", 0).edit().clear().commit();
        }
        catch (Exception ex){
            ErrorReporter.handleException(ex, context);
        }
    }
    /**
     * Restores hasPowerManagement so the next showBackgroundAppsDialog searches again. The user's
     * skip choice is kept.
     */
    public static void resetPowerManagementPref(Context context) {
        try {
            context.
                    getSharedPreferences("BackgroundApps", 0).edit()
                    .putBoolean("hasPowerManagement", true)
                    .commit();
        }
        catch (Exception ex){
            ErrorReporter.handleException(ex, context);
        }
    }

    /**
     * Passes a fixed message resource to showBackgroundAppsDialog, so the same skip and
     * power-management flags apply.
     */
    public static void showProtectedAppsNotice(Context context) {
        showBackgroundAppsDialog(context, R.string.com_ProtectedApps_Notification_2);
    }

    public static void showCursorPickerRes(Cursor cursor, int titleRes, final Activity context,
                                           final GroupCreateListener listener)
    {
        showCursorPicker(cursor, context.getString(titleRes), context, listener);
    }
    /**
     * The cursor needs a Name column for display and an _id column, which SimpleCursorAdapter
     * requires and the click handler reads. The cursor is not closed here, because the adapter
     * keeps using it while the dialog is open. A null cursor shows nothing.
     */
    public static void showCursorPicker(final Cursor cursor, CharSequence title, final Activity context,
                                        final GroupCreateListener listener)
    {
        if (cursor != null)
        try {
            String[] columns = {"Name"};
            int[] columnIds = new int[]{android.R.id.text1};

            final SimpleCursorAdapter adapter = new SimpleCursorAdapter(context,
                    android.R.layout.simple_list_item_1, cursor, columns, columnIds, 0);

            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setIcon(AppUtils.resolveThemeResourceId(context, R.attr.com_ic_info))
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The clicked list position equals the cursor row, so moving the
                            // cursor there gives the name and id of the chosen group, which opens
                            // in the edit dialog.
                            cursor.moveToPosition(which);
                            String displayName = cursor.getString(cursor.getColumnIndex("Name"));
                            long groupId = cursor.getLong(cursor.getColumnIndex("_id"));

                            AppUtils.showGroupDialogDefault(displayName, groupId, context, listener);
                        }
                    })
                    .setNegativeButton(R.string.com_menu_close_2, null)
                    .show();
        }
        catch (Exception ex){
            ErrorReporter.handleException(ex, context);
        }
    }

    public static Bundle cursorToBundleNoClose(Cursor cursor) {
        return getRowData(cursor, false);
    }
    /**
     * Copies the current row into a Bundle keyed by column name. It returns null for a null cursor
     * or one not yet moved to a row, so callers must call moveTo first. With closeCursor the
     * cursor is closed even when reading throws.
     */
    public static Bundle getRowData(Cursor cursor, boolean closeCursor) {
        if (cursor == null || cursor.isBeforeFirst()) {
            if (cursor != null && closeCursor)
                cursor.close();
            return null;
        }

        Bundle b = new Bundle();

        // Types are read for the current row, so each column's Bundle value type follows the
        // stored value, not a declared schema.
        int[] columnTypes = getColumnTypes(cursor);
        try {
            for (String name : cursor.getColumnNames()) {
                int columnIndex = cursor.getColumnIndex(name);
                // getColumnIndex returns the first match, so when two columns share a name, both
                // entries read the first column's value and the later one overwrites the earlier.
                int cursorType = columnTypes[columnIndex];
                switch (cursorType)
                {
                    case Cursor.FIELD_TYPE_FLOAT:
                        b.putFloat(name, cursor.getFloat(columnIndex));
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        b.putInt(name, cursor.getInt(columnIndex));
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        b.putString(name, cursor.getString(columnIndex));
                        break;
                    // NULL and BLOB columns, and any code other than the ones handled below, fall
                    // through without a Bundle entry, so callers must expect missing keys.
                    default:
                        switch (cursorType) {
                            case 8: // long value
                                b.putLong(name, cursor.getLong(columnIndex));
                                break;
                            case 9: // double value
                                b.putDouble(name, cursor.getDouble(columnIndex));
                                break;
                        }
                        break;
                }
            }
        }
        finally {
            if (closeCursor)
                cursor.close();
        }
        return b;
    }
    /**
     * reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 means OpenGL ES 2.0
     * and anything at or above it passes.
     */
    public static boolean hasGlEs2(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        return info.reqGlEsVersion >= 0x20000;
    }
    public interface DatabaseMigrator {

        boolean onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion);
        void onCreate(SQLiteDatabase db);
        void onUpgrade(SQLiteDatabase db, int oldVersion);
    }
    /**
     * With showNeverMessage the first prompt waits 30 days from install and offers a Never button.
     * Otherwise it waits 15 days and has no Never button.
     */
    private static boolean showRatingPromptIfDue(Activity context, boolean showNeverMessage) {
        return showRatingDialog(context, showNeverMessage, showNeverMessage ? 30 : 15);
    }


    /**
     * Shows the rating prompt when the app is not marked as rated, a network is available and the
     * prompt is due. It returns true when the dialog was shown, so checkAllPrompts stops there.
     * Yes saves the time of the attempt and opens the store for result; markRatedIfLongUsed later
     * turns that time into the RatedPrefOk flag.
     */
    private static boolean showRatingDialog(final Activity activity, final boolean showNeverMessage, final int promptIntervalDays) {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
            final String RatedPref = "RatedPrefLastTime";
            // isPromptDue comes last because it writes the LastDayNews key when it passes. If it
            // ran first, an offline device would use up the day's prompt without seeing anything.
            if (!settings.getBoolean("RatedPrefOk", false)
                    && AppUtils.isNetworkAvailable(activity, false)
                    && AppUtils.isPromptDue(settings, RatedPref, promptIntervalDays)
                    ) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(R.string.com_PrefAboutRateTitle_2)
                        .setIcon(AppUtils.resolveThemeResourceId(activity, R.attr.com_ic_info))
                        .setCancelable(false)
                        .setMessage(ErrorReporter.joinMessages(activity,
                                R.string.com_RateMeMessage1_2, new int[]{R.string.com_RateMeMessage2_2}))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                                    editor.putLong("RatedPrefIntent", DateUtils.currentTimeSeconds());
                                    editor.commit();
                                    rateAppForResult(activity, 207);
                                } catch (Exception ex) {
                                    ErrorReporter.handleException(ex, activity);
                                }
                            }
                        })
                        .setNegativeButton(R.string.com_notNow, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Not now pushes the next due time promptIntervalDays ahead of
                                // now. Yes sets no delay, so after a yes the once-a-day gate is
                                // what keeps the prompt from repeating.
                                setPromptDelay(activity, RatedPref, promptIntervalDays);
                            }
                        });
                if (showNeverMessage)
                builder.setNeutralButton(R.string.com_never_2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Never sets the same RatedPrefOk flag that markRatedIfLongUsed sets, so
                        // both end the prompt for good.
                        setPromptDisabled(activity, "RatedPrefOk");
                    }
                });
                builder.show();
                return true;
            } else {
                return false;
            }
        }
        catch (Exception ex) {
            ErrorReporter.handleException(ex, activity);
            return false;
        }
    }

    private static void setPromptDisabled(Activity activity, String prefName) {
        try {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            editor.putBoolean(prefName, true);
            editor.commit();
        }
        catch (Exception ex){
            ErrorReporter.handleException(ex, activity);
        }
    }

    /**
     * Stores an absolute due time in seconds: 7 days from now is now + 604800. getPromptDueTime
     * then reads it instead of the install-based default.
     */
    private static void setPromptDelay(Activity activity, String prefId, int promptIntervalDays) {
        try {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            editor.putLong(prefId, DateUtils.currentTimeSeconds() + daysToSeconds(promptIntervalDays));
            editor.commit();
        }
        catch (Exception ex){
            ErrorReporter.handleException(ex, activity);
        }
    }
   /**
    * Runs the startup prompts in a fixed order (first-run bookkeeping, rating, backup, then each
    * requested promotion) and stops at the first one that shows a dialog. Because of the shared
    * daily gate, at most one of them can be shown per day.
    */
   public static boolean checkAllPrompts(Activity context, boolean showNeverMessage, PromoApp... extra) {

       // checkFirstRunAndVersion always returns false, so it never stops the chain. It must still
       // run first so FirstInstall exists before any due time is derived from it.
       if (checkFirstRunAndVersion(context))
           return true;

        if (AppUtils.showRatingPromptIfDue(context, showNeverMessage))
            return true;

        if (AppUtils.showBackupPrompt(context))
            return true;

        // Promotions run in the order the caller passes them, and a duplicate entry just repeats
        // the same check.
        for (PromoApp app :extra) {
            switch (app) {
                case Territory:
                    if (AppUtils.showTerritoryPromo(context))
                        return true;
                    break;
                case WaterMeter:
                    if (AppUtils.showWaterPromo(context))
                        return true;
                    break;
            }
        }
        return false;
    }

    /**
     * First due 50 days after install. After No it waits 7 days. Yes or Never disables it through
     * the Territories flag.
     */
    private static boolean showTerritoryPromo(Activity context) {
        return showAppPromo(context,
                "TerritoriesLastTime", "Territories",
                R.string.com_ShowNewApp_2, R.string.com_ShowTerritoryApp_2, 50, 7,
                "com.servico.territorios");
    }
    private static boolean showWaterPromo(Activity context) {

        // The boolean resource comes first, so on builds that turn this promotion off, isPromptDue
        // is never reached and the day's prompt is not used up.
        return context.getResources().getBoolean(R.bool.showWaterConsumptionApp) &&
            showAppPromo(context,
                "WaterLastTime", "WaterConsumption",
                R.string.com_ShowNewApp_2, R.string.com_ShowWaterConsumptionApp_2, 65, 14,
                "com.water.consumption");
    }
    /**
     * Asks to turn on automatic online backup unless it is already on or the user chose Never. It
     * first becomes due 15 days after install, and Not now defers it 7 days.
     */
    private static boolean showBackupPrompt(final Activity activity) {
        try {
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
            final String AskPref = "AskToEnabledLastTime3";
            String appNeverAgain = "DontAskToEnabled";
            if (!settings.getBoolean("prefDBOnlineBackupAuto", false)
                    && !settings.getBoolean(appNeverAgain, false)
                    && AppUtils.isPromptDue(settings, AskPref, 15)) {

                new AlertDialog.Builder(activity)
                        .setTitle(R.string.com_prefDBOnlineCategory_2)
                        .setIcon(AppUtils.resolveThemeResourceId(activity, R.attr.com_ic_warning))
                        .setMessage(ErrorReporter.joinMessages(activity,
                                R.string.com_enabledAutoBackupOnline1,
                                new int[]{R.string.com_enabledAutoBackupOnline2}))
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Yes opens the preferences with the PREFS_ONLINEBD action, which
                                // createPreferencesIntent uses to open the matching section. No
                                // delay is stored, so if backup is still off the prompt can come
                                // back on a later day.
                                startPreferenceActivity(activity, "PREFS_ONLINEBD");
                            }
                        })
                        .setNegativeButton(R.string.com_notNow, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setPromptDelay(activity, AskPref, 7);
                            }
                        })
                        .setNeutralButton(R.string.com_never_2, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setPromptDisabled(activity, "DontAskToEnabled");
                            }
                        })
                        .show();
                return true;
            } else {
                return false;
            }
        }
        catch (Exception ex) {
            ErrorReporter.handleException(ex, activity);
            return false;
        }
    }
    /**
     * Both the default-account and restore-menu preferences must be true. Either one missing
     * counts as false.
     */
    public static boolean isOnlineBackupRestoreEnabled(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean("prefDBOnlineAccountDefault", false)
                && settings.getBoolean("prefDBOnlineRestoreMenu", false)
                ;
    }

    /**
     * A stored value is an absolute due time in seconds. Without one, the due time is FirstInstall
     * plus the interval, so with a 15-day interval the prompt is due 1296000 seconds after
     * install. If FirstInstall is missing too, the default 0 makes the prompt due at once.
     */
    private static long getPromptDueTime(SharedPreferences settings, String promptPref, int promptIntervalDays) {
        if (settings.contains(promptPref))
            return settings.getLong(promptPref, 0);
        else {
            return settings.getLong("FirstInstall", 0) + daysToSeconds(promptIntervalDays);
        }
    }
    /**
     * Multiplies in int arithmetic, for example 30 days = 2592000. The result is widened to long
     * only after the multiplication.
     */
    private static long daysToSeconds(int days) {
        return days * 86400;
    }
    // due when the stored time has passed and no prompt was shown yet today
    private static boolean isPromptDue(SharedPreferences settings, String promptPref, int promptIntervalDays) {
        // Returns false and writes nothing while the due time is still ahead.
        final long promptTime = getPromptDueTime(settings, promptPref, promptIntervalDays);
        long currentTime = DateUtils.currentTimeSeconds();
        if (currentTime < promptTime)
            return false;

        Calendar calendar = Calendar.getInstance();
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);

        // The key is year.month.day, with Calendar's zero-based month, so it is compared only for
        // equality against the stored value and never parsed.
        String yearMonthDayNow = String.valueOf(year).concat(".").concat(String.valueOf(month)).concat(".")
                .concat(String.valueOf(day));
        final String lastDayPref = "LastDayNews";
        if (settings.getString(lastDayPref, "").equals(yearMonthDayNow))
            return false;

        // Writing the day here, before any dialog is built, means a caller that passes this check
        // and then shows nothing still uses up the day.
        setLastDay(settings, yearMonthDayNow, lastDayPref);
        return true;
    }
    private static void setLastDay(final SharedPreferences settings, final String day, String lastDayPref) {
        settings.edit().putString(lastDayPref, day).commit();
    }

    public enum PromoApp {
        Territory,
        WaterMeter
    }
    /**
     * Records the install time once, marks the current version code as seen, and tracks the last
     * API level. A new version or a new API level makes the application clear its data, and an API
     * change also resets the power-management lookup. Always returns false.
     */
    public static boolean checkFirstRunAndVersion(Activity activity) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        if (!settings.contains("FirstInstall")) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong("FirstInstall", DateUtils.currentTimeSeconds());
            editor.commit();
        }
        boolean clearData = false;
        String currentVersion = getVersionTag(activity);
        // Each version code gets its own boolean key, so every upgrade finds its key missing and
        // clears data exactly once for that version.
        if (!settings.getBoolean(currentVersion, false)) {
            settings.edit().putBoolean(currentVersion, true).apply();
            clearData = true;
        }
        final String lastSdkKey = "LastSDK";
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        // The first run also counts as a change, because the stored default is 0.
        if (sdkVersion != settings.getInt(lastSdkKey, 0)) {
            settings.edit().putInt(lastSdkKey, sdkVersion).apply();
            resetPowerManagementPref(activity);
            clearData = true;
        }
        if (clearData)
            ((CommonApplication)activity.getApplicationContext()).clearData(activity);

        return false;
    }
    /**
     * If the package lookup fails, the tag falls back to Version_0.
     */
    private static String getVersionTag(Context context) {

        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "Version_".concat(String.valueOf(versionCode));
    }
    /**
     * Shows a promotion for another app when its Never flag is clear and the prompt is due.
     * intervalDays sets only the first due time after install, while actualDelay is the wait after
     * No. Returns whether the dialog was shown.
     */
    private static boolean showAppPromo(Activity activity,
                                        final String lastTimePref, final String neverPref,
                                        int titleRes, int messageRes,
                                        int intervalDays, final int actualDelay, final String appPackage) {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
            if (!settings.getBoolean(neverPref, false)
                    && AppUtils.isPromptDue(settings, lastTimePref, intervalDays)
                    ) {
                final Activity finalActivity = activity;
                new AlertDialog.Builder(activity)
                        .setTitle(titleRes)
                        .setIcon(AppUtils.resolveThemeResourceId(activity, R.attr.com_ic_info))
                        .setMessage(StringUtils.concatResources(activity,
                                messageRes,
                                new int[]{R.string.com_TryIt_2}
                            )
                        )
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Yes also sets the Never flag before opening the store
                                    // listing, so the promotion is not offered again even if the
                                    // store fails to open.
                                    AppUtils.setPromptDisabled(finalActivity, neverPref);
                                    finalActivity.startActivity(createPlayStoreIntent(appPackage));
                                } catch (Exception ex) {
                                    ErrorReporter.handleException(ex, finalActivity);
                                }
                            }
                        })
                        .setNeutralButton(R.string.com_never_2, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppUtils.setPromptDisabled(finalActivity, neverPref);
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppUtils.setPromptDelay(finalActivity, lastTimePref, actualDelay);
                            }
                        })
                        .show();
                return true;
            } else
                return false;
        }
        catch (Exception ex) {
            ErrorReporter.handleException(ex, activity);
            return false;
        }
    }
    /**
     * Failures to start the activity, such as no app handling the link, are reported instead of
     * thrown.
     */
    public static void openStoreListing(Context context, String packageName) {
        try {
            context.startActivity(createPlayStoreIntent(packageName));
        }
        catch (Exception ex){
            ErrorReporter.handleException(ex, context);
        }
    }
    /**
     * Only the first result is checked, so it fits requests made for a single permission, as
     * checkPermissionInternal does. An empty array, from a cancelled request, counts as denied.
     */
    public static boolean onPermissionResult(Activity activity, int[] grantResults) {

        // If request is cancelled, the result arrays are empty.
        if (grantResults.length == 0
                || grantResults[0] != PackageManager.PERMISSION_GRANTED) {

            ErrorReporter.showMessage(activity, R.string.com_PermissionDenied_2);
            return false;
        }
        return true;
    }
    /**
     * The result arrives in the activity's onActivityResult under the given request code. The
     * rating prompt passes 207.
     */
    public static void rateAppForResult(Activity activity, int requestId) {
        try {
            activity.startActivityForResult(playStoreIntentForSelf(activity), requestId);
        }
        catch (Exception ex){
            ErrorReporter.handleException(ex, activity);
        }
    }
    private static Intent playStoreIntentForSelf(Activity activity) {
        return createPlayStoreIntent(activity.getPackageName());
    }

    /**
     * A request issued here is answered in the activity's own permission callback.
     */
    public static boolean checkPermission2(Activity activity, int requestId, String permission) {
        return checkPermissionInternal(activity, null, null, requestId, permission);
    }
    public static boolean checkPermissionFragment(Activity activity, PreferenceFragment fragment, int requestId, String permission) {
        return checkPermissionInternal(activity, fragment, null, requestId, permission);
    }
    public static boolean checkPermissionSupport(Activity activity, android.support.v4.app.Fragment fragment, int requestId, String permission) {
        return checkPermissionInternal(activity, null, fragment, requestId, permission);
    }
    /**
     * Below API M, permissions are granted at install, so this always returns true. On M and
     * later, false means a request may be pending and the caller has to continue from the
     * permission result for requestId. The request goes to whichever fragment or activity was
     * passed, so the callback reaches the component that asked.
     */
    private static boolean checkPermissionInternal(Activity activity, PreferenceFragment fragment, android.support.v4.app.Fragment support, int requestId, String permission) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
             if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // a request code of -1 only checks without asking
                if (requestId != -1)
                {
                    // The explanation message is shown only when the system says a rationale is
                    // due, which is usually after an earlier denial, and the request follows right
                    // after it.
                    if (activity.shouldShowRequestPermissionRationale(permission)) {
                        ErrorReporter.showMessage(activity, R.string.com_PermissionNeeded);
                    }
                    if (fragment != null) {
                        fragment.requestPermissions(new String[]{permission}, requestId);
                    } else if (support != null) {
                        support.requestPermissions(new String[]{permission}, requestId);
                    } else {
                        activity.requestPermissions(new String[]{permission}, requestId);
                    }
                }
                return false;
            }
        }
        return true;
    }

    public static void openPreferences(Activity activity) {
        startPreferenceActivity(activity, null);
    }
    /**
     * Started for result with request code 0, so the calling activity gets onActivityResult when
     * the settings screen closes.
     */
    public static void startPreferenceActivity(Activity activity, String action) {
        Intent settingsActivity = AppUtils.createPreferencesIntent(activity, action);
        activity.startActivityForResult(settingsActivity, 0);
    }

    /**
     * Asks the package manager about the manifest grant for this package, which is different from
     * the runtime check in checkPermissionInternal.
     */
    public static boolean hasPermission(Context context, String permission) {
        return context.getPackageManager().checkPermission(permission,
                context.getPackageName()) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Uses the single-page settings activity or the headers activity, as useSinglePanePreferences
     * decides. For the headers activity from HONEYCOMB on, an action also picks the fragment to
     * open directly. The action is then set on the intent in both cases.
     */
    public static Intent createPreferencesIntent(Context context, String action) {
        Intent intent;
        if (useSinglePanePreferences(context))
            intent = new Intent(context, MainPreferencesBase.class);
        else {
            intent = new Intent(context, MainPreferencesBaseHeader.class);
            if (action != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                String preferenceFragment = MainPreferencesBaseHeader.getPreferenceFragmentName(action, context);
                intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, preferenceFragment);
            }
        }
        if (action != null)
            intent.setAction(action);
        return intent;
    }

    /** Opens a new e-mail to the address that the label shows after its caption. */
    public static void sendEmailTo(Context context, View v) {
        ErrorReporter.sendEmail(context, AppUtils.extractPhoneNumber(context, v), null, null);
    }
    /**
     * If the view's text is empty, extractPhoneNumber returns null, the concat throws, and the
     * catch reports it. ACTION_DIAL only opens the dialer with the number filled in, so no call
     * permission is needed.
     */
    public static void dialPhone(Context context, View v) {
        try {
            String phone = AppUtils.extractPhoneNumber(context, v);
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:".concat(phone)));
            context.startActivity(callIntent);
        }
        catch (Exception ex){
            ErrorReporter.handleException(ex, context);
        }

    }

    /**
     * Counts the app as rated once at least 8 seconds have passed since Yes was pressed in the
     * rating prompt. Without a stored time the default 0 makes the difference the whole current
     * time, so the flag is set as well.
     */
    public static void markRatedIfLongUsed(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        Long ratedPrefIntent = settings.getLong("RatedPrefIntent", 0);
        long elapsedSeconds = DateUtils.currentTimeSeconds() - ratedPrefIntent;
        if (elapsedSeconds >= 8) { // considered to be rated
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("RatedPrefOk", true);
            editor.commit();
        }
    }


    /**
     * Shows the Name column in the spinner and uses the simple list layout for the drop-down. The
     * cursor must also contain _id, which SimpleCursorAdapter requires.
     */
    public static SimpleCursorAdapter createNameAdapter(Context context, Cursor cursor) {
        String[] columnNames = {"Name"};
        int[] ids = {android.R.id.text1};

        SimpleCursorAdapter dataAdapter = new SimpleCursorAdapter(context,
                android.R.layout.simple_spinner_item,
                cursor,
                columnNames,
                ids,
                0);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        return dataAdapter;
    }
    public static String joinNameStrings(Context context, String firstName, String lastName) {
        return joinNameParts(context, firstName, null, lastName);
    }
    public static String joinNameFieldsFull(Context context, EditText firstName, EditText middleName, EditText lastName) {
        return joinNameParts(context, firstName.getText().toString(), middleName.getText().toString(), lastName.getText().toString());
    }
    public static String joinNameFields(Context context, EditText firstName, EditText lastName) {

        return joinNameStrings(context, firstName.getText().toString(), lastName.getText().toString());
    }
    /**
     * Places the last name first when NameOrder says so and otherwise the first name first,
     * skipping empty parts. Separating spaces go before the second and third parts, and the final
     * trim removes the leading space left when the first slot is empty. First F and last L give "F
     * L", or "L F" in last-name-first order, and all parts empty give "".
     */
    public static String joinNameParts(Context context, String firstName, String middleName, String lastName) {
        StringBuilder builder = new StringBuilder();
        if (DatabaseAdapter.isLastNameFirst(context)) {
            if (!StringUtils.isEmpty(lastName)) {
                builder.append(lastName);
            }
            if (!StringUtils.isEmpty(middleName)) {
                builder.append(" ");
                builder.append(middleName);
            }
            if (!StringUtils.isEmpty(firstName)) {
                builder.append(" ");
                builder.append(firstName);
            }
        } else {
            if (!StringUtils.isEmpty(firstName)) {
                builder.append(firstName);
            }
            if (!StringUtils.isEmpty(middleName)) {
                builder.append(" ");
                builder.append(middleName);
            }
            if (!StringUtils.isEmpty(lastName)) {
                builder.append(" ");
                builder.append(lastName);
            }
        }
        return builder.toString().trim();
    }

    /**
     * Returns "" when READ_CONTACTS is not granted; in that case a request is issued with code
     * 30003 and the caller must retry after the result. Otherwise returns the first row's data1
     * value, or "" when there is no row. The cursor is closed in every case.
     */
    public static String getContactEmail(Activity context, Uri contactData) {
        String address = "";
        if (checkPermission2(context, 30003,
                android.Manifest.permission.READ_CONTACTS)) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(contactData, new String[]{"data1"},
                        null, null, null);
                // A null cursor from the query throws here, and the catch reports it, so the
                // result stays "".
                if (cursor.moveToFirst()) {
                    address = cursor.getString(0);
                }
            } catch (Exception ex) {
                ErrorReporter.handleException(ex, context);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return address;
    }
    /**
     * Same flow as getContactEmail, but the permission request uses code 30005.
     */
    public static String getContactPhone(Activity context, Uri contactData) {
        String number = "";
        if (checkPermission2(context, 30005,
                android.Manifest.permission.READ_CONTACTS)) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(contactData, new String[]{"data1"},
                        null, null, null);
                if (cursor.moveToFirst()) {
                    number = cursor.getString(0);
                }
            } catch (Exception ex) {
                ErrorReporter.handleException(ex, context);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return number;
    }

    /**
     * toggleSoftInput switches the keyboard's current state, so it can hide a keyboard that is
     * already showing. Focus is requested after the toggle.
     */
    public static void showKeyboard(View view, Activity context) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

        view.requestFocus();
    }

    /**
     * The new group's name and the dialog's input view are passed in. The returned id is ignored
     * by showGroupEditDialog.
     */
    public interface GroupCreateListener
    {
        long onNewGroup(String value, View view);
    }
    /**
     * Needed to edit or delete existing groups in showGroupEditDialog. onDeleteGroup's result
     * decides whether the screen refreshes.
     */
    public interface GroupActionListener extends GroupCreateListener
    {
        boolean onEditGroup(long groupId, String value, View view);
        boolean onDeleteGroup(long groupId);
    }
    /**
     * Implementing this is what makes the search button visible in the group dialog.
     */
    public interface GroupSearchListener extends GroupActionListener
    {
        void onSearchClick(long groupId);
    }

    /**
     * Special ids: 0 means ungrouped, -2 a new group and -3 the system group. Every other id is a
     * real group that gets its own filter clause. The name is what toString shows in lists, and
     * displayName may differ from it.
     */
    public static class GroupFilter implements Serializable
    {
        public long groupId;
        private String name;
        private String displayName;
        private boolean disabled = false;

        public GroupFilter(long groupId) {
            this(groupId, null);
        }
        public GroupFilter(long groupId, String value) {
            this(groupId, value, value);
        }
        public GroupFilter(long groupId, String value, String displayValue) {
            this.groupId = groupId;

            name = value;
            displayName = displayValue;
        }

        public GroupFilter(long groupId, String value, boolean disabled) {
            this(groupId, value, value);
            this.disabled = disabled;
        }

        /**
         * A name-only filter gets group id 1, which is treated as an ordinary group id.
         */
        public GroupFilter(String value) {
            this(1L, value);
        }
        /**
         * Always adds a Disabled placeholder. It then adds "idGroup Is Null" for ungrouped,
         * nothing for new or system groups, and an idGroup placeholder otherwise. For table T and
         * group 5 this appends " AND T.Disabled=? AND T.idGroup=?".
         */
        public void appendSelection(StringBuilder where, String table)
        {
            where.append(" AND ");
            where.append(table);
            where.append(".");
            where.append("Disabled");
            where.append("=?");
            if (isUngrouped())
            {
                where.append(" AND ");
                where.append(table);
                where.append(".");
                where.append("idGroup");
                where.append(" Is Null");
            }
            else if (isNewGroup() || isSystemGroup())
            {
            }
            else {
                where.append(" AND ");
                where.append(table);
                where.append(".");
                where.append("idGroup");
                where.append("=?");
            }
        }
        /**
         * Must follow appendSelection in the same order: the first argument fills the Disabled
         * placeholder with "1" only for the system group and "0" otherwise, and the id is added
         * only when appendSelection added its placeholder. Group 5 gives ["0", "5"], ungrouped
         * gives ["0"], and the system group gives ["1"].
         */
        public void addSelectionArgs(List<String> selectionArgs)
        {
            selectionArgs.add(AppUtils.booleanToString(isSystemGroup()));
            if (hasGroupId())
                selectionArgs.add(String.valueOf(groupId));
        }
        public boolean isNewGroup()
        {
            return groupId == -2L;
        }
        public boolean isUngrouped()
        {
            return groupId == 0L;
        }
        public boolean isSystemGroup()
        {
            return groupId == -3L;
        }
        public String toString() {

            return name;
        }
        public String getDisplayName() {

            return displayName;
        }
        public boolean isDisabled() {

            return disabled;
        }
        /**
         * True for every id except 0, -2 and -3, and exactly in the cases where appendSelection
         * writes an idGroup placeholder.
         */
        public boolean hasGroupId() {
            return !isUngrouped() && !isNewGroup() && !isSystemGroup();
        }
    }

    public interface ViewBinder {

        void bindView(View convertView);

    }

    /**
     * starState is treated as 0 for off and anything else for on.
     */
    public static class StarItem
    {
        public int starState;
        public long itemId;

        public void toggleStar()
        {
            // Any nonzero state turns to 0, and 0 turns to 1, so a state of 2 becomes 0 on the
            // first toggle.
            starState = (starState == 0) ? 1 : 0;
        }
        public int getStarIcon()
        {
            if (starState == 0)
                return R.drawable.com_ic_star_border_24px;
            else
                return R.drawable.com_ic_star_24px;
        }
    }
}
