/*
 * Shows a message with a button at the bottom of an activity's content view. getInstance finds a
 * bar already attached through its container's tag, or makes a fresh, unattached one. init
 * inflates and attaches the bar once, then show fills in the text, wires the button and makes the
 * bar visible. The tag pointing back to the MessageBar is what lets later getInstance calls share
 * one bar per activity.
 */
package com.pelmetra.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelmetra.R;

/**
 * A bar at the bottom of the activity's content that shows a message with a button. One bar is
 * kept per activity; the button hides it and calls the listener.
 */
public class MessageBar {
	private View container;
	private TextView messageView;
	private TextView buttonView;

	public interface OnMessageClickListener {
		public void onMessageClick();
	}

	/**
	 * The bar already shown in the activity, or a new one.
	 */
	public static MessageBar getInstance(Activity a) {
		final View bar = a.findViewById(R.id.mbContainer);
		// A new bar has no views yet, so init must run on it before show.
		return (bar != null) ? (MessageBar) bar.getTag() : new MessageBar();
	}

	/**
	 * Attach the bar to the activity's content. A closable bar also hides when it is tapped.
	 */
	public void init(Activity a, boolean closable) {
		// This guard stops a reused bar from being inflated twice; only the tap-to-close behaviour
		// is reset on each init.
		if (container == null) {
			final ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
			// Inflated with attachToRoot false so the layout params come from content; the view is
			// then added explicitly below.
			container = a.getLayoutInflater().inflate(R.layout.messagebar, content, false);
			container.setTag(this);
			container.setVisibility(View.GONE);
			messageView = (TextView) container.findViewById(R.id.mbMessage);
			buttonView = (TextView) container.findViewById(R.id.mbButton);
			content.addView(container);
		}
		
		container.setOnClickListener(closable ? new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				container.setVisibility(View.GONE);
			}
		} : null);
	}

	public void show(String message, String button, int icon, final OnMessageClickListener listener) {
		messageView.setText(message);
		buttonView.setText(button);
		// Replaces any earlier listener, so only the listener from the latest show runs.
		buttonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				container.setVisibility(View.GONE);
				if (listener != null)
					listener.onMessageClick();
			}
		});
		container.setVisibility(View.VISIBLE);
		// Brought to the front so the bar sits above siblings added after init, such as an
		// overlaid form.
		container.bringToFront();
	}
}
