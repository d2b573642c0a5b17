/*
 * Lays out and draws text that may carry colored runs on a MIDP Graphics. Text comes either from
 * setText or from parseStream, which pulls one named block out of a UTF-16 resource and records
 * each run as a start, an end and a color. Resource bytes can be cached by name in two parallel
 * lists. layout must run after the text is set and before draw: it splits the text into rows by
 * character or by word, handles the backslash line and page escapes, and groups rows into pages by
 * height. drawText then renders one page, a vertical scroll or a marquee, and the animated modes
 * advance a step on each call.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
    /**
     * Byte arrays cached by addResource. loadTextFromStore and loadTextFromJar look a name up in
     * resourceNames and read these bytes instead of fetching the resource again.
     */
    private ObjectList resourceBytes = new ObjectList();
    private ObjectList resourceNames = new ObjectList();
    /**
     * Block name letters, indexed by the kind argument of parseStream. For kinds 3, 7, 8 and 9 a
     * caller suffix is appended, so kind 3 with suffix "12" matches a block named D12.
     */
    public static final char[][] blockTypes = {{'H'}, {'A'}, {'S'}, {'D'}, {'I'}, {'G'}, {'C'}, {'T'}, {'P'}, {'K'}, {'R'}};
    /**
     * Letters that may follow a backslash in the text. Index 0 ends the current row and index 1
     * ends it and starts a new page; layout leaves both characters of the pair out of the drawn
     * row.
     */
    public static final char[] escapeChars = {'n', 'p'};
    /**
     * Extra spacing already folded into lineHeight. It is taken off once at the top of each page
     * in layout and once in getTotalHeight, since no gap follows the last row.
     */
    private int lineGap = 3;
    /**
     * Characters to lay out and draw. textLength is set to its length by setTextChars and
     * parseStream, and every index in lineStarts, lineEnds and the run arrays points into it.
     */
    public char[] text;
    public int textLength;
    // 多段文本分页信息
    public int lineCount;
    /**
     * Row count from the last layout. The last page and the scroll modes draw up to this 1-based
     * row.
     */
    private int totalLines;
    /**
     * Pixel width of the whole text, measured only when layout runs in mode 16. The marquee
     * restarts once it has moved this far left.
     */
    private int contentWidth;
    /**
     * Rows times lineHeight plus 10, set by layout. Modes 8 and 9 scroll up to contentHeight - 15
     * pixels before wrapping back to the top.
     */
    private int contentHeight;
    /**
     * Set by layout, which then adds 10, so draw clips to a box 10 pixels wider than the width
     * that was passed to layout.
     */
    private int width;
    private int height;
    /**
     * Start index (inclusive) and end index (exclusive) of each row, in parallel with lineEnds.
     * drawText reads row n at index n - 1.
     */
    private int[] lineStarts;
    private int[] lineEnds;
    /**
     * The 1-based number of the first row on each page. Its length is the page count, which is
     * also stored in lineCount.
     */
    private int[] pageBreaks;
    /**
     * Page numbers that layout records when it meets a page escape and, in word wrap, the first
     * page of each run of pages.
     */
    private int[] markers;
    private int lineHeight;
    public int mode;
    /**
     * Horizontal marquee offset in pixels from x. It starts at half the width and drops by 2 on
     * each draw in mode 16.
     */
    private int scrollOffset;
    /**
     * Pixels the text has scrolled up in modes 8 and 9. clear sets it to -1, which the scroll step
     * treats as out of range and resets to 0, starting a new pause.
     */
    private int scrollPos;
    /**
     * 0 wraps by character width and keeps punctuation off the start of a row; any other value
     * wraps at spaces.
     */
    private int wrapStyle;
    /**
     * Used only to center rows in modes 4 and 8. Segment offsets inside a row are measured with
     * the Graphics object's current font instead.
     */
    private Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * When true, layout throws NullPointerException for a null text before it changes any state.
     */
    private static boolean strictMode = true;
    /**
     * Frames left to wait before the scroll in modes 8 and 9 moves.
     */
    private int pauseTicks;
    /**
     * Color runs, one slot per run: tagStarts holds the first text index, tagEnds the last index
     * (inclusive) and tagColors the RGB value. There are 30 slots, so a text holds at most 30
     * runs.
     */
    public int[] tagStarts = new int[30];
    public int[] tagEnds = new int[30];
    public int[] tagColors = new int[30];
    /**
     * Run counter while parseStream is working. Afterwards it returns to 0, and tagTotal keeps the
     * count that bounds every run loop in drawText.
     */
    public int parsedTags;
    public int tagTotal;
    /**
     * Next index read by nextCharFromArray; it advances by one per character.
     */
    public int readPos;
    /**
     * Counts the runs opened by a quoted tag. Both load methods reset it to 0 before parsing.
     */
    public int colorTagCount;
    /**
     * Chooses the color after each run in modes 4, 8 and 9. True sets color; false goes back to
     * the color that was active before the run.
     */
    public boolean restoreColor = true;
    /**
     * Base text color, set at the start of every row and for rows that have no runs.
     */
    public int color = 0;


    /**
     * Drops both caches by making new lists, which keeps them parallel. The text and the layout
     * are not touched.
     */
    public final void reset() {
        resourceBytes = new ObjectList();
        resourceNames = new ObjectList();
    }

    /**
     * resourceNames and resourceBytes are parallel lists. The index of a name gives its cached bytes.
     */
    public final void addResource(String name) {
        // The name is added first and then the bytes, so both lists grow at the same index.
        // DrawUtil.readResource loads the entry from the fixed path shown.
        resourceNames.add(name);
        resourceBytes.add(DrawUtil.readResource("/dialog/dialog.wp", name));
    }

    /**
     * Removes every entry with this name from both lists at the same index, keeping the lists
     * parallel.
     */
    public final void removeResource(String name) {
        // After a match, idx is stepped back, so the loop looks at the same index again on its
        // next pass.
        for (int idx = 0; idx < resourceNames.size; idx++) {
            if (((String) resourceNames.get(idx)).equals(name)) {
                resourceNames.removeAt(idx);
                resourceBytes.removeAt(idx--);
            }
        }
    }

    /**
     * lineHeight folds the gap in: a base of 12 with a gap of 3 puts rows 15 pixels apart. wrap
     * selects the layout style used later by layout.
     */
    public TextRenderer(int lineHeightBase, int wrap, int gap) {
        lineHeight = lineHeightBase + gap;
        wrapStyle = wrap;
        lineGap = gap;
    }

    /**
     * Drops the text, the layout and both caches. draw needs a new text and a new layout call,
     * because pageBreaks becomes null. scrollOffset is taken from the width of the last layout,
     * which already includes its extra 10 pixels.
     */
    public final void clear() {
        textLength = 0;
        text = null;
        lineStarts = null;
        pageBreaks = null;
        scrollPos = -1;
        lineCount = 0;
        resourceBytes.clear();
        resourceNames.clear();
        scrollOffset = width >> 1;
    }

    /**
     * Takes the string's characters as plain text; no color runs are created.
     */
    public final void setText(String value) {
        setTextChars(value.toCharArray());
    }

    /**
     * Copies chars into a fresh array and replaces the run arrays with new zeroed ones with the
     * counts at 0, so runs from an earlier parse no longer apply. layout must run again before
     * drawing.
     */
    private void setTextChars(char[] chars) {
        textLength = chars.length;
        text = null;
        text = new char[textLength];
        System.arraycopy(chars, 0, text, 0, textLength);
        tagStarts = new int[30];
        tagEnds = new int[30];
        tagColors = new int[30];
        parsedTags = 0;
        tagTotal = 0;
    }

    /**
     * Restarts the vertical scroll from the top and holds it there for twoSeconds frames.
     */
    public final void resetScroll() {
        pauseTicks = DrawUtil.twoSeconds;
        scrollPos = 0;
    }

    /**
     * page is 1-based and has to lie within 1 to lineCount from the last layout, since drawText
     * indexes pageBreaks with it.
     */
    public final void draw(Graphics graphics, int page, int x, int y) {
        drawText(graphics, page, x, y);
    }

    /**
     * page is a 1-based page number. Each row is drawn in segments around color runs: plain text
     * before a run, the run in its tag color, then the rest after the last run on the row. Mode 4
     * centers rows on a page. Modes 8 and 9 scroll the whole text upward, with 8 centering and 9
     * aligning left. Mode 16 is a single-line marquee. Other modes draw a page aligned left.
     */
    private void drawText(Graphics graphics, int page, int x, int y) {
        // Clips to the laid-out box; width already includes the 10 pixels that layout adds.
        graphics.setClip(x, y, width, height);
        int lineX = x;
        int lineY = y;
        boolean found;
        int preWidth;
        int drawX;
        int stringWidth;
        int segStart;
        int segEnd;
        char[] text = this.text;
        // Rows are numbered from 1. A page ends one row before the next page's first row, and the
        // last page ends at the final row: with pageBreaks {1, 5} and 7 rows, page 1 draws rows 1
        // to 4 and page 2 draws rows 5 to 7.
        int lineIdx = pageBreaks[page - 1];
        int lastLine = page < lineCount ? pageBreaks[page] - 1 : totalLines;
        int t = 0;

        switch (mode) {
            case 4:
                do {
                    graphics.setColor(color);
                    found = false;
                    // rowEnd is exclusive, so rowLen is the number of characters in the row.
                    int rowStart = lineStarts[lineIdx - 1];
                    int rowEnd;
                    int rowLen = (rowEnd = lineEnds[lineIdx - 1]) - rowStart;
                    t = 0;
                    while (t < tagTotal) {
                        // Case one: the run starts inside this row. The code draws the plain text
                        // before the run, then the run clipped to the row, then the plain tail if
                        // no later run starts in the row. For example, a row covering 10 to 18
                        // with a run from 12 to 14 draws 10 to 12 plain, 12 to 15 in color and 15
                        // to 18 plain.
                        if (tagStarts[t] >= rowStart && tagStarts[t] <= rowEnd) {
                            // The plain segment begins just after the previous run when that run
                            // touched this row, and otherwise at the row start. preWidth is the
                            // width of the row text before that point.
                            segStart = t - 1 >= 0 && (tagStarts[t - 1] >= rowStart && tagStarts[t - 1] <= rowEnd || tagEnds[t - 1] >= rowStart && tagEnds[t - 1] < rowEnd) ? tagEnds[t - 1] + 1 : rowStart;
                            preWidth = 0;
                            if (segStart != rowStart) {
                                preWidth = graphics.getFont().stringWidth(new String(text, rowStart, segStart - rowStart));
                            }
                            // Each segment is placed from the row's centered x, computed with the
                            // font field. It is drawn only while its x lies strictly between 0 and
                            // 262 and the row's y strictly between 0 and 342. Anchor 20 is
                            // Graphics.TOP | Graphics.LEFT.
                            if ((drawX = x + (width - font.charsWidth(text, rowStart, rowLen)) / 2) + preWidth > 0 && lineY > 0 && drawX + preWidth < 262 && lineY < 342) {
                                graphics.drawChars(text, segStart, tagStarts[t] - segStart, drawX + preWidth, lineY, 20);
                            }
                            // The active color is saved before switching to the run color, so the
                            // restore below can go back to it.
                            int savedColor = graphics.getColor();
                            // Both branches measure from the row start to the run start, so
                            // stringWidth is the run's x offset within the row.
                            if (segStart != rowStart) {
                                stringWidth = graphics.getFont().stringWidth(new String(text, rowStart, tagStarts[t] - rowStart));
                            } else {
                                stringWidth = graphics.getFont().stringWidth(new String(text, segStart, tagStarts[t] - segStart));
                            }
                            graphics.setColor(tagColors[t]);
                            // segEnd is exclusive: one past the run's inclusive end, capped at the
                            // row end when the run carries on into the next row.
                            segEnd = tagEnds[t] < rowEnd ? tagEnds[t] + 1 : rowEnd;
                            if ((drawX = x + (width - font.charsWidth(text, rowStart, rowLen)) / 2) + stringWidth > 0 && lineY > 0 && drawX + stringWidth < 262 && lineY < 342) {
                                graphics.drawChars(text, tagStarts[t], segEnd - tagStarts[t], drawX + stringWidth, lineY, 20);
                            }
                            if (restoreColor) {
                                graphics.setColor(color);
                            } else {
                                graphics.setColor(savedColor);
                            }
                            // The tail after the run is drawn here only when no further run starts
                            // in this row; otherwise the next run's plain prefix covers that text.
                            if (tagEnds[t] < rowEnd && (t + 1 < tagTotal && tagStarts[t + 1] > rowEnd || t + 1 >= tagTotal)) {
                                stringWidth += graphics.getFont().stringWidth(new String(text, tagStarts[t], segEnd - tagStarts[t]));
                                if ((drawX = x + (width - font.charsWidth(text, rowStart, rowLen)) / 2) + stringWidth > 0 && lineY > 0 && drawX + stringWidth < 262 && lineY < 342) {
                                    graphics.drawChars(text, tagEnds[t] + 1, rowEnd - (tagEnds[t] + 1), drawX + stringWidth, lineY, 20);
                                }
                            }
                            found = true;
                        } else if (tagStarts[t] < rowStart && tagEnds[t] >= rowStart) {
                            // Case two: a run that began on an earlier row carries on into this
                            // one, so its colored part starts at the row start and is drawn at the
                            // row's x.
                            segStart = rowStart;
                            segEnd = tagEnds[t] + 1;
                            int savedColor = graphics.getColor();
                            if (tagEnds[t] >= rowEnd) {
                                segEnd = rowEnd;
                            }
                            graphics.setColor(tagColors[t]);
                            if ((drawX = x + (width - font.charsWidth(text, rowStart, rowLen)) / 2) > 0 && lineY > 0 && drawX < 262 && lineY < 342) {
                                graphics.drawChars(text, segStart, segEnd - segStart, drawX, lineY, 20);
                            }
                            if (restoreColor) {
                                graphics.setColor(color);
                            } else {
                                graphics.setColor(savedColor);
                            }
                            if (tagEnds[t] < rowEnd && (t + 1 < tagTotal && tagStarts[t + 1] > rowEnd || t + 1 >= tagTotal)) {
                                stringWidth = graphics.getFont().stringWidth(new String(text, segStart, segEnd - segStart));
                                if ((drawX = x + (width - font.charsWidth(text, rowStart, rowLen)) / 2) + stringWidth > 0 && lineY > 0 && drawX + stringWidth < 262 && lineY < 342) {
                                    graphics.drawChars(text, tagEnds[t] + 1, rowEnd - tagEnds[t] - 1, drawX + stringWidth, lineY, 20);
                                }
                            }
                            found = true;
                        } else if (tagEnds[t] > rowEnd) {
                            // parseStream stores runs in text order, so once a run ends past this
                            // row without touching it, the runs after it lie past the row too.
                            break;
                        }
                        t++;
                    }
                    // A row without runs is drawn once in the base color; empty rows are skipped.
                    if (!found) {
                        if (restoreColor) {
                            graphics.setColor(color);
                        }
                        if (rowLen != 0 && (drawX = x + (width - font.charsWidth(text, rowStart, rowLen)) / 2) > 0 && lineY > 0 && drawX < 262 && lineY < 342) {
                            graphics.drawChars(text, rowStart, rowLen, drawX, lineY, 20);
                        }
                    }
                    // Rows advance by lineHeight, which already includes lineGap.
                    lineY += lineHeight;
                } while (lineIdx++ < lastLine);
                break;

            case 8:
            case 9:
                // The scroll modes ignore page and draw every row, starting from the first page's
                // first row.
                lineIdx = pageBreaks[0];
                lastLine = totalLines;
                int bottom = y + height;
                // Scrolling waits for twoSeconds frames first. It then moves up one pixel per frame
                // and wraps to 0 after contentHeight-15, pausing again before the next pass.
                if (pauseTicks != 0) {
                    pauseTicks--;
                } else {
                    int scrollTmp;
                    if (scrollPos >= 0 && scrollPos <= contentHeight - 15) {
                        scrollPos = scrollTmp = scrollPos + 1;
                    } else {
                        scrollTmp = 0;
                    }
                    scrollPos = scrollTmp;
                    if (scrollPos == 0) {
                        pauseTicks = DrawUtil.twoSeconds;
                    }
                }
                // This reduces to y - scrollPos, so the first row starts at y and rises as
                // scrollPos grows.
                lineY = bottom - scrollPos - height;
                graphics.setClip(x, y, width, height);
                do {
                    graphics.setColor(color);
                    found = false;
                    int rowStart = lineStarts[lineIdx - 1];
                    int rowEnd;
                    int rowLen = (rowEnd = lineEnds[lineIdx - 1]) - rowStart;
                    int t2 = 0;
                    while (t2 < tagTotal) {
                        if (tagStarts[t2] >= rowStart && tagStarts[t2] <= rowEnd) {
                            // Segments are split exactly as in mode 4; only the x origin and the
                            // visibility test differ.
                            segStart = t2 - 1 >= 0 && (tagStarts[t2 - 1] >= rowStart && tagStarts[t2 - 1] <= rowEnd || tagEnds[t2 - 1] >= rowStart && tagEnds[t2 - 1] < rowEnd) ? tagEnds[t2 - 1] + 1 : rowStart;
                            preWidth = 0;
                            if (segStart != rowStart) {
                                preWidth = graphics.getFont().stringWidth(new String(text, rowStart, segStart - rowStart));
                            }
                            // A row is drawn only when part of it can show. With y = 100,
                            // lineHeight 15 and scrollPos 30, the first row sits at 70 and the
                            // second at 85, and both are skipped; the third, at 100, is drawn.
                            if (lineY > y - lineHeight && lineY < bottom) {
                                // Mode 8 works out a centered x before each segment draw, while
                                // mode 9 leaves lineX at x.
                                if (mode == 8) {
                                    lineX = x + (width - font.charsWidth(text, rowStart, rowLen)) / 2;
                                }
                                graphics.drawChars(text, segStart, tagStarts[t2] - segStart, lineX + preWidth, lineY, 20);
                            }
                            int savedColor = graphics.getColor();
                            if (segStart != rowStart) {
                                stringWidth = graphics.getFont().stringWidth(new String(text, rowStart, tagStarts[t2] - rowStart));
                            } else {
                                stringWidth = graphics.getFont().stringWidth(new String(text, segStart, tagStarts[t2] - segStart));
                            }
                            graphics.setColor(tagColors[t2]);
                            segEnd = tagEnds[t2] < rowEnd ? tagEnds[t2] + 1 : rowEnd;
                            if (lineY > y - lineHeight && lineY < bottom) {
                                if (mode == 8) {
                                    lineX = x + (width - font.charsWidth(text, rowStart, rowLen)) / 2;
                                }
                                graphics.drawChars(text, tagStarts[t2], segEnd - tagStarts[t2], lineX + stringWidth, lineY, 20);
                            }
                            if (restoreColor) {
                                graphics.setColor(color);
                            } else {
                                graphics.setColor(savedColor);
                            }
                            if (tagEnds[t2] < rowEnd && (t2 + 1 < tagTotal && tagStarts[t2 + 1] > rowEnd || t2 + 1 >= tagTotal)) {
                                stringWidth += graphics.getFont().stringWidth(new String(text, tagStarts[t2], segEnd - tagStarts[t2]));
                                if (lineY > y - lineHeight && lineY < bottom) {
                                    if (mode == 8) {
                                        lineX = x + (width - font.charsWidth(text, rowStart, rowLen)) / 2;
                                    }
                                    graphics.drawChars(text, tagEnds[t2] + 1, rowEnd - (tagEnds[t2] + 1), lineX + stringWidth, lineY, 20);
                                }
                            }
                            found = true;
                        } else if (tagStarts[t2] < rowStart && tagEnds[t2] >= rowStart) {
                            segStart = rowStart;
                            segEnd = tagEnds[t2] + 1;
                            int savedColor = graphics.getColor();
                            if (tagEnds[t2] >= rowEnd) {
                                segEnd = rowEnd;
                            }
                            graphics.setColor(tagColors[t2]);
                            if (lineY > y - lineHeight && lineY < bottom) {
                                if (mode == 8) {
                                    lineX = x + (width - font.charsWidth(text, rowStart, rowLen)) / 2;
                                }
                                graphics.drawChars(text, segStart, segEnd - segStart, lineX, lineY, 20);
                            }
                            if (restoreColor) {
                                graphics.setColor(color);
                            } else {
                                graphics.setColor(savedColor);
                            }
                            if (tagEnds[t2] < rowEnd && (t2 + 1 < tagTotal && tagStarts[t2 + 1] > rowEnd || t2 + 1 >= tagTotal)) {
                                stringWidth = graphics.getFont().stringWidth(new String(text, segStart, segEnd - segStart));
                                if (lineY > y - lineHeight && lineY < bottom) {
                                    if (mode == 8) {
                                        lineX = x + (width - font.charsWidth(text, rowStart, rowLen)) / 2;
                                    }
                                    graphics.drawChars(text, tagEnds[t2] + 1, rowEnd - tagEnds[t2] - 1, lineX + stringWidth, lineY, 20);
                                }
                            }
                            found = true;
                        } else if (tagEnds[t2] > rowEnd) {
                            break;
                        }
                        t2++;
                    }
                    if (!found) {
                        if (restoreColor) {
                            graphics.setColor(color);
                        }
                        if (rowLen != 0 && lineY > y - lineHeight && lineY < bottom) {
                            if (mode == 8) {
                                lineX = x + (width - font.charsWidth(text, rowStart, rowLen)) / 2;
                            }
                            graphics.drawChars(text, rowStart, rowLen, lineX, lineY, 20);
                        }
                    }
                    lineY += lineHeight;
                } while (lineIdx++ < lastLine);
                break;

            case 16:
                graphics.setColor(color);
                graphics.setClip(x, y, width, height);
                // The offset drops 2 pixels per draw and jumps back to half the width once the
                // text has moved fully past the left edge. With width 110 and contentWidth 200 it
                // goes 55, 53, and so on down to -201, then back to 55.
                scrollOffset = -scrollOffset > contentWidth ? width >> 1 : scrollOffset - 2;
                // The whole text array is drawn on one line at y; rows, pages and runs are ignored
                // here.
                graphics.drawChars(text, 0, text.length, lineX + scrollOffset, lineY, 20);
                break;

            default:
                do {
                    graphics.setColor(color);
                    found = false;
                    int rowStart = lineStarts[lineIdx - 1];
                    int rowEnd = lineEnds[lineIdx - 1];
                    t = 0;
                    while (t < tagTotal) {
                        if (tagStarts[t] >= rowStart && tagStarts[t] <= rowEnd) {
                            segStart = t - 1 >= 0 && (tagStarts[t - 1] >= rowStart && tagStarts[t - 1] <= rowEnd || tagEnds[t - 1] >= rowStart && tagEnds[t - 1] < rowEnd) ? tagEnds[t - 1] + 1 : rowStart;
                            preWidth = 0;
                            if (segStart != rowStart) {
                                preWidth = graphics.getFont().stringWidth(new String(text, rowStart, segStart - rowStart));
                            }
                            // Rows are aligned left at x, with the same bounds test as mode 4 but
                            // no centering.
                            if (lineX + preWidth > 0 && lineY > 0 && lineX + preWidth < 262 && lineY < 342) {
                                graphics.drawChars(text, segStart, tagStarts[t] - segStart, lineX + preWidth, lineY, 20);
                            }
                            int savedColor = graphics.getColor();
                            if (segStart != rowStart) {
                                stringWidth = graphics.getFont().stringWidth(new String(text, rowStart, tagStarts[t] - rowStart));
                            } else {
                                stringWidth = graphics.getFont().stringWidth(new String(text, segStart, tagStarts[t] - segStart));
                            }
                            graphics.setColor(tagColors[t]);
                            segEnd = tagEnds[t] < rowEnd ? tagEnds[t] + 1 : rowEnd;
                            if (lineX + stringWidth > 0 && lineY > 0 && lineX + stringWidth < 262 && lineY < 342) {
                                graphics.drawChars(text, tagStarts[t], segEnd - tagStarts[t], lineX + stringWidth, lineY, 20);
                            }
                            // Unlike modes 4, 8 and 9, this mode always goes back to the color
                            // that was active before the run and ignores restoreColor.
                            graphics.setColor(savedColor);
                            if (tagEnds[t] < rowEnd && (t + 1 < tagTotal && tagStarts[t + 1] > rowEnd || t + 1 >= tagTotal)) {
                                stringWidth += graphics.getFont().stringWidth(new String(text, tagStarts[t], segEnd - tagStarts[t]));
                                if (lineX + stringWidth > 0 && lineY > 0 && lineX + stringWidth < 262 && lineY < 342) {
                                    graphics.drawChars(text, tagEnds[t] + 1, rowEnd - (tagEnds[t] + 1), lineX + stringWidth, lineY, 20);
                                }
                            }
                            found = true;
                        } else if (tagStarts[t] < rowStart && tagEnds[t] >= rowStart) {
                            segStart = rowStart;
                            segEnd = tagEnds[t] + 1;
                            int savedColor = graphics.getColor();
                            if (tagEnds[t] >= rowEnd) {
                                segEnd = rowEnd;
                            }
                            graphics.setColor(tagColors[t]);
                            if (lineX > 0 && lineY > 0 && lineX < 262 && lineY < 342) {
                                graphics.drawChars(text, segStart, segEnd - segStart, lineX, lineY, 20);
                            }
                            graphics.setColor(savedColor);
                            if (tagEnds[t] < rowEnd && (t + 1 < tagTotal && tagStarts[t + 1] > rowEnd || t + 1 >= tagTotal)) {
                                stringWidth = graphics.getFont().stringWidth(new String(text, segStart, segEnd - segStart));
                                if (lineX + stringWidth > 0 && lineY > 0 && lineX + stringWidth < 262 && lineY < 342) {
                                    graphics.drawChars(text, tagEnds[t] + 1, rowEnd - tagEnds[t] - 1, lineX + stringWidth, lineY, 20);
                                }
                            }
                            found = true;
                        } else if (tagEnds[t] > rowEnd) {
                            break;
                        }
                        t++;
                    }
                    int restLen;
                    // Rows without runs are drawn whole; empty rows are skipped.
                    if (!found && (restLen = rowEnd - rowStart) != 0 && lineX > 0 && lineY > 0 && lineX < 262 && lineY < 342) {
                        graphics.drawChars(text, rowStart, restLen, lineX, lineY, 20);
                    }
                    lineY += lineHeight;
                } while (lineIdx++ < lastLine);
                break;
        }

    }


    /**
     * Checks the character against a fixed set of ASCII and full-width punctuation. Character wrap
     * in layout uses it to keep such characters off the start of a row.
     */
    private static boolean isPunctuation(int ch) {
        if (",./?;':!，。/？；：！”、".indexOf(ch) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Splits text into rows and pages for the given box and mode; it must follow setText or a load
     * method and come before draw. The font argument measures wrapping, while the font field is
     * used later for centering. The scratch arrays allow 200 rows, 80 pages and 200 markers before
     * they are trimmed to size.
     */
    public final void layout(Font font, int mode, int newWidth, int newHeight) {
        if (strictMode && text == null) {
            throw new NullPointerException();
        }

        width = newWidth;
        height = newHeight;
        char[] chars = text;
        this.mode = mode;
        int[] starts = new int[200];
        int[] ends = new int[200];
        int[] breaks = new int[80];
        int[] markerList = new int[200];
        int lines = 0;
        int pages = 0;
        int pos = 0;
        int markerCount = 0;
        int lineWidth = 0;
        int len = textLength;
        boolean hasEscape = false;
        boolean firstPage = true;
        boolean keepBreak = true;
        int wordStart = 0;
        int wordEnd = 0;
        int wordWidth = 0;
        int usedHeight = height;

        // Character wrap: a row fills until the characters read plus the next one reach width.
        if (wrapStyle == 0) {
            while (pos < len) {
                // Each pass opens a row at pos. After the increment, lines is that row's 1-based
                // number.
                starts[lines++] = pos;
                if (lines == 1) {
                    keepBreak = true;
                }
                int charW = font.charWidth(chars[pos]);
                // Past the first row, a punctuation character at a row start does not get a row of
                // its own: the new row is taken back and the previous row's end is moved to
                // include the character.
                if (isPunctuation(chars[pos])) {
                    pos++;
                    if (lines > 1) {
                        lines--;
                        ends[lines - 1] = pos;
                    }
                } else {
                    // usedHeight starts equal to height, so the first line always opens a page. It
                    // then accumulates lineHeight per line until the next page is due.
                    if (usedHeight >= height) {
                        breaks[pages++] = lines;
                        keepBreak = true;
                        // A page escape as the last two characters would only open an empty page,
                        // so the page just counted is taken back.
                        if (pos == len - 2 && chars[pos] == '\\') {
                            keepBreak = false;
                            pages--;
                        }
                        // A new page resets usedHeight to one row without its gap. With height 60,
                        // lineHeight 15 and lineGap 3, usedHeight is 12, 27, 42 and 57 before rows
                        // 1 to 4 and 72 before row 5, which opens the next page, so a page holds
                        // four rows.
                        usedHeight = lineHeight - lineGap;
                    }

                    // charW starts with the width of the row's first character, and each step adds
                    // the width of the character after the one just read. With width 50 and
                    // 6-pixel characters, a row takes 8 characters, or 48 pixels.
                    while (charW < width && pos < len) {
                        char ch;
                        if ((ch = chars[pos++]) == '\\') {
                            // A line escape ends the row; hasEscape makes the row end leave out
                            // the backslash and the letter.
                            if ((ch = chars[pos]) == escapeChars[0]) {
                                pos++;
                                hasEscape = true;
                                break;
                            }
                            // A page escape records a marker. If the row already has text, or the
                            // text begins with the escape, the row ends and usedHeight = height
                            // forces the next row onto a new page; the marker then names that
                            // page.
                            if (ch == escapeChars[1]) {
                                markerList[markerCount++] = pages;
                                if (!keepBreak || pos == 1) {
                                    pos++;
                                    hasEscape = true;
                                    usedHeight = height;
                                    markerList[markerCount - 1] = pages + 1;
                                    break;
                                } else {
                                    // Otherwise the escape sits at the start of a freshly opened
                                    // page. It is skipped by moving the row start past both
                                    // characters, and no extra page is made.
                                    starts[lines - 1] += 2;
                                    pos++;
                                    keepBreak = false;
                                }
                                continue;
                            }
                        }

                        // Any ordinary character gives the page content, so a later page escape
                        // will break it.
                        keepBreak = false;
                        // The index is clamped so that the look-ahead at the end of the text
                        // measures the last character.
                        charW += font.charWidth(chars[pos < len ? pos : len - 1]);
                    }

                    // ends is exclusive. After an escape, pos is past the letter, so pos - 2 ends
                    // the row at the backslash.
                    ends[lines - 1] = hasEscape ? pos - 2 : pos;
                    usedHeight += lineHeight;
                }
                hasEscape = false;
            }
        } else {
            // Word wrap: wordStart is the first index of the word being measured, and wordEnd is
            // the row end left by the last space. lineWidth is the width of the words already on
            // the row, and wordWidth the width of the current word.
            wordStart = 0;
            wordEnd = 0;
            wordWidth = 0;
            while (pos < len) {
                // A row starts at the current word, which is the word pushed down from the
                // previous row when it did not fit.
                starts[lines++] = wordStart;
                if (usedHeight >= height) {
                    breaks[pages++] = lines;
                    usedHeight = lineHeight - lineGap;
                    // firstPage puts the first page, and the first page after each page escape,
                    // into markers.
                    if (firstPage) {
                        markerList[markerCount++] = pages;
                        firstPage = false;
                    }
                }
                while (pos < len) {
                    char ch;
                    if ((ch = chars[pos++]) == '\\') {
                        // Both escapes end the row before the backslash and start the next row
                        // after the letter with zero widths. The page escape also forces a new
                        // page.
                        if ((ch = chars[pos]) == escapeChars[0]) {
                            pos++;
                            hasEscape = true;
                            wordStart = pos;
                            wordEnd = pos - 2;
                            lineWidth = 0;
                            wordWidth = 0;
                            break;
                        } else if (ch == escapeChars[1]) {
                            pos++;
                            usedHeight = height;
                            hasEscape = true;
                            firstPage = true;
                            wordStart = pos;
                            wordEnd = pos - 2;
                            lineWidth = 0;
                            wordWidth = 0;
                            break;
                        }
                    } else if (ch == ' ' || pos >= len) {
                        // At a space or at the end of the text, the finished word joins the row
                        // unless lineWidth + wordWidth exceeds width, in which case it moves to
                        // the next row.
                        if (lineWidth + wordWidth > width) {
                            lineWidth = wordWidth;
                            wordWidth = 0;
                            // Stepping back means this space is read again on the next row, where
                            // it only sets wordStart past it. The row that ends here keeps
                            // wordEnd, the index of the previous space, so the row's trailing
                            // space is left out.
                            pos--;
                            break;
                        }
                        // The word fits, so its width joins the row and the next word starts after
                        // this space.
                        lineWidth += wordWidth;
                        wordWidth = 0;
                        wordStart = pos;
                        wordEnd = pos - 1;
                    }

                    // Widths are measured one character ahead and clamped to the last character at
                    // the end of the text.
                    wordWidth += font.charWidth(chars[pos < len ? pos : len - 1]);
                }
                // When the text runs out without an escape, the last row ends at len, so its final
                // word is kept.
                if (pos >= len && !hasEscape) {
                    wordEnd = len;
                }
                hasEscape = false;
                ends[lines - 1] = wordEnd;
                usedHeight += lineHeight;
            }
        }

        // The scratch arrays are trimmed to the counts found, and lineCount becomes the number of
        // pages.
        lineStarts = new int[lines];
        System.arraycopy(starts, 0, lineStarts, 0, lines);
        lineEnds = new int[lines];
        System.arraycopy(ends, 0, lineEnds, 0, lines);
        pageBreaks = new int[pages];
        System.arraycopy(breaks, 0, pageBreaks, 0, pages);
        markers = new int[markerCount];
        System.arraycopy(markerList, 0, markers, 0, markerCount);
        totalLines = lines;
        lineCount = pages;
        contentHeight = lineHeight * lines + 10;
        // Only the marquee measures the full text width. It restarts from half the width passed
        // in, before the 10 pixels below are added.
        if (mode == 16) {
            contentWidth = font.charsWidth(chars, 0, chars.length);
            scrollOffset = width >> 1;
        }
        // width grows by 10 after layout, so draw and clear use the wider value.
        width += 10;
    }

    /**
     * Loads one block of a tagged resource into text. The bytes come from the cache when name was
     * added, and otherwise from DrawUtil.readResource(source, name). Any IOException is rethrown
     * as IllegalArgumentException, and layout must still be called afterwards.
     */
    public final void loadTextFromStore(String name, int kind, String suffix, String source) {
        colorTagCount = 0;
        try {
            int index;
            DataInputStream stream;
            if ((index = resourceNames.indexOf(name)) != -1) {
                stream = new DataInputStream(new ByteArrayInputStream((byte[]) resourceBytes.get(index)));
            } else {
                stream = new DataInputStream(new ByteArrayInputStream(DrawUtil.readResource(source, name)));
            }
            // The data must start with 0xFF and then 0xFE, the UTF-16 little-endian byte order
            // mark; otherwise a message is printed and IllegalArgumentException is thrown. The
            // second byte is read only when the first one matches.
            if ((stream.read() & 0xFF) == 255 && (stream.read() & 0xFF) == 254) {
                parseStream(kind, suffix, stream, false, null);
            } else {
                System.out.println("\u6587\u4ef6\u9519\u8bef");
                throw new IllegalArgumentException();
            }
        } catch (IOException e) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Same as loadTextFromStore, except that uncached names are opened through
     * Class.getResourceAsStream and a log line is printed on a cache hit.
     */
    public final void loadTextFromJar(String name, int kind, String suffix) {
        colorTagCount = 0;
        try {
            int index;
            DataInputStream stream;
            if ((index = resourceNames.indexOf(name)) != -1) {
                System.out.println("Word::readText()    get it");
                stream = new DataInputStream(new ByteArrayInputStream((byte[]) resourceBytes.get(index)));
            } else {
                stream = new DataInputStream(TextRenderer.class.getResourceAsStream(name));
            }
            if ((stream.read() & 0xFF) == 255 && (stream.read() & 0xFF) == 254) {
                parseStream(kind, suffix, stream, false, null);
            } else {
                System.out.println("\u6587\u4ef6\u9519\u8bef");
                throw new IllegalArgumentException();
            }
        } catch (IOException e) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Reads characters until end of stream or the second match of the block name, and keeps only
     * the characters between the two matches. CR and LF are dropped everywhere. Within the block,
     * a tag containing a double quote opens a color run at the current text length, and any other
     * non-matching tag closes the open run. Limits: 2000 characters, 40 per tag and 30 runs.
     */
    private void parseStream(int kind, String suffix, DataInputStream stream, boolean fromArray, char[] source) throws IOException {
        for (int i1 = 0; i1 < tagStarts.length; i1++) {
            tagStarts[i1] = Integer.MIN_VALUE;
        }
        for (int i1 = 0; i1 < tagEnds.length; i1++) {
            tagEnds[i1] = Integer.MIN_VALUE;
        }
        int length = blockTypes[kind].length;
        char[] tagName;
        // Kinds 3, 7, 8 and 9 build the name from the block letter plus suffix; other kinds use
        // the letter alone and ignore suffix.
        if (kind == 3 || kind == 8 || kind == 9 || kind == 7) {
            int baseLen = length;
            tagName = new char[length += suffix.length()];
            System.arraycopy(blockTypes[kind], 0, tagName, 0, baseLen);
            char[] suffixChars;
            System.arraycopy(suffixChars = suffix.toCharArray(), 0, tagName, baseLen, suffixChars.length);
        } else {
            tagName = new char[length];
            System.arraycopy(blockTypes[kind], 0, tagName, 0, length);
        }
        char[] tagBuf = new char[40];
        char[] textBuf = new char[2000];
        parsedTags = 0;
        tagTotal = 0;
        boolean capturing = false;
        int textLen = 0;
        char ch;
        boolean emit = true;
        int tagLen = 0;
        int slashPos = 0;
        boolean matches = false;
        try {
            while (true) {
                if (fromArray) {
                    ch = nextCharFromArray(source);
                } else {
                    ch = readChar(stream);
                }
                emit = true;
                if (ch != '\n' && ch != '\r') {
                    if (ch == '<') {
                        emit = false;
                        tagLen = 0;
                        tagLen++;
                        tagBuf[0] = ch;
                        // The tag is collected up to and including '>', without CR or LF. slashPos
                        // is set to the index just past the latest '/'.
                        do {
                            if (fromArray) {
                                ch = nextCharFromArray(source);
                            } else {
                                ch = readChar(stream);
                            }
                            if (ch != '\n' && ch != '\r') {
                                tagBuf[tagLen++] = ch;
                                if (tagBuf[tagLen - 1] == '/') {
                                    slashPos = tagLen;
                                }
                            }
                        } while (tagBuf[tagLen - 1] != '>');
                        // A tag matches when the characters from slashPos up to '>' equal tagName,
                        // compared from the end. For tagName D12, the tag </D12> has slashPos 2
                        // and length 6, giving 3 name characters that match.
                        if ((matches = tagLen - slashPos - 1 == length) != false) {
                            int bufIndex = tagLen - 2;
                            int nameIndex = length - 1;
                            while (bufIndex >= slashPos) {
                                if (tagBuf[bufIndex] != tagName[nameIndex]) {
                                    matches = false;
                                    break;
                                }
                                bufIndex--;
                                nameIndex--;
                            }
                            // The first match starts capturing and the second ends parsing, so
                            // characters after it are never read.
                            if (matches) {
                                if (capturing) {
                                    break;
                                }
                                capturing = true;
                            }
                        }
                        if (!matches && capturing) {
                            int quote;
                            // 34 is the double quote. The color comes from the hex digits between
                            // the first and last quote, with other characters dropped, so a value
                            // of #00ff00 yields 0x00FF00.
                            if ((quote = new String(tagBuf, 0, tagLen).indexOf(34)) >= 0) {
                                tagStarts[parsedTags] = textLen;
                                StringBuffer buffer = new StringBuffer();
                                char[] hex = new String(tagBuf, quote + 1, new String(tagBuf, 0, tagLen).lastIndexOf(34) - quote - 1).toCharArray();
                                for (int j = 0; j < hex.length; j++) {
                                    char hc;
                                    if ((hc = hex[j]) >= '0' && hc <= '9' || (hc >= 'a' && hc <= 'f') || (hc >= 'A' && hc <= 'F')) {
                                        buffer.append(hex[j]);
                                    }
                                }
                                tagColors[parsedTags] = Integer.parseInt(buffer.toString(), 16);
                                colorTagCount++;
                            } else {
                                // A non-quoted tag ends the run at the last captured character
                                // (inclusive) and moves to the next slot. A run that never gets
                                // this tag is not counted in tagTotal.
                                tagEnds[parsedTags++] = textLen - 1;
                            }
                        }
                    }
                    // Only characters inside the block that are not part of a tag are kept; emit
                    // is false for the tag's closing '>'.
                    if (capturing && emit) {
                        textBuf[textLen++] = ch;
                    }
                }
            }
        } catch (EOFException e) {
        }
        // End of stream ends the loop normally, so a block without a closing match keeps
        // everything captured up to that point. tagTotal takes the run count, and parsedTags
        // returns to 0.
        tagTotal = parsedTags;
        parsedTags = 0;
        if (stream != null) {
            stream.close();
        }
        // text is replaced by an exact-length copy of the captured characters, so rows from an
        // earlier layout no longer match it.
        text = null;
        textLength = textLen;
        text = new char[textLength];
        System.arraycopy(textBuf, 0, text, 0, textLength);
        // When Config.gcEnabled is set, a garbage collection is requested after parsing.
        if (Config.gcEnabled) {
            System.gc();
        }
    }

    /**
     * Returns the next character of cs and advances readPos.
     */
    private char nextCharFromArray(char[] cs) throws IOException {
        return cs[readPos++];
    }

    // 读取一个小端 UTF-16 字符
    private static char readChar(DataInputStream stream) throws IOException {
        int low = stream.read();
        int high = stream.read();
        // read returns -1 at the end of the stream, so a negative OR means one of the two bytes
        // was missing. The bytes 0x41 then 0x00 give 'A'.
        if ((low | high) < 0) {
            throw new EOFException();
        }
        return (char) ((high << 8) + (low << 0));
    }

    /**
     * Height of all rows without a gap after the last one: 4 rows with lineHeight 15 and lineGap 3
     * give 57.
     */
    public final int getTotalHeight() {
        return totalLines * lineHeight - lineGap;
    }
}
