package de.velravik.resource;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.maptrip.MaptripApplication;
import de.velravik.maptrip.enums.ActivityName;
import de.velravik.maptrip.enums.AppVersion;
import de.velravik.maptrip.enums.NavigationDataType;
import de.velravik.maptripapplib.R;
import de.velravik.util.FileUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * This ResourceManager interface is used to determine the layouts, icons,
 * images etc. during runtime depending on which AppVersion is in use.
 */
public class ResourceManager {
	
	/**
	 * Shared singleton; stays null until initResourceManager has run, so Instance() returns null
	 * before that.
	 */
	private static ResourceManager instance = null;
	
	protected Context appContext = null;
	protected StartScreenShownListener startScreenListener = null;
	
	/**
	 * Default start screen timeout; subclasses may overwrite it in their constructor, for example
	 * 3000 in the Blaupunkt variant.
	 */
	protected int splashScreenTimeout = 20;
	
	protected HashMap<String, Integer> pictogramMapper;
	protected HashMap<String, Integer> pictogramMapperAlt;
	
	protected ResourceManager(Context context) {
		appContext = context;
		
		// Reads the app store prefix once at construction; later changes to the string resource
		// are not picked up by an existing instance.
		appStorePrefix = context.getString(R.string.appstore_prefix);
		
		// Called from the constructor, so a subclass override runs before the subclass's own field
		// initializers and constructor body have executed.
		initializePictogramMapper();
	}
	
	/**
	 * Returns the ResourceManager instance reference.
	 * This is only valid after the ResourceManager instance has been newly
	 * created!
	 * 
	 * @return	ResourceManager instance reference.
	 */
	public static ResourceManager Instance() {
		// Returns null if initResourceManager has not been called yet; callers must initialize
		// first.
		return instance;
	}
	
	/**
	 * Creates a new instance of the concrete ResourceManager
	 * depending on the current AppVersion.
	 * 
	 * @param context	Context used for resource loading.
	 * @return		new instance of ResourceManager
	 */
	public static ResourceManager initResourceManager(Context context) {
		// A repeated call keeps the existing instance and its subclass and only calls reset(); the
		// context argument is ignored then, and a changed AppVersion does not select another
		// subclass.
		if(instance != null) {
		    instance.reset();
		} else {
            // The AppVersion is read only when the first instance is created; it decides the
            // subclass for the lifetime of the singleton.
            AppVersion appVersion = MaptripApplication.getAppVersion();
    		
    		switch(appVersion) {
    			case MAPTRIP_FLUCHT:
    				instance = new ResourceManagerMaptripFlucht(context);
    				break;
    			
    			case MAPTRIP_BLAULICHT:
    				instance = new ResourceManagerMaptripBlaulicht(context);
    				break;

               case MAPTRIP_IDRIVE:
                  instance = new ResourceManagerMaptripIdrive(context);
                  break;

    			case MAPTRIP:
    				instance = new ResourceManagerMaptrip(context);
    				break;
    				
    			case MAPTRIP_EHORIZON:
    				instance = new ResourceManagerMaptripEHorizon(context);
    				break;
    				
    			case MAPTRIP_STORE:
    				instance = new ResourceManagerMaptripStore(context);
    				break;

    			case TORMAXX: 
                   instance = new ResourceManagerTormaxx(context);
                   break;
    				
    			// VNAVI, VNAVI_ACCESS and VNAVI_AMAZON all share the same ResourceManagerMaR
    			// implementation.
    			case VNAVI:
                   instance = new ResourceManagerMaR(context);
                   break;
                   
                case VNAVI_ACCESS:
                   instance = new ResourceManagerMaR(context);
                   break;
                
                case VNAVI_AMAZON:
                   instance = new ResourceManagerMaR(context);
                   break;

    		   case NAVILOCK:
                  instance = new ResourceManagerNavilock(context);
                  break;

    			case BLAUPUNKT:
                  instance = new ResourceManagerBlaupunkt(context);
                  break;

			case ROSENBAUER:
				instance = new ResourceManagerRosenbauer(context);
				break;

    		   // Any AppVersion without its own case falls back to the base class defaults.
    		   default:
                  instance = new ResourceManager(context);
                  break;
    		}
		}
		
		return instance;
	}
	
	/**
	 * Returns the version no. of the currently needed map config file
	 * for map downloads etc.
	 * 
	 * @return		the version no. of the currently needed config file
	 */
	public String getMapDownloadConfigFileVersion() {
		return "_50.xml";
	}
	
	/**
	 * store prefix of the applications app-uri - this field is mandatory
	 */
	private String appStorePrefix = "";
	
	/**
	 * @return	store prefix of the applications app-uri
	 */
	public String getAppStorePrefix() {
		return appStorePrefix;
	}
	
	/**
	 * @return	the layout resource id for the map fragment
	 */
	public int getMapViewLayoutResId() {
		return R.layout.companionmap_fragment;
	}
	
	/**
	 * @return	the layout resource id for the quick-menu layout
	 */
	public int getQuickMenuLayoutResId() {
		return R.layout.quickmenu_item_view;
	}
	
	/**
	 * @return	the layout resource id for the grid layout of the MainMenuActivity
	 */
	public int getGridLayoutResId() {
		return R.layout.search_view;
	}
	
	/**
	 * @return	the layout resource id for the CompanionTrafficActivity
	 */
	public int getCompanionTrafficLayoutResId() {
		return R.layout.companiontraffic_fragment;
	}
	
	/**
	 * @return	the layout resource id for the PoiDetailActivity
	 */
	public int getPoiDetailLayoutResId() {
		return R.layout.poi_detail_view;
	}
	
	/**
	 * Returns the list background drawable resource id
	 */
	public int getListBackgroundDrawableRes() {
		// -1 means no list background drawable; callers must check for -1 before using it as a
		// resource id.
		return -1;
	}
	
	/**
	 * Variants that do not distinguish color sets ignore colorSet and use the plain overload.
	 */
	public int getListBackgroundDrawableRes(int colorSet) {
		// default
		return getListBackgroundDrawableRes();
	}
	
	/**
	 * Returns the color value used for the list dividers in AlertDialogs 
	 * showing list views etc.
	 */
	public int getAlertDialogListDividerColor() {
		return -1;
	}
	
	/**
	 * Returns the list divider height for alertdialogs 
	 */
	public int getAlertDialogListDividerHeight() {
		return -1;
	}
	
	
	/**
	 * Returns the index of the used ColorSet for the specified activity.
	 * The default implementation returns -1.
	 * 
	 * @param act	the Activity for which the index of the ColorSet shall be returned
	 * 
	 * @return	the index of the used ColorSet or -1 if the ColorSet is
	 * 			irrelevant for the desired Activity.
	 */
	public int getColorSetForActivity(ActivityName act) {
		return -1;
	}
	
	/**
	 * Both colorSet and listItem are ignored by default; subclasses may choose per item.
	 */
	public int getListBackgroundDrawableRes(int colorSet, int listItem) {
		// default
		return getListBackgroundDrawableRes();
	}
	
	/**
	 * Returns the button background drawable resource id
	 * @param colorSet	index of color set (value range: 1-n)
	 * @return	the drawable resource id or -1 for an unknown color set
	 */
	public int getButtonBackgroundDrawableRes(int colorSet) {
		int resId = -1;
		
		// Only 1 to 9 map to a drawable; 0, negative values and values above 9 keep -1.
		switch(colorSet) {
			case 1:
				resId = R.drawable.selector_col_1;
				break;
				
			case 2:
				resId = R.drawable.selector_col_2;
				break;
				
			case 3:
				resId = R.drawable.selector_col_3;
				break;
				
			case 4:
				resId = R.drawable.selector_col_4;
				break;
				
			case 5:
				resId = R.drawable.selector_col_5;
				break;
				
			case 6:
				resId = R.drawable.selector_col_6;
				break;
				
			case 7:
				resId = R.drawable.selector_col_7;
				break;
				
			case 8:
				resId = R.drawable.selector_col_8;
				break;
				
			case 9:
				resId = R.drawable.selector_col_9;
				break;
		}
		
		return resId;
	}
	
	/**
	 * Returns the background color resource id for the activities 
	 * i.e. the color which is used if no background image/drawable is available
	 */
	public int getActivityBackgroundColorRes() {
		return -1;
	}
	
	/**
	 * Returns the resource id of a company logo image for the ActionBar.
	 * 
	 * @return the logo image resource id or -1 if the out-of-the-box 
	 * 		   ActionBar shall be used
	 */
	public int getActionBarLogo() {
		return -1;
	}
	
	public int getActionBarLogo(ActivityName name) {
		return getActionBarLogo();
	}

	/**
	 * Returns true if this ResourceManager uses the internal default
	 * main menu layout (i.e. a grid layout with icon and text) and
	 * false if an external or customized layout is used.
	 * 
	 * @return	true if this ResourceManager uses the internal default main
	 * 			menu layout and false if an external layout is used.
	 */
	public boolean useTileLayout() {
		return true;
	}
	
	public int getColorProgressBar() {
		return R.color.grey;
	}
	
	public boolean useCircleMenuLayout() {
		return true;
	}
	
	/**
	 * Returns true if the activity title should be displayed in upper case letters.
	 * 
	 * @return true if the activity title should be displayed in upper case letters
	 */
	public boolean isActivityTitleUpperCase() {
		return false;
	}
	
	/**
	 * @return	the Typeface used by the application - may be null
	 */
	public Typeface getFont() {
		Typeface tf = null;
		try {
			// Any failure while loading the asset, such as a missing font file, yields null
			// instead of an exception, so callers must handle a null Typeface.
			tf = Typeface.createFromAsset(appContext.getAssets(), "fonts/condensed.ttf");
		} catch (Exception exc) {
			tf = null;
		}

		return tf;
	}
	
	/**
	 * @return	String with name of the ActionBar font asset path
	 */
	public String getActionBarFont() {
		return null;
	}
	
	/**
	 * Returns the Typeface of the requested font. The Path to the Font asset is needed.
	 * eg. fonts/condensed.ttf
	 * 
	 * @return	Typeface of the requested Font
	 */
	public Typeface getTypeFace(String fontAssetPath) {
		Typeface tf = null;
		try {
			// A missing or unreadable asset path yields null rather than throwing.
			tf = Typeface.createFromAsset(appContext.getAssets(), fontAssetPath);
		} catch (Exception exc) {
			tf = null;
		}

		return tf;
	}
	
	/**
	 * Set a new Default Font (from Typeface Class)
	 * eg. setDefaultFont("SANS_SERIF", Typeface.createFromAsset(getAssets(), "fonts/condensed.ttf"));
	 * 
	 * @param staticTypefaceFieldName	name of the static Typeface field to replace
	 * @param newTypeface	the new Typeface
	 */
	public static void setDefaultFont(String staticTypefaceFieldName, Typeface newTypeface) {
		// A null Typeface leaves the platform defaults untouched.
		if(newTypeface!=null) {
		    try {
				// Uses reflection on the static Typeface fields; if the field name does not exist
				// on the running platform, the stack trace is printed and nothing else changes.
				Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
				staticField.setAccessible(true);
				staticField.set(null, newTypeface);
				Field sDefaults = Typeface.class.getDeclaredField("sDefaults");
				sDefaults .setAccessible(true);
				// All four entries of sDefaults get the same Typeface, so bold and italic defaults
				// also resolve to newTypeface.
				sDefaults .set(null, new Typeface[] { newTypeface, newTypeface, newTypeface, newTypeface });
				
		    } catch (NoSuchFieldException e) {
				e.printStackTrace();
		    } catch (IllegalAccessException e) {
				e.printStackTrace();
		    }	
		}
	}
	
	/**
	 * sets the default custom font defined by {@link #getFont()} recursively on all existing TextViews within the given root view
	 * @param mContainer
	 */
	public void setViewDefaultFont(ViewGroup mContainer) {
		Typeface tf = getFont();
		setViewFont(mContainer, tf);
	}
	
	public static void setViewFont(Activity activity, Typeface typeFace, int... viewIdArray){
		// A null activity or font makes this a no-op; an id that is not found yields a null view,
		// which is skipped.
		if(activity != null && typeFace != null) {
			for (int i : viewIdArray) {
				// Applies the font to the found view itself, or recursively to its children.
				View l = activity.findViewById(i);;
				applyViewFont(l, typeFace);
			}
		}
	}
	
	public static void setViewFont(View root, Typeface typeFace, int... viewIdArray){
		// Null root or font makes this a no-op.
		if(root != null && typeFace != null) {
			for (int i : viewIdArray) {
				View l = root.findViewById(i);
				// Applies the font to the found view itself, or recursively to its children.
				applyViewFont(l, typeFace);   
			}
		}
	}
	
	private static void applyViewFont(View v, Typeface typeFace) {
		if (v instanceof ViewGroup) {
			setViewFont((ViewGroup) v, typeFace);
		} else if (v instanceof TextView) {
			TextView tv = (TextView) v;
			Typeface t = tv.getTypeface();
			tv.setTypeface(typeFace, t == null ? Typeface.NORMAL : t.getStyle());
		}
	}
	
	/**
	 * sets the given font recursively on all existing TextViews within the given container
	 * @param mContainer
	 * @param typeFace
	 */
	public static void setViewFont(ViewGroup mContainer, Typeface typeFace) {
		// mContainer must not be null when typeFace is set; the loop dereferences it without a
		// check.
		if(typeFace != null) {
			for (int i = 0; i < mContainer.getChildCount(); i++) {
	            try {
	                // Nested groups are handled recursively, so every leaf in the hierarchy is
	                // reached.
	                if (mContainer.getChildAt(i) instanceof ViewGroup) {
	                    setViewFont((ViewGroup) mContainer.getChildAt(i), typeFace);
	                } else {
	                    	// Reflection allows any leaf view with setTypeface(Typeface, int) and
	                    	// getTypeface(); views lacking these throw NoSuchMethodException,
	                    	// which is caught and printed per child, so the remaining children are
	                    	// still processed.
	                    	Method method_typeface = mContainer.getChildAt(i).getClass().getMethod("setTypeface", Typeface.class, int.class);
	                    	Method method_TypeFace = mContainer.getChildAt(i).getClass().getMethod("getTypeface");
	                    	Typeface t = (Typeface)method_TypeFace.invoke((mContainer.getChildAt(i)), new Object[]{});
	                    	// Keeps the existing style, for example bold, and only swaps the font
	                    	// face; a view without a Typeface falls back to NORMAL.
	                    	method_typeface.invoke((mContainer.getChildAt(i)), typeFace, t == null ? Typeface.NORMAL : t.getStyle());
	                }
	            } catch (Exception e) {
	            	e.printStackTrace();
	            }
	        }
		}
    }
	
	/**
	 * Sets the properties of the ResourceManager according to the provided bundle. 
	 * This is used for application wide configurations 
	 * 
	 * @param propertyBag	bundle of properties
	 */
	public void setProperties(Bundle propertyBag) {
		
	}
	
	/**
	 * Resets the ResourceManager; called when an existing instance is re-initialized
	 */
	public void reset() {
		
	}
	
	/**
	 * Applies the resource corresponding ActionBar color settings 
	 * to the given activity
	 * @param activity	the activity
	 */
	public void updateActionBarColor(Activity activity) {}
	
	/**
	 * Creates the pictogram mappers for this app version, one for the
	 * default icons and one for the alternative icons.
	 */
	protected void initializePictogramMapper() {
		// Both maps must use the same keys so that switching to alternative icons finds an entry
		// for every name.
		pictogramMapper = new HashMap<String, Integer>();
		// default icons
		pictogramMapper.put("highway", R.drawable.coi_highway);
		pictogramMapper.put("leavel", R.drawable.coi_leavel);
		pictogramMapper.put("leaver", R.drawable.coi_leaver);
		pictogramMapper.put("reacheddestination", R.drawable.coi_reacheddestination);
		pictogramMapper.put("roundabout_dg0", R.drawable.coi_roundabout_dg0);
		pictogramMapper.put("roundabout_dg45", R.drawable.coi_roundabout_dg45);
		pictogramMapper.put("roundabout_dg90", R.drawable.coi_roundabout_dg90);
		pictogramMapper.put("roundabout_dg135", R.drawable.coi_roundabout_dg135);
		pictogramMapper.put("roundabout_dg180", R.drawable.coi_roundabout_dg180);
		pictogramMapper.put("roundabout_dg225", R.drawable.coi_roundabout_dg225);
		pictogramMapper.put("roundabout_dg270", R.drawable.coi_roundabout_dg270);
		pictogramMapper.put("roundabout_dg315", R.drawable.coi_roundabout_dg315);
		pictogramMapper.put("roundabout_dg0_clockwise", R.drawable.coi_roundabout_dg0_clockwise);
		pictogramMapper.put("roundabout_dg45_clockwise", R.drawable.coi_roundabout_dg45_clockwise);
		pictogramMapper.put("roundabout_dg90_clockwise", R.drawable.coi_roundabout_dg90_clockwise);
		pictogramMapper.put("roundabout_dg135_clockwise", R.drawable.coi_roundabout_dg135_clockwise);
		pictogramMapper.put("roundabout_dg180_clockwise", R.drawable.coi_roundabout_dg180_clockwise);
		pictogramMapper.put("roundabout_dg225_clockwise", R.drawable.coi_roundabout_dg225_clockwise);
		pictogramMapper.put("roundabout_dg270_clockwise", R.drawable.coi_roundabout_dg270_clockwise);
		pictogramMapper.put("roundabout_dg315_clockwise", R.drawable.coi_roundabout_dg315_clockwise);
		pictogramMapper.put("stayl", R.drawable.coi_stayl);
		pictogramMapper.put("stayr", R.drawable.coi_stayr);
		pictogramMapper.put("straight" , R.drawable.coi_straight);
		pictogramMapper.put("taketheferry", R.drawable.coi_taketheferry);
		pictogramMapper.put("turnl", R.drawable.coi_turnl);
		pictogramMapper.put("turnlsharp", R.drawable.coi_turnlsharp);
		pictogramMapper.put("turnlsoft", R.drawable.coi_turnlsoft);
		pictogramMapper.put("turnr", R.drawable.coi_turnr);
		pictogramMapper.put("turnrsharp", R.drawable.coi_turnrsharp);
		pictogramMapper.put("turnrsoft", R.drawable.coi_turnrsoft);
		pictogramMapper.put("uturn", R.drawable.coi_uturn);
		pictogramMapper.put("offroad", R.drawable.coi_offroad);

		pictogramMapperAlt = new HashMap<String, Integer>();
		// alternative icons
		pictogramMapperAlt.put("highway", R.drawable.coi_highway_alt);
		pictogramMapperAlt.put("leavel", R.drawable.coi_leavel_alt);
		pictogramMapperAlt.put("leaver", R.drawable.coi_leaver_alt);
		pictogramMapperAlt.put("reacheddestination", R.drawable.coi_reacheddestination_alt);
		pictogramMapperAlt.put("roundabout_dg0", R.drawable.coi_roundabout_dg0_alt);
		pictogramMapperAlt.put("roundabout_dg45", R.drawable.coi_roundabout_dg45_alt);
		pictogramMapperAlt.put("roundabout_dg90", R.drawable.coi_roundabout_dg90_alt);
		pictogramMapperAlt.put("roundabout_dg135", R.drawable.coi_roundabout_dg135_alt);
		pictogramMapperAlt.put("roundabout_dg180", R.drawable.coi_roundabout_dg180_alt);
		pictogramMapperAlt.put("roundabout_dg225", R.drawable.coi_roundabout_dg225_alt);
		pictogramMapperAlt.put("roundabout_dg270", R.drawable.coi_roundabout_dg270_alt);
		pictogramMapperAlt.put("roundabout_dg315", R.drawable.coi_roundabout_dg315_alt);
		pictogramMapperAlt.put("roundabout_dg0_clockwise", R.drawable.coi_roundabout_dg0_clockwise_alt);
		pictogramMapperAlt.put("roundabout_dg45_clockwise", R.drawable.coi_roundabout_dg45_clockwise_alt);
		pictogramMapperAlt.put("roundabout_dg90_clockwise", R.drawable.coi_roundabout_dg90_clockwise_alt);
		pictogramMapperAlt.put("roundabout_dg135_clockwise", R.drawable.coi_roundabout_dg135_clockwise_alt);
		pictogramMapperAlt.put("roundabout_dg180_clockwise", R.drawable.coi_roundabout_dg180_clockwise_alt);
		pictogramMapperAlt.put("roundabout_dg225_clockwise", R.drawable.coi_roundabout_dg225_clockwise_alt);
		pictogramMapperAlt.put("roundabout_dg270_clockwise", R.drawable.coi_roundabout_dg270_clockwise_alt);
		pictogramMapperAlt.put("roundabout_dg315_clockwise", R.drawable.coi_roundabout_dg315_clockwise_alt);
		pictogramMapperAlt.put("stayl", R.drawable.coi_stayl_alt);
		pictogramMapperAlt.put("stayr", R.drawable.coi_stayr_alt);
		pictogramMapperAlt.put("straight" , R.drawable.coi_straight_alt);
		pictogramMapperAlt.put("taketheferry", R.drawable.coi_taketheferry_alt);
		pictogramMapperAlt.put("turnl", R.drawable.coi_turnl_alt);
		pictogramMapperAlt.put("turnlsharp", R.drawable.coi_turnlsharp_alt);
		pictogramMapperAlt.put("turnlsoft", R.drawable.coi_turnlsoft_alt);
		pictogramMapperAlt.put("turnr", R.drawable.coi_turnr_alt);
		pictogramMapperAlt.put("turnrsharp", R.drawable.coi_turnrsharp_alt);
		pictogramMapperAlt.put("turnrsoft", R.drawable.coi_turnrsoft_alt);
		pictogramMapperAlt.put("uturn", R.drawable.coi_uturn_alt);
		pictogramMapperAlt.put("offroad", R.drawable.coi_offroad_alt);
	}
	
	/**
	 * Returns the corresponding pictogram resource id for the given 
	 * icon name (from the .coi asset file), taken from the default or
	 * the alternative pictogram mapper.
	 * 
	 * @param picto		the name for which the resource id shall be returned
	 * @param alternativ	true to use the alternative icons
	 * @return	id of the desired pictogram or -1 if the name is unknown
	 */
	public int getPictogramResource(String picto, boolean alternativ) {
		// Map lookups return null for unknown names, which is mapped to -1 below; a null picto
		// also yields -1.
		Integer resId = -1;
		if( alternativ ) {
			resId = pictogramMapperAlt.get(picto);
		} else {
			resId = pictogramMapper.get(picto);
		}
		
		return resId == null ? -1 : resId.intValue();
	}
	
	/**
	 * this method should be called as soon as the GLSurface has been created
	 */
	public void afterGLSurfaceCreated() {};
	
	/**
	 * Shows a non-cancelable dialog with the navigation advice text.
	 * 
	 * @param activity	the currently shown activity
	 */
	public void showNavigationAdvice(Activity activity) {
		// Text is taken from the localized asset for the current default language.
		CharSequence message = FileUtil.getAssetText(activity, "navigationadvice", Locale.getDefault().getLanguage());
		
		// show AlertDialog with text
		AlertDialogBuilderFactory.createAlertDialog(activity)
		    .setMessage(message)
		    .setTitle(R.string.navigationadvice_title)
		    .setCancelable(false)
		    .setNeutralButton(R.string.ok,
		            new DialogInterface.OnClickListener() {
		                // Empty handler; with setCancelable(false) this button is the only way to
		                // close the dialog.
		                @Override
		                public void onClick(DialogInterface dialog, int id) {
		                	// the dialog is dismissed by the button itself
		                }
		            }).show();
	}
	
	/**
	 * Returns the Uri of the image that should be used as splash screen application logo 
	 * or null if default resource image is used
	 * @return
	 */
	public Uri getSplashScreenUri() {
		return null;
	}
	
	/**
	 * Returns the drawable of the logo shown inside the app icon bar in the activities
	 * @return
	 */
	public Drawable getLogoDrawable() {
		return null;
	}
	
	/**
	 * Returns the Logo of the calling app which will be drawn in SplashScreenActivity and MapActivity
	 * @return Logo of Calling APP - by default null i.e. not activated
	 */
	public Drawable getCallingAppLogo() {
		return null;
	}
	
	/**
	 * Returns the Background Drawable of the calling app which will be drawn in SplashScreenActivity
	 * @return Background Drawable of Calling APP - by default null i.e. not activated
	 */
	public Drawable getCallingAppLogoBackground() {
		return null;
	}
	
	/**
	 * Returns the start screen timeout time
	 * @return
	 */
	public int getSplashScreenTimeout() {
		return splashScreenTimeout;
	}
	
	/**
	 * performs the action on start-screen click (default's to shown start-screen event)
	 * @param activity - the activity that displays the start screen, may be used to show popup dialogs (AlertDialogs etc.)
	 * @param listener - the listener expects the onStartScreenShown callback to continue with the application startup
	 */
	public void onSplashScreenClick(Activity activity, StartScreenShownListener listener) {
		// default's to shown start-screen event
		listener.onStartScreenShown();
	}
	
	/**
	 * set and adapt PreferenceScreen entries to the ResourceManager
	 * @param ps the PreferenceScreen
	 * @param activityContext the activity showing the preferences
	 * @param settingsFragment true if the settings are shown in a fragment
	 */
	public void setPreference(final PreferenceScreen ps, final Activity activityContext, boolean settingsFragment) {
	}
	
    /**
     * Returns a resource id specified by resName
     * @param packageName
     * @param resType
     * @param resName
     * @return the resource id, 0 if the resource type is unknown or -1 on error
     */
    @SuppressWarnings("rawtypes")
    public static int getResourceIdByName(String packageName, String resType, String resName) {
    	try {
            Class rName = Class.forName(packageName + ".R");
            Class[] classes = rName.getClasses();
            Class desireClass = null;
            for(int i = 0; i < classes.length; i++){
                // Nested R classes are named like "pkg.R$drawable"; the part after '$' is compared
                // with resType.
                if (classes[i].getName().split("\\$")[1].equals(resType)) {
                    desireClass = classes[i];
                    break;
                }
            }

            if(desireClass != null){
                // Returns 0 when no nested class matches resType; a missing field, a missing R
                // class or any other exception falls through to -1.
                return desireClass.getField(resName).getInt(desireClass);
            }
            return 0;
    	} catch (Exception e) {
    	}
    	
    	return -1;
    }
    
    /**
     * Returns a string resource specified by name
     * 
     * @param resName
     * @return
     */
    public String getResourceStringByName(String resType, String resName) {
        String pn = appContext.getPackageName();
        int resId = getResourceIdByName(pn, resType, resName);
        
        String value = null;
        // Only -1 is checked here, so an unknown resType returns 0 and getString(0) throws.
        if(resId != -1) {
            value = appContext.getString(resId);
        }
        
        return value;
    }
    
    /**
     * Sets the current Image Uri for the Splash Screen 
     * @param imageUri
     */
    public void setSplashScreenUri(Uri imageUri) {
    }
    
    /**
     * Called after the API has been initialized
     */
    public void doAfterApiInit() {
    }
    
    /**
     * Returns the kind of data that should be configured by the user in settings
     */
    public List<Integer> getNavigationDataFields() {
        return null;
    }
    
    /**
     * Returns the kind of default data that should be used for the given data field
     * 
     * @param dataFieldResId    the index of the data field
     * @return  the kind of data to be used or null if no data should be shown in the data field
     */
    public NavigationDataType getNavigationDataDefault(int dataFieldResId) {
        return null;
    }
    
    /**
     * Returns the imprint text from the localized asset.
     * 
     * @return  the imprint text
     */
    public String getImprintText() {
        // The imprint asset is looked up for the current default language.
        CharSequence message = FileUtil.getAssetText(appContext, "imprint", Locale.getDefault().getLanguage());
        String imprint = message.toString();
        
        // replace the %YEAR% value in case it is used in the localized texts
        imprint = imprint.replace("%YEAR%", Integer.toString(Calendar.getInstance().get(Calendar.YEAR)));
        return imprint;
    }
    
    /**
     * Returns true if a custom and custom styled AlertDialog 
     * shall be shown for confirmAlertDialog calls; returns false 
     * for a default AlertDialog; the default behavior / implementation
     * returns true.
     * 
     * @return  true to show the custom AlertDialog, false for the 
     *          default AlertDialog (depending on the AppVersion)
     */
    public boolean useCustomAlertDialog() {
        return true;
    }
    
    /**
     * Returns true if the scale up animation shall be done in the main menu
     * after returning from another activity; returns true by default.
     * 
     * @return  true for executing the scale up animation in the menu view
     */
    public boolean doMenuScaleUpAnimation() {
        return true;
    }
    
    /**
     * Returns true if the main menu should use a specific number of columns
     * and rows (independent of the device orientation). Returns true by default.
     * 
     * @return  true for using one grid layout for both orientations
     */
    public boolean useFixedGridInMenu() {
        return true;
    }
    
    /**
     * Returns true if alternative colors shall be used for highlighting 
     * text, checked states etc. - dependent on the AppVersion 
     * used color schema (e.g. with greenish or reddish color schema)
     * 
     *  @return true if alternative colors are used, false otherwise
     */
    public boolean useAlternativeColors() {
        return true;
    }
    
    /**
     * Returns the name of the bundled data asset.
     * 
     * @return  the name of the bundled data asset.
     */
    public String getResourceDataAsset() {
        return "data.zip";
    }
    
     /**
      * Returns true if the CompanionTrafficActivity has a buttonbar displaying "details" and "close".
      * Otherwise both buttons are added to the menu and the buttonbar is closed.
      * 
      * @return true if the CompanionTrafficActivity has a buttonbar displaying "details" and "close"
      */
    public boolean hasInfoButtonCompTraffic() {
        return false;
    }
    
    /**
     * Returns true if the menu button should be shown in landscape mode in the CompanionTrafficActivity.
     * 
     * @return true if the menu button should be shown in landscape mode in the CompanionTrafficActivity
     */
    public boolean showMenuButtonCompTrafficLandscape() {
        return false;
    }
    
    /**
     * Returns true if the app logo icon shall be shown in the 
     * CompanionTrafficView, otherwise (return value false) it will 
     * not be shown at all.
     * 
     * @return true if the app logo icon shall be shown in the CompanionTrafficView
     */
    public boolean showLogoInCompTraffic() {
        return false;
    }
    
    /**
     * Returns true if the address-hint symbols (house, street, place)
     * shall be shown in the AddressEntryActivity when used for entering
     * the route.
     * 
     * @return true if the address-hint shall be shown in AddressEntryActivity
     */
    public boolean showAddressHintSymbols() {
        return true;
    }

    
    /**
     * Returns true if info dialog for updates related informations should be shown.
     *
     * @return true if info dialog should be shown
     */
    public boolean showUpgradeDialog() {
        return false;
    }

    /**
     * Returns the fixed locale that is used to display all text and string resources in the GUI.
     *
     * @return  a Locale element representing the fixed locale to be used or null if there is no fixed locale set
     */
    public Locale getFixedLocale() {
        return null;
    }
    
    public String getCarIconName() {
    	return null;
    }

	public String getAlternativeCarIconName() {
		return null;
	}

	public double getVehicleIconSizeCm() {
    	return -1.0;
	}
    
	/**
	 * listens for legal-text preference click events and displays an AlertDialog with the legal-text information
	 */
	protected class LegalTextPreferenceClickListener implements Preference.OnPreferenceClickListener {
		/**
		 * The Activity that hosts the preferences; it is used both to read the asset and to build
		 * the dialog.
		 */
		private Activity activity = null;
		
		LegalTextPreferenceClickListener(Activity act) {
			activity = act;
		}
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Uses the current default locale to pick the localized asset text.
			Locale loc = Locale.getDefault();
			String key = preference.getKey();
			// The preference key doubles as the asset name, so every preference using this
			// listener needs a matching asset.
			// the imprint with its %YEAR% filled in
			CharSequence message = key.equals("imprint") ? getImprintText() : FileUtil.getAssetText(activity, key, loc.getLanguage());
			
			//get alert box
			AlertDialog.Builder alertbox = AlertDialogBuilderFactory.createAlertDialog(activity);
			//show title
			alertbox.setTitle(preference.getTitle());
			//show message
			alertbox.setMessage(message);
			//show alert box
			alertbox.show();
			
		    // Returning true marks the click as handled.
		    return true;
		}
	};
	
	/**
	 * listener to be implemented by the MainActivity to get notified when the initial start-screen is shown to the user to continue with the application startup depending on if further popups must be shown {@link #showNavigationAdvice(Activity)}
	 * Within this method we can show some important start-up popups BEFORE the menu activity starts
	 *
	 */
	public interface StartScreenShownListener {
		
		/**
		 * onStartScreenShown is called when the start-screen is shown and the user clicks on it and allows the application to continue with the startup
		 */
		public void onStartScreenShown();
	}
}
