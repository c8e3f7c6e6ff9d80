// Stand-in for VK SDK 1.x VKParameters: request parameters by name.
package com.vk.sdk.api;

import java.util.HashMap;
import java.util.Map;

public class VKParameters extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public VKParameters() {
	}

	public VKParameters(Map<String, ?> from) {
		super(from);
	}

	/** from("key1", value1, "key2", value2, ...) */
	public static VKParameters from(Object... keysAndValues) {
		if (keysAndValues.length % 2 != 0) {
			throw new IllegalArgumentException("VKParameters.from needs key, value pairs");
		}
		VKParameters params = new VKParameters();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
		}
		return params;
	}
}
