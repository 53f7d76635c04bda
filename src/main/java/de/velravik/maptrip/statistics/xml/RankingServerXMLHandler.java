/*
 * SAX callbacks that turn a ranking server reply into RankingBoard objects, one RankingPersonal
 * list, a success flag and a result code. startElement builds objects from attributes, characters
 * gathers element text into buf, and endElement reads that text and closes a board. A pos element
 * is appended to the board opened by the most recent board element, so each pos must come after a
 * board.
 */
package de.velravik.maptrip.statistics.xml;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RankingServerXMLHandler extends DefaultHandler
{
	private RankingBoard boardToParse;

	private StringBuilder			buf				= new StringBuilder();

	public boolean					successful		= true;

	public String					resultCode		= null;

	private String					currentValue	= null;

	public ArrayList<RankingBoard>	rankingBoards	= new ArrayList<RankingBoard>();

	public RankingPersonal			rankingPersonal	= new RankingPersonal();

	@Override
	public void startElement(String uri, String name, String qName, Attributes attributes) throws SAXException
	{
		// Text is collected per element, so starting any element throws away text gathered so far.
		buf = new StringBuilder();

		if (name.equals("pos"))
		{
			RankingPosition firstPos = new RankingPosition();
			firstPos.number = attributes.getValue("number");
			firstPos.name = attributes.getValue("name");
			// URLDecoder turns escapes such as "a%20b" into "a b" and also turns '+' into a space.
			firstPos.httpAvatar = attributes.getValue("avatar");	
			try {
				if (firstPos.httpAvatar != null)
					firstPos.httpAvatar = URLDecoder.decode(firstPos.httpAvatar, "UTF-8");
			} catch (UnsupportedEncodingException e) {}
			
			try
			{
				// A missing or non-numeric value attribute ends up in the catch and leaves value
				// at 0.
				firstPos.value = Double.parseDouble(attributes.getValue("value"));
			}
			catch (Exception e)
			{
				firstPos.value = 0;
			}
			
			boardToParse.positions.add(firstPos);
		}
		else if (name.equals("board"))
		{
			String value = attributes.getValue("value");

			double val = 0;
			try
			{
				val = Double.parseDouble(value);
			}
			catch (Exception e)
			{
			}

			String boardId = attributes.getValue("id");
			String position = attributes.getValue("pos");

			boardToParse = new RankingBoard();

			// A board with a value attribute is a personal entry; for example id "b1", value
			// "12.5" and pos "3" become one RankingPersonalItem. Without that attribute, the new
			// board keeps the id. Either way, endElement still adds boardToParse to rankingBoards,
			// so a personal entry adds a board whose id is null.
			if (value != null)
				rankingPersonal.addRanking(boardId, val, position);
			else
				boardToParse.id = boardId;
		}
		else if (name.equals("code"))
			resultCode = attributes.getValue("code");
	}

	@Override
	public void endElement(String namespaceURI, String name, String qName) throws SAXException
	{
		currentValue = buf.toString();
		buf = new StringBuilder();

		// Any result text other than "ok" in any letter case, empty text included, clears
		// successful, and nothing sets it back to true.
		if (name.equals("result"))
			if (currentValue != null && currentValue.equalsIgnoreCase("ok") == false)
				successful = false;
		
		if (name.equals("board"))
		{
			rankingBoards.add(boardToParse);
		}
	}

	@Override
	public void characters(char ch[], int start, int length) throws SAXException
	{
		if (buf != null)
			for (int i = start; i < start + length; i++)
				buf.append(ch[i]);
	}
}
