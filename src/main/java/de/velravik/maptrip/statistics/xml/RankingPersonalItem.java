/*
 * Value holder for one personal ranking: a board id, a numeric value and a position kept as text.
 */
package de.velravik.maptrip.statistics.xml;

public class RankingPersonalItem
{
	public String boardId;
	public double value;
	public String position;

	public RankingPersonalItem(String boardId, double value, String position)
	{
		this.boardId = boardId;
		this.value = value;
		this.position = position;
	}
}
