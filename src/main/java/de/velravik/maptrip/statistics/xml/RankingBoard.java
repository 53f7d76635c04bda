/*
 * Holds one ranking board parsed from the server: its id and its positions in the order they were
 * read.
 */
package de.velravik.maptrip.statistics.xml;

import java.util.ArrayList;

public class RankingBoard
{
	public String						id;

	public ArrayList<RankingPosition>	positions	= new ArrayList<RankingPosition>();
}
