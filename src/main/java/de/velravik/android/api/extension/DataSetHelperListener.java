/*
 * Callbacks through which DataSetHelper reports the results of query, update check, download and
 * install for a DataSet, plus task progress. queryError alone carries no dataset.
 */
package de.velravik.android.api.extension;

import de.velravik.android.maptripapi.DataSet;

public interface DataSetHelperListener {

    public void queryReady(DataSet dataSet);

    public void updateReady(DataSet dataSet);

    public void queryError();

    public void updateError(DataSet dataSet);

    public void noUpdate(DataSet dataSet);

    public void downloadError(DataSet dataSet);

    public void installError(DataSet dataSet);

    public void installReady(DataSet dataSet);

    public void installFinished(DataSet dataSet);

    public void progress(double progress);
}
