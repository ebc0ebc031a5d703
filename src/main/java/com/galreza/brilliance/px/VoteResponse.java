package com.galreza.brilliance.px;

import org.apache.http.StatusLine;

/**
 * The answer to a vote request. Only its HTTP status line is kept: callers turn 400, 403 and 404
 * into messages.
 */
public class VoteResponse {

	private StatusLine statusLine;

	public StatusLine getStatusLine() {
		return statusLine;
	}

	public void setStatusLine(StatusLine statusLine) {
		this.statusLine = statusLine;
	}
}
