package de.velravik.android.api.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Handler;
import android.os.Looper;

/**
 * Thread used for iterating a NMEA stream.
 *
 * ParserThread delivers the NMEA entries with the given interval between them.
 * On reaching the end of the file, the thread keeps polling the stream but optionally
 * it can be looped.
 *
 */
class ParserThread extends Thread {

	private LocationListener listener;
	private NMEAParser it;
	private boolean abortThread = false;
	/**
	 * Base delay in ms between deliveries; setSpeed divides it.
	 */
	private final int DEFAULT_INTERVAL = 1000;
	private int interval = DEFAULT_INTERVAL;
	private int jumpPos = 0;
	private boolean doLoop = false;
	private Handler uiThreadHandler;
	private boolean skipUpdates = false;

	/**
	 * Constructor
	 * @param iter the NMEA parser used for iterating a stream
	 * @param listen the listener register to receive parsed locations
	 */
	public ParserThread(final NMEAParser iter, final LocationListener listen, final int interval) {

		this.listener = listen;
		this.it = iter;
		this.interval = interval;
		this.uiThreadHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Defines if parser thread re-starts to iterate the stream when it reaches
	 * the end of file.
	 * @param enable set to true if thread should restart at EOF
	 */
	public void setLoop(final boolean enable) { this.doLoop = enable; }

	/**
	 * Defines if parser skips all GPS updates received from the NMEA path.
	 * @param skip set to false if parser should not skip GPS position updates
	 */
	public void skipUpdates(final boolean skip) { this.skipUpdates = skip; }

	/**
	 * Define the number of locations to skip before the simulation starts.
	 * @param val the number of locations to skip
	 */
	public void setJumpPos(final int val) { this.jumpPos = val; }

	/**
	 * Stops the parser thread by setting stream stop flag, interrupt it and release
	 * all local resources properly.
	 */
	public void stopParser() {
		this.abortThread = true;
		interrupt();
		// Posted runnables also check abortThread, so queued deliveries are dropped after
		// stopping.
		this.listener = null;
	}

	public void setSpeed(final int factor) {
		// Factors below 1 are ignored; factor 4 gives 250 ms, and factors above 1000 give 0.
		if (factor >= 1)
			this.interval = DEFAULT_INTERVAL / factor;
	}

	@Override
	public void run() {
		// Ends only through abortThread or an interrupt during sleep, since hasNext() is always
		// true.
		while (this.it.hasNext() == true && this.abortThread == false) {

			/*
			 * simple code for pause behavior
			 */
			if (this.skipUpdates == true)
				try {Thread.sleep(this.interval);} catch(final InterruptedException iex) { break; }
			else {
				final Location location = this.it.next();

				/*
				 * on NMEA EOF loop parsing if doLoop is set
				 */
				if (location == null) {

					// Without looping, EOF makes the thread spin on null results without sleeping.
					if (this.it.isEOF() == true && this.doLoop == true) {
						this.it.reset();
					}
					continue;
				}
				else if (this.jumpPos-- > 0) {
						continue;
				}

				// Placeholder fixes only pass time and are never delivered.
				if ("maptrip_no_gps".equals(location.getProvider()) == true) {
					try {Thread.sleep(this.interval);} catch(final InterruptedException iex) {}
					continue;
				} else
					location.setAccuracy(15);

				// deliver the location on the main thread
				this.uiThreadHandler.post(new Runnable(){
					// Runs on the main looper; listener is read at run time because stopParser
					// clears it.
					public void run(){
						if( abortThread == false && listener != null)
						listener.onLocationChanged(location);
					}
				});

				/*
				 * play us delay to simulate the app behaviour
				 */
				try {Thread.sleep(this.interval);} catch(final InterruptedException iex) { break; }
			}
		}
	}
}
