/*
 * Holds one curvature or gradient sample at a cumulative route position, as built by
 * ADADataParser, with helpers deriving a radius and an angle from its value.
 */
package de.velravik.maptrip.apihelper.route;

public class ADAData {
	public double posOnRoute;
	public int speed;
	public double value;
	public String type;
	
	public ADAData(double pos, int speed, double value, String type){
		this.posOnRoute = pos;
		this.speed = speed;
		this.value = value;
		this.type = type;
	}
	
	@Override
	public boolean equals(Object object) {
		ADAData f = (ADAData) object;
		return f.value == value;
	}
	
	public double getRadius(){
		// The radius is the reciprocal of the value, so a value of 0.002 gives 500.
		return Math.abs(1.0 / value);
	}
	
	public double getRad(){
		return value * posOnRoute;
	}
	
	public double getDegree(){
		return getRad() * 180.0 / 3.1415;
	}
}
