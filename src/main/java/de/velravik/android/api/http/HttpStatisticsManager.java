/*
 * Collects HTTP traffic statistics in static state. Per-request hooks add request counts, body and
 * header bytes, URL lengths, read delays and fixed TCP overhead figures to a per-host
 * HttpStatistics entry, keyed by a stripped URL, and to a running TOTAL. While file logging is on,
 * logRequestStart also opens a per-URL entry that later calls fill in; logConnectionClosed, or a
 * failed logRequest, writes it as one CSV row and removes it. A semaphore guards both maps and the
 * totals, while a separate mutex guards two rolling windows of recent outcomes and read delays
 * used for quality and average-delay estimates. exportSummary writes one row per host plus TOTAL
 * to a separate CSV, and TrafficStats counts for the app's UID give per-row and whole-session byte
 * differences.
 */
package de.velravik.android.api.http;

import android.net.TrafficStats;
import android.text.format.DateFormat;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.internal.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

public class HttpStatisticsManager {

    /**
     * Path of the per-request CSV file; set each time file logging is switched on and shared by
     * both logToFile variants.
     */
    private static String filename;

    /**
     * Aggregated statistics keyed by getStrippedUrl, so URLs that differ only in their query share
     * one entry; entries are created lazily by the logging methods.
     */
    private static HashMap<String, HttpStatistics> map = new HashMap<String, HttpStatistics>();
    /**
     * Per-request statistics keyed by the full URL, filled only while file logging is on; an entry
     * lives from logRequestStart until it is written out and removed.
     */
    private static HashMap<String, HttpStatistics> mapUrls = new HashMap<String, HttpStatistics>();
    /**
     * Single permit guarding map, mapUrls, total and openConnectionCnt; each path that acquires it
     * releases it before returning, including the early returns.
     */
    private static Semaphore available = new Semaphore(1);
    private static boolean loggingEnabled = false;
    private static long loggingStartedTime = -1;
    private static HttpStatistics total = new HttpStatistics("TOTAL");
    private static boolean fileLoggingEnabled = false;
    private static int connectionCnt = 0;
    /**
     * TrafficStats baseline taken in reset, against which the summary and getAppDataStatsStart
     * report app traffic.
     */
    private static long appStatsStart = 0;
    /**
     * TrafficStats value at the last CSV row, so each row's last column holds the traffic since
     * the previous row.
     */
    private static long lastAppStats = 0;
    /**
     * Time of the last request start or close, used by logRequestStart to decide whether a new
     * connection setup is counted.
     */
    private static long lastConnectionTimestamp = 0;
    /**
     * Number of per-URL entries currently open; only changed while file logging is on and never
     * decremented below zero.
     */
    private static int openConnectionCnt = 0;
    /**
     * Grows on every logBytes call, whether or not logging is enabled.
     */
    private static long downloadedBytes = 0;
    /**
     * Rolling window of the last ten request outcomes, true for success; guarded by mutex.
     */
    private static ArrayList<Boolean> successfulConnectionCnt = new ArrayList<Boolean>();
    /**
     * Rolling window of the last ten read delays; guarded by mutex.
     */
    private static ArrayList<Long> lastReadDelayList = new ArrayList<Long>();
    private static Object mutex = new Object();

    public static void setLogging(boolean b) {

        // Enabling stamps a new start time; disabling leaves the previous one in place for
        // getLoggingStartedTime.
        loggingEnabled = b;
        if(b) {
            loggingStartedTime = System.currentTimeMillis();
        }
    }

    public static void setFileLogging(boolean b) {

        setFileLogging(ApiHelper.getUserDataPath(), b);
    }

    public static void setFileLogging(String strPath, boolean b) {

        // Acts only on a change of state, so enabling twice keeps the same file; each enable names
        // a new timestamped file under strPath/logs, while disabling keeps filename.
        if(fileLoggingEnabled != b) {

            fileLoggingEnabled = b;
            if(fileLoggingEnabled) {
                String strDate = DateFormat.format("yyyy-MM-dd_kk_mm_ss", new Date()).toString();
                String logdir = strPath +"/logs/";
                // If the file can't be created the failure is only printed; later rows open it
                // with FileWriter in append mode, which creates a missing file.
                new File(logdir).mkdirs();
                filename = logdir +"http_"+ strDate +".csv";

                try {
                    new File(filename).createNewFile();
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }
    }

    public static long getDownloadedBytes() {
        return downloadedBytes;
    }

    public static double getConnectionAvgReadDelay() {

        synchronized (mutex) {

            int size = lastReadDelayList.size();
            // Fewer than five samples return -1 so callers can tell too little data from a real
            // average; e.g. delays 100, 200, 300, 400, 500 average to 300.0.
            if(lastReadDelayList.size()<5) {
                return -1;
            }

            double avgDelay = 0;

            for(int i=0; i<size; ++i) {
                avgDelay += lastReadDelayList.get(i);
            }

            avgDelay /= size;

            Log.d("HttpStatisticsManager", "getConnectionAvgReadDelay "+avgDelay);
            return avgDelay;
        }
    }

    public static double getConnectionQuality() {

        synchronized (mutex) {

            int size = successfulConnectionCnt.size();
            // Returns -1 below five samples, otherwise the share of successes; e.g. 7 successes
            // among 10 outcomes give 0.7.
            if(successfulConnectionCnt.size()<5) {
                return -1;
            }

            double goodCnt = 0;

            for(int i=0; i<size; ++i) {
                if(successfulConnectionCnt.get(i).booleanValue()) {
                    goodCnt++;
                }
            }

            double quality = goodCnt / size;

            Log.d("HttpStatisticsManager", "getConnectionQuality "+quality+" goodCnt "+goodCnt+" size "+size);
            return quality;
        }
    }

    public static void resetConnectionLists() {

        synchronized (mutex) {

            // Clearing both windows makes quality and average delay report -1 until five new
            // samples arrive.
            if(successfulConnectionCnt != null) {
                successfulConnectionCnt.clear();
            }

            if(lastReadDelayList != null) {
                lastReadDelayList.clear();
            }
        }
    }

    public static int getConnectionCnt() {

        return connectionCnt;
    }

    public static long getLoggingStartedTime() {

        return loggingStartedTime;
    }

    /**
     * Builds the grouping key for map: the URL up to the first "?" plus at most one distinguishing
     * parameter, tried in the order KEY (only when "_msn" is also present), PROJECTNAME, CMD, then
     * PoiData type.
     */
    private static String getStrippedUrl(String url) {
        int cmdIdx = url.indexOf("CMD=");
        int keyIdx = url.indexOf("&KEY=");
        int msnIdx = url.indexOf("_msn");
        int poiDataIdx = url.indexOf("PoiData");
        int projectNameIdx = url.indexOf("&PROJECTNAME=");

        String hostname = url;
        int iQuotIdx = url.indexOf("?");
        if(iQuotIdx > 0) {
            hostname = url.substring(0, iQuotIdx);
        }

        // All index checks here use > 0, so a match at the very start of the URL counts as absent.
        if(keyIdx > 0 && msnIdx > 0) {

            // If no underscore follows the key, the key is kept up to the end of the URL.
            int keyEndIdx = url.indexOf("_", keyIdx+1); //keep the key up to the next underscore
            if(keyEndIdx == -1) {
                keyEndIdx = url.length();
            }
            hostname += url.substring(keyIdx, keyEndIdx);

        } else if(projectNameIdx > 0) {

            int projectNameEndIdx = url.indexOf("&", projectNameIdx+1);
            if (projectNameEndIdx == -1) {
                projectNameEndIdx = url.length();
            }
            hostname += url.substring(projectNameIdx, projectNameEndIdx);

        } else if(cmdIdx > 0) {
            int cmdEndIdx = url.indexOf("&" , cmdIdx+1);
            if(cmdEndIdx == -1) {
                hostname += "?" + url.substring(cmdIdx);
            } else {
                hostname += "?" + url.substring(cmdIdx, cmdEndIdx);
            }
        } else if(poiDataIdx > 0) {

            // If "type" is missing nothing is added; without a following "&" the type runs to the
            // end of the URL.
            int typeIdx = url.indexOf("type" , poiDataIdx+1);
            int typeEndIdx= url.indexOf("&" , typeIdx+1);
            if(typeEndIdx == -1) {
                typeEndIdx = url.length();
            }
            if(typeIdx != -1) {
                hostname += "?" + url.substring(typeIdx, typeEndIdx);
            }

        }

        // Appended after any parameter, so a URL with both CMD and ".iwc.att" gets a key ending in
        // "?CMD=...#ATT".
        int iwcIdx = url.indexOf(".iwc.att");
        if(iwcIdx>0) {
            hostname+="#ATT";
        }

        return hostname;
    }

    public static void logBytes(String url, int bytes) {

        // Added before the logging and argument checks.
        downloadedBytes += bytes;

        if(loggingEnabled) {

            if(url == null || bytes <=0) {
                return;
            }

            String hostname = getStrippedUrl(url);

            try { available.acquire(); } catch (InterruptedException e) { }

            // Missing host entries are created here, so bytes arriving before logRequestStart
            // still open a host entry.
            HttpStatistics stats = map.get(hostname);
            if(stats == null) {
                stats = new HttpStatistics(hostname);
            }

            stats.dataCounter += bytes;
            total.dataCounter += bytes;

            map.put(hostname, stats);

            // Per-URL counts only go to an entry that logRequestStart already opened; bytes for
            // unknown URLs reach only the host and TOTAL.
            if(fileLoggingEnabled) {
                stats = mapUrls.get(url);
                if(stats != null) {
                    stats.dataCounter += bytes;
                }
            }

            available.release();
        }
    }

    /**
     * Mirrors logBytes for header bytes but leaves downloadedBytes untouched.
     */
    public static void logHeaderBytes(String url, int bytes) {

        if(loggingEnabled) {

            if(url == null || bytes <=0) {
                return;
            }

            String hostname = getStrippedUrl(url);

            try { available.acquire(); } catch (InterruptedException e) { }

            HttpStatistics stats = map.get(hostname);
            if(stats == null) {
                stats = new HttpStatistics(hostname);
            }

            stats.headerLen += bytes;
            total.headerLen += bytes;

            map.put(hostname, stats);

            if(fileLoggingEnabled) {
                stats = mapUrls.get(url);
                if(stats != null) {
                    stats.headerLen += bytes;
                }
            }

            available.release();
        }
    }

    /**
     * Counts a fixed connection-setup size, larger for HTTPS, into TOTAL only and writes it as its
     * own CSV row; called from logRequestStart while the permit is held.
     */
    private static void logConnectionSync(boolean https) {

        Log.d("HttpStatisticsManager", "logConnectionSync");

        int synSize = 398;
        if(https) {
            synSize += 882;
        }

        total.tcpCounterConnection += synSize;
        // The four-argument logToFile puts synSize in the data column and 0 in the URL-length
        // column.
        logToFile("TCP SYN FIN", true, synSize, 0);
    }

    public static void logConnectionClosed(String url) {

        if(loggingEnabled) {

            if(url == null) {
                return;
            }

            // Stamping the close time means a request started within 200 ms afterwards isn't
            // counted as a new connection.
            lastConnectionTimestamp = System.currentTimeMillis();
            Log.d("HttpStatisticsManager", "logConnectionClosed "+url);
            Log.d("HttpStatisticsManager", "appstats "+ (getAppDataStats()-appStatsStart));

            if(fileLoggingEnabled) {

                try { available.acquire(); } catch (InterruptedException e) { }

                // Unknown URLs, including ones already written out by a failed logRequest, return
                // after releasing the permit.
                HttpStatistics stats = mapUrls.get(url);
                if(stats == null) {
                    available.release();
                    return;
                }

                if(openConnectionCnt>0) {
                    openConnectionCnt--;
                }

                Log.d("HttpStatisticsManager", "openConnectionCnt closed "+openConnectionCnt);

                // The finished row is written before its entry is removed, so later byte or delay
                // calls for this URL no longer reach the file.
                logToFile(url, stats);
                mapUrls.remove(url);

                available.release();
            }
        }
    }

    public static void logRequestStart(String url) {

        if(loggingEnabled) {

            if(url == null) {
                return;
            }
            Log.d("HttpStatisticsManager", "logRequestStart "+url);

            String hostname = getStrippedUrl(url);

            try { available.acquire(); } catch (InterruptedException e) { }

            // Setup is counted only after more than 200 ms without a start or close and with no
            // per-URL entry open; with file logging off openConnectionCnt isn't raised, so only
            // the time gap decides. Example: a start 150 ms after a close adds no setup cost.
            if(System.currentTimeMillis()-lastConnectionTimestamp>200 && openConnectionCnt == 0) {

                logConnectionSync(url.startsWith("https"));
            }

            lastConnectionTimestamp = System.currentTimeMillis();

            HttpStatistics stats = map.get(hostname);
            if(stats == null) {
                stats = new HttpStatistics(hostname);
            }
            stats.requestCounter++;
            total.requestCounter++;

            if(true) {
                // Each request start adds a fixed 108 to the host's and TOTAL's tcpCounter;
                // logRequest adds the same again on success.
                int requestSize = 108;
                stats.tcpCounter += requestSize;
                total.tcpCounter += requestSize;
            }

            map.put(hostname, stats);

            if(fileLoggingEnabled) {

                // Counts the request as open until logConnectionClosed or a failed logRequest
                // lowers the count.
                openConnectionCnt++;
                Log.d("HttpStatisticsManager", "openConnectionCnt start "+openConnectionCnt);

                stats = mapUrls.get(url);
                if(stats == null) {
                    stats = new HttpStatistics(url);
                    mapUrls.put(url, stats);
                }

                int requestSize = 108;
                stats.tcpCounter += requestSize;
            }

            available.release();
        }
    }

    public static void logRequest(String url, boolean successful) {

        synchronized (mutex) {

            // Counter and outcome window are updated even when logging is off or url is null, so
            // getConnectionQuality works without statistics logging.
            connectionCnt++;
            successfulConnectionCnt.add(successful);
            // Keeps at most ten outcomes by dropping the oldest; the eleventh outcome pushes out
            // the first.
            if(successfulConnectionCnt.size()>10) {
                successfulConnectionCnt.remove(0);
            }
        }

        if(loggingEnabled) {

            if(url == null) {
                return;
            }
            Log.d("HttpStatisticsManager", "logRequest "+successful+" "+url);

            String hostname = getStrippedUrl(url);

            try { available.acquire(); } catch (InterruptedException e) { }

            // Outcomes for a host that never logged a start, bytes or delay are not counted in map
            // or TOTAL.
            HttpStatistics stats = map.get(hostname);
            if(stats == null) {
                available.release();
                return;
            }

            if(successful) {
                stats.successfulRequestCounter++;
                total.successfulRequestCounter++;

                int responseSize = 108;
                stats.tcpCounter += responseSize;
                total.tcpCounter += responseSize;
            }

            // Host and TOTAL accumulate URL lengths across requests, while the per-URL entry below
            // stores this request's length once.
            stats.urlLen += url.length();
            total.urlLen += url.length();

            if(fileLoggingEnabled) {

                stats = mapUrls.get(url);
                if(stats != null) {
                    stats.urlLen = url.length();

                    if(successful) {
                        // Set to 1 rather than incremented because a per-URL entry stands for a
                        // single request, which its CSV row shows as "ok".
                        stats.successfulRequestCounter = 1;

                        int responseSize = 108;
                        stats.tcpCounter += responseSize;
                    }
                }

                // A failed request is written and removed here instead of in logConnectionClosed,
                // and the open count drops; the removal and decrement happen even when no entry
                // existed.
                if(!successful) {
                    if(stats != null) {
                        logToFile(url, stats);
                    }
                    mapUrls.remove(url);

                    if(openConnectionCnt>0) {
                        openConnectionCnt--;
                    }
                }
            }

            available.release();
        }
    }

    /**
     * Row columns: time, URL, ok or failed, body bytes, URL length, header bytes, TCP overhead,
     * read delay, and app traffic since the previous row.
     */
    private static void logToFile(String url, HttpStatistics s) {

        if(fileLoggingEnabled) {

            Log.d("HttpStatisticsManager", "logToFile "+url);

            Calendar cal = Calendar.getInstance();
            String timeStr = String.format("%tH:%tM:%tS.%tL", cal, cal, cal, cal);

            long bytes = getAppDataStats();
            // Example: UID totals of 10000 at the previous row and 10500 now give 500; before
            // reset sets a baseline, lastAppStats is 0 and the first row shows the full total.
            long bytesDiff = bytes - lastAppStats;
            lastAppStats = bytes;

            String logString = String.format("%s;%s;%s;%d;%d;%d;%d;%d;%d", timeStr, url, (s.successfulRequestCounter>0 ? "ok" : "failed") , s.dataCounter, s.urlLen, s.headerLen, s.tcpCounter, s.connectionReadDelay, bytesDiff);

            FileWriter fw = null;
            try {
                // Opened in append mode for each row and closed in finally, so each row is flushed
                // to disk by the end of the call.
                fw = new FileWriter(filename, true);
                fw.append(logString+"\n");
            } catch (IOException e) {
                e.printStackTrace();
            } finally {

                if(fw != null) {
                    try {
                        fw.flush();
                        fw.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Writes a nine-column row like the other variant, with bytes and delay in the fourth and
     * fifth columns and the three middle columns left empty.
     */
    private static void logToFile(String url, boolean successful, int bytes, long delay) {

        if(fileLoggingEnabled) {

            Log.d("HttpStatisticsManager", "logToFile "+url);

            Calendar cal = Calendar.getInstance();
            String timeStr = String.format("%tH:%tM:%tS.%tL", cal, cal, cal, cal);

            long byteDiff = getAppDataStats();
            long bytesDiff = byteDiff - lastAppStats;
            lastAppStats = byteDiff;

            String logString = String.format("%s;%s;%s;%d;%d;;;;%d", timeStr, url,  successful ? "ok" : "failed", bytes, delay, bytesDiff);

            FileWriter fw = null;
            try {
                fw = new FileWriter(filename, true);
                fw.append(logString+"\n");
            } catch (IOException e) {
                e.printStackTrace();
            } finally {

                if(fw != null) {
                    try {
                        fw.flush();
                        fw.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static void logConnectionReadDelay(String url, long delay) {

        synchronized (mutex) {

            // Same rolling rule as the outcome window: at most ten delays, oldest dropped first.
            lastReadDelayList.add(delay);
            if(lastReadDelayList.size()>10) {
                lastReadDelayList.remove(0);
            }
        }

        if(loggingEnabled) {

            if(url == null) {
                return;
            }

            String hostname = getStrippedUrl(url);

            try { available.acquire(); } catch (InterruptedException e) { }

            HttpStatistics stats = map.get(hostname);
            if(stats == null) {
                stats = new HttpStatistics(hostname);
            }

            // Hosts and TOTAL sum delays, while the per-URL entry keeps only the latest delay for
            // its row.
            stats.connectionReadDelay += delay;
            total.connectionReadDelay += delay;

            map.put(hostname, stats);

            if(fileLoggingEnabled) {
                stats = mapUrls.get(url);
                if(stats != null) {
                    stats.connectionReadDelay = delay;
                }
            }

            available.release();
        }

    }

    /**
     * Holds the permit while clearing both maps and starting a fresh TOTAL, switches both logging
     * modes off and takes a new TrafficStats baseline for later differences.
     */
    public static void reset() {

        try { available.acquire(); } catch (InterruptedException e) { }

        map.clear();
        mapUrls.clear();

        synchronized (mutex) {

            // mutex is taken inside the permit here; elsewhere the two locks are taken one after
            // the other, never nested the other way round.
            successfulConnectionCnt.clear();
        }

        total = new HttpStatistics("TOTAL");
        loggingEnabled = false;
        fileLoggingEnabled = false;
        loggingStartedTime = -1;

        appStatsStart = getAppDataStats();
        lastAppStats = appStatsStart;
        lastConnectionTimestamp = 0;
        openConnectionCnt = 0;

        available.release();
    }

    /**
     * Returns a new list of the host entries with TOTAL appended last, built under the permit so
     * no update runs while the map is copied.
     */
    public static List<HttpStatistics> getList() {

        try { available.acquire(); } catch (InterruptedException e) { }

        List<HttpStatistics> stats = new ArrayList<HttpStatistics>(map.values());
        stats.add(total);

        available.release();

        return stats;
    }

    /**
     * Does nothing unless logging is on; writes to its own timestamped file whose name also
     * carries whole minutes since logging started, leaving the per-request filename unchanged.
     */
    public static void exportSummary() {

        if(loggingEnabled) {

            FileWriter fw = null;

            try {

                // Integer division: 150000 ms of logging give 2 in the file name.
                long min = (System.currentTimeMillis() - getLoggingStartedTime()) / 60000;

                List<HttpStatistics> stats = new ArrayList<HttpStatistics>(getList());

                String strDate = DateFormat.format("yyyy-MM-dd_kk_mm_ss", new Date()).toString();
                String logdir = ApiHelper.getUserDataPath()+"/logs/";
                new File(logdir).mkdirs();
                String filename = logdir+"http_summary_"+strDate+"_"+min+".csv";
                new File(filename).createNewFile();

                fw = new FileWriter(filename, true);

                for (HttpStatistics s : stats) {

                    // Average delay per successful request, truncated to int; e.g. 900 ms over 3
                    // successes gives 300, and hosts without successes show 0.
                    int readDelay = 0;
                    if(s.successfulRequestCounter>0) {
                        readDelay = (int)(s.connectionReadDelay / s.successfulRequestCounter);
                    }

                    String logString = String.format("%s;%d;%d;%d;%d;%d;%d;%d;%d", s.url, s.successfulRequestCounter, s.requestCounter, s.dataCounter, s.headerLen, s.urlLen, s.tcpCounter, s.tcpCounterConnection, readDelay);
                    fw.append(logString+"\n");
                }

                // Elapsed seconds since setLogging(true), followed by app traffic since reset's
                // baseline.
                String timeString = String.format("Time;%d\n", (System.currentTimeMillis()-loggingStartedTime)/1000);
                fw.append(timeString);

                long bytes = getAppDataStats();
                String appStats = String.format("App Stats;%d\n", bytes-appStatsStart);
                fw.append(appStats);

            } catch (IOException e) {
                e.printStackTrace();
            } finally {

                if(fw != null) {
                    try {
                        fw.flush();
                        fw.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Sums received and sent byte counts that the platform reports for this app's UID.
     */
    public static long getAppDataStats() {

        int appId = android.os.Process.myUid();
        long received = TrafficStats.getUidRxBytes(appId);
        long sent = TrafficStats.getUidTxBytes(appId);

        return received+sent;
    }

    /**
     * Traffic since the baseline taken by reset; appStatsStart is 0 until reset runs, so before
     * that it returns the full UID total.
     */
    public static long getAppDataStatsStart() {

        return getAppDataStats()-appStatsStart;
    }
}
