/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves.
 * Only the members the game calls, done through MIDP 2.0 Graphics:
 * drawImage with Nokia's flip/rotate manipulation (flips first, then a
 * counter-clockwise rotation) and fillPolygon with an ARGB colour.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
	public static final int FLIP_HORIZONTAL = 8192;
	public static final int FLIP_VERTICAL = 16384;

	private final Graphics g;

	DirectGraphics(Graphics g)
	{
		this.g = g;
	}

	public void drawImage(Image image, int x, int y, int anchor, int manipulation)
	{
		boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
		int rotation = manipulation & 0x1FFF;
		if ((manipulation & FLIP_VERTICAL) != 0) {
			flipX = !flipX;
			rotation += 180;
		}
		int transform;
		switch (rotation % 360) {
		case 90:
			transform = flipX ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT270;
			break;
		case 180:
			transform = flipX ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
			break;
		case 270:
			transform = flipX ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT90;
			break;
		default:
			transform = flipX ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
		}
		boolean swap = (rotation % 180) != 0;
		int w = swap ? image.getHeight() : image.getWidth();
		int h = swap ? image.getWidth() : image.getHeight();
		if (anchor == 0) {
			anchor = Graphics.TOP | Graphics.LEFT;
		}
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= w / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= h / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= h;
		}
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int count, int argb)
	{
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
		for (int i = 0; i < count; i++) {
			minX = Math.min(minX, xs[xOffset + i]);
			maxX = Math.max(maxX, xs[xOffset + i]);
			minY = Math.min(minY, ys[yOffset + i]);
			maxY = Math.max(maxY, ys[yOffset + i]);
		}
		int w = maxX - minX, h = maxY - minY;
		if (w <= 0 || h <= 0) {
			return;
		}
		int[] row = new int[w];
		for (int i = 0; i < w; i++) {
			row[i] = argb;
		}
		// the game passes axis-aligned boxes only (GfxUtil.fillRect), so the bounding box is the polygon
		for (int y = 0; y < h; y++) {
			g.drawRGB(row, 0, w, minX, minY + y, w, 1, true);
		}
	}
}
