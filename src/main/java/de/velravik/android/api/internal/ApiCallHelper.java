package de.velravik.android.api.internal;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.view.IGLMapView;
import de.velravik.android.api.view.MapView;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Internal class that helps executing an API call synchronously.
 */
public class ApiCallHelper<Type> {
    
    private Callable<Type> callable;
    private Class<Type> typeClass;
    private FutureTask<Type> futureTask;
    
    /**
     * Public constructor for implicit typed API calls.
     *
     * @param c callable class with implicit return argument
     */
    public ApiCallHelper(Callable<Type> c) {
        this.callable = c;
        this.futureTask = new FutureTask<Type>(c);
    }
    
    /**
     * Perform the actual api call
     * 
     * @return the result of the api call
     */
    public Type execute() {
        Type ret = null;
        
        // A null callable yields null without running anything.
        if (this.callable == null)
            return ret;
                
        // check if no license is set
        if (ApiHelper.isNoLicense()) {
            Log.e("ApiCallHelper", "noLicense");
            return ret;
        }        
        
        ApiHelper  apiHelper = ApiHelper.Instance();
        if(apiHelper == null)
        	throw new RuntimeException("api is not initialized - no apihelper");
        // check if we are still doing uninit()
        if(apiHelper.isDoingUninit()) {
        	return ret;
        }
        //check initialized flag
        if(ApiHelper.isInitialized() == false)
        	throw new RuntimeException("api is not initialized");
        
        final IGLMapView view = apiHelper.getGLSurfaceView();
        boolean inGlThread = MapView.isGlThreadActive();
        // With no GL view, the task runs synchronously on the calling thread. A call made from
        // inside the GL thread returns null instead.
        if (view == null) {
            if (inGlThread) {
            	return ret;
            }
            // no gl-view - run on this thread
            this.futureTask.run();
        } else {
            // The task runs on the GL thread, and get() below blocks until it has finished there.
            view.queueEvent(this.futureTask);
        }

        // get and return the values
        try {
            // An ExecutionException is rethrown with the callable's own cause. An interruption or
            // any other failure returns null.
            ret = this.futureTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
            // we try to re-throw the exception here
            throw new RuntimeException(e.getCause());
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return ret;
    }

}
