/*
 * Shows one modal overlay at a time (toast, text dialog, titled dialog, image banner, bubble, list
 * or option list) and holds the bitmap font and number drawing that the game's menus use. The
 * overlay lives in static fields: the show methods set mode, views and layout, and some also set
 * items. Each frame, updateAndDraw runs handleInput, which moves counters and selection, and then
 * drawState, which paints from those same arrays. clearState ends the overlay. The instance half
 * loads glyph and code tables from resources, turns strings into glyph codes with toGlyphs, and
 * plots glyphs pixel by pixel, so loadGlyphData must run before any glyph is decoded or drawn.
 */
import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Overlay state is static, so a show call made from any class replaces the one dialog that
 * drawState paints; palettes and font tables belong to the instance.
 */
public final class DialogScreen {

	/**
	 * Set by the constructor and used for the enhance screen hand-off and for equipment icons in
	 * drawSlots.
	 */
	public static GameCanvas canvas;

	/**
	 * Each palette has 12 entries, one per glyph row: drawGlyph uses palette[row] when gradient is
	 * on and palette[11] when it is off.
	 */
	public int[] paletteGold, paletteWhite, paletteRed, palettePink, paletteGradient, paletteBlack;

	/**
	 * Single-bit masks from the high bit down; the byte -128 is 0x80, and the test (bits & mask)
	 * == mask still holds for it because both sides sign-extend the same way.
	 */
	public byte[] bitMasks;
	/**
	 * 24 bytes per glyph: 12 rows of two bytes, the first giving 8 pixels and the high nibble of
	 * the second giving 4 more.
	 */
	public byte[] glyphData;
	/**
	 * Rows are indexed by lead byte minus 0xB0 and columns by the trail's position inside that
	 * lead's slice; adding 98 to a value gives the glyph index.
	 */
	public short[][] charMap;
	/**
	 * Flat list of trail bytes minus 0xA1, grouped into one slice per lead byte.
	 */
	public short[] secondByteCodes;
	/**
	 * Start of each lead's slice in secondByteCodes; a slice ends at the next entry, or at the
	 * table's end for the last lead.
	 */
	public short[] leadByteIndex;
	/**
	 * One byte array per record of the frame resource, filled by loadFrameData and dropped by
	 * clearFrameData.
	 */
	public byte[][] frameData;
	/**
	 * Scratch buffer used only to count the digits of a number; it is emptied straight after each
	 * use.
	 */
	public static StringBuffer digitBuffer = new StringBuffer();

	/**
	 * Row labels for the list modes, or the title for the banner and text dialog.
	 */
	public static String[] items = null;
	public static TextScroller[] views = null;
	/**
	 * Per-mode geometry and counters as shorts; the index meanings are set by the show method that
	 * builds the array.
	 */
	public static short[] layout = null;
	public static byte mode = -1;
	/**
	 * Passed to EnhanceScreen.onAction with the chosen row in the option list.
	 */
	public static byte kind = 0;

	public static final byte MODE_NONE = -1;
	/**
	 * Horizontal marquee offset for the selected option when its label is wider than the column;
	 * it is reset to 0 whenever the selection moves.
	 */
	public static int textScroll = 0;
	/**
	 * Scrollbar position in pixels for the option list; it moves by one row height per step and
	 * wraps with the selection.
	 */
	public static int pos = 0;
	public static final byte MODE_TOAST = 0;
	public static final byte MODE_TEXT_DIALOG = 1;
	public static final byte MODE_IMAGE_BANNER = 2;
	public static final byte MODE_TITLED_DIALOG = 3;
	public static final byte MODE_LIST = 4;
	public static final byte MODE_OPTION_LIST = 5;
	public static final byte MODE_BUBBLE = 6;
	// TOAST state layout: [x, y, ticksLeft]
	// TEXT_DIALOG state layout: [x, y]
	// IMAGE_BANNER state layout: [textX, textY, panelX, panelY, panelW, panelH, imageId, lineH]
	// TITLED_DIALOG state layout: [x, y]

	public int borderColor = 0xFF000030;
	public int dotColor = 0xFF054C59;

	public int trackColor = 0xBFA679;

	/**
	 * Input runs before drawing, so an overlay closed by handleInput has mode -1 when drawState
	 * runs and nothing is painted that frame.
	 */
	public final void updateAndDraw(Graphics g) {
		handleInput();
		drawState(g);
	}

	/**
	 * Returns the list selection as it was before this frame's movement, or -1 for modes without a
	 * selection.
	 */
	public static short handleInput() {
		short selected = -1;
		switch (mode) {
		case MODE_TOAST:
			// layout[2] counts frames down; it starts at the value given as showToast's y
			// argument, so a start of 30 closes the toast on the 31st call, when it reaches -1.
			layout[2] -= 1;
			if (layout[2] < 0) {
				GameCanvas.clearKeys();
				GameCanvas.menuOpen = false;
				GameCanvas.hideUi = false;
				clearState();
			} else {
				// The 65568 mask closes the toast early unless phase is 8; in phase 8 only the
				// 262144 mask closes it, and that also opens the menu.
				if (GameCanvas.isKeyJustPressed(65568)
						&& GameCanvas.phase != 8) {
					GameCanvas.clearKeys();
					GameCanvas.menuOpen = false;
					GameCanvas.hideUi = false;
					clearState();
				} else if (GameCanvas.isKeyJustPressed(262144)
						&& GameCanvas.phase == 8) {
					GameCanvas.clearKeys();
					GameCanvas.openMenu();
					GameCanvas.menuOpen = false;
					GameCanvas.hideUi = false;
					clearState();
				}
			}
			break;

		case MODE_TEXT_DIALOG:
			// The result of advanceScroll is ignored here, so this dialog stays open until
			// clearState is called.
			views[0].advanceScroll();
			break;

		case MODE_IMAGE_BANNER:
			// A true result from advanceScroll closes the banner. Keys are cleared first so the
			// same press is not read by the next screen.
			if (views[0].advanceScroll()) {
				GameCanvas.clearKeys();
				clearState();
				// For slideOffset values other than -300 and -101, only menuOpen is cleared. For
				// those two values, hideUi is also cleared, and a pending merchant flag opens the
				// enhance screen before the station flag would be checked.
				if (GameCanvas.slideOffset != -300
						&& GameCanvas.slideOffset != -101) {
					GameCanvas.menuOpen = false;
				} else {
					GameCanvas.menuOpen = false;
					GameCanvas.hideUi = false;

					if (GameCanvas.merchantOpen) {
						GameCanvas.merchantOpen = false;
						canvas.enterEnhance();
					} else if (GameCanvas.stationOpen) {
						GameCanvas.stationOpen = false;
						GameCanvas.showChapterSelect();
					}
				}
			}
			break;

		case MODE_TITLED_DIALOG:
			views[0].advanceScroll();
			break;

		case MODE_BUBBLE:
			views[0].advanceScroll();
			break;

		case MODE_LIST:
			// The selection is read before the key handling below changes it.
			selected = layout[0];
			if (GameCanvas.isKeyJustPressed(16388)) {

				// Wraps upward: with 3 items, index 0 goes to -1 and then becomes 2.
				layout[0] -= 1;
				if (layout[0] < 0) {
					layout[0] = (short) (items.length - 1);
				}

			} else if (GameCanvas.isKeyJustPressed(33024)) {

				layout[0] += 1;
				if (layout[0] >= items.length) {
					layout[0] = 0;
				}

			} else if (GameCanvas.isKeyJustPressed(65568)
					|| GameCanvas.isKeyJustPressed(131072)) {
				GameCanvas.clearKeys();

				// Keys are cleared before the hand-off, and the overlay is cleared after
				// ShopDialog.showPage receives the index.
				ShopDialog.showPage((int) layout[0]);
				clearState();
			} else if (GameCanvas.isKeyJustPressed(262144)) {
				ShopDialog.dismiss();
				clearState();
			}
			break;

		case MODE_OPTION_LIST:
			// The option list keeps a window of layout[14] visible rows starting at row
			// layout[15], along with the pixel position pos for the scrollbar.
			selected = layout[0];

			if (GameCanvas.isKeyJustPressed(16388)) {
				GameCanvas.clearKeys();
				if (items != null) {
					// With 6 rows of 28 px (layout[12] = 168), stepping up from pos 0 wraps to 168
					// - 28 = 140, the last row's offset.
					pos -= layout[13];
					if (pos < 0) {
						pos = layout[12] - layout[13];
					}

					layout[0] -= 1;

					// Wrapping to the last row also scrolls the window so that row is at the
					// bottom: with 6 items and 4 visible, the window top becomes 2.
					if (layout[0] < 0) {
						layout[0] = (short) (items.length - 1);
						layout[15] = (short) ((layout[0] - layout[14]) + 1);
					}

					// If the selection moves above the window top, the window top follows it.
					if ((layout[0] >= 0) && (layout[0] < layout[15])) {
						layout[15] = layout[0];
						if (layout[15] < 0) {
							layout[15] = 0;
						}
					}

					textScroll = 0;
				}

			} else if (GameCanvas.isKeyJustPressed(33024)) {
				GameCanvas.clearKeys();
				if (items != null) {
					// From pos 140 in a 168 px list, one step gives 168; since 168 + 28 > 168, pos
					// resets to 0, matching the selection's wrap to row 0.
					pos += layout[13];
					if (pos + layout[13] > layout[12]) {
						pos = 0;
					}

					layout[0] += 1;
					if (layout[0] >= items.length) {
						layout[0] = 0;
						layout[15] = 0;
					}
					// If the selection passes the window bottom, the window scrolls so the
					// selection becomes the last visible row: with top 0, 4 visible and selection
					// 4, the top becomes 1.
					if ((layout[0] - layout[15]) > layout[14] - 1) {

						layout[15] = (short) ((layout[0] - layout[14]) + 1);

					}

					textScroll = 0;
				}
			} else if (GameCanvas.isKeyJustPressed(65568)
					|| GameCanvas.isKeyJustPressed(131072)) {
				// Confirm hands kind and the row to the enhance screen but leaves this overlay
				// open.
				GameCanvas.clearKeys();
				((EnhanceScreen) canvas.enhanceScreen).onAction(kind, layout[0]);
			} else if (GameCanvas.isKeyJustPressed(262144)) {
				GameCanvas.clearKeys();
				((EnhanceScreen) canvas.enhanceScreen).cancel();
				// After cancel, kind 18 is reset to 0 while other kinds are kept.
				if (kind == 18) {
					kind = 0;
				}
			}
			break;
		}
		return selected;
	}

	public final void drawState(Graphics g) {
		int rowHeight;

		switch (mode) {
		case MODE_BUBBLE:
			// The bubble's panel extends 10 px on every side of the rectangle in layout[2..5] and
			// is skipped while ShopDialog.refreshFlag is set; the text is painted either way.
			if (!ShopDialog.refreshFlag) {
				drawPanel(g, 2, layout[2] - 10, layout[3] - 10, layout[4] + 20, layout[5] + 20, 0x287D66);
			}
			Sprite2.setFullClip(g);
			views[0].paint(g, layout[0], layout[1]);
			break;

		case MODE_TOAST:
			Sprite2.setFullClip(g);
			// The toast panel is sized from the scroller's measured content, plus a 10 px margin
			// on every side.
			drawPanel(g, 1, layout[0] - 10, layout[1] - 10, views[0].contentWidth + 20, views[0].viewHeight + 20,
					0xFFF8D068);
			views[0].paint(g, layout[0], layout[1]);
			if (GameCanvas.phase == 8) {
				GameCanvas.drawSoftKeyLabels(g, 2, -1);
			}
			break;

		case MODE_IMAGE_BANNER:
			drawHeader(g);

			break;

		case MODE_TITLED_DIALOG:
			views[0].paint(g, layout[0], layout[1]);
			break;

		case MODE_TEXT_DIALOG:
			views[0].paint(g, layout[0], layout[1]);
			break;

		// Mode 7 paints its rows with unselected text colour 0 and then continues into the
		// MODE_LIST code below.
		case 7:
			Sprite2.setFullClip(g);
			views[0].paint(g, layout[0], layout[1]);
			rowHeight = GfxUtil.fontHeight + 6;
			for (int i = 0; i < items.length; i++) {
				int x = layout[4];
				int y = layout[5] + (rowHeight * i);
				if (i == layout[0]) {
					drawButtonFace(g, x - 10, y + 1, layout[3] + 20, rowHeight - 2, true);
				}
				GfxUtil.drawAlignedText(g, items[i], i == layout[0] ? 0xffff0000 : 0, 0xff000000, x, y + 1,
						layout[3], rowHeight - 2, 0, 3);
			}
			// falls through to the list drawing

		case MODE_LIST:
			// The title goes at (layout[1], layout[2]) and the rows start at (layout[4],
			// layout[5]), one font height plus 6 px apart; the highlight extends 10 px beyond the
			// label column on each side.
			Sprite2.setFullClip(g);
			views[0].paint(g, layout[1], layout[2]);
			rowHeight = GfxUtil.fontHeight + 6;
			for (int i = 0; i < items.length; i++) {
				int x = layout[4];
				int y = layout[5] + (rowHeight * i);
				if (i == layout[0]) {
					drawButtonFace(g, x - 10, y + 1, layout[3] + 20, rowHeight - 2, true);
				}
				GfxUtil.drawAlignedText(g, items[i], i == layout[0] ? 0xffff0000 : 0xff000000, 0xff000000, x, y + 1,
						layout[3], rowHeight - 2, 0, 3);
			}
			break;

		case MODE_OPTION_LIST:
			// Panel type 5 is drawn over the whole dialog rectangle, layout[6..9].
			drawPanel(g, 5, layout[6], layout[7], layout[8], layout[9], -1);
			views[0].paint(g, layout[1], layout[2]);

			int color = 0;
			int row;
			int py = 0;

			int textOffset = 0;
			boolean tooWide = false;
			int listX, listY;
			// Despite its name, cellWidth holds layout[16], the row height, and serves as both the
			// row step and the clip height.
			short cellWidth = layout[16];
			// Draws layout[14] rows starting at window top layout[15]; row i is placed (i - top)
			// rows below layout[5].
			for (int i = row = layout[15]; i < row + layout[14]; i++) {
				listX = layout[4];
				listY = layout[5] + (cellWidth * (i - row));
				g.setClip(listX, listY, layout[3], cellWidth);
				textOffset = 0;
				tooWide = false;
				boolean select = false;
				// A label is too wide when its measured width exceeds the column width layout[3].
				if (layout[3] < GfxUtil.stringWidth(items[i])) {
					tooWide = true;
				}
				if (i == layout[0]) {
					select = true;
					if (tooWide) {
						int padding = 6;
						// The marquee advances 2 px a frame and, once past the label's width,
						// jumps to -layout[3]. Since offsets up to 6 count as 0, the text rests at
						// its start while the counter climbs: with a 100 px column, that rest
						// lasts about 53 frames.
						textScroll += 2;
						if (textScroll > GfxUtil.stringWidth(items[i])) {
							textScroll = -layout[3];
						}
						textOffset = (textScroll > padding) ? textScroll : 0;
					}

					// With fewer than 3 visible rows, only the selected row gets a button face;
					// with 3 or more, every row gets one, and the selected row's face is
					// highlighted.
					if (layout[14] < 3) {
						drawButtonFace(g, listX, listY + 1, layout[3], cellWidth - 2, true);
					}
				}
				if (layout[14] > 2) {
					drawButtonFace(g, listX, listY + 1, layout[3], cellWidth - 2, select);
				}

				// The clip is inset 4 px on each side, so scrolled text is cut at the edge of the
				// face.
				g.setClip(listX + 4, listY, layout[3] - 8, cellWidth);
				// The selected row is drawn in orange; too-wide labels use alignment 6 and the
				// others use 3.
				GfxUtil.drawAlignedText(g, items[i], i == layout[0] ? 0xFFF28E00 : 0xff000000, 0xff000000, listX + 4 - textOffset,
						listY + 1, layout[3] - 8, cellWidth - 2, 0,
						(tooWide) ? 6 : 3);

			}
			// The scrollbar flag is set only when there are more than 4 items. The bar's right
			// edge sits at layout[6] - 6 + layout[8] - 3, which is 9 px inside the panel's right
			// edge.
			if (layout[10] == 1) {
				drawScrollbar(g, layout[6] - 6, layout[5], layout[8], layout[11], layout[12], layout[13]);
			}
			break;
		}

	}

	// ================= Scrollbar =================

	public DialogScreen(GameCanvas canvas) {
		// Gold and gradient change colour from row to row, so glyphs are shaded top to bottom;
		// white, red, pink and black use one colour for all 12 rows.
		paletteGold = new int[] { 15327782, 15327782, 15327782, 15258371, 15258371, 250459935, 250459935, 15768605,
				15895065, 15895065, 15895065, 15895065 };
		paletteWhite = new int[] { 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215,
				16777215, 16777215, 16777215, 16777215 };
		paletteRed = new int[] { 16711680, 16711680, 16711680, 16711680, 16711680, 16711680, 16711680, 16711680,
				16711680, 16711680, 16711680, 16711680 };
		palettePink = new int[] { 16711926, 16711926, 16711926, 16711926, 16711926, 16711926, 16711926, 16711926,
				16711926, 16711926, 16711926, 16711926 };
		paletteGradient = new int[] { 14090227, 14090227, 14090227, 12386294, 10158078, 7600127, 4845311, 2090735,
				56830, 51174, 51174, 51174 };
		paletteBlack = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		// One mask per pixel column within a glyph byte, from the leftmost pixel to the rightmost.
		bitMasks = new byte[] { -128, 64, 32, 16, 8, 4, 2, 1 };
		// The static canvas is overwritten on each construction.
		DialogScreen.canvas = canvas;
	}

	/**
	 * Draws a 3 px column at the right edge of the area: a 3x3 cap at the top and at the bottom, a
	 * bordered track between them, and a thumb whose height is visible/total of the inner track
	 * (at least 1 px) and whose offset comes from pos.
	 */
	private void drawScrollbar(Graphics g, int x, int y, int w, int h,
			int total, int visible) {
		g.setClip(x, y, w, h);
		int barX = x + w - 3;
		int trackY = y + 3 - 1;
		int trackH = h - 4;
		GfxUtil.fillBorder(g, barX, y, 3, 3, 1, borderColor);
		GfxUtil.fillBorder(g, barX, y + h - 3, 3, 3, 1, borderColor);
		GfxUtil.fillBorder(g, barX, trackY, 3, trackH, 1, borderColor);
		GfxUtil.fillRect(g, barX + 1, trackY + 1, 1, trackH - 2, trackColor);
		// With h = 110, the inner track is 104 px; with total 168 and visible 28, the thumb is 104
		// * 28 / 168 = 17 px tall.
		int barH = (trackH - 2) * visible / total;
		if (barH < 1) {
			barH = 1;
		}
		// Continuing that example at pos 140 of a 140 px range, barY = (104 - 17) * 140 / 140 + 1
		// = 88, so the thumb sits at the bottom. The flag check in drawState keeps total above
		// visible.
		int barY = (trackH - 2 - barH) * pos / (total - visible) + 1;
		GfxUtil.fillRect(g, barX + 1, y + 0, 1, 1, dotColor);
		GfxUtil.fillRect(g, barX + 0, y + 1, 1, 1, dotColor);
		GfxUtil.fillRect(g, barX + 2, y + 1, 1, 1, dotColor);
		GfxUtil.fillRect(g, barX + 1, y + h - 1, 1, 1, dotColor);
		GfxUtil.fillRect(g, barX + 0, y + h - 2, 1, 1, dotColor);
		GfxUtil.fillRect(g, barX + 2, y + h - 2, 1, 1, dotColor);
		GfxUtil.fillRect(g, barX + 1, trackY + barY, 1, barH, dotColor);
	}

	// ================= Text rendering =================

	private void drawHeader(Graphics g) {
		// The title tab is right-aligned over the banner panel, and its height is the line height
		// plus 6. With the panel at x 0, 240 wide, and a 60 px title, the tab starts at x 160 and
		// is 80 px wide.
		if (items[0] != null) {
			Sprite2.setFullClip(g);
			int width = GfxUtil.stringWidth(items[0]);
			int x = layout[2] + layout[4] - width - 20;
			int y = layout[3] - layout[7] - 6;
			drawPanel(g, 2, x, y, width + 20, layout[7] + 6, 0xFAEBA9);
			g.setClip(x, y, width + 20, layout[7] + 6);
			GfxUtil.drawAlignedText(g, items[0], 0x000000, 0x000000, x, y,
					width + 20, layout[7] + 6, 0, 3);
			// The image id is passed on, but drawIcon checks only its sign before drawing the
			// portrait at the panel's top-left.
			drawIcon(g, layout[6], 0, layout[3]);
		}
		drawPanel(g, 2, layout[2], layout[3], layout[4], layout[5], 0xFAEBA9);
		views[0].paint(g, layout[0], layout[1]);
	}

	private static void drawIcon(Graphics g, int iconSet, int x,
			int y) {
		if (iconSet <= -1) {
			return;
		}

		Sprite2.setFullClip(g);
		GameCanvas.drawPortrait(g, x, y + 4, 0, 36);
	}

	// ================= Primitive drawing =================
	private static byte[] TRIANGLE_DIRS = { 1, -1, 1, 0, 1, 1, 0, 1, -1, 1,
			-1, 0, -1, -1, 0, -1 };

	/**
	 * Panel types 0 to 5 fill the inner area and stroke nested single-pixel rectangles; a colour
	 * of -1 chooses each type's default fill. Type 6 tiles frames from GameCanvas.backgroundMap.
	 * Any other type only sets the clip.
	 */
	public final void drawPanel(Graphics g, int panelType, int x, int y,
			int width, int height, int color) {
		Sprite2.setClip(g, x, y, width, height);
		if (panelType == 0) {
			if (color == -1) {
				color = 0xF8D068;
			}
			// OR-ing in the alpha byte makes the fill opaque, even for colours given as plain
			// 24-bit RGB.
			GfxUtil.fillRect(g, x + 1, y + 1, width - 2, height - 2, 0xff000000 | color);
			g.setColor(0x043836);
			g.drawRect(x, y, width - 1, height - 1);
			g.drawRect(x + 2, y + 2, width - 5, height - 5);
			g.setColor(0x94DEEC);
			g.drawRect(x + 1, y + 1, width - 3, height - 3);
		} else if (panelType == 1) {
			if (color == -1) {
				color = 0xFBAC56;
			}
			GfxUtil.fillRect(g, x + 1, y + 1, width - 2, height - 2, 0xff000000 | color);
			g.setColor(0x141414);
			g.drawRect(x, y, width - 1, height - 1);
			g.setColor(0xD18813);
			g.drawRect(x + 1, y + 1, width - 3, height - 3);
			g.setColor(0x8B390D);
			g.drawRect(x + 2, y + 2, width - 5, height - 5);
			g.drawRect(x + 4, y + 4, width - 9, height - 9);
			g.setColor(0xECE435);
			g.drawRect(x + 3, y + 3, width - 7, height - 7);
		} else if (panelType == 2) {
			if (color == -1) {
				color = 0xF8D068;
			}
			GfxUtil.fillRect(g, x + 1, y + 1, width - 2, height - 2, 0xff000000 | color);
			g.setColor(0x0A0A0A);
			g.drawRect(x, y, width - 1, height - 1);
			g.setColor(0xD36C06);
			g.drawRect(x + 1, y + 1, width - 3, height - 3);
			g.setColor(0x863500);
			g.drawRect(x + 2, y + 2, width - 5, height - 5);
		} else if (panelType == 3) {
			if (color == -1) {
				color = 0xFAEBA9;
			}
			GfxUtil.fillRect(g, x + 2, y + 2, width - 4, height - 4, 0xff000000 | color);
			g.setColor(0x490000);
			g.drawRect(x, y, width - 1, height - 1);
			g.drawRect(x + 2, y + 2, width - 5, height - 5);
			g.setColor(0xA58E6C);
			g.drawRect(x + 1, y + 1, width - 3, height - 3);
		} else if (panelType == 4) {
			GfxUtil.fillRect(g, x + 2, y + 2, width - 4, height - 4, 0xff000000 | color);
			drawBevelBox(g, x, y, width, height, 0x000000, 0xffffff);
			drawBevelBox(g, x + 2, y + 2, width - 4, height - 4, 0x000000, 0x510603);
		} else if (panelType == 5) {
			if (color == -1) {
				color = 0xF8D068;
			}
			GfxUtil.fillRect(g, x + 2, y + 2, width - 4, height - 4, 0xff000000 | color);
			g.setColor(0x000000);
			g.drawRect(x, y, width - 1, height - 1);
			g.setColor(0x8E5A21);
			g.drawRect(x + 1, y + 1, width - 3, height - 3);
			drawCornerSet(g, x, y, width, height, 1, 2);
		} else if (panelType == 6) {
			int rowCount = 0;
			int colCount = 0;
			// Interior tiles are 16 px apart inside a 13 px margin, with one extra tile so the
			// area is covered: a width of 122 gives (122 - 26) / 16 = 6, so 7 columns. The row
			// count also subtracts the 23 px footer strip.
			int col = (width - 26) / 16;
			int row = ((height - 26) - 23) / 16;
			for (int i = 0; i < col + 1; i++) {
				for (int k = 0; k < row + 1; k++) {
					drawSpriteFrame(g, GameCanvas.backgroundMap, x + 13
							+ (i * 16), y + 13 + (k * 16), 0, 5, false, false);
				}
			}

			// Footer frames are placed 24 px apart along the bottom, 23 px above the lower margin.
			int footerCount = (width - 26) / 25;

			for (int i = 0; i < footerCount + 1; i++) {
				drawSpriteFrame(g, GameCanvas.backgroundMap, x + 26 / 2
						+ (i * 24), (y + height) - 23 - 26 / 2, 0, 6, false, false);
			}

			int edgeCountX = (width - 26) / 13;

			for (int i = 0; i < edgeCountX + 1; i++) {
				drawSpriteFrame(g, GameCanvas.backgroundMap, x + 26 / 2
						+ (i * 13), y + 1, 0, 4, false, false);
				drawSpriteFrame(g, GameCanvas.backgroundMap, x + 26 / 2
						+ (i * 13), (y + height) - 26 / 2, 0, 4, false, false);
			}

			int edgeCountY = (height - 26) / 13;

			for (int i = 0; i < edgeCountY + 1; i++) {
				drawSpriteFrame(g, GameCanvas.backgroundMap, x + 1, y
						+ 26 / 2 + (i * 13), 0, 4, false, false);
				drawSpriteFrame(g, GameCanvas.backgroundMap, (x
						+ width - 26 / 2) - 1, y + 26 / 2
						+ (i * 13), 0, 4, false, false);
			}

			// The four corner frames are drawn last, so they cover the ends of the edge strips.
			drawSpriteFrame(g, GameCanvas.backgroundMap, x, y, 0, 0, false, false);
			drawSpriteFrame(g, GameCanvas.backgroundMap, x + width,
					y, 0, 1, false, false);
			drawSpriteFrame(g, GameCanvas.backgroundMap, x, y
					+ height, 0, 2, false, false);
			drawSpriteFrame(g, GameCanvas.backgroundMap, x
					+ width, y + height, 0, 3, false, false);
		}
	}

	public static void drawOutline(Graphics g, int x, int y, int w, int h,
			int color) {
		// The clip is widened by 1 px because drawRect covers w + 1 by h + 1 pixels.
		Sprite2.setClip(g, x - 1, y - 1, w + 2, h + 2);
		g.setColor(color);
		g.drawRect(x, y, w, h);
	}

	public static void fillBox(Graphics g, int x, int y, int w,
			int h, int color) {
		Sprite2.setClip(g, x, y, w, h);
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	public static void drawBevelBox(Graphics g, int x, int y, int w, int h,
			int borderColor, int fillColor) {
		Sprite2.setClip(g, x, y, w, h);
		g.setColor(borderColor);
		// Two crossed rectangles leave the four corner pixels unpainted, which rounds the border;
		// the inner fill is inset by 1 px.
		g.fillRect(x, y + 1, w, h - 2);
		g.fillRect(x + 1, y, w - 2, h);
		g.setColor(fillColor);
		g.fillRect(x + 1, y + 1, w - 2, h - 2);
	}

	/**
	 * The face fill is white when selected and tan otherwise, inside a white inner outline and a
	 * grey outer outline.
	 */
	private static void drawButtonFace(Graphics g, int x, int y, int w,
			int h, boolean selected) {
		if (selected) {
			g.setColor(0xffffff);
		} else {
			g.setColor(0xBFA679);
		}
		g.fillRect(x + 2, y + 2, w - 4, h - 4);
		g.setColor(0xffffff);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
		g.setColor(0xC0B6AA);
		g.drawRect(x, y, w - 1, h - 1);

	}

	/**
	 * Draws 8 bars that grow by 2 px each and share a bottom edge at y + 18; bars below
	 * GameCanvas.musicVolume are red and the rest are grey.
	 */
	public static void drawLevelBars(Graphics g, int cx, int y, int mode) {
		int barW;
		if (mode == 0) {
			barW = 10;
		} else {
			barW = 3;
		}
		int gap = barW + 2;
		// The row is centred on cx: with barW 10 the gap is 12, the total width is 12 * 8 - 2 =
		// 94, and the first bar starts at cx - 47.
		int startX = cx - ((gap * 8) - 2) / 2;
		int topY = y + 2 + 14;
		for (int bar = 0; bar < 8; bar++) {
			if (bar < GameCanvas.musicVolume) {
				g.setColor(0xCF3014);
			} else {
				g.setColor(0x4D4D49);
			}
			g.fillRect(startX + (gap * bar), topY - (2 * bar), barW, 2 + (2 * bar));
		}
	}

	/**
	 * The image is loaded on the first call, which draws nothing; later calls draw it at the
	 * corners of a 240x320 area.
	 */
	public static void drawBackground(Graphics g)
	{
		if (backgroundImage != null) {
			drawImageCorners(g, backgroundImage, 0, 0, 240, 320);
		} else {
			backgroundImage = GameCanvas.loadImage("/qqscore.png");
		}

		Sprite2.setFullClip(g);
	}

	/**
	 * Draws the same image at all four corners of the rectangle, aligned inward and passing a
	 * different transform value to drawFrame for each corner.
	 */
	public static void drawImageCorners(Graphics g, Image img, int x, int y,
			int w, int h) {
		if (img == null) {
			return;
		}
		int imgW = img.getWidth();
		int imgH = img.getHeight();
		Sprite2.drawFrame(g, img, 0, 0, imgW, imgH, 0, x, y);
		Sprite2.drawFrame(g, img, 0, 0, imgW, imgH, 8192, x + w - imgW, y);
		Sprite2.drawFrame(g, img, 0, 0, imgW, imgH, 16384, x, y + h - imgH);
		Sprite2.drawFrame(g, img, 0, 0, imgW, imgH, 24576, (x + w) - imgW, y
				+ h - imgH);
	}

	/**
	 * Draws four square slots for equipment indices 3 to 6, each slotW + 3 apart with a 3 px left
	 * inset; a slot's icon is drawn only if that equipment is present.
	 */
	public final void drawSlots(Graphics g, int x, int y, int slotW) {
		Sprite2.setFullClip(g);

		for (int col = 0; col < 4; col++) {
			int slotX = x + ((slotW + 3) * col) + 3;
			int slotY = y;
			drawOutline(g, slotX, slotY, slotW, slotW, 0xff00ff);
			ItemData item;
			if ((item = GameCanvas.player.equipAt(3
					+ col)) != null) {
				canvas.drawClippedIcon(g, item.iconCol, slotX, slotY, slotW
						+ 1, slotW + 1, item.category);
			}
		}
	}

	public final void drawProgress(Graphics g, int x, int y, int diameter,
			long current, long total)
	{
		// A negative total draws nothing; both values are then narrowed to int for fillPie.
		if (total < 0) {
			return;
		}
		fillPie(g, x, y, diameter, diameter, (int) current, (int) total);

	}

	/**
	 * Fills the part of the box that remains after current/total is done, as one triangle per
	 * octant drawn clockwise from 12 o'clock. TRIANGLE_DIRS holds the end corner or edge midpoint
	 * of each octant as (dx, dy) in half-sizes.
	 */
	private static void fillPie(Graphics g, int x, int y, int w, int h,
			int current, int total) {
		int cx = x + (w >> 1);
		int cy = y + (h >> 1);
		int sx = x;
		int sy = y;

		// i is the octant where the remainder starts, and off is how far along that octant's edge
		// it starts. With w = 40, current 1 and total 3: i = 8 / 3 = 2 and off = 20 * 8 / 3 - 40 =
		// 13, so filling starts at (x + w, cy + 13).
		int i = 8 * current / total;
		int off = ((w >> 1) * 8 * current / total)
				- ((w >> 1) * (i));
		if (off < 0) {
			off = 0;
		} else if (off > (w >> 1)) {
			off = (w >> 1);
		}

		int ex = 0;
		int ey = 0;
		g.setClip(x + 1, y + 1, w - 2, h - 2);
		g.setColor(0xD6B0BD);
		for (; i < 8; i++) {
			ex = cx + (w >> 1) * TRIANGLE_DIRS[i * 2];
			ey = cy + (h >> 1) * TRIANGLE_DIRS[i * 2 + 1];
			// Only the first octant filled uses the partial offset; the later octants start at
			// their own edge point.
			off = (i == (8 * current / total) ? off : 0);
			switch (i) {
			case 0:
				sx = cx + off;
				sy = y;
				break;
			case 1:
				sx = x + w;
				sy = y + off;
				break;
			case 2:
				sx = x + w;
				sy = cy + off;
				break;
			case 3:
				sx = x + w - off;
				sy = y + h;
				break;
			case 4:
				sx = cx - off;
				sy = y + h;
				break;
			case 5:
				sx = x;
				sy = y + h - off;
				break;
			case 6:
				sx = x;
				sy = cy - off;
				break;
			case 7:
				sx = x + off;
				sy = y;
				break;
			}

			g.fillTriangle(cx, cy, ex, ey, sx, sy);
		}
	}

	/**
	 * Sets the sprite's action and then draws the frame frameOffset steps away; nothing is
	 * advanced, so the image stays static.
	 */
	public static void drawUiIcon(Graphics g, int x, int y, int frameOffset) {
		GameCanvas.uiSprite.setAction(0, false);
		GameCanvas.uiSprite.drawFrame(g, x, y, false, false, GameCanvas.uiSprite.peekFrame(frameOffset), 0);
	}

	public static void drawUiFrame(Graphics g, int x, int y, int action,
			int frameOffset, boolean flipX, boolean flipY) {
		GameCanvas.uiSprite.setAction(action, false);
		GameCanvas.uiSprite
				.drawFrame(g, x, y, flipX, flipY, GameCanvas.uiSprite.peekFrame(frameOffset), 0);
	}

	public static void drawSpriteFrame(Graphics g, Sprite3 sprite, int x, int y, int action, int frameOffset, boolean flipX, boolean flipY) {
		sprite.setAction(action, false);
		sprite.drawFrame(g, x, y, flipX, flipY, sprite.peekFrame(frameOffset), 0);
	}

	public static void drawMenuSprite(Graphics g, int x, int y, int action,
			boolean flipX, boolean flipY) {
		GameCanvas.menuSprite.setAction(action, false);
		GameCanvas.menuSprite.drawFrame(g, x, y, flipX, flipY, GameCanvas.menuSprite.frameId, 0);
		// Advancing after the draw animates the menu sprite by one frame per call.
		GameCanvas.menuSprite.advanceFrame();
	}

	/**
	 * Vertical arrows use action 7 and are flipped on Y; horizontal arrows use action 8 and are
	 * flipped on X. firstFrame chooses between the first two frames.
	 */
	public static void drawArrow(Graphics g, int x, int y, boolean vertical,
			boolean flip, boolean firstFrame) {
		if (vertical) {
			GameCanvas.uiSprite.setAction(7, false);
			GameCanvas.uiSprite.drawFrame(g, x, y, false, flip, GameCanvas.uiSprite
					.peekFrame(firstFrame ? 0 : 1), 0);
		} else {
			GameCanvas.uiSprite.setAction(8, false);
			GameCanvas.uiSprite.drawFrame(g, x, y, flip, false, GameCanvas.uiSprite
					.peekFrame(firstFrame ? 0 : 1), 0);
		}
	}

	/**
	 * Draws one corner frame at the four corners of the box, mirrored so each one points inward.
	 */
	public static void drawFocusFrame(Graphics g, int x, int y, int w,
			int h) {
		GameCanvas.uiSprite.setAction(4, false);
		GameCanvas.uiSprite.drawFrame(g, x, y, false, false, GameCanvas.uiSprite.frameId, 0);
		GameCanvas.uiSprite.drawFrame(g, x + w, y, true, false, GameCanvas.uiSprite.frameId, 0);
		GameCanvas.uiSprite.drawFrame(g, x, y + h, false, true, GameCanvas.uiSprite.frameId, 0);
		GameCanvas.uiSprite.drawFrame(g, x + w, y + h, true, true, GameCanvas.uiSprite.frameId, 0);
	}

	public static void drawFrame(Graphics g, int x, int y, int w,
			int h) {
		GameCanvas.menuSprite.setAction(4, false);
		GameCanvas.menuSprite.drawFrame(g, x, y, false, false, GameCanvas.menuSprite.frameId, 0);
		GameCanvas.menuSprite.drawFrame(g, x + w, y, true, false, GameCanvas.menuSprite.frameId, 0);
		GameCanvas.menuSprite.drawFrame(g, x, y + h, false, true, GameCanvas.menuSprite.frameId, 0);
		GameCanvas.menuSprite.drawFrame(g, x + w, y + h, true, true, GameCanvas.menuSprite.frameId, 0);
		GameCanvas.menuSprite.advanceFrame();
	}

	public static void drawSideSprite(Graphics g, int x, int y, boolean flipX) {
		GameCanvas.menuSprite.setAction(5, false);
		GameCanvas.menuSprite.drawFrame(g, x, y, flipX, false, GameCanvas.menuSprite.frameId, 0);
		GameCanvas.menuSprite.advanceFrame();
	}

	/**
	 * Draws the same UI frame at the four corners, flipped so it matches each corner.
	 */
	private void drawCornerSet(Graphics g, int x, int y, int w, int h,
			int action, int frameOffset) {
		drawUiFrame(g, x, y, action, frameOffset, false, false);
		drawUiFrame(g, x + w, y, action, frameOffset, true, false);
		drawUiFrame(g, x, y + h, action, frameOffset, false, true);
		drawUiFrame(g, x + w, y + h, action, frameOffset, true, true);
	}

	/**
	 * Splits text into chunks of width characters, each drawn centred on the x passed as w. Rows
	 * are stacked so the last chunk sits at h and earlier chunks sit above it; 10 characters with
	 * width 4 give rows of 4, 4 and 2.
	 */
	public static void drawWrappedText(Graphics g, String text, int w, int h,
			int width) {
		// A chunk width longer than the text is cut to the text's length, so the text fits on one
		// row.
		if (width > text.length()) {
			width = text.length();
		}
		for (int i = 0; i < (text.length() / width) + 1; i++) {
			int start = i * width;
			int end = width;
			if (i == (text.length() / width)) {
				end = text.length() - (i * width);
			}
			g.drawSubstring(text, start, end, w - ((end * GameCanvas.rowHeight) >> 1), h
					- (((((text.length() / width) - i) * (GameCanvas.fontOffset + 8))) >> 1),
					20);
		}
	}

	/**
	 * Maps an RGB value to a colour mode for drawGlyphString: black and any unlisted colour give 3
	 * (black palette), the listed warm colours give 1 (gold), the reds give 5 and the purples give
	 * 4 (gradient). Alpha is ignored.
	 */
	public static int classifyColor(int color) {
		int value = color & 0xffffff;
		if (value == 0x000000) {
			return 3;
		}
		if ((value == 0xFFFFC7) || (value == 0xF28E00) || (value == 0x9DE32E)
				|| (value == 0xFFB128)) {
			return 1;
		}
		if (value == 0) {
			return 2;
		}
		if ((value == 0xF81919) || (value == 0xFF0000) || (value == 0xFF00C6)) {
			return 5;
		}
		if ((value == 0x9A2DFF) || (value == 0x9400F2)) {
			return 4;
		}
		return 3;

	}

	/**
	 * Measures the row as 12 px per code plus charSpacing between codes. The anchors match MIDP's
	 * TOP|LEFT (20), TOP|HCENTER (17), TOP|RIGHT (24) and HCENTER|VCENTER (3), the last raising
	 * the text by half a glyph height.
	 */
	public final void drawAlignedText(Graphics g, int index, int colorMode,
			int x, int y, int charSpacing, int anchor) {
		if (index < 0) {
			return;
		}
		short[] codes = GameCanvas.getTextRow(index);
		int codeCount = GameCanvas.getTextRow(index).length;
		int drawX = x;
		int drawY = y;
		// With 3 codes and spacing 2, the estimated width is 36 + 4 = 40, so a centred row starts
		// at x - 20.
		if (anchor == 20) {
			drawX = x;
		} else if (anchor == 17) {
			drawX = x - (((codeCount * 12) + (charSpacing * (codeCount - 1))) >> 1);
		} else if (anchor == 24) {
			drawX = x - ((codeCount * 12) + (charSpacing * (codeCount - 1)));
		} else if (anchor == 3) {
			drawX = x - (((codeCount * 12) + (charSpacing * (codeCount - 1))) >> 1);
			drawY = y - 6;
		}
		Sprite2.setFullClip(g);
		drawGlyphString(g, codes, drawX, drawY, colorMode, true);
	}

	/**
	 * Draws a bitmap strip: two 9 px header glyphs, then records of size * 2 bytes laid out to the
	 * right (direction 0) or downward (direction 1). Colour mode 0 is white, 1 is red and any
	 * other value is gold.
	 */
	public final void drawBitmapRows(byte[] data, Graphics g, int size, int x, int y, int colorMode, int direction) {
		int[] palette;
		if (colorMode == 0) {
			palette = paletteWhite;
		} else if (colorMode == 1) {
			palette = paletteRed;
		} else {
			palette = paletteGold;
		}
		int stepX = 0;
		int stepY = 0;
		// the first 36 bytes hold two 9-pixel glyphs
		for (int i = 0; i < 2; i++) {
			drawBitmap(data, g, 9, x + i * 8, y + (direction == 0 ? 4 : 0), i * 18, palette);
		}
		if (direction == 0) {
			stepX = size;
			x += 18;
		}
		if (direction == 1) {
			stepY = size;
			y += 9;
		}
		// For a 100-byte array with size 16, (100 - 36) / 32 = 2 glyphs follow the header; a
		// trailing partial record is skipped.
		int count = (data.length - 36) / (size * 2);
		for (int i = 0; i < count; i++) {
			drawBitmap(data, g, size, x + i * stepX, y + i * stepY, 36 + i * (size * 2), palette);
		}
	}

	/**
	 * Same as drawBitmapRows without the header; colour mode 2 adds pink.
	 */
	public final void drawBitmapColumns(byte[] data, Graphics g, int size, int x, int y, int colorMode, int direction) {
		int[] palette;
		if (colorMode == 0) {
			palette = paletteWhite;
		} else if (colorMode == 1) {
			palette = paletteRed;
		} else if (colorMode == 2) {
			palette = palettePink;
		} else {
			palette = paletteGold;
		}
		int stepX = 0;
		int stepY = 0;
		if (direction == 0) {
			stepX = size;
		}
		if (direction == 1) {
			stepY = size;
		}
		int count = data.length / (size * 2);
		for (int i = 0; i < count; i++) {
			drawBitmap(data, g, size, x + i * stepX, y + i * stepY, i * (size * 2), palette);
		}
	}

	/**
	 * Plots a size x size bitmap stored row by row, ceil(size / 8) bytes per row, with the high
	 * bit as the leftmost pixel. Rows past the palette's end use its last colour.
	 */
	private static void drawBitmap(byte[] data, Graphics g, int size, int x, int y, int offset, int[] palette) {
		// Size 9 gives (8 / 8) + 1 = 2 bytes per row, and 16 pixel columns are tested for each
		// row.
		int bytesPerRow = (size - 1) / 8 + 1;
		for (int row = 0; row < size; row++) {
			for (int col = 0; col < bytesPerRow; col++) {
				for (int bit = 0; bit < 8; bit++) {
					if ((data[offset + row * bytesPerRow + col] & (128 >> bit)) != 0) {
						g.setColor(row < palette.length ? palette[row] : palette[palette.length - 1]);
						g.fillRect(x + col * 8 + bit, y + row, 1, 1);
					}
				}
			}
		}
	}

	/**
	 * Anchor bits work like MIDP's: 4 is left, 8 is right and neither is centred; 0x10 is top,
	 * 0x20 is bottom and neither is centred, using the fixed 12 px glyph height. A 40 px string
	 * centred in width 100 starts at x + 30.
	 */
	public final void drawAlignedString(Graphics g, short[] codes, int colorMode,
			int x, int y, int width, int height, int anchor, boolean gradient) {
		int textWidth = GfxUtil.measureWidth(codes);
		int drawX;
		if ((anchor & 4) != 0) {
			drawX = x;
		} else if ((anchor & 8) != 0) {
			drawX = x + width - textWidth;
		} else {
			drawX = x + ((width - textWidth) >> 1);
		}

		int drawY;
		if ((anchor & 0x10) != 0) {
			drawY = y;
		} else if ((anchor & 0x20) != 0) {
			drawY = y + height - 12;
		} else {
			drawY = y + ((height - 12) >> 1);
		}

		drawGlyphString(g, codes, drawX, drawY, colorMode, gradient);
	}

	/**
	 * Codes above 0x61 are full-width glyphs from the double-byte table (toGlyphs gives them 98 or
	 * more) and advance 12 px; single-byte codes, including tab 0x60 and newline 0x61, advance 6
	 * px.
	 */
	private void drawGlyphString(Graphics g, short[] codes, int x, int y,
			int colorMode, boolean gradient) {
		if (codes == null) {
			return;
		}
		int[] palette;
		if (colorMode == 1) {
			palette = paletteGold;
		} else if (colorMode == 4) {
			palette = paletteGradient;
		} else if (colorMode == 2) {
			palette = paletteWhite;
		} else if (colorMode == 3) {
			palette = paletteBlack;
		} else if (colorMode == 5) {
			palette = paletteRed;
		} else if (colorMode == 6) {
			palette = palettePink;
		} else {
			palette = paletteWhite;
		}
		for (int index = 0; index < codes.length; index++) {
			short code = codes[index];
			// The glyph cell is 12 px either way; only the pen advance depends on the code.
			if (code > 0x61) {
				drawGlyph(g, x, y, code, palette, gradient);
				x += 12;
			} else {
				drawGlyph(g, x, y, code, palette, gradient);
				x += 6;
			}
		}
	}

	/**
	 * Negative codes are skipped because their offset is negative.
	 */
	private void drawGlyph(Graphics g, int x, int y, int code,
			int[] palette, boolean gradient) {
		int offset = code * 24;
		if (offset < 0) {
			return;
		}
		for (int row = 0; row < 12; row++) {
			byte bits = glyphData[offset++];
			for (int col = 0; col < 8; col++) {
				if ((bits & bitMasks[col]) == bitMasks[col]) {
					// Gradient takes each row's colour from the palette; otherwise the whole glyph
					// uses the last entry.
					g.setColor(gradient ? palette[row] : palette[11]);
					g.fillRect(x + col, y + row, 1, 1);
				}
			}
			// Only the high four bits of the second byte are read, which gives a 12-pixel-wide
			// row.
			bits = glyphData[offset++];
			for (int col = 0; col < 4; col++) {
				if ((bits & bitMasks[col]) == bitMasks[col]) {
					g.setColor(gradient ? palette[row] : palette[11]);
					g.fillRect(x + col + 8, y + row, 1, 1);
				}
			}
		}
	}

	/**
	 * Converts text to GB2312 bytes and then to glyph codes: a byte below 0x80 is one character,
	 * and anything else consumes a lead and a trail byte. The byte count bounds the code count, so
	 * the buffer is trimmed afterwards; the 3-byte "A" plus one Chinese character yields 2 codes.
	 */
	public final short[] toGlyphs(String raw) {
		byte[] bytes = GfxUtil.toGB2312Bytes(raw);
		short[] buffer = new short[bytes.length];
		int j = 0;
		for (int i = 0; i < bytes.length;) {
			int lead = bytes[i] & 0xff;
			buffer[j++] = (short) decodeChar(bytes, i);
			if (lead < 0x80) {
				i += 1;
				continue;
			}
			i += 2;
		}
		short[] result = new short[j];
		System.arraycopy(buffer, 0, result, 0, j);
		return result;
	}

	/**
	 * A single byte maps to its value minus 0x20 ('A' becomes 33). Newline becomes 0x61 and tab
	 * 0x60; other control bytes, and leads below 0xB0, become 0.
	 */
	private int decodeChar(byte[] bytes, int index) {
		int lead = bytes[index] & 0xff;
		int result;
		if (lead < 0x80) {
			result = lead - 0x20;
			if (lead == 0x0a) {
				result = 0x61;
			} else if (lead == 0x09) {
				result = 0x60;
			}
			if (result < 0) {
				return 0;
			}
			return result;
		}

		// For a double byte, the lead picks a slice of secondByteCodes through leadByteIndex, and
		// the trail's position within that slice picks the column in charMap.
		int trail = bytes[index + 1] & 0xff;
		lead -= 0xb0;
		trail -= 0xa1;
		if (lead < 0) {
			return 0;
		}

		int leadCount = leadByteIndex.length;
		int trailCount = secondByteCodes.length;
		int start = leadByteIndex[lead];
		int end = trailCount;
		if (lead < leadCount - 1) {
			end = leadByteIndex[lead + 1];
		}
		int trailIndex = indexOfCode(trail, secondByteCodes, start, end);
		if (trailIndex < 0) {
			return 0;
		}
		// The catch returns 0 when a charMap row was left null by loadCodeTables or the column is
		// out of range.
		try {
			return charMap[lead][trailIndex] + 98;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return 0;
	}

	/**
	 * Adds 0x20 back to each code to rebuild bytes, decodes them as GB2312 and parses the text as
	 * hexadecimal: codes {17, 18} give "12", which is 18. Text that is not hex throws
	 * NumberFormatException.
	 */
	public static int decodeGb2312(short[] codes, int offset, int length)
			throws UnsupportedEncodingException {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			data[i] = (byte) (codes[offset + i] + 0x20);
		}
		return java.lang.Integer.valueOf(new String(data, "gb2312"), 16).intValue();
	}

	/**
	 * Returns the match's position relative to start, which is the column index in charMap, or -1
	 * if the code is not in the slice.
	 */
	private static int indexOfCode(int code, short[] table, int start, int end) {
		for (int i = start; i < end; i++) {
			if (code == table[i]) {
				return i - start;
			}
		}
		return -1;
	}

	/**
	 * On any exception this returns silently; tables read before the failure stay set, and the
	 * rest stay null.
	 */
	public final void loadGlyphData() {
		try {
			DataInputStream in = new DataInputStream(
					"/fd.hy".getClass()
							.getResourceAsStream("/fd.hy"));
			// The resource starts with a glyph count as a short, followed by 24 bytes per glyph.
			glyphData = new byte[GameCanvas.readShort(in) * 24];
			in.readFully(glyphData);
			in.close();
			// The code tables are read only after the glyph bitmaps have loaded.
			loadCodeTables();
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * File layout: a short row count, then for each row a short width followed by that many
	 * shorts; then a counted list of trail codes; then a counted list of lead start indexes. A row
	 * whose width is not positive stays null.
	 */
	private void loadCodeTables() throws Exception {
		DataInputStream in = new DataInputStream("/fst.hy".getClass()
				.getResourceAsStream("/fst.hy"));
		short count = GameCanvas.readShort(in);
		charMap = new short[count][];
		for (int i = 0; i < count; i++) {
			short width;
			if ((width = GameCanvas.readShort(in)) > 0) {
				charMap[i] = new short[width];
				for (int j = 0; j < width; j++) {
					charMap[i][j] = GameCanvas.readShort(in);
				}
			}
		}
		count = GameCanvas.readShort(in);
		secondByteCodes = new short[count];
		for (int i = 0; i < count; i++) {
			secondByteCodes[i] = GameCanvas.readShort(in);
		}
		count = GameCanvas.readShort(in);
		leadByteIndex = new short[count];
		for (int i = 0; i < count; i++) {
			leadByteIndex[i] = GameCanvas.readShort(in);
		}
		in.close();
	}

	/**
	 * File layout: a short record count, then one short size per record, then the record bodies in
	 * the same order. A failure is swallowed, leaving frameData partly filled.
	 */
	public final void loadFrameData() {
		try {
			DataInputStream in = new DataInputStream("/mf.hy"
					.getClass().getResourceAsStream("/mf.hy"));
			int count = in.readShort();
			int[] sizes = new int[count];
			frameData = new byte[count][];
			for (int i = 0; i < count; i++) {
				sizes[i] = in.readShort();
			}
			for (int i = 0; i < count; i++) {
				frameData[i] = new byte[sizes[i]];
				in.readFully(frameData[i], 0, frameData[i].length);
			}
			in.close();
		} catch (Exception ex) {
			return;
		}
	}

	public final void clearFrameData() {
		frameData = null;
	}

	// ================= Numeric rendering =================

	public final void drawNumber(Graphics g, int value, int x, int y,
			int fontId, int align) {
		// Each font id chooses a number strip image, a cell size and a step; a step narrower than
		// the cell makes digits overlap, and an unknown id leaves img null, so nothing is drawn.
		Image img = null;
		int width = 0;
		int height = 0;
		int charSpacing = 0;
		switch (fontId) {
		case 0:
			img = GameCanvas.getInstance().numberImages[fontId];
			width = 5;
			height = 7;
			charSpacing = width;
			break;
		case 1:
			img = GameCanvas.getInstance().numberImages[fontId];
			width = 10;
			height = 17;
			charSpacing = width;
			break;
		case 2:
			// Strips 2 and 3 are loaded on first use and cached in numberImages.
			if (GameCanvas.getInstance().numberImages[fontId] == null) {
				img = GameCanvas.getInstance().numberImages[fontId] = GameCanvas
						.loadImage("/num_mid.png");
			} else {
				img = GameCanvas.getInstance().numberImages[fontId];
			}
			width = 6;
			height = 8;
			charSpacing = width - 1;
			break;
		case 3:
			if (GameCanvas.getInstance().numberImages[fontId] == null) {
				img = GameCanvas.getInstance().numberImages[fontId] = GameCanvas
						.loadImage("/num_big.png");
			} else {
				img = GameCanvas.getInstance().numberImages[fontId];
			}
			width = 18;
			height = 26;
			charSpacing = width - 2;
			break;
		case 4:
			img = GameCanvas.getInstance().numberImages[fontId];
			width = 10;
			height = 20;
			charSpacing = 8;
			break;
		}
		drawNumberDigits(g, img, value, x, y, width, height, align, charSpacing);
	}

	/**
	 * Each digit is drawn by clipping to one cell and shifting the strip left by digit * width, so
	 * only that digit's cell shows. Cells 10 to 13 hold extra symbols that some alignments add.
	 */
	private static void drawNumberDigits(Graphics g, Image img, int value,
			int x, int y, int width, int height, int align, int charSpacing) {
		if (img == null) {
			return;
		}
		// digitCount is the index of the highest digit: 305 gives 2.
		digitBuffer.append(value);
		int digitCount = digitBuffer.length() - 1;
		digitBuffer.setLength(0);

		int baseX;
		// Alignments 0, 2, 5, 7 and 8 draw left to right from x. 2 adds cell 10 first and 8 adds
		// cell 11 first; 5 adds cell 11 after the digits; 7 centres the number on x.
		if (align == 8 || align == 0 || align == 2 || align == 5 || align == 7) {
			if (align == 2) {
				g.setClip(x, y, width, height);
				Sprite2.drawImageTransformed(g, img, 0, x - 10 * width, y, 20);
				x += charSpacing;
			} else if (align == 5) {
				g.setClip(((x - 1) + (charSpacing * (digitCount + 1))), y, width,
						height);
				Sprite2.drawImageTransformed(g, img, 0, ((x - 1) + (charSpacing * (digitCount + 1))) - 11
						* width, y, 20);
			} else if (align == 7) {
				x -= (width * (digitCount + 1)) / 2;
			} else if (align == 8) {
				g.setClip(x, y, width, height);
				Sprite2.drawImageTransformed(g, img, 0, x - 11 * width, y, 20);
				x += charSpacing;
			}

			// For 305: index 2 draws 305 % 1000 / 100 = 3 at x, index 1 draws 0 at x + step and
			// index 0 draws 5 at x + 2 * step.
			for (int index = digitCount; index > -1; index--) {
				g.setClip(x + (charSpacing * (digitCount - index)), y, width,
						height);
				Sprite2.drawImageTransformed(g, img, 0, (x + (charSpacing * (digitCount - index)))
						- (value % power(10, index + 1) / power(10, index)) * width, y, 20);
			}
		} else if (align == 6) {
			// Alignment 6 draws one symbol cell in place of digits: value 10 gives cell 13, 11
			// gives cell 12 and 12 gives cell 11; other values draw nothing.
			g.setClip(x, y, width, height);
			if (value == 11) {
				Sprite2.drawImageTransformed(g, img, 0, x - 12 * width, y, 20);
				return;
			}
			if (value == 10) {
				Sprite2.drawImageTransformed(g, img, 0, x - 13 * width, y, 20);
				return;
			}
			if (value == 12) {
				Sprite2.drawImageTransformed(g, img, 0, x - 11 * width, y, 20);
				return;
			}
		} else {
			// Any other alignment right-aligns the digits so they end at x; alignment 3 first
			// moves x one step left and places cell 10 there, after the digits.
			if (align == 3) {
				x -= charSpacing;
				g.setClip(x, y, width, height);
				Sprite2.drawImageTransformed(g, img, 0, x - 10 * width, y, 20);
			}

			// The number starts digitCount + 1 steps left of x, so with 3 digits the ones digit is
			// drawn at x - step.
			baseX = x - ((digitCount + 1) * charSpacing);
			for (int index = 0; index < digitCount + 1; index++) {
				g.setClip((baseX + (charSpacing * (digitCount - index))), y, width,
						height);
				Sprite2.drawImageTransformed(g, img, 0, ((baseX + (charSpacing * (digitCount
						- index))) - (value % power(10, index + 1) / power(10, index))
						* width), y, 20);
			}
			// Alignment 4 adds cell 11 one cell width before the first digit.
			if (align == 4) {
				int signX = baseX - width;
				g.setClip(signX, y, width, height);
				Sprite2.drawImageTransformed(g, img, 0, signX - 11 * width, y, 20);
			}
		}
	}

	/**
	 * Keeps the last three decimal digits and marks leading zeros as -1 so they are left blank: 7
	 * gives [-1, -1, 7], 105 gives [1, 0, 5] and 1234 gives [2, 3, 4].
	 */
	private static int[] splitDigits(int value) {
		int hundreds = (value / 100) % 10;
		int tens = (value / 10) % 10;
		int ones = value % 10;
		int[] digits = new int[3];
		if (hundreds == 0) {
			digits[0] = -1;
		} else {
			digits[0] = hundreds;
		}
		if (hundreds == 0 && tens == 0) {
			digits[1] = -1;
		} else {
			digits[1] = tens;
		}
		digits[2] = ones;
		return digits;
	}

	/**
	 * Negative scores draw nothing; each digit d is drawn as text row d + 22, right-anchored, 7 px
	 * apart.
	 */
	public final void drawScore(Graphics g, int score, int x, int y,
			int spacing, int colorMode) {
		if (score < 0) {
			return;
		}
		int[] digits = splitDigits(score);
		// Only spacing 0 draws anything.
		if (spacing == 0) {
			for (int i = 0; i < digits.length; i++) {
				if (digits[i] >= 0) {
					drawAlignedText(g, digits[i] + 22, colorMode, x + (i * 7),
							y, 0, 24);
				}
			}
		}
	}

	/**
	 * Integer power for exp of 0 or more: power(10, 3) is 1000 and power(10, 0) is 1.
	 */
	private static int power(int base, int exp) {
		int result = base;
		if (exp == 0) {
			return 1;
		}
		if (exp == 1) {
			return base;
		}
		for (int i = 2; i <= exp; i++) {
			result *= base;
		}
		return result;
	}

	/**
	 * The toast is centred on a 240 px wide screen at y 180. The parameter named y becomes the
	 * frame countdown in layout[2].
	 */
	public static void showToast(String text, int y) {
		mode = MODE_TOAST;

		views = new TextScroller[1];

		views[0] = new TextScroller(3, 230, 200, 0xff000000, 0xff000000,
				0xFFFBAC56, 3);
		views[0].setText(text, false);

		// Layout: [x, y, ticksLeft].
		layout = new short[] {
				(short) ((240 - views[0].contentWidth) >> 1),
				180,
				(short) y };
	}

	/**
	 * Layout: [textX, textY, panelX, panelY, panelW, panelH], with both the text block and the
	 * panel centred on a 240x320 screen.
	 */
	public static void showBubble(String text, int width, int height, int color, boolean paging) {
		mode = MODE_BUBBLE;

		views = new TextScroller[1];

		views[0] = new TextScroller(0, width, height,
				0xff000000 | color, 0xff000000 | color, 0x193E58, 2, 0);
		views[0].setText(text, false);
		if (!paging) {
			views[0].overflowed = false;
		}

		// Turning paging off clears overflowed before the first frame.
		layout = new short[] {
				(short) ((240 - views[0].contentWidth) >> 1),
				(short) ((320 - views[0].viewHeight) >> 1),
				(short) ((240 - width) >> 1),
				(short) ((320 - height) >> 1),
				(short) width, (short) height };
	}

	public static void showTitledDialog(String title, String text, int x, int y,
			int width, int height, int color, final boolean paging) {
		mode = MODE_TITLED_DIALOG;

		views = new TextScroller[1];

		views[0] = new TextScroller(0, width, height,
				0xff000000 | color, 0xff000000 | color, 0xF8D068, 2);
		if (title != null) {
			// The title is wrapped in the scroller's inline markup codes and put on its own line
			// above the text.
			views[0].setText("`cfffc00`sH" + title + "`d\n" + text, false);
		} else {
			views[0].setText(text, false);
		}

		if (!paging) {
			views[0].overflowed = false;
		}

		layout = new short[] {
				(short) x,
				(short) y };
	}

	/**
	 * The title is stored in items, and layout holds only the text position.
	 */
	public static void showTextDialog(String title, String text, int x, int y,
			int width, int height, int color, final boolean paging) {
		mode = MODE_TEXT_DIALOG;

		items = new String[] { title };

		views = new TextScroller[1];
		views[0] = new TextScroller(2, width, height,
				0xff000000 | color, 0xff000000 | color, 0xF8D068, 0);
		views[0].setText(text, false);

		if (!paging) {
			views[0].overflowed = false;
		}

		layout = new short[] {
				(short) x,
				(short) y };
	}

	public static void showImageBanner(String title, String text, int imageId) {
		mode = MODE_IMAGE_BANNER;

		items = new String[] { title };

		views = new TextScroller[1];

		// With a 12 px font: lineH is 16, textH is 28 and imageSide is 44. The image then sits at
		// y 276, the panel text at y 284, and the text is 220 px wide.
		int lineH = GfxUtil.fontHeight + 4;
		int textH = (GfxUtil.fontHeight << 1) + 4;
		final int panelPadding = 4 * 4;
		final int imageSide = textH + panelPadding;

		final int imageY = 320 - imageSide;
		final int panelY = imageY + 8;

		final int panelX = 0;
		final int panelW = 240;
		final int panelH = imageSide;
		final int textX = 10;
		final int textW = panelW - textX - panelX - 10;
		views[0] = new TextScroller(1, textW, textH, 0x00000000, 0xff000000,
				0xFFFAEBA9, 2, 4);

		views[0].setText(text, false);
		views[0].setScrollType(1);

		layout = new short[] {
				(short) (panelX + textX),
				(short) panelY,
				(short) panelX, (short) imageY, (short) panelW, (short) panelH, (short) imageId, (short) lineH };

		// layout[6] is the image id; only a non-negative id loads the image into
		// GameCanvas.cachedImage.
		if (layout[6] > -1) {
			GameCanvas.cachedImage = GameCanvas.loadImage("/h/" + layout[6] + ".png");
		}
	}

	/**
	 * Layout: [selected, titleX, titleY, rowWidth, rowX, rowY]. The row width is the widest label
	 * plus 4.
	 */
	public static void showList(String title, String[] items, final int chosen, final int kind) {
		mode = MODE_LIST;

		DialogScreen.kind = (byte) kind;
		layout = new short[] { 0, 0, 0, 0, 0, 0 };

		layout[3] = 0;

		DialogScreen.items = items;
		final int itemCount = (DialogScreen.items == null) ? 0 : DialogScreen.items.length;
		final int rowH = GfxUtil.fontHeight + 6;
		for (int i = 0; i < itemCount; i++) {
			int width = GfxUtil.stringWidth(DialogScreen.items[i]);
			if (layout[3] < width + 4) {
				layout[3] = (short) (width + 4);
			}
		}

		final int padding = 0;
		final int textW = 192;

		views = new TextScroller[1];

		views[0] = new TextScroller(0, textW, 0, 0xF81919, 0xff000000, 0xFF457999, 5);
		if (views[0] != null) {
			views[0].setText("", false);

			layout[0] = (short) chosen;

			layout[1] = (short) (padding + ((240 - views[0].contentWidth) >> 1));

			// Rows are centred vertically: 3 items at a row height of 18 take 54 px, so the list
			// starts at (320 - 54) / 2 = 133.
			layout[2] = (short) (padding + ((320 - (padding + DialogScreen.items.length * rowH)) >> 1));

			layout[4] = (short) (padding + ((240 - layout[3]) >> 1));
			layout[5] = (short) (layout[2] + padding);
		}
	}

	/**
	 * Layout: [selected, titleX, dialogY, columnW, listX, firstRowY, panelX, panelY, panelW,
	 * panelH, hasScrollbar, barH, totalH, rowStep, visibleRows, windowTop, rowH]. Rows are 28 px
	 * tall.
	 */
	public static void showOptionList(String title, String[] items, int maxWidth, int kind, boolean select) {
		GameCanvas.listOpen = true;
		final int itemLineH = 28;
		mode = MODE_OPTION_LIST;

		DialogScreen.kind = (byte) kind;
		layout = new short[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

		layout[3] = 0;

		DialogScreen.items = items;
		final int itemCount = (DialogScreen.items == null) ? 0 : DialogScreen.items.length;

		final int displayCount = 4;
		// At most 4 rows show at once; a longer list scrolls, and 6 pixels are reserved on each
		// side for the scrollbar.
		final int displayItemCount = (itemCount > displayCount) ? displayCount : itemCount;

		final int scrollMarginH = 6;
		final int scrollStripH;
		if (itemCount > displayCount)
		{
			scrollStripH = scrollMarginH;
		} else {
			scrollStripH = 0;
		}
		// With a scrollbar, padding is 14, so the column width is capped at maxWidth - 28.
		final int padding = 8 + scrollStripH;
		final int textW = maxWidth - padding * 2;
		views = new TextScroller[1];

		views[0] = new TextScroller(0, textW, 0, 0xff000000, 0xff000000, 0xFFBCE9F0, 4
				| (select ? 1 : 0));
		if (title != null) {
			views[0].setText(title, false);
		} else {
			views[0].setText("", false);
		}

		for (int i = 0; i < itemCount; i++) {
			int width = GfxUtil.stringWidth(DialogScreen.items[i]);
			if (layout[3] < width + 4) {
				layout[3] = (short) (width + 4);
			}
		}

		if (layout[3] < views[0].contentWidth) {
			layout[3] = (short) views[0].contentWidth;
		}
		// The column grows to fit the widest label and the title, then is capped at textW.
		if (layout[3] > textW) {
			layout[3] = (short) textW;
		}
		short fixedWidth = layout[3];

		final int border = 1;
		final int titleH = views[0].viewHeight;
		final int listH = titleH + itemLineH * displayItemCount;
		final short usedH = (short) (title == null ? 0 : titleH);
		final int dialogY = ((320 - listH) >> 1);
		final int dialogH = listH;
		final int dialogW = fixedWidth + padding * 2;

		// The column is centred, and the panel extends padding px on each side. With 6 items and a
		// 20 px title: listH is 132, dialogY is 94, the panel is 148 tall and totalH is 168.
		final int dialogX = (240 - layout[3]) >> 1;

		layout[0] = 0;

		layout[1] = (short) ((240 - views[0].contentWidth) >> 1);

		layout[2] = (short) dialogY;

		layout[16] = itemLineH;

		layout[4] = (short) ((240 - layout[3]) >> 1);

		// The first row starts 1 px below the title, or just below dialogY when there is no title.
		layout[5] = (short) (layout[2] + border + usedH);

		layout[6] = (short) (dialogX - padding);
		layout[7] = (short) (dialogY - 8);
		layout[8] = (short) dialogW;
		layout[9] = (short) (dialogH + 16);

		// The scrollbar height covers the visible rows less 2 px, and the total height covers
		// every row; drawScrollbar uses both.
		layout[10] = (short) ((scrollStripH) != 0 ? 1 : 0);
		layout[11] = (short) (itemLineH * displayItemCount - 2);
		layout[12] = (short) (itemLineH * itemCount);
		layout[13] = (short) (itemLineH);
		layout[14] = (short) displayItemCount;
		layout[15] = 0;
		pos = 0;
	}

	/**
	 * Resetting mode to -1 makes handleInput and drawState skip every case. kind, pos and
	 * textScroll are kept.
	 */
	public static void clearState() {
		mode = MODE_NONE;
		items = null;
		views = null;
		layout = null;
	}

	/**
	 * Lazily loaded by drawBackground and kept for later frames.
	 */
	public static Image backgroundImage;
}
