/*
 * Extra sign kinds; RoadSign writes each as its name.
 */
package de.velravik.bosch.sender.model;

public enum AdditionalRoadSign
{
  UNKNOWN(0);  

  private final int intVal;

  AdditionalRoadSign(int val){
    this.intVal = val;
  }
  
  public int getIntVal() {
		return intVal;
  }
}
