/*
 * Checks the text rules that the screens build on. wrapText breaks at a width or at a given token,
 * and splitLines cuts at a separator. TaggedTextReader reads the first matching tag and counts
 * tags. The quiz derives its answer grid's rows and its win text from the answer and the mistakes.
 */
package eBook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/**
 * The rules that the jobs rest on: wrapping and splitting texts, reading tags, and the quiz's
 * answer grid and win texts.
 */
public class RulesTest extends EmulatorTestBase {

    @Test
    public void wrapTextAndSplitLines() {
        Font font = Font.getFont(0, 0, Font.SIZE_SMALL);
        // The width fits exactly "ab cd ", so "ef" has to go to a new line.
        assertArrayEquals(new String[] {"ab cd", "ef"},
                midlet.wrapText("ab cd ef", "^", font.stringWidth("ab cd "), font));
        assertArrayEquals(new String[] {"ab", "cd ef"}, midlet.wrapText("ab^cd ef", "^", 1000, font));
        // a token inside the last word is no break
        assertArrayEquals(new String[] {"ab cd^ef"}, midlet.wrapText("ab cd^ef", "^", 1000, font));
        // Two tokens in a row give an empty line between the two texts.
        assertArrayEquals(new String[] {"ab", "", "cd ef"}, midlet.wrapText("ab\r\rcd ef", "\r", 1000, font));
        assertEquals(0, midlet.wrapText("", "^", 1000, font).length);

        // A trailing separator leaves an empty last entry, and an empty text gives one empty
        // entry, not zero.
        assertArrayEquals(new String[] {"a", "b", ""}, midlet.splitLines("a\rb\r", "\r"));
        assertArrayEquals(new String[] {""}, midlet.splitLines("", "\r"));
    }

    @Test
    public void taggedTextReaderTakesTheFirstTagAndCounts() {
        TaggedTextReader reader = new TaggedTextReader("/anXaML.txt");
        assertEquals("Harbour Tales", reader.getTagText("logo"));
        assertEquals("Contents", reader.getTagText("title"));
        // Text is taken from the first k tag, and the carriage returns round it are dropped.
        assertEquals("x y", reader.getTagTextFrom("<k>\rx y\r</k><k>\rz\r</k>", "k"));
        assertEquals(2, reader.countTag("<pg1>\rx\r</pg1><pg2>\ry\r</pg2>", "<pg"));
        // Matches are counted without overlap, so "aa" is found once in "aaa".
        assertEquals(1, reader.countTag("aaa", "aa"));
    }

    @Test
    public void quizGridRowsAndWinTexts() throws Exception {
        BonusCanvas quiz = new BonusCanvas(midlet);
        quiz.loadContent();
        Method countLines = BonusCanvas.class.getDeclaredMethod("countLines");
        countLines.setAccessible(true);
        String[] answers = {" SEVEN ", "GOOD MORNING TO YOU", "HAPPILY EVER AFTER"};
        // Expected grid rows per answer: one for a single word, two for the longer phrases.
        int[] rows = {1, 2, 2};
        set(quiz, "answers", answers);
        for (int i = 0; i < answers.length; i++) {
            set(quiz, "currentIndex", i);
            assertEquals(answers[i], rows[i], countLines.invoke(quiz));
        }
        // countLines trims the stored answer in place.
        assertEquals("SEVEN", answers[0]);

        quiz.loadContent();
        String answer = ((String[]) get(quiz, "answers"))[(Integer) get(quiz, "currentIndex")];
        set(quiz, "typed", new StringBuffer(answer));
        set(quiz, "mistakes", 1);
        // Painting a fully typed answer with one mistake sets the win text.
        paint(quiz);
        assertEquals("Solved with one mistake.", get(quiz, "message"));
    }
}
