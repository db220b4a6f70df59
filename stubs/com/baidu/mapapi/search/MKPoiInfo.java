// Stand-in for the Baidu map SDK's MKPoiInfo: a named point on the map.
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKPoiInfo {
	public String name;
	public GeoPoint pt;
}
