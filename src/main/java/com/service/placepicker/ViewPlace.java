/*
 * Shows a stored street and city read-only and, when a position box is stored, opens it in any map
 * app that handles geo: URIs. setText fills the labels from a Bundle, hides the caption when both
 * are empty and shows the map button only when bounds exist. Tapping either label or the button
 * calls openMap.
 */
package com.service.placepicker;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLngBounds;
import com.service.util.ErrorReporter;
import com.service.util.StringUtils;
import com.service.common.AppUtils;
import com.service.common.widgets.ViewCaption;

/**
 * Address (street and city) read-only labels with "Place" button.
 */
public class ViewPlace extends RelativeLayout
{
  private TextView streetView, cityView;
  private ViewCaption captionView;
  private ImageButton mapButton;
  /**
   * Read through EditTextPlace.boundsFromBundle, so it uses the same dbl_ keys and is null when
   * none are stored.
   */
  private LatLngBounds bounds = null;
  private Context context;

  public ViewPlace(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    this.context = context;
    LayoutInflater inflater = LayoutInflater.from(context);
    inflater.inflate(Resources2.Layouts.com_view_placepicker, this, true);
    captionView = (ViewCaption)findViewById(Resources2.Ids.ViewAddressCaption);
    streetView = (TextView)findViewById(Resources2.Ids.txtStreet);
    cityView = (TextView)findViewById(Resources2.Ids.txtCity);
    mapButton = (ImageButton)findViewById(Resources2.Ids.btnPicker);
    OnClickListener listener = new OnClickListener()
      {
        public void onClick(View v)
        {
          openMap();
        }
      };
    // The labels open the map even while the map button is hidden, so an address without a
    // position can still be searched.
    streetView.setOnClickListener(listener);
    cityView.setOnClickListener(listener);
    mapButton.setOnClickListener(new OnClickListener()
      {
        public void onClick(View v)
        {
          openMap();
        }
      });
  }

  /**
   * Example: centre 48.1,11.5 with street A and city B gives geo:48.1,11.5?q=48.1,11.5(A%0AB).
   * Without bounds, the address alone is searched as geo:0,0?q=A%0AB. With neither bounds nor
   * address, nothing is launched.
   */
  private void openMap()
  {
    try
    {
      String address = streetView.getText().toString().concat("\n").concat(cityView.getText().toString()).trim();
      StringBuilder uri = new StringBuilder();
      if (bounds != null)
      {
        uri.append("geo:")
          .append(String.valueOf(bounds.getCenter().latitude)).append(",").append(String.valueOf(bounds.getCenter().longitude));
        if (!StringUtils.isEmpty(address))
          uri.append("?q=")
            .append(String.valueOf(bounds.getCenter().latitude)).append(",").append(String.valueOf(bounds.getCenter().longitude))
            .append("(").append(Uri.encode(address)).append(")");
      }
      else
      if (!StringUtils.isEmpty(address))
        uri.append("geo:0,0").append("?q=").append(Uri.encode(address));
      if (uri.length() > 0)
      {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));
        context.startActivity(intent);
      }
    }
    catch (Error er)
    {
      ErrorReporter.reportError(er, context);
    }
    catch (Exception ex)
    {
      ErrorReporter.reportError(ex, context);
    }

  }

  public void setText(Bundle data)
  {
    // Each setTextOrHide call sits to the left of the || so both labels are always updated. The
    // caption shows when either call returns true.
    boolean hasAddress = AppUtils.setTextOrHide(streetView, data.getString("Street"));
    hasAddress = AppUtils.setTextOrHide(cityView, data.getString("City")) || hasAddress;
    captionView.setVisibility(hasAddress ? VISIBLE : GONE);
    bounds = EditTextPlace.boundsFromBundle(data);
    mapButton.setVisibility(bounds != null ? VISIBLE : GONE);
  }

}
