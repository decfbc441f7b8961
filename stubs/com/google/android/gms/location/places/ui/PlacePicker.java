// Stand-in for Play services Places' PlacePicker (play-services-places' PlacePicker is not served by any
// registry and was withdrawn; the picker itself is a Google service): IntentBuilder.build gives an intent
// for the place picking action (with the initial bounds as an extra), and getPlace reads the picked
// place back from the result intent's extras (null when the result holds no place).
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class PlacePicker {

    static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";
    static final String EXTRA_BOUNDS = "latlng_bounds";
    static final String EXTRA_ADDRESS = "selected_place_address";
    static final String EXTRA_LATLNG = "selected_place_latlng";

    public static Place getPlace(Context context, Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_LATLNG)) {
            return null;
        }
        final CharSequence address = intent.getCharSequenceExtra(EXTRA_ADDRESS);
        final LatLng latLng = intent.getParcelableExtra(EXTRA_LATLNG);
        return new Place() {
            @Override
            public CharSequence getAddress() {
                return address == null ? "" : address;
            }

            @Override
            public LatLng getLatLng() {
                return latLng;
            }
        };
    }

    public static class IntentBuilder {
        private final Intent intent = new Intent(ACTION_PICK_PLACE);

        public IntentBuilder setLatLngBounds(LatLngBounds latLngBounds) {
            intent.putExtra(EXTRA_BOUNDS, latLngBounds);
            return this;
        }

        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(intent);
        }
    }
}
