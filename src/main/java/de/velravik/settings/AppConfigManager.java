/*
 * Reads per-app configuration text from files in an appconfig folder under the map root into a map
 * keyed by AppConfig constant. The scan runs once, in the singleton's constructor; reset discards
 * the instance so the next Instance call rescans the folder.
 */
package de.velravik.settings;

import de.velravik.maptrip.enums.AppConfig;
import de.velravik.util.FileUtil;

import java.io.File;
import java.util.HashMap;

public class AppConfigManager {

	private static AppConfigManager instance = null;
	
	private HashMap<AppConfig, String> map;
	
	public static AppConfigManager Instance()
	{
		if (instance == null)
			instance = new AppConfigManager();

		return instance;
	}

	public static void reset()
	{
		instance = null;
	}

	private AppConfigManager()
	{
		String root = SystemManager.searchMaptripRootDir() + "/" + SystemManager.getMaptripDir();
		
		map = new HashMap<AppConfig, String>();
		
		File dir = new File(root + "/appconfig");
		
		if (dir.isDirectory())
		{
			File[] files = dir.listFiles();
			
			if (files != null)
			{
				for (File f : files)
				{
					if (f.isFile())
					{
						for(AppConfig val : AppConfig.values())
						{
							// Every .cfg occurrence is stripped and the rest is compared ignoring
							// case, so NAME.cfg and name.cfg both match the constant whose string
							// form is NAME.
							String filename = f.getName().replace(".cfg", "");
							if(filename.equalsIgnoreCase(val.toString()))
							{
								String content = FileUtil.readFile(f.getAbsolutePath());
								map.put(val, content);
							}
						}
					}
				}
			}
		}
	}
	
	public boolean hasConfig(AppConfig key)
	{
		return map.containsKey(key);
	}
	
	public String getConfig(AppConfig key)
	{
		// Returns null when no file matched the key.
		return map.get(key);
	}
}
