// Stand-in for Google Play services maps (GoogleMap): draws nothing; it keeps the markers added
// and the camera's target and zoom, which getMarkers, getCameraTarget and getCameraZoom read.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	private LatLng cameraTarget = new LatLng(0, 0);
	private float cameraZoom = 2f;

	GoogleMap() {
	}

	public synchronized void moveCamera(CameraUpdate update) {
		cameraTarget = update.target;
		cameraZoom = update.zoom;
	}

	/**
	 * Returns nothing, where the SDK returns the added Marker.
	 */
	public synchronized void addMarker(MarkerOptions options) {
		markers.add(options);
	}

	public synchronized List<MarkerOptions> getMarkers() {
		return new ArrayList<MarkerOptions>(markers);
	}

	public synchronized LatLng getCameraTarget() {
		return cameraTarget;
	}

	public synchronized float getCameraZoom() {
		return cameraZoom;
	}
}
