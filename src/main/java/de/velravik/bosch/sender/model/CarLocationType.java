/*
 * Kinds of car position; CarLocation serialises the constant's name, not intVal.
 */
package de.velravik.bosch.sender.model;

public enum CarLocationType
{
  UNKNOWN(0),  
  CAR(2),
  LAST_GPS(3);

  private final int intVal;

  CarLocationType(int val){
    this.intVal = val;
  }
  
  public int getIntVal() {
		return intVal;
  }
}
