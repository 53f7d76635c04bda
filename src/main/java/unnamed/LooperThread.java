package unnamed;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * @brief this class create a separate thread with separate message looper
 * */
public class LooperThread extends HandlerThread {
    public LooperThread(String name) {
        super(name);
    }

    /**
     * Starts the thread and returns its looper.
     * Blocks the calling thread until the looper has been prepared.
     * */
    public Looper startAndGetLooper() {
        // getLooper blocks until the new thread has prepared its looper, so the result can back a
        // Handler at once.
        start();
        return getLooper();
    }
}
