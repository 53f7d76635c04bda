/*
 * Holds the API build's revision string and a debug switch; setDebugAll turns on both that flag
 * and API logging.
 */
package de.velravik.config;

import de.velravik.android.api.internal.Log;

public class BuildConfigAPI {

    private static final String SVNREV = "75799";

    private static boolean isDebug = false;


    public static String getSVNRevision(){
        // Removes every "M", then keeps only the text after a colon that is not the first
        // character: "100:102M" gives "102".
        String svn = SVNREV.replace("M", "");
        int pos = svn.indexOf(":");
        if(pos > 0){
            svn = svn.substring(pos + 1);
        }
        return svn;
    }

    public static boolean isDebug() {
        return isDebug;
    }

    public static void setDebugAll(){
        isDebug = true;
        Log.LOG = true;
    }

}
