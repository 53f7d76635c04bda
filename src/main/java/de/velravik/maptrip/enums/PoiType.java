package de.velravik.maptrip.enums;

/**
 * Types of POIs, matched by the prefix of their type id.
 *
 */
public enum PoiType {
    /**
     * Clever tanken
     */
    CLEVER_TANKEN("CleverTanken"),

    MAR_CLEVER_TANKEN("DynamischePoisV-Navi_Tankstelle"),

    MAR_ADAC_PARKING("DynamischePoisV-Navi_Parkplatzinfo"),

    MAR_UGC("UGC"),

    PREPARK("prepark"),

    BLITZER_STATIC("BlitzerDeStatic"),

    BLITZER_MOBILE("BlitzerDeMobile"),

    /**
     * User own favorite POIs
     */
    USERPOI("1000000"),


    MCDONALDS("MCDONALDS"),

    BURGERKING("BURGERKING"),

    EDEKA("EDEKA"),

    ALDI("ALDI"),

    LIDL("LIDL"),

    REWE("REWE"),

    STARBUCKS("STARBUCKS"),

    SUBWAY("SUBWAY"),

    /**
     * Closed traffic POI
     */
    TRAFFIC_CLOSED("closed"),

    /**
     * Other traffic POI
     */
    TRAFFIC_OTHER("other"),

    /**
     * Dangerous traffic POI
     */
    TRAFFIC_DANGEROUS("dangerous situation"),

    /**
     * Roadworks traffic POI
     */
    TRAFFIC_ROADWORK("roadwork"),

    /**
     * Traffic jam POI
     */
    TRAFFIC_JAM("traffic jam"),

    /**
     * Accident traffic POI
     */
    TRAFFIC_ACCIDENT("accident"),


    NONE("NONE")
    ;
	


	private String typeId;
	private PoiType(String id)
	{
		this.typeId = id;
	}

    /**
     * Prefix match in declaration order, so the first matching entry wins; an earlier shorter id
     * would hide a later longer one. An unmatched string gives NONE, while null gives null.
     */
    public static PoiType typeIdStr(String typeIdStr) {
        if (typeIdStr != null) {
            for (PoiType v : PoiType.values()) {

                if (typeIdStr.startsWith(v.getTypeId()))
                    return v;

            }
            return PoiType.NONE;
        } else {
            return null;
        }
    }


    public String getTypeId()
	{
		return this.typeId;
	}
}
