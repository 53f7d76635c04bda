package de.velravik.maptrip.apihelper.route;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import de.velravik.android.api.Position;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.maptripapi.BaseTask;
import de.velravik.android.maptripapi.Navigation;
import de.velravik.android.maptripapi.Point;
import de.velravik.android.maptripapi.Polygon;
import de.velravik.android.maptripapi.Projection;
import de.velravik.android.maptripapi.RouteComparison;
import de.velravik.android.maptripapi.Task;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.CrosswayStreetType;
import de.velravik.android.maptripapi.enums.SignpostType;
import de.velravik.android.maptripapi.enums.VehicleWarningType;
import de.velravik.config.BuildConfig;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptrip.apihelper.NavigationStateListener;
import de.velravik.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Manager for route data. This class is responsible to generate and hold
 * information concerning the current route like traffic, gradient and curve
 * information. Information will be updated on following events
 * <ul>
 * <li>the route is changed (after navigation start or reroute) </li>
 * <li>the vehicle moves on the route</li>
 * <li>the manual update was triggered</li>
 * <li>the current route data are updated</li>
 * </ul>
 */
public class RouteDataManager implements NavigationStateListener {
	
	/**
	 * The maximum route length (in meters) parsed while navigating
	 */
	public static final int MAX_ROUTE_DATA_LENGTH_IN_NAVIGATION = 100000;
	/**
	 * The maximum route length (in meters) parsed after a new MPP
	 */
	public static final int MAX_ROUTE_DATA_LENGTH = 10000;
	private static final boolean DEBUG = BuildConfig.isDebug();
	/**
	 * Driven distance (in meters) after which the driven elements are removed
	 * from the route data and the listeners are notified.
	 */
	private static final int UPDATE_DATA_DISTANCE = 500;

	/**
	 * List which holds those data types which should be disabled.
	 */
	private static ArrayList<RouteDataType> disabledTypes;
	
	
	private static RouteDataManager instance;
	private boolean isEnabled = false;
	private double currentDestinationDistance = -1; 
	private double lastMetersToDestination = -1; 
	private double diffCounter = 0;
	private ParseTask pt;
	private int maxRouteDataLength = -1;
	private boolean destinationInfoUpdateTrigger = false;
	private double curveLimit = 1e-4;
	private double gradLimit = 1e-3;
	private long lastUpdateTimestamp = -1;
	private String lastUpdateTrigger = "";

	
	private ArrayList<RouteDataListener> listeners = new ArrayList<RouteDataListener>();
	private Handler routeUpdateHandler;
	private final static String TAG = "RouteDataManager";
	
	/**
	 * Private constructor, registers this manager as navigation listener 
	 */
	private RouteDataManager() {
		// disabledTypes is static but created again by each new instance, so reset() together with
		// Instance() also turns every type back on.
		disabledTypes = new ArrayList<RouteDataType>();
		NavigationController.Instance().addListener(this);
		routeUpdateHandler = new Handler(Looper.getMainLooper());
	}
	
	/**
	 * Returns the singleton object of the route data manager
	 * @return the route data manager
	 */
	public static RouteDataManager Instance() {
		if (instance == null) {
			instance = new RouteDataManager ();
		}			
		return instance;
	}
	
	/**
	 * resets the whole route data manager, after this call the manager object 
	 * should be newly obtained with call #Instance()
	 */
	public static void reset() {
		if (instance != null) {
			instance.uninit();
		}
		instance = null;
	}	
	
	/**
	 * En-/disables the route data manager. If the manager is enabled the first
	 * {@link RouteDataListener#onRouteDataUpdate(RouteData, double, boolean)} 
	 * will occur after the next destination info was received
	 * @param val
	 */
	public void setEnabled(boolean val) {
		Log.i(TAG, "setEnabled " + val); 
		isEnabled = val;
		if (isEnabled) {
			updateCurrentRoute();
		}
	}
	
	/**
	 * En- or disables a type of route data 
	 * @param type value type to be en- or disabled
	 * @param disabled if the value should be disabled or not 
	 */
	public void setTypeDisabled(RouteDataType type, boolean disabled) {
		// The check keeps each type at most once in the list, so a single remove is enough to
		// enable it again.
		if (disabled && !disabledTypes.contains(type)) {
			disabledTypes.add(type);
		}
		if (!disabled) {
			disabledTypes.remove(type);
		}
	}
	
	/**
	 * Returns true if the passed type is disabled 
	 * @param type type which status to return
	 * @return true if the passed type is disabled
	 */
	public static boolean isTypeDisabled(RouteDataType type) {
		return disabledTypes.contains(type);
	}
	
	/**
	 * adds a route data listener which will be notify and retrieve route data
	 * @param l listener interested in route data 
	 */
	public void addListener(RouteDataListener l) {
		if (!listeners.contains(l) && l != null) {
			listeners.add(l);
		}
	}

	/**
	 * removes a route data listener
	 * @param l listener interested in route data 
	 */
	public void removeListener(RouteDataListener l) {
		listeners.remove(l);
	}
	
	/**
	 * Sets the upper limit of curve values. The new limit is used by the
	 * next route data update
	 * @param limit the new limit value
	 */
	public void setCurveLimit(double limit) {
		curveLimit = limit;
	}

	/**
	 * Sets the upper limit of gradient values. The new limit is used by the
	 * next route data update
	 * @param limit the new limit value
	 */
	public void setGradLimit(double limit) {
		gradLimit = limit;
	}
	
	/**
	 * Returns the last update timestamp or -1 if no update yet happened. The
	 * timestamp is obtained with System.currentTimeMillis()
	 * @return the last update timestamp or -1 if no update yet happened
	 */
	public long getLastUpdateTimestamp() {
		return lastUpdateTimestamp;
	}
	
	/**
	 * Returns the description of the update trigger
	 * @return the description of the update trigger or an empty string if no
	 * update yet happened
	 */
	public String getLastUpdateTrigger() {
		return lastUpdateTrigger;
	}
	
	/**
	 * Returns the maximum route length for which the route data will be
	 * retrieved
	 * @return the maximum route length or -1 if neither a navigation was
	 * started nor a new MPP was reported yet 
	 */
	public int getMaxRouteDataLength() {
		return maxRouteDataLength;
	}
	
	/**
	 * A new MPP forces a new route data update with the
	 * {@link #MAX_ROUTE_DATA_LENGTH} if the HORIZONT feature exists 
	 */
	public void newMPP() {
		if (FeatureManager.Instance().hasFeature(Feature.HORIZONT)) {
			maxRouteDataLength = MAX_ROUTE_DATA_LENGTH;
			Log.i(TAG, "newMPP"); 
			lastUpdateTrigger = "MPP";
			updateCurrentRoute();
		}
	}
	
	/**
	 * Force a new route data update (e.g. from the UI).
	 * The new route data will be obtained with the current limit.
	 */
	public void doManualUpdate() {
		Log.i(TAG, "doManualUpdate"); 
		lastUpdateTrigger = "MANUAL";
		updateCurrentRoute();
	}
	

	/**
	 * notify all listeners that new updates will arrive
	 */
	private void updateCurrentRoute() {
		// While disabled no update is requested, so setEnabled(true) calls this again to start
		// one.
		if (isEnabled) {
			destinationInfoUpdateTrigger = true;
			for (RouteDataListener l : listeners) {
				l.onRouteDataUpdateStarted();
			}	
		}
	}

	/**
	 * Force the calculation of the route data for the current route
	 * @param distanceToDestination the distance to the destination in meters
	 */
	private void updateCurrentRouteTriggered(double distanceToDestination) {
		Log.i(TAG, "updateCurrentRoute"); 
		cancel();
		Log.i(TAG, "updateCurrentRoute 1"); 
		lastUpdateTimestamp = System.currentTimeMillis();
		currentDestinationDistance = distanceToDestination; 
		Log.i(TAG, "updateCurrentRoute 2"); 
		Runnable run = new Runnable() {			
			@Override
			public void run() {
				// Cancelling again on the main thread drops a task started by an earlier posted
				// runnable, so only the latest parse can ever notify the listeners.
				cancel();
				if (ApiHelper.isInitialized()) {
					// The task keeps the live listener list, not a copy, so listeners added or
					// removed after the start are still seen when it notifies.
					pt = new ParseTask(listeners, Navigation.getCurrentRoute(), maxRouteDataLength, curveLimit, gradLimit);
					pt.execute((Void) null);
				}
			}
		};
		routeUpdateHandler.post(run);
		Log.i(TAG, "updateCurrentRoute currentDestinationDistance " + currentDestinationDistance); 
	}

	/**
	 * Cancel all tasks and resets the listener, route data and disabled types. 
	 */
	public void uninit() {
		Log.i(TAG, "uninit"); 
		NavigationController.Instance().removeListener(this);
		cancel();
		if (disabledTypes != null) {
			disabledTypes.clear();
		}
		pt = null;
	}

	/**
	 * Cancels the last background task. 
	 */
	public void cancel() {
		Log.i(TAG, "cancel"); 
		if (pt != null) {
			pt.cancel(true);	
		}
		// Resetting the distance means the next report after a cancel gives a negative diff and is
		// not counted as driven distance.
		currentDestinationDistance = -1;
		diffCounter = 0d;		
	}

	/**
	 * called if the vehicle is moved and current distance is reported, if the 
	 * driven distance is larger than the update data distance the driven
	 * elements are removed and the listeners are notified 
	 * @param distance
	 */
	private void updateDestinationDistance(double distance) {
		// The distance to the destination falls while driving, so a positive diff is the distance
		// driven since the last report; an increase, e.g. after a new route, is ignored and only
		// stored.
		double diff = currentDestinationDistance - distance;
		currentDestinationDistance = distance; 
		if (diff < 0) {
			return; 
		}
		diffCounter += diff; 			
		if (diffCounter > UPDATE_DATA_DISTANCE) {
		}
		// Driven distance builds up until it passes 500 m and the parse task is finished; while
		// the task still runs the counter keeps growing and is applied in one step later.
		if (pt != null && !pt.isAborted() && diffCounter > UPDATE_DATA_DISTANCE) {
			if (pt.isFinished()) {
				pt.removeDrivenElements(diffCounter);
				pt.notifyListener(false);
				diffCounter = 0d;
				
			}
		}			
	}
	
	/**
	 * Returns the route data object which contain all parsed data or null if 
	 * no route data update was started yet. The values are changed with the 
	 * distance and time.
	 * 
	 * @return the parsed data from the current route or null if 
	 * no route data update was started yet
	 */
	public RouteData getRouteData() {
		return (pt == null?null:pt.getRouteData());
	}
	
	/**
	 * Returns the current distance to the destination. 
	 * @return the current distance to the destination or -1 if 
	 * no route data update was started yet or the route data were not 
	 * parsed yet. 
	 */
	public double getCurDistanceToDestination() { 
		return (pt == null?-1:pt.getCurDistanceToDestination());
	}
	
	@Override
	public void navigationStarted() {
		Log.i(TAG, "navigationStarted"); 
		maxRouteDataLength = MAX_ROUTE_DATA_LENGTH_IN_NAVIGATION;
		lastUpdateTrigger = "NAVI START";
		updateCurrentRoute();
	}

	@Override
	public void destinationInfoReceived(double secondsToDestination,
			double metersToDestination, double energyToDestination) {
		if (metersToDestination < 0) {
			// a negative distance resets the route data once
			if (lastMetersToDestination > 0) {
				Log.d(TAG, "destinationInfoReceived reset route data");
				for (RouteDataListener listener : listeners) {
					listener.onRouteDataUpdate(null, -1, true);
				}
				lastMetersToDestination = metersToDestination;
			}
		} else {
			lastMetersToDestination = metersToDestination;
			Log.v(TAG, "destinationInfoReceived " + metersToDestination + " trigger " + destinationInfoUpdateTrigger); 
			// updateCurrentRoute only sets this flag, so the parse waits for the next destination
			// info to get the distance the new route data start from.
			if (destinationInfoUpdateTrigger) {
				updateCurrentRouteTriggered(metersToDestination);
				destinationInfoUpdateTrigger = false;
			}		
			// Right after a triggered update the stored distance equals the current one, so this
			// call gives a diff of 0 and only brings the counter up to date.
			updateDestinationDistance(metersToDestination);
		}
	}

	@Override
	public void speedLimitReceived(double limit) {
	}

	@Override
	public void vehicleWarningReceived(VehicleWarningType restrictionType,
			double restrictionValue) {
	}

	@Override
	public void laneInfoReceived(String allArrows, String divider,
			String relevantArrows) {
	}

	@Override
	public void beforeAdviceStarts(String speechIndependentSentence,
			String additionalAdviceInfo, String sentence) {
	}

	@Override
	public void corridorInfoReceived(Position currentPos, double currentHeading,
			Position matchedPos, double matchedHeading,
			Position destinationPos, double destinationHeading,
			double matchedDistanceInMeters,
			double destinationDistanceInMeters, int accuracy) {
	}

	@Override
	public void rerouting(Task<Void> task) {
	}

	@Override
	public void reroutingFinished(BaseTask task) {
		Log.i(TAG, "reroutingFinished"); 
		lastUpdateTrigger = "REROUTING";
		updateCurrentRoute();
	}

	@Override
	public void routeCalculationResult(boolean alternative, ApiError errorcode) {
	}

	@Override
	public void onRouteCalculationStarted() {
	}

	@Override
	public void routeProgress(BaseTask task) {
	}

	@Override
	public void onNavigationStopped() {
	}

	@Override
	public void routeUpdate(RouteComparison routeComparison) {
		Iterable<Polygon> it = routeComparison.getDifferences();
		// A route comparison without differences still leads to a refresh of the route data; one
		// with differences causes no update here.
		if (it.iterator().hasNext() == false) {
			Log.i(TAG, "routeUpdate");	
			lastUpdateTrigger = "ROUTE UPDATE";
			updateCurrentRoute();
		}
	}

	@Override
	public void routeUpdateNewRoute() {
		Log.i(TAG, "routeUpdateNewRoute"); 
		lastUpdateTrigger = "ROUTE UPDATE NEW";
		updateCurrentRoute();
	}

	@Override
	public void destinationReached(int index) {
	}

	@Override
	public void signpostReceived(String text, SignpostType type, Bitmap bm) {
	}

	@Override
	public void crossingInfoReceived(String actualStreetName,
			String nextStreetName, String pictoFileName,
			CrosswayStreetType streetType, double metersToCrossing) {
	}
	
	@Override
	public void referenceRouteStarted(ApiError result) {
	}
	
	@Override
	public void openLRRouteStarted(ApiError result) {
	}	

	private static class ParseTask extends AsyncTask<Void, Void, Void> {

		private ArrayList<AdditionalData> addList;
		private RouteData routeData = new RouteData();
		private double curDistanceToDestination = -1;
		private boolean doCancel = false;
		private double maxLength = -1;
		private boolean isFinished = false;
		private List<RouteDataListener> listener;
		private Iterable<Polygon> it;
		private double lastFlowStart = -1;
		private ArrayList<ADAData> curveList;
		private ArrayList<ADAData> gradList;
		private double curveLimit = -1;
		private double gradLimit = -1;
		private ArrayList<FlowData> flowList;
		private FlowDataType lastColor = null;
		
		/**
		 * 
		 * @param l listener which will notified
		 * @param it the input route data  
		 * @param maxLength maximum length (in meters) or -1 for not limitation
		 * @param curveLimit the upper limit for values of the curve list
		 * @param gradLimit the upper limit for values of the gradient list 
		 */
		public ParseTask(List<RouteDataListener> l, Iterable<Polygon> it, double maxLength, double curveLimit, double gradLimit) {
			listener = l;
			this.it = it;
			this.maxLength = maxLength;	
			this.curveLimit = curveLimit;
			this.gradLimit = gradLimit;
		}
		@Override
		protected void onCancelled() {
			doCancel = true;
		}
		
		/**
		 * 
		 * @return true if the background task was aborted 
		 */
		public boolean isAborted() {
			return doCancel;
		}
		
		/**
		 * 
		 * @return true if the background task is finished
		 */
		public boolean isFinished() {
			return isFinished;
		}
		
		
		@Override
		protected Void doInBackground(Void... params) {
			Log.i(TAG, "ParseTask background maxLength " + maxLength + " curDistanceToDestination " + curDistanceToDestination);
			double sumElLength = 0d;
			if (it == null) {
				return null;
			}
			String lastSpeedlimit = "";
			flowList = new ArrayList<FlowData>();
			curveList = new ArrayList<ADAData>();
			gradList = new ArrayList<ADAData>();
			addList = new ArrayList<AdditionalData>();		
			ADADataParser curvParser	= new ADADataParser(new ADADataParser.CurvDataFormater(curveLimit));
			ADADataParser gradParser	= new ADADataParser(new ADADataParser.GradDataFormater(gradLimit));
			int prevSpeed = 0;
			curDistanceToDestination = -1;			
			boolean lastIsHighway = false;
			FlowDataType prevColor = null;
			FlowDataType color = null;
			
			final boolean flowDisabled = isTypeDisabled(RouteDataType.FLOW);
			final boolean curveDisabled = isTypeDisabled(RouteDataType.CURVE);
			final boolean gradDisabled = isTypeDisabled(RouteDataType.GRADIENT);
			final boolean speedlimitDisabled = isTypeDisabled(RouteDataType.SPEEDLIMIT);
			final boolean trafficJamDisabled = isTypeDisabled(RouteDataType.TRAFFIC_JAM_FLOW_BASED);
	
			for (Polygon p : it) {
				// The parse checks for a cancel before each element and stops early, leaving the
				// distance at -1 so no values are drawn with half-parsed data.
				if (doCancel) {
					Log.i(TAG, "ParseTask background doCancel");
					// reset distance to destination to prevent call of paint with invalid values
					curDistanceToDestination = -1;
					return null;
				}
				String type = p.getAttributeAsString("TYPE");
				boolean isHighway = type.startsWith("A");
				double elLength = p.getAttributeAsDouble("LENGTH");
				// Each polygon is one route element in driving order; its LENGTH is added to
				// sumElLength only after the element is handled, so every entry created here
				// starts at the element's own start, e.g. the third element of three 200 m
				// elements starts at 400.
				int speed = p.getAttributeAsInt("SPEED");
				int avgSpeed = p.getAttributeAsInt("AVGSPEED");
				int crossway = p.getAttributeAsInt("CROSSWAY");
				if (crossway == 1) {
				}
				// Only the first element sets the distance to the destination, as its own length
				// plus LENGTH_TO_DESTINATION, so it is the distance from the start of the parsed
				// route.
				if (curDistanceToDestination == -1d) {
					curDistanceToDestination = p.getAttributeAsDouble("LENGTH")
							+p.getAttributeAsDouble("LENGTH_TO_DESTINATION");
				}
				Log.d(TAG, "ParseTask data elLength: " + elLength);
				List<ADAData> curvData = null;
				if (!curveDisabled) {
					curvData = curvParser.getData(p.getAttributeAsString("CURV"), avgSpeed, elLength, type);
					if (curvData != null) {
						curveList.addAll(curvData);
					}
					double lenDiff = elLength-curvParser.getLastDataLength();
					Log.v(TAG, "ParseTask data curve length diff: " + (lenDiff) + " elLength: " + elLength + " curvlen: " + curvParser.getLastDataLength());
				}
				if (!gradDisabled) {
					List<ADAData> gradData = gradParser.getData(p.getAttributeAsString("GRAD"), avgSpeed, elLength, type);
					if (gradData != null) {
						gradList.addAll(gradData);
					}
					double lenDiff = elLength-gradParser.getLastDataLength();
					Log.v(TAG, "ParseTask data grad length diff: " + (lenDiff) + " elLength: " + elLength + " curvlen: " + gradParser.getLastDataLength());
				}
				if (DEBUG) {
					try {
						Iterable<Point> it = p.getPoints();
						String coordinates = "";
						for (Point pt : it) {
							coordinates += pt.getXCoord()+", "+pt.getYCoord()+" ";
						}
						Log.v(TAG, "coordinates " + coordinates);
						final Point point = p.getPoints().iterator().next();
						final Position wgs84 = Projection.internalCoordinatesToWGS84(new Position(point.getXCoord(), point.getYCoord()));
						String curvParsed = "";
						double curvLen = 0;
						if (curvData != null) {
							for (ADAData a : curvData) {
								curvParsed += a.posOnRoute+";"+a.value+" ";
								curvLen +=a.posOnRoute;
							}
						}
						Log.v("RouteCSV", String.format(Locale.ENGLISH, "%f#%f#%f#%s#%s#%f,%f", sumElLength, elLength, curvLen, p.getAttributeAsString("CURV"), curvParsed, wgs84.getLatitude(), wgs84.getLongitude()));
					} catch (Exception e) {
					}
				}
				boolean flowDataChanged = false;
				if (!flowDisabled) {
					color = getColorType(speed, avgSpeed);
					Log.v(TAG, "flowcolor " + color + " speed: " + speed + " avgSpeed: " + avgSpeed);
					// NONE never starts a new flow section by colour, so a segment with average
					// speed 0 extends the current section; a change between highway and
					// non-highway still splits it.
					if ((!color.equals(lastColor) && color != FlowDataType.NONE)) {
						// color change
						flowDataChanged = true;
					} else if (lastIsHighway != isHighway) {
						flowDataChanged = true;
					}
					if (flowDataChanged) {
						// create new traffic element only if the last one was created before
						if (lastFlowStart >= 0) {
							// The entry closed here covers the stretch from lastFlowStart up to
							// the start of the current element, e.g. a section opened at 300 and
							// closed at 1200 is stored with length 900.
							flowList.add(new FlowData(sumElLength-lastFlowStart, lastColor, lastIsHighway));
							Log.i(TAG, "ParseTask background new Item " + lastColor + " lastFlowStart: " + lastFlowStart);
						}
						lastColor = color;
						lastFlowStart = sumElLength;
						lastIsHighway = isHighway;
					}	
				}
				if (!speedlimitDisabled) {
					String speedLimit = p.getAttributeAsString("SPEED_RS");
					if (!lastSpeedlimit.equals(speedLimit)) {
						if (speedLimit.trim().length() > 0) {
							// create new speedlimit only if the value is not empty
							Log.i(TAG, "ParseTask background new Speedlimit " + speedLimit + " lastSpeedlimit: " + lastSpeedlimit);
							// The speed limit entry is placed at the start of the element where it
							// changes; a blank value still becomes the last value, so a later
							// return to the old limit is recorded again.
							addList.add(new AdditionalData(sumElLength, 0, speedLimit));
						}
						lastSpeedlimit = speedLimit;
					}
				}
				// Jam detection reads flowDataChanged and color, which are only set while FLOW is
				// enabled, so with FLOW disabled no jam entry is ever created.
				if (!trafficJamDisabled && flowDataChanged) {
					// traffic jam detection - a red section following a green section on a highway 
					Log.d(TAG, "ParseTask background traffic jam detection avgSpeed: " + avgSpeed + " speed: " + speed + " prevSpeed: " + prevSpeed + " lastIsHighway: " + lastIsHighway + " isHighway: " + isHighway);
					// prevColor is the colour of the element just before this one, not of the last
					// section, so a jam is only reported where red directly follows green and both
					// elements are highway.
					if (color == FlowDataType.RED && prevColor == FlowDataType.GREEN && lastIsHighway && isHighway) {
						Log.i(TAG, "ParseTask background new traffic jam " + sumElLength);
						addList.add(new AdditionalData(sumElLength, 1, null));
					}
				}
				prevSpeed = speed;
				sumElLength += elLength;
				prevColor = color;
				// The limit cuts the total at exactly maxLength even when the last element runs
				// past it, e.g. with a limit of 10000 and elements ending at 9800 and 10300 the
				// total becomes 10000. A limit of zero or less parses the whole route.
				if (maxLength > 0 && sumElLength >= maxLength) {
					sumElLength = maxLength;
					break;
				}
			}
			// release the route input
			it = null;
			Log.i(TAG, "ParseTask background  "  + lastColor + " lastFlowStart: " + lastFlowStart + " sumElLength: " + sumElLength);
			// Closes the open flow section up to the end of the parsed length; it is skipped when
			// no section was opened (a start of -1, e.g. nothing was parsed) or the total equals
			// lastFlowStart.
			if (!flowDisabled && lastFlowStart >= 0 && sumElLength-lastFlowStart > 0) {
				flowList.add(new FlowData(sumElLength-lastFlowStart, lastColor, lastIsHighway));
				Log.i(TAG, "ParseTask background add new Item " + lastColor + " lastFlowStart: " + lastFlowStart);
			}
			Log.i(TAG, "ParseTask background totalLength " + sumElLength + " curDistanceToDestination: " + curDistanceToDestination);
			// update route data - thread safe lists because they are read and changed from other threads 
			routeData.flowDataLength = sumElLength;
			// The lists are copied into copy-on-write lists because they are read and changed from
			// other threads after parsing, for example by removeDrivenElements.
			routeData.flowData = new CopyOnWriteArrayList<FlowData>(flowList);
			routeData.curveData = new CopyOnWriteArrayList<ADAData>(curveList);
			routeData.gradData = new CopyOnWriteArrayList<ADAData>(gradList);
			routeData.additionalData = new CopyOnWriteArrayList<AdditionalData>(addList);
			return null;
		}
		
		
		
		@Override
		protected void onPostExecute(Void result) {
			Log.i(TAG, "ParseTask finshed cancel " + doCancel);
			// A cancelled task never notifies the listeners but is still marked finished.
			if (!doCancel) {
				notifyListener(true);
			}
			it = null;
			isFinished = true;
		}
		/**
		 * compares the speed with the average speed to get the color of a
		 * route segment 
		 * @param speed current speed of the segment
		 * @param avgSpeed average speed of the segment
		 * @return the color of the segment or NONE if the average speed is 0
		 */
		private FlowDataType getColorType(int speed, int avgSpeed) {
			FlowDataType type;
			// An average speed of 0 would divide by zero, so it gives NONE.
			if (avgSpeed == 0) {
				type = FlowDataType.NONE;
			} else {
				// The ratio of current to average speed sets the colour: above 0.7 is GREEN, above
				// 0.4 up to 0.7 is YELLOW, 0.4 and below is RED, e.g. 30 of 100 km/h is RED.
				double diff = (double)speed / (double)avgSpeed;
				type = ((diff > 0.7)?FlowDataType.GREEN: ((diff > 0.4 && diff <= 0.7)?FlowDataType.YELLOW:(diff <= 0.4?FlowDataType.RED:FlowDataType.NONE)));
			}
			return type;
		}
		
		/**
		 * notify the listener with current data
		 */
		public void notifyListener(boolean newData) {
			for (RouteDataListener l : listener) {
				l.onRouteDataUpdate(routeData, curDistanceToDestination, newData);
				
			}	
		}

		/** 
		 * Returns the route data object which contain all parsed data.
		 * The values are changed with the distance and time.
		 * 
		 * @return the parsed data from the current route
		 */
		public RouteData getRouteData() {
			return routeData;
		}
		
		/**
		 * Returns the distance to the destination at the start of the parsed route.
		 * @return the distance to the destination or -1 if 
		 * the route data were not parsed yet. 
		 */
		public double getCurDistanceToDestination() {
			return curDistanceToDestination;
		}
		/**
		 * Removes the flow elements which were driven and shortens the first
		 * remaining one
		 * @param distanceDiff driven distance in meters
		 */
		public void removeDrivenElements(double distanceDiff) {
			Log.d(TAG, "removeDrivenElements distanceDiff " + distanceDiff);
			// The flow entries hold section lengths, not absolute positions, so driven distance is
			// taken from the front: e.g. sections of 300 and 900 with 500 driven leave one section
			// of 700.
			routeData.flowDataLength -= distanceDiff;
			List<FlowData> flowData = routeData.flowData;
			if (flowData != null) {
				for (FlowData f : flowData) {
					if (f.posOnRoute <= distanceDiff) {
						Log.v(TAG, "removeDrivenElements");
						// Removing while iterating is possible because flowData is a copy-on-write
						// list whose iterator walks a snapshot.
						flowData.remove(f); 
						distanceDiff -= f.posOnRoute;
					} else {
						f.posOnRoute -= distanceDiff;
						break;
					}
				}
			}
		}
	}		
}
