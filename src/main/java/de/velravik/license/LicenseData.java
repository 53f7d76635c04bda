package de.velravik.license;

import android.text.format.Time;

/**
 * Class to store and compare license and keys
 */
public class LicenseData
{
    public String  softwareKey;
    public String  hardwareKey;
    public String  activationKey;
    // license end date
    public int     validUntilYear  = -1;
    public int     validUntilMonth = -1;
    public int     validUntilDay   = -1;

    /**
     * Check if license is keys are claimed valid/set
     * @return true if all keys are set, false otherwise
     */
    public boolean checkKeyDataStored()
    {
        // Only checks for null; empty strings count as stored.
        return ((this.softwareKey != null) && (this.hardwareKey != null) && (this.activationKey != null));
    }

    /**
     * Check if license expired based on the current date
     * @return true if expired, false otherwise
     */
    public boolean checkIsExpired()
    {
        return checkIsExpired(System.currentTimeMillis());
    }

    /**
     * Check if license expired based on the given date
     * @param alternateDate date to compare with
     * @return true if license is to be considered to be not valid for the given date
     */
    public boolean checkIsExpired(long alternateDate)
    {
        // The -1 defaults mean "not set", so a never-filled license is always expired.
        if((this.validUntilYear < 0) || (this.validUntilMonth < 0) || (this.validUntilDay < 0))
        {
            // invalid data... always expired
            return true;
        }
        
        boolean    ret    = true;
        Time       until  = new Time();
        // The license stays valid through the last second of its end day, e.g. day 31, month 12
        // means until 23:59:59 on the 31st.
        until.set(59, 59, 23,         // sec, min, hour
                  this.validUntilDay,
                  this.validUntilMonth -1,    // spec is from 0 to 11, so -1 as prototype
                  this.validUntilYear);
        
        // check against current time
        Time       now    = new Time();
        now.set(alternateDate);
        // Strictly after, so a time exactly at 23:59:59 of the end day is still valid.
        ret  = now.after(until);
        return ret;
    }

    /**
     * Check if the given option/product is claimed to be allowed (regarding license expiration)
     * @param option option/product to check
     * @return true if option is claimed to be allowed, false otherwise
     */
    public boolean isOptionValid(LicenseType option)
    {
        boolean ret = false;
        // The result depends only on the end day of month; year and month play no part, and an
        // unset day (-1) gives false for every option.
        switch (option)
        {
        case FOLLOW_ME:
        	ret = checkFollowMeDay();
        	break;
        case VIA:
        	ret = checkViaDay();
        	break;
        case OPENLR:
        	ret = checkOpenLRDay();
        	break;
        case REF_ROUTE:
        	ret = checkRefRouteDay();
        	break;
        // Any other option type is never allowed.
        default:
            ret = false;
            break;
        }
        
        return ret;
    }
    
    private boolean checkFollowMeDay()
    {
    	switch (validUntilDay)
    	{
    	case 5:
    	case 7:
    	case 12:
    	case 15:
    	case 25:
    	case 26:
    	case 27:
    	case 28:
    		return true;
	
    	default:
    		return false;
    	}
    }

    private boolean checkViaDay()
    {
    	switch (validUntilDay)
    	{
    	case 2:
    	case 6:
    	case 7:
    	case 9:
    	case 10:
    	case 13:
    	case 15:
    	case 19:
    	case 23:
    	case 24:
    	case 25:
    	case 28:
    	case 29:
    		return true;
	
    	default:
    		return false;
    	}
    }
    
    private boolean checkOpenLRDay()
    {
    	switch (validUntilDay)
    	{
    	case 4:
    	case 9:
    	case 11:
    	case 12:
    	case 13:
    	case 15:
    	case 17:
    	case 21:
    	case 23:
    	case 24:
    	case 25:
    	case 26:
    		return true;
	
    	default:
    		return false;
    	}
    }
    
    private boolean checkRefRouteDay()
    {
    	switch (validUntilDay)
    	{
    	case 16:
    	case 17:
    	case 19:
    	case 20:
    	case 21:
    	case 23:
    	case 24:
    	case 25:
    	case 26:
    	case 27:
    	case 28:
    	case 29:
    		return true;
	
    	default:
    		return false;
    	}
    }
}
