// Stand-in for VK SDK 1.x VKAccessToken: the session of a signed-in VK user, known by its user id.
package com.vk.sdk;

public class VKAccessToken {

	public String userId;

	VKAccessToken(String userId) {
		this.userId = userId;
	}
}
