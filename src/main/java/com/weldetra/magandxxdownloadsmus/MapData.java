/*
 * Serializable settings for one map screen, passed to MapViewerActivity as the "mapdata" extra.
 * Coordinates are GeoPoint integers, and zoom starts at 15.
 */
package com.weldetra.magandxxdownloadsmus;

import java.io.Serializable;

public class MapData implements Serializable {

	private static final long serialVersionUID = 266903404814859210L;
	public int latitude = 0;
	public int longitude = 0;
	public String logoFileName;
	public int markerLat = 0;
	public int markerLong = 0;
	public String comment = null;
	public int zoom = 15;
	public String title = "";
	public int backgroundColor=0;

}
