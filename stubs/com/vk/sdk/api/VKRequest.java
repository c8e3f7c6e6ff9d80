// Stand-in for VK SDK 1.x VKRequest: a call of a VK API method, answered at once (synchronously) by the
// in-memory VK server stand-in VKApiServer, as the signed-in user.
package com.vk.sdk.api;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;

import org.json.JSONException;
import org.json.JSONObject;

public class VKRequest {

	public enum HttpMethod {
		GET, POST
	}

	private final String methodName;
	private final VKParameters params;
	private final HttpMethod httpMethod;

	public VKRequest(String method, VKParameters parameters) {
		this(method, parameters, HttpMethod.GET);
	}

	public VKRequest(String method, VKParameters parameters, HttpMethod httpMethod) {
		this.methodName = method;
		this.params = (parameters == null) ? new VKParameters() : new VKParameters(parameters);
		this.httpMethod = (httpMethod == null) ? HttpMethod.GET : httpMethod;
	}

	public void addExtraParameter(String key, Object value) {
		params.put(key, value);
	}

	/** Calls onComplete with {"response": ...}, or onError when the server refuses the call. */
	public void executeWithListener(VKRequestListener listener) {
		VKAccessToken token = VKSdk.getAccessToken();
		String callerUserId = (token == null) ? null : token.userId;
		JSONObject json;
		try {
			json = VKApiServer.call(callerUserId, methodName, params);
		} catch (IllegalArgumentException e) {
			if (listener != null) {
				listener.onError(new VKError(e.getMessage()));
			}
			return;
		} catch (JSONException e) {
			if (listener != null) {
				listener.onError(new VKError(e.getMessage()));
			}
			return;
		}
		if (listener != null) {
			listener.onComplete(new VKResponse(json));
		}
	}

	public abstract static class VKRequestListener {

		public void onComplete(VKResponse response) {
		}

		public void onError(VKError error) {
		}

		public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
		}
	}
}
