// Stand-in for com.google.android.gms.maps.CameraUpdate of Google Maps (play-services-maps, not served here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
