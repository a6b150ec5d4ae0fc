/*
 * Shows a menu read from configuration tags, scrolls it with the arrow and digit keys, and opens a
 * book or text screen for the chosen entry. showNotify loads every string from parent.config each
 * time the canvas is shown, and hideNotify releases them again. paint draws the full header once
 * per showing and after that clears only the list area. keyPressed changes menuChoiceIndex and
 * repaints, or switches the display to another screen; the keyBusy flag gates key events between
 * these steps.
 */
package eBook;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ReaderCanvas extends FullCanvas  {

    private EBookMIDlet parent;

    private final Display display;

    private String mainContent;
    private String bookContent;
    private String title;
    private String bookTitle;
    private String[] leftrightsoftkey;

    /**
     * Index of the selected entry, which is also the first entry drawn, so entries above it scroll
     * off the top.
     */
    private int menuChoiceIndex = 0;
    private String[] menu;
    /**
     * Counts wrapped lines for every entry from the selection onward, including lines beyond the
     * 12 visible rows; paint uses it to decide whether to show the down arrow.
     */
    private int linesDisplayed;

    // keyPressed is susceptible to multiple events:
    // Flag to prevent spurious multiple key presses
    private boolean keyBusy;

    public ReaderCanvas(EBookMIDlet parent) {
        this.parent = parent;
        this.display = Display.getDisplay( parent );
    }

    /**
     * The colour set here applies to both the full-screen fill and the list-area fill.
     */
    public void paint(Graphics g) {
        
        //draw background
        g.setColor(parent.colors[0]);

        //draw top div
        if (headerDrawn == false){
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(parent.colors[3]);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.drawString(title, 3, 8, Graphics.TOP|Graphics.LEFT);
            //draw bottomsoftkeys
            g.setColor(parent.colors[1]);
            g.drawString(leftrightsoftkey[0], 0, getHeight(), Graphics.BOTTOM|Graphics.LEFT);
            g.drawString(leftrightsoftkey[1], getWidth(), getHeight(), Graphics.BOTTOM|Graphics.RIGHT);
            //draw top separator
            g.setColor(0xffffff);
            g.drawLine(3, 23, getWidth()-3, 23);
            headerDrawn = true;
        } else {
            // Only the list area is cleared, so the title, softkeys and separator from the first
            // paint stay on screen.
            g.fillRect(3, 28, getWidth()-3, 168);
        }

        linesDisplayed = 0;

        // Rows are 14 pixels high from y=28, and 12 rows reach y=182. For example, an entry that
        // wraps to 3 lines starting at row 10 draws rows 10 and 11 and leaves the count at 13.
        for (int i = menuChoiceIndex; i < menu.length; i++) {
            String[] text = parent.wrapText(menu[i], "\r", getWidth()- 25, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            if (i == menuChoiceIndex) {
                g.setColor(0xff6600);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL)); 
            } else {
                g.setColor(parent.colors[1]);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            }
            if (linesDisplayed < 12) {
                // Entry 0 gets no number, matching the select branch that opens it as plain text
                // rather than as a book part.
                if (i > 0) {
                    g.drawString(Integer.toString(i), 3, 28 + linesDisplayed*14, Graphics.TOP|Graphics.LEFT);
                }
                for (int j = 0; j < text.length; j++){
                    if (linesDisplayed < 12) {
                        g.drawString(text[j], 13, 28 + linesDisplayed*14, Graphics.TOP|Graphics.LEFT);
                    }
                    linesDisplayed++;     
                }
            } else {
                linesDisplayed += text.length;
            }
        }    
        // Up arrow when entries are hidden above; down arrow when the wrapped lines exceed the
        // visible rows.
        if (menuChoiceIndex > 0) {
            g.drawImage(parent.images[0], getWidth(), 28, Graphics.TOP|Graphics.RIGHT);
        }
        if (linesDisplayed > 12) {
            g.drawImage(parent.images[1], getWidth(), getHeight()-14, Graphics.BOTTOM|Graphics.RIGHT);
        }
    }

    public void keyPressed(int keyCode) {
        if (keyBusy) {
            return;
        }
        keyBusy = true;
        // Key codes: -7 right softkey, -2 down, -1 up, -5 select, -6 left softkey.
        if (keyCode == -7) {
            // right softkey
            menuChoiceIndex = 0;
            // Both screen-switching paths return with keyBusy still true, so keys stay blocked
            // until showNotify clears the flag.
            display.setCurrent(parent.runwayScreen);
            return;
        } else if (keyCode == -2) {
            if (menuChoiceIndex < (menu.length - 1)) {
                menuChoiceIndex++;
                repaint();
            }
        } else if (keyCode == -1) {
            if (menuChoiceIndex > 0) {
                menuChoiceIndex--;
                repaint();
            }
        } else if (keyCode == -5 || keyCode == KEY_NUM8 ||  keyCode == -6) {
            //open
            if (menuChoiceIndex > 0) {
                //inhoudsopgave of tekst
                if (parent.bookScreen == null) parent.bookScreen = new BookScreen(parent);
                // For index 3 the title is bookTitle plus " 3", and the content is the tag named
                // "3" inside bookContent.
                parent.bookScreen.open(new StringBuffer(bookTitle).append(" ").append(menuChoiceIndex).toString(),
                                        menu[menuChoiceIndex],
                                        parent.config.getTagTextFrom(bookContent, Integer.toString(menuChoiceIndex)),
                                        parent.config.getTagTextFrom(bookContent, "left"),
                                        parent.config.getTagTextFrom(bookContent, "right"));
                display.setCurrent(parent.bookScreen);
            } else {
                // leestekst
                if (parent.textScreen == null) parent.textScreen = new TextScreen(parent);
                parent.textScreen.show(menu[menuChoiceIndex],
                                     parent.config.getTagTextFrom(bookContent, menu[menuChoiceIndex]),
                                     parent.config.getTagTextFrom(bookContent, "right"),2);
                display.setCurrent(parent.textScreen);
            }
            return;
        } else if (keyCode >= KEY_NUM0 && keyCode < KEY_NUM8 && keyCode - KEY_NUM0 < menu.length) {
            menuChoiceIndex = keyCode-KEY_NUM0;
            repaint();
        }  
        keyBusy = false;
    }

    /**
     * Reset in showNotify so the first paint after each showing redraws the whole screen.
     */
    private boolean headerDrawn = false;
    
    protected void showNotify() {
        mainContent = parent.config.getTagText("maincontent");
        bookContent = parent.config.getTagTextFrom(mainContent, "content");
        // The menu is the trimmed "menu" tag split on carriage returns, one entry per line.
        menu = parent.splitLines(parent.config.getTagTextFrom(mainContent, "menu").trim(), "\r");
        title = parent.config.getTagTextFrom(mainContent, "title");
        bookTitle = parent.config.getTagTextFrom(bookContent, "title");
        leftrightsoftkey = new String[2];
        leftrightsoftkey[0] = parent.config.getTagTextFrom(mainContent, "left");
        leftrightsoftkey[1] = parent.config.getTagTextFrom(mainContent, "right");

        keyBusy = false;
        headerDrawn = false;
    }

    protected void hideNotify() {
        mainContent = null;
        bookContent = null;
        menu = null;
        title = null;
        bookTitle = null;
        leftrightsoftkey[0] = null;
        leftrightsoftkey[1] = null;
        leftrightsoftkey = null;
        System.gc();
        // Blocks key events while hidden; showNotify clears the flag again.
        keyBusy = true;
    }
}
