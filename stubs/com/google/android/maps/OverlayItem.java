/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no public registry serves.
 * Only the members the app calls; it keeps what it is given and draws no map tiles.
 */
package com.google.android.maps;

public class OverlayItem {
	private final GeoPoint point;
	private final String title;
	private final String snippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}
}
