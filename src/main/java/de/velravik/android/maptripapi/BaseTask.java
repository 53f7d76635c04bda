package de.velravik.android.maptripapi;

import android.os.Parcel;
import android.os.Parcelable;

import de.velravik.android.api.internal.ApiCallHelper;
import de.velravik.android.api.internal.Handle;
import de.velravik.android.api.view.MapView;
import de.velravik.android.maptripapi.enums.ApiError;

import java.util.concurrent.Callable;

/*************************************************************************
* Base class for asynchronous tasks
*
* The base class of all asynchronous tasks on the Android version of the API
* provides methods for cancelation or suspension, and for querying the
* finished state or the result of a task.
* It should not be instantiated by clients.
**************************************************************************/
public class BaseTask extends Handle { 
  /*************************************************************************
  * Starts (or resumes) a task, if it is not yet finished
  *
  * The following diagram shows the availability of the join method during the lifecycle of Api.
  * <br>
  * <br>
  * <img src="doc-files/join01.png">
  * 
  * @return info.ApiError_NO_ERROR on success, otherwise the error that occurred
  **************************************************************************/
 public ApiError join()  {
     // Same dispatch rule as in Api: call joinNative directly on a thread MapView accepts,
     // otherwise marshal the call through ApiCallHelper.
     if(MapView.isValidThread()){
         return joinNative();
     }
     
     // ApiCallHelper gives the ApiError from joinNative back to the caller.
     ApiCallHelper<ApiError> apiCallHelper = 
         new ApiCallHelper<ApiError>(new Callable<ApiError>() {
 
         @Override
        public ApiError call() throws Exception {
             return joinNative();
         }
     });
     
     return apiCallHelper.execute();
     
 }
  
 /************************************************************************
  * retrieves the return value of a task
  *
  * the return value is valid only if the task is finished (<info>.isFinished() ==
  * true).
  * the return value is meaningfull only of the parent class is template, and if it
  * is really a template object - then the child class should define the single
  * method with proper type
  *
  * the following diagram shows the availability of the getReturnVal method during the lifecycle of Api.
  * <br>
  * <br>
  * <img src="doc-files/getReturnVal01.png">
  * 
  * @return return value <br>
  * <br>
  *         isFinished() returns true <br>
  *         specialization of class - non-templated
  ************************************************************************/
 public native ApiError getReturnValue();


 /***********************************************************************
  * returns progress related to completed portion of the task in %
  *
  * the progress has to be considered to be granted only if the task is running
  * (isRunning() == true). If the task is finished or was only been defined - it
  * returns undefined values (probably 0 indicating that nothing was computed yet
  * or 1 (100%) indicating a full result, but in fact any value can be returned).
  *
  *
  * the progress is considered to be non-monotoned, but respecting the semantic
  * progression like:
  * 3% => 4% is ok<br>
  * but a finished defer a 3% is wrong and a jump from 4 to 40 is wrong, because a
  * user has lost orientation in the whole progress
  *
  * if the task is not yet started - it has to return 0
  *
  * before anything reasonable and valid is returned, sometimes it is necessary to
  * get some network data and compute something, so if simple queue it sometimes is
  * good to make a global progress computation, because then returning the series of
  * start values can cause to a short period of 0% and then jump to any other value
  * 
  * the following diagram shows the availability of the getProgress method during the lifecycle of Api.
  * <br>
  * <br>
  * <img src="doc-files/getProgress01.png">
  * 
  * @return 0 - the task is not started<br>
  *         0 - the progress has to be granted <br>
  * <br>
  *            the exact valid progress is returned and the task is running
  ***********************************************************************/
 public native double getProgress();

 /**
  * Returns a human-readable description of the task's last error
  *
  * The following diagram shows the availability of the getLastErrorDescription method during the lifecycle of Api.
  * <br>
  * <br>
  * <img src="doc-files/getLastErrorDescription01.png">
  *
  * @return String describing last occurred error
  */
 public native String getLastErrorDescription();


 /**
  * Cancels the task.
  *
  * @return info.ApiError_NO_ERROR on success, otherwise the error that occurred
  **************************************************************************/
 public ApiError cancel() {
     // Cancel uses the same thread rule as join, so both task operations go through one path to
     // the native side.
     if(MapView.isValidThread()){
         return cancelNative();
     }
     
     ApiCallHelper<ApiError> apiCallHelper = 
         new ApiCallHelper<ApiError>(new Callable<ApiError>() {
 
         @Override
        public ApiError call() throws Exception {
             return cancelNative();
         }
     });
     
     return apiCallHelper.execute(); 
     
 }
 
 /**
  * Joins the task executed in the Api.
  * 
  * @return de.velravik.android.maptripapi.enums.ApiError
  */
 private native ApiError joinNative();

 /**
  * Cancels the task executed in the Api.
  *
  * @return info.ApiError_NO_ERROR on success, otherwise the error that occurred
  **************************************************************************/
 private native ApiError cancelNative();
 

 /**
  * Protected so only subclasses wrap a native handle; clients are not meant to create tasks
  * themselves.
  */
 protected BaseTask(int handle) {
     super(handle);
 }

 /**
  * Raw Parcelable.Creator; Android looks up this static CREATOR field by name when a BaseTask is
  * read back from a Parcel.
  */
 public final static Parcelable.Creator CREATOR = new Parcelable.Creator() {

     @Override
    public BaseTask createFromParcel(Parcel in) {
         // Rebuilds the object through Handle's Parcel constructor, so the result refers to a
         // handle read from the parcel.
         return new BaseTask(in);
     }

     @Override
    public BaseTask[] newArray(int size) {
         return new BaseTask[size];
     }
 };

 /**
  * Private constructors; only CREATOR and native code are expected to create instances this way.
  */
 private BaseTask(final Parcel in) {
     super(in);
 }
 private BaseTask(Integer object) {
     super(object);
 }

 static {
     // Each class loads the library in its own static block, so any of them can be used first;
     // repeat loads in one class loader have no effect.
     System.loadLibrary("maptripApi");
 }
}
