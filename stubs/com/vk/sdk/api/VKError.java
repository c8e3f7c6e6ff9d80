// Stand-in for VK SDK 1.x VKError: an API or sign-in error, carrying its message.
package com.vk.sdk.api;

public class VKError {

	public String errorMessage;

	public VKError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return "VKError: " + errorMessage;
	}
}
