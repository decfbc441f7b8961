/*
 * Lets the user enter a street and a city, and optionally attach a small latitude/longitude box
 * picked on a map. A tap on the picker button opens a menu that starts either a separate maps app
 * or the Play services place picker, both with request code 627. onPlaceResult then splits the
 * returned address into street and city, and setAddress asks before it overwrites a different
 * street. The box is kept in the bounds field and moves in and out through fillValues,
 * saveState/restoreState and setText, which all use the same four dbl_ keys.
 */
package com.service.placepicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.service.util.ErrorReporter;
import com.service.util.StringUtils;
import com.service.common.AppResources;
import com.service.common.AppUtils;
import com.service.common.widgets.ButtonContact;

import java.util.List;
import java.util.Locale;

/**
 * Address (street and city) text fields with "PlacePicker" button.
 */
 public class EditTextPlace extends RelativeLayout
 {
    private EditText streetField;
    private EditText cityField;
    /**
     * Null means no position has been chosen. When set, it is a south-west/north-east box,
     * normally about 400 m wide around a picked place, and it also seeds the next picker launch.
     */
    private LatLngBounds bounds = null;
    private Context context;
    private ImageButton pickerButton;
    /**
     * Set only when hasMapsSupport passes. Otherwise it stays null and the picker button is
     * hidden, so the listener code that uses it cannot run.
     */
    private Activity activity;

    /**
     * Views are inflated first because both branches below touch pickerButton. The Activity cast
     * is guarded by hasMapsSupport, which checks the context type.
     */
    public EditTextPlace(Context context, AttributeSet attrs)
    {
      super(context, attrs);
      this.context = context;
      initViews();
      if (hasMapsSupport())
      {
        activity = (Activity)context;
        setupPickerButton();
      }
      else
        pickerButton.setVisibility(View.GONE);
    }

    private void initViews()
    {
      LayoutInflater inflater = LayoutInflater.from(context);
      inflater.inflate(Resources2.Layouts.com_edittext_placepicker, this, true);
      streetField = (EditText)findViewById(Resources2.Ids.txtStreet);
      cityField = (EditText)findViewById(Resources2.Ids.txtCity);
      pickerButton = (ImageButton)findViewById(Resources2.Ids.btnPicker);
    }

    /**
     * An empty street field, or one that already holds the same street per StringUtils.isSameText,
     * is overwritten at once together with city and bounds. Otherwise a single-choice dialog
     * offers the current street at index 0 and the new one at index 1, which is preselected.
     */
    private void setAddress(final String street, final String city, final LatLngBounds newBounds)
    {
      if (StringUtils.isEmptyField(streetField) || StringUtils.isSameText(street, streetField.getText().toString()))
      {
        streetField.setText(street);
        cityField.setText(city);
        bounds = newBounds;
      }
      else
      {
        final CharSequence[] items = new CharSequence[]
          { streetField.getText().toString(), street };
        new AlertDialog.Builder(context)
          .setTitle(Resources2.Strings.com_address)
          .setIcon(AppUtils.resolveThemeResourceId(context, AppResources.ColorRes.com_ic_info))
          .setSingleChoiceItems(items, 1, null)
          .setPositiveButton(android.R.string.ok,
          new DialogInterface.OnClickListener()
          {
            // OK always keeps the new bounds, even when the user keeps the old text. Only choice 1
            // replaces street and city, and it replaces them together. Cancel changes nothing.
            public void onClick(DialogInterface dialog, int which)
            {
              bounds = newBounds;
              if (AppUtils.getCheckedPosition(dialog) == 1)
              {
                streetField.setText(street);
                cityField.setText(city);
              }
            }
          })
          .setNegativeButton(android.R.string.cancel, null)
          .show();
      }
    }

    /**
     * Only the ASCII digits 0-9 count. Used to find the part of a place name that starts with a
     * postal code.
     */
    private boolean isDigit(char ch)
    {
      return (ch == '0') || (ch == '1') || (ch == '2') || (ch == '3') || (ch == '4') || (ch == '5') || (ch == '6') || (ch == '7') ||
        (ch == '8') || (ch == '9');
    }

    /**
     * Returns a launch intent for the separate maps app, marked with the PLACEPICKER extra and set
     * to reuse a top instance. If that app is not installed, it opens its store listing and
     * returns null, so menu item 1 then does nothing more.
     */
    private static Intent getMapsIntent(Activity activity)
    {
      Intent intent = activity.getPackageManager().getLaunchIntentForPackage("com.service.fullscreenmaps");
      if (intent != null)
      {
        intent.putExtra("PLACEPICKER", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
      }
      else
      {
        AppUtils.openStoreListing(activity, "com.service.fullscreenmaps");
        return null;
      }
    }

    /**
     * All three must hold for the picker: an Activity context (the launches call
     * startActivityForResult on it), SDK level 9 or higher, and AppUtils.hasGlEs2.
     */
    private boolean hasMapsSupport()
    {
      return (context instanceof Activity) && (AppUtils.getSdkVersion() >= 9) && (AppUtils.hasGlEs2(context));
    }

    /**
     * The menu is rebuilt on every tap so that the clear item (id 3) appears only while bounds is
     * set. Item ids 1 to 3 drive the switch below. The first item, which has no id, is a disabled
     * heading.
     */
    private void setupPickerButton()
    {
      pickerButton.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(final View v)
          {
            PopupMenu popupMenu = new PopupMenu(context, pickerButton, Gravity.TOP);
            MenuItem title = popupMenu.getMenu().add(Resources2.Strings.gps_position);
            title.setEnabled(false);
            popupMenu.getMenu().add(0, 1, 1, Resources2.Strings.gps_useToolmaps);
            popupMenu.getMenu().add(0, 2, 2, Resources2.Strings.gps_useGooglemaps);
            if (bounds != null)
              popupMenu.getMenu().add(0, 3, 3, Resources2.Strings.gps_position_clear);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
              {
                public boolean onMenuItemClick(final MenuItem item)
                {
                  try
                  {
                    ErrorReporter.showMessage(context, Resources2.Strings.com_loading);
                    Intent intent;
                    switch (item.getItemId())
                    {
                      case 1:
                        intent = getMapsIntent(activity);
                        if (intent != null)
                        {
                          // Existing bounds travel as the same four dbl_ keys that
                          // boundsFromBundle and onPlaceResult read back.
                          if (bounds != null)
                          {
                            intent.putExtra("dbl_SW_Latitude", bounds.southwest.latitude);
                            intent.putExtra("dbl_SW_Longitude", bounds.southwest.longitude);
                            intent.putExtra("dbl_NE_Latitude", bounds.northeast.latitude);
                            intent.putExtra("dbl_NE_Longitude", bounds.northeast.longitude);
                          }
                          activity.startActivityForResult(intent, 627);
                        }
                        break;
                      case 2:
                        PlacePicker.IntentBuilder intentBuilder = new PlacePicker.IntentBuilder();
                        // Existing bounds set the initial area of the Play services picker.
                        if (bounds != null)
                          intentBuilder.setLatLngBounds(bounds);
                        intent = intentBuilder.build(activity);
                        activity.startActivityForResult(intent, 627);
                        break;
                      case 3:
                        ErrorReporter.showMessage(context, Resources2.Strings.gps_position_cleared);
                        bounds = null;
                        break;
                    }
                  }
                  catch (GooglePlayServicesRepairableException ex)
                  {
                    // Both Play services failures show their message and then open the Play
                    // services store listing. Any other exception goes to
                    // ErrorReporter.reportError.
                    ErrorReporter.showText(context, ex.getMessage());
                    openPlayServicesStore();
                  }
                  catch (GooglePlayServicesNotAvailableException ex)
                  {
                    ErrorReporter.showText(context, ex.getMessage());
                    openPlayServicesStore();
                  }
                  catch (Exception ex)
                  {
                    ErrorReporter.reportError(ex, context);
                  }
                  return false;
                }
              });
            popupMenu.show();
          }
      });
    }

    private void openPlayServicesStore()
    {
      AppUtils.openStoreListing(activity, "com.google.android.gms");
    }

    /**
     * Used only by destinationPoint, which treats the earth as a sphere of this radius.
     */
    final private static double earthRadius = 6366198.0;

    /**
     * Return the destination point when travelling the distance in meters from the source in the direction of heading
     */
    public static LatLng destinationPoint(LatLng source, double distanceInMeters, double headingInDegrees)
    {
      double Radius = earthRadius; /* meters, earth's radius */
      double lat2, lng2;
      // Angular distance in radians; for example, 282.8 m gives about 4.44e-5.
      double d = distanceInMeters / Radius; /* d is angular distance traveled */
      double θ = Math.toRadians(headingInDegrees);
      double lat1 = Math.toRadians(source.latitude);
      double lng1 = Math.toRadians(source.longitude);

      double sinθ = Math.sin(θ);
      double sinlat1 = Math.sin(lat1);
      double cosd = Math.cos(d);
      double cosθ = Math.cos(θ);
      double sind = Math.sin(d);

      // Great-circle destination on a sphere. The new latitude comes from the start latitude, the
      // angular distance and the heading. The longitude offset uses atan2, so its sign stays
      // correct for westward headings.
      lat2 = Math.asin(sinlat1 * cosd
              + cosθ * sind * Math.cos(lat1));
      lng2 = lng1
            + Math.atan2(sinθ * sind * Math.cos(lat1),
              cosd - sinlat1 * Math.sin(lat2));

      return new LatLng(Math.toDegrees(lat2), Math.toDegrees(lng2));
    }

    /**
     * Walking r·√2 along the diagonals (225° to the south-west corner, 45° to the north-east
     * corner) puts each corner about r north or south and r east or west of the centre. For radius
     * 200 that is about 282.8 m per diagonal and a box roughly 400 m on each side.
     */
    public LatLngBounds getBoundsAround(LatLng source, double radiusInMeters)
    {
      double diagonalInMeters = radiusInMeters * Math.sqrt(2d);
      LatLng southWest = destinationPoint(source, diagonalInMeters, 225);
      LatLng northEast = destinationPoint(source, diagonalInMeters, 45);
      return new LatLngBounds(southWest, northEast);
    }

    /**
     * The presence of dbl_NE_Latitude alone decides. The other three keys are read with
     * Bundle.getDouble, which yields 0.0 for a missing key. Returns null when no bounds were
     * stored.
     */
    public static LatLngBounds boundsFromBundle(Bundle bundle)
    {
      if (bundle.containsKey("dbl_NE_Latitude"))
      {
        final LatLng southWest = new LatLng(bundle.getDouble("dbl_SW_Latitude"), bundle.getDouble("dbl_SW_Longitude"));
        final LatLng northEast = new LatLng(bundle.getDouble("dbl_NE_Latitude"), bundle.getDouble("dbl_NE_Longitude"));
        return new LatLngBounds(southWest, northEast);
      }
      else
        return null;
    }

    /**
     * Takes the result code and data of a picker launch. Any result code other than RESULT_OK
     * leaves everything as it was, and any exception is reported instead of thrown.
     */
    public void onPlaceResult(int resultCode, Intent data)
    {
      if (resultCode == Activity.RESULT_OK)
      {
        try
        {
          Place place = PlacePicker.getPlace(context, data);
          if (place != null)
          {
            String address = place.getAddress().toString();
            String street = address, city = "";
            // Example: "Main St 5, 12345 Town, Country" splits into three parts and the scan stops
            // at index 1, giving street "Main St 5" and city "12345 Town, Country". If no later
            // part starts with a digit, the scan ends at 0 and is bumped to 1, so the street is
            // the first part and the city the rest. A single part stays whole as the street.
            String[] parts = address.split(", ");
            if (parts.length > 1)
            {
              // the city part starts at the last part beginning with a digit (postal code)
              int cut;
              for (cut = parts.length - 1;
              (cut > 0) && !isDigit(parts[cut].charAt(0));
              cut--)
                ;
              if (cut == 0)
                cut++;
              street = parts[0];
              for (int i = 1; i < cut; i++)
                street = street.concat(", ").concat(parts[i]);
              city = parts[cut];
              for (int i = cut + 1; i < parts.length; i++)
                city = city.concat(", ").concat(parts[i]);
            }
            // The picked place is stored as a box that reaches about 200 m on each side of its
            // coordinates.
            setAddress(street, city, getBoundsAround(place.getLatLng(), 200));
          }
          else
          {
            // Without a readable place, the bounds are taken from the same dbl_ extras that menu
            // item 1 sends, and the centre of the box is reverse-geocoded to a single address.
            Bundle extras = data.getExtras();
            if ((extras != null) && extras.containsKey("dbl_SW_Latitude"))
            {
              // This local shadows the field, which is why the no-address branch writes
              // this.bounds.
              LatLngBounds bounds = new LatLngBounds(new LatLng(extras.getDouble("dbl_SW_Latitude"), extras.getDouble("dbl_SW_Longitude")),
                new LatLng(extras.getDouble("dbl_NE_Latitude"), extras.getDouble("dbl_NE_Longitude")));
              Geocoder geocoder = new Geocoder(context, Locale.getDefault());
              List<Address> listAddresses = geocoder.getFromLocation(bounds.getCenter().latitude, bounds.getCenter().longitude, 1);
              // When the geocoder finds nothing, the bounds are still kept but the text fields are
              // left untouched.
              if ((null != listAddresses) && (listAddresses.size() != 0))
              {
                Address addr = listAddresses.get(0);
                String fullAddress = addr.getAddressLine(0);
                String postalCode = addr.getPostalCode();
                // Example: address line "Main St 5, 12345 Town" with postal code "12345" cuts at
                // index 11. The street trims to "Main St 5," and loses its trailing comma, and the
                // city is "12345 Town". When the postal code is missing or not found, the whole
                // line becomes the street.
                int cut = (postalCode != null) ? fullAddress.indexOf(postalCode) : -1;
                String street, city;
                if (cut >= 0)
                {
                  street = fullAddress.substring(0, cut).trim();
                  if (street.endsWith(","))
                    street = street.substring(0, street.length() - 1);
                  city = fullAddress.substring(cut);
                }
                else
                {
                  street = fullAddress;
                  city = "";
                }
                setAddress(street, city, bounds);
              }
              else
                this.bounds = bounds;
            }
          }
        }
        catch (Exception ex)
        {
          ErrorReporter.reportError(ex, context);
        }
      }
    }

    /**
     * Writes the fields under Street and City plus the four dbl_ columns. With no bounds, those
     * columns are put explicitly as null, so the values carry nulls rather than omitting the keys.
     */
    public void fillValues(ContentValues values)
    {
      values.put("Street", streetField.getText().toString());
      values.put("City", cityField.getText().toString());
      if (bounds != null)
      {
        values.put("dbl_NE_Latitude", bounds.northeast.latitude);
        values.put("dbl_NE_Longitude", bounds.northeast.longitude);
        values.put("dbl_SW_Latitude", bounds.southwest.latitude);
        values.put("dbl_SW_Longitude", bounds.southwest.longitude);
      }
      else
      {
        values.put("dbl_NE_Latitude", (Double)null);
        values.put("dbl_NE_Longitude", (Double)null);
        values.put("dbl_SW_Latitude", (Double)null);
        values.put("dbl_SW_Longitude", (Double)null);
      }
    }

    /**
     * Street and city are handled independently. A non-null incoming value overwrites the field;
     * otherwise a non-empty field's text is copied into newValues. An empty field with no incoming
     * value changes neither.
     */
    public void syncFields(ButtonContact.ContactData values, ButtonContact.ContactData newValues)
    {
      if (values.street != null)
        streetField.setText(values.street);
      else
      if (!StringUtils.isEmptyField(streetField))
        newValues.street = streetField.getText().toString();
      if (values.city != null)
        cityField.setText(values.city);
      else
      if (!StringUtils.isEmptyField(cityField))
        newValues.city = cityField.getText().toString();
    }

    /**
     * Nothing is written when bounds is null, so boundsFromBundle in restoreState finds no
     * dbl_NE_Latitude key and restores null.
     */
    public void saveState(Bundle data)
    {
      if (bounds != null)
      {
        data.putDouble("dbl_NE_Latitude", bounds.northeast.latitude);
        data.putDouble("dbl_NE_Longitude", bounds.northeast.longitude);
        data.putDouble("dbl_SW_Latitude", bounds.southwest.latitude);
        data.putDouble("dbl_SW_Longitude", bounds.southwest.longitude);
      }
    }

    public void restoreState(Bundle data)
    {
      bounds = boundsFromBundle(data);
    }

    /**
     * Uses the same Street, City and dbl_ keys that fillValues writes.
     */
    public void setText(Bundle data)
    {
      streetField.setText(data.getString("Street"));
      cityField.setText(data.getString("City"));
      bounds = boundsFromBundle(data);
    }

}
