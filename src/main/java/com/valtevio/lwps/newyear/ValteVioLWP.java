/*
 * Runs an animated New Year live wallpaper. The outer service looks up resources by name, falling
 * back to an empty or zero value when a lookup fails, and creates one engine per wallpaper. Each
 * engine loads its bitmaps and two GIF movies when constructed, reads every preference into fields
 * through onSharedPreferenceChanged, and builds its moving items only once the surface reports its
 * size. A Handler loop then runs drawFrame, which moves the items, respawns those that have passed
 * the exit edge and draws the scene, then posts itself again while the wallpaper is visible. A
 * finger release either opens the settings screen, when it lands on the moving settings item, or
 * speeds up nearby items of the selected kind.
 */
package com.valtevio.lwps.newyear;

import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ValteVioLWP extends WallpaperService {
	/**
	 * Used both by the engine's getSharedPreferences call and by setDefaultValues in onCreate, so
	 * the defaults and the values the listener reads live in the same preferences file.
	 */
	public static final String SHARED_PREFS_NAME = "LiveWallpaperPrefs";

	/**
	 * Looks up a string-array resource, treats each entry as a drawable name and decodes it. When
	 * the array is missing, getStringArrayResource returns an empty array, so the result is empty
	 * as well.
	 */
	public Bitmap[] getBitmaps(String key) {
		Bitmap[] bitmaps;
		String[] bitmapNames = getStringArrayResource(key);
		if (bitmapNames.length == 0) {
			bitmaps = new Bitmap[0];
		} else {
			bitmaps = new Bitmap[bitmapNames.length];
			for (int i = 0; i < bitmapNames.length; i++) {
				bitmaps[i] = BitmapFactory.decodeResource(
						getResources(),
						getResources().getIdentifier(bitmapNames[i],
								"drawable", getPackageName()));
			}
		}
		return bitmaps;
	}

	/**
	 * Builds drawable names by appending 1 to count to a prefix string. For example, prefix "item"
	 * and count 3 give item1, item2 and item3. A missing count resource reads as 0, which yields
	 * an empty array.
	 */
	public Bitmap[] getBitmapsArray(String prefix_key, String count_key) {
		String itemPrefix = getStringResource(prefix_key);
		int itemCount = getIntegerResource(count_key);

		Bitmap[] bitmaps = new Bitmap[itemCount];

		for (int i = 0; i < itemCount; i++) {
			bitmaps[i] = BitmapFactory.decodeResource(
					getResources(),
					getResources().getIdentifier(itemPrefix + (i + 1),
							"drawable", getPackageName()));
		}
		return bitmaps;
	}

	/**
	 * Compares the string resource exactly with "true". Any other text, including "True" or the
	 * empty string returned for a missing resource, gives false.
	 */
	public boolean getBooleanResource(String name) {
		boolean result = false;
		try {
			if (getStringResource(name).equals("true"))
				result = true;
			else
				result = false;
		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * A failed lookup leaves the default 0, which as an ARGB colour is fully transparent black.
	 */
	public int getColorResource(String name) {
		int temp = 0;
		try {
			temp = getResources().getColor(
					getResources().getIdentifier(name, "color",
							getPackageName()));
		} catch (Exception e) {

		}
		return temp;
	}

	/**
	 * Maps a direction word to a unit vector in screen coordinates, where y grows downward, so
	 * "up" gives (0,-1). The match is case-sensitive: any other word, such as "Up", keeps the
	 * default (1,0), which means right.
	 */
	public PointF getDirectionVector(String dir) {
		// left,right,up, down
		int x = 1, y = 0;
		if (dir.equals("left")) {
			x = -1;
			y = 0;
		}

		if (dir.equals("right")) {
			x = 1;
			y = 0;
		}
		if (dir.equals("up")) {
			x = 0;
			y = -1;
		}
		if (dir.equals("down")) {
			x = 0;
			y = 1;
		}
		return new PointF(x, y);
	}

	/**
	 * Resolves the name under the "array" type. Any failure returns an empty array, so callers can
	 * always read its length.
	 */
	public int[] getIntegerArrayResource(String name) {
		int[] temp = new int[0];
		try {
			temp = getResources()
					.getIntArray(
							getResources().getIdentifier(name, "array",
									getPackageName()));
		} catch (Exception e) {

		}
		return temp;
	}

	/**
	 * Returns 0 on a failed lookup. getBitmapsArray turns that 0 into an empty bitmap array.
	 */
	public int getIntegerResource(String name) {
		int temp = 0;
		try {
			temp = getResources().getInteger(
					getResources().getIdentifier(name, "integer",
							getPackageName()));
		} catch (Exception e) {

		}
		return temp;
	}

	/**
	 * Returns an empty array on failure. getBitmaps and getStringArrayResourceCount depend on
	 * this.
	 */
	public String[] getStringArrayResource(String name) {
		String[] temp = new String[0];
		try {
			temp = getResources().getStringArray(
					getResources().getIdentifier(name, "array",
							getPackageName()));
		} catch (Exception e) {

		}
		return temp;
	}

	/**
	 * The constructor uses this count to decide whether the item pools get any slots at all.
	 */
	public int getStringArrayResourceCount(String key) {
		return getStringArrayResource(key).length;
	}

	/**
	 * Returns the empty string on failure, so callers such as getBooleanResource can call methods
	 * on the result without a null check.
	 */
	public String getStringResource(String name) {
		String temp = "";
		try {
			temp = getResources().getString(
					getResources().getIdentifier(name, "string",
							getPackageName()));
		} catch (Exception e) {

		}
		return temp;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		System.gc();
	}

	@Override
	public Engine onCreateEngine() {
		// Each engine gets its own bitmaps, movies, item pools and preference listener.
		return new LwpEngine();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Truncates both bounds toward zero, then picks uniformly with both ends included. For
	 * example, randomInt(0.7f, 2.9f) picks from 0, 1 or 2.
	 */
	public static int randomInt(float min, float max) {
		return (int) min + (int) (Math.random() * ((int) max - (int) min + 1));
	}

	/**
	 * Both bounds are inclusive. For example, randomInt(-9, 18) computes random*28, truncates it
	 * to 0..27, then adds -9 to give -9..18.
	 */
	public static int randomInt(int min, int max) {
		return (int) (Math.random() * (max - min + 1)) + min;
	}

	/**
	 * Reads the whole stream into memory so that Movie.decodeByteArray can parse the GIF from one
	 * byte array.
	 */
	private static byte[] streamToBytes(InputStream is) {
		ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
		byte[] buffer = new byte[1024];
		int len;
		try {
			// Reads until end of stream. An IOException ends the copy, and the bytes read so far
			// are returned. The stream is closed either way.
			while ((len = is.read(buffer)) >= 0) {
				os.write(buffer, 0, len);
			}
		} catch (IOException e) {
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		return os.toByteArray();
	}

	class LwpEngine extends Engine implements
			SharedPreferences.OnSharedPreferenceChangeListener {
		/**
		 * Half the side, in pixels, of the square around a touch. Items whose position falls
		 * inside this square are sped up.
		 */
		private static final float BUBBLE_AREA = 200.0f;

		/**
		 * Speed magnitude given to touched items. It is multiplied by the unit direction vector,
		 * so it acts along the axis of travel.
		 */
		public static final int BUBBLE_RUN_SPEED = 12;

		private static final boolean DECODE_STREAM = false;

		/**
		 * Argument passed to every Item.update call in update().
		 */
		public static final int FISH_RUN_SPEED = 10;
		/**
		 * drawFrame posts the next frame after FPS / 10 ms, which is a 10 ms delay.
		 */
		static final int FPS = 100;
		/**
		 * Slot count for each of the three moving-item pools when the "bubbles" array resource is
		 * not empty.
		 */
		private static final int NO_OF_BUBBLES = 25;

		private InputStream gifInputHappyStream;
		private InputStream gifInputStream;

		/** GIF VARIABLES **/
		private Movie mBFHappyMovie;
		/**
		 * Set in initPaintObjects. draw only plays the two movies when this one is non-null.
		 */
		private Movie mBFMovie;
		/**
		 * The start times anchor playback: draw takes (uptime - start) modulo the duration, so
		 * each GIF loops from its own start.
		 */
		private long mBFMovieHappyStart;
		private long mBFMovieStart;
		/** END OF GIF VARABLES **/

		private int[] mBubbleSpeedValues;
		/**
		 * Shared by bubbles, petals, balloons and the settings item, for spawning, speed and exit
		 * checks. It is set from the direction preference.
		 */
		private PointF mBubblesDirectionVector;
		private int[] mFishSpeedValues;
		Item mSettingsItem;

		private Paint mPaint_PopText;
		private Paint mPaint_StreakCounter;
		private Paint mPaint_StreakPop;

		private String mPopStyle;
		private String[] mPopText;
		/**
		 * Always set to the "down" vector in onSharedPreferenceChanged, whatever the preference
		 * says.
		 */
		private PointF mRightFishDirectionVector;
		private String mSelectedSpeedValue;
		private int[] mSpeedValues;
		/**
		 * When false, drawFrame does not post another frame, which stops the loop.
		 */
		private boolean mVisible;

		private Bitmap mainbgdots1;
		private Bitmap mainbgdots2;
		private Bitmap mainbgdots3;
		private Bitmap mainbgdots4;
		private Bitmap mainbgdots5;
		private Bitmap mainbgdots6;
		private Bitmap mainbgdots7;
		private Bitmap newyear;
		int smsCount;
		private int tHeight;
		int mainBgCntr=0;
		boolean isRev=false;
		/**
		 * Bound to the looper of the thread that constructs the engine. mDrawLWP runs on that
		 * thread.
		 */
		private final Handler mHandler = new Handler();
		private float mTouchX = -1;
		private float mTouchY = -1;
		/**
		 * The same Runnable instance is posted and removed every time, so removeCallbacks can
		 * cancel a pending frame.
		 */
		private final Runnable mDrawLWP = new Runnable() {
			public void run() {
				drawFrame();
			}
		};

		private int mRightFishes_count = 0;
		private int mBubbles_count = 0;
		private int FRAMES_SIZE = 1;
		long now=0;
		private int mCanvasWidth = 0;
		private int mCanvasHeight = 0;
		/**
		 * Arrays of FRAMES_SIZE slots. Only slot 0 is filled, by getAllBgImages.
		 */
		private Bitmap[] mainBgBitmapImages=new Bitmap[FRAMES_SIZE];
		private Bitmap[] mainRoseBgBitmapImages=new Bitmap[FRAMES_SIZE];
		private Bitmap[] mainOrchidsBgBitmapImages=new Bitmap[FRAMES_SIZE];
		private Bitmap[] mainGerberaBgBitmapImages=new Bitmap[FRAMES_SIZE];
		
		private ArrayList<Pop_Item> mPopItems = new ArrayList<Pop_Item>();
		/**
		 * Width of the random jitter added to configured speed values in the two speed methods.
		 */
		private final int SPEED_VARIANCE = 18;
		private final int BUBBLE_SPEED_VARIANCE = SPEED_VARIANCE / 9;
		private boolean mDisableInteraction = false;
		private boolean mDisableInteractionChecked = false;
		private boolean mHideItemsChecked = false;
		private boolean mHideButterfliesChecked = false;

		private String mSelectedBackground = "bg1";
		private String mSelectedMovingItem = "baloons";
		private String mSelectedDirection = "down";
		private boolean isBubble = false;

		private final int POSITIONAL_VARIANCE = 3;
		/**
		 * Touch handling only acts while this is true. onVisibilityChanged sets it.
		 */
		private boolean mIsLWPActive = true;
		Item[] mRightFishes;
		Item[] mBubbles;
		Item[] mPetals;
		Item[] mBalloons;
		private SharedPreferences mPrefs;
		private Resources mResources;
		private Bitmap[] mRightFishesBitmaps;
		private Bitmap[] mBubblesBitmaps;
		private Bitmap[] mPetalsBitmaps;
		private Bitmap[] mBalloonsBitmaps;
		private Bitmap[] mPopImages;

		private Bitmap settingsImage;

		/**
		 * The pools are sized here but their slots stay null until initItems runs from
		 * onSurfaceChanged. Calling onSharedPreferenceChanged with a null key loads every
		 * preference now. This is safe before the bitmaps are loaded because its reset loops skip
		 * null slots and mSettingsItem is still null.
		 */
		LwpEngine() {

			int numOfItems = getIntegerResource("num_of_items");

			mRightFishes_count = getStringArrayResourceCount("right_fishes");

			mBubbles_count = getStringArrayResourceCount("bubbles");

			// With no fish images the fish pool gets zero slots, so no fish reset ever needs a
			// fish bitmap.
			if (mRightFishes_count == 0)
				numOfItems = 0;

			mRightFishes = new Item[numOfItems];
			// All three pools take their size from the "bubbles" array count, not from the sizes
			// of their own image arrays.
			mBubbles = new Item[(mBubbles_count == 0) ? 0 : NO_OF_BUBBLES];
			mPetals = new Item[(mBubbles_count == 0) ? 0 : NO_OF_BUBBLES];
			mBalloons = new Item[(mBubbles_count == 0) ? 0 : NO_OF_BUBBLES];

			mPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			onSharedPreferenceChanged(mPrefs, null);

			mResources = getResources();

			mRightFishesBitmaps = getBitmaps("right_fishes");
			mBubblesBitmaps = getBitmaps("bubbles");
			mPetalsBitmaps = getBitmaps("petals");
			mBalloonsBitmaps = getBitmaps("baloons");
			mPopImages = getBitmaps("action_items");
			settingsImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.settingsstar);
			
			getAllBgImages();
			
			initPaintObjects();
		}
		
		/**
		 * Only frame 0 is loaded. The rose array shares the very same Bitmap object rather than
		 * holding its own copy.
		 */
		private void getAllBgImages(){
			mainBgBitmapImages[0] = getAnimatedBgResource(R.drawable.main_bg1);
			mainRoseBgBitmapImages[0] = mainBgBitmapImages[0];
		}

		/**
		 * Runs on every surface size change and replaces every slot with a new Item placed and
		 * timed for the current canvas size. A vertical direction sets isBubble; a horizontal one
		 * leaves its current value.
		 */
		void initItems() {
			if (mSelectedDirection.equalsIgnoreCase("up")
					|| mSelectedDirection.equalsIgnoreCase("down")) {
				isBubble = true;
			}

			Bitmap tempBitmap;
			int i;

			for (i = 0; i < mBubbles.length; i++) {
				tempBitmap = getRandomBitmap(mBubblesBitmaps);
				mBubbles[i] = new Item(getBubbleRandomPosition(tempBitmap),
						getBubbleRandomSpeed(), tempBitmap, isBubble, false);
			}

			for (i = 0; i < mPetals.length; i++) {
				tempBitmap = getRandomBitmap(mPetalsBitmaps);
				mPetals[i] = new Item(getBubbleRandomPosition(tempBitmap),
						getBubbleRandomSpeed(), tempBitmap, isBubble, false);
			}

			for (i = 0; i < mBalloons.length; i++) {
				tempBitmap = getRandomBitmap(mBalloonsBitmaps);
				mBalloons[i] = new Item(getBubbleRandomPosition(tempBitmap),
						getBubbleRandomSpeed(), tempBitmap, isBubble, false);
			}

			mSettingsItem = new Item(getBubbleRandomPosition(settingsImage),
					getBubbleRandomSpeed(), settingsImage, isBubble, false);

		}

		/**
		 * Spawns just outside the edge the item enters from. For a downward vector and a 50 px
		 * tall bitmap, y is picked in 50..150 and negated to -150..-50, so the item starts above
		 * the top edge. The cross-axis coordinate is chosen so the whole bitmap fits on screen.
		 */
		public PointF getRightFishRandomPosition(Bitmap bmp) {
			PointF pos = new PointF();

			if (mRightFishDirectionVector.x == 0) {
				pos.x = randomInt(0, mCanvasWidth - bmp.getWidth());
				pos.y = randomInt(bmp.getHeight(), bmp.getHeight() * 3);
				pos.y = (mRightFishDirectionVector.y == 1) ? (0 - pos.y)
						: (mCanvasHeight + pos.y);
			} else {
				pos.x = randomInt(bmp.getWidth(), bmp.getWidth() * 3);
				pos.x = (mRightFishDirectionVector.x == 1) ? (0 - pos.x)
						: (mCanvasWidth + pos.x);
				pos.y = randomInt(0, mCanvasHeight - bmp.getHeight());
			}

			return pos;
		}

		/**
		 * Same placement rule as the fish version, but driven by mBubblesDirectionVector.
		 * resetSettingsItem also uses it for the settings item.
		 */
		public PointF getBubbleRandomPosition(Bitmap bmp) {
			PointF pos = new PointF();

			if (mBubblesDirectionVector.x == 0) {
				pos.x = randomInt(0, mCanvasWidth - bmp.getWidth());
				pos.y = randomInt(bmp.getHeight(), bmp.getHeight() * 3);
				pos.y = (mBubblesDirectionVector.y == 1) ? (0 - pos.y)
						: (mCanvasHeight + pos.y);
			} else {
				pos.x = randomInt(bmp.getWidth(), bmp.getWidth() * 3);
				pos.x = (mBubblesDirectionVector.x == 1) ? (0 - pos.x)
						: (mCanvasWidth + pos.x);
				pos.y = randomInt(0, mCanvasHeight - bmp.getHeight());
			}

			return pos;
		}
		
		/**
		 * Chooses a 540x960 reference size when the screen ratio is closer to 9:16 than to 4:3,
		 * and 640x480 otherwise. It scales that size to cover the screen: first to match the
		 * width, then to match the height if the result is too short. For a 1080x2340 screen, a
		 * scale of 2 gives a height of 1920, which is under 2340, so the scale becomes 2.4375 and
		 * the result is 1316x2340. The decoded bitmap's own size is not used. It also stores
		 * tHeight.
		 */
		private Bitmap getAnimatedBgResource(int imgResId) {
			Bitmap mainBackground = null;

			Point size = new Point(1, 1);

			DisplayMetrics dm = getResources().getDisplayMetrics();

			int tWidth = dm.widthPixels;
			tHeight = dm.heightPixels;

			float tRatio = (float) tWidth / tHeight;

			if (Math.abs((9f / 16f) - tRatio) < Math.abs((4f / 3f) - tRatio)) {
				mainBackground = BitmapFactory.decodeResource(getResources(),
						imgResId);
				size.x = 540;
				size.y = 960;
			} else {
				mainBackground = BitmapFactory.decodeResource(getResources(),
						imgResId);
				size.x = 640;
				size.y = 480;
			}

			float scaleFactor = (float) tWidth / size.x;
			if (size.y * scaleFactor < tHeight)
				scaleFactor = (float) tHeight / size.y;

			int scaledWidth = (int) ((size.x * scaleFactor) + 0.5);
			int scaledHeight = (int) ((size.y * scaleFactor) + 0.5);

			return Bitmap.createScaledBitmap(mainBackground, scaledWidth,
					scaledHeight, true);
		}

		/**
		 * Decodes the overlay bitmaps, anchors both movie clocks, decodes the two GIFs through
		 * streamToBytes, and builds the text paint with a font file from assets named by the
		 * "font_name_pop" string resource.
		 */
		public void initPaintObjects() {
			newyear = BitmapFactory.decodeResource(getResources(),
					R.drawable.newyear);
			mainbgdots1 = BitmapFactory.decodeResource(getResources(),
					R.drawable.mainbgdots1);
			mainbgdots2 = BitmapFactory.decodeResource(getResources(),
					R.drawable.mainbgdots2);
			mainbgdots3 = BitmapFactory.decodeResource(getResources(),
					R.drawable.mainbgdots3);
			mainbgdots4 = BitmapFactory.decodeResource(getResources(),
					R.drawable.mainbgdots4);
			mainbgdots5 = BitmapFactory.decodeResource(getResources(),
					R.drawable.mainbgdots5);
			mainbgdots6 = BitmapFactory.decodeResource(getResources(),
					R.drawable.mainbgdots6);
			mainbgdots7 = BitmapFactory.decodeResource(getResources(),
					R.drawable.mainbgdots7);

			// GET GIF AND PLAY IT
			now = SystemClock.uptimeMillis();
			// Zero means the clocks were never set. Both movies start from the same instant.
			if (mBFMovieStart == 0) { // first time
				mBFMovieStart = now;
				mBFMovieHappyStart = now;
			}
			gifInputHappyStream = getApplicationContext().getResources()
					.openRawResource(R.drawable.happy);
			gifInputStream = getApplicationContext().getResources()
					.openRawResource(R.drawable.crackers);

			byte[] arrayHappy = streamToBytes(gifInputHappyStream);
			mBFHappyMovie = Movie.decodeByteArray(arrayHappy, 0,
					arrayHappy.length);

			byte[] array = streamToBytes(gifInputStream);
			mBFMovie = Movie.decodeByteArray(array, 0, array.length);
			// END - GET A GIF AND PLAY IT

			mPaint_PopText = new Paint();
			mPaint_PopText.setAntiAlias(true);
			mPaint_PopText.setColor(getColorResource("font_color_pop"));
			mPaint_PopText.setTypeface(Typeface.createFromAsset(getAssets(),
					"fonts/" + getStringResource("font_name_pop") + ".ttf"));
			mPaint_PopText.setTextSize(50);
		}

		/**
		 * Touch events must be enabled, or onTouchEvent is never called. With readAgain false,
		 * setDefaultValues only writes the XML defaults if it has not already done so before.
		 */
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);

			setTouchEventsEnabled(true);

			PreferenceManager.setDefaultValues(ValteVioLWP.this.getBaseContext(),
					SHARED_PREFS_NAME, MODE_PRIVATE, R.xml.lwp_settings, false);
			System.gc();
		}

		/**
		 * Cancels any queued frame and detaches the listener, so neither the handler nor the
		 * preferences call into a destroyed engine.
		 */
		@Override
		public void onDestroy() {
			super.onDestroy();
			mHandler.removeCallbacks(mDrawLWP);
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);
		}

		/**
		 * The offsets are not read. Each call just draws a frame, and that frame also reschedules
		 * the loop.
		 */
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			drawFrame();
		}

		/**
		 * The key is ignored: every call re-reads all preferences, which is why the constructor
		 * can pass null. It then respawns the fish, the pool of the selected kind and the settings
		 * item so they follow the new direction.
		 */
		@Override
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) {

			mHideItemsChecked = sharedPreferences.getBoolean("hide_bubbles",
					false);

			mHideButterfliesChecked = sharedPreferences.getBoolean(
					"hide_butterflies", false);
			mDisableInteractionChecked = sharedPreferences.getBoolean(
					"disable_interaction", false);

			mSelectedSpeedValue = sharedPreferences.getString("speed_settings",
					"standard");

			mSelectedBackground = sharedPreferences
					.getString("imageList", "bg1");

			mSelectedMovingItem = sharedPreferences.getString("imageItemList",
					"baloons");

			mSelectedDirection = sharedPreferences.getString(
					"imageDirectionList", "down");

			if (mSelectedDirection.equalsIgnoreCase("up")
					|| mSelectedDirection.equalsIgnoreCase("down")) {
				isBubble = true;
			}

			// Both speed tables must be loaded before the reset calls below, because the
			// random-speed methods index into them.
			mFishSpeedValues = getIntegerArrayResource("fish_speed");

			mBubbleSpeedValues = getIntegerArrayResource("bubbles_speed");

			mRightFishDirectionVector = getDirectionVector("down");

			mBubblesDirectionVector = getDirectionVector(mSelectedDirection);

			// The null checks matter because the constructor calls this method before initItems
			// has filled the arrays.
			for (Item fish : mRightFishes)
				if (fish != null)
					resetRightFishItem(fish);

			// When items are hidden, none of the pools is reset here.
			if (!mHideItemsChecked) {
				Item bubble;
				int i, n;

				if (mSelectedMovingItem.equalsIgnoreCase("bubbles")) {
					for (i = 0, n = mBubbles.length; i < n; i++) {
						bubble = mBubbles[i];
						if (bubble != null) {
							bubble.setBubble(isBubble);
							resetBubbleItem(bubble);
						}
					}
				} else if (mSelectedMovingItem.equalsIgnoreCase("petals")) {
					for (i = 0, n = mPetals.length; i < n; i++) {
						bubble = mPetals[i];
						if (bubble != null) {
							bubble.setBubble(isBubble);
							resetPetalsItem(bubble);
						}
					}
				} else if (mSelectedMovingItem.equalsIgnoreCase("baloons")) {
					for (i = 0, n = mBalloons.length; i < n; i++) {
						bubble = mBalloons[i];
						if (bubble != null) {
							bubble.setBubble(isBubble);
							resetBalloonsItem(bubble);
						}
					}
				} else {
					for (i = 0, n = mBubbles.length; i < n; i++) {
						bubble = mBubbles[i];
						if (bubble != null) {
							bubble.setBubble(isBubble);
							resetBubbleItem(bubble);
						}
					}
				}
			}

			if (mSettingsItem != null)
				resetSettingsItem(mSettingsItem);

		}

		/**
		 * The size must be stored before initItems, because spawn positions use the canvas bounds
		 * and speeds are scaled from mCanvasHeight.
		 */
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			mCanvasWidth = width;
			mCanvasHeight = height;
			initItems();
			drawFrame();
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Clearing mVisible stops drawFrame from posting again, in addition to removing any
			// frame already queued.
			mVisible = false;
			mHandler.removeCallbacks(mDrawLWP);

		}

		/**
		 * Only a finger release while the wallpaper is active has an effect. The settings hit test
		 * treats the item's position as its top-left corner and uses half-open ranges. Otherwise
		 * every item of the selected pool within the 200 px square around the touch gets its speed
		 * replaced. An unknown item kind falls back to the bubbles pool, as it does in draw and in
		 * the preference handler.
		 */
		@Override
		public void onTouchEvent(MotionEvent event) {
			mTouchX = event.getX();
			mTouchY = event.getY();
			if (event.getAction() == MotionEvent.ACTION_UP && mIsLWPActive) {
				if (mTouchX >= mSettingsItem.getPos().x
						&& mTouchX < mSettingsItem.getPos().x
								+ settingsImage.getWidth()
						&& mTouchY >= mSettingsItem.getPos().y
						&& mTouchY < mSettingsItem.getPos().y
								+ settingsImage.getHeight()) {

					openSettings();
				} else {
					PointF pos;
					if (mSelectedMovingItem.equalsIgnoreCase("bubbles")) {
						for (Item p : mBubbles) {
							pos = p.getPos();
							if (pos.x >= mTouchX - BUBBLE_AREA
									&& pos.x <= mTouchX + BUBBLE_AREA
									&& pos.y >= mTouchY - BUBBLE_AREA
									&& pos.y <= mTouchY + BUBBLE_AREA) {

								// The new speed is 12 px along the direction of travel, so the
								// item still leaves by the exit edge and respawns.
								if (mSelectedDirection.equalsIgnoreCase("up")) {
									p.setSpeed(new PointF(0,
											-BUBBLE_RUN_SPEED)); // up
								} else {
									p.setSpeed(new PointF(mBubblesDirectionVector.x
											* BUBBLE_RUN_SPEED, mBubblesDirectionVector.y
											* BUBBLE_RUN_SPEED));
								}
							}
						}
					} else if (mSelectedMovingItem.equalsIgnoreCase("petals")) {
						for (Item p : mPetals) {
							pos = p.getPos();
							if (pos.x >= mTouchX - BUBBLE_AREA
									&& pos.x <= mTouchX + BUBBLE_AREA
									&& pos.y >= mTouchY - BUBBLE_AREA
									&& pos.y <= mTouchY + BUBBLE_AREA) {

								if (mSelectedDirection.equalsIgnoreCase("up")) {
									p.setSpeed(new PointF(0,
											-BUBBLE_RUN_SPEED)); // up
								} else {
									p.setSpeed(new PointF(mBubblesDirectionVector.x
											* BUBBLE_RUN_SPEED, mBubblesDirectionVector.y
											* BUBBLE_RUN_SPEED));
								}

							}
						}
					} else if (mSelectedMovingItem.equalsIgnoreCase("baloons")) {
						for (Item p : mBalloons) {
							pos = p.getPos();
							if (pos.x >= mTouchX - BUBBLE_AREA
									&& pos.x <= mTouchX + BUBBLE_AREA
									&& pos.y >= mTouchY - BUBBLE_AREA
									&& pos.y <= mTouchY + BUBBLE_AREA) {

								if (mSelectedDirection.equalsIgnoreCase("up")) {
									p.setSpeed(new PointF(0,
											-BUBBLE_RUN_SPEED)); // up
								} else {
									p.setSpeed(new PointF(mBubblesDirectionVector.x
											* BUBBLE_RUN_SPEED, mBubblesDirectionVector.y
											* BUBBLE_RUN_SPEED));
								}
							}
						}
					} else {
						for (Item p : mBubbles) {
							pos = p.getPos();
							if (pos.x >= mTouchX - BUBBLE_AREA
									&& pos.x <= mTouchX + BUBBLE_AREA
									&& pos.y >= mTouchY - BUBBLE_AREA
									&& pos.y <= mTouchY + BUBBLE_AREA) {

								if (mSelectedDirection.equalsIgnoreCase("up")) {
									p.setSpeed(new PointF(0,
											-BUBBLE_RUN_SPEED)); // up
								} else {
									p.setSpeed(new PointF(mBubblesDirectionVector.x
											* BUBBLE_RUN_SPEED, mBubblesDirectionVector.y
											* BUBBLE_RUN_SPEED));
								}

							}
						}
					}
				}
			}
			super.onTouchEvent(event);
		}

		/**
		 * Opens the call list by MIME type. Starting an activity from a service context requires
		 * FLAG_ACTIVITY_NEW_TASK.
		 */
		void openCallLogs() {

			Intent showCallLog = new Intent();
			showCallLog.setAction(Intent.ACTION_VIEW);

			showCallLog.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			showCallLog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			showCallLog.setType("vnd.android.cursor.dir/calls");
			startActivity(showCallLog);
		}

		/**
		 * Opens the contacts list by MIME type, with the same task flags as openCallLogs.
		 */
		void openContacts() {

			Intent showContacts = new Intent();
			showContacts.setAction(Intent.ACTION_VIEW);

			showContacts.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			showContacts.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			showContacts.setType("vnd.android.cursor.dir/contact");
			startActivity(showContacts);
		}

		/**
		 * Starts the settings activity through an explicit intent. NEW_TASK is needed because the
		 * context is a service and not an activity.
		 */
		void openSettings() {
			Intent showSettings = new Intent(getApplicationContext(),
					ValteVioLWPSettings.class);
			showSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			showSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(showSettings);
		}

		/**
		 * Opens the messaging app by MIME type.
		 */
		void openMessages() {
			Intent msgIntent = new Intent(Intent.ACTION_VIEW);
			msgIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			msgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			msgIntent.setType("vnd.android-dir/mms-sms");
			startActivity(msgIntent);
		}

		/**
		 * Starts a web search with the fixed query "Android".
		 */
		void openBrowser() {
			Intent browserIntent = new Intent(Intent.ACTION_WEB_SEARCH);
			browserIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			browserIntent.putExtra(SearchManager.QUERY,"Android");
			startActivity(browserIntent);
		}

		/**
		 * Opens a fixed store URL with ACTION_VIEW.
		 */
		void openMyApps() {
			String url = "https://play.google.com/store/apps/developer?id=Example+Developer";
			Intent myAppsIntent = new Intent(Intent.ACTION_VIEW);
			myAppsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			myAppsIntent.setData(Uri.parse(url));
			startActivity(myAppsIntent);
		}

		/**
		 * Becoming visible restarts the loop by drawing at once, since drawFrame posts the next
		 * frame. Becoming hidden cancels the queued frame and stops touch handling.
		 */
		@Override
		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			if (visible) {

				mIsLWPActive = true;
				drawFrame();
			} else {
				mIsLWPActive = false;
				mHandler.removeCallbacks(mDrawLWP);
			}

		}

		/**
		 * Bounds are inclusive, so every index in the array can be chosen. The array must not be
		 * empty: randomInt(0, -1) returns 0, and index 0 is then out of range.
		 */
		private Bitmap getRandomBitmap(Bitmap[] bitmapArray) {
			return bitmapArray[randomInt(0, bitmapArray.length - 1)];
		}

		/**
		 * The jitter's lower bound is always -9. The upper bound is -9 or 18 with even odds, so
		 * half the time the jitter is exactly -9 and otherwise it falls in -9..18. A table value
		 * of 50 with jitter 0 on a 1920 px tall canvas gives 50/100 * 1920/100 = 9.6 px along the
		 * travel axis.
		 */
		private PointF getRightFishRandomSpeed() {

			PointF speed;
			int smallChange = randomInt(
					-SPEED_VARIANCE / 2,
					(int) ((Math.random() > 0.5) ? -0.5 * SPEED_VARIANCE
							: SPEED_VARIANCE));
			int randomSpeedValue = mFishSpeedValues[randomInt(0,
					mFishSpeedValues.length - 1)];
			int newSpeedValue = randomSpeedValue + smallChange;

			float tempSpeed = ((float) newSpeedValue / 100) * mCanvasHeight / 100;
			if (mRightFishDirectionVector.x == 0)
				speed = new PointF(0, mRightFishDirectionVector.y * tempSpeed);
			else
				speed = new PointF(mRightFishDirectionVector.x * tempSpeed, 0);

			return speed;
		}

		/**
		 * Uses the same jitter and scaling as the fish speed, but reads the bubbles speed table
		 * and mBubblesDirectionVector.
		 */
		private PointF getBubbleRandomSpeed() {
			PointF speed;
			int smallChange = randomInt(
					-SPEED_VARIANCE / 2,
					(int) ((Math.random() > 0.5) ? -0.5 * SPEED_VARIANCE
							: SPEED_VARIANCE));
			int randomSpeedValue = mBubbleSpeedValues[randomInt(0,
					mBubbleSpeedValues.length - 1)];
			int newSpeedValue = randomSpeedValue + smallChange;

			float tempSpeed = ((float) newSpeedValue / 100) * mCanvasHeight / 100;
			if (mBubblesDirectionVector.x == 0)
				speed = new PointF(0, mBubblesDirectionVector.y * tempSpeed);
			else
				speed = new PointF(mBubblesDirectionVector.x * tempSpeed, 0);

			return speed;
		}

		/**
		 * Draws in layers: the scaled background, the two looping GIFs and the title text, the
		 * overlay and title image for the selected background, the selected item pool, and finally
		 * the settings item on top. Every pool slot and mSettingsItem must already be created by
		 * initItems.
		 */
		void draw(Canvas canvas) {
			canvas.drawBitmap(mainBgBitmapImages[mainBgCntr], 0, 0, null);
			/** GIF PLAY **/
			if (mBFMovie != null) {
				int dur = mBFMovie.duration();
				// A zero duration would make the modulo below throw, so a 10 s cycle is used
				// instead.
				if (dur == 0) {
					dur = 10000;
				}
				// For example, 25,300 ms since the start with a 2000 ms duration puts the movie
				// 1300 ms into its cycle.
				int relTime = (int) ((SystemClock.uptimeMillis() - mBFMovieStart) % dur);
				mBFMovie.setTime(relTime);
				
				dur = mBFHappyMovie.duration();
				if (dur == 0) {
					dur = 10000;
				}
				relTime = (int) ((SystemClock.uptimeMillis() - mBFMovieHappyStart) % dur);
				mBFHappyMovie.setTime(relTime);
				
				mBFHappyMovie.draw(canvas, canvas.getWidth()/2-150*2, canvas.getHeight()/2+80*2);
				
				canvas.drawText("NEW YEAR",canvas.getWidth()/2-175, canvas.getHeight()/2 + 405, mPaint_PopText);
				
				mBFMovie.draw(canvas, canvas.getWidth()/2, canvas.getHeight()/2-240*2);
			}
			
			// Only bg2 and bg7 shift the title image. Any unknown name, or null, uses the bg1
			// layout.
			if(mSelectedBackground!=null){
				if (mSelectedBackground.equalsIgnoreCase("bg1")) {
					canvas.drawBitmap(mainbgdots1, 25, canvas.getHeight() / 2 - 540,
							null);
					canvas.drawBitmap(newyear, (canvas.getWidth() / 2) - 240, canvas.getHeight()/2 - 200, null);
				} else if (mSelectedBackground.equalsIgnoreCase("bg2")) {
					canvas.drawBitmap(mainbgdots2, 25, canvas.getHeight() / 2 - 540,
							null);
					canvas.drawBitmap(newyear, (canvas.getWidth() / 2) - 240, canvas.getHeight()/2 - 300, null);
				} else if (mSelectedBackground.equalsIgnoreCase("bg3")) {
					canvas.drawBitmap(mainbgdots3, 25, canvas.getHeight() / 2 - 540,
							null);
					canvas.drawBitmap(newyear, (canvas.getWidth() / 2) - 240, canvas.getHeight()/2 - 200, null);
				} else if (mSelectedBackground.equalsIgnoreCase("bg4")) {
					canvas.drawBitmap(mainbgdots4, 25, canvas.getHeight() / 2 - 540,
							null);
					canvas.drawBitmap(newyear, (canvas.getWidth() / 2) - 240, canvas.getHeight()/2 - 200, null);
				} else if (mSelectedBackground.equalsIgnoreCase("bg5")) {
					canvas.drawBitmap(mainbgdots5, 25, canvas.getHeight() / 2 - 540,
							null);
					canvas.drawBitmap(newyear, (canvas.getWidth() / 2) - 240, canvas.getHeight()/2 - 200, null);
				} else if (mSelectedBackground.equalsIgnoreCase("bg6")) {
					canvas.drawBitmap(mainbgdots6, 25, canvas.getHeight() / 2 - 540,
							null);
					canvas.drawBitmap(newyear, (canvas.getWidth() / 2) - 240, canvas.getHeight()/2 - 200, null);
				} else if (mSelectedBackground.equalsIgnoreCase("bg7")) {
					canvas.drawBitmap(mainbgdots7, 25, canvas.getHeight() / 2 - 540,
							null);
					canvas.drawBitmap(newyear, (canvas.getWidth() / 2) - 200, canvas.getHeight()/2 - 300, null);
				} else {
					canvas.drawBitmap(mainbgdots1, 25, canvas.getHeight() / 2 - 540,
							null);
					canvas.drawBitmap(newyear, (canvas.getWidth() / 2) - 240, canvas.getHeight()/2 - 200, null);
				}
			}
			else{
				canvas.drawBitmap(mainbgdots1, 25, canvas.getHeight() / 2 - 540,
						null);
				canvas.drawBitmap(newyear, (canvas.getWidth() / 2) - 240, canvas.getHeight()/2 - 200, null);
			}

			if (!mHideItemsChecked) {
				if (mSelectedMovingItem.equalsIgnoreCase("bubbles")) {

					for (Item p : mBubbles) {
						p.draw(canvas);
					}
				} else if (mSelectedMovingItem.equalsIgnoreCase("petals")) {

					for (Item p : mPetals) {
						p.draw(canvas);
					}
				} else if (mSelectedMovingItem.equalsIgnoreCase("baloons")) {

					for (Item p : mBalloons) {
						p.draw(canvas);
					}
				} else {
					for (Item p : mBubbles) {
						p.draw(canvas);
					}
				}

			}

			mSettingsItem.draw(canvas);

		}

		/**
		 * Locks the canvas, advances the items, then draws. An exception is printed instead of
		 * ending the loop. The finally block posts the canvas only when a lock was taken. The
		 * pending callback is removed before reposting, so only one frame stays queued even when
		 * visibility, offset and surface callbacks all call this method.
		 */
		void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();

			Canvas canvas = null;
			try {
				canvas = holder.lockCanvas();
				if (canvas != null) {
					update();
					draw(canvas);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (canvas != null) {
					holder.unlockCanvasAndPost(canvas);
				}
			}

			mHandler.removeCallbacks(mDrawLWP);
			if (mVisible) {
				mHandler.postDelayed(mDrawLWP, FPS / 10);
			}
		}

		/**
		 * Gives the item a new random image, a spawn point outside its entry edge and a new speed,
		 * then marks it alive.
		 */
		void resetRightFishItem(Item item) {
			Bitmap tempBitmap = getRandomBitmap(mRightFishesBitmaps);

			item.setPosition(getRightFishRandomPosition(tempBitmap));

			item.setImage(tempBitmap);

			item.setSpeed(getRightFishRandomSpeed());
			item.setAliveState();
		}

		/**
		 * Used for bubbles, and also for the fallback pool chosen when the item kind is unknown.
		 */
		void resetBubbleItem(Item item) {
			Bitmap tempBitmap = getRandomBitmap(mBubblesBitmaps);

			item.setPosition(getBubbleRandomPosition(tempBitmap));

			item.setImage(tempBitmap);

			item.setSpeed(getBubbleRandomSpeed());
			item.setAliveState();
		}

		/**
		 * Same respawn steps as resetBubbleItem, but draws its image from the balloon bitmaps.
		 */
		void resetBalloonsItem(Item item) {
			Bitmap tempBitmap = getRandomBitmap(mBalloonsBitmaps);

			item.setPosition(getBubbleRandomPosition(tempBitmap));

			item.setImage(tempBitmap);

			item.setSpeed(getBubbleRandomSpeed());
			item.setAliveState();
		}

		/**
		 * Same respawn steps as resetBubbleItem, but draws its image from the petal bitmaps.
		 */
		void resetPetalsItem(Item item) {
			Bitmap tempBitmap = getRandomBitmap(mPetalsBitmaps);

			item.setPosition(getBubbleRandomPosition(tempBitmap));

			item.setImage(tempBitmap);

			item.setSpeed(getBubbleRandomSpeed());
			item.setAliveState();
		}

		/**
		 * Keeps the settings item's bitmap, so touch hit tests can keep using settingsImage for
		 * its size.
		 */
		void resetSettingsItem(Item item) {
			item.setPosition(getBubbleRandomPosition(item.getBitmap()));

			item.setSpeed(getBubbleRandomSpeed());
			item.setAliveState();
		}

		/**
		 * Moves every item in all three pools, whichever pool is shown, so hidden pools keep
		 * running. An item respawns once it is past the exit edge: three widths for horizontal
		 * travel, matching the spawn distance of up to three widths, or one height for vertical
		 * travel. For downward travel on a 1920 px canvas, an item 60 px tall resets once y
		 * exceeds 1980.
		 */
		void update() {
			for (int k = mBubbles.length - 1; k >= 0; k--) {
				Item i = mBubbles[k];
				PointF pos = i.getPos();

				i.update(FISH_RUN_SPEED);
				if ((mBubblesDirectionVector.x == 1 && pos.x > mCanvasWidth
						+ (i.getWidth()) * 3)
						|| (mBubblesDirectionVector.x == -1 && pos.x < 0
								- (i.getWidth()) * 3)
						|| (mBubblesDirectionVector.y == 1 && pos.y > (mCanvasHeight
								+ i.getHeight()))
						|| (mBubblesDirectionVector.y == -1 && pos.y < 0
								- i.getHeight())) {
					resetBubbleItem(i);
				}
			}

			for (int k = mPetals.length - 1; k >= 0; k--) {
				Item i = mPetals[k];
				PointF pos = i.getPos();

				i.update(FISH_RUN_SPEED);
				if ((mBubblesDirectionVector.x == 1 && pos.x > mCanvasWidth
						+ (i.getWidth()) * 3)
						|| (mBubblesDirectionVector.x == -1 && pos.x < 0
								- (i.getWidth()) * 3)
						|| (mBubblesDirectionVector.y == 1 && pos.y > (mCanvasHeight
								+ i.getHeight()))
						|| (mBubblesDirectionVector.y == -1 && pos.y < 0
								- i.getHeight())) {
					resetPetalsItem(i);
				}
			}

			for (int k = mBalloons.length - 1; k >= 0; k--) {
				Item i = mBalloons[k];
				PointF pos = i.getPos();

				i.update(FISH_RUN_SPEED);
				if ((mBubblesDirectionVector.x == 1 && pos.x > mCanvasWidth
						+ (i.getWidth()) * 3)
						|| (mBubblesDirectionVector.x == -1 && pos.x < 0
								- (i.getWidth()) * 3)
						|| (mBubblesDirectionVector.y == 1 && pos.y > (mCanvasHeight
								+ i.getHeight()))
						|| (mBubblesDirectionVector.y == -1 && pos.y < 0
								- i.getHeight())) {
					resetBalloonsItem(i);
				}
			}

			// The settings item follows the same exit rule as the pools and is placed again with
			// resetSettingsItem.
			if (mSettingsItem != null) {
				Item i = mSettingsItem;
				PointF pos = i.getPos();

				i.update(FISH_RUN_SPEED);
				if ((mBubblesDirectionVector.x == 1 && pos.x > mCanvasWidth
						+ (i.getWidth()) * 3)
						|| (mBubblesDirectionVector.x == -1 && pos.x < 0
								- (i.getWidth()) * 3)
						|| (mBubblesDirectionVector.y == 1 && pos.y > (mCanvasHeight
								+ i.getHeight()))
						|| (mBubblesDirectionVector.y == -1 && pos.y < 0
								- i.getHeight())) {
					resetSettingsItem(i);
				}
			}

		}

	}
}
