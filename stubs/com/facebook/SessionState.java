package com.facebook;

/**
 * Stand-in for the Facebook SDK's SessionState, which is not served here.
 */
public enum SessionState {
	OPENED, CLOSED
}
