/*
 * Has no setters, so every field keeps the value set at construction. The no-argument constructor
 * leaves all six fields as "", so its getters never return null. The full constructor stores what
 * it is given; XMLParser passes "" for any child element a line lacks.
 */
package com.brinoro.nyccommuteservicestatus;

/*
 * One line of the MTA status feed: its type (the feed group it stands in), name, status, message
 * text and the date and time of that message. A blank entry holds empty strings.
 * */

public class LineEntry {

	private String type = "";
	private String lineName = "";
	private String lineStatus = "";
	private String lineText = "";
	private String lineDate = "";
	private String lineTime = "";

	public LineEntry() {
	}

	public LineEntry(String type, String lineName, String lineStatus,
			String lineText, String lineDate, String lineTime) {
		this.type = type;
		this.lineName = lineName;
		this.lineStatus = lineStatus;
		this.lineText = lineText;
		this.lineDate = lineDate;
		this.lineTime = lineTime;
	}

	public String getType() {
		return type;
	}

	public String getLineName() {
		return lineName;
	}

	public String getLineStatus() {
		return lineStatus;
	}

	public String getLineText() {
		return lineText;
	}

	public String getLineDate() {
		return lineDate;
	}

	public String getLineTime() {
		return lineTime;
	}
}
