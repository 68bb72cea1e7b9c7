/**
 * Lays out a block of text as wrapped lines inside a box and moves through it in one of three
 * modes: 1 scrolls smoothly, 2 reveals lines progressively, and any other value pages by line or
 * by paragraph. The text, the line-length table and every scroll counter are static, so all
 * instances share one text and one scroll state; each instance holds only its box, colour, font
 * and flags. reset sets the box, setText loads text and lays out the first page, and then step is
 * called repeatedly to react to keys and time. layout recomputes how many lines fit, and draw
 * renders them through GameCanvas.
 */
public final class LyricLine {
    /**
     * Selects how step, layout, draw and advance behave: 1, 2 or any other value.
     */
    public int mode;
    /**
     * reset unpacks rangeStart and rangeEnd from position, taking bits 16 to 31 and bits 0 to 15;
     * for 0x00B00040 they are 176 and 64. rangeStart is passed to measureWrap, and rangeEnd caps
     * the summed line ascents.
     */
    private int rangeStart;
    public int rangeEnd;
    private int colour;
    private int boxFont;
    private int alpha;
    public long position;
    /**
     * When true, mode 1 scrolls by itself over time instead of following keys, and getAlpha
     * returns -128.
     */
    private boolean frozen = false;
    public boolean wrapping = false;
    public boolean looping = false;
    public boolean reverse = false;
    public static String text;
    /**
     * Index of the top visible line; wordCount lines starting here fit in the box.
     */
    public static int wordIndex;
    public static int wordCount;
    /**
     * Character offset in text where line wordIndex starts, which is the sum of the lengths before
     * it.
     */
    public static int charOffset;
    /**
     * Character length of each wrapped line, -1 until measured; at most 70 lines of one text are
     * handled.
     */
    private static short[] widths = new short[70];
    public static int lastTime;
    /**
     * Offset of the top line, -1 when aligned; it grows more negative as the text scrolls up.
     */
    public static int scrollTicks;
    /**
     * Blank lead-in above the text, used up before scrollTicks moves.
     */
    public static int scrollPixels;
    /**
     * In mode 2, partialWidth characters of line glyphIndex are shown. That line starts at
     * character accumWidth and is drawn accumOffset down, the summed ascents of the lines above it
     * on the page.
     */
    public static int partialWidth;
    public static int glyphIndex;
    public static int accumWidth;
    public static int accumOffset;
    /**
     * True while text remains beyond the visible lines; changes go through setAnimating.
     */
    public static boolean animating;

    public LyricLine(int mode) {
        this.mode = mode;
    }

    public final void setFrozen(boolean frozenState) {
        frozen = frozenState;
        lastTime = GameCanvas.timer.elapsed;
    }

    public final void draw(Painter g, int x, int y) {
        GameCanvas.setOrigin(position, x, y);
        boolean drawEarlier = false;
        // In mode 2, before the page is complete, the revealed lines are redrawn only on a full
        // redraw or in game state 2, while the current line is always drawn.
        if (mode == 2 && !isLastStep()) {
            if (GameCanvas.fullRedraw || GameCanvas.gameState == 2) {
                drawEarlier = true;
            }
            if (drawEarlier) {
                GameCanvas.drawLines(g, 0, 0, text, charOffset, widths, wordIndex, glyphIndex - wordIndex, boxFont, colour, wrapping ? 17 : 20);
            }
            // Draw the current glyph only up to its revealed width
            int savedWidth = widths[glyphIndex];
            widths[glyphIndex] = (short) partialWidth;
            GameCanvas.drawLines(g, 0, accumOffset, text, accumWidth, widths, glyphIndex, 1, boxFont, colour, wrapping ? 17 : 20);
            // Restoring the measured length keeps layout and isLastStep reading the true value.
            widths[glyphIndex] = (short) savedWidth;
        } else {
            // With scrollTicks -1 and scrollPixels 0, the text is drawn at offset 0.
            GameCanvas.drawLines(g, 0, scrollTicks + scrollPixels + 1, text, charOffset, widths, wordIndex, wordCount, boxFont, colour, wrapping ? 17 : 20);
        }
        GameCanvas.restoreOrigin();
    }

    public final void advance() {
        // In mode 2, this skips the rest of the reveal: accumWidth gains the lengths of the hidden
        // lines, and the page's last line is shown in full.
        if (!isLastStep()) {
            for (int i = glyphIndex; i < wordIndex + wordCount - 1; i++) {
                accumWidth += widths[i];
            }
            glyphIndex = wordIndex + wordCount - 1;
            partialWidth = widths[glyphIndex];
        } else {
            // An auto-scrolling text still in its blank lead-in jumps to the text instead of
            // turning the page.
            if (frozen && scrollPixels > 0) {
                scrollPixels = 0;
            } else {
                wordIndex += wordCount;
                if (mode == 2) {
                    partialWidth = 0;
                    for (int i = glyphIndex; i < wordIndex; i++) {
                        accumWidth += widths[i];
                    }
                    glyphIndex = wordIndex;
                    accumOffset = 0;
                }
                if (mode == 1) {
                    // Mode 1 counts a partly visible bottom line, so stepping back one keeps that
                    // line on screen, now at the top.
                    scrollTicks = -1;
                    --wordIndex;
                }
            }
            layout();
        }
        lastTime = GameCanvas.timer.elapsed;
        GameCanvas.requestRepaint(true);
    }

    /**
     * Always true outside mode 2; in mode 2, true only once the page's last line is fully
     * revealed.
     */
    public final boolean isLastStep() {
        boolean lastGlyph = true;
        if (mode == 2) {
            boolean glyphAtEnd = glyphIndex == wordIndex + wordCount - 1;
            boolean widthFull = partialWidth >= widths[glyphIndex];
            lastGlyph = glyphAtEnd && widthFull;
        }
        return lastGlyph;
    }

    public final int getAlpha() {
        int colorVal;
        if (!animating && isLastStep() || frozen) {
            colorVal = -128;
        } else {
            colorVal = alpha;
        }
        return colorVal;
    }

    /**
     * Marks every line unmeasured but does no layout; setText, which reads rangeEnd, lays out the
     * first page.
     */
    public final void reset(long startPos, int colour, int boxFont, int alphaVal) {
        position = startPos;
        rangeStart = (int) (startPos >> 16) & 0xFFFF;
        rangeEnd = (int) startPos & 0xFFFF;
        this.colour = colour;
        this.boxFont = boxFont;
        wordIndex = 0;
        charOffset = 0;
        animating = true;
        alpha = alphaVal;
        resetWidths();
    }

    public final void setText(String newText) {
        text = newText;
        resetWidths();
        wordIndex = 0;
        charOffset = 0;
        animating = true;
        scrollTicks = -1;
        // A looping text starts one box height below the top and scrolls in by itself.
        if (looping) {
            scrollPixels = rangeEnd;
            setFrozen(true);
        } else {
            scrollPixels = 0;
        }
        partialWidth = 0;
        glyphIndex = 0;
        accumWidth = 0;
        accumOffset = 0;
        lastTime = GameCanvas.timer.elapsed;
        layout();
    }

    public final void step() {
        switch (mode) {
            case 1:
                scrollLine();
                return;
            case 2:
                advanceWord();
                return;
            default:
                scrollNext();
        }
    }

    private void layout() {
        // Ascents are summed from scrollTicks + 1 until they pass rangeEnd. With rangeEnd 60,
        // ascent 14 and scrollTicks -1, four lines reach 56 and count. The fifth reaches 70,
        // counts in mode 1 as partly visible, and does not count in other modes.
        int accum = scrollTicks + 1;
        wordCount = 0;
        recalcOffset();
        int textIndex = charOffset;
        int fontId = -1;
        while (textIndex < text.length() && accum < rangeEnd && wordIndex + wordCount < 70) {
            fontId = GameCanvas.pickFont(fontId, text, textIndex, boxFont, colour);
            if (widths[wordIndex + wordCount] < 0) {
                widths[wordIndex + wordCount] = (short) GameCanvas.measureWrap(fontId, rangeStart, text, textIndex);
            }
            accum += GameCanvas.getFontAscent(fontId);
            if (mode == 1 ? accum < rangeEnd : accum <= rangeEnd) {
                textIndex += widths[wordIndex + wordCount];
                if (mode != 1) {
                    ++wordCount;
                }
            }
            if (mode == 1) {
                ++wordCount;
            }
            int glyphWidth = widths[wordIndex + wordCount - 1];
            int start = textIndex - glyphWidth;
            int end = textIndex;
            // Stop at a paragraph tag when paging by paragraphs
            int idx = GameCanvas.indexOfTag(text, 'p', start, end);
            if (idx >= start && idx < end && reverse) {
                break;
            }
        }
        // Text is left when the loop stopped before the end of the text and under 70 lines. A
        // looping mode 1 text also stays live while its top line still starts inside the text.
        setAnimating(textIndex < text.length() && wordIndex + wordCount < 70 || mode == 1 && looping && charOffset < text.length());
    }

    /**
     * Needs every line before wordIndex measured. Example: lengths 12, 9 and 15 with wordIndex 2
     * give 21.
     */
    private static void recalcOffset() {
        charOffset = 0;
        for (int i = 0; i < wordIndex; ++i) {
            charOffset += widths[i];
        }
    }

    private void scrollNext() {
        int timePos = 0;
        // A negative result means no step on this call; otherwise the result is stored as
        // lastTime, but only if the view moves.
        if ((timePos = GameCanvas.keyRepeatTime(lastTime, 800)) < 0) {
            return;
        }
        int action = GameCanvas.getDirectionKeys();
        int oldIndex = wordIndex;
        if (action == 1) {
            // In paragraph mode, key 1 walks back one line at a time while the summed ascents fit
            // in rangeEnd. It stops before it would take in a second line containing a 'p' tag.
            if (reverse) {
                int segmentStart = charOffset;
                boolean skipNext = false;
                int accum = 0;
                int fontId = GameCanvas.pickFont(-1, text, segmentStart, boxFont, colour);
                accum += GameCanvas.getFontAscent(fontId);
                while (accum <= rangeEnd && wordIndex > 0) {
                    int glyphWidth = widths[wordIndex - 1];
                    int start = segmentStart - glyphWidth;
                    int end = segmentStart;
                    int tagIndex = GameCanvas.indexOfTag(text, 'p', start, end);
                    if (tagIndex >= start && tagIndex < end) {
                        if (skipNext) {
                            break;
                        }
                        skipNext = true;
                    }
                    --wordIndex;
                    segmentStart = start;
                    accum += GameCanvas.getFontAscent(GameCanvas.pickFont(-1, text, segmentStart, boxFont, colour));
                }
            } else {
                --wordIndex;
            }
        } else if (action == 4) {
            // Key 4 moves a whole page in paragraph mode and one line otherwise: wordIndex 3 with
            // wordCount 4 becomes 7, or 4.
            int step = reverse ? wordCount : 1;
            wordIndex = wordIndex + step;
        }
        if (wordIndex < 0) {
            wordIndex = 0;
        } else if (wordIndex > oldIndex && !animating) {
            wordIndex = oldIndex;
        }
        if (wordIndex != oldIndex) {
            layout();
            GameCanvas.requestRepaint(true);
            lastTime = timePos;
        }
    }

    private void scrollLine() {
        // Frozen text scrolls by elapsed frames; otherwise keys 1 and 4 move it one unit per call.
        if (frozen) {
            int now = GameCanvas.timer.elapsed;
            if (animating) {
                int delta = now - lastTime;
                // At least one frame is taken per call. Example: 50 ms with frameDelay 20 gives 2.
                int frames = delta / GameCanvas.frameDelay;
                if (frames <= 1) {
                    frames = 1;
                }
                lastTime = now;
                if (scrollPixels > 0) {
                    scrollPixels -= frames;
                } else {
                    scrollTicks -= frames;
                    int fontId = GameCanvas.pickFont(-1, text, charOffset, boxFont, colour);
                    int lineHeight = GameCanvas.getFontAscent(fontId);
                    // Once scrolled past a whole line, the top line is dropped. Example:
                    // lineHeight 14 and scrollTicks -15 give wordIndex + 1 and scrollTicks -1.
                    if (scrollTicks + lineHeight < 0) {
                        ++wordIndex;
                        scrollTicks += lineHeight;
                    }
                }
                layout();
                GameCanvas.requestRepaint(true);
            }
        } else {
            int key = GameCanvas.getDirectionKeys();
            int oldTick = scrollTicks;
            int oldPixel = scrollPixels;
            int fontId = GameCanvas.pickFont(-1, text, charOffset, boxFont, colour);
            int lineHeight = GameCanvas.getFontAscent(fontId);
            if (scrollPixels > 0) {
                if (key == 1) {
                    ++scrollPixels;
                } else if (key == 4) {
                    --scrollPixels;
                }
            } else if (key == 1) {
                ++scrollTicks;
            } else if (key == 4) {
                --scrollTicks;
            }
            if (scrollTicks != oldTick) {
                if (scrollTicks < oldTick) {
                    // Scrolling forward with no text left is refused by restoring the old offset.
                    if (animating) {
                        if (scrollTicks + lineHeight < 0) {
                            ++wordIndex;
                            scrollTicks += lineHeight;
                        }
                    } else {
                        scrollTicks = oldTick;
                    }
                } else if (scrollTicks >= 0) {
                    if (wordIndex > 0) {
                        --wordIndex;
                        recalcOffset();
                        int newFontId = GameCanvas.pickFont(-1, text, charOffset, boxFont, colour);
                        int newHeight = GameCanvas.getFontAscent(newFontId);
                        scrollTicks = -newHeight + scrollTicks;
                    } else {
                        scrollTicks = -1;
                    }
                }
            }
            if (scrollTicks != oldTick || scrollPixels != oldPixel) {
                layout();
                GameCanvas.requestRepaint(true);
            }
        }
    }

    private void advanceWord() {
        // This runs while text remains or the page is still being revealed. Key 4 clears the keys
        // and completes or turns the page.
        if (animating || !isLastStep()) {
            int key = GameCanvas.getDirectionKeys();
            if (key == 4) {
                GameCanvas.clearKeys();
                advance();
                return;
            }
            if (!isLastStep()) {
                boolean isFullWidth = partialWidth >= widths[glyphIndex];
                // A fully revealed line moves the reveal to the next line, one ascent lower,
                // starting empty.
                if (isFullWidth) {
                    int fontId;
                    partialWidth = 0;
                    fontId = GameCanvas.pickFont(-1, text, accumWidth, boxFont, colour);
                    accumOffset += GameCanvas.getFontAscent(fontId);
                    accumWidth += widths[glyphIndex];
                    ++glyphIndex;
                } else {
                    // Reveal the current glyph by one unit every 30 ms
                    int elapsed = GameCanvas.timer.elapsed;
                    int delta = elapsed - lastTime;
                    int deltaPerFrame = delta / 30;
                    partialWidth += deltaPerFrame;
                    if (partialWidth >= widths[glyphIndex]) {
                        partialWidth = widths[glyphIndex];
                    }
                    // lastTime moves only when a unit was added, so short calls accumulate: 20 ms
                    // adds 0, and 20 ms more makes 40 ms and adds 1.
                    if (deltaPerFrame > 0) {
                        lastTime = elapsed;
                    }
                }
                boolean isLastStep = isLastStep();
                if (isLastStep) {
                    GameCanvas.updateSoftLabel();
                }
                // The repaint argument is true only when the page has just completed.
                GameCanvas.requestRepaint(isLastStep);
            }
        }
    }

    /**
     * updateSoftLabel runs only when the value actually changes.
     */
    private static void setAnimating(boolean value) {
        if (value != animating) {
            animating = value;
            GameCanvas.updateSoftLabel();
        }
    }

    /**
     * -1 marks every slot unmeasured so that layout measures lines afresh.
     */
    private static void resetWidths() {
        for (int i = 0; i < 70; ++i) {
            widths[i] = -1;
        }
    }
}
