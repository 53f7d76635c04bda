/*
 * Fuel payment methods, each carrying a display label such as "AralCard" that nameOf uses for the
 * reverse lookup.
 */
package de.velravik.maptrip.enums;

/**
 * List of all fuel payment types.
 */
public enum FuelPaymentEnum {
    CASH("Cash"), EC("EC"), EUROCARD_MASTERCARD("EuroCard/MasterCard"), VISA("VISA"), GIROCARD("girocard"),

    AMERCIANEXPRESS("American Express"),

    DINSERSCLUB("Diners Club"),

    AGIP("AGIP Tankkarte"),

    ARAL("AralCard"),

    AVIA("AVIA Tankkarte"),

    BP_PLUS("BP Plus Tankkarte"),

    CARTE_BLEU("Carte Bleu"),

    COOL_DRIVER_CARD("Cool-Driver-Card"),

    DKV("DKV"),

    ESSO("Esso Card"),

    EUROSHELL("euroShell Tankkarte"),

    JET("JET Tankkarte"),

    LOMO("LOMO Tankkarte"),

    MERCEDES("MercedesServiceCard"),

    MYCARD("myCard Flottenkarte"),

    NOVOFLEET("NOVOFLEET"),

    OMV("OMV Tankkarte"),

    PANEUROTE("PanEurope"),

    PICKPOINT("PickPoint"),

    ROADRUNNER("Roadrunner"),

    ROUTEX("Routex"),

    SVG("SVG Tankkarte"),

    UTA("UTA"),

    WESTFALEN("Westfalen Service Card");


	
	private FuelPaymentEnum(String id)
	{
		this.typeId = id;
	}
	
	/**
	 * Matches the label from getTypeId, not the constant name, exactly and case-sensitively:
	 * "VISA" finds VISA, but "Visa" or "EUROCARD_MASTERCARD" finds nothing.
	 */
	public static FuelPaymentEnum nameOf(String name)
	{
		for( FuelPaymentEnum c: FuelPaymentEnum.values() )
			if (c.getTypeId().equals(name))
				return c;
		
		// Null or unmatched labels end here, since equals with a null argument is false.
		return null;
	}
	
	private String typeId;

    public String getTypeId()
	{
		return this.typeId;
	}
}
