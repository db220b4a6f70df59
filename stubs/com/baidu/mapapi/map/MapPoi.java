// Stand-in for the Baidu map SDK's MapPoi, a point of interest that a map tap reports.
package com.baidu.mapapi.map;

public class MapPoi {
}
