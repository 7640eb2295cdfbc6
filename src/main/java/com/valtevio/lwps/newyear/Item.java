/*
 * Holds one sprite's bitmap, top-left position and per-frame speed. draw paints the bitmap at that
 * position. update adds the speed to the position in place, so whoever holds the PointF from
 * getPos sees it move. The item's width and height are always those of its current bitmap.
 */
package com.valtevio.lwps.newyear;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

/**
 * A moving image of the wallpaper: drawn at its position and moved by its speed each frame.
 */
public class Item {
	private PointF mPos;
	private PointF mSpeed;
	private Bitmap mImage;
	private boolean mIsBubble;
	private boolean mIsPopped;

	public Item(PointF pos, PointF speed, Bitmap image, boolean isBubble,
			boolean isPopped) {
		mPos = pos;
		mSpeed = speed;
		mImage = image;
		mIsBubble = isBubble;
		mIsPopped = isPopped;
	}

	public void draw(Canvas canvas) {
		canvas.drawBitmap(mImage, mPos.x, mPos.y, null);
	}

	/**
	 * Moves the item by its own speed; the run speed passed in is not used.
	 */
	public void update(int runSpeed) {
		// offset changes the PointF object itself, so a point handed to the constructor or
		// setPosition moves with the item. For example, speed (0, 12) takes y from 300 to 312.
		mPos.offset(mSpeed.x, mSpeed.y);
	}

	/**
	 * The live position, which update moves.
	 */
	public PointF getPos() {
		return mPos;
	}

	public int getWidth() {
		return mImage.getWidth();
	}

	public int getHeight() {
		return mImage.getHeight();
	}

	public Bitmap getBitmap() {
		return mImage;
	}

	public void setPosition(PointF pos) {
		mPos = pos;
	}

	public void setImage(Bitmap image) {
		mImage = image;
	}

	public void setSpeed(PointF speed) {
		mSpeed = speed;
	}

	public void setBubble(boolean isBubble) {
		mIsBubble = isBubble;
	}

	public void setAliveState() {
		mIsPopped = false;
	}
}
