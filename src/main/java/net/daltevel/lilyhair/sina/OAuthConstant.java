/*
 * Lazily builds one process-wide instance holding one lazily built Weibo client and the sign-in
 * tokens, so every caller that goes through getInstance works on the same client and the same
 * request token between the two sign-in steps.
 */
package net.daltevel.lilyhair.sina;

import weibo4android.Weibo;
import weibo4android.http.AccessToken;
import weibo4android.http.RequestToken;

/**
 * The Weibo sign-in state shared between main, which starts it, and OAuthActivity, which finishes it.
 */
public class OAuthConstant {

	private static OAuthConstant instance = null;

	private Weibo weibo = null;
	private RequestToken requestToken;
	private AccessToken accessToken;

	/**
	 * Synchronized so that two threads making the first call at the same moment still get a single
	 * instance.
	 */
	public static synchronized OAuthConstant getInstance() {
		if (instance == null)
			instance = new OAuthConstant();
		return instance;
	}

	public Weibo getWeibo() {
		if (weibo == null)
			weibo = new Weibo();
		return weibo;
	}

	public RequestToken getRequestToken() {
		return requestToken;
	}

	public void setRequestToken(RequestToken requestToken) {
		this.requestToken = requestToken;
	}

	public void setAccessToken(AccessToken accessToken) {
		this.accessToken = accessToken;
	}
}
