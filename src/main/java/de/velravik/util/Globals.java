package de.velravik.util;

/**
 * Globale Schalter zur Manipulation des normalen Verhaltens.
 **/
public class Globals
{
  /** Save Address as Home / Work location **/
  static public boolean SET_HOME_ADDRESS = false;
  /**
   * Mutable static flags shared across screens. Whoever sets one must reset it to false after the
   * address has been handled, or later saves pick it up too.
   */
  static public boolean SET_WORK_ADDRESS = false;
  
  /** Save Address as ExpressFav location **/
  static public boolean SET_EXPRESSFAV1_ADDRESS = false;
  static public boolean SET_EXPRESSFAV2_ADDRESS = false;
  
  /** Save Address as Favorite / StopOver **/
  static public boolean ADD_NEW_FAVORITE = false;
  static public boolean ADD_NEW_STOPOVER = false;
  
  /** Navigate to New Favorite **/
  static public boolean NAVIGATE_TO_NEW_FAVORITE = false;
}
