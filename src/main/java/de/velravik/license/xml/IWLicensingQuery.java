/*
 * Declares an empty public class with no fields or methods.
 */
package de.velravik.license.xml;

public class IWLicensingQuery {
}
