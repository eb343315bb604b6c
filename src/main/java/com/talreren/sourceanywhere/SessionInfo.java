package com.talreren.sourceanywhere;

import java.util.Calendar;

/**
 * One check-out of a file (command 21), as the Check Out Status tab shows it: the user in
 * remotePath, the project folder in sessionId, the machine in token and the comment in label.
 */
public class SessionInfo
{
	public String remotePath;
	public String sessionId;
	public String token;
	public Calendar timestamp;
	public int count;
	public String label;
}
