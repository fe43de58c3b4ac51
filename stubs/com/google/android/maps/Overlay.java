/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no public registry serves.
 * Only the members the app calls; it keeps what it is given and draws no map tiles.
 */
package com.google.android.maps;

public abstract class Overlay {
}
