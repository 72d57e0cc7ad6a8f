/*
 * Stand-in for Google Analytics' HitBuilders (see GoogleAnalytics): each builder collects the
 * fields of one hit into a map.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	static class HitBuilder {
		final Map<String, String> fields = new HashMap<String, String>();

		/**
		 * Plain keys such as "type" and "category" here; the library's builders use
		 * measurement-protocol keys such as "&t" and "&ec".
		 */
		HitBuilder(String type) {
			fields.put("type", type);
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(fields);
		}
	}

	public static class AppViewBuilder extends HitBuilder {
		public AppViewBuilder() {
			super("screenview");
		}
	}

	public static class EventBuilder extends HitBuilder {
		public EventBuilder() {
			super("event");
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
	}

	public static class ExceptionBuilder extends HitBuilder {
		public ExceptionBuilder() {
			super("exception");
		}

		public ExceptionBuilder setDescription(String description) {
			fields.put("description", description);
			return this;
		}
	}
}
