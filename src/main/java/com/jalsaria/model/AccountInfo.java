package com.jalsaria.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The rights of the logged-in user, read from the recorder's account config:
 * {"Account":[{"Username":..,"Device":1,"PTZ":1,"Playback":1,"Covert":[0,1,..]},..]}.
 */
public class AccountInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean device;
	private boolean ptz;
	private boolean playback;
	/**
	 * Starts empty, so GetCovert is false for every channel until a config is parsed.
	 */
	private boolean[] covert = new boolean[0];

	/**
	 * Reads the entry of the bookmark's user; throws JSONException when the config has no such
	 * user or cannot be read.
	 */
	public void parsingAccountJson(JSONObject json, BookmarkData bookmark) throws JSONException {
		JSONArray accounts = json.getJSONArray("Account");
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject account = accounts.getJSONObject(i);
			// Only the first entry whose name matches exactly is used, and case counts. A null
			// bookmark username never matches.
			if (!account.getString("Username").equals(bookmark.getUsername()))
				continue;
			// A JSONException from here on leaves the fields read before it already changed.
			device = account.getInt("Device") != 0;
			ptz = account.getInt("PTZ") != 0;
			playback = account.getInt("Playback") != 0;
			JSONArray chs = account.getJSONArray("Covert");
			covert = new boolean[chs.length()];
			for (int ch = 0; ch < chs.length(); ch++)
				covert[ch] = chs.getInt(ch) != 0;
			return;
		}
		throw new JSONException("no account " + bookmark.getUsername());
	}

	public boolean GetDevice() { return device; }

	public boolean GetPTZ() { return ptz; }

	public boolean GetPlayback() { return playback; }

	/**
	 * True when channel ch (counted from 0) is hidden from this user.
	 */
	public boolean GetCovert(int ch) {
		// A channel outside the list counts as not hidden. For example, Covert [0,1] hides channel
		// 1, and channel 5 is shown.
		return ch >= 0 && ch < covert.length && covert[ch];
	}

	public boolean Equal(AccountInfo a, AccountInfo b) {
		return a.device == b.device && a.ptz == b.ptz && a.playback == b.playback
				&& Arrays.equals(a.covert, b.covert);
	}
}
