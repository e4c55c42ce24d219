/*
 * Runs a hairstyle try-on screen: the user picks a photo from the gallery or takes one with the
 * camera, moves and scales it in MyPicView, and flips through numbered hairstyle drawables in an
 * ImageSwitcher laid over it. Whether mypicLayout is a child of framelayout decides which screen
 * shows: onActivityResult builds the photo screen and onBackPressed puts the welcome views back.
 * The menu toggles funcmode between adjusting the photo and swiping hairstyles. It also composes
 * photo plus hairstyle into one bitmap to save, mail or post to Weibo, and drives a points
 * exchange that removes the ad banner, remembered in shared preferences.
 */
package net.daltevel.lilyhair;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.feedback.NotificationType;
import com.feedback.UMFeedbackService;
import com.mobclick.android.MobclickAgent;
import com.waps.AdView;
import com.waps.AppConnect;
import com.waps.UpdatePointsNotifier;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import net.daltevel.lilyhair.sina.OAuthConstant;

import weibo4android.Weibo;
import weibo4android.WeiboException;
import weibo4android.http.RequestToken;

/**
 * Also acts as the notifier for the points SDK, whose replies arrive through getUpdatePoints and
 * getUpdatePointsFailed below.
 */
public class main extends Activity implements UpdatePointsNotifier {

	/**
	 * Reads versionName from the package manager; a failed lookup, or a null or empty name, yields
	 * an empty string.
	 */
	public static String getAppVersionName(Context context) {

		String versionName = "";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			if (versionName == null || versionName.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
			
		}
		return versionName;
	}
	
	private LinearLayout welcomelayout;
	private Button btnlibrary;
	private Button btncamera;

	private LinearLayout mypicLayout;
	private FrameLayout framelayout;

	private LinearLayout zoombtns;

	private LinearLayout helplayout;
	private TextView help;
	private TextView hairindex;
	
	private MyPicView mypic;
	/**
	 * The two listeners swapped onto the switcher by mode: editTouchListener for adjusting the
	 * photo, hairSwitch for changing hairstyle.
	 */
	private View.OnTouchListener editTouchListener;
	private View.OnTouchListener hairSwitch;

	private LinearLayout titlelayout;

	/**
	 * 0 routes switcher touches to MyPicView to move and zoom the photo; 1 routes them to the
	 * fling detector that changes hairstyle. Menu item 3 flips it as 1 - funcmode.
	 */
	private int funcmode = 0;
	private MenuItem funcmodemenu;

	/**
	 * Zero-based index of the hairstyle shown, kept within 0..totalHair-1 by the fling handler.
	 */
	protected int curSwitcherIdx = 0;
	protected int totalHair = 26;
	/**
	 * Hairstyle i is resource id hairResBase + i, so the code relies on the totalHair hairstyle
	 * drawables having consecutive ids from h01; index 3 maps to h01's id plus 3.
	 */
	private int hairResBase = R.drawable.h01;
	
	private ImageView switchimage1;
	private ImageView switchimage2;
	private ImageSwitcher switcher;
	
	private LinearLayout mainl;
	/**
	 * 1 while ads are shown; read from the HFX preferences with default 1 and set to 0 once 100
	 * points have been spent.
	 */
	private int showad ;
	public static final String PREFS_NAME = "HFX";
	private int totalMoney;
	/**
	 * Tells getUpdatePoints what a points reply means: 0 is a balance query, anything else is the
	 * result of spending points.
	 */
	private int moneyMode = 0;
	private MenuItem admenu = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MobclickAgent.onError(this);
		MobclickAgent.update(this);

		AppConnect.getInstance(this);
		UMFeedbackService.enableNewReplyNotification(this,
				NotificationType.AlertDialog);

		// Set as system properties before shareToSina creates any Weibo object.
		System.setProperty("weibo4j.oauth.consumerKey", Weibo.CONSUMER_KEY);
		System.setProperty("weibo4j.oauth.consumerSecret",
				Weibo.CONSUMER_SECRET);

		setContentView(R.layout.main);

		welcomelayout = (LinearLayout)this.findViewById(R.id.welcomelayout);
		
		btnlibrary = (Button) this.findViewById(R.id.btnlibrary);
		btncamera = (Button) this.findViewById(R.id.btncamera);

		mypicLayout = (LinearLayout) this.findViewById(R.id.mypiclayout);

		framelayout = (FrameLayout) this.findViewById(R.id.frameLayout);

		helplayout = (LinearLayout) this.findViewById(R.id.helplayout);

		titlelayout = (LinearLayout) this.findViewById(R.id.titlelayout);

		zoombtns = (LinearLayout) this.findViewById(R.id.zoombtns);
		Button btnzoomin = (Button) this.findViewById(R.id.btnzoomin);
		
		hairindex = (TextView) this.findViewById(R.id.hairindex);
		help = (TextView) this.findViewById(R.id.helptext);
		
		Button btnzoomout = (Button) this.findViewById(R.id.btnzoomout);
		btnzoomin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mypic.zoom(1.25f);
			}
		});
		btnzoomout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mypic.zoom(0.8f);
			}
		});

		btnlibrary.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Picking a new photo always returns to photo-adjust mode, with switcher touches
				// routed to MyPicView.
				funcmode = 0;
				switcher.setOnTouchListener(editTouchListener);

				// Both buttons stay disabled until onActivityResult re-enables them, so a second
				// picker can't be launched while one is open.
				btnlibrary.setEnabled(false);
				btncamera.setEnabled(false);

				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				// Request code 1 tells onActivityResult to resolve the returned content URI
				// through getPath.
				startActivityForResult(Intent.createChooser(intent, "选择图片"), 1);

			}
		});

		btncamera.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				funcmode = 0;
				switcher.setOnTouchListener(editTouchListener);

				btnlibrary.setEnabled(false);
				btncamera.setEnabled(false);

				Intent intent = new Intent(
						android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra("outputFormat", "jpg");
				// The camera writes to camera.jpg at the external storage root; onActivityResult
				// reads that same path back for any request code other than 1.
				File outPath = new File(Environment
						.getExternalStorageDirectory(), "camera.jpg");
				Uri outUri = Uri.fromFile(outPath);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
				intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
				startActivityForResult(intent, 0);
			}
		});

		mypic = new MyPicView(this);
		// The switcher sits above the photo and would otherwise take the events, so every touch on
		// it is forwarded to MyPicView; returning true keeps the rest of the gesture coming here.
		editTouchListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				mypic.onTouchEvent(event);
				return true;
			}
		};
		mypicLayout.addView(mypic, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		// hair switch
		switchimage1 = new ImageView(this);
		switchimage2 = new ImageView(this);
		switchimage1.setScaleType(ScaleType.CENTER);
		switchimage2.setScaleType(ScaleType.CENTER);
		
		switcher = new ImageSwitcher(this);
		// A fling with positive X velocity steps back one hairstyle and any other steps forward;
		// at either end the index is clamped and nothing changes. E.g. at index 25 of 26, a
		// leftward fling makes 26, which is set back to 25 before returning false.
		final GestureDetector mGestureDetector = new GestureDetector(this, new SimpleOnGestureListener() {
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (velocityX > 0) {
					curSwitcherIdx--;
					if (curSwitcherIdx < 0) {
						curSwitcherIdx = 0;
						return false;
					}	
					switcher.setInAnimation(AnimationUtils.loadAnimation(main.this, R.anim.right_in));
					switcher.setOutAnimation(AnimationUtils.loadAnimation(main.this, R.anim.right_out));
				} else {
					curSwitcherIdx++;
					if (curSwitcherIdx >= totalHair) {
						curSwitcherIdx = totalHair-1;
						return false;
					}
					switcher.setInAnimation(AnimationUtils.loadAnimation(main.this, R.anim.left_in));
					switcher.setOutAnimation(AnimationUtils.loadAnimation(main.this, R.anim.left_out));
				}

				// The new hairstyle goes into whichever ImageView is not showing and showNext
				// animates it in, so the two views alternate on every fling.
				int resid = hairResBase + curSwitcherIdx;
				if (switcher.getCurrentView() == switchimage1) {
					switchimage2.setImageResource(resid);
				} else {
					switchimage1.setImageResource(resid);
				}
				switcher.showNext();
		        
		        // Shown one-based: index 0 of 26 reads as 1 of 26.
		        hairindex.setText(String.format("第%d个/共%d个", curSwitcherIdx+1, totalHair));

				return false;
			}
		});

		// Used in hairstyle mode: touches go only to the gesture detector, and its result decides
		// whether the listener consumes the event.
		hairSwitch = new View.OnTouchListener() {  
            public boolean onTouch(View v, MotionEvent event) {  
            	return mGestureDetector.onTouchEvent(event);
            }  
        };
		
		// The detector returns false for the down event, so it is the switcher's long-clickable
		// handling that consumes the down; that keeps the move and up events coming, which a fling
		// needs.
		switcher.setLongClickable(true);
		
		// The first hairstyle is loaded up front, and the switcher starts in edit mode.
		int resid = hairResBase + curSwitcherIdx;
		switchimage1.setImageResource(resid);
		switcher.addView(switchimage1);   
		switcher.addView(switchimage2);
		switcher.setOnTouchListener(editTouchListener);

		// The zoom buttons and photo area stay detached until a photo is chosen; their presence in
		// framelayout is how the rest of the activity tells the photo screen from the welcome
		// screen.
		framelayout.removeView(zoombtns);
		framelayout.removeView(mypicLayout);

		updateHelpText();

		mainl = (LinearLayout) this.findViewById(R.id.baselayout);

		// 读取是否显示广告标志位
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		// Defaults to 1, so ads show until a points spend stores 0.
		showad = settings.getInt("showad", 1);
		
		if ( showad == 1 ) {
			Toast.makeText(this,"免费移除广告请按菜单键",Toast.LENGTH_LONG).show();

			LinearLayout container = (LinearLayout) this.findViewById(R.id.AdLinearLayout);
			AdView adView = new AdView(this, container);
			adView.DisplayAd(30);
		}
	}

	/**
	 * On the photo screen the help depends on funcmode and, in adjust mode, on whether the device
	 * reports multitouch: without it the zoom buttons are the way to scale. On the welcome screen
	 * the index line shows the version name instead and the help is cleared.
	 */
	private void updateHelpText() {
		if ( framelayout.indexOfChild(mypicLayout) >= 0 ) {
			if ( funcmode == 0 ) {
				if ( !this.getPackageManager().hasSystemFeature(
				    PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH) ) {
					help.setText("移动照片：单指触屏并滑动\n"
							+ "缩放照片：按放大缩小按钮\n"
							+ "更换发型:调整完毕按菜单键选择");
				} else {
					help.setText("移动照片：单指触屏并滑动\n"
							+ "缩放照片：两指触屏并滑动\n"
							+ "更换发型：调整完毕按菜单键选择");
				}
			} else {
				help.setText("单指在屏幕上左右滑动以更换发型\n"
						+ "按菜单键切换模式");
			}
		} else {
			hairindex.setText("晨光出品 免费版本:"+getAppVersionName(this));
			help.setText("");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids are what onOptionsItemSelected switches on: 3 toggles mode, 4 saves, 5 mails, 6
		// removes ads, 7 opens feedback, 8 shares; the third argument only orders the items. The
		// remove-ads item is added only while showad is 1, otherwise admenu stays null.
		menu.add(0, 7, 4, "意见反馈").setIcon(R.drawable.m03);
		funcmodemenu = menu.add(0, 3, 1, "更换发型").setIcon(R.drawable.m01);
		menu.add(0, 8, 2, "微博分享").setIcon(R.drawable.m02);
		menu.add(0, 4, 5, "保存到相册");
		menu.add(0, 5, 6, "邮件发送");
		if ( showad == 1 )
			admenu = menu.add(0, 6, 3, "移除广告").setIcon(R.drawable.qugg);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Mode, save and mail items are visible only on the photo screen, and the mode item's
		// title names the mode a tap switches to; once ads are removed, the remove-ads item is
		// hidden.
		if ( framelayout.indexOfChild(mypicLayout) >= 0 ) {
			funcmodemenu.setVisible(true);
			if (funcmode == 0) {
				funcmodemenu.setTitle("更换发型");
			} else {
				funcmodemenu.setTitle("调整照片");
			}
		} else {
			funcmodemenu.setVisible(false);
		}
		menu.findItem(4).setVisible(funcmodemenu.isVisible());
		menu.findItem(5).setVisible(funcmodemenu.isVisible());
		if ( showad != 1 ) {
			if ( admenu != null )
				admenu.setVisible(false);
		}
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case 3:
			
			// Flips 0 and 1; the help text reads only funcmode and the layout, so it can be
			// refreshed before the views change.
			funcmode = 1 - funcmode;
			updateHelpText();
			if (funcmode == 0) {
				// Zoom buttons come back only on devices without multitouch, matching where
				// onActivityResult adds them; in hairstyle mode they are removed if present.
				if ( !this.getPackageManager().hasSystemFeature(
					    PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH) ) {
					framelayout.addView(zoombtns);
				}
				switcher.setOnTouchListener(editTouchListener);
			} else {
				if (framelayout.indexOfChild(zoombtns) >= 0 ) {
					framelayout.removeView(zoombtns);
				}
				switcher.setOnTouchListener(hairSwitch);
			}
			break;
		case 4: {
			// Composes what the screen shows: an opaque white background, the photo through its
			// current matrix, then the current hairstyle view drawn on top at the canvas origin,
			// all at the photo view's size.
			Bitmap bitmap = Bitmap.createBitmap(mypic.getWidth(), mypic
					.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bitmap);

			c.drawARGB(0xff, 0xff, 0xff, 0xff);
			mypic.SaveTo(c);

			ImageView mm = (ImageView) switcher.getCurrentView();
			mm.draw(c);

			// save.
			String strImage = MediaStore.Images.Media.insertImage(
					this.getContentResolver(), bitmap, "", "lilyhair");

			Toast.makeText(this, "文件已保存至：" + strImage, 3000).show();
			break;
		}
		case 5: {
			// Same composition as the save item, written as a JPEG at quality 90 to hair.jpg at
			// the external storage root and attached by file URI to a send intent, so the user can
			// pick a mail app.
			Bitmap bitmap = Bitmap.createBitmap(mypic.getWidth(), mypic
					.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bitmap);
			c.drawARGB(0xff, 0xff, 0xff, 0xff);
			mypic.SaveTo(c);

			ImageView mm = (ImageView) switcher.getCurrentView();
			mm.draw(c);

			// save.
			String fn = new File(Environment.getExternalStorageDirectory(),
					"hair.jpg").getAbsolutePath();

			try {
				FileOutputStream out = new FileOutputStream(fn);
				// The stream is closed and the send intent started only when compress reports
				// success; otherwise a toast reports the failure.
				if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
					out.close();

					final Intent itemIntent = new Intent(Intent.ACTION_SEND);

					itemIntent.putExtra(
							android.content.Intent.EXTRA_SUBJECT, "我的新发型");
					itemIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fn));
					itemIntent.putExtra(android.content.Intent.EXTRA_TEXT,
							"created by lily’hair");
					itemIntent.setType("image/jpg");

					startActivity(Intent.createChooser(itemIntent, "请选择邮件客户端："));
				} else {
					Toast.makeText(this, "保存失败!", 2000).show();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		case 6: {
			// Asks the points SDK for the balance with this activity as notifier; the reply
			// arrives in getUpdatePoints or getUpdatePointsFailed.
			AppConnect.getInstance(this).getPoints(this);
			break;
		}
		case 7:
			UMFeedbackService.openUmengFeedbackSDK(this);
			break;
		case 8:
			shareToSina();
			break;
		default:
			break;
		}

		return true;
	}
	
	/**
	 * A stored non-empty sinakey counts as authorised; with no entry the default empty string
	 * gives false.
	 */
	protected boolean sinaAccessOK()
    {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, 0);
		String sinakey = settings.getString("sinakey","");
		return (sinakey.length()>0);
    }
	
	private void shareToSina() {

		if ( sinaAccessOK() == false ) {

			// Asking for the request token goes over the network, so it runs in the background.
			AsyncTask.execute(new Runnable() {
				public void run() {
					Weibo web = new Weibo();
					try {
						RequestToken token = web
								.getOAuthRequestToken("lilyhair://net.daltevel.sina");
						OAuthConstant.getInstance().setRequestToken(token);
						Uri uri = Uri.parse(token.getAuthenticationURL());
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						main.this.startActivity(intent);
					} catch (WeiboException e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			// With a token the user edits the status text in a dialog; publishing shows a progress
			// dialog and composes the picture half a second later on the main thread.
			final EditText v = new EditText(main.this);
			v.setText("来看看我的新发型");

			new AlertDialog.Builder(main.this).setIcon(R.drawable.icon)
					.setTitle("说点什么吧？")
					.setView(v)
					.setPositiveButton("发布",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									progress = ProgressDialog.show(main.this,
											"", "正在发布到新浪微博...");

									Handler handler = new Handler();
									Runnable runnable = new Runnable() {
										public void run() {

											// Before a photo is opened the picture has no size and
											// nothing can be posted.
											if (mypic.getWidth() == 0) {
												progress.dismiss();
												Toast.makeText(main.this, "同步到新浪微博失败！", Toast.LENGTH_SHORT).show();
												return;
											}

											// doSave fills GlobalData's bitmap, which the
											// background task below compresses, so it must run
											// before that task starts.
											doSave();

											SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
											String sinakey = settings.getString("sinakey","");
											String sinasecret = settings.getString("sinasecret","");
											
											// The shared Weibo client gets the stored token and
											// secret, and the status text is read here on the main
											// thread before the background task needs it.
											OAuthConstant oauthobject = OAuthConstant.getInstance();
											final Weibo weibo = oauthobject.getWeibo();
											weibo.setToken(sinakey, sinasecret);
											final String status = v.getText().toString();

											// Writing and posting the picture block, so they run in the
											// background; the result is shown back on this thread.
											AsyncTask.execute(new Runnable() {
												public void run() {
													// Starts as the failure message and is replaced only
													// after uploadStatus returns, so any exception
													// leaves the failure text.
													String result = "同步到新浪微博失败！";
													try {

														// write the composed picture to a temporary PNG for upload
														File f = new File(Environment
																.getExternalStorageDirectory()+ "/tmp.png");

														FileOutputStream fo = new FileOutputStream(
																f);
														GlobalData.get().bitmap
																.compress(
																		Bitmap.CompressFormat.PNG,
																		100, fo);
														fo.close();

														weibo.uploadStatus(status, f);

														result = "同步到新浪微博成功！";

														// The temporary file is deleted only after a
														// successful upload.
														f.delete();
													}

													catch (WeiboException e) {
														e.printStackTrace();
													} catch (FileNotFoundException e) {
														e.printStackTrace();
													} catch (IOException e) {
														e.printStackTrace();
													} catch (Exception e) {
														e.printStackTrace();
													}

													final String shown = result;
													runOnUiThread(new Runnable() {
														public void run() {
															progress.dismiss();

															Toast.makeText(main.this, shown, Toast.LENGTH_SHORT).show();
														}
													});
												}
											});

										}
									};
									// The picture is composed on this activity's main-thread Handler,
									// 500 ms after the progress dialog is requested.
									handler.postDelayed(runnable, 500);
								}
							}).create().show();
		}
	}
	
	/**
	 * Builds the same composite as the save and mail items and stores it in GlobalData.bitmap,
	 * where the Weibo upload reads it; always returns true.
	 */
	private  boolean doSave() {
		GlobalData global = GlobalData.get();
		Bitmap bitmap = Bitmap.createBitmap(mypic.getWidth(), mypic.getHeight(), Bitmap.Config.ARGB_8888);
		global.bitmap = bitmap;
		Canvas c = new Canvas(bitmap);
		c.drawARGB(0xff, 0xff, 0xff, 0xff);
		mypic.SaveTo(c);

		ImageView mm = (ImageView) switcher.getCurrentView();
		mm.draw(c);

		return true;				
	}

	/**
	 * Shown when a Weibo post starts, and dismissed on the UI thread when the post ends or is
	 * refused.
	 */
	protected ProgressDialog progress;
	
	
	@Override
	public void onBackPressed() {
		// On the photo screen Back restores welcome, help and title in that order, so the title
		// draws on top; the photo stays loaded in MyPicView. On the welcome screen it releases the
		// points SDK and ends the process.
		if ( framelayout.indexOfChild(mypicLayout) >= 0 ) {
			framelayout.removeAllViews();
			framelayout.addView(welcomelayout);
			framelayout.addView(helplayout);
			framelayout.addView(titlelayout);
			
			updateHelpText();
		} else {
			AppConnect.getInstance(this).finalize();
			this.finish();
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}
	}

	/**
	 * Resolves a content URI to a file path through the DATA column of the first row returned.
	 * The result is null when the provider gives no such row.
	 */
	public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        // managedQuery ties the cursor to this activity's lifecycle, so it is not closed here.
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        if (cursor == null)
            return null;
        int column_index = cursor
                .getColumnIndex(MediaStore.Images.Media.DATA);
        if (column_index < 0 || !cursor.moveToFirst())
            return null;
        return cursor.getString(column_index);
    }
	/**
	 * Handles both pickers. Buttons are re-enabled first, so a cancelled pick frees them too. On
	 * RESULT_OK the decoded image replaces the photo and resets its matrix, then the frame is
	 * rebuilt bottom to top: photo, hairstyle switcher, zoom buttons if there is no multitouch,
	 * help, title.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		btnlibrary.setEnabled(true);
		btncamera.setEnabled(true);

		if (resultCode == RESULT_OK) {

			String selectedImagePath;
			// Request code 1 is the gallery; any other code reads the camera file.
			if (requestCode == 1) {
				Uri selectedImageUri = data.getData();
				selectedImagePath = getPath(selectedImageUri);
			} else {
				File outPath = new File(Environment.getExternalStorageDirectory(), "camera.jpg");
				selectedImagePath = outPath.getAbsolutePath();
			}

			mypic.setPicBase(BitmapFactory.decodeFile(selectedImagePath));

			framelayout.removeAllViews();
			
			framelayout.addView(mypicLayout, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));

			framelayout.addView(switcher, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			
			if ( !this.getPackageManager().hasSystemFeature(
				    PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH) ) {
				framelayout.addView(zoombtns);
			}
			framelayout.addView(helplayout);
			framelayout.addView(titlelayout);
			
	        // The hairstyle index carries over from earlier photos; it is not reset here.
	        hairindex.setText(String.format("第%d个/共%d个", curSwitcherIdx+1, totalHair));

			updateHelpText();
		}
	}

	@Override
	public void getUpdatePoints(String currencyName, int pointsLeft) {
		// UI work is posted with runOnUiThread, so the dialogs are built on the main thread
		// whichever thread delivers this callback.
		totalMoney = pointsLeft;
		// moneyMode 0: balance query; otherwise the points have just been spent
		if ( moneyMode == 0 ) {
			runOnUiThread(new Runnable() {

				public void run() {
					// Removing ads costs 100 points: below that the user is offered the offer
					// wall, at 100 or more a confirm dialog spends them. E.g. a balance of 80
					// shows the shortfall dialog, 120 the confirm.
					if(totalMoney < 100)
					{
						new AlertDialog.Builder(main.this).
							setIcon(R.drawable.icon).setTitle("提示").
							setNeutralButton("取消", new AlertDialog.OnClickListener(){
								public void onClick(DialogInterface dialog, int whichButton) {
								}
    					}).
    					setPositiveButton("现在就去", new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int whichButton) {
    							AppConnect.getInstance(main.this).showOffers(main.this);
    						}
    					}).
						setMessage(
								String.format("移除广告需要100点积分，您的积分(总数%d)不足，请点击菜单键，从更多应用中选择您感兴趣的软件，免费下载以获得积分。",totalMoney)
							).
							show();
					}else{
						new AlertDialog.Builder(main.this).
							setIcon(R.drawable.icon).setTitle("提示").
							setMessage(
								String.format("您的积分总数为%d，继续操作将扣除100个积分，是否继续？",totalMoney)
							).
							setPositiveButton("继续", new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int whichButton) {
    							// moneyMode is set before the spend so its reply, coming back
    							// through getUpdatePoints, takes the removal branch; the spend is
    							// posted 500 ms later on a main-thread Handler.
    							moneyMode = 1;
    							Handler handler = new Handler();
    							Runnable runnable = new Runnable()
    							{
    								 public void run() 
    					                {  
    									 AppConnect.getInstance(main.this).spendPoints(100,main.this);
    					                } 
    					        };
    					        handler.postDelayed(runnable, 500);
    						}
							}).
    					setNeutralButton("取消", new AlertDialog.OnClickListener(){
    						public void onClick(DialogInterface dialog, int whichButton) {
    						}
						}).
    					show();
						
					}
				}
			});
		}else{
			runOnUiThread(new Runnable() {
				
				public void run() {
					// Stores showad 0 so onCreate skips the banner on later starts, and empties
					// the ad container now; the container itself leaves the base layout when the
					// dialog is confirmed.
					showad = 0;
					SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("showad", showad);
					
					LinearLayout container = (LinearLayout) findViewById(R.id.AdLinearLayout);
					container.removeAllViewsInLayout();
					editor.commit();
					new AlertDialog.Builder(main.this).
						setIcon(R.drawable.icon).setTitle("成功").
						setMessage(
							String.format("您的当前积分总额为:%d，广告将被移除，升级软件不受影响，如果您卸载并重新安装软件，广告将再次出现，请注意!",totalMoney)
						).
						setNeutralButton("确定", new AlertDialog.OnClickListener(){
    						public void onClick(DialogInterface dialog, int whichButton) {
    							LinearLayout container = (LinearLayout) findViewById(R.id.AdLinearLayout);
    							mainl.removeView(container);
    						}
						}).
						show();
				}
			});
		}
	}
	@Override
	public void getUpdatePointsFailed(String arg0) {
		// -1 marks the balance as unknown.
		totalMoney = -1;
		runOnUiThread(new Runnable() {

			public void run() {
				new AlertDialog.Builder(main.this).
					setIcon(R.drawable.icon).setTitle("糟糕").
					setMessage(
						"获取积分余额失败"
					).
					show();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	
	/**
	 * MyPicView's touch state, kept on the activity: last one-finger position, last two-finger
	 * distance and angle, and the gesture chosen for the current two-finger touch.
	 */
	protected float oldX;
	protected float oldY;
	protected double oldDelta;
	/**
	 * Reset to fixedMode at each second-finger down; with fixedMode MODE_UNDEFINED, the first
	 * two-finger moves decide between scaling and rotating.
	 */
	protected int curState;
	protected float oldAngle;
	protected static final int MODE_UNDEFINED = 0;
	protected static final int MODE_ROTATE = 1;
	protected static final int MODE_SCALE = 2;
	protected int fixedMode = MODE_UNDEFINED;

	/**
	 * The photo being adjusted, drawn through a matrix that one finger drags and two fingers zoom
	 * or turn about their midpoint.
	 */
	class MyPicView extends View {

		private Bitmap picBase;
		private final Matrix matrix = new Matrix();

		public MyPicView(Context context) {
			super(context);
		}

		/**
		 * A new picture resets the matrix, so it starts unmoved and unscaled at the view's
		 * top-left.
		 */
		public void setPicBase(Bitmap bitmap) {
			picBase = bitmap;
			matrix.reset();
			invalidate();
		}

		/**
		 * Draws the photo as it is shown, so that what is saved matches the screen.
		 */
		public void SaveTo(Canvas canvas) {
			if (picBase != null)
				canvas.drawBitmap(picBase, matrix, null);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			SaveTo(canvas);
		}

		/**
		 * Scales about the view centre, so zoom(1.25f) then zoom(0.8f) returns to the previous
		 * size, since 1.25 × 0.8 = 1.
		 */
		public void zoom(float scale) {
			matrix.postScale(scale, scale, getWidth() / 2f, getHeight() / 2f);
			invalidate();
		}

		private double delta(MotionEvent event) {
			// Distance between the first two pointers.
			return Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
		}

		private float angle(MotionEvent event) {
			// Direction from pointer 0 to pointer 1 in degrees, from -180 to 180 as atan2 gives
			// it.
			return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0),
					event.getX(1) - event.getX(0)));
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				oldX = event.getX();
				oldY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// Baselines for the two-finger gesture, taken when the second finger lands.
				oldDelta = delta(event);
				oldAngle = angle(event);
				curState = fixedMode;
				break;
			case MotionEvent.ACTION_POINTER_UP: {
				// The finger that stays goes on dragging from where it is now.
				int stays = event.getActionIndex() == 0 ? 1 : 0;
				oldX = event.getX(stays);
				oldY = event.getY(stays);
				break;
			}
			case MotionEvent.ACTION_MOVE:
				if (event.getPointerCount() == 1) {
					// One finger drags the photo by the movement since the last event.
					matrix.postTranslate(event.getX() - oldX, event.getY() - oldY);
					oldX = event.getX();
					oldY = event.getY();
				} else {
					double delta = delta(event);
					float angle = angle(event);
					// The gesture locks to one mode once distance changes by more than 10 pixels
					// or angle by more than 10 degrees, distance checked first; until then the
					// move is ignored. E.g. fingers going from 200 to 215 apart pick scaling.
					if (curState == MODE_UNDEFINED) {
						if (Math.abs(delta - oldDelta) > 10) {
							curState = MODE_SCALE;
						} else if (Math.abs(angle - oldAngle) > 10) {
							curState = MODE_ROTATE;
						} else {
							break;
						}
					}
					float midX = (event.getX(0) + event.getX(1)) / 2;
					float midY = (event.getY(0) + event.getY(1)) / 2;
					if (curState == MODE_SCALE) {
						// The ratio is against the last move, so successive steps multiply:
						// spreading from 200 to 220 scales by 1.1 about the fingers' midpoint.
						float scale = (float) (delta / oldDelta);
						matrix.postScale(scale, scale, midX, midY);
					} else {
						// Turns by the angle change since the last move, about the fingers'
						// midpoint.
						matrix.postRotate(angle - oldAngle, midX, midY);
					}
					// Baselines advance on every move, so each step applies only the change since
					// the previous one.
					oldDelta = delta;
					oldAngle = angle;
				}
				invalidate();
				break;
			}
			return true;
		}
	}
}
