// Stand-in for Google Analytics' HitBuilders: only the EventBuilder, building a map with keys "category", "action", "label".
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public final class HitBuilders {

	private HitBuilders() {
	}

	public static class EventBuilder {
		private final Map<String, String> fields = new LinkedHashMap<String, String>();

		public EventBuilder() {
		}

		public EventBuilder setCategory(String category) {
			fields.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			fields.put("action", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			fields.put("label", label);
			return this;
		}

		public Map<String, String> build() {
			return new LinkedHashMap<String, String>(fields);
		}
	}
}
