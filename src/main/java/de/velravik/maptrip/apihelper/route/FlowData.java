/*
 * Holds a traffic-flow colour and a highway flag, starting at a route position.
 */
package de.velravik.maptrip.apihelper.route;

public class FlowData{
	public double posOnRoute;
	
	public FlowDataType color;
	public boolean isHighway;
	
	public FlowData(double pos, FlowDataType c, boolean highway){
		posOnRoute = pos;
		color = c;
		isHighway = highway;
	}
	
	public FlowData() {
		
	}
	@Override
	public boolean equals(Object object) {
		FlowData data = (FlowData) object;
		// Equality ignores position, so samples that share a colour and a highway flag match.
		return data.isHighway == isHighway && data.color == color;
	}
}
