// Stand-in for the Baidu map SDK's Geometry: here only a line through points.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class Geometry {
	private GeoPoint[] polyLine;

	public void setPolyLine(GeoPoint[] points) {
		polyLine = points;
	}
}
