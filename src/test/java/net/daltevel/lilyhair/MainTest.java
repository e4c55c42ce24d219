/*
 * Drives main through Robolectric as a user would: it taps buttons, feeds camera and gallery
 * results, dispatches raw multitouch events and picks menu items, then checks views, toasts,
 * dialogs, shadow canvas descriptions and what the Media provider recorded. Before each test,
 * setUp resets the points singleton and registers Media with a 40 by 30 JPEG as the gallery photo.
 * start then builds the activity and fills a RoboMenu, and item prepares that menu again before
 * each lookup. finishBackgroundWork waits for AsyncTask work and is reused by the sign-in tests.
 */
package net.daltevel.lilyhair;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import com.waps.AppConnect;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.Permission;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.daltevel.lilyhair.sina.OAuthActivity;
import net.daltevel.lilyhair.sina.OAuthConstant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/** The device's media store: it resolves the gallery's photo, scans files and takes saved images. */
	public static class Media extends ContentProvider {
		/**
		 * Static so each test can point the provider, which Robolectric builds, at its own files;
		 * a null photo makes query answer null, as for a URI the store does not know.
		 */
		static File photo;
		static File saved;
		/**
		 * A copy of the values main inserted, which the save test reads back to check the MIME
		 * type.
		 */
		static ContentValues savedValues;

		public boolean onCreate() {
			return true;
		}

		/**
		 * Ignores the URI, selection and order and gives one row holding the photo path, so it
		 * fits a projection of one column.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			if (photo == null)
				return null;
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { photo.getPath() });
			return cursor;
		}

		/**
		 * Answers any method by handing back the given path as a file URI under EXTRA_STREAM.
		 */
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		public Uri insert(Uri uri, ContentValues values) {
			savedValues = new ContentValues(values);
			return ContentUris.withAppendedId(uri, 1);
		}

		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Every URI opens the same saved file in the mode the caller asks for, so the bytes
			// main writes for the inserted row end up in saved.
			return ParcelFileDescriptor.open(saved, ParcelFileDescriptor.parseMode(mode));
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Reports one row updated without storing anything.
			return 1;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public String getType(Uri uri) {
			return null;
		}
	}

	private ActivityController<main> controller;
	private main activity;
	private RoboMenu menu;
	/**
	 * Robolectric's external storage folder, where the test writes photos and looks for main's
	 * output files.
	 */
	private final File storage = Environment.getExternalStorageDirectory();
	/**
	 * Event time for touch, raised by 20 ms per event so each event comes after the one before.
	 */
	private long time;

	@Before
	public void setUp() throws IOException {
		// The points service is one per process: start from this test's own.
		AppConnect.getInstance(RuntimeEnvironment.getApplication()).finalize();
		Robolectric.buildContentProvider(Media.class).create("media");
		Media.photo = new File(storage, "picked.jpg");
		Media.saved = new File(storage, "saved.jpg");
		// Any decodable JPEG will do; main only has to make a bitmap from the picked photo.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", Media.photo);
	}

	private void start() {
		controller = Robolectric.buildActivity(main.class).setup();
		activity = controller.get();
		// The options menu is built by hand on a RoboMenu, so the tests can read item titles and
		// visibility directly.
		menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
	}

	private MenuItem item(int id) {
		// Prepares the menu first so that each lookup sees the visibility main sets for its
		// current screen.
		activity.onPrepareOptionsMenu(menu);
		return menu.findItem(id);
	}

	private void select(int id) {
		// Fails on a hidden item, so a test cannot act through an entry the user could not see.
		assertTrue(item(id).isVisible());
		activity.onOptionsItemSelected(item(id));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean editing() {
		// The edit screen counts as up when its photo layout exists and the welcome layout is
		// gone.
		return activity.findViewById(R.id.mypiclayout) != null && activity.findViewById(R.id.welcomelayout) == null;
	}

	private void takePhoto() throws IOException {
		activity.findViewById(R.id.btncamera).performClick();
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// Written after the camera intent starts, at the path the intent asked for, as a camera
		// app would; 60 by 50 keeps it apart from the gallery photo.
		ImageIO.write(new BufferedImage(60, 50, BufferedImage.TYPE_INT_RGB), "jpg", new File(storage, "camera.jpg"));
		// No result data: main finds the picture through camera.jpg, as
		// cameraPhotoOpensTheEditScreen shows.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		// Runs what main posted to the main looper while opening the edit screen.
		ShadowLooper.idleMainLooper();
	}

	private void editOnAMultitouchDevice() throws IOException {
		// Set before the activity exists, so whatever main checks later already sees a multitouch
		// screen.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, true);
		start();
		takePhoto();
	}

	/** What the photo view draws on the screen. */
	private String shownPhoto() {
		// A Robolectric shadow canvas records what is drawn; its description names the bitmap and
		// its matrix, e.g. "post=[translate 30.0 40.0]", which the tests compare by their ends.
		Canvas canvas = new Canvas();
		((ViewGroup) activity.findViewById(R.id.mypiclayout)).getChildAt(0).draw(canvas);
		return shadowOf(canvas).getDescription();
	}

	private void assertShownEndsWith(String transforms) {
		// The full description is the failure message.
		assertTrue(shownPhoto(), shownPhoto().endsWith(transforms));
	}

	/** One touch event of fingers at x0, y0, x1, y1, ... on the picture. */
	private void touch(int action, float... xy) {
		// Integer halving drops an odd last value: five floats give two fingers.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Ids follow array order, so the second finger keeps id 1 across events, as the
			// POINTER_DOWN and POINTER_UP index of 1 expects.
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		time += 20;
		// Goes to frameLayout with no meta or button state, unit precision and the touchscreen
		// source, so it reads as real fingers.
		activity.findViewById(R.id.frameLayout).dispatchTouchEvent(MotionEvent.obtain(0, time, action, n, properties, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	private void fling(int direction) {
		// Two 40-pixel moves along y 250: direction 1 sweeps right from 160 to 240 and -1 sweeps
		// left to 80, which shows the next hair.
		touch(ACTION_DOWN, 160, 250);
		touch(ACTION_MOVE, 160 + direction * 40, 250);
		touch(ACTION_MOVE, 160 + direction * 80, 250);
		touch(ACTION_UP, 160 + direction * 80, 250);
	}

	private void click(int button) {
		// Clicks a button of the latest alert dialog, then runs what the click posted.
		dialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Waits for what the app handed to AsyncTask, then runs what that posted back to the screen. */
	public static void finishBackgroundWork() throws Exception {
		// A no-op task on AsyncTask's serial executor runs only after every task queued before it,
		// so its completion shows the earlier work is done; get throws a TimeoutException after 10
		// s instead of hanging, and idling the main looper then delivers what those tasks posted
		// back.
		FutureTask<Void> marker = new FutureTask<Void>(() -> {
		}, null);
		AsyncTask.SERIAL_EXECUTOR.execute(marker);
		marker.get(10, TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper();
	}

	private AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	@Test
	public void startShowsTheWelcomeScreenWithAnAdOnAFreshInstall() {
		start();
		assertTrue(activity.findViewById(R.id.btnlibrary).isShown());
		assertTrue(activity.findViewById(R.id.btncamera).isShown());
		assertEquals("晨光出品 免费版本:1.0", text(R.id.hairindex));
		assertEquals("免费移除广告请按菜单键", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.AdLinearLayout)).getChildCount());
		// Item 6 removes ads and shows while the banner does; items 3, 4 and 5 belong to the edit
		// screen.
		assertTrue(item(6).isVisible());
		assertFalse(item(3).isVisible());
		assertFalse(item(4).isVisible());
		assertFalse(item(5).isVisible());
	}

	@Test
	public void startWithAdsRemovedShowsNoAd() {
		// showad 0 in the HFX preferences marks ads as removed: no toast, no banner and no item 6.
		RuntimeEnvironment.getApplication().getSharedPreferences("HFX", 0).edit().putInt("showad", 0).commit();
		start();
		assertNull(ShadowToast.getLatestToast());
		assertEquals(0, ((ViewGroup) activity.findViewById(R.id.AdLinearLayout)).getChildCount());
		assertNull(item(6));
	}

	@Test
	public void galleryPhotoOpensTheEditScreen() {
		start();
		View library = activity.findViewById(R.id.btnlibrary);
		View camera = activity.findViewById(R.id.btncamera);
		library.performClick();
		assertFalse(library.isEnabled());
		assertFalse(camera.isEnabled());
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// The gallery uses request code 1 and the camera 0.
		assertEquals(1, request.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());
		assertEquals("image/*", ((Intent) request.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

		// Id 7 under MediaStore's images URI; Media resolves any such query to picked.jpg.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7)));
		assertTrue(editing());
		assertTrue(shownPhoto().contains("Bitmap for file:" + Media.photo.getPath()));
		// The hair counter starts at the first of 26.
		assertEquals("第1个/共26个", text(R.id.hairindex));
		assertTrue(text(R.id.helptext).startsWith("移动照片"));
		assertTrue(activity.findViewById(R.id.btnzoomin).isShown());
		assertTrue(library.isEnabled());
		assertTrue(camera.isEnabled());
	}

	@Test
	public void cancelledPickOnlyEnablesTheButtons() {
		start();
		activity.findViewById(R.id.btnlibrary).performClick();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
				Activity.RESULT_CANCELED, null);
		assertFalse(editing());
		assertTrue(activity.findViewById(R.id.btnlibrary).isEnabled());
		assertTrue(activity.findViewById(R.id.btncamera).isEnabled());
	}

	@Test
	public void galleryUriThatTheMediaStoreCannotResolveDoesNotCrash() {
		start();
		activity.findViewById(R.id.btnlibrary).performClick();
		// Cleared after the click so that the query answers null; main must still open the edit
		// screen.
		Media.photo = null;
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertTrue(editing());
	}

	@Test
	public void cameraPhotoOpensTheEditScreen() throws IOException {
		start();
		activity.findViewById(R.id.btncamera).performClick();
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(0, request.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
		File camera = new File(storage, "camera.jpg");
		assertEquals(Uri.fromFile(camera), request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

		ImageIO.write(new BufferedImage(60, 50, BufferedImage.TYPE_INT_RGB), "jpg", camera);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertTrue(editing());
		assertTrue(shownPhoto().contains("Bitmap for file:" + camera.getPath()));
		assertEquals("第1个/共26个", text(R.id.hairindex));
	}

	@Test
	public void oneFingerDragsAndTwoFingersZoomAboutTheirMiddle() throws IOException {
		editOnAMultitouchDevice();
		assertNull(activity.findViewById(R.id.zoombtns));
		assertTrue(text(R.id.helptext).contains("两指"));

		touch(ACTION_DOWN, 100, 200);
		touch(ACTION_MOVE, 130, 240);
		// One finger from 100, 200 to 130, 240 moves the photo by 30, 40.
		assertShownEndsWith("post=[translate 30.0 40.0]]");
		// The fingers move apart from 100 to 200 pixels: twice the size, about their middle.
		touch(ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 130, 240, 230, 240);
		touch(ACTION_MOVE, 80, 240, 280, 240);
		// The middle of 80 and 280 is 180 at y 240, and the scale joins the earlier translate in
		// the same matrix.
		assertShownEndsWith("translate 30.0 40.0, scale 2.0 2.0 180.0 240.0]]");
		// The second finger lifts; the one left drags on from where it is.
		touch(ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 80, 240, 280, 240);
		touch(ACTION_MOVE, 90, 250);
		// The drag is measured from 80, 240, where finger 0 was when the other lifted, so it gives
		// 10, 10 and not a jump.
		assertShownEndsWith("scale 2.0 2.0 180.0 240.0, translate 10.0 10.0]]");
	}

	@Test
	public void twoFingersTurnWhenTheAngleChangesFirstAndKeepTurning() throws IOException {
		editOnAMultitouchDevice();
		touch(ACTION_DOWN, 100, 250);
		touch(ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 250, 200, 250);
		touch(ACTION_MOVE, 101, 250, 201, 250);
		// Moving each finger one pixel keeps the distance at 100 and the angle at 0, so nothing is
		// applied.
		assertShownEndsWith("post=[]]");
		touch(ACTION_MOVE, 151, 200, 151, 300);
		// At 151, 200 and 151, 300 the distance is still 100 but the line turns from level to
		// upright, so the photo turns 90 degrees about the middle 151, 250.
		assertShownEndsWith("post=[rotate 90.0 151.0 250.0]]");
		touch(ACTION_MOVE, 151, 150, 151, 350);
		// The distance grows to 200 while the angle stays upright: the gesture stays a turn of 0
		// more degrees and adds no scale.
		assertShownEndsWith("post=[rotate 90.0 151.0 250.0, rotate 0.0 151.0 250.0]]");
	}

	@Test
	public void zoomButtonsZoomAboutTheMiddleWithoutMultitouch() throws IOException {
		start();
		takePhoto();
		assertTrue(text(R.id.helptext).contains("放大缩小按钮"));
		// The pivot is half the layout's width and height; 1.25 times 0.8 is 1, so the two clicks
		// cancel in size.
		String middle = activity.findViewById(R.id.mypiclayout).getWidth() / 2f + " "
				+ activity.findViewById(R.id.mypiclayout).getHeight() / 2f;
		activity.findViewById(R.id.btnzoomin).performClick();
		activity.findViewById(R.id.btnzoomout).performClick();
		assertShownEndsWith("post=[scale 1.25 1.25 " + middle + ", scale 0.8 0.8 " + middle + "]]");
	}

	@Test
	public void menuSwitchesBetweenAdjustingThePhotoAndSwitchingHair() throws IOException {
		start();
		takePhoto();
		assertEquals("更换发型", item(3).getTitle());
		select(3);
		assertEquals("调整照片", item(3).getTitle());
		assertTrue(text(R.id.helptext).startsWith("单指在屏幕上左右滑动"));
		assertNull(activity.findViewById(R.id.zoombtns));
		touch(ACTION_DOWN, 100, 200);
		touch(ACTION_MOVE, 130, 240);
		touch(ACTION_UP, 130, 240);
		// In hair mode a drag leaves the photo matrix as it was.
		assertShownEndsWith("post=[]]");

		select(3);
		assertEquals("更换发型", item(3).getTitle());
		assertTrue(text(R.id.helptext).startsWith("移动照片"));
		assertNotNull(activity.findViewById(R.id.zoombtns));
		touch(ACTION_DOWN, 130, 240);
		touch(ACTION_MOVE, 140, 240);
		// Back in photo mode a 10-pixel drag moves the photo again.
		assertShownEndsWith("post=[translate 10.0 0.0]]");
	}

	@Test
	public void flingsSwitchHairWithinTheFirstAndTheLast() throws IOException {
		start();
		takePhoto();
		select(3);
		// Child 1 of the frame layout is the hair switcher.
		ImageSwitcher switcher = (ImageSwitcher) ((ViewGroup) activity.findViewById(R.id.frameLayout)).getChildAt(1);
		// A right fling at the first hair stays at 1: the index stops at both ends.
		fling(1);
		assertEquals("第1个/共26个", text(R.id.hairindex));
		fling(-1);
		assertEquals("第2个/共26个", text(R.id.hairindex));
		assertEquals(R.drawable.h02, shadowOf(((ImageView) switcher.getCurrentView()).getDrawable()).getCreatedFromResId());
		assertNotNull(switcher.getInAnimation());
		// 30 left flings run past the last of 26 and stop at h26.
		for (int i = 0; i < 30; i++)
			fling(-1);
		assertEquals("第26个/共26个", text(R.id.hairindex));
		assertEquals(R.drawable.h26, shadowOf(((ImageView) switcher.getCurrentView()).getDrawable()).getCreatedFromResId());
		fling(1);
		assertEquals("第25个/共26个", text(R.id.hairindex));
	}

	@Test
	public void saveInsertsThePictureIntoTheGallery() throws IOException {
		start();
		takePhoto();
		// Media records the inserted values and gets the written bytes in saved.jpg.
		select(4);
		assertEquals("image/jpeg", Media.savedValues.getAsString(MediaStore.MediaColumns.MIME_TYPE));
		assertTrue(Media.saved.length() > 0);
		assertEquals("文件已保存至：content://media/external/images/media/1", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mailWritesTheJpegAndOffersMailClients() throws IOException {
		start();
		takePhoto();
		select(5);
		File jpeg = new File(storage, "hair.jpg");
		// hair.jpg is as wide as the photo layout on screen.
		assertEquals(activity.findViewById(R.id.mypiclayout).getWidth(), ImageIO.read(jpeg).getWidth());
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("我的新发型", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("created by lily’hair", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(jpeg), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void removingAdsUnder100PointsOffersTheOffersWall() {
		start();
		select(6);
		// The stub's balance starts at 0, so main reports the total as not enough.
		assertTrue(message().contains("(总数0)不足"));
		click(AlertDialog.BUTTON_POSITIVE);
		// The positive button opens the offers wall, a new dialog without the shortfall text, and
		// the banner stays.
		assertTrue(dialog().isShowing());
		assertFalse(message().contains("不足"));
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.AdLinearLayout)).getChildCount());
	}

	@Test
	public void removingAdsSpends100PointsAndRemovesTheBanner() {
		// Seeds the stub's points file with 150 before main asks for the balance.
		RuntimeEnvironment.getApplication().getSharedPreferences("waps_points", 0).edit().putInt("balance", 150).commit();
		start();
		select(6);
		assertTrue(message().contains("积分总数为150"));
		click(AlertDialog.BUTTON_POSITIVE);
		// Runs main-looper work due within the next 500 ms as well as what is due now.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		// 150 less the 100 spent leaves 50.
		assertTrue(message().contains("积分总额为:50"));
		assertEquals(0, activity.getSharedPreferences("HFX", 0).getInt("showad", 1));
		ViewGroup banner = (ViewGroup) activity.findViewById(R.id.AdLinearLayout);
		// The banner's content goes at once; the neutral button then takes the layout itself off
		// the screen, and item 6 hides.
		assertEquals(0, banner.getChildCount());
		click(AlertDialog.BUTTON_NEUTRAL);
		assertNull(activity.findViewById(R.id.AdLinearLayout));
		assertFalse(item(6).isVisible());
	}

	@Test
	public void failedPointsQueryShowsTheFailure() {
		start();
		// Calls main's failure callback directly, as AppConnect does on a failed request; the
		// error text itself is not shown.
		activity.getUpdatePointsFailed("network");
		assertEquals("获取积分余额失败", message());
	}

	@Test
	public void feedbackOpensTheFeedbackForm() {
		start();
		select(7);
		assertTrue(dialog().isShowing());
	}

	@Test
	public void shareWithoutSignInOpensTheSignInPage() throws Exception {
		start();
		// With no sinakey stored, main fetches a request token in background work and then opens
		// the sign-in page.
		select(8);
		finishBackgroundWork();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("lilyhair", view.getData().getScheme());
		assertNotNull(OAuthConstant.getInstance().getRequestToken());
		// The intent resolves to OAuthActivity, so the sign-in comes back to the app.
		assertEquals(OAuthActivity.class.getName(),
				activity.getPackageManager().resolveActivity(view, 0).activityInfo.name);
	}

	@Test
	public void shareAfterSignInPostsTheComposedPicture() throws Exception {
		activityWithSignIn();
		takePhoto();
		touch(ACTION_DOWN, 100, 200);
		// A 30, 40 drag gives the photo a matrix that the composed picture must repeat.
		touch(ACTION_MOVE, 130, 240);
		post();

		assertEquals("同步到新浪微博成功！", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The picture goes to tmp.png for the upload and is deleted afterwards.
		assertFalse(new File(storage, "tmp.png").exists());
		assertTrue(ShadowLog.getLogsForTag("Weibo").get(0).msg.startsWith("status \"new hair\" with tmp.png"));
		// Main leaves the composed bitmap in GlobalData; its description has one line per drawing:
		// a white fill (color -1), the photo with the on-screen matrix, then hair h01.
		String picture = shadowOf(GlobalData.get().bitmap).getDescription();
		String[] layers = picture.split("\n");
		assertEquals("draw color -1", layers[0].substring(layers[0].indexOf("draw")));
		assertTrue(picture, shownPhoto().endsWith(layers[1]));
		assertTrue(picture, layers[2].contains("drawable/h01"));
	}

	@Test
	public void failedShareClosesTheProgressAndSaysSo() throws Exception {
		activityWithSignIn();
		// Without a photo the post fails.
		post();
		assertEquals("同步到新浪微博失败！", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		ShadowToast.reset();
		takePhoto();
		// A folder in the place of tmp.png makes the upload fail even with a photo.
		assertTrue(new File(storage, "tmp.png").mkdir());
		post();
		assertEquals("同步到新浪微博失败！", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	private void post() throws Exception {
		select(8);
		((TextView) shadowOf(dialog()).getView()).setText("new hair");
		click(AlertDialog.BUTTON_POSITIVE);
		// Runs what main posts within 500 ms before waiting for the background upload.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		finishBackgroundWork();
	}

	private void activityWithSignIn() {
		// A stored key and secret count as signed in, so share goes straight to the status dialog.
		RuntimeEnvironment.getApplication().getSharedPreferences("HFX", 0).edit().putString("sinakey", "key")
				.putString("sinasecret", "secret").commit();
		start();
	}

	@Test
	public void backFromTheEditScreenReturnsToTheWelcomeScreen() throws IOException {
		start();
		takePhoto();
		activity.onBackPressed();
		assertFalse(editing());
		assertTrue(activity.findViewById(R.id.btnlibrary).isShown());
		assertEquals("晨光出品 免费版本:1.0", text(R.id.hairindex));
		assertFalse(item(3).isVisible());
	}

	@Test
	public void backFromTheWelcomeScreenClosesTheApp() {
		start();
		// Turns System.exit into an exception so the test survives it and can read the status; all
		// other permission checks pass.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission permission) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			activity.onBackPressed();
			fail();
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Cleared in finally so that later tests run without this manager.
			System.setSecurityManager(null);
		}
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void pauseAndResumeReportToAnalytics() {
		start();
		// Cleared so that the first two MobclickAgent entries are the pause and the resume.
		ShadowLog.clear();
		controller.pause().resume();
		assertEquals("pause " + main.class.getName(), ShadowLog.getLogsForTag("MobclickAgent").get(0).msg);
		assertEquals("resume " + main.class.getName(), ShadowLog.getLogsForTag("MobclickAgent").get(1).msg);
	}
}
