/*
 * Groups the flow, curvature, gradient and additional data lists together with the flow data
 * length.
 */
package de.velravik.maptrip.apihelper.route;

import java.util.List;

public class RouteData {
	public List<FlowData> flowData;
	public double flowDataLength;
	
	public List<ADAData> curveData;
	
	public List<ADAData> gradData;
	
	public List<AdditionalData> additionalData;
}
