/*
 * Runs check, download and install tasks on the DataSet with the given name, or on every DataSet
 * when the name is null, and splits it into a common part and per-country parts. Each start method
 * sets the action field and calls a DataSet task. taskFinished, reached because the constructor
 * registers this object, reads that action to pick the next step or listener callback. A selective
 * download goes through phases: load and install the installed parts that stay chosen, check
 * again, then load the common part plus all chosen countries. Only one action is tracked, so a new
 * start while a task runs changes how its result is read.
 */
package de.velravik.android.api.extension;

import android.os.Handler;
import android.os.Looper;

import de.velravik.android.api.internal.Log;
import de.velravik.android.maptripapi.BaseTask;
import de.velravik.android.maptripapi.DataSet;
import de.velravik.android.maptripapi.DataSetFile;
import de.velravik.android.maptripapi.Task;
import de.velravik.android.maptripapi.TaskListener;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.UpdateState;

import java.util.ArrayList;
import java.util.List;

public class DataSetHelper implements TaskListener {

    /**
     * Name of the DataSet to work on; null makes every loop below act on each DataSet from
     * getAllDataSets.
     */
    private String dataSetName = null;

    /**
     * Replaced by updateCountryInfo after a successful CHECK. getCountryData returns this same
     * list, so callers choose countries by setting doInstall on its entries.
     */
    private ArrayList<DataSetCountry> countryList;

    /**
     * Null means no filtering. Entries are compared with the lowercased code taken from file
     * paths, so only lowercase entries can match.
     */
    private ArrayList<String> countryFilter;

    /**
     * Codes with doInstall saved by restartDownloadSelection; the CHECK_RESTART result reapplies
     * them and then clears this field.
     */
    private ArrayList<String> countriesSelected;

    /**
     * Sizes of everything outside the per-country maps and routing_geocoder subfolders; null until
     * a CHECK result has been processed.
     */
    private DataSetCountry commonData;

    private DataSetHelperListener listener;

    /**
     * Current phase. Each start method overwrites it, and taskFinished and taskProgress ignore
     * callbacks while it is null.
     */
    private DataSetAction action = null;

    /**
     * Dataset from the last processed CHECK, used for sizes when there is no country split.
     */
    private DataSet lastDataSet;

    public DataSetHelper(String dataSetName, DataSetHelperListener dataSetListener) {

        this.listener = dataSetListener;
        this.dataSetName = dataSetName;

        // Once registered, DataSet task callbacks reach taskFinished and taskProgress of this
        // object.
        DataSet.registerTaskListener(this);

        this.countryList = new ArrayList<DataSetCountry>();
    }

    public void setCountryFilter(List<String> filter) {
        // A null filter keeps the previous one. The list is copied, so later changes to the
        // argument have no effect. The filter applies from the next updateCountryInfo.
        if (filter != null) {
            this.countryFilter = new ArrayList<String>();
            this.countryFilter.addAll(filter);
        }
    }

    public List<DataSetCountry> getCountryData() {
        return this.countryList;
    }

    public DataSetCountry getCommonData() {
        return this.commonData;
    }

    /**
     * Starts an update check on each matching DataSet; its result arrives in taskFinished as
     * CHECK. queryError is reported, and no check runs, when there is no dataset list or no name
     * matched.
     */
    public void startQuery() {

        Log.i("DataSetHelper", "startQuery");

        this.action = DataSetAction.CHECK;

        boolean didStart = false;

        Iterable<DataSet> it = DataSet.getAllDataSets();
        if (it == null) {
            if (this.listener != null) {
                this.listener.queryError();
            }
            return;
        }

        for (DataSet d : it) {
            if (this.dataSetName == null || d.getName().equals(this.dataSetName)) {
                d.checkForUpdate();
                didStart = true;
            }
        }
        if (!didStart) {
            Log.e("DataSetHelper", "startQuery no package found");
            if (this.listener != null) {
                this.listener.queryError();
            }
        }
    }

    /**
     * Runs after the INSTALL_SELECTION_DELETE phase. Its result leads to
     * startDownloadSelectionAfterDelete. Unlike startQuery, it expects getAllDataSets to return a
     * list.
     */
    private void startQuerySelection() {

        Log.i("DataSetHelper", "startQuerySelection");

        this.action = DataSetAction.CHECK_SELECTION;

        Iterable<DataSet> it = DataSet.getAllDataSets();
        for (DataSet d : it) {
            if (this.dataSetName == null || d.getName().equals(this.dataSetName)) {
                d.checkForUpdate();
            }
        }
    }

    public void restartDownloadSelection() {

        Log.i("DataSetHelper", "restartDownloadSelection");

        // The chosen codes are saved by name so they can be restored on the list after the check.
        // The CHECK_RESTART branch then calls startDownloadSelection.
        this.countriesSelected = new ArrayList<String>();
        for (DataSetCountry country : this.countryList) {
            if (country.doInstall) {
                this.countriesSelected.add(country.country);
                Log.d("DataSetHelper", "restartDownloadSelection doInstall " + country.country);
            }
        }

        this.action = DataSetAction.CHECK_RESTART;

        Iterable<DataSet> it = DataSet.getAllDataSets();
        for (DataSet d : it) {
            if (this.dataSetName == null || d.getName().equals(this.dataSetName)) {
                d.checkForUpdate();
            }
        }
    }

    public void startDownloadSelection() {

        Log.i("DataSetHelper", "startDownloadSelection");

        // Without a country split, the whole update is downloaded through startDownload instead.
        if (this.countryList != null && this.countryList.size() != 0) {

            this.action = DataSetAction.DOWNLOAD_SELECTION_DELETE;

            Iterable<DataSet> it = DataSet.getAllDataSets();
            if (it != null) {
                for (DataSet d : it) {
                    if (this.dataSetName == null || d.getName().equals(this.dataSetName)) {
                        // Phase one loads only installed parts that stay chosen: the common part
                        // if it is installed, plus each country that is installed and has
                        // doInstall. This needs commonData from an earlier CHECK.
                        String selection = "";

                        if (this.commonData.isInstalled) {
                            selection = "(NOT (FILE LIKE \"%/maps/%/%\") AND NOT (FILE LIKE \"%/routing_geocoder/%/%\") )";
                        }

                        // Counts countries that are chosen but not yet installed; with none, phase
                        // one is skipped.
                        int newInstalls = 0;
                        for (DataSetCountry dsCountry : this.countryList) {
                            if (dsCountry.isInstalled && dsCountry.doInstall) {
                                // " OR" is added only after an existing clause, so an empty
                                // selection does not start with it.
                                selection += (selection.isEmpty() ? "" : " OR ") + "FILE LIKE \"%/" + dsCountry.country + "/%\"";
                            }
                            if (!dsCountry.isInstalled && dsCountry.doInstall) {
                                newInstalls++;
                            }
                        }
                        d.setSelection(selection);
                        // Example: common installed, A installed and chosen, B not installed but
                        // chosen. This gives the common clause OR A's folder and newInstalls 1, so
                        // loadUpdate runs. With B unchosen, newInstalls is 0 and control goes
                        // straight to the final download. The return leaves the whole method at
                        // the first matching dataset.
                        if (selection.isEmpty() || newInstalls == 0) {
                            Log.i("DataSetHelper", "startDownloadSelection no new installs");
                            this.startDownloadSelectionAfterDelete();
                            return;
                        }
                        Log.d("DataSetHelper", "startDownloadSelection dataset selection " + selection);
                        d.loadUpdate();
                    }
                }
            }
        }
        else {
            this.startDownload();
        }
    }

    /**
     * Final download phase, whose result arrives as DOWNLOAD. The common clause is always
     * included, then each chosen country is ORed in, whether installed or not. Example: with A and
     * B chosen, the selection ends with OR A's folder OR B's folder.
     */
    private void startDownloadSelectionAfterDelete() {

        Log.i("DataSetHelper", "startDownloadSelectionAfterDelete");

        this.action = DataSetAction.DOWNLOAD;

        Iterable<DataSet> it = DataSet.getAllDataSets();
        if (it != null) {
            for (DataSet d : it) {
                if (this.dataSetName == null || d.getName().equals(this.dataSetName)) {
                    String selection = "(NOT (FILE LIKE \"%/maps/%/%\") AND NOT (FILE LIKE \"%/routing_geocoder/%/%\") )";
                    for (DataSetCountry dsCountry : this.countryList) {
                        if (dsCountry.doInstall) {
                            selection += " OR FILE LIKE \"%/" + dsCountry.country + "/%\"";
                        }
                    }
                    d.setSelection(selection);
                    Log.d("DataSetHelper", "startDownloadSelectionAfterDelete dataset selection " + selection);
                    d.loadUpdate();
                }
            }
        }
    }

    public void startDownload() {

        Log.i("DataSetHelper", "startDownload");

        // Whole-dataset download. A dataset without a mandatory or regular update is reported at
        // once through installFinished, and no task is started for it.
        this.action = DataSetAction.DOWNLOAD;

        Iterable<DataSet> it = DataSet.getAllDataSets();
        if (it != null) {
            for (DataSet d : it) {
                if (this.dataSetName == null || d.getName().equals(this.dataSetName)) {
                    UpdateState u = d.getUpdateState();
                    if (u == UpdateState.MANDATORY_UPDATE || u == UpdateState.REGULAR_UPDATE) {
                        Log.d("DataSetHelper", "startDownload dataset");
                        d.loadUpdate();
                    }
                    else {
                        if (this.listener != null) {
                            this.listener.installFinished(d);
                        }
                    }
                }
            }
        }
    }

    /**
     * Installs the loaded data on each matching dataset; the result arrives as INSTALL. It expects
     * getAllDataSets to return a list.
     */
    public void startInstall() {

        Log.i("DataSetHelper", "startInstall");

        this.action = DataSetAction.INSTALL;

        Iterable<DataSet> it = DataSet.getAllDataSets();
        for (DataSet d : it) {
            if (this.dataSetName == null || d.getName().equals(this.dataSetName)) {
                Log.i("DataSetHelper", "startInstall dataset");
                d.installUpdate();
            }
        }
    }

    @Override
    public void taskProgress(BaseTask task) {
        if (task != null && this.action != null) {
            Log.v("DataSetHelper", "taskProgress");
            // Progress is not passed on during the two phase-one actions, so the listener sees
            // progress only for checks, downloads and installs.
            switch (this.action) {
                case DOWNLOAD_SELECTION_DELETE:
                case INSTALL_SELECTION_DELETE:
                    break;
                default:
                    if (this.listener != null) {
                        this.listener.progress(task.getProgress());
                    }
                    break;
            }
        }
    }

    @Override
    public void taskFinished(BaseTask task) {

        Log.i("DataSetHelper", "taskFinished " + task);

        // The cast expects each task reaching this listener to be a Task of DataSet; a null task
        // only produces the log line.
        final Task<DataSet> t = (Task<DataSet>) task;
        if (t != null) {
            final DataSet ds = t.getResult();
            final ApiError err = t.getReturnValue();
            if (ds == null) {
                Log.i("DataSetHelper", "taskFinished no dataset");
                return;
            }
            if (this.action == null) {
                Log.i("DataSetHelper", "taskFinished no action");
                return;
            }
            Log.i("DataSetHelper", "taskFinished action " + this.action + " err " + err);
            // A failed task ends the chain here, and the callback depends on the phase: downloads
            // give downloadError, installs give installError and the three checks give
            // updateError.
            if (err != ApiError.OK) {
                switch (this.action) {
                    case DOWNLOAD_SELECTION_DELETE:
                    case DOWNLOAD:
                        if (this.listener != null) {
                            this.listener.downloadError(ds);
                        }
                        return;
                    case INSTALL_SELECTION_DELETE:
                    case INSTALL:
                        if (this.listener != null) {
                            this.listener.installError(ds);
                        }
                        return;
                    case CHECK:
                    case CHECK_RESTART:
                    case CHECK_SELECTION:
                        if (this.listener != null) {
                            this.listener.updateError(ds);
                        }
                        return;
                    default:
                        break;
                }
            }

            // Only a plain CHECK rebuilds the country data and informs the listener.
            // CHECK_SELECTION and CHECK_RESTART only move the chain on.
            if (this.action == DataSetAction.CHECK) {
                this.updateCountryInfo(ds);
                if (this.listener != null) {
                    this.listener.queryReady(ds);
                }
                UpdateState u = ds.getUpdateState();
                Log.i("DataSetHelper", "taskFinished UpdateState " + u);
                if (u == UpdateState.MANDATORY_UPDATE || u == UpdateState.REGULAR_UPDATE) {
                    if (this.listener != null) {
                        this.listener.updateReady(ds);
                    }
                }
                else {
                    if (this.listener != null) {
                        this.listener.noUpdate(ds);
                    }
                }
            }
            else if (this.action == DataSetAction.CHECK_SELECTION) {
                // The next step is posted to the main thread, so it starts after this callback has
                // returned, not from inside it.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        startDownloadSelectionAfterDelete();
                    }
                });
            }
            else if (this.action == DataSetAction.CHECK_RESTART) {
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reapplies the saved choices to the current list and then starts phase
                        // one again.
                        if (countriesSelected != null) {
                            for (DataSetCountry country : countryList) {
                                if (countriesSelected.contains(country.country)) {
                                    country.doInstall = true;
                                }
                            }
                            countriesSelected = null;
                        }
                        startDownloadSelection();
                    }
                });
            }
            else if (this.action == DataSetAction.DOWNLOAD) {
                if (this.listener != null) {
                    if (err == ApiError.OK) {
                        this.listener.installReady(ds);
                    }
                    else {
                        this.listener.installError(ds);
                    }
                }
            }
            else if (this.action == DataSetAction.DOWNLOAD_SELECTION_DELETE) {
                Log.i("DataSetHelper", "taskFinished download finished");
                // The action changes before installUpdate is posted, so the install result is read
                // as the second phase and then leads to startQuerySelection.
                this.action = DataSetAction.INSTALL_SELECTION_DELETE;
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ds.installUpdate();
                    }
                });
            }
            else if (this.action == DataSetAction.INSTALL_SELECTION_DELETE) {
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        startQuerySelection();
                    }
                });
            }
            else if (this.action == DataSetAction.INSTALL) {
                if (this.listener != null) {
                    if (err == ApiError.OK) {
                        this.listener.installFinished(ds);
                    }
                    else {
                        this.listener.installError(ds);
                    }
                }
            }
        }
    }

    /**
     * Measures sizes by narrowing the dataset selection step by step and reading the total and
     * update size after each step. At the end the selection is reset to empty. If getFiles returns
     * null, the selection is left on the marker files and the country list is left unchanged.
     */
    private void updateCountryInfo(DataSet ds) {
        if (ds != null) {

            this.lastDataSet = ds;

            Log.d("DataSetHelper", "updateCountryInfo");

            ds.setSelection("NOT (FILE LIKE \"%/maps/%/%\") AND NOT (FILE LIKE \"%/routing_geocoder/%/%\")");

            this.commonData = new DataSetCountry();
            this.commonData.country = "common";
            this.commonData.totalSize = ds.getTotalSize();
            this.commonData.updateSize = ds.getUpdateSize();
            // A part counts as installed when nothing is left to load for it, that is, when its
            // update size is 0.
            this.commonData.isInstalled = (this.commonData.updateSize == 0);

            // RtgAndNvc.iwmono files under routing_geocoder mark the countries. Each such file
            // that passes the filter adds one entry. Its code is three characters at a fixed
            // offset of the relative path, so shorter paths make substring throw.
            ds.setSelection("FILE LIKE \"%routing_geocoder/%/RtgAndNvc.iwmono\"");

            Iterable<DataSetFile> it = ds.getFiles();
            if (it != null) {

                this.countryList = new ArrayList<DataSetCountry>();

                for (DataSetFile df : it) {
                    // try to catch country code
                    String country = df.getRelativePath().substring(35, 38).toLowerCase();
                    Log.v("DataSetHelper", "updateCountryInfo " + country);

                    if ((this.countryFilter == null) || (this.countryFilter != null && this.countryFilter.contains(country))) {
                        DataSetCountry dsCountry = new DataSetCountry();
                        dsCountry.country = country;

                        this.countryList.add(dsCountry);
                    }
                }
                for (DataSetCountry dsc : this.countryList) {
                    ds.setSelection("FILE LIKE \"%/" + dsc.country + "/%\"");
                    dsc.totalSize = ds.getTotalSize();
                    dsc.updateSize = ds.getUpdateSize();
                    dsc.isInstalled = (dsc.updateSize == 0);
                    // Installed countries start chosen and the others unchosen, so without changes
                    // a selective download keeps the current set.
                    dsc.doInstall = dsc.isInstalled;

                    Log.d("DataSetHelper", "updateCountryInfo " + dsc.country + " totalSize " + dsc.totalSize + " updateSize " +
                            dsc.updateSize + " installed " + dsc.isInstalled);
                }
                ds.setSelection("");
            }
        }
    }

    /**
     * Before any query (no lastDataSet) the answer is true. With country data, only installed
     * countries and an installed common part with a pending update count. Otherwise the update
     * size of the last dataset decides.
     */
    public boolean isUpdateAvailable() {

        if (this.countryList == null) {
            return (this.lastDataSet == null || this.lastDataSet.getUpdateSize() > 0);
        }
        else if (this.countryList.size() != 0) {
            for (DataSetCountry dsc : this.countryList) {
                if (dsc.updateSize > 0 && dsc.isInstalled) {
                    return true;
                }
            }
            return (this.commonData != null && this.commonData.isInstalled && this.commonData.updateSize > 0);
        }
        else {
            return (this.lastDataSet == null || this.lastDataSet.getUpdateSize() > 0);
        }
    }

    /**
     * True when no uninstalled country is chosen, the same test that lets startDownloadSelection
     * skip phase one. False without country data.
     */
    public boolean isOnlyDelete() {

        if (this.countryList == null || this.countryList.size() == 0) {
            return false;
        }
        else {
            int newInstalls = 0;
            for (DataSetCountry dsCountry : this.countryList) {
                if (!dsCountry.isInstalled && dsCountry.doInstall) {
                    newInstalls++;
                }
            }
            return (newInstalls == 0);
        }
    }

    /**
     * Example: common update 50, A chosen with 200 and B unchosen with 300 gives 250. Without
     * country data the update size of the last dataset is used, so a CHECK must have completed
     * first to set lastDataSet.
     */
    public long getCompleteUpdateDataSize() {

        long size = 0;
        if (this.commonData == null || this.countryList.size() == 0) {
            size = this.lastDataSet.getUpdateSize();
        }
        else {
            if (this.commonData != null) {
                size += this.commonData.updateSize;
            }

            for (DataSetCountry dsc : this.countryList) {
                if (dsc.doInstall) {
                    size += dsc.updateSize;
                }
            }
        }
        return size;
    }

    /**
     * Returns -1 while there is no common data or the country list is empty; otherwise counts the
     * countries whose update size was 0.
     */
    public int getInstalledCountries() {

        int installedCountries = -1;
        if (this.commonData != null && this.countryList.size() != 0) {
            installedCountries = 0;
            for (DataSetCountry dsCountry : this.countryList) {
                if (dsCountry.isInstalled) {
                    installedCountries++;
                }
            }
        }
        return installedCountries;
    }

    /**
     * Phases that taskFinished reads to choose the next step or callback.
     */
    enum DataSetAction {
        CHECK,
        CHECK_SELECTION,
        CHECK_RESTART,
        DOWNLOAD,
        DOWNLOAD_SELECTION_DELETE,
        INSTALL,
        INSTALL_SELECTION_DELETE
    }
}
