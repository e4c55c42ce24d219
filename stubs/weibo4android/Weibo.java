// Stand-in for the Sina Weibo client's Weibo. Sina's API can't be had here: signed calls write
// their request to the log.
package weibo4android;

import android.util.Log;

import java.io.File;

import weibo4android.http.RequestToken;

public class Weibo {

	public static final String CONSUMER_KEY = "stand-in-consumer-key";
	public static final String CONSUMER_SECRET = "stand-in-consumer-secret";
	private static final String TAG = "Weibo";

	private String token;

	/**
	 * Unlike the real client, which asks Sina's server for the token, this stub only checks that
	 * the consumer properties are set and builds it locally.
	 */
	public RequestToken getOAuthRequestToken(String callbackURL) throws WeiboException {
		if (System.getProperty("weibo4j.oauth.consumerKey") == null
				|| System.getProperty("weibo4j.oauth.consumerSecret") == null)
			throw new WeiboException("no consumer key and secret");
		return new RequestToken(callbackURL);
	}

	public void setToken(String token, String tokenSecret) {
		this.token = token;
	}

	private void signed() throws WeiboException {
		if (token == null || token.length() == 0)
			throw new WeiboException("not signed in");
	}

	public void createFriendship(String name) throws WeiboException {
		signed();
		Log.i(TAG, "follow " + name);
	}

	public void uploadStatus(String status, File file) throws WeiboException {
		signed();
		if (!file.canRead())
			throw new WeiboException("cannot read " + file);
		Log.i(TAG, "status \"" + status + "\" with " + file.getName() + ", " + file.length() + " bytes");
	}
}
