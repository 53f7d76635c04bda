/*
 * Returns the accepted signature list as a new empty list on every call, so changes made by a
 * caller have no effect on later calls.
 */
package de.velravik.license;

import java.util.ArrayList;
import java.util.List;

/**
 * Signing-certificate signatures of the calling apps the MaR licence accepts. None is held in this
 * code, so the list is empty and no calling app passes the signature check.
 */
public class SignatureMaR {

	public static List<String> getList() {
		return new ArrayList<String>();
	}
}
