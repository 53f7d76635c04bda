/*
 * Icon alignments, each carrying the lowercase string returned by getValue, such as
 * "bottomcenter".
 */
package de.velravik.maptrip.enums;

public enum IconAlignmentEnum {
	CENTER ("center"),
	BOTTOM_CENTER ("bottomcenter");
	
	private String value;
	IconAlignmentEnum(String value)
	{
		this.value = value;
	}
	public String getValue()
	{
		return value;
	}
}
