/*
 * Lays out and draws one text at a time, with coloured runs and an optional colour fade.
 * loadWithArg or setText fills text and the style run arrays. wrapText then splits the text into
 * lines and pages for a font and a box. paintRegion draws one page, or scrolls every line, from
 * the line and page tables that wrapText built, so wrapText must run after each load and before
 * painting. Resources named through register are kept as bytes in two static lists shared by all
 * instances, and loadWithArg reads those bytes instead of opening the path.
 */
package com.a.a.image;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

/**
 * Holds the loaded text together with its style runs, its wrapped layout and the scroll and fade
 * counters that successive paints advance.
 */
public final class TextLayout {
    /**
     * Characters of the current text, with tags and CR/LF removed; backslash escapes stay in it,
     * and wrapText keeps them out of the line ranges.
     */
    private char[] text;

    /**
     * Index in text of the first character of each line; line n uses entry n - 1, and lineEnds
     * holds the matching exclusive end.
     */
    private int[] lineStarts;

    /**
     * For each page, the 1-based number of its first line; there are pageCount entries.
     */
    private int[] pageFirstLines;

    /**
     * Page numbers collected by wrapText: one per page-break escape in character mode, and in word
     * mode one for the first page and one for each page opened by a page-break escape.
     */
    private int[] markers;

    private int pageCount;

    private int lineCount;

    /**
     * Constructor height plus 3 pixels of spacing; the first line of each page is counted in
     * wrapText with only lineHeight - 3.
     */
    private int lineHeight;

    /**
     * Width of the box given to wrapText; lines break before reaching it, and centring and the
     * marquee use it.
     */
    private int maxWidth;

    /**
     * Height of the box given to wrapText; a new page opens once the running y reaches it.
     */
    private int maxHeight;

    /**
     * lineCount * lineHeight + 10, which sets how far the vertical scroll runs before it restarts.
     */
    private int totalHeight;

    /**
     * Paint mode: 4 centres each line, 8 scrolls all lines upward, 16 scrolls the whole text
     * sideways, and any other value draws lines left-aligned at x.
     */
    private int align;

    /**
     * 0 (NEXTLINE) wraps at any character; any other value wraps at spaces.
     */
    private int layoutMode;

    /**
     * Pixels the text has moved up in scroll mode; reset sets -1, so the next scroll paint starts
     * again at lineHeight.
     */
    private int scrollOffset;

    /**
     * Marquee x offset from the box's left edge; it drops by 2 on each paint.
     */
    private int scrollX;

    /**
     * Pixel width of the whole text, set only when wrapText is called with alignMode 16.
     */
    private int textWidth;

    /**
     * Frame count of the whole fade, or -1 for a fade that never returns to the base colour.
     */
    private int fadeTotal;

    /**
     * Frames spent fading in, and again fading out; also the divisor of the fade factor.
     */
    private int fadeStep;

    private int fadeFrame;

    private boolean fading;

    /**
     * Resource bytes, at the same index as their path in registeredPaths.
     */
    private static ObjectList registeredData = new ObjectList();

    private static ObjectList registeredPaths = new ObjectList();

    /**
     * Colour for text outside any run while colorEnabled is set; the fade overwrites it.
     */
    public int color;

    /**
     * Number of colour tags read by the last load; the fade updates this many run colours.
     */
    private int tagCount;

    /**
     * Inclusive start index in text of each run; the three style arrays share an index and hold at
     * most 30 runs.
     */
    private int[] styleStart = new int[30];

    /**
     * Inclusive end index in text of each run.
     */
    private int[] styleEnd = new int[30];

    /**
     * Current RGB of each run, which the fade rewrites on each fading frame.
     */
    private int[] styleColor = new int[30];

    /**
     * Next run slot while loading; reset to 0 afterwards.
     */
    private int styleIndex;

    /**
     * Number of runs with both a start and an end; the painters read only this many.
     */
    private int styleCount;

    private int textLength;

    /**
     * Colour the fade starts from and returns to, as three 0-255 components.
     */
    private int[] baseRgb = new int[30];

    /**
     * Target colour of each run as components, kept apart so that fading can recompute styleColor
     * from it.
     */
    private int[][] styleRgbs = new int[30][];

    /**
     * Scratch buffer for one interpolated colour.
     */
    private int[] tempRgb = new int[3];

    /**
     * When set, unstyled text uses color and each run ends by switching back to it; when clear,
     * the Graphics colour from before the run comes back.
     */
    private boolean colorEnabled = true;

    /**
     * Fade target for color.
     */
    private int[] defaultRgb = { 0, 0, 0 };

    /**
     * Tag names indexed by the tagId passed to load and loadWithArg.
     */
    private static char[][] tagNames = {
        { 'H' },
        { 'A' },
        { 'S' },
        { 'D' },
        { 'I' },
        { 'G' },
        { 'C' },
        { 'T' },
        { 'P' },
        { 'K' },
        { 'R' }
    };

    /**
     * Characters after a backslash: the first forces a line break, the second a page break.
     */
    private static char[] escapeChars = { 'n', 'p' };

    /**
     * When set, wrapText throws NullPointerException if no text has been loaded.
     */
    private static boolean strictChecks = true;

    /**
     * Uses mode 0, so wrapping happens at any character.
     */
    public TextLayout(int height) {
        this(height, 0);
    }

    public TextLayout(int lineHeightParam, int mode)
    {
        // The extra 3 pixels are line spacing; getTextHeight takes them off again for the last
        // line.
        this.lineHeight = lineHeightParam + 3;
        this.layoutMode = mode;
    }

    /**
     * Packs three components into 0xRRGGBB; for example {255, 128, 0} gives 0xFF8000. Components
     * above 255 would spill into the next field because of the addition.
     */
    private static int toRgb(int[] c) {
        return (c[0] << 16) + (c[1] << 8) + c[2];
    }

    /**
     * Reads one little-endian UTF-16 unit; bytes 0x41, 0x00 give 'A'.
     */
    private static char readChar(DataInputStream stream) throws IOException {
        int lo = stream.read();
        int hi = stream.read();
        // read returns -1 at end of data, so the OR is negative when either byte is missing.
        if ((lo | hi) >= 0)
        {
            return (char) (lo + (hi << 8));
        }
        throw new EOFException();
    }

    /**
     * registeredPaths and registeredData are paired by index, so they are always added to and
     * cleared together.
     */
    public static void register(String name) {
        // Reads the whole resource now, so later loads of this path use the bytes in memory.
        registeredPaths.add(name);
        registeredData.add(GameUtils.readResource(name));
    }

    private static int[] splitRgb(int rgb) {
        // Splits 0xRRGGBB into 0-255 components; 0xFF8000 gives {255, 128, 0}.
        return new int[] { (rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255 };
    }

    public static void clearCaches() {
        // Both lists are replaced together so that paths and data stay paired by index.
        registeredData = new ObjectList();
        registeredPaths = new ObjectList();
    }

    /**
     * layoutMode value for wrapping at any character.
     */
    private static final int NEXTLINE = 0;

    /**
     * Characters that are not allowed to begin a line in character mode.
     */
    private static final String SEPS = ",./?;':!\uff0c\u3002/\uff1f\uff1b\uff1a\uff01\u201d\u3001";

    /**
     * Builds lineStarts, lineEnds, pageFirstLines and markers for the current text in a box of
     * width by height, and stores alignMode as the paint mode.
     */
    public final void wrapText(Font font, int alignMode, int width, int height) {

        if ((TextLayout.strictChecks) && (this.text == null))
        {
            throw new NullPointerException();
        }
        this.maxWidth = width;
        this.maxHeight = height;

        char[] chars = this.text;
        this.align = alignMode;

        // Working tables hold at most 100 lines, 60 pages and 100 markers; longer text throws
        // ArrayIndexOutOfBoundsException.
        int[] tmpLineStarts = new int[100];
        int[] tmpLineEnds = new int[100];

        int[] tmpPageFirstLines = new int[60];
        int[] tmpMarkers = new int[100];
        int lineNo = 0;
        int pageNo = 0;
        int markerCount = 0;
        // Starting y at the box height makes the first line open page 1.
        int y = this.maxHeight;
        int totalLen = this.textLength;
        // Character mode: each line takes characters until the next one would reach maxWidth.
        if (this.layoutMode == NEXTLINE)
        {
            int pos = 0;
            boolean atLineStart = true;
            while(pos < totalLen)
            {
                // newLineNo is the 1-based number of the line being built; lineNo only moves to it
                // once the line is kept.
                int newLineNo = lineNo + 1;
                tmpLineStarts[lineNo] = pos;
                if (newLineNo == 1)
                {
                    atLineStart = true;
                }
                // w holds the width from the line start through chars[pos], inclusive.
                int w = font.charWidth(chars[pos]);
                boolean isSep = SEPS.indexOf(chars[pos]) >= 0;
                if (!isSep)
                {
                    if (y >= this.maxHeight)
                    {
                        pageNo++;
                        tmpPageFirstLines[(pageNo - 1)] = newLineNo;
                        atLineStart = true;
                        // When an escape pair forms the whole rest of the text, the page just
                        // counted is taken back, so that escape does not open a page of its own.
                        if ((pos == totalLen - 2) && (chars[pos] == '\\'))
                        {
                            atLineStart = false;
                            pageNo--;
                        }
                        y = this.lineHeight - 3;
                    }
                    boolean broken = false;
                    // With chars 8 pixels wide and maxWidth 30, w runs 8, 16, 24, 32, so the loop
                    // stops at index 3 and the line holds indexes 0 to 2.
                    while (w < this.maxWidth && pos < totalLen)
                    {
                        int next = pos + 1;
                        if (chars[pos] == '\\')
                        {
                            char ch = chars[next];
                            if (ch == escapeChars[0])
                            {
                                // Skips both characters of the line-break escape; broken makes the
                                // line end before the backslash.
                                pos = next + 1;
                                broken = true;
                                break;
                            }
                            if (ch == escapeChars[1])
                            {
                                markerCount++;
                                tmpMarkers[(markerCount - 1)] = pageNo;
                                // A page-break escape at the start of a line that the page has
                                // just opened needs no extra break, so it is only stepped over. At
                                // text index 0 (next == 1) it instead ends an empty first line and
                                // opens page 2.
                                if (atLineStart && (next != 1))
                                {
                                    // skip the page marker at the start of the line
                                    tmpLineStarts[(newLineNo - 1)] += 2;
                                    atLineStart = false;
                                    pos = next + 1;
                                    continue;
                                }
                                pos = next + 1;
                                broken = true;
                                // Forcing y to the box height makes the next line open a new page,
                                // which this marker then records.
                                y = this.maxHeight;
                                tmpMarkers[(markerCount - 1)] = (pageNo + 1);
                                break;
                            }
                        }
                        atLineStart = false;
                        // At the last character, next is clamped so that the width lookup stays
                        // inside the array.
                        w += font.charWidth(chars[(next < totalLen ? next : totalLen - 1)]);
                        pos = next;
                    }
                    // After an escape, pos is past the pair, so pos - 2 ends the line at the
                    // backslash.
                    tmpLineEnds[(newLineNo - 1)] = broken ? pos - 2 : pos;
                    y += this.lineHeight;
                    lineNo = newLineNo;
                }
                else
                {
                    // punctuation is appended to the previous line
                    pos++;
                    // A separator is stuck to the end of the previous line even if that takes it
                    // past maxWidth, and no new line is counted. On the very first line, the line
                    // is kept with an end of 0.
                    if (newLineNo > 1)
                    {
                        lineNo = newLineNo - 1;
                        tmpLineEnds[(lineNo - 1)] = pos;
                    }
                    else
                    {
                        lineNo = newLineNo;
                    }
                }
            }
        }
        else
        {
            // Word mode: lines break at spaces, and a word that does not fit moves to the next
            // line as a whole.
            int pos = 0;
            int lineStart = 0;
            int lineEnd = 0;
            int wordWidth = 0;
            int lineWidth = 0;
            // Set for the first page and after each page-break escape, so only those pages add a
            // marker.
            boolean newPage = true;
            while(pos < totalLen)
            {
                int newLineNo = lineNo + 1;
                // lineStart was left by the previous pass at the first character after the last
                // space or escape, so a word carried over starts the new line.
                tmpLineStarts[lineNo] = lineStart;
                if (y >= this.maxHeight)
                {
                    pageNo++;
                    tmpPageFirstLines[(pageNo - 1)] = newLineNo;
                    y = this.lineHeight - 3;
                    if (newPage)
                    {
                    	tmpMarkers[markerCount] = pageNo;
                    	newPage = false;
                    	markerCount++;
                    }
                }
                // pending is the width of the word being read; a line-break escape sets wordWidth
                // to 0, so the next line starts with no word width.
                int pending = wordWidth;
                boolean broken;
                while (true)
                {
                    if (pos >= totalLen)
                    {
                        wordWidth = pending;
                        broken = false;
                        pending = lineWidth;
                        break;
                    }
                    int next = pos + 1;
                    char ch = chars[pos];
                    if (ch == '\\')
                    {
                        char marker = chars[next];
                        if (marker == escapeChars[0])
                        {
                            lineStart = next + 1;
                            broken = true;
                            wordWidth = 0;
                            // The line ends at the backslash, and the next one starts after the
                            // two-character escape.
                            lineEnd = lineStart - 2;
                            pos = lineStart;
                            break;
                        }
                        if (marker == escapeChars[1])
                        {
                            pos = next + 1;
                            y = this.maxHeight;
                            wordWidth = 0;
                            lineEnd = pos - 2;
                            broken = true;
                            lineStart = pos;
                            newPage = true;
                            break;
                        }
                    }
                    else if ((ch == ' ') || (next >= totalLen))
                    {
                        if (lineWidth + pending > this.maxWidth)
                        {
                            wordWidth = 0;
                            broken = false;
                            break;
                        }
                        // The word fits: its width joins the line, the line now ends at this space
                        // (exclusive), and the next word starts after it.
                        lineWidth += pending;
                        pending = 0;
                        lineEnd = next - 1;
                        lineStart = next;
                    }
                    // Adds the width of the following character, clamped at the last index, to the
                    // word in progress.
                    pending += font.charWidth(chars[(next < totalLen ? next : totalLen - 1)]);
                    pos = next;
                }
                // When the text runs out without an escape, the last line takes every remaining
                // character.
                if (pos >= totalLen && !broken)
                {
                    lineEnd = totalLen;
                }
                tmpLineEnds[(newLineNo - 1)] = lineEnd;
                y += this.lineHeight;
                lineNo = newLineNo;
                // lineWidth takes whatever width the inner loop left in pending, which for an
                // overflowing word is that word's width.
                lineWidth = pending;
            }
        }
        // Trims the working tables to the counts actually used.
        this.lineStarts = new int[lineNo];

        System.arraycopy(tmpLineStarts, 0, this.lineStarts, 0, lineNo);
        this.lineEnds = new int[lineNo];

        System.arraycopy(tmpLineEnds, 0, this.lineEnds, 0, lineNo);
        this.pageFirstLines = new int[pageNo];

        System.arraycopy(tmpPageFirstLines, 0, this.pageFirstLines, 0, pageNo);
        this.markers = new int[markerCount];

        System.arraycopy(tmpMarkers, 0, this.markers, 0, markerCount);
        this.lineCount = lineNo;
        this.pageCount = pageNo;
        // The extra 10 pixels are added only to the scroll bound, not to getTextHeight.
        this.totalHeight = ((lineNo) * this.lineHeight + 10);
        // In marquee mode the whole text is measured at once and starts half the box width in from
        // the left.
        if (alignMode == 16)
        {
            this.textWidth = font.charsWidth(chars, 0, chars.length);
            this.scrollX = (this.maxWidth >> 1);
        }
    }

    public final void paint(Graphics g, int page, int x, int y) {
        // Uses a fixed 640 by 640 clip from the origin.
        paintRegion(g, page, x, y, 0, 0, 640, 640);
    }

    public final void paintAligned(Graphics g, int page, int x, int y, int alignMode) {
    	// The mode stays set for later calls to paint.
    	this.align = alignMode;
        paint(g, page, x, y);
    }

    private int[] lineEnds;

    /**
     * page is a 1-based page number from 1 to getPageCount(). Only that page's lines are
     * drawn, except in scroll and marquee modes.
     */
    public final void paintRegion(Graphics g, int page, int x, int y, int clipX, int clipY, int clipW, int clipH)
    {
        // Each paint is one fade frame. For the first fadeStep frames colours move from baseRgb
        // toward the run colours. In the last fadeStep frames of fadeTotal they move back, and in
        // between and after fadeTotal they stay as they are. fadeTotal -1 never fades back, and
        // fadeStep must be above 0.
        if (this.fading)
        {
            // The frame is counted before the tests, so the first paint is frame 1.
            this.fadeFrame += 1;
            int factor = 0;
            boolean apply = true;
            if(this.fadeFrame <= this.fadeStep)
            	factor = this.fadeFrame;
            else if((this.fadeFrame > this.fadeTotal - this.fadeStep) && (this.fadeTotal != -1) && (this.fadeFrame <= this.fadeTotal))
            	factor = this.fadeTotal - this.fadeFrame;
            else
            	apply = false;
            if (apply)
            {
                for (int i = 0; i < this.tagCount; i++)
                {
                    // Interpolates each component from base to target; base 0, target 200, factor
                    // 5 and fadeStep 10 give 100. The result stays in styleColor after the fade
                    // stops changing it.
                    this.tempRgb[0] = (this.baseRgb[0] + (this.styleRgbs[i][0] - this.baseRgb[0]) * factor / this.fadeStep);
                    this.tempRgb[1] = (this.baseRgb[1] + (this.styleRgbs[i][1] - this.baseRgb[1]) * factor / this.fadeStep);
                    this.tempRgb[2] = (this.baseRgb[2] + (this.styleRgbs[i][2] - this.baseRgb[2]) * factor / this.fadeStep);
                    this.styleColor[i] = toRgb(this.tempRgb);
                }
                if (this.colorEnabled)
                {
                    // color fades toward defaultRgb in the same way, but only while colorEnabled
                    // is set.
                    this.tempRgb[0] = (this.baseRgb[0] + (this.defaultRgb[0] - this.baseRgb[0]) * factor / this.fadeStep);
                    this.tempRgb[1] = (this.baseRgb[1] + (this.defaultRgb[1] - this.baseRgb[1]) * factor / this.fadeStep);
                    this.tempRgb[2] = (this.baseRgb[2] + (this.defaultRgb[2] - this.baseRgb[2]) * factor / this.fadeStep);

                    this.color = toRgb(this.tempRgb);
                }
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
        char[] stringChars = this.text;
        int line = this.pageFirstLines[(page - 1)];
        int lastLine;
        if (page < this.pageCount)
        {
            lastLine = this.pageFirstLines[page] - 1;
        }
        else
        {
            lastLine = this.lineCount;
        }
        // Every width below is measured with the Graphics font, which should be the font that
        // wrapText used.
        Font font = g.getFont();
        // glyphs are only drawn inside the 262x342 screen area
        switch (this.align)
        {
        // Centred mode: each line is shifted by half the space it leaves in maxWidth.
        case 4:
            while (true)
            {
                int start = this.lineStarts[(line - 1)];
                int end = this.lineEnds[(line - 1)];
                int len = end - start;
                boolean styled = false;
                // Runs are stored in text order, so the loop can stop at the first run that lies
                // wholly after this line.
                for (int j = 0; j < this.styleCount; j++)
                {
                    // This run starts inside the line: the code draws the unstyled text before it,
                    // then the run, then perhaps the unstyled rest.
                    if ((this.styleStart[j] >= start) && (this.styleStart[j] <= end))
                    {
                        int from;
                        // If the previous run also touched this line, the unstyled prefix starts
                        // just after that run, because that run left the gap between the two for
                        // this step to draw.
                        if ((j - 1 >= 0) && ((this.styleStart[(j - 1)] >= start) && (this.styleStart[(j - 1)] <= end) || (this.styleEnd[(j - 1)] >= start) && (this.styleEnd[(j - 1)] < end)))
                        {
                            from = this.styleEnd[(j - 1)] + 1;
                        }
                        else
                        {
                            from = start;
                        }
                        int prefixWidth = 0;
                        if (from != start)
                        {
                            prefixWidth = g.getFont().stringWidth(new String(stringChars, start, from - start));
                        }
                        // Centring example: x 10, maxWidth 200 and a 120-pixel line give lineX =
                        // 10 + 40 = 50.
                        int lineX = x + (this.maxWidth - font.charsWidth(stringChars, start, len)) / 2;
                        if ((lineX + prefixWidth > 0) && (y > 0) && (lineX + prefixWidth < 262) && (y < 342))
                        {
                            g.drawChars(stringChars, from, this.styleStart[j] - from, lineX + prefixWidth, y, 20);
                        }
                        // Saved so that, with colorEnabled clear, the colour from before the run
                        // can be restored.
                        int savedColor = g.getColor();
                        int styleX;
                        if (from != start)
                        {
                            styleX = g.getFont().stringWidth(new String(stringChars, start, this.styleStart[j] - start));
                        }
                        else
                        {
                            styleX = g.getFont().stringWidth(new String(stringChars, from, this.styleStart[j] - from));
                        }
                        g.setColor(this.styleColor[j]);
                        int stop;
                        // A run that goes past the line is drawn only up to the line end; the next
                        // line picks it up through the carried-over branch.
                        if (this.styleEnd[j] < end)
                        {
                            stop = this.styleEnd[j] + 1;
                        }
                        else
                        {
                            stop = end;
                        }
                        int styleLineX = (this.maxWidth - font.charsWidth(stringChars, start, len)) / 2 + x;
                        if ((styleLineX + styleX > 0) && (y > 0) && (styleLineX + styleX < 262) && (y < 342))
                        {
                            g.drawChars(stringChars, this.styleStart[j], stop - this.styleStart[j], styleLineX + styleX, y, 20);
                        }
                        if (this.colorEnabled)
                        {
                            g.setColor(this.color);
                        }
                        else
                        {
                            g.setColor(savedColor);
                        }
                        // Only the last run touching the line draws the unstyled text after it;
                        // when another run starts on the same line, that run's prefix draws the
                        // gap.
                        if ((this.styleEnd[j] < end) && ((j + 1 < this.styleCount) && (this.styleStart[(j + 1)] > end) || (j + 1 >= this.styleCount)))
                        {
                            int suffixX = g.getFont().stringWidth(new String(stringChars, this.styleStart[j], stop - this.styleStart[j])) + styleX;
                            int suffixLineX = x + (this.maxWidth - font.charsWidth(stringChars, start, len)) / 2;
                            if ((suffixLineX + suffixX > 0) && (y > 0) && (suffixLineX + suffixX < 262) && (y < 342))
                            {
                                g.drawChars(stringChars, this.styleEnd[j] + 1, end - (this.styleEnd[j] + 1), suffixLineX + suffixX, y, 20);
                            }
                        }
                        styled = true;
                    }
                    else if ((this.styleStart[j] < start) && (this.styleEnd[j] >= start))
                    {
                        int stop = this.styleEnd[j] + 1;
                        int savedColor = g.getColor();
                        if (this.styleEnd[j] >= end)
                        {
                            stop = end;
                        }
                        g.setColor(this.styleColor[j]);
                        int lineX = x + (this.maxWidth - font.charsWidth(stringChars, start, len)) / 2;
                        if ((lineX > 0) && (y > 0) && (lineX < 262) && (y < 342))
                        {
                            g.drawChars(stringChars, start, stop - start, lineX, y, 20);
                        }
                        if (this.colorEnabled)
                        {
                            g.setColor(this.color);
                        }
                        else
                        {
                            g.setColor(savedColor);
                        }
                        if ((this.styleEnd[j] < end) && ((j + 1 < this.styleCount) && (this.styleStart[(j + 1)] > end) || (j + 1 >= this.styleCount)))
                        {
                            int suffixX = g.getFont().stringWidth(new String(stringChars, start, stop - start));
                            int suffixLineX = x + (this.maxWidth - font.charsWidth(stringChars, start, len)) / 2;
                            if ((suffixLineX + suffixX > 0) && (y > 0) && (suffixLineX + suffixX < 262) && (y < 342))
                            {
                                g.drawChars(stringChars, this.styleEnd[j] + 1, end - this.styleEnd[j] - 1, suffixLineX + suffixX, y, 20);
                            }
                        }
                        styled = true;
                    }
                    else if (this.styleEnd[j] > end)
                    {
                        break;
                    }
                }
                // No run touches the line, so the whole line is drawn in one colour.
                if (!styled)
                {
                    if (this.colorEnabled)
                    {
                        g.setColor(this.color);
                    }
                    if (len != 0)
                    {
                        int lineX = x + (this.maxWidth - font.charsWidth(stringChars, start, len)) / 2;
                        if ((lineX > 0) && (y > 0) && (lineX < 262) && (y < 342))
                        {
                            g.drawChars(stringChars, start, len, lineX, y, 20);
                        }
                    }
                }
                // Ends after lastLine, so only the requested page is drawn.
                y += this.lineHeight;
                int nextLine = line + 1;
                if (line >= lastLine)
                {
                    return;
                }
                line = nextLine;
            }
        // Scroll mode: the page argument is ignored and every line is drawn, moving up one pixel
        // on each paint.
        case 8:
        {
            int scrollLine = this.pageFirstLines[0];
            int scrollLast = this.lineCount;
            int bottom = y + this.maxHeight;
            int offset;
            // Advances one pixel per paint until the text has moved past the top. With totalHeight
            // 210 and maxHeight 100, the offset stops growing at 311 and the next paint restarts
            // it at lineHeight.
            if ((this.scrollOffset >= 0) && (this.scrollOffset <= this.totalHeight + this.maxHeight))
            {
                offset = this.scrollOffset + 1;
                this.scrollOffset = offset;
            }
            else
            {
                offset = this.lineHeight;
            }
            this.scrollOffset = offset;
            // Lines start from the bottom of the box and rise as scrollOffset grows.
            int lineY = bottom - this.scrollOffset;
            // Replaces the clip given by the caller with the text box.
            g.setClip(x, y, this.maxWidth, this.maxHeight);
            while (true)
            {
                int start = this.lineStarts[(scrollLine - 1)];
                int end = this.lineEnds[(scrollLine - 1)];
                int len = end - start;
                boolean styled = false;
                for (int j = 0; j < this.styleCount; j++)
                {
                    if ((this.styleStart[j] >= start) && (this.styleStart[j] <= end))
                    {
                        int from;
                        if ((j - 1 >= 0) && ((this.styleStart[(j - 1)] >= start) && (this.styleStart[(j - 1)] <= end) || (this.styleEnd[(j - 1)] >= start) && (this.styleEnd[(j - 1)] < end)))
                        {
                            from = this.styleEnd[(j - 1)] + 1;
                        }
                        else
                        {
                            from = start;
                        }
                        int prefixWidth = 0;
                        if (from != start)
                        {
                            prefixWidth = g.getFont().stringWidth(new String(stringChars, start, from - start));
                        }
                        // Only lines overlapping the box vertically are drawn.
                        if ((lineY > y - this.lineHeight) && (lineY < bottom))
                        {
                            g.drawChars(stringChars, from, this.styleStart[j] - from, x + prefixWidth, lineY, 20);
                        }
                        int savedColor = g.getColor();
                        int styleX;
                        if (from != start)
                        {
                            styleX = g.getFont().stringWidth(new String(stringChars, start, this.styleStart[j] - start));
                        }
                        else
                        {
                            styleX = g.getFont().stringWidth(new String(stringChars, from, this.styleStart[j] - from));
                        }
                        g.setColor(this.styleColor[j]);
                        int stop;
                        if (this.styleEnd[j] < end)
                        {
                            stop = this.styleEnd[j] + 1;
                        }
                        else
                        {
                            stop = end;
                        }
                        if ((lineY > y - this.lineHeight) && (lineY < bottom))
                        {
                            g.drawChars(stringChars, this.styleStart[j], stop - this.styleStart[j], x + styleX, lineY, 20);
                        }
                        if (this.colorEnabled)
                        {
                            g.setColor(this.color);
                        }
                        else
                        {
                            g.setColor(savedColor);
                        }
                        if ((this.styleEnd[j] < end) && ((j + 1 < this.styleCount) && (this.styleStart[(j + 1)] > end) || (j + 1 >= this.styleCount)))
                        {
                            int suffixX = g.getFont().stringWidth(new String(stringChars, this.styleStart[j], stop - this.styleStart[j])) + styleX;
                            if ((lineY > y - this.lineHeight) && (lineY < bottom))
                            {
                                g.drawChars(stringChars, this.styleEnd[j] + 1, end - (this.styleEnd[j] + 1), x + suffixX, lineY, 20);
                            }
                        }
                        styled = true;
                    }
                    else if ((this.styleStart[j] < start) && (this.styleEnd[j] >= start))
                    {
                        int stop = this.styleEnd[j] + 1;
                        int savedColor = g.getColor();
                        if (this.styleEnd[j] >= end)
                        {
                            stop = end;
                        }
                        g.setColor(this.styleColor[j]);
                        if ((lineY > y - this.lineHeight) && (lineY < bottom))
                        {
                            g.drawChars(stringChars, start, stop - start, x, lineY, 20);
                        }
                        if (this.colorEnabled)
                        {
                            g.setColor(this.color);
                        }
                        else
                        {
                            g.setColor(savedColor);
                        }
                        if ((this.styleEnd[j] < end) && ((j + 1 < this.styleCount) && (this.styleStart[(j + 1)] > end) || (j + 1 >= this.styleCount)))
                        {
                            int suffixX = g.getFont().stringWidth(new String(stringChars, start, stop - start));
                            if ((lineY > y - this.lineHeight) && (lineY < bottom))
                            {
                                g.drawChars(stringChars, this.styleEnd[j] + 1, end - this.styleEnd[j] - 1, x + suffixX, lineY, 20);
                            }
                        }
                        styled = true;
                    }
                    else if (this.styleEnd[j] > end)
                    {
                        break;
                    }
                }
                if (!styled)
                {
                    if (this.colorEnabled)
                    {
                        g.setColor(this.color);
                    }
                    if ((len != 0) && (lineY > y - this.lineHeight) && (lineY < bottom))
                    {
                        g.drawChars(stringChars, start, len, x, lineY, 20);
                    }
                }
                // Every line after the first is drawn even when it is off screen below; the
                // vertical test skips it.
                lineY += this.lineHeight;
                int nextLine = scrollLine + 1;
                if (scrollLine >= scrollLast)
                {
                    return;
                }
                scrollLine = nextLine;
            }
        }
        // Marquee mode: the whole text is drawn on one line, moving 2 pixels left per paint. With
        // textWidth 300 and maxWidth 200, scrollX falls from 100 until it is below -300, then goes
        // back to 100.
        case 16:
        	g.setClip(x, y, this.maxWidth, this.maxHeight);
        	this.scrollX = -this.scrollX > this.textWidth ? this.maxWidth >> 1 : this.scrollX - 2;
        	g.drawChars(stringChars, 0, stringChars.length, x + this.scrollX, y, 20);
        	break;
        // Left-aligned mode: lines are drawn at x, one lineHeight apart.
        default:
            while (true)
            {
                int start = this.lineStarts[(line - 1)];
                int end = this.lineEnds[(line - 1)];
                boolean styled = false;
                for (int j = 0; j < this.styleCount; j++)
                {
                    if ((this.styleStart[j] >= start) && (this.styleStart[j] <= end))
                    {
                        int from;
                        if ((j - 1 >= 0) && ((this.styleStart[(j - 1)] >= start) && (this.styleStart[(j - 1)] <= end) || (this.styleEnd[(j - 1)] >= start) && (this.styleEnd[(j - 1)] < end)))
                        {
                            from = this.styleEnd[(j - 1)] + 1;
                        }
                        else
                        {
                            from = start;
                        }
                        int prefixWidth = 0;
                        if (from != start)
                        {
                            prefixWidth = g.getFont().stringWidth(new String(stringChars, start, from - start));
                        }
                        if ((x + prefixWidth > 0) && (y > 0) && (x + prefixWidth < 262) && (y < 342))
                        {
                            g.drawChars(stringChars, from, this.styleStart[j] - from, x + prefixWidth, y, 20);
                        }
                        int savedColor = g.getColor();
                        int styleX;
                        if (from != start)
                        {
                            styleX = g.getFont().stringWidth(new String(stringChars, start, this.styleStart[j] - start));
                        }
                        else
                        {
                            styleX = g.getFont().stringWidth(new String(stringChars, from, this.styleStart[j] - from));
                        }
                        g.setColor(this.styleColor[j]);
                        int stop;
                        if (this.styleEnd[j] < end)
                        {
                            stop = this.styleEnd[j] + 1;
                        }
                        else
                        {
                            stop = end;
                        }
                        if ((x + styleX > 0) && (y > 0) && (x + styleX < 262) && (y < 342))
                        {
                            g.drawChars(stringChars, this.styleStart[j], stop - this.styleStart[j], x + styleX, y, 20);
                        }
                        if (this.colorEnabled)
                        {
                            g.setColor(this.color);
                        }
                        else
                        {
                            g.setColor(savedColor);
                        }
                        if ((this.styleEnd[j] < end) && ((j + 1 < this.styleCount) && (this.styleStart[(j + 1)] > end) || (j + 1 >= this.styleCount)))
                        {
                            int suffixX = g.getFont().stringWidth(new String(stringChars, this.styleStart[j], stop - this.styleStart[j])) + styleX;
                            if ((x + suffixX > 0) && (y > 0) && (x + suffixX < 262) && (y < 342))
                            {
                                g.drawChars(stringChars, this.styleEnd[j] + 1, end - (this.styleEnd[j] + 1), x + suffixX, y, 20);
                            }
                        }
                        styled = true;
                    }
                    else if ((this.styleStart[j] < start) && (this.styleEnd[j] >= start))
                    {
                        int stop = this.styleEnd[j] + 1;
                        int savedColor = g.getColor();
                        if (this.styleEnd[j] >= end)
                        {
                            stop = end;
                        }
                        g.setColor(this.styleColor[j]);
                        if ((x > 0) && (y > 0) && (x < 262) && (y < 342))
                        {
                            g.drawChars(stringChars, start, stop - start, x, y, 20);
                        }
                        if (this.colorEnabled)
                        {
                            g.setColor(this.color);
                        }
                        else
                        {
                            g.setColor(savedColor);
                        }
                        if ((this.styleEnd[j] < end) && ((j + 1 < this.styleCount) && (this.styleStart[(j + 1)] > end) || (j + 1 >= this.styleCount)))
                        {
                            int suffixX = g.getFont().stringWidth(new String(stringChars, start, stop - start));
                            if ((x + suffixX > 0) && (y > 0) && (x + suffixX < 262) && (y < 342))
                            {
                                g.drawChars(stringChars, this.styleEnd[j] + 1, end - this.styleEnd[j] - 1, x + suffixX, y, 20);
                            }
                        }
                        styled = true;
                    }
                    else if (this.styleEnd[j] > end)
                    {
                        break;
                    }
                }
                if (!styled)
                {
                    // Lines of length 0, such as those left by escapes, draw nothing.
                    int len = end - start;
                    if (this.colorEnabled)
                    {
                        g.setColor(this.color);
                    }
                    if ((len != 0) && (x > 0) && (y > 0) && (x < 262) && (y < 342))
                    {
                        g.drawChars(stringChars, start, len, x, y, 20);
                    }
                }
                y += this.lineHeight;
                int nextLine = line + 1;
                if (line >= lastLine)
                {
                    return;
                }
                line = nextLine;
            }
        }
    }

    public final void load(String path, int tagId) {
    	// Passes no suffix, so only tag ids without a suffix can use it.
    	loadWithArg(path, tagId, null);
    }

    /**
     * Reads the section between two tags whose name after the last '/' equals the
     * requested tag. Inside it, a tag with a quoted hex colour starts a coloured run
     * and any other tag ends it.
     */
    public final void loadWithArg(String path, int tagId, String tagSuffix) {
        // Each load counts its colour tags from zero.
        this.tagCount = 0;
        try
        {
            DataInputStream dis;
            // A registered path is read from the bytes kept in memory; any other path is opened as
            // a stream through MIDPHelper.b.
            int index = registeredPaths.indexOf(path);
            if (index != -1)
            {
                dis = new DataInputStream(new ByteArrayInputStream((byte[]) registeredData.get(index)));
            }
            else
            {
                dis = new DataInputStream(MIDPHelper.b("a".getClass(), path));
            }
            int len = tagNames[tagId].length;
            // These ids append tagSuffix to the tag name, so tagSuffix must not be null for them;
            // load passes null and suits only the other ids.
            boolean hasSuffix = (tagId == 3) || (tagId == 8) || (tagId == 9) || (tagId == 7);
            // The requested tag is the base name followed by the suffix, such as "D" plus "5"
            // giving "D5".
            int wantedLength = len + (hasSuffix ? tagSuffix.length() : 0);
            char[] wantedTag = new char[wantedLength];
            System.arraycopy(tagNames[tagId], 0, wantedTag, 0, len);
            if (hasSuffix)
            {
                char[] suffixChars = tagSuffix.toCharArray();
                System.arraycopy(suffixChars, 0, wantedTag, len, suffixChars.length);
            }
            // A tag holds at most 20 characters and the section at most 1024; longer input throws
            // ArrayIndexOutOfBoundsException, which the IOException handler does not catch.
            char[] tag = new char[20];
            char[] content = new char[1024];
            // the leading character is skipped
            readChar(dis);
            this.styleIndex = 0;
            this.styleCount = 0;
            // inSection turns on at the first matching tag; the second matching tag ends the
            // parse.
            boolean inSection = false;
            int contentLength = 0;
            int slashEnd = 0;
            try
            {
                parse:
                while (true)
                {
                    char ch = readChar(dis);
                    // Line breaks in the resource are dropped everywhere, so they never reach
                    // text.
                    if ((ch == '\n') || (ch == '\r'))
                    {
                        continue;
                    }
                    boolean isContent = true;
                    if (ch == '<')
                    {
                        isContent = false;
                        int tagLength = 1;
                        tag[0] = ch;
                        // slashEnd is one past the last '/' seen in the tag; a character that is
                        // not a slash puts back the value held before it.
                        int prevSlashEnd = slashEnd;
                        while (true)
                        {
                            ch = readChar(dis);
                            if ((ch != '\n') && (ch != '\r'))
                            {
                                slashEnd = tagLength + 1;
                                tag[tagLength] = ch;
                                tagLength = slashEnd;
                                if (ch != '/')
                                {
                                    slashEnd = prevSlashEnd;
                                }
                            }
                            else
                            {
                                slashEnd = prevSlashEnd;
                            }
                            if (tag[(tagLength - 1)] == '>')
                            {
                                // The tag matches only when the characters after its last '/' have
                                // exactly the requested length. For "</D5>" the slash sets
                                // slashEnd to 2 and '>' leaves tagLength at 5, so 5 - 2 - 1 = 2
                                // characters are compared.
                                boolean match = tagLength - slashEnd - 1 == wantedLength;
                                if (match)
                                {
                                    // Compares from the character before '>' back to the one after
                                    // the last slash, against the wanted tag from its end.
                                    for (int z = tagLength - 2, k = wantedLength - 1; z >= slashEnd; z--, k--)
                                    {
                                        if (tag[z] != wantedTag[k])
                                        {
                                            match = false;
                                            break;
                                        }
                                    }
                                    if (match)
                                    {
                                        if (inSection)
                                        {
                                            break parse;
                                        }
                                        inSection = true;
                                    }
                                }
                                // Inside the section, a tag that does not match either opens or
                                // closes a coloured run.
                                if ((!match) && inSection)
                                {
                                    String tagText = new String(tag, 0, tagLength);
                                    // 34 is '"'; the text between the first and last double quote
                                    // is read as hexadecimal, so a tag containing "FF0000" gives
                                    // 0xFF0000.
                                    int quote = tagText.indexOf(34);
                                    if (quote >= 0)
                                    {
                                        // The run starts at the next content character to be
                                        // collected.
                                        this.styleStart[this.styleIndex] = contentLength;
                                        this.styleColor[this.styleIndex] = Integer.parseInt(new String(tag, quote + 1, tagText.lastIndexOf(34) - quote - 1), 16);
                                        this.styleRgbs[this.styleIndex] = splitRgb(this.styleColor[this.styleIndex]);
                                        this.tagCount += 1;
                                        break;
                                    }
                                    // Runs end inclusively at the last collected character,
                                    // contentLength - 1, and the next run takes the next slot.
                                    this.styleEnd[(this.styleIndex++)] = (contentLength - 1);
                                }
                                break;
                            }
                            prevSlashEnd = slashEnd;
                        }
                    }
                    // Only characters outside tags, and only between the two matching tags, become
                    // text.
                    if (inSection && isContent)
                    {
                        content[(contentLength++)] = ch;
                    }
                }
            }
            catch (EOFException e)
            {
                // end of data ends the section
            }
            // Only runs that were closed are counted for painting; a run still open at the end is
            // left out.
            this.styleCount = this.styleIndex;
            this.styleIndex = 0;
            dis.close();
            this.text = null;
            this.textLength = contentLength;
            this.text = new char[this.textLength];
            // The buffer is trimmed to exactly the characters collected.
            System.arraycopy(content, 0, this.text, 0, this.textLength);
            System.gc();
        }
        catch (IOException e)
        {
            // A read failure other than the end of data is reported as IllegalArgumentException.
            throw new IllegalArgumentException();
        }
    }

    public final void setColorEnabled(boolean enabled)
    {
        // Affects only later paints.
        this.colorEnabled = enabled;
    }

    public final void startFade(int baseColor, int totalFrames, int stepFrames)
    {
        // Starts a fade from baseColor. The next paint is frame 1, and the fade passes from base
        // to target over stepFrames frames.
        this.baseRgb = splitRgb(baseColor);
        this.fadeTotal = totalFrames;
        this.fadeStep = stepFrames;
        // Restarting the frame count makes a second call begin the fade again.
        this.fadeFrame = 0;
        this.fading = true;
    }

    public final void setText(String text)
    {
        // Replaces the text with a plain string; wrapText must run again before painting.
        char[] chars = text.toCharArray();
        this.textLength = chars.length;
        this.text = null;
        this.text = new char[this.textLength];
        System.arraycopy(chars, 0, this.text, 0, this.textLength);
        // Fresh style arrays with a count of 0 leave the new text without runs.
        this.styleStart = new int[30];
        this.styleEnd = new int[30];
        this.styleColor = new int[30];
        this.styleIndex = (this.styleCount = 0);
    }

    /**
     * Clears the text and layout, so wrapText must run again before the next paint.
     */
    public final void reset() {
        this.textLength = 0;
        this.text = null;
        this.lineStarts = null;
        this.pageFirstLines = null;
        // -1 is outside the scroll range, so the next scroll paint starts again at lineHeight.
        this.scrollOffset = -1;
        this.pageCount = 0;
        // Puts the marquee back at half the box width.
        this.scrollX = (this.maxWidth >> 1);
    }

    public final int getPageCount() {
        return this.pageCount;
    }

    public final char[] getText() {
        return this.text;
    }

    public final int getTextHeight() {
        // The last line's spacing is left out; 5 lines of lineHeight 15 give 72.
        return this.lineCount * this.lineHeight - 3;
    }

    public final int getLineCount() {
        return this.lineCount;
    }

}
