package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

/**
 * Stand-in for the Facebook SDK's LoginButton, which is not served here. It shows no sign-in
 * page: a click reports the active session, if one was opened, to the status callback.
 */
public class LoginButton extends Button implements View.OnClickListener {

	private Session.StatusCallback callback;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Facebook");
		setOnClickListener(this);
	}

	public void setSessionStatusCallback(Session.StatusCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onClick(View view) {
		Session session = Session.getActiveSession();
		if (session != null && callback != null) {
			callback.call(session, session.getState(), null);
		}
	}
}
