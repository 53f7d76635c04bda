/*
 * One row of a ranking board: the place number and name as text, a numeric value and a decoded
 * avatar URL.
 */
package de.velravik.maptrip.statistics.xml;

public class RankingPosition
{
	public String	number;
	public String	name;
	public double	value;
	public String	httpAvatar;
}
