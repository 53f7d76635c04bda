// Stand-in for the info message server (setting server_infomessage), which can't be had.
package de.velravik.servers;

import java.util.ArrayList;
import java.util.List;

/**
 * The info message server: operators publish messages (a version naming the message, the lowest
 * app version it is meant for and its text); each request gets the newest one as XML.
 */
public class InfoMessageServer extends LocalServer {

	private final List<String[]> messages = new ArrayList<String[]>();

	/** Publishes a message; the newest one is served. */
	public synchronized void publish(String version, String minAppVersion, String text) {
		messages.add(new String[] { version, minAppVersion, text });
	}

	@Override
	protected synchronized Response serve(Request request) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<info>");
		if (!messages.isEmpty()) {
			String[] newest = messages.get(messages.size() - 1);
			xml.append("<version>").append(esc(newest[0])).append("</version><minappversion>").append(esc(newest[1]))
					.append("</minappversion><message>").append(esc(newest[2])).append("</message>");
		}
		return xml(xml.append("</info>").toString());
	}
}
