// Stand-in for the Sina Weibo client's RequestToken. Sina's sign-in page can't be had here: this
// one approves at once, so the authentication URL is the callback with the verifier added.
package weibo4android.http;

import android.net.Uri;

import java.util.UUID;

import weibo4android.WeiboException;

public class RequestToken {

	private final String token = UUID.randomUUID().toString();
	private final String verifier = UUID.randomUUID().toString();
	private final String callbackURL;

	public RequestToken(String callbackURL) {
		this.callbackURL = callbackURL;
	}

	public String getAuthenticationURL() {
		return Uri.parse(callbackURL).buildUpon().appendQueryParameter("oauth_token", token)
				.appendQueryParameter("oauth_verifier", verifier).toString();
	}

	public AccessToken getAccessToken(String oauthVerifier) throws WeiboException {
		if (!verifier.equals(oauthVerifier))
			throw new WeiboException("verifier " + oauthVerifier + " was not issued for " + token);
		return new AccessToken(UUID.randomUUID().toString(), UUID.randomUUID().toString());
	}
}
