/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no public registry serves.
 * Only the members the app calls; it keeps what it is given and draws no map tiles.
 */
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** A solid area where the map would be. */
public class MapView extends View {
	private final MapController controller = new MapController();
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private boolean builtInZoomControls;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xffb8d8a8);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	/**
	 * The value is only stored here. The add-on's MapView shows zoom buttons when this is on.
	 */
	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
	}

	public GeoPoint getMapCenter() {
		return controller.getCenter();
	}

	public int getZoomLevel() {
		return controller.getZoom();
	}
}
