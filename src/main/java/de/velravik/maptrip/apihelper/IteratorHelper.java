/*
 * Copies an Iterable into a new ArrayList in iteration order, returning an empty list for null.
 */
package de.velravik.maptrip.apihelper;

import java.util.ArrayList;
import java.util.List;

public class IteratorHelper
{
    public static <T> List<T> getList(Iterable<T> cursor)
    {
        List<T> retVal = new ArrayList<T>();
        if(cursor!=null)
            for (T t : cursor)
            {
                retVal.add(t);
            }
        return retVal;
    }

}
