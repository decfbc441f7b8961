package com.service.util;

import android.content.Context;
import android.widget.TextView;

import com.service.common.R;


/**
 * Null-safe string tests and the small text builders used for labels, captions and messages.
 * A "label" is the text followed by the com_sep separator (":"), a blank and the value if one is
 * given. Forms taking a string resource and a value format the value into the resource when it
 * has a placeholder and give the label form otherwise.
 */
public class StringUtils {

    // ---------- tests ----------

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(String s) {
        return isNullOrEmpty(s);
    }

    /** True when the field holds nothing but blanks. */
    public static boolean isEmpty(TextView field) {
        return field == null || isBlank(field.getText().toString());
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isBlank(TextView field) {
        return isEmpty(field);
    }

    public static boolean isEmptyField(TextView field) {
        return isEmpty(field);
    }

    public static boolean isEmptyText(TextView field) {
        return isEmpty(field);
    }

    public static boolean isFieldEmpty(TextView field) {
        return isEmpty(field);
    }

    /** True when the text holds only digits. */
    public static boolean isNumeric(String s) {
        if (isEmpty(s)) return false;
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) return false;
        }
        return true;
    }

    /** True when the text reads as a decimal number. */
    public static boolean isNumber(String s) {
        if (isBlank(s)) return false;
        try {
            Double.parseDouble(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean areEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** Same text apart from case and surrounding blanks; null counts as empty. */
    public static boolean isSameText(String a, String b) {
        return orEmpty(a).trim().equalsIgnoreCase(orEmpty(b).trim());
    }

    public static boolean sameName(String a, String b) {
        return isSameText(a, b);
    }

    // ---------- builders ----------

    public static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String repeat(String s, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) sb.append(s);
        return sb.toString();
    }

    /** The string of resId, or "" for 0. */
    public static String getString(Context context, int resId) {
        return resId == 0 ? "" : context.getString(resId);
    }

    /** The non-empty parts joined by separator. */
    public static String join(String first, String separator, String second) {
        if (isBlank(first)) return orEmpty(second);
        if (isBlank(second)) return first;
        return first.concat(separator).concat(second);
    }

    public static String join(String first, String second) {
        return join(first, ", ", second);
    }

    public static String join(Context context, String first, String second) {
        return join(first, " - ", second);
    }

    /** The non-empty parts on separate lines, for a multi-line view. */
    public static String joinForView(Context context, String first, String second) {
        return join(first, "\n", second);
    }

    public static String joinParts(String first, String separator, String second) {
        return concat(first, separator, second);
    }

    public static String concat(String first, String separator, String second) {
        return orEmpty(first).concat(orEmpty(separator)).concat(orEmpty(second));
    }

    public static String concatLines(String first, String second) {
        return orEmpty(first).concat("\n").concat(orEmpty(second));
    }

    /** The resources as paragraphs. */
    public static String concatResources(Context context, int resId, int[] moreIds) {
        return ErrorReporter.joinMessages(context, resId, moreIds);
    }

    /** The base text followed by the extra text when there is one. */
    public static String appendIfPresent(String base, String extra) {
        return join(base, " - ", extra);
    }

    /**
     * The resource formatted with the value when the text holds a placeholder (%1$s), otherwise
     * the label form "text: value".
     */
    public static String formatString(Context context, int resId, CharSequence value) {
        return formatLabel(context, context.getString(resId), value);
    }

    public static String format(Context context, int resId, String value) {
        return formatString(context, resId, value);
    }

    public static String formatResource(Context context, int resId, String value) {
        return formatString(context, resId, value);
    }

    public static String formatWithResource(Context context, int resId, String value) {
        return formatString(context, resId, value);
    }

    public static String formatAgeCell(Context context, int resId, String age) {
        return formatString(context, resId, age);
    }

    public static String getLabel(Context context, int resId) {
        return formatLabel(context, context.getString(resId));
    }

    public static String formatLabel(Context context, CharSequence label) {
        return String.valueOf(label).concat(context.getString(R.string.com_sep));
    }

    /** "label: value", or the label formatted with the value when it holds a %1$s / %s placeholder. */
    public static String formatLabel(Context context, CharSequence label, CharSequence value) {
        String text = String.valueOf(label);
        if (text.contains("%1$s") || text.contains("%s")) return String.format(text, value);
        if (value == null) return formatLabel(context, text);
        return formatLabel(context, text).concat(" ").concat(String.valueOf(value));
    }

    public static String formatLabel(Context context, int labelId, CharSequence value) {
        return formatString(context, labelId, value);
    }

    public static String format(Context context, String label, String value) {
        return formatLabel(context, label, value);
    }

    public static String formatText(Context context, String label, String value) {
        return formatLabel(context, label, value);
    }

    /** The caption text followed by the separator and suffix. */
    public static String getCaption(Context context, int resId, String suffix) {
        return formatLabel(context, context.getString(resId)).concat(suffix);
    }

    public static String formatCaption(Context context, String text) {
        return formatLabel(context, text);
    }

    /** Every word starting with a capital letter. */
    public static String toTitle(Context context, String text) {
        StringBuilder sb = new StringBuilder(orEmpty(text));
        boolean start = true;
        for (int i = 0; i < sb.length(); i++) {
            char ch = sb.charAt(i);
            if (start && Character.isLetter(ch)) sb.setCharAt(i, Character.toUpperCase(ch));
            start = Character.isWhitespace(ch) || ch == '/';
        }
        return sb.toString();
    }

    public static String toTitle(Context context, int resId, String unit) {
        return toTitle(context, join(context.getString(resId), " - ", unit));
    }

    /** The confirmation asked before deleting the record of date (and group). */
    public static String buildDeleteMessage(Context context, String date, String group) {
        return context.getString(R.string.com_deleteRecord_2).concat("\n\n").concat(join(date, " - ", group));
    }
}
