package net.daltevel.lilyhair.sina;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import net.daltevel.lilyhair.R;

import weibo4android.Weibo;
import weibo4android.WeiboException;
import weibo4android.http.AccessToken;
import weibo4android.http.RequestToken;

/**
 * 处理oAuth回调
 */
public class OAuthActivity extends Activity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sns_sina);
		// 授权回调的 Uri
		final Uri uri = getIntent().getData();

		// The intent data must be the callback Uri carrying oauth_verifier, and the shared request
		// token must be the one used to start authorization.
		// The exchange goes over the network, so it runs in the background; the hint and the
		// dialog are shown back on this activity's thread.
		AsyncTask.execute(new Runnable()
		{

			@Override
			public void run()
			{
				try
				{
					RequestToken requestToken = OAuthConstant.getInstance()
							.getRequestToken();
					// A process started anew holds no request token: there is nothing to exchange.
					if (requestToken == null)
						return;
					// 通过oauth_verifier换取用户的token
					final AccessToken accessToken = requestToken
							.getAccessToken(uri.getQueryParameter("oauth_verifier"));

					OAuthConstant.getInstance().setAccessToken(accessToken);

					// 保存 token
					SharedPreferences settings = getSharedPreferences("HFX",
							Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					// Other code reading the saved login must use these same key names in the "HFX"
					// preferences.
					editor.putString("sinakey", accessToken.getToken());
					editor.putString("sinasecret", accessToken.getTokenSecret());
					editor.commit();

					runOnUiThread(new Runnable()
					{

						@Override
						public void run()
						{
							TextView txtHint = (TextView) findViewById(R.id.txtHint);
							txtHint.setText("账户已关联，按 返回键 返回 " + getString(R.string.app_name)
									+ " !");

							new AlertDialog.Builder(OAuthActivity.this)
									.setTitle("已成功关联")
									.setMessage("是否关注软件作者：示例作者？")
									.setPositiveButton("请关注",
											new DialogInterface.OnClickListener()
											{

												@Override
												public void onClick(DialogInterface dialog,
														int which)
												{
													final Weibo weibo = OAuthConstant.getInstance()
															.getWeibo();
													// The token is set on the shared Weibo object before the
													// follow request is sent.
													weibo.setToken(accessToken.getToken(),
															accessToken.getTokenSecret());
													AsyncTask.execute(new Runnable()
													{

														@Override
														public void run()
														{
															try
															{
																// The thanks toast shows only if the follow succeeds.
																weibo.createFriendship("示例作者");
																runOnUiThread(new Runnable()
																{

																	@Override
																	public void run()
																	{
																		Toast.makeText(OAuthActivity.this,
																				"谢谢！", Toast.LENGTH_SHORT)
																				.show();
																	}
																});
															}
															catch (WeiboException e)
															{
																e.printStackTrace();
															}
														}
													});
												}
											}).setNegativeButton("不用了", null).create().show();
						}
					});
				}
				catch (WeiboException e)
				{
					// If the token exchange fails, nothing is saved and no hint or dialog appears.
					e.printStackTrace();
				}

			}
		});

	}
}
