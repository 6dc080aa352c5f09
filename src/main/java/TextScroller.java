/*
 * Wraps text into lines that fit a box, records inline style changes from escape markup, and draws
 * the visible part with an optional scroll bar, row-by-row reveal and blinking arrow. setText
 * chooses either the glyph-based or the String-based layout. Both fill the line array, the style
 * runs and the height figures that paint and advanceScroll then read. advanceScroll runs once per
 * frame and moves pos from key input or automatically according to mode; it returns true when the
 * text is finished or empty. setScrollType reads textHeight and allocates scrollState, so it
 * belongs after setText, because a new layout can drop scrollState.
 */
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextScroller {
   public int mode;
   private int maxWidth;
   private int maxHeight;
   public int wrapWidth;
   public int viewHeight;
   public int borderColor;
   public int accentColor;
   public int flags;
   public int outlineMask;
   public int alignment;
   public boolean overflowed;
   private boolean gradient;
   private String[] plainLines;
   /**
    * Glyph lines used while richMode is set; plainLines holds the String lines otherwise.
    */
   private short[][] richLines;
   private short[] charBuffer;
   private int count;
   /**
    * One record per style escape: line index, offset within that line, outline, color, outline
    * color and alignment that apply from that offset on.
    */
   private int[][] styleRuns;
   /**
    * Height in pixels of the whole lines that fit the box; it is also the step for page scrolling.
    */
   private int pageHeight;
   public int lineGap;
   private int lineHeight;
   private int totalHeight;
   public int contentWidth;
   private int scrollType;
   /**
    * Index 0 is the row being revealed, 1 the revealed pixel width in that row, 2 the arrow blink
    * counter, 3 the number of rows per page.
    */
   private int[] scrollState;
   public static final int scrollStepPx;
   public int fontSize;
   public String placeholderText;
   private short[] insertChars;
   public boolean richMode;
   public int textHeight;
   public int scrollColor;
   public int outlineColor;
   public int fgColor;
   public int pauseTicks;
   public boolean fitsOnScreen;
   /**
    * Entries 0 and 1 move a line up and down and entries 2 and 3 a page up and down in mode 0;
    * entries 4 and 5 advance the page in mode 1.
    */
   public int[] keyMasks;
   public int scrollSpeed;
   /**
    * Frames a direction key has been held; key repeat starts after 5.
    */
   private int keyHeldTicks;
   /**
    * Scroll offset in pixels from the top of the text; modes 2 and 3 can make it negative so the
    * text enters from below.
    */
   private int pos;

   /**
    * The lineGap of 1 set here is overwritten by init, which receives 0, so lineGap ends up 0 with
    * this constructor.
    */
   public TextScroller(int mode, int maxWidth, int maxHeight, int fgColor, int outlineColor, int scrollColor, int flags) {
      this.borderColor = -10066330;
      this.accentColor = -7393263;
      this.outlineMask = 0;
      this.alignment = 6;
      this.fitsOnScreen = false;
      this.scrollSpeed = 1;
      this.keyHeldTicks = 0;
      this.fontSize = 8;
      this.richMode = false;
      this.gradient = true;
      this.lineGap = 1;
      this.keyMasks = new int[]{16388, 33024, 4112, 8256, 65568, 262144, 131072};
      this.init(mode, maxWidth, maxHeight, fgColor, outlineColor, scrollColor, flags, 0);
   }

   public TextScroller(int mode, int maxWidth, int maxHeight, int fgColor, int outlineColor, int scrollColor, int flags, int lineGap) {
      this.borderColor = -10066330;
      this.accentColor = -7393263;
      this.outlineMask = 0;
      this.alignment = 6;
      this.fitsOnScreen = false;
      this.scrollSpeed = 1;
      this.keyHeldTicks = 0;
      this.fontSize = 8;
      this.richMode = false;
      this.gradient = true;
      this.lineGap = 1;
      this.keyMasks = new int[]{16388, 33024, 4112, 8256, 65568, 262144, 131072};
      this.init(mode, maxWidth, maxHeight, fgColor, outlineColor, scrollColor, flags, lineGap);
   }

   /**
    * pauseTicks of 50 is the number of frames modes 2 and 3 wait before they start scrolling.
    */
   private void init(int mode, int maxWidth, int maxHeight, int fgColor, int outlineColor, int scrollColor, int flags, int lineGap) {
      this.mode = mode;
      this.maxWidth = maxWidth;
      this.maxHeight = maxHeight;
      this.fgColor = fgColor;
      this.outlineColor = outlineColor;
      this.scrollColor = scrollColor;
      this.flags = flags;
      this.lineGap = lineGap;
      this.styleRuns = new int[0][];
      this.gradient = true;
      this.pauseTicks = 50;
   }

   /**
    * textHeight is set by the layout, so call this after setText. Example: maxHeight 100, lineGap
    * 1 and textHeight 12 give 101 / 13 = 7 rows; the gap is added to maxHeight because the last
    * row needs none.
    */
   public final void setScrollType(int scrollType) {
      this.scrollType = scrollType;
      this.scrollState = new int[4];
      // number of text rows that fit into the view
      this.scrollState[3] = (this.maxHeight + this.lineGap) / (this.textHeight + this.lineGap);
   }

   /**
    * count is the number of valid glyphs; the buffer grows only when it is full.
    */
   private void appendChar(int ch) {
      int needed;
      if ((needed = this.count + 1) > this.charBuffer.length) {
         this.growCharBuffer(needed);
      }

      this.charBuffer[this.count++] = (short)ch;
   }

   private void clearCharBuffer() {
      this.count = 0;
   }

   private void popChar() {
      --this.count;
   }

   /**
    * Returns an exact-length copy so the buffer can be cleared and reused for the next line.
    */
   private short[] takeCharBuffer() {
      short[] result = new short[this.count];
      System.arraycopy(this.charBuffer, 0, result, 0, this.count);
      return result;
   }

   /**
    * Grows by five slots, or straight to minSize when that is larger; for example, length 20 and
    * minSize 21 give 25. Only the first count entries are copied.
    */
   private void growCharBuffer(int minSize) {
      int newSize;
      if ((newSize = this.charBuffer.length + 5) < 0) {
         newSize = 0;
      } else if (minSize > newSize) {
         newSize = minSize;
      }

      short[] grown = new short[newSize];
      System.arraycopy(this.charBuffer, 0, grown, 0, this.count);
      this.charBuffer = grown;
   }

   public final void setText(String text, boolean rich) {
      if (rich) {
         this.layoutRich(text);
      } else {
         this.layoutPlain(text);
      }

   }

   /**
    * Glyph 97 ends a line, and glyph 64 starts an escape whose next glyph is the command.
    * textHeight is fixed at 12, and each line gets two extra pixels beyond the gap.
    */
   private void layoutRich(String text) {
      this.richMode = true;
      this.textHeight = 12;
      short[] glyphs = GameCanvas.dialogScreen.toGlyphs(text);
      // releaseLines checks richMode, which was just set above, so it clears the glyph-line state.
      this.releaseLines();
      this.lineHeight = this.textHeight + this.lineGap + 2;
      Vector lines = new Vector();
      this.wrapWidth = this.maxWidth;
      this.overflowed = false;
      // Starts with room for 20 glyphs; appendChar grows the buffer as lines get longer.
      this.charBuffer = new short[20];
      this.clearCharBuffer();
      // The running style starts from the defaults, and each style escape copies it into a new
      // run.
      int outline = this.outlineMask;
      int color = this.fgColor;
      int outlineColor = this.outlineColor;
      int align = this.alignment;

      int runCount;
      int usedHeight;
      for(int i = 0; i < glyphs.length; ++i) {
         if (glyphs[i] == 97) {
            lines.addElement(this.takeCharBuffer());
            this.clearCharBuffer();
         } else if (glyphs[i] == 64) {
            // markup escape: the following glyph selects the command
            short code = glyphs[i + 1];
            short[] old;
            switch(code) {
            // Splices insertChars over the escape and its command, then steps i back so the loop
            // resumes on the first inserted glyph, which is parsed in turn, markup included.
            // Example: five glyphs with three inserted give 5 - 2 + 3 = 6.
            case 5: {
               int length = glyphs.length;
               int insertLength = this.insertChars.length;
               old = glyphs;
               glyphs = new short[length - 2 + insertLength];
               System.arraycopy(old, 0, glyphs, 0, i);
               System.arraycopy(this.insertChars, 0, glyphs, i, insertLength);
               System.arraycopy(old, i + 2, glyphs, i + insertLength, glyphs.length - i - insertLength);
               --i;
               continue;
            }
            // Overwrites the command with glyph 96 and deletes the escape, then steps i back so
            // the replacement is read next as ordinary text, where it expands to four zero glyphs.
            case 84:
               glyphs[i + 1] = 96;
               old = glyphs;
               glyphs = new short[old.length - 1];
               System.arraycopy(old, 0, glyphs, 0, i);
               System.arraycopy(old, i + 1, glyphs, i, glyphs.length - i);
               --i;
               continue;
            // Same technique with glyph 97, which the next pass treats as a line break.
            case 97:
               glyphs[i + 1] = 97;
               old = glyphs;
               glyphs = new short[old.length - 1];
               System.arraycopy(old, 0, glyphs, 0, i);
               System.arraycopy(old, i + 1, glyphs, i, glyphs.length - i);
               --i;
               continue;
            }

            // Every other command adds a style run at the current line and buffer offset; the run
            // array is copied and grows by one each time.
            int[][] oldRuns = this.styleRuns;
            this.styleRuns = new int[runCount = oldRuns.length + 1][];
            System.arraycopy(oldRuns, 0, this.styleRuns, 0, runCount - 1);
            this.styleRuns[runCount - 1] = new int[6];
            this.styleRuns[runCount - 1][0] = lines.size();
            this.styleRuns[runCount - 1][1] = this.count;
            switch(code) {
            case 66:
               // Skips the command and six glyphs; the loop increment then moves past the last of
               // them.
               i += 7;
               break;
            case 67:
               try {
                  // Reads the color from the six glyphs after the command; if decoding throws, the
                  // previous color stays.
                  color = DialogScreen.decodeGb2312(glyphs, i + 2, 6);
               } catch (UnsupportedEncodingException e) {
                  e.printStackTrace();
               }

               i += 7;
               break;
            case 68:
               // Restores every style value to the constructor defaults and skips only the
               // command.
               outline = this.outlineMask;
               color = this.fgColor;
               outlineColor = this.outlineColor;
               align = this.alignment;
               ++i;
               break;
            case 83:
               // The glyph after the command selects an outline or alignment change; unknown
               // values change nothing but are still skipped.
               switch(glyphs[i + 2]) {
               case 33:
                  outline = 495;
                  break;
               case 35:
                  outline = 170;
                  break;
               case 40:
                  align = 3;
                  break;
               case 44:
                  align = 6;
                  break;
               case 46:
                  outline = 0;
                  break;
               case 50:
                  align = 10;
                  break;
               case 51:
                  outline = 256;
               }

               i += 2;
            }

            this.styleRuns[runCount - 1][2] = outline;
            this.styleRuns[runCount - 1][3] = color;
            this.styleRuns[runCount - 1][4] = outlineColor;
            this.styleRuns[runCount - 1][5] = align;
         } else {
            // Glyph 96 takes the place of four zero glyphs.
            if (glyphs[i] == 96) {
               this.appendChar(0);
               this.appendChar(0);
               this.appendChar(0);
               this.appendChar(0);
            } else {
               this.appendChar(glyphs[i]);
            }

            // The glyph that made the line too wide is removed and i is stepped back, so that
            // glyph begins the next line; the buffer before it becomes a full line.
            if (GfxUtil.widthRange(this.charBuffer, 0, this.count) > this.wrapWidth) {
               this.popChar();
               --i;
               lines.addElement(this.takeCharBuffer());
               this.clearCharBuffer();
            }
         }

         // text does not fit: restart the layout with room for the scroll bar
         if (this.mode == 0 && !this.overflowed && (this.flags & 4) == 0 && ((usedHeight = lines.size() * this.lineHeight - this.lineGap) > this.maxHeight || usedHeight == this.maxHeight && i < glyphs.length)) {
            // This runs at most once per layout because overflowed is set. The re-read array
            // already has its substitutions and insertions applied, while the style escapes are
            // still present, so the runs are rebuilt. Example: lineHeight 15, lineGap 1 and
            // maxHeight 50 restart on the fourth line, since 4 * 15 - 1 = 59 > 50. Setting i to -1
            // makes the loop continue at 0.
            this.overflowed = true;
            i = -1;
            this.wrapWidth = this.maxWidth - 5;
            lines.removeAllElements();
            this.styleRuns = new int[0][];
         }
      }

      // The last buffer is always added, so there is at least one line even for empty text.
      lines.addElement(this.takeCharBuffer());
      this.richLines = new short[lines.size()][];
      lines.copyInto(this.richLines);
      // No gap follows the last line: three lines at lineHeight 15 with gap 1 give 44.
      this.totalHeight = this.richLines.length * this.lineHeight - this.lineGap;
      // Flag 1 shrinks wrapWidth to the widest line; contentWidth adds back the five bar pixels
      // when overflowed, so the bar sits to the right of the text.
      if ((this.flags & 1) != 0) {
         this.wrapWidth = 0;

         for(int line = 0; line < this.richLines.length; ++line) {
            int width;
            if ((width = GfxUtil.widthRange(this.richLines[line], 0, this.richLines[line].length)) > this.wrapWidth) {
               this.wrapWidth = width;
            }
         }

         this.contentWidth = this.wrapWidth;
         if (this.overflowed) {
            this.contentWidth += 5;
         }
      } else {
         this.contentWidth = this.maxWidth;
      }

      // Flag 4 sizes the view to the whole text. Otherwise pageHeight keeps only whole lines:
      // maxHeight 50, gap 1 and lineHeight 15 give 51 / 15 = 3 lines, or 45 px. With flag 2, a
      // longer text gets a view of 44.
      if ((this.flags & 4) != 0) {
         this.viewHeight = this.totalHeight;
         this.pageHeight = this.totalHeight;
      } else {
         this.pageHeight = (this.maxHeight + this.lineGap) / this.lineHeight * this.lineHeight;
         if ((this.flags & 2) != 0) {
            this.viewHeight = this.totalHeight <= this.maxHeight ? this.totalHeight : this.pageHeight - this.lineGap;
         } else {
            // Without flag 2 the view stays at maxHeight, and fitsOnScreen keeps modes 2 and 3
            // from scrolling text that fits.
            this.viewHeight = this.maxHeight;
            if (this.totalHeight <= this.maxHeight) {
               this.fitsOnScreen = true;
            }
         }
      }

      if (this.mode == 2) {
         ;
      }

      // Each layout returns to the top of the text.
      this.pos = 0;
   }

   /**
    * Uses the same algorithm as layoutRich on a String: a newline ends a line, a backquote starts
    * an escape, and a tab becomes four spaces. Widths are measured with the font switched to
    * fontSize, and the previous size is restored at the end.
    */
   private void layoutPlain(String text) {
      this.richMode = false;
      int savedSize = GfxUtil.font.getSize();
      GfxUtil.setFontSize(this.fontSize);
      this.releaseLines();
      // textHeight comes from the font, so the line height is the font height at fontSize plus
      // lineGap.
      this.textHeight = GfxUtil.fontHeight;
      this.lineHeight = this.textHeight + this.lineGap;
      Vector lines = new Vector();
      this.wrapWidth = this.maxWidth;
      this.overflowed = false;
      char[] chars = text.toCharArray();
      StringBuffer buffer = new StringBuffer();
      int outline = this.outlineMask;
      int color = this.fgColor;
      int outlineColor = this.outlineColor;
      int align = this.alignment;

      int runCount;
      int usedHeight;
      for(int i = 0; i < chars.length; ++i) {
         if (chars[i] == '\n') {
            lines.addElement(buffer.toString());
            buffer.setLength(0);
         } else if (chars[i] == '`') {
            // markup escape: the following character selects the command
            char code = chars[i + 1];
            char[] old;
            switch(code) {
            // Replaces the two escape characters with placeholderText and resumes at its first
            // character, so markup inside it is parsed too.
            case '%': {
               int length = chars.length;
               int insertLength = this.placeholderText.length();
               old = chars;
               chars = new char[length - 2 + insertLength];
               System.arraycopy(old, 0, chars, 0, i);
               System.arraycopy(this.placeholderText.toCharArray(), 0, chars, i, insertLength);
               System.arraycopy(old, i + 2, chars, i + insertLength, chars.length - i - insertLength);
               --i;
               continue;
            }
            // Turns the escape into a real newline or tab by overwriting the command and deleting
            // the backquote, then reprocesses that position.
            case 'n':
               chars[i + 1] = '\n';
               old = chars;
               chars = new char[old.length - 1];
               System.arraycopy(old, 0, chars, 0, i);
               System.arraycopy(old, i + 1, chars, i, chars.length - i);
               --i;
               continue;
            case 't':
               chars[i + 1] = '\t';
               old = chars;
               chars = new char[old.length - 1];
               System.arraycopy(old, 0, chars, 0, i);
               System.arraycopy(old, i + 1, chars, i, chars.length - i);
               --i;
               continue;
            }

            int[][] oldRuns = this.styleRuns;
            this.styleRuns = new int[runCount = oldRuns.length + 1][];
            System.arraycopy(oldRuns, 0, this.styleRuns, 0, runCount - 1);
            this.styleRuns[runCount - 1] = new int[6];
            this.styleRuns[runCount - 1][0] = lines.size();
            this.styleRuns[runCount - 1][1] = buffer.length();
            switch(code) {
            case 'b':
               // Parses the six hex digits after the command and sets the top byte so the value is
               // opaque. With the escape at i, the digits sit at i + 2 through i + 7, and i += 7
               // lets the loop increment land on the next character.
               outlineColor = Integer.valueOf(new String(chars, i + 2, 6), 16).intValue() | -16777216;
               i += 7;
               break;
            case 'c':
               color = Integer.valueOf(new String(chars, i + 2, 6), 16).intValue() | -16777216;
               i += 7;
               break;
            case 'd':
               outline = this.outlineMask;
               color = this.fgColor;
               outlineColor = this.outlineColor;
               align = this.alignment;
               ++i;
               break;
            case 's':
               // The sub-command letters A, C, N and S set the outline, and H, L and R set the
               // alignment; i += 2 skips both the command and the letter.
               switch(chars[i + 2]) {
               case 'A':
                  outline = 495;
                  break;
               case 'C':
                  outline = 170;
                  break;
               case 'H':
                  align = 3;
                  break;
               case 'L':
                  align = 6;
                  break;
               case 'N':
                  outline = 0;
                  break;
               case 'R':
                  align = 10;
                  break;
               case 'S':
                  outline = 256;
               }

               i += 2;
            }

            this.styleRuns[runCount - 1][2] = outline;
            this.styleRuns[runCount - 1][3] = color;
            this.styleRuns[runCount - 1][4] = outlineColor;
            this.styleRuns[runCount - 1][5] = align;
         } else {
            if (chars[i] == '\t') {
               buffer.append("    ");
            } else {
               buffer.append(chars[i]);
            }

            // The whole buffer is measured after each character. When it is too wide, the last
            // character is taken back and reprocessed as the start of the next line.
            if (GfxUtil.stringWidth(buffer.toString()) > this.wrapWidth) {
               buffer.setLength(buffer.length() - 1);
               --i;
               lines.addElement(buffer.toString());
               buffer.setLength(0);
            }
         }

         // text does not fit: restart the layout with room for the scroll bar
         if (this.mode == 0 && !this.overflowed && (this.flags & 4) == 0 && ((usedHeight = lines.size() * this.lineHeight - this.lineGap) > this.maxHeight || usedHeight == this.maxHeight && i < chars.length)) {
            this.overflowed = true;
            i = -1;
            this.wrapWidth = this.maxWidth - 5;
            lines.removeAllElements();
            this.styleRuns = new int[0][];
         }
      }

      lines.addElement(buffer.toString());
      this.plainLines = new String[lines.size()];
      lines.copyInto(this.plainLines);
      this.totalHeight = this.plainLines.length * this.lineHeight - this.lineGap;
      if ((this.flags & 1) != 0) {
         this.wrapWidth = 0;

         for(int line = 0; line < this.plainLines.length; ++line) {
            int width;
            if ((width = GfxUtil.stringWidth(this.plainLines[line])) > this.wrapWidth) {
               this.wrapWidth = width;
            }
         }

         this.contentWidth = this.wrapWidth;
         if (this.overflowed) {
            this.contentWidth += 5;
         }
      } else {
         this.contentWidth = this.maxWidth;
      }

      if ((this.flags & 4) != 0) {
         this.viewHeight = this.totalHeight;
         this.pageHeight = this.totalHeight;
      } else {
         this.pageHeight = (this.maxHeight + this.lineGap) / this.lineHeight * this.lineHeight;
         if ((this.flags & 2) != 0) {
            this.viewHeight = this.totalHeight <= this.maxHeight ? this.totalHeight : this.pageHeight - this.lineGap;
         } else {
            this.viewHeight = this.maxHeight;
            if (this.totalHeight <= this.maxHeight) {
               this.fitsOnScreen = true;
            }
         }
      }

      if (this.mode == 2) {
         ;
      }

      this.pos = 0;
      // Restores the caller's font size; paint does the same around its drawing.
      GfxUtil.setFontSize(savedSize);
   }

   /**
    * Starts each layout with no style runs and drops the reveal state along with the old lines.
    */
   private void releaseLines() {
      if (this.richMode) {
         if (this.richLines != null) {
            this.styleRuns = null;
            this.styleRuns = new int[0][];
            this.richLines = null;
            this.scrollState = null;
            this.charBuffer = null;
         }
      } else if (this.plainLines != null) {
         this.styleRuns = null;
         this.styleRuns = new int[0][];
         this.plainLines = null;
         this.scrollState = null;
      }

   }

   /**
    * Width of a laid-out line in the active format; the reveal uses it to know when a row is fully
    * shown.
    */
   private int lineWidth(int line) {
      return this.richMode ? GfxUtil.measureWidth(this.richLines[line]) : GfxUtil.stringWidth(this.plainLines[line]);
   }

   /**
    * Draws the text within a clip of wrapWidth by viewHeight, then restores the caller's clip
    * before drawing the scroll bar outside the text area.
    */
   public final void paint(Graphics graphics, int x, int y) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      graphics.setClip(x, y, this.wrapWidth, this.viewHeight);
      int offsetY;
      int firstLine;
      // In modes 2 and 3 a negative pos pushes the text down by -pos pixels, so it scrolls in from
      // the bottom.
      if (this.mode == 2 && this.pos < 0) {
         offsetY = -this.pos;
         firstLine = 0;
      } else if (this.mode == 3 && this.pos < 0) {
         offsetY = -this.pos;
         firstLine = 0;
      } else {
         firstLine = this.pos / this.lineHeight;
         offsetY = -this.pos % this.lineHeight;
      }

      // Mode 1 stops at pageHeight, so only the whole lines of one page are drawn.
      int limit = this.mode == 1 ? this.pageHeight : this.viewHeight;
      int savedSize = GfxUtil.font.getSize();
      GfxUtil.setFontSize(this.fontSize);
      if (this.richMode) {
         int color = this.fgColor;
         int align = this.alignment;
         int run;
         // pick up the style that is active at the first visible line
         for(run = this.styleRuns.length - 1; run >= 0; --run) {
            if (this.styleRuns[run][0] < firstLine) {
               color = this.styleRuns[run][3];
               align = this.styleRuns[run][5];
               break;
            }
         }

         // Points run at the record after the one found, or at 0 when no record starts before
         // firstLine; records on firstLine itself are handled in the line loop.
         ++run;

         for(int line = firstLine; line < this.richLines.length && offsetY < limit; ++line, offsetY += this.lineHeight) {
            int start = 0;
            int drawX = x;

            // Each record on this line ends the current segment: the text from start to the
            // record's offset is drawn in the current style, and the record's style then applies
            // to the rest. Example: a record at offset 6 on a line Hello world draws Hello and its
            // space first, then world after the loop in the new style.
            for(int r = run; r < this.styleRuns.length; ++r) {
               if (this.styleRuns[r][0] == line) {
                  short[] part = GfxUtil.subShorts(this.richLines[line], start, this.styleRuns[r][1]);
                  start = this.styleRuns[r][1];
                  run = r;
                  // Glyph segments are drawn through dialogScreen, with the color passed through
                  // classifyColor.
                  GameCanvas.dialogScreen.drawAlignedString(graphics, part, DialogScreen.classifyColor(color), drawX, y + offsetY, this.wrapWidth, this.textHeight, align, this.gradient);
                  // A switch to alignment 10 from another alignment places the next segment from
                  // the left edge x; otherwise the next segment follows the one just drawn.
                  if (align != this.styleRuns[r][5] && this.styleRuns[r][5] == 10) {
                     drawX = x;
                  } else {
                     drawX += GfxUtil.measureWidth(part);
                  }

                  color = this.styleRuns[r][3];
                  align = this.styleRuns[r][5];
               }
            }

            // Draws whatever remains of the line after its last style change.
            if (this.richLines[line] != null) {
               GameCanvas.dialogScreen.drawAlignedString(graphics, GfxUtil.subShorts(this.richLines[line], start, this.richLines[line].length), DialogScreen.classifyColor(color), drawX, y + offsetY, this.wrapWidth, this.textHeight, align, this.gradient);
            }
         }
      } else {
         int outline = this.outlineMask;
         int color = this.fgColor;
         int outlineColor = this.outlineColor;
         int align = this.alignment;
         int run;
         // pick up the style that is active at the first visible line
         for(run = this.styleRuns.length - 1; run >= 0; --run) {
            if (this.styleRuns[run][0] < firstLine) {
               outline = this.styleRuns[run][2];
               color = this.styleRuns[run][3];
               outlineColor = this.styleRuns[run][4];
               align = this.styleRuns[run][5];
               break;
            }
         }

         ++run;

         for(int line = firstLine; line < this.plainLines.length && offsetY < limit; ++line, offsetY += this.lineHeight) {
            int start = 0;
            int drawX = x;

            for(int r = run; r < this.styleRuns.length; ++r) {
               if (this.styleRuns[r][0] == line) {
                  String part = this.plainLines[line].substring(start, this.styleRuns[r][1]);
                  start = this.styleRuns[r][1];
                  run = r;
                  GfxUtil.drawAlignedText(graphics, part, color, outlineColor, drawX, y + offsetY, this.wrapWidth, this.textHeight, outline, align);
                  if (align != this.styleRuns[r][5] && this.styleRuns[r][5] == 10) {
                     drawX = x;
                  } else {
                     drawX += GfxUtil.stringWidth(part);
                  }

                  outline = this.styleRuns[r][2];
                  color = this.styleRuns[r][3];
                  outlineColor = this.styleRuns[r][4];
                  align = this.styleRuns[r][5];
               }
            }

            // Draws the rest of the line after its last style change, in the style now in effect.
            GfxUtil.drawAlignedText(graphics, this.plainLines[line].substring(start, this.plainLines[line].length()), color, outlineColor, drawX, y + offsetY, this.wrapWidth, this.textHeight, outline, align);
         }
      }

      if (this.scrollType == 1) {
         // reveal the text row by row with a cover that shrinks per frame
         graphics.setColor(this.scrollColor);
         // Counts the lines already passed on earlier pages; for example, 3 rows, pageHeight 45
         // and pos 90 give 6.
         int firstVisible = this.scrollState[3] * this.pos / this.pageHeight;

         // Rows after the current one are fully covered, and the current row is covered from its
         // revealed width onward. Each paint uncovers scrollStepPx more pixels until the line's
         // width is reached, then moves to the next row. Rows past the end of the text advance at
         // once.
         for(int row = 0; row < this.scrollState[3]; ++row) {
            if (row > this.scrollState[0]) {
               graphics.fillRect(x, y + row * this.lineHeight, this.wrapWidth, this.textHeight + 1);
            } else if (row == this.scrollState[0]) {
               graphics.fillRect(x + this.scrollState[1], y + row * this.lineHeight, this.wrapWidth - this.scrollState[1], this.textHeight + 1);
               if (row + firstVisible <= (this.richMode ? this.richLines.length : this.plainLines.length) - 1 && this.scrollState[1] < this.lineWidth(row + firstVisible)) {
                  this.scrollState[1] += scrollStepPx;
               } else {
                  ++this.scrollState[0];
                  this.scrollState[1] = 0;
               }
            }
         }

         // After the last row is revealed, an arrow below the box blinks. The counter runs 0
         // through 7, and the arrow shows while the counter is below 4, which is four frames out
         // of eight.
         if (this.scrollState[0] > this.scrollState[3] - 1) {
            graphics.setColor(16711680);
            if (this.scrollState[2] < 4) {
               int arrowX = x + this.maxWidth - 2;
               int arrowY = y + this.maxHeight + 5;
               // The clip is narrowed to the arrow's 10 by 10 square; the caller's clip is
               // restored after the reveal.
               graphics.setClip(arrowX - 5, arrowY - 5, 10, 10);
               graphics.setColor(0);
               graphics.fillTriangle(arrowX, arrowY, arrowX - 5, arrowY - 5, arrowX + 5, arrowY - 5);
               graphics.setColor(16711680);
               graphics.fillTriangle(arrowX, arrowY - 1, arrowX - 3, arrowY - 4, arrowX + 3, arrowY - 4);
            }

            if (this.scrollState[2] > 6) {
               this.scrollState[2] = 0;
            } else {
               ++this.scrollState[2];
            }
         }
      }

      GfxUtil.setFontSize(savedSize);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      if (this.overflowed) {
         // The bar uses the five columns at the right of contentWidth: a 5 by 5 cap at the top and
         // bottom, with the track between them.
         int barX = x + this.contentWidth - 5;
         int trackY = y + 5 - 1;
         int trackHeight = this.viewHeight - 8;
         GfxUtil.fillBorder(graphics, barX, y, 5, 5, 1, this.borderColor);
         GfxUtil.fillBorder(graphics, barX, y + this.viewHeight - 5, 5, 5, 1, this.borderColor);
         GfxUtil.fillBorder(graphics, barX, trackY, 5, trackHeight, 1, this.borderColor);
         int thumbHeight;
         // Thumb length is proportional to the visible share, with a minimum of 1, and its
         // position is proportional to pos over the scroll range. Example: viewHeight 50,
         // totalHeight 130 and track 42 give a 15 px thumb, and pos 40 of range 80 places it at
         // (40 - 15) * 40 / 80 + 1 = 13.
         if ((thumbHeight = (trackHeight - 2) * this.viewHeight / this.totalHeight) < 1) {
            thumbHeight = 1;
         }

         int thumbY = (trackHeight - 2 - thumbHeight) * this.pos / (this.totalHeight - this.viewHeight) + 1;
         // Three accent pixels in each cap form a small arrow mark.
         GfxUtil.fillRect(graphics, barX + 2, y + 1, 1, 1, this.accentColor);
         GfxUtil.fillRect(graphics, barX + 1, y + 2, 1, 1, this.accentColor);
         GfxUtil.fillRect(graphics, barX + 3, y + 2, 1, 1, this.accentColor);
         GfxUtil.fillRect(graphics, barX + 2, y + this.viewHeight - 2, 1, 1, this.accentColor);
         GfxUtil.fillRect(graphics, barX + 1, y + this.viewHeight - 3, 1, 1, this.accentColor);
         GfxUtil.fillRect(graphics, barX + 3, y + this.viewHeight - 3, 1, 1, this.accentColor);
         GfxUtil.fillRect(graphics, barX + 1, trackY + thumbY, 3, thumbHeight, this.accentColor);
      }

   }

   /**
    * Called once per frame. Returns true when there are no lines, and otherwise when the text is
    * finished in the current mode.
    */
   public final boolean advanceScroll() {
      if (this.richMode) {
         if (this.richLines == null || this.richLines.length == 0) {
            return true;
         }
      } else if (this.plainLines == null || this.plainLines.length == 0) {
         return true;
      }

      switch(this.mode) {
      case 0:
         // Only the first matching key acts, and a key held for more than 5 frames repeats every
         // frame.
         if (this.keyHeldTicks > 5 && GameCanvas.isKeyHeld(this.keyMasks[0]) || GameCanvas.isKeyJustPressed(this.keyMasks[0])) {
            this.pos -= this.lineHeight;
         } else if (this.keyHeldTicks > 5 && GameCanvas.isKeyHeld(this.keyMasks[1]) || GameCanvas.isKeyJustPressed(this.keyMasks[1])) {
            this.pos += this.lineHeight;
         } else if (this.keyHeldTicks > 5 && GameCanvas.isKeyHeld(this.keyMasks[2]) || GameCanvas.isKeyJustPressed(this.keyMasks[2])) {
            this.pos -= this.pageHeight;
         } else if (this.keyHeldTicks > 5 && GameCanvas.isKeyHeld(this.keyMasks[3]) || GameCanvas.isKeyJustPressed(this.keyMasks[3])) {
            // Page down at the very bottom reports the text finished instead of scrolling.
            if (this.pos == this.totalHeight - this.viewHeight) {
               return true;
            }

            this.pos += this.pageHeight;
         }

         if (GameCanvas.isKeyHeld(this.keyMasks[0] | this.keyMasks[1] | this.keyMasks[2] | this.keyMasks[3])) {
            ++this.keyHeldTicks;
         } else {
            this.keyHeldTicks = 0;
         }

         // pos is clamped to the end first and then to 0, so text shorter than the view stays at
         // 0. Example: totalHeight 130 and viewHeight 50 limit pos to 80.
         if (this.pos + this.viewHeight > this.totalHeight) {
            this.pos = this.totalHeight - this.viewHeight;
         }

         if (this.pos < 0) {
            this.pos = 0;
         }
         break;
      case 1:
         if (!GameCanvas.isKeyJustPressed(this.keyMasks[4]) && !GameCanvas.isKeyJustPressed(this.keyMasks[5])) {
            break;
         }

         // The first press finishes the reveal of the current page; setting the row to the row
         // count leaves no row covered in paint.
         if (this.scrollState[0] < this.scrollState[3]) {
            this.scrollState[0] = this.scrollState[3];
            this.scrollState[1] = 0;
            break;
         }

         // A later press restarts the reveal on the next page; running past the end restores pos
         // and reports the text finished.
         this.scrollState[0] = 0;
         this.scrollState[1] = 0;
         this.pos += this.pageHeight;
         if (this.pos >= this.totalHeight) {
            this.pos -= this.pageHeight;
            return true;
         }
         break;
      case 2:
         // Scrolls scrollSpeed pixels per frame once pauseTicks frames have passed. The pause is
         // not restored, so later passes start at once. Text that fits stays still.
         if (!this.fitsOnScreen) {
            if (this.pauseTicks > 0) {
               --this.pauseTicks;
            } else {
               this.pos += this.scrollSpeed;
            }
         }

         // Once the whole text has passed the top, pos restarts at -viewHeight so the text enters
         // again from below, and the pass is reported finished.
         if (this.pos >= this.totalHeight) {
            this.pos = -this.viewHeight;
            return true;
         }
         break;
      case 3:
         if (!this.fitsOnScreen) {
            if (this.pauseTicks > 0) {
               --this.pauseTicks;
            } else {
               this.pos += this.scrollSpeed;
            }
         }

         if (this.pos >= this.totalHeight) {
            // Mode 3 restarts at -contentWidth instead.
            this.pos = -this.contentWidth;
            return true;
         }
         break;
      default:
         break;
      }

      return false;
   }

   static {
      // The reveal step per paint is taken from GameCanvas.rowHeight when the class is first
      // loaded.
      scrollStepPx = GameCanvas.rowHeight;
   }
}
