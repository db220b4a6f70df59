// Stand-in for the Baidu map SDK's MapView. It renders no map: it is a plain view that keeps its
// centre, zoom and overlays. Its spans follow its zoom level as a map's do: 250 m across at level
// 19, twice as much for each level less.
package com.baidu.mapapi.map;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private static final double METRES_ACROSS_AT_19 = 250;
	private static final double METRES_PER_DEGREE = 111320;

	GeoPoint center = new GeoPoint(0, 0);
	float zoom = 12;
	MKMapViewListener listener;
	private final MapController controller = new MapController(this);
	private final List<Object> overlays = new ArrayList<Object>();

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public MapController getController() {
		return controller;
	}

	public void refresh() {
		invalidate();
	}

	public void regMapViewListener(BMapManager manager, MKMapViewListener listener) {
		this.listener = listener;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	/** The span in micro-degrees; the stand-in's map is square. */
	public int getLatitudeSpan() {
		return getLongitudeSpan();
	}

	public int getLongitudeSpan() {
		double metres = METRES_ACROSS_AT_19 * Math.pow(2, 19 - zoom);
		return (int) (metres / METRES_PER_DEGREE * 1E6);
	}

	public List<Object> getOverlays() {
		return overlays;
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void destroy() {
		overlays.clear();
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("mapLatE6", center.getLatitudeE6());
		outState.putInt("mapLngE6", center.getLongitudeE6());
		outState.putFloat("mapZoom", zoom);
	}

	public void onRestoreInstanceState(Bundle state) {
		center = new GeoPoint(state.getInt("mapLatE6"), state.getInt("mapLngE6"));
		zoom = state.getFloat("mapZoom", zoom);
	}
}
