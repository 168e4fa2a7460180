// Stand-in for com.google.android.gms.maps.MapView of Google Maps (play-services-maps, not served
// here; the app calls it under its R8 name maps.d_2 only to warm the maps up): an empty view whose
// lifecycle calls do nothing.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    public MapView(Context context) {
        super(context);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
