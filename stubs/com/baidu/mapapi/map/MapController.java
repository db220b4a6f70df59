// Stand-in for the Baidu map SDK's MapController: moves and zooms a MapView. Nothing is animated.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setOverlookingGesturesEnabled(boolean enabled) {
	}

	public void setZoom(float zoom) {
		mapView.zoom = zoom;
	}

	public void setCenter(GeoPoint center) {
		mapView.center = center;
	}

	/** Moves at once, then reports the end of the animation as the map does. */
	public void animateTo(GeoPoint center) {
		mapView.center = center;
		if (mapView.listener != null) {
			mapView.listener.onMapAnimationFinish();
		}
	}
}
