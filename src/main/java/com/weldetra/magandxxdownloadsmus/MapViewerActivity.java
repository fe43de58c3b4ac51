/*
 * Shows one map built from the MapData in the launching intent's "mapdata" extra: title,
 * background color, center, zoom and a single marker overlay. An info button opens an alert with
 * the comment text and is hidden when the comment is null. A logo is loaded from assets and hidden
 * when no logo file name is given. onCreate must run before dialog 0 is built, because
 * onCreateDialog reads the mapData it stores.
 */
package com.weldetra.magandxxdownloadsmus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

public class MapViewerActivity extends MapActivity {

	private MapData mapData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mapview);
		mapData = (MapData) getIntent().getExtras().getSerializable("mapdata");
		setTitle(mapData.title);
		View v = findViewById(R.id.maplayout);
		v.setBackgroundColor(mapData.backgroundColor);
		MapView mapView = (MapView) findViewById(R.id.mapview);
        mapView.setBuiltInZoomControls(true);
        // Center and marker are separate points, so the marker need not sit at the middle of the
        // map.
        GeoPoint center = new GeoPoint(mapData.latitude, mapData.longitude); 
        mapView.getController().setCenter(center);
        mapView.getController().setZoom(mapData.zoom);
        GeoPoint marker = new GeoPoint(mapData.markerLat, mapData.markerLong);
        // The item's title and snippet are fixed strings, not taken from MapData; MapOverlay draws
        // it with the marker drawable.
        OverlayItem overlayitem = new OverlayItem(marker, "MarkerTitle", "MarkerText");
        Drawable icon=getResources().getDrawable(R.drawable.marker);
        MapOverlay mapOverlay = new MapOverlay(icon);
		mapOverlay.addOverlay(overlayitem);
		mapView.getOverlays().add(mapOverlay);
        Button b=(Button)findViewById(R.id.mapinfobtn);
        if (mapData.comment==null)
        {
        	b.setVisibility(View.GONE);
        }
        else
        {
        	b.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// showDialog builds dialog 0 through onCreateDialog on first use and reuses it
					// afterwards.
					showDialog(0);
				}
			});
        	Log.d("MapViewer", "comment="+mapData.comment);
        }
        ImageView imgView=(ImageView) findViewById(R.id.maplogo);
        if (mapData.logoFileName==null)
        {
        	imgView.setVisibility(View.GONE);
        }
        else
        {
            AssetFileDataProvider provider=new AssetFileDataProvider(getAssets());
            // The logo file name is looked up in the app's assets, and adjustViewBounds keeps the
            // image's aspect ratio.
            BitmapDrawable bitmap=new BitmapDrawable(provider.getFileAsStream(mapData.logoFileName));
            imgView.setAdjustViewBounds(true);
            imgView.setImageDrawable(bitmap);
        }
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id==0)
			
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Carriage returns are stripped, so "\r\n" breaks show as single newlines. The cleaned
			// text is written back into mapData.
			mapData.comment=mapData.comment.replaceAll("\r","");
			builder.setMessage(mapData.comment);
			builder.setNeutralButton("Close",new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int id) {
			            dialog.dismiss();
			        }
			});
			return builder.create();
		}
		// Any id other than 0 produces no dialog.
		return null;
	}

	@Override
	protected boolean isRouteDisplayed() {
		// False because this screen draws no route.
		return false;
	}

}
