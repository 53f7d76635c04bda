/*
 * Finds and assigns the four special favourites (home, work and two quick slots) by the tag string
 * stored on each favourite waypoint. Every lookup reads the engine's favourite list again and
 * returns the first match. Assigning a tag first clears it on every stored favourite that holds
 * it, writing each change back at the same index, and then tags the given waypoint.
 */
package de.velravik.maptrip.apihelper;

import de.velravik.android.maptripapi.Favorite;
import de.velravik.android.maptripapi.Waypoint;

import java.util.List;

/**
 * The special favourites Home, Work and the two quick slots, marked by the favourite tag of the
 * waypoint; each tag is held by at most one stored favourite.
 */
public class FavoriteHelper
{
	private static final String HOME = "HOME";
	private static final String WORK = "WORK";
	private static final String QUICK1 = "QUICK1";
	private static final String QUICK2 = "QUICK2";

	public static Waypoint getHome()
	{
		return getFavorite(HOME);
	}

	public static Waypoint getWork()
	{
		return getFavorite(WORK);
	}

	public static Waypoint getQuick1()
	{
		return getFavorite(QUICK1);
	}

	public static Waypoint getQuick2()
	{
		return getFavorite(QUICK2);
	}

	public static boolean hasHome()
	{
		return getHome() != null;
	}

	public static boolean hasWork()
	{
		return getWork() != null;
	}

	public static boolean hasQuick1()
	{
		return getQuick1() != null;
	}

	public static boolean hasQuick2()
	{
		return getQuick2() != null;
	}

	public static boolean isHome(Waypoint wpt)
	{
		return HOME.equals(wpt.getFavoriteTag());
	}

	public static boolean isWork(Waypoint wpt)
	{
		return WORK.equals(wpt.getFavoriteTag());
	}

	public static boolean isQuick1(Waypoint wpt)
	{
		return QUICK1.equals(wpt.getFavoriteTag());
	}

	public static boolean isQuick2(Waypoint wpt)
	{
		return QUICK2.equals(wpt.getFavoriteTag());
	}

	/**
	 * Marks the waypoint as Home; a stored favourite that was Home becomes a normal one.
	 */
	public static void setHome(Waypoint wpt)
	{
		setTag(wpt, HOME);
	}

	public static void setWork(Waypoint wpt)
	{
		setTag(wpt, WORK);
	}

	public static void setQuick1(Waypoint wpt)
	{
		setTag(wpt, QUICK1);
	}

	public static void setQuick2(Waypoint wpt)
	{
		setTag(wpt, QUICK2);
	}

	/**
	 * setTag clears a tag from other favourites with the same value.
	 */
	public static void setNormal(Waypoint wpt)
	{
		wpt.setFavoriteTag("");
	}

	private static Waypoint getFavorite(String tag)
	{
		// Returns the first favourite with the tag. The call is made on the constant, so a
		// waypoint with a null tag never matches.
		for (Waypoint wpt : IteratorHelper.getList(Favorite.getFavoriteIterator()))
		{
			if (tag.equals(wpt.getFavoriteTag()))
				return wpt;
		}
		return null;
	}

	private static void setTag(Waypoint wpt, String tag)
	{
		List<Waypoint> favorites = IteratorHelper.getList(Favorite.getFavoriteIterator());
		// Clears the tag on every holder, so duplicates are reset too. i is the position in the
		// engine's list and is used to write the changed favourite back.
		for (int i = 0; i < favorites.size(); i++)
		{
			Waypoint fav = favorites.get(i);
			if (tag.equals(fav.getFavoriteTag()))
			{
				fav.setFavoriteTag("");
				Favorite.replaceFavoriteAt(fav, i);
			}
		}
		// Unlike the favourites cleared above, the given waypoint is only tagged here and not
		// written to the favourite store.
		wpt.setFavoriteTag(tag);
	}
}
