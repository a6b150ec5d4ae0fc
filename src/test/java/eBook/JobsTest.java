/*
 * Drives the MIDlet end to end through the emulator, one test per job: the splash and its home
 * popup, the info pages, quitting, the runway menu, the book's contents and chapter pages, and the
 * bonus quiz. Each test starts from the splash, so key sequences always begin with FIRE to open
 * the popup. The quiz helpers read the canvas's private fields to find letters on its answer grid
 * and to wait out its timers. This lets multi-tap presses, pauses and clock ticks line up.
 */
package eBook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test for each job of the MIDlet, worked with the phone's keys through the shipped
 * /anXaML.txt.
 */
public class JobsTest extends EmulatorTestBase {
    /**
     * The negative values are the codes the emulated phone reports for its arrows, fire and soft
     * keys, and STAR is the MIDP star code. Digit keys are passed as raw codes 48 to 57, the MIDP
     * codes for '0' to '9', so key(56) presses 8.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, STAR = 42;
    private static final int GREY = 0x808080, WHITE = 0xFFFFFF;
    /**
     * Letters for digit keys 2 to 9 in order, so entry k is pressed with code 50 + k.
     */
    private static final String[] PHONE_KEYS = {"ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};

    @Test
    public void startShowsTheSplashWithTheLogoThenTheHomeBackground() throws Exception {
        assertArrayEquals(new int[] {2109520, 16777215, 16737792, 16763955}, midlet.colors);
        assertNotNull(midlet.images[0]);
        assertNotNull(midlet.images[1]);
        SplashScreen splash = (SplashScreen) current();
        // hp3 sits 15 px above the middle on the background colour, the logo text under it
        Image shot = paint(splash);
        // Only the background corner and one row of the logo are sampled, not the whole image.
        assertEquals(GREY, pixel(shot, 88, 95));
        assertEquals(midlet.colors[0], pixel(shot, 5, 5));
        boolean logoDrawn = false;
        // Any pixel on row 166 that differs from the background is taken as proof the logo text
        // was drawn.
        for (int x = 30; x < 146 && !logoDrawn; x++) {
            logoDrawn = pixel(shot, x, 166) != midlet.colors[0];
        }
        assertTrue(logoDrawn);
        home();
        set(splash, "backgroundShown", false); // as when the screen is shown again
        // With the flag cleared, the next paint gives grey at the corner instead of colors[0].
        assertEquals(GREY, pixel(paint(splash), 5, 5));
    }

    @Test
    public void homePopupOpensWrapsAndCloses() throws Exception {
        SplashScreen splash = (SplashScreen) current();
        key(FIRE); // during the splash keys are ignored
        assertFalse((Boolean) get(splash, "overlayVisible"));
        home();
        // The popup opens with selected 2, "Runway", in the middle copy of the doubled list.
        key(DOWN); // the first key only opens the popup
        assertTrue((Boolean) get(splash, "overlayVisible"));
        assertEquals(2, get(splash, "selected"));
        assertArrayEquals(new String[] {"Help", "Exit", "Runway", "About", "Help", "Exit", "Runway", "About"},
                (String[]) get(splash, "menuItems"));
        // UP from 2 lands on 5 and DOWN from 5 lands on 2, so selection wraps inside indexes 2 to
        // 5, one copy of the four names.
        key(UP);
        assertEquals(5, get(splash, "selected"));
        key(DOWN);
        assertEquals(2, get(splash, "selected"));
        key(DOWN);
        assertEquals(3, get(splash, "selected"));
        key(SOFT_RIGHT);
        assertFalse((Boolean) get(splash, "overlayVisible"));
        assertSame(splash, current());
    }

    @Test
    public void homeInfoPageWrapsScrollsAndGoesBack() throws Exception {
        SplashScreen splash = home();
        // FIRE opens the popup on "Runway" at 2, DOWN moves to "About" at 3, FIRE opens that page.
        key(FIRE, DOWN, FIRE);
        TextScreen page = (TextScreen) current();
        assertEquals("About", get(page, "title"));
        assertEquals("Back", get(page, "footer"));
        String[] lines = (String[]) get(page, "lines");
        assertEquals("Harbour Tales is a small e-book", lines[0]);
        assertTrue(Arrays.asList(lines).contains("Have a good read."));
        assertTrue(lines.length > 12);
        // Pressing DOWN once per line overshoots; scroll stops at lines.length - 12, which shows
        // that 12 lines fit on the page.
        for (int i = 0; i < lines.length; i++) {
            key(DOWN);
        }
        assertEquals(lines.length - 12, get(page, "scroll"));
        key(UP);
        assertEquals(lines.length - 13, get(page, "scroll"));
        key(56);
        assertSame(splash, current());
    }

    @Test
    public void quitDestroysTheMIDlet() throws Exception {
        home();
        // UP moves from "Runway" at 2 to "Exit" at 5, which FIRE then runs.
        key(FIRE, UP, FIRE);
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    @Test
    public void runwayMenuMovesItsBarAndGoesHome() throws Exception {
        SplashScreen splash = home();
        // The second FIRE runs "Runway", the item the popup opens on.
        key(FIRE, FIRE);
        RunwayScreen runway = (RunwayScreen) current();
        assertSame(runway, midlet.runwayScreen);
        assertEquals(5, ((String[]) get(runway, "menuItems")).length);
        assertArrayEquals(new String[] {"Select", "Back"}, (String[]) get(runway, "sideLabels"));
        assertEquals(WHITE, pixel(paint(runway), 10, 40));
        // Six presses on five items leave selected at 4, so this menu stops at its ends and does
        // not wrap.
        for (int i = 0; i < 6; i++) {
            key(DOWN);
        }
        assertEquals(4, get(runway, "selected"));
        key(UP);
        // item 3 and on sit lower, from y 119
        Image shot = paint(runway);
        assertEquals(WHITE, pixel(shot, 10, 125));
        assertEquals(GREY, pixel(shot, 10, 40));
        key(SOFT_RIGHT);
        assertSame(splash, current());
        // Going home drops the MIDlet's reference to the runway screen.
        assertNull(midlet.runwayScreen);
    }

    @Test
    public void runwayInfoPageReturnsToTheRunway() throws Exception {
        home();
        key(FIRE, FIRE);
        RunwayScreen runway = (RunwayScreen) current();
        // Item 3 of the runway menu opens the Credits page.
        key(DOWN, DOWN, DOWN, FIRE);
        TextScreen page = (TextScreen) current();
        assertEquals("Credits", get(page, "title"));
        assertArrayEquals(new String[] {"Story and texts: the eBook team.", "Thanks for reading."},
                (String[]) get(page, "lines"));
        key(SOFT_LEFT);
        assertSame(runway, current());
    }

    @Test
    public void bookContentsSelectsByKeysAndDigits() throws Exception {
        home();
        // Item 2 of the runway menu opens the book's contents.
        key(FIRE, FIRE, DOWN, DOWN, FIRE);
        ReaderCanvas contents = (ReaderCanvas) current();
        assertEquals("Contents", get(contents, "title"));
        assertArrayEquals(new String[] {"Open", "Back"}, (String[]) get(contents, "leftrightsoftkey"));
        assertArrayEquals(new String[] {"Foreword", "The harbour at dawn", "The storm at night"},
                (String[]) get(contents, "menu"));
        key(DOWN);
        assertEquals(1, get(contents, "menuChoiceIndex"));
        key(55); // there is no entry 7
        assertEquals(1, get(contents, "menuChoiceIndex"));
        // A digit picks the entry of that number directly: 2 selects index 2, and 0 below selects
        // the Foreword.
        key(50);
        assertEquals(2, get(contents, "menuChoiceIndex"));
        key(48, FIRE);
        TextScreen foreword = (TextScreen) current();
        assertEquals("Foreword", get(foreword, "title"));
        assertEquals("This little story was written for", ((String[]) get(foreword, "lines"))[0]);
        key(FIRE);
        assertSame(contents, current());
        key(SOFT_RIGHT);
        assertTrue(current() instanceof RunwayScreen);
    }

    @Test
    public void chapterPagesForwardAndBack() throws Exception {
        home();
        key(FIRE, FIRE, DOWN, DOWN, FIRE);
        ReaderCanvas contents = (ReaderCanvas) current();
        // Digit 1 selects "The harbour at dawn", which opens as Chapter 1.
        key(49, FIRE);
        BookScreen book = (BookScreen) current();
        assertEquals("Chapter 1", get(book, "title"));
        assertEquals(2, get(book, "pgCount"));
        assertEquals(1, get(book, "headingLines"));
        String[] lines = (String[]) get(book, "lines");
        assertEquals("The harbour at dawn", lines[0]);
        assertEquals("", lines[1]);
        assertEquals("The fishing boats came home", lines[2]);
        // As on the info pages, DOWN stops at lines.length - 12.
        for (int i = 0; i < lines.length; i++) {
            key(DOWN);
        }
        assertEquals(lines.length - 12, get(book, "scroll"));
        // FIRE turns to the next page and resets scroll to 0; SOFT_RIGHT steps back a page.
        key(FIRE);
        assertEquals(2, get(book, "pgNo"));
        assertEquals(0, get(book, "scroll"));
        assertEquals("In the tea house the fishermen", ((String[]) get(book, "lines"))[0]);
        key(SOFT_RIGHT);
        assertEquals(1, get(book, "pgNo"));
        assertEquals("The harbour at dawn", ((String[]) get(book, "lines"))[0]);
        key(SOFT_LEFT, 56);
        assertSame(contents, current());

        // The same BookScreen is reused for chapter 2. With one page, SOFT_RIGHT on page 1 leaves
        // for the contents instead.
        key(50, FIRE);
        assertEquals("Chapter 2", get(book, "title"));
        assertEquals(1, get(book, "pgCount"));
        key(SOFT_RIGHT);
        assertSame(contents, current());
    }

    @Test
    public void quizGuessesSolvesAndRestartsTheSet() throws Exception {
        BonusCanvas quiz = openQuiz();
        // Waiting for the first tick aligns the test with the quiz clock.
        await(() -> (Integer) get(quiz, "secondsLeft") == 89);
        boolean scrolled = false;
        // The set holds three questions; questionsAnswered counts from 1 for the one on show.
        for (int n = 1; n <= 3; n++) {
            assertEquals(n, get(quiz, "questionsAnswered"));
            int index = (Integer) get(quiz, "currentIndex");
            String answer = ((String[]) get(quiz, "answers"))[index];
            String[] lines = (String[]) get(quiz, "questionLines");
            assertEquals(((String[]) get(quiz, "questions"))[index], String.join(" ", lines));
            // The answer grid takes lineCount of the 7 text rows, and the question lines beyond
            // the rest are hidden. For example, 6 lines and a lineCount of 2 leave 5 rows, so 1
            // line is hidden.
            int hidden = lines.length - (7 - (Integer) get(quiz, "lineCount"));
            if (hidden > 0) {
                // One press past the hidden count checks that scrollOffset stops at hidden.
                for (int i = 0; i <= hidden; i++) {
                    key(DOWN);
                }
                assertEquals(hidden, get(quiz, "scrollOffset"));
                key(UP);
                assertEquals(hidden - 1, get(quiz, "scrollOffset"));
                scrolled = true;
            }
            if (n == 1) {
                char first = answer.charAt(0);
                tap(quiz, first);
                assertTrue(get(quiz, "typed").toString().indexOf(first) >= 0);
                assertTrue(isBlank(quiz, first));
                // Blanking out the first letter gives the answer's next distinct letter. For
                // "SEVEN", S is removed, leaving "EVEN" after trim, so other is 'E'.
                char other = answer.replace(first, ' ').trim().charAt(0);
                // Walks the grid cursor right until it rests on that letter, with a cap of 30
                // presses.
                for (int i = 0; i < 30 && !isCursorOn(quiz, other); i++) {
                    key(RIGHT);
                }
                // LEFT then RIGHT must bring the cursor back to the same letter before FIRE
                // guesses it.
                key(LEFT, RIGHT);
                assertTrue(isCursorOn(quiz, other));
                key(FIRE);
                assertTrue(get(quiz, "typed").toString().indexOf(other) >= 0);
                tapWrong(quiz, answer, 2);
                assertEquals(2, get(quiz, "mistakes"));
                assertNotNull(get(quiz, "wrongImage"));
            }
            solve(quiz, answer);
            // The first question takes 2 wrong guesses, the second none, and the third closes the
            // set.
            String[] win = {"Solved with 2 mistakes.", "Solved without a mistake!", "All questions are solved!"};
            assertEquals(win[n - 1], get(quiz, "message"));
            // A solved question's slot is set to null.
            assertNull(((String[]) get(quiz, "questions"))[index]);
            key(FIRE);
        }
        assertTrue(scrolled);
        // The FIRE after the third win starts a new set: the count is back to 1 and every question
        // is restored.
        assertEquals(1, get(quiz, "questionsAnswered"));
        assertFalse(Arrays.asList((String[]) get(quiz, "questions")).contains(null));
        assertFalse((Boolean) get(quiz, "resultShown"));
    }

    @Test
    public void quizPausesLosesTimesOutAndLeaves() throws Exception {
        BonusCanvas quiz = openQuiz();
        // Waits for a second tick, so the pause below does not fall before one.
        await(() -> (Integer) get(quiz, "secondsLeft") == 88);
        String answer = ((String[]) get(quiz, "answers"))[(Integer) get(quiz, "currentIndex")];
        tapWrong(quiz, answer, 5);
        key(STAR);
        assertTrue((Boolean) get(quiz, "paused"));
        // After STAR the clock still changes once, so the held value is read only after that tick
        // has run.
        Thread.sleep(1100); // a tick already under way still ends
        int held = (Integer) get(quiz, "secondsLeft");
        Thread.sleep(2100);
        assertEquals(held, get(quiz, "secondsLeft"));
        key(FIRE);
        assertFalse((Boolean) get(quiz, "paused"));
        await(() -> (Integer) get(quiz, "secondsLeft") == held - 1);

        // the sixth wrong guess, and fire at once, both before the clock's next tick
        Thread clock = (Thread) get(quiz, "countdownThread");
        // The sixth wrong guess, after the five above, loses the game.
        tapWrong(quiz, answer, 1);
        assertEquals("Six wrong letters. The game is lost.", get(quiz, "message"));
        await(() -> !(Boolean) get(quiz, "keyLocked"));
        // Keys are ignored while keyLocked is set, so FIRE waits for it to clear. The restart
        // resets mistakes and keeps the same question number.
        key(FIRE);
        Thread.sleep(1100);
        assertFalse(clock.isAlive());
        assertEquals(0, get(quiz, "mistakes"));
        assertEquals(1, get(quiz, "questionsAnswered"));

        // The clock runs down with no input, so the wait allows up to 95 s.
        await(95, () -> "The time is up.".equals(get(quiz, "message")));
        assertTrue((Boolean) get(quiz, "reloadPending"));
        Thread.sleep(1100); // the curtain closes
        key(FIRE);
        assertFalse((Boolean) get(quiz, "resultShown"));
        assertEquals(1, get(quiz, "questionsAnswered"));

        // The first SOFT_RIGHT locks keys again; the second, once they unlock, reaches the runway.
        key(SOFT_RIGHT);
        await(() -> !(Boolean) get(quiz, "keyLocked"));
        key(SOFT_RIGHT);
        assertSame(midlet.runwayScreen, current());
    }

    private BonusCanvas openQuiz() throws Exception {
        home();
        // Item 4 of the runway menu opens the quiz.
        key(FIRE, FIRE, DOWN, DOWN, DOWN, DOWN, FIRE);
        return (BonusCanvas) current();
    }

    /** Picks the letter by multi-tap on its digit key and guesses it. */
    private void tap(BonusCanvas quiz, char letter) throws Exception {
        for (int k = 0; k < PHONE_KEYS.length; k++) {
            // taps is the letter's place on its key plus one, or 0 when no key has it. A space
            // gets 0 on every key, so tap makes no press for it. For 'F', k is 1 and taps is 3, so
            // digit 3 is pressed three times.
            int taps = PHONE_KEYS[k].indexOf(letter) + 1;
            if (taps > 0) {
                int code = 50 + k;
                // a press of the same key within a second would take its next letter
                await(() -> (Integer) get(quiz, "lastKey") != code);
                for (int i = 0; i < taps; i++) {
                    key(code);
                }
                assertTrue(isCursorOn(quiz, letter));
                key(FIRE);
                return;
            }
        }
    }

    private void tapWrong(BonusCanvas quiz, String answer, int count) throws Exception {
        // letters on different keys first, so that no tap waits for the multi-tap second to end
        for (char c : "BDGJMQWCFKOXZ".toCharArray()) {
            // Skips letters in the answer and letters already guessed, whose grid cell has been
            // blanked.
            if (count > 0 && answer.indexOf(c) < 0 && !isBlank(quiz, c)) {
                tap(quiz, c);
                count--;
            }
        }
    }

    private void solve(BonusCanvas quiz, String answer) throws Exception {
        for (char c : answer.toCharArray()) {
            // Letters already typed, including repeats within the answer, are not tapped again.
            if (get(quiz, "typed").toString().indexOf(c) < 0) {
                tap(quiz, c);
            }
        }
        // The win shows first and a slide then runs on its own thread; the test waits until that
        // thread is cleared.
        await(() -> (Boolean) get(quiz, "resultShown"));
        Thread.sleep(200);
        await(() -> get(quiz, "slideThread") == null);
    }

    private static boolean isCursorOn(BonusCanvas quiz, char letter) throws Exception {
        char[][] rows = (char[][]) get(quiz, "keyRows");
        return rows[(Integer) get(quiz, "cursorRow")][(Integer) get(quiz, "cursorCol")] == letter;
    }

    private static boolean isBlank(BonusCanvas quiz, char letter) throws Exception {
        // The grid holds the alphabet in rows of 9 in order, so 'K', at 10, sits at row 1, column
        // 1.
        int n = letter - 'A';
        char[][] rows = (char[][]) get(quiz, "keyRows");
        return rows[n / 9][n % 9] == ' ';
    }
}
