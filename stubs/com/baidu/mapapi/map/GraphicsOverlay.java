// Stand-in for the Baidu map SDK's GraphicsOverlay: the shapes it holds for a map. Nothing is drawn.
package com.baidu.mapapi.map;

import java.util.ArrayList;

public class GraphicsOverlay {
	private final ArrayList<Graphic> graphics = new ArrayList<Graphic>();

	public GraphicsOverlay(MapView mapView) {
	}

	public void setData(Graphic graphic) {
		graphics.add(graphic);
	}
}
