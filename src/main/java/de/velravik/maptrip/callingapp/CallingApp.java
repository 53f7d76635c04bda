/*
 * Describes one calling app, holding its flags and the URLs of its icon, banner and splash-screen
 * images, and maps those URLs to local files in a resource directory. Each URL is cut to its file
 * name and appended to the directory given to setDrawablePath. That call must therefore come
 * before getImageDrawable, getSplashScreenUri or getBannerUri; until then the path begins with the
 * text "null". Installation is not stored but asked of SystemManager on every call.
 */
package de.velravik.maptrip.callingapp;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import de.velravik.settings.SystemManager;
import de.velravik.util.FileUtil;
import de.velravik.util.Util;

import java.io.File;

public class CallingApp
{
	/**
	 * Picks one of the three image slots; CallingAppVersion also uses the constant's name as the
	 * last part of its settings keys.
	 */
	public enum CallingAppImageType
	{
		ICON,
		BANNER,
		SPLASH_SCREEN,
	};
	
	private boolean		hidden = false;
	private boolean		isCommercial = false;
	private boolean		standAlone = false;
	private String		name;
	protected String	packageName;
	private String		appSignature;
	private boolean		isInstalled;
	
	//image data
	private String		iconUrl;
	private String		bannerUrl;
	private String		splashScreenUrl;
	private String		resPath;
	public void setName (String value) { name = value; }
	public String getName() { return name; }
	
	public void setPackageName (String value) { packageName = value;	}
	public String getPackageName() { return packageName; }
	
	public void setAppSignature (String value) { appSignature = value; }
	public String getAppSignature() { return appSignature; }

	public boolean isCommercial() {	return isCommercial; }
	public void setIsCommercial(boolean isCommercial) {	this.isCommercial = isCommercial; }
	
	/**
	 * Each enum constant writes its own field; a null type makes the switch throw a
	 * NullPointerException.
	 */
	public void setImageUrl (CallingAppImageType imageType, String value) 
	{ 
		switch (imageType)
		{
			case BANNER:
				bannerUrl = value; 
				break;
			case ICON:
				iconUrl = value;
				break;
			case SPLASH_SCREEN:
				splashScreenUrl = value;
				break;
		}
	}
	
	public String getImageUrl (CallingAppImageType imageType)
	{
		String result = null;
		switch (imageType)
		{
			case BANNER:
				result = bannerUrl;
				break;
			case ICON:
				result = iconUrl;
				break;
			case SPLASH_SCREEN:
				result = splashScreenUrl;
				break;
			}
		return result;
	}
	
	/**
	 * Returns null when no URL is set for this type or when the file cannot be decoded. The
	 * display width and height are passed to Util.decodeFile as its size arguments.
	 */
	public Drawable getImageDrawable(CallingAppImageType imageType) 
	{
		BitmapDrawable dr = null;
		String url = getImageUrl(imageType); 
		if (url != null)
		{
			File file = new File (resPath + FileUtil.getFileName(url));
			Bitmap bm = Util.decodeFile(file, 
			    SystemManager.Instance().getDisplayWidth(),
			    SystemManager.Instance().getDisplayHeight());
			if (bm != null)
			    dr = new BitmapDrawable (bm);
		}
		return dr;
	}
	
	public void setStandAlone(boolean val) { standAlone = val; }
	public boolean isStandAlone() {	return standAlone; }
	
	public boolean isHidden() { return hidden; }
	public void setHidden (boolean val) { hidden = val; }
	
	/**
	 * Asks SystemManager on each call, so the answer changes if the app is installed or removed
	 * while this object lives.
	 */
	public boolean isInstalled() { return SystemManager.Instance().isAppInstalled(packageName); }
	
	void setDrawablePath (String path)
	{
		resPath = path;
		if (!resPath.endsWith("/"))
			resPath = resPath + "/";
	}
	
	/**
	 * The file URI is built whether or not the image has been downloaded.
	 */
	public Uri getSplashScreenUri ()
	{
		File path = new File(resPath + FileUtil.getFileName(splashScreenUrl));
		return Uri.fromFile(path);
	}

	public Uri getBannerUri ()
	{
		File path = new File(resPath + FileUtil.getFileName(bannerUrl));
		return Uri.fromFile(path);
	}

}
