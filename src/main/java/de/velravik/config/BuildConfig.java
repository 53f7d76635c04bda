package de.velravik.config;

import de.velravik.maptrip.MaptripApplication;
import de.velravik.settings.SystemManager;
import de.velravik.util.Log;

import org.acra.ACRA;

public class BuildConfig {

    private static final String SVNREV = "75805";

    private static boolean isDebug = false;
    public static boolean DoApiLogAll = false;
    public static boolean DoMemoryLogging = false;
    public static boolean isIAPDebug = false;
    public static boolean DoSelectMaptripDir = false;
    public static boolean DoSelectInitMode = false;
    public static boolean DoFileLogging = false;
    public static boolean DoShowDebugView = false;
    public static boolean UseStrictMode = false;
    public static boolean noBreakpad = false;


    public static String getSVNRevision(){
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
        DoApiLogAll = true;
        Log.LOG = true;
    }

    public static void checkUIThread(){
        if(!SystemManager.isUIThread()){
            if(MaptripApplication.isACRAEnabled()) {
                ACRA.getErrorReporter().handleSilentException(new RuntimeException("not on ui thread"));
            }
        }
    }


}
