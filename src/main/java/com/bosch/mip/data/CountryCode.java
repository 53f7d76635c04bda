/*
 * Enumerates the supported countries, with UNKNOWN first. Two static helpers convert between a
 * constant and an English display name. The two tables hold the same pairs and every name is
 * distinct, so getCountryCode(getCountryName(c)) returns c for every constant. When adding a
 * constant, add a case to getCountryName and a matching check to getCountryCode, or the round trip
 * breaks for it.
 */
package com.bosch.mip.data;

public enum CountryCode {
	UNKNOWN,
	AD,
	AT,
	BE,
	BG,
	CH,
	CZ,
	DE,
	DK,
	ES,
	FI,
	FR,
	GB,
	GR,
	HU,
	HR,
	IE, 
	IT,
	IS,
	LI,
	LU,
	MC,
	MT,
	NL,
	/**
	 * The constant is NOR, three letters, so code that builds constants from two-letter strings
	 * will not find it.
	 */
	NOR,
	PL,
	PT,
	RO,
	SE,
	SM,
	SI,
	SK,
	VA;
	
	
    /**
     * Maps a constant to its display name, for example NOR to "Norway". A null argument throws
     * NullPointerException at the switch. The default branch cannot be reached with the current
     * constants; it keeps the "UNKNOWN" initial value for constants that lack a case.
     */
    public static String getCountryName( CountryCode countryCode )
    {
    	String name = "UNKNOWN";
    	
    	switch( countryCode )
    	{
    	case UNKNOWN:
    		name = "UNKNOWN";
    		break;
    	case AD:
    		name = "Andorra";
    		break;
    	case AT:
    		name = "Austria";
    		break;
    	case BE: 
    		name = "Belgium";
    		break;
    	case BG: 
    		name = "Bulgaria";
    		break;
    	case CH: 
    		name = "Switzerland";
    		break;
    	case CZ: 
    		name = "Czech Republic";	
    		break;
    	case DE: 
    		name = "Germany";	
    		break;
    	case DK: 
    		name = "Denmark";
    		break;
    	case ES: 
    		name = "Spain";
    		break;
    	case FI: 
    		name = "Finland";
    		break;
    	case FR: 
    		name = "France";
    		break;
    	case GB: 
    		name = "United Kingdom";
    		break;
    	case GR: 
    		name = "Greece";
    		break;
    	case HU: 
    		name = "Hungary";
    		break;
    	case HR: 
    		name = "Croatia";
    		break;
    	case IE: 
    		name = "Ireland";	
    		break;
    	case IT: 
    		name = "Italy";	
    		break;
    	case IS: 
    		// getCountryCode compares against this exact string, so the two must be changed
    		// together.
    		name = "Island";
    		break;
    	case LI: 
    		name = "Liechtenstein";
    		break;
    	case LU: 
    		name = "Luxembourg";
    		break;
    	case MC: 
    		name = "Monaco";
    		break;
    	case MT: 
    		name = "Malta";
    		break;
    	case NL: 
    		name = "Netherlands";
    		break;
    	case NOR: 
    		name = "Norway";
    		break;
    	case PL: 
    		name = "Poland";
    		break;
    	case PT: 
    		name = "Portugal";
    		break;
    	case RO: 
    		name = "Romania";
    		break;
    	case SE: 
    		name = "Sweden";
    		break;
    	case SM: 
    		name = "San Marino";
    		break;
    	case SI: 
    		name = "Slovenia";
    		break;
    	case SK: 
    		name = "Slovakia";
    		break;
    	case VA: 
    		name = "Vatican";	
    		break;
    	default: 
    		break;
    	}
    	
    	return name;
    }
    
    /**
     * Maps a display name back to its constant by exact, case-sensitive comparison. For example,
     * "Norway" gives NOR, while "norway" or any unlisted name gives UNKNOWN. A null name throws
     * NullPointerException at the first equals call. Every check runs even after a match, and
     * because the names are distinct, at most one check sets code.
     */
    public static CountryCode getCountryCode( String name )
    {
    	CountryCode code = UNKNOWN;
    	
    	if( name.equals("UNKNOWN") )
    		code = UNKNOWN;
    	if( name.equals("Andorra") )
    		code = AD;
    	if( name.equals("Austria") )
    		code = AT;
    	if( name.equals("Belgium") )
    		code = BE;
    	if( name.equals("Bulgaria") ) 
    		code = BG;
    	if( name.equals("Switzerland") )
    		code = CH;
    	if( name.equals("Czech Republic") )
    		code = CZ;
    	if( name.equals("Germany") )
    		code = DE;
    	if( name.equals("Denmark") )
    		code = DK;
    	if( name.equals("Spain") )
    		code = ES;
    	if( name.equals("Finland") )
    		code = FI;
    	if( name.equals("France") ) 
    		code = FR;
    	if( name.equals("United Kingdom") )
    		code = GB;
    	if( name.equals("Greece") )
    		code = GR;
    	if( name.equals("Hungary") )
    		code = HU;
    	if( name.equals("Croatia") )
    		code = HR;
    	if( name.equals("Ireland") )
    		code = IE;
    	if( name.equals("Italy") )
    		code = IT;
    	if( name.equals("Island") )
    		code = IS;
    	if( name.equals("Liechtenstein") )
    		code = LI;
    	if( name.equals("Luxembourg") )
    		code = LU;
    	if( name.equals("Monaco") ) 
    		code = MC;
    	if( name.equals("Malta") )
    		code = MT;
    	if( name.equals("Netherlands") )
    		code = NL;
    	if( name.equals("Norway") ) 
    		code = NOR;
    	if( name.equals("Poland") )
    		code = PL;
    	if( name.equals("Portugal") )
    		code = PT;
    	if( name.equals("Romania") )
    		code = RO;
    	if( name.equals("Sweden") )
    		code = SE;
    	if( name.equals("San Marino") )
    		code = SM;
    	if( name.equals("Slovenia") )
    		code = SI;
    	if( name.equals("Slovakia") )
    		code = SK;
    	if( name.equals("Vatican") )
    		code = VA;
    	
    	return code;
    }	
}
