/*
 * Checks the wallpaper end to end under Robolectric with native drawing. Each test starts from an
 * engine that WallpaperHost.startEngine has sized and made visible. Tests change preferences or
 * item positions, then inspect pixels of a frame drawn to a 1080x1920 bitmap, item moves measured
 * by step, the handler's pending draw callback, or the next started activity. Preference changes
 * go through setPref, which idles the main looper so that the engine has reacted before the
 * assertions run.
 */
package com.valtevio.lwps.newyear;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs of the wallpaper, driven through the engine as the host drives it, then the rules they
 * rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ValteVioLWPTest {
	/**
	 * These match the surface size given to the engine, so frame pixel coordinates equal surface
	 * coordinates.
	 */
	private static final int W = WallpaperHost.WIDTH;
	private static final int H = WallpaperHost.HEIGHT;

	private ValteVioLWP.LwpEngine mEngine;
	private SharedPreferences mPrefs;

	@Before
	public void setUp() {
		mEngine = WallpaperHost.startEngine();
		// Mode 0 is private mode, and the name is the one the settings screen writes to, so both
		// sides share one file.
		mPrefs = RuntimeEnvironment.getApplication().getSharedPreferences(
				ValteVioLWP.SHARED_PREFS_NAME, 0);
	}

	private void setPref(String key, Object value) {
		SharedPreferences.Editor editor = mPrefs.edit();
		// Only Boolean and String values are handled; any other type fails on the String cast.
		if (value instanceof Boolean)
			editor.putBoolean(key, (Boolean) value);
		else
			editor.putString(key, (String) value);
		editor.commit();
		// Idling runs whatever the change posted to the main looper before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void release(float x, float y) {
		// Only an ACTION_UP is sent, with down and event times of 0 and no meta state.
		mEngine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	private Intent startedActivity() {
		// Robolectric removes the intent it returns, so a second call sees only later starts; it
		// is null when nothing was started.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private Bitmap drawn() {
		// Drawing goes straight to a bitmap's canvas, because the engine's holder gives no canvas
		// here.
		Bitmap frame = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		mEngine.draw(new Canvas(frame));
		return frame;
	}

	private static void assertColor(String color, Bitmap frame, int x, int y) {
		// parseColor of "#RRGGBB" gives an opaque colour, so the pixel must match exactly, alpha
		// included.
		assertEquals(color + " at " + x + "," + y, Color.parseColor(color),
				frame.getPixel(x, y));
	}

	/** How far update() moves the item, which is left back where it was. */
	private PointF step(Item item) {
		PointF before = new PointF(item.getPos().x, item.getPos().y);
		mEngine.update();
		PointF moved = new PointF(item.getPos().x - before.x, item.getPos().y - before.y);
		// The item keeps the copy, not its old PointF, so a point fetched earlier through getPos
		// no longer follows it.
		item.setPosition(before);
		return moved;
	}

	private boolean loopScheduled() {
		// Reads private fields by name, so renaming mHandler or mDrawLWP breaks these checks.
		Handler handler = ReflectionHelpers.getField(mEngine, "mHandler");
		// This is true only while the mDrawLWP runnable is posted and has not yet run.
		return handler.hasCallbacks(ReflectionHelpers.getField(mEngine, "mDrawLWP"));
	}

	private Item[] allItems() {
		// Holds the three pools of 25 plus the star, in the order bubbles, petals, balloons, star,
		// which is 76 items.
		Item[] items = new Item[76];
		System.arraycopy(mEngine.mBubbles, 0, items, 0, 25);
		System.arraycopy(mEngine.mPetals, 0, items, 25, 25);
		System.arraycopy(mEngine.mBalloons, 0, items, 50, 25);
		items[75] = mEngine.mSettingsItem;
		return items;
	}

	@Test
	public void startBuildsThePoolsTurnsTouchesOnAndStoresTheDefaults() {
		assertEquals(25, mEngine.mBubbles.length);
		assertEquals(25, mEngine.mPetals.length);
		assertEquals(25, mEngine.mBalloons.length);
		int flags = ReflectionHelpers.getField(mEngine, "mWindowFlags");
		// A cleared FLAG_NOT_TOUCHABLE means the window receives touches.
		assertEquals(0, flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		assertEquals("bg1", mPrefs.getString("imageList", null));
		assertEquals("baloons", mPrefs.getString("imageItemList", null));
		assertEquals("down", mPrefs.getString("imageDirectionList", null));
		assertFalse(mPrefs.getBoolean("hide_bubbles", true));
	}

	@Test
	public void aFrameShowsBackgroundMoviesCaptionDotsTitleItemsAndStar() {
		// Each point checked below lies inside the art placed here. The balloon at (100, 1500)
		// covers (145, 1560), and the star at (800, 1700) covers (860, 1760).
		mEngine.mBalloons[0].setPosition(new PointF(100, 1500));
		mEngine.mSettingsItem.setPosition(new PointF(800, 1700));
		Bitmap frame = drawn();
		assertColor("#0B1A3A", frame, 1070, 1900); // background
		assertColor("#9E9E9E", frame, 105, 500); // mainbgdots1
		assertColor("#B3E5FC", frame, 310, 770); // newyear
		assertColor("#E91E63", frame, 250, 1130); // happy
		assertColor("#FF9800", frame, 550, 490); // crackers
		assertColor("#F44336", frame, 145, 1560); // a balloon
		assertColor("#FFEB3B", frame, 860, 1760); // the star
		int caption = 0;
		// White pixels are counted over a 350x45 box, so the caption must be present without tying
		// the test to exact glyph placement.
		for (int x = 365; x < 715; x++)
			for (int y = 1325; y < 1370; y++)
				if (frame.getPixel(x, y) == Color.WHITE)
					caption++;
		assertTrue(caption > 100);
	}

	@Test
	public void itemsEnterAboveMoveDownAndRespawnPastTheBottom() {
		Item balloon = mEngine.mBalloons[0];
		float y = balloon.getPos().y;
		// A spawned item sits fully above the screen, between one and three of its heights up.
		assertTrue(y <= -balloon.getHeight() && y >= -3 * balloon.getHeight());
		PointF moved = step(balloon);
		assertEquals(0, moved.x, 0);
		assertTrue(moved.y > 0);
		// One pixel past H plus its height is beyond the exit line, so a single update respawns it
		// above the top.
		balloon.setPosition(new PointF(100, H + balloon.getHeight() + 1));
		mEngine.update();
		assertTrue(balloon.getPos().y < 0);
	}

	@Test
	public void theLoopRunsWhileVisibleAndStopsWhenHiddenDestroyedOrGone() {
		assertTrue(loopScheduled());
		// 100 ms of looper time lets the loop run and post itself again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(loopScheduled());
		mEngine.onVisibilityChanged(false);
		assertFalse(loopScheduled());
		// An offset change while hidden must not restart the loop.
		mEngine.onOffsetsChanged(0, 0, 0, 0, 0, 0);
		assertFalse(loopScheduled());
		mEngine.onVisibilityChanged(true);
		mEngine.onSurfaceDestroyed(mEngine.getSurfaceHolder());
		assertFalse(loopScheduled());
		mEngine.onVisibilityChanged(true);
		mEngine.onDestroy();
		assertFalse(loopScheduled());
	}

	@Test
	public void aReleaseOnTheStarOpensTheSettings() {
		// The release at (510, 510) lies 10 px inside the star's top-left corner.
		mEngine.mSettingsItem.setPosition(new PointF(500, 500));
		release(510, 510);
		Intent started = startedActivity();
		assertEquals(ValteVioLWPSettings.class.getName(),
				started.getComponent().getClassName());
	}

	@Test
	public void aReleaseSendsNearbyItemsOffAtRunSpeed() {
		Item near = mEngine.mBalloons[0];
		Item far = mEngine.mBalloons[1];
		near.setPosition(new PointF(300, 300));
		// The far item is 201 px off in x, one past the 200 px reach, so it keeps its own speed.
		// The near item, at the release point, moves (0, 12) per update.
		far.setPosition(new PointF(501, 300));
		release(300, 300);
		assertEquals(new PointF(0, 12), step(near));
		assertNotEquals(12, step(far).y, 0.01);
		// A release away from the star starts no activity.
		assertNull(startedActivity());
	}

	@Test
	public void aNewDirectionRespawnsTheShownPoolAndTheStarForIt() {
		setPref("imageDirectionList", "left");
		// Balloons are the default pool. After the switch to left, balloon 3 and the star are
		// respawned fully right of the screen and move in negative x.
		Item[] respawned = { mEngine.mBalloons[3], mEngine.mSettingsItem };
		for (Item item : respawned)
			assertTrue(item.getPos().x >= W + item.getWidth());
		for (Item item : respawned)
			assertTrue(step(item).x < 0);
	}

	@Test
	public void theSettingsScreenStoresChoicesWhereTheEngineReadsThem() throws Exception {
		PreferenceActivity settings = Robolectric.setupActivity(ValteVioLWPSettings.class);
		for (String key : new String[] { "imageList", "imageItemList",
				"imageDirectionList", "hide_bubbles" })
			assertTrue(key, settings.findPreference(key) != null);
		((ListPreference) settings.findPreference("imageDirectionList")).setValue("up");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("up", mPrefs.getString("imageDirectionList", null));
		assertTrue(mEngine.mBalloons[0].getPos().y >= H);

		Intent picker = new Intent("android.service.wallpaper.WallpaperService");
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// Parses the service's wallpaper meta-data as the system does. get(0) takes the first
		// service that answers the wallpaper intent.
		WallpaperInfo info = new WallpaperInfo(RuntimeEnvironment.getApplication(),
				pm.queryIntentServices(picker, PackageManager.GET_META_DATA).get(0));
		assertEquals(ValteVioLWPSettings.class.getName(), info.getSettingsActivity());
	}

	@Test
	public void lookUpsByNameFindResourcesAndFallBackWhenMissing() {
		ValteVioLWP service = Robolectric.setupService(ValteVioLWP.class);
		assertEquals("popfont", service.getStringResource("font_name_pop"));
		// Each lookup of a missing name gives an empty or zero result ("", 0, false or an empty
		// array) instead of throwing.
		assertEquals("", service.getStringResource("missing"));
		assertEquals(Color.WHITE, service.getColorResource("font_color_pop"));
		assertEquals(0, service.getColorResource("missing"));
		assertEquals(0, service.getIntegerResource("num_of_items"));
		// Asking for a string resource as a boolean gives false.
		assertFalse(service.getBooleanResource("font_name_pop"));
		assertFalse(service.getBooleanResource("missing"));
		assertArrayEquals(new String[] { "petal" }, service.getStringArrayResource("petals"));
		assertEquals(0, service.getStringArrayResource("right_fishes").length);
		assertEquals(1, service.getStringArrayResourceCount("baloons"));
		assertArrayEquals(new int[] { 30, 40, 50 },
				service.getIntegerArrayResource("bubbles_speed"));
		assertEquals(0, service.getIntegerArrayResource("fish_speed").length);
		Bitmap[] bubbles = service.getBitmaps("bubbles");
		assertEquals(100, bubbles[0].getWidth());
		assertEquals(0, service.getBitmaps("action_items").length);
		assertEquals(0, service.getBitmapsArray("fish_prefix", "num_of_items").length);
		assertEquals(new PointF(0, -1), service.getDirectionVector("up"));
		// The 200 draws only check the range: float bounds 1.9 and 4.2 give 1 to 4, and int bounds
		// 0 and 4 give 0 to 4.
		for (int i = 0; i < 200; i++) {
			int a = ValteVioLWP.randomInt(1.9f, 4.2f);
			int b = ValteVioLWP.randomInt(0, 4);
			assertTrue(a >= 1 && a <= 4 && b >= 0 && b <= 4);
		}
	}

	// Rules: the background and pool choices, with their fallbacks
	@Test
	public void eachBackgroundPlacesItsDotsAndTitleAndAnUnknownOneIsBg1() {
		String[] backgrounds = { "bg2", "bg7", "bg9" };
		String[] dots = { "#795548", "#CDDC39", "#9E9E9E" };
		// Each title point is the title's top-left for that background. The checked pixel is 475
		// right and 5 down from it, so for bg2 it is (775, 665). bg9 is not a known background, so
		// it must look like bg1.
		int[][] titles = { { 300, 660 }, { 340, 660 }, { 300, 760 } };
		for (int i = 0; i < backgrounds.length; i++) {
			setPref("imageList", backgrounds[i]);
			Bitmap frame = drawn();
			assertColor(dots[i], frame, 105, 500);
			assertColor("#B3E5FC", frame, titles[i][0] + 475, titles[i][1] + 5);
		}
	}

	@Test
	public void theChosenPoolIsDrawnAnUnknownOneAsBubblesAndNoneWhenHidden() {
		String[] choices = { "bubbles", "petals", "baloons", "confetti" };
		// shown gives the pool index each choice should draw; confetti is unknown, so it maps to
		// 0, the bubbles.
		int[] shown = { 0, 1, 2, 0 };
		String[] colors = { "#00E5FF", "#FF80AB", "#F44336" };
		// The loop runs one pass more than there are choices. The last pass keeps confetti and
		// sets hide_bubbles, so no pool may show.
		for (int c = 0; c <= choices.length; c++) {
			if (c < choices.length)
				setPref("imageItemList", choices[c]);
			else
				setPref("hide_bubbles", true);
			Item[] items = { mEngine.mBubbles[0], mEngine.mPetals[0], mEngine.mBalloons[0] };
			for (int i = 0; i < items.length; i++)
				items[i].setPosition(new PointF(100 + 200 * i, 1500));
			Bitmap frame = drawn();
			for (int i = 0; i < items.length; i++)
				assertColor(c < choices.length && shown[c] == i ? colors[i] : "#0B1A3A",
						frame, 140 + 200 * i, 1550);
		}
	}

	// Rules: each direction other than the default down, and an unknown one as right
	@Test
	public void eachDirectionSpawnsMovesRespawnsAndSendsTouchedItemsAlongIt() {
		String[] directions = { "up", "left", "right", "sideways" };
		int[][] vectors = { { 0, -1 }, { -1, 0 }, { 1, 0 }, { 1, 0 } };
		for (int d = 0; d < directions.length; d++) {
			int dx = vectors[d][0], dy = vectors[d][1];
			setPref("imageDirectionList", directions[d]);
			// Sends the same surface change the host would, then checks every item of the three
			// pools and the star.
			mEngine.onSurfaceChanged(mEngine.getSurfaceHolder(), PixelFormat.RGBA_8888, W, H);
			Item[] items = allItems();
			PointF[] spawned = new PointF[items.length];
			for (int i = 0; i < items.length; i++) {
				int size = dx != 0 ? items[i].getWidth() : items[i].getHeight();
				float before = beforeEntry(items[i].getPos(), dx, dy);
				// Every item must spawn fully outside the entry edge, between one and three sizes
				// before it, where size is width for horizontal travel and height for vertical.
				assertTrue(directions[d], before >= size && before <= 3 * size);
				spawned[i] = new PointF(items[i].getPos().x, items[i].getPos().y);
			}
			mEngine.update();
			for (int i = 0; i < items.length; i++) {
				float movedX = items[i].getPos().x - spawned[i].x;
				float movedY = items[i].getPos().y - spawned[i].y;
				// Each item must have moved forward along the direction and not at all across it.
				assertTrue(movedX * dx > 0 || movedY * dy > 0);
				assertEquals(0, dx != 0 ? movedY : movedX, 0);
			}

			Item item = mEngine.mBalloons[0];
			// The exit line lies 3 widths past the far edge for horizontal travel and 1 height for
			// vertical. With 20 px still to go, one update leaves the item on the screen side
			// (beforeEntry < 0); one pixel past the line, it is respawned before the entry edge.
			int past = dx != 0 ? 3 * item.getWidth() : item.getHeight();
			float exitX = dx > 0 ? W + past : -past, exitY = dy > 0 ? H + past : -past;
			item.setPosition(new PointF(dx != 0 ? exitX - dx * 20 : 300,
					dy != 0 ? exitY - dy * 20 : 300));
			mEngine.update();
			assertTrue(beforeEntry(item.getPos(), dx, dy) < 0);
			item.setPosition(new PointF(dx != 0 ? exitX + dx : 300, dy != 0 ? exitY + dy : 300));
			mEngine.update();
			assertTrue(beforeEntry(item.getPos(), dx, dy) > 0);

			item.setPosition(new PointF(300, 300));
			release(300, 300);
			// A release on the item sends it 12 px per update along the direction; for left that
			// is (-12, 0).
			assertEquals(new PointF(12 * dx, 12 * dy), step(item));
		}
	}

	/** How far the point lies before the entry edge of travel along (dx, dy). */
	private static float beforeEntry(PointF pos, int dx, int dy) {
		if (dx != 0)
			return dx > 0 ? -pos.x : pos.x - W;
		return dy > 0 ? -pos.y : pos.y - H;
	}

	// Rules: the touch
	@Test
	public void theStarsHitBoxIsHalfOpenAndOnlyAReleaseWhileVisibleActs() {
		mEngine.mSettingsItem.setPosition(new PointF(500, 500));
		// Releases 120 px right of or below the star's corner miss. A down event does nothing, and
		// a release while hidden is ignored. Only the last release, visible and on the corner,
		// opens the settings.
		release(620, 500);
		release(500, 620);
		mEngine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 500, 0));
		mEngine.onVisibilityChanged(false);
		release(500, 500);
		assertNull(startedActivity());
		mEngine.onVisibilityChanged(true);
		release(500, 500);
		assertTrue(startedActivity() != null);
	}

	@Test
	public void theTouchAreaReaches200PxEachWayAndActsOnTheShownPoolOnly() {
		setPref("imageItemList", "petals");
		Item corner = mEngine.mPetals[0];
		Item balloon = mEngine.mBalloons[0];
		// The petal is 200 px off the release on both axes and is still sent off, so the reach
		// includes 200 each way. The balloon at the release point keeps its speed, because its
		// pool is not shown.
		corner.setPosition(new PointF(500, 100));
		balloon.setPosition(new PointF(300, 300));
		release(300, 300);
		assertEquals(new PointF(0, 12), step(corner));
		assertNotEquals(12, step(balloon).y, 0.01);
	}

	// Rules: live settings
	@Test
	public void whileHiddenTheItemsAreNotRespawnedButTheStarIs() {
		mEngine.mBalloons[0].setPosition(new PointF(100, 100));
		mEngine.mSettingsItem.setPosition(new PointF(100, 100));
		// Hiding the items leaves the balloon where it was, but the star is respawned above the
		// screen for the default down direction.
		setPref("hide_bubbles", true);
		assertEquals(new PointF(100, 100), mEngine.mBalloons[0].getPos());
		assertTrue(mEngine.mSettingsItem.getPos().y < 0);
	}
}
