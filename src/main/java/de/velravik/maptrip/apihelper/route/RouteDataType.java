package de.velravik.maptrip.apihelper.route;

/**
 * Value types which can be disabled.
 */
public enum RouteDataType {
	/** Flow data (traffic) */
	FLOW,
	/** Curve data */
	CURVE,
	/** Gradient data */
	GRADIENT,
	/** Speed limit data */
	SPEEDLIMIT,
	/** 
	 *  traffic jam data which is calculated with flow data calculated 
	 *  on basis of measured speed differences
	 * 
	 * Attention the type should be disabled together with 
	 * {@link RouteDataType#FLOW} because the calculation is 
	 * based on the result of the flow data calculation.
	 */
	TRAFFIC_JAM_FLOW_BASED,
}
