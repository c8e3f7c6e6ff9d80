// Stand-in for VK SDK 1.x VKResponse: the API answer, {"response": ...}.
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {

	public JSONObject json;

	public VKResponse(JSONObject json) {
		this.json = json;
	}
}
