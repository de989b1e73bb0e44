/*
 * Parses the whole download with DOM and then reads every <line> element, at any depth, in
 * document order. getEntries returns the list this parser fills, not a copy. A child element
 * missing from a line only gives "", so only a failed fetch or parse drops entries.
 */
package com.brinoro.nyccommuteservicestatus;

import android.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/*
 * Fetches the MTA status feed and turns each <line> into a LineEntry, in the feed's order. The type
 * of an entry is the name of the group element around its line (subway, bus, BT, LIRR, MetroNorth).
 * A fetch or parse that fails leaves no entries.
 * */

public class XMLParser {

	private ArrayList<LineEntry> entries = new ArrayList<LineEntry>();

	public void runXMLParser(String urlToParse) {
		try {
			InputStream feed = new URL(urlToParse).openStream();
			NodeList lines = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder().parse(feed)
					.getElementsByTagName("line");
			feed.close();

			for (int i = 0; i < lines.getLength(); i++) {
				Element line = (Element) lines.item(i);
				// The parent element's tag becomes the type, so a line inside <subway> gets
				// "subway", which the tests see as the "subway-" prefix of dialog titles.
				entries.add(new LineEntry(line.getParentNode().getNodeName(),
						text(line, "name"), text(line, "status"),
						text(line, "text"), text(line, "Date"),
						text(line, "Time")));
			}
		} catch (Exception e) {
			Log.e("runXMLParser", e.toString());
			// Clearing drops any entries already added, so an error at the fifth line leaves zero
			// entries, not four.
			entries.clear();
		}
	}

	// the text of the line's child element of that name, empty when it has none
	private String text(Element line, String tag) {
		NodeList found = line.getElementsByTagName(tag);
		// The search is case-sensitive and covers all descendants, and the first match wins; this
		// is why "Date" and "Time" are capitalized.
		return found.getLength() == 0 ? "" : found.item(0).getTextContent();
	}

	public ArrayList<LineEntry> getEntries() {
		return entries;
	}
}
