/*
 * Displays a titled, scrollable block of wrapped text twelve lines at a time for whichever screen
 * calls show() before making it current. show wraps the body with "^" as the line-break token and
 * stores a mode that picks the screen to return to. paint does a full redraw once after each
 * showNotify and afterwards clears only the text area while scrolling. keyPressed moves the scroll
 * offset or leaves.
 */
package eBook;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextScreen extends FullCanvas {
    // --- Members ---
    private EBookMIDlet midlet;
    private final Display display;
    private String title;
    private String footer;
    private String[] lines;

    //navigation
    private int scroll=0;
    /**
     * 0 returns to the splash screen, 1 to the runway screen, any other value to the contents
     * screen.
     */
    private int mode;
    private int endLine;
    private boolean fresh;
    private boolean keyBusy;

    public TextScreen(EBookMIDlet midlet){
        this.midlet = midlet;
        this.display = Display.getDisplay(this.midlet);
    }


    public void paint(Graphics g){
        g.setColor(this.midlet.colors[0]);
        if (this.fresh == false) {
            g.fillRect(0,0,this.getWidth(), this.getHeight());
            g.setColor(this.midlet.colors[3]);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.drawString(this.title,3, 8, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xFFFFFF);
            g.drawLine(3, 23,this.getWidth()-3, 23);
            g.setColor(this.midlet.colors[1]);
            g.drawString(this.footer, this.getWidth(), this.getHeight(),Graphics.BOTTOM | Graphics.RIGHT);
            this.fresh = true;
        }else {
            // Only the text band is cleared: twelve 14-pixel lines from y 28, in the background
            // color set above.
            g.fillRect(3, 28,this.getWidth()-3, 168);
        }
        if (this.scroll>0) {
            g.drawImage(this.midlet.images[0], this.getWidth(), 28, Graphics.TOP | Graphics.RIGHT);
        }
        // The down arrow shows while lines remain below the window; with 15 lines it shows until
        // scroll reaches 3.
        if (this.scroll < (this.lines.length - 12)) {
            g.drawImage(this.midlet.images[1], this.getWidth(), this.getHeight()-14, Graphics.BOTTOM | Graphics.RIGHT);
        }
        if (this.lines.length <12) {
            this.endLine = this.lines.length;
        } else {
            this.endLine = this.scroll + 12;
        }
        g.setColor(this.midlet.colors[1]);
        g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
        // Line l is drawn at 28 + (l - scroll) × 14, so the first visible line is always at y 28.
        for(int l=this.scroll;l<this.endLine;l++){
            g.drawString(this.lines[l], 3, 28+(l*14)-(this.scroll*14), Graphics.TOP | Graphics.LEFT);
        }
    }

    public void keyPressed(int key) {
        if(this.keyBusy == false){
            this.keyBusy = true;
            if (key == -6 ||
                key == -5 ||
                key == -7 ||
                key == KEY_NUM8 // fire
               ) {
                // Fire, either soft key, or 8 leave the page: mode 0 goes to the splash, 1 to the
                // runway, anything else to the contents screen.
                this.scroll = 0;
                // Scroll is reset so the next text starts at its first line; title, footer and
                // lines are dropped after the switch, and keyBusy stays set until showNotify.
                if(this.mode==0){
                    this.display.setCurrent(this.midlet.splashScreen);
                } else if(this.mode==1){
                    this.display.setCurrent(this.midlet.runwayScreen);
                }else {
                    this.display.setCurrent(this.midlet.contentsScreen);
                }
                this.title = null;
                this.footer = null;
                this.lines = null;
                System.gc();
                return;
            }
            // Scrolling stays within 0 to lines.length - 12; keyBusy is cleared below because
            // paint does not clear it on this screen.
            if (key == -2) {
                if(this.scroll < (this.lines.length - 12)){
                    this.scroll = this.scroll + 1;
                    this.repaint();
                }
            } else if (key == -1) {
                if(this.scroll > 0){
                    this.scroll = this.scroll - 1;
                    this.repaint();
                }
            }
            this.keyBusy = false;
        }
    }

    /**
     * Must be called before the screen is shown; it does not reset fresh, which showNotify does
     * when the display switches to this screen.
     */
    public void show(String title, String body, String footer, int mode) {
        this.title = title;
        this.footer = footer;
        this.mode = mode;
        this.lines = this.midlet.wrapText(body,"^",this.getWidth()-12,Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
    }

    protected void showNotify() {
        this.fresh = false;
        this.keyBusy = false;
    }
}
