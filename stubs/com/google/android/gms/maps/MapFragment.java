// Stand-in for com.google.android.gms.maps.MapFragment of Google Maps (play-services-maps, not served
// here): a framework fragment with an empty view, whose map is handed over on the main looper.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public MapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        // This stub can be called from any thread, whereas Google Maps requires the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() { callback.onMapReady(map); }
        });
    }
}
