/*
 * Stand-in for android.graphics.Movie under Robolectric, which has no GIF movie decoder: a
 * Robolectric shadow whose movie shows the GIF's first frame, decoded by BitmapFactory, and lasts
 * as long as the GIF's frame delays add up to. Registered in robolectric.properties.
 */
package com.valtevio.lwps.newyear;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.w3c.dom.NodeList;

@Implements(Movie.class)
public class ShadowMovie {
	private Bitmap mFrame;
	private int mDuration;
	private int mTime;

	@Implementation
	protected static Movie decodeByteArray(byte[] data, int offset, int length) {
		Bitmap frame = BitmapFactory.decodeByteArray(data, offset, length);
		if (frame == null)
			return null;
		Movie movie = ReflectionHelpers.callConstructor(Movie.class,
				ClassParameter.from(long.class, 1L));
		ShadowMovie shadow = Shadow.extract(movie);
		shadow.mFrame = frame;
		shadow.mDuration = gifDuration(data, offset, length);
		return movie;
	}

	/**
	 * The GIF's frame delays, given in hundredths of a second, added up in milliseconds.
	 */
	private static int gifDuration(byte[] data, int offset, int length) {
		int duration = 0;
		try {
			ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
			reader.setInput(ImageIO.createImageInputStream(
					new ByteArrayInputStream(data, offset, length)));
			for (int i = 0, n = reader.getNumImages(true); i < n; i++) {
				NodeList controls = ((IIOMetadataNode) reader.getImageMetadata(i)
						.getAsTree("javax_imageio_gif_image_1.0"))
						.getElementsByTagName("GraphicControlExtension");
				if (controls.getLength() > 0)
					duration += 10 * Integer.parseInt(((IIOMetadataNode) controls
							.item(0)).getAttribute("delayTime"));
			}
		} catch (IOException e) {
		}
		return duration;
	}

	@Implementation
	protected int duration() {
		return mDuration;
	}

	@Implementation
	protected boolean setTime(int relativeMilliseconds) {
		boolean changed = mTime != relativeMilliseconds;
		mTime = relativeMilliseconds;
		return changed;
	}

	@Implementation
	protected void draw(Canvas canvas, float x, float y) {
		// Always draws the first frame, whatever time setTime was given. Android's Movie draws the
		// frame at the time set.
		canvas.drawBitmap(mFrame, x, y, null);
	}
}
