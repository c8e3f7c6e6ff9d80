// Stand-in for Google Analytics' GoogleAnalytics: sends nothing out, keeps every hit in memory for tests to read.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class GoogleAnalytics {

	/** One instance per application context: a new application (e.g. a new test) gets a new one. */
	private static GoogleAnalytics instance;
	private static Context instanceContext;

	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (app == null) {
			app = context;
		}
		if (instance == null || instanceContext != app) {
			instance = new GoogleAnalytics();
			instanceContext = app;
		}
		return instance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(this, trackingId);
	}

	/** Every hit sent so far, oldest first: keys "category", "action", "label", "screenName". */
	public synchronized List<Map<String, String>> getHits() {
		return Collections.unmodifiableList(new ArrayList<Map<String, String>>(hits));
	}

	synchronized void record(Map<String, String> hit) {
		hits.add(hit);
	}
}
