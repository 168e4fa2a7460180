// Stand-in for com.google.android.gms.maps.GoogleMap of Google Maps (play-services-maps, not served
// here): draws nothing, keeps the camera position that moveCamera sets.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private OnCameraMoveStartedListener cameraMoveStartedListener;

    GoogleMap() {
    }

    public void moveCamera(CameraUpdate update) {
        if (cameraMoveStartedListener != null) cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        // The zoom is kept exactly as given, whereas Google Maps clamps it to the map's zoom
        // range.
        cameraPosition = update.position;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * The map type and the padding are ignored in this stub.
     */
    public void setMapType(int type) {
    }

    public void setPadding(int left, int top, int right, int bottom) {
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }
}
