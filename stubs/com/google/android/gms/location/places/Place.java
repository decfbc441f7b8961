// Stand-in for Play services Places' Place (play-services-places' PlacePicker is not served by any
// registry and was withdrawn): the picked place's address and position.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    CharSequence getAddress();

    LatLng getLatLng();
}
