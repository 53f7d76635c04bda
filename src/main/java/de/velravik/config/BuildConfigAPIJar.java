/*
 * Reports the jar's revision string; "DEBUG" has no "M" or colon, so it is returned unchanged.
 */
package de.velravik.config;

public class BuildConfigAPIJar {

    private static final String SVNREV = "DEBUG";

    public static String getSVNRevision(){
        String svn = SVNREV.replace("M", "");
        int pos = svn.indexOf(":");
        if(pos > 0){
            svn = svn.substring(pos + 1);
        }
        return svn;
    }

}
