package de.velravik.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkGetter
{
	/**
	 * Needs exactly one whitespace between "img" and "src", and src as the first attribute. Tags
	 * written any other way are not found.
	 */
	private Pattern	htmltag	= Pattern.compile("<img\\ssrc=\"[^\"]+\"");
	private Pattern	link	= Pattern.compile("src=\"[^\"]+\"");

	public List<String> getLinks(String text)
	{
		List<String> links = new ArrayList<String>();
		try
		{
			// With the following html text = <img src="foobar"><a
			// href="foobar2">foobar2</a>

			String tempString = text.replace("&lt;", "<");
			tempString = tempString.replace("&gt;", ">");

			// 1st step, get all img tags : <img src="foobar">
			Matcher tagmatch = htmltag.matcher(tempString);
			while (tagmatch.find())
			{
				String res = tagmatch.group(); // Eg. <img src="foobar">
				// 2nd step, get all src attribute in the img tag src="foobar"
				Matcher matcher = this.link.matcher(res);
				
				// Cannot fail to find, since every tag match already contains src="...".
				matcher.find();
				String link = matcher.group(); // Eg. src="foobar"
				// 3rd step, get only the url foobar
				link = link.replaceFirst("src=\"", "");
				// Removes the closing quote; the URL itself cannot contain a quote, because of the
				// [^"] class.
				link = link.replaceFirst("\"", "");

				links.add(link);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return links;
	}
}
