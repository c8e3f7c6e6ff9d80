// Stand-in for VK's API server (api.vk.com): a small in-memory server with static state. What a run or a
// test puts in (users, friendships, the device's account) is what comes back; messages and wall posts
// sent through VKRequest are kept here for tests to read.
package com.vk.sdk.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VKApiServer {

	/** user id -> {first name, last name} */
	private static final Map<Long, String[]> users = new HashMap<Long, String[]>();
	/** user id -> friends, in the order the friendships were added */
	private static final Map<Long, Set<Long>> friends = new HashMap<Long, Set<Long>>();
	/** addressee id -> messages received */
	private static final Map<Long, List<JSONObject>> messages = new HashMap<Long, List<JSONObject>>();
	/** owner id -> posts on that wall */
	private static final Map<Long, List<JSONObject>> walls = new HashMap<Long, List<JSONObject>>();
	/** group id -> member ids */
	private static final Map<Long, Set<Long>> groupMembers = new HashMap<Long, Set<Long>>();
	/** The account signed in on this device by the sign-in screen; null: sign-in is refused. */
	private static Long deviceUser;
	private static long lastMessageId;

	private VKApiServer() {
	}

	public static synchronized void reset() {
		users.clear();
		friends.clear();
		messages.clear();
		walls.clear();
		groupMembers.clear();
		deviceUser = null;
		lastMessageId = 0;
	}

	public static synchronized void addUser(long id, String firstName, String lastName) {
		if (id <= 0) {
			throw new IllegalArgumentException("VK user ids are positive: " + id);
		}
		users.put(id, new String[] { firstName, lastName });
	}

	/** Makes a and b friends of each other. */
	public static synchronized void addFriends(long a, long b) {
		if (!users.containsKey(a) || !users.containsKey(b) || a == b) {
			throw new IllegalArgumentException("Friends must be two added users: " + a + ", " + b);
		}
		friendsOf(a).add(b);
		friendsOf(b).add(a);
	}

	/** The account the sign-in screen signs in; it must be an added user. */
	public static synchronized void setDeviceUser(long id) {
		if (!users.containsKey(id)) {
			throw new IllegalArgumentException("Unknown VK user: " + id);
		}
		deviceUser = id;
	}

	public static synchronized Long getDeviceUser() {
		return deviceUser;
	}

	/** Messages sent to userId, oldest first: each with from_id, user_id, message. */
	public static synchronized List<JSONObject> messagesTo(long userId) {
		List<JSONObject> list = messages.get(userId);
		return (list == null) ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(list);
	}

	/** Posts on ownerId's wall, oldest first: each with owner_id, from_id, message, and attachments, publish_date when given. */
	public static synchronized List<JSONObject> wallOf(long ownerId) {
		List<JSONObject> list = walls.get(ownerId);
		return (list == null) ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(list);
	}

	/**
	 * Runs an API method as the user callerUserId and returns {"response": ...}. Problems (unknown
	 * method, not signed in, bad parameters) throw IllegalArgumentException with VK's error message.
	 */
	static synchronized JSONObject call(String callerUserId, String method, Map<String, Object> params) throws JSONException {
		if (!"friends.get".equals(method) && !"messages.send".equals(method) && !"wall.post".equals(method)
				&& !"groups.isMember".equals(method) && !"groups.join".equals(method)) {
			throw new IllegalArgumentException("Unknown method passed");
		}
		if (callerUserId == null) {
			throw new IllegalArgumentException("User authorization failed: no access_token passed.");
		}
		long caller;
		try {
			caller = Long.parseLong(callerUserId.trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("User authorization failed: invalid session.");
		}
		if (!users.containsKey(caller)) {
			throw new IllegalArgumentException("User authorization failed: invalid session.");
		}

		Object response;
		if ("friends.get".equals(method)) {
			response = friendsGet(caller);
		} else if ("messages.send".equals(method)) {
			response = messagesSend(caller, params);
		} else if ("wall.post".equals(method)) {
			response = wallPost(caller, params);
		} else if ("groups.isMember".equals(method)) {
			long groupId = idParam(params, "group_id");
			long userId = idParam(params, "user_id");
			Set<Long> members = groupMembers.get(groupId);
			response = (members != null && members.contains(userId)) ? 1 : 0;
		} else {
			long groupId = idParam(params, "group_id");
			Set<Long> members = groupMembers.get(groupId);
			if (members == null) {
				members = new LinkedHashSet<Long>();
				groupMembers.put(groupId, members);
			}
			members.add(caller);
			response = 1;
		}
		return new JSONObject().put("response", response);
	}

	private static JSONObject friendsGet(long caller) throws JSONException {
		JSONArray items = new JSONArray();
		for (Long id : friendsOf(caller)) {
			String[] name = users.get(id);
			items.put(new JSONObject().put("id", id.longValue()).put("first_name", name[0]).put("last_name", name[1]));
		}
		return new JSONObject().put("count", items.length()).put("items", items);
	}

	private static long messagesSend(long caller, Map<String, Object> params) throws JSONException {
		long userId = idParam(params, "user_id");
		if (!users.containsKey(userId)) {
			throw new IllegalArgumentException("Invalid user id");
		}
		String message = textParam(params, "message");
		if (message == null || message.length() == 0) {
			throw new IllegalArgumentException("One of the parameters specified was missing or invalid: message is undefined");
		}
		long id = ++lastMessageId;
		JSONObject stored = new JSONObject().put("id", id).put("from_id", caller).put("user_id", userId).put("message", message);
		listOf(messages, userId).add(stored);
		return id;
	}

	private static JSONObject wallPost(long caller, Map<String, Object> params) throws JSONException {
		long ownerId = params.get("owner_id") == null ? caller : idParam(params, "owner_id");
		if (ownerId != caller && !friendsOf(caller).contains(ownerId)) {
			throw new IllegalArgumentException("Access to adding post denied: access to the wall is closed");
		}
		String message = textParam(params, "message");
		String attachments = textParam(params, "attachments");
		if ((message == null || message.length() == 0) && (attachments == null || attachments.length() == 0)) {
			throw new IllegalArgumentException("One of the parameters specified was missing or invalid: message or attachments should be present");
		}
		List<JSONObject> wall = listOf(walls, ownerId);
		long postId = wall.size() + 1;
		JSONObject post = new JSONObject().put("id", postId).put("owner_id", ownerId).put("from_id", caller)
				.put("message", message == null ? "" : message);
		if (attachments != null) {
			post.put("attachments", attachments);
		}
		if (params.get("publish_date") != null) {
			post.put("publish_date", idParam(params, "publish_date"));
		}
		wall.add(post);
		return new JSONObject().put("post_id", postId);
	}

	/** An id given as String, Integer or Long. */
	private static long idParam(Map<String, Object> params, String name) {
		Object value = params.get(name);
		if (value == null) {
			throw new IllegalArgumentException("One of the parameters specified was missing or invalid: " + name + " is undefined");
		}
		try {
			return Long.parseLong(String.valueOf(value).trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("One of the parameters specified was missing or invalid: " + name + " not integer");
		}
	}

	private static String textParam(Map<String, Object> params, String name) {
		Object value = params.get(name);
		return (value == null) ? null : String.valueOf(value);
	}

	private static Set<Long> friendsOf(long id) {
		Set<Long> set = friends.get(id);
		if (set == null) {
			set = new LinkedHashSet<Long>();
			friends.put(id, set);
		}
		return set;
	}

	private static List<JSONObject> listOf(Map<Long, List<JSONObject>> map, long id) {
		List<JSONObject> list = map.get(id);
		if (list == null) {
			list = new ArrayList<JSONObject>();
			map.put(id, list);
		}
		return list;
	}
}
