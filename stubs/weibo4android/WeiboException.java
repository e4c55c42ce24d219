// Stand-in for the Sina Weibo client's WeiboException.
package weibo4android;

public class WeiboException extends Exception {

	public WeiboException(String message) {
		super(message);
	}
}
