/*
 * Writes placemarks into addresses.kml in the export folder as one KML document. Calls must go
 * open, then any number of writePlacemark variants, then finish. The writer is null before open
 * and after finish or close, and close hands any remaining writer to FileExporter.closeQuietly.
 * Write errors go to ErrorReporter instead of being thrown.
 */
package com.service.placepicker;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.service.util.ErrorReporter;
import com.service.common.files.FileExporter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class KmlWriter
{
  private File kmlFile;
  private FileWriter writer = null;
  private Context context;
  private int placeCount = 0;

  /**
   * The & is replaced first, so the & inside the entities added by the later replacements is not
   * escaped again.
   */
  private String escapeXml(String value)
  {
    return value.replace("&", "&#38;").replace("<", "&#60;").replace(">", "&#62;").replace("'", "&#39;").replace("\"", "&#34;");
  }

  public void writePlacemark(String name, String text, LatLng coord)
  {
    try
    {
      writer.append("   <Placemark>").append("\n");
      writer.append("      <name>").append(escapeXml(name)).append("</name>").append("\n");
      writer.append("      <description>").append(escapeXml(text)).append("</description>").append("\n");
      writer.append("      <Point>").append("\n");
      // KML orders coordinates as longitude, latitude, altitude; altitude is fixed at 0.
      writer.append("         <coordinates>").append(String.valueOf(coord.longitude)).append(",").append(String.valueOf(coord.latitude)).append(",0");
      writer.append("         </coordinates>").append("\n");
      writer.append("      </Point>").append("\n");
      writer.append("   </Placemark>").append("\n");
      writer.append("\n");
      placeCount++;
    }
    catch (IOException ex)
    {
      ErrorReporter.reportError(ex, context);
    }
  }

  public void writePlacemarkBounds(String name, String text, LatLngBounds bounds)
  {
    writePlacemark(name, text, bounds.getCenter());
  }

  /**
   * The note goes on its own line in the description, and the placemark sits at the centre of the
   * south-west/north-east box.
   */
  public void writePlacemarkWithRange(String name, String text, String note, LatLng southWest, LatLng northEast)
  {
    // Rows without a stored position come with both corners at 0,0 and are left out.
    if (southWest.latitude == 0 && southWest.longitude == 0 && northEast.latitude == 0 && northEast.longitude == 0)
      return;
    writePlacemarkBounds(name, text.concat("\n").concat(note), new LatLngBounds(southWest, northEast));
  }

  /**
   * On success the writer is cleared. On an IOException it stays set, so close can still release
   * it.
   */
  public boolean finish()
  {
    try
    {
      writer.append("</Document>");
      writer.append("</kml>");
      writer.flush();
      writer.close();
      writer = null;
      return true;
    }
    catch (IOException ex)
    {
      ErrorReporter.reportError(ex, context);
      return false;
    }
  }

  public boolean open(Context context)
  {
    try
    {
      this.context = context;
      kmlFile = new File(FileExporter.getExportFolder(context), "addresses.kml");
      if (!kmlFile.exists())
        kmlFile.createNewFile();
      // FileWriter replaces any earlier contents, so each open starts a fresh file.
      writer = new FileWriter(kmlFile);
      writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("\n");
      writer.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\">").append("\n");
      writer.append("<Document>");
      return true;
    }
    catch (IOException ex)
    {
      ErrorReporter.reportError(ex, context);
      return false;
    }
  }

  /**
   * True once a placemark has been written.
   */
  public boolean hasPlaces()
  {
    return placeCount > 0;
  }

  /**
   * Null until open has been called.
   */
  public File getFile()
  {
    return kmlFile;
  }

  public void close()
  {
    FileExporter.closeQuietly(writer);
    writer = null;
  }

}
