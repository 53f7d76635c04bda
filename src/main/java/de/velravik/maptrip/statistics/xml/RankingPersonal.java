/*
 * Collects the personal ranking entries found in a server reply, with addRanking wrapping each one
 * in a RankingPersonalItem.
 */
package de.velravik.maptrip.statistics.xml;

import java.util.ArrayList;

public class RankingPersonal
{
	public ArrayList<RankingPersonalItem> items = new ArrayList<RankingPersonalItem>();
	
	public void addRanking(String boardId, double value, String position)
	{
		items.add(new RankingPersonalItem(boardId, value, position));
	}
}
