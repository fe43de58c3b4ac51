/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no public registry serves.
 * Only the members the app calls; it keeps what it is given and draws no map tiles.
 */
package com.google.android.maps;

public final class MapController {
	private GeoPoint center;
	private int zoom;

	MapController() {
	}

	public void setCenter(GeoPoint point) {
		center = point;
	}

	/**
	 * This stub keeps any level as given. The add-on's MapController clamps it to its supported
	 * range and returns the clamped level.
	 */
	public int setZoom(int zoomLevel) {
		zoom = zoomLevel;
		return zoom;
	}

	GeoPoint getCenter() {
		return center;
	}

	int getZoom() {
		return zoom;
	}
}
