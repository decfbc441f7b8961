/*
 * Accumulates an HTML document in one StringBuilder, which the constructor opens with the doctype,
 * html and body tags. Each add method appends bold fields, section titles or bullet lines ending
 * in a line break, and bullet helpers skip empty values. Section titles after the first get an
 * extra line break above them. toString closes the body and html tags on a copy, so appending can
 * go on after it, and sendReport passes that text to ErrorReporter.
 */
package com.service.common;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.service.util.ErrorReporter;
import com.service.util.StringUtils;
import com.service.common.files.FileExporter;

/**
 * Builds a simple HTML document.
 */
public class HtmlBuilder {

   /**
    * Holds the opening tags and body content only; closing tags never enter it.
    */
   private StringBuilder html;
   private Context context;
   /**
    * Counts sections so that only the first one goes without a leading line break.
    */
   private int sectionCount;


   public HtmlBuilder(Context context) {
      html = new StringBuilder();
      this.context = context;
      html.append("<!DOCTYPE html>").append("<html>").append("<body>");
   }


   /**
    * True as soon as any value is non-empty by StringUtils.isEmpty, and false when no values are
    * given.
    */
   private boolean hasNonEmpty(String... values) {
      for (String s : values) {
         if (!StringUtils.isEmpty(s))
            return true;
      }
      return false;
   }


   public HtmlBuilder addLineBreak() {
      html.append("<br></br>");
      return this;
   }


   public HtmlBuilder addField(String fieldName, String valueText) {
      // The field name and separator are bold, and the value is appended even when it is empty.
      html.append("<b>").append(fieldName).append(context.getResources().getString(R.string.com_sep)).append("</b> ").append(valueText).append("<br></br>");
      return this;
   }


   public void addTitleRes(int titleResId) {
      addSection(context.getResources().getString(titleResId));
   }


   public void addBulletsIfAny(int groupTitleResId, String... values) {
      // The group title appears only if at least one value is non-empty. For example, ("", "a")
      // gives the title and one bullet.
      if (hasNonEmpty(values)) {
         addTitleRes(groupTitleResId);
         for (String s : values)
            if (!StringUtils.isEmpty(s))
               addBullet(s);
      }
   }


   public void addRecordFromBundle(Bundle b) {
      addRecordWithPrefix(b, "");
   }


   public void addRecordWithPrefix(Bundle b, String prefix) {
      addRecordInfo(new DateUtils.CalendarDate(b, prefix));
   }


   public void addRecordInfo(DateUtils.CalendarDate dt) {
      // Skips an unset date; otherwise writes one bullet with the formatted date and the long
      // weekday in parentheses.
      if (!dt.isUnset())
         addBullet(context.getString(R.string.com_date) + context.getString(R.string.com_sep) + " " + dt.formatDate(context)
            + " ("
            + dt.getWeekdayLong(context)
            + ")");
   }


   public void sendReport(FileExporter.ExportAction action, String subjectHeader, Uri attachment, String... reportParts) {
      // Every action except Share passes true here.
      boolean isEmailDate = action != FileExporter.ExportAction.Share;
      // This calls toString, which returns the document with the closing tags.
      ErrorReporter.sendReport(context, isEmailDate, subjectHeader, toString(), attachment, reportParts);
   }


   public void sendReportNoUri(FileExporter.ExportAction action, String subjectHeader, String... reportParts) {
      sendReport(action, subjectHeader, ((Uri) null), reportParts);
   }


   public void addSection(String value) {
      // The first section starts directly, and each later one gets a line break above it.
      if (sectionCount > 0)
         addLineBreak();
      html.append("<b>").append(value).append(context.getResources().getString(R.string.com_sep)).append("</b><br></br>");
      sectionCount++;
   }


   public void addBullet(String value) {
      if (!StringUtils.isEmpty(value))
         html.append("<small>\u2022 ").append(value).append("</small><br></br>");
   }


   public void addTime(String timeText) {
      if (!StringUtils.isEmpty(timeText))
         addBullet(context.getString(R.string.com_time_hour) + context.getString(R.string.com_sep) + " " + timeText);
   }


   public void addNotes(String notes) {
      addBulletsIfAny(R.string.com_notes_2, new String[] { notes });
   }


   public HtmlBuilder appendRaw(String code) {
      html.append(code);
      return this;
   }


   public HtmlBuilder appendLine(String rawHtmlCode) {
      html.append(rawHtmlCode);
      addLineBreak();
      return this;
   }


   public HtmlBuilder addBoldLine(String value) {
      if (!StringUtils.isEmpty(value))
         html.append("<b>").append(value).append("</b> ").append("<br></br>");
      return this;
   }


   /** Appends the text followed by a line break. */
   public HtmlBuilder addTextLine(String value) {
      if (!StringUtils.isEmpty(value))
         html.append(value).append("<br></br>");
      return this;
   }


   @Override
   public String toString() {
      // The closing tags are added to the returned text only, so the buffer stays open.
      return html.toString() + "</body>" + "</html>";
   }
}
