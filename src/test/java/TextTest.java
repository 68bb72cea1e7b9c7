/*
 * Opens text pages with openPage and advances them with Play.step and Play.hold. The results are
 * read from the static fields of LyricLine and GameCanvas. measureWrap, with font 0 and a 160 px
 * box, is the line-breaking routine that the paging results are compared against, and the last
 * test also checks it directly.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Text pages: the real LyricLine laid out and driven by GameCanvas.
 */
public class TextTest {
    /**
     * These key codes are passed both to Play.hold and to handleKeyPress and handleKeyRelease.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5;

    /**
     * Measuring always starts at LyricLine.charOffset, with each line beginning where the previous
     * line's characters end; from only shifts the loop bounds. For example, two lines of 20 and 15
     * characters return 35.
     */
    private static int shown(int from, int count) {
        int chars = 0;
        for (int i = from; i < from + count; i++) {
            chars += GameCanvas.measureWrap(0, 160, LyricLine.text, LyricLine.charOffset + chars);
        }
        return chars;
    }

    @Test
    public void introPagesByParagraphWithUpAndDown() {
        Play.level(0);
        GameCanvas.openPage(GameCanvas.PAGE_INTRO, "intro", 0);
        String text = LyricLine.text;
        // the first page ends right after the first paragraph tag, each line within the box
        assertEquals(text.indexOf("<p>") + 3, shown(0, LyricLine.wordCount));
        assertEquals(0, LyricLine.wordIndex);
        int firstPage = LyricLine.wordCount;
        assertEquals("Skip", GameCanvas.softLabel);

        Play.hold(DOWN, 1);
        assertEquals(firstPage, LyricLine.wordIndex);
        assertEquals(text.indexOf("<p>") + 3, LyricLine.charOffset);
        // a tap pressed and released between two steps counts too
        Play.step(2);
        GameCanvas.handleKeyPress(UP);
        GameCanvas.handleKeyRelease(UP);
        Play.step(1);
        assertEquals(0, LyricLine.wordIndex);

        // The press count is capped at 8, so a page that never closes ends the loop and fails the
        // assertion below.
        for (int i = 0; i < 8 && GameCanvas.pageKind == GameCanvas.PAGE_INTRO; i++) {
            Play.hold(FIRE, 1);
        }
        assertEquals(GameCanvas.PAGE_LEVEL, GameCanvas.pageKind);
    }

    @Test
    public void messageRevealsWithTimeAndDownFinishesIt() {
        Play.level(0);
        GameCanvas.openPage(GameCanvas.PAGE_MESSAGE, "gameover", 2);
        LyricLine page = GameCanvas.page;
        assertFalse(page.isLastStep());
        Play.step(1);
        assertTrue(LyricLine.partialWidth > 0);
        Play.hold(DOWN, 1);
        assertTrue(page.isLastStep());
        assertEquals("OK", GameCanvas.softLabel);
        assertEquals(-128, page.getAlpha());
        Play.hold(FIRE, 1);
        assertEquals(1, GameCanvas.gameState);
    }

    @Test
    public void endPageScrollsOnItsOwn() {
        Play.level(0);
        GameCanvas.openPage(GameCanvas.PAGE_END, "end", 1);
        int lead = LyricLine.scrollPixels;
        // The end page starts 168 px down and moves up as steps pass.
        assertEquals(168, lead);
        Play.step(10);
        assertTrue(LyricLine.scrollPixels < lead);
        Play.step(400);
        assertTrue(LyricLine.wordIndex > 0);
        assertEquals(GameCanvas.PAGE_END, GameCanvas.pageKind);
    }

    @Test
    public void measureWrapBreaksLongWordsTagsAndLineBreaks() {
        String word = "Supercalifragilisticexpialidocious";
        int n = GameCanvas.measureWrap(0, 40, word, 0);
        assertTrue(n > 0 && n < word.length());
        assertTrue(TextFont.get(0, 0, 8).stringWidth(word.substring(0, n)) <= 40);
        // Even a 1 px box returns one character, so wrapping always moves forward.
        assertEquals(1, GameCanvas.measureWrap(0, 1, word, 0));
        // The line ends just after the tag, returning 9 ("one tw<p>"); subtracting the tag's 3
        // leaves 6.
        assertEquals(6, GameCanvas.measureWrap(0, 200, "one tw<p>o", 0) - 3);
        // The newline is counted in the line it ends: 4.
        assertEquals(4, GameCanvas.measureWrap(0, 200, "one\ntwo", 0));
        // A box exactly as wide as "one tw" breaks at the space and returns "one " (4), not part
        // of a word.
        assertEquals(4, GameCanvas.measureWrap(0, TextFont.get(0, 0, 8).stringWidth("one tw"), "one two", 0));
        // The search covers only up to the end index, so an end of 3 misses the tag at 3, and a
        // "<b>" tag never matches 'p'.
        assertEquals(3, GameCanvas.indexOfTag("abc<p>", 'p', 0, 6));
        assertEquals(-1, GameCanvas.indexOfTag("abc<p>", 'p', 0, 3));
        assertEquals(-1, GameCanvas.indexOfTag("abc<b>", 'p', 0, 6));
    }
}
