/*
 * Pages through one chapter of tagged text on a full-screen canvas, showing twelve wrapped lines
 * at a time. open() must run before the screen is shown: it counts the chapter's page tags, wraps
 * page 1 behind the subtitle and records how many of the resulting lines belong to the heading.
 * keyPressed then moves the scroll offset or swaps the page, rewrapping its text through the
 * MIDlet's wrapText and config reader, and paint draws from the shared lines, scroll and page
 * fields. The fresh flag chooses between a full redraw with header and footer and a redraw of the
 * text area only, and keyBusy drops key presses while a page change waits for its repaint.
 */
package eBook;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Paged chapter reader. Pages are the tags pg1..pgN inside chapter, and page 1 is prefixed with the
 * subtitle as a highlighted heading.
 */
public class BookScreen extends FullCanvas{

    // --- Members ---
    private EBookMIDlet midlet;
    private final Display display;
    private String title;
    private String subtitle;
    private String chapter;
    private String footer;
    private String rightLabel;
    private String[] lines;

    //navigation
    private int pgCount;
    private int pgNo;
    /**
     * Index of the first visible line; it stays between 0 and lines.length - 12, and stays 0 when
     * there are twelve lines or fewer.
     */
    private int scroll=0;
    private int headingLines;
    /**
     * One past the last line drawn, recomputed on every paint.
     */
    private int endLine;
    /**
     * False makes the next paint clear the whole screen and redraw header and footer; paint then
     * sets it true, so scrolling repaints only the text area.
     */
    private boolean fresh;
    /**
     * Set on entry to keyPressed; cleared by paint, by the scroll branches, or by showNotify after
     * this screen has been left.
     */
    private boolean keyBusy;

    public BookScreen(EBookMIDlet midlet){
        this.midlet = midlet;
        this.display = Display.getDisplay(this.midlet);
    }


    public void paint(Graphics g){
        g.setColor(this.midlet.colors[0]);
        // Full redraw: background, bold title in the header color, a white rule at y 23, and a
        // bottom row with the footer (hidden on the last page), the right label and a centered
        // counter such as "2/5".
        if (this.fresh == false) {
            g.fillRect(0,0,this.getWidth(), this.getHeight());
            g.setColor(this.midlet.colors[3]);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.drawString(this.title,3, 8, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xFFFFFF);
            g.drawLine(3, 23,this.getWidth()-3, 23);
            g.setColor(this.midlet.colors[1]);
            if(this.pgNo<this.pgCount){
                g.drawString(this.footer,0, this.getHeight(),Graphics.BOTTOM | Graphics.LEFT);
            }
            g.drawString(this.rightLabel, this.getWidth(), this.getHeight(),Graphics.BOTTOM | Graphics.RIGHT);
            g.drawString(Integer.toString(this.pgNo)+"/"+Integer.toString(this.pgCount), this.getWidth()/2, this.getHeight(),Graphics.BOTTOM | Graphics.HCENTER);
            this.fresh = true;
        }else {
            // Partial redraw clears only the text band of twelve 14-pixel lines from y 28, using
            // the background color set above.
            g.fillRect(3, 28,this.getWidth()-3, 167);
        }
        // The arrows mark lines above or below the window; with 20 lines the down arrow shows
        // until scroll reaches 8.
        if (this.scroll>0) {
            g.drawImage(this.midlet.images[0], this.getWidth(), 28, Graphics.TOP | Graphics.RIGHT);
        }
        if (this.scroll < (this.lines.length - 12)) {
            g.drawImage(this.midlet.images[1], this.getWidth(), this.getHeight()-14, Graphics.BOTTOM | Graphics.RIGHT);
        }
        if (this.lines.length <12) {
            this.endLine = this.lines.length;
        } else {
            this.endLine = this.scroll + 12;
        }
        g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
        if(this.pgNo>1){
            g.setColor(this.midlet.colors[1]);
            for(int l=this.scroll;l<this.endLine;l++){
                // Line l is drawn at 28 + (l - scroll) × 14, so the first visible line always
                // lands at y 28.
                g.drawString(this.lines[l], 3, 28+(l*14)-(this.scroll*14), Graphics.TOP | Graphics.LEFT);
            }
        }else{
            for(int l=this.scroll;l<this.endLine;l++){
                // headingLines is how many lines the subtitle wraps to, and those lines come first on
                // page 1.
                if(l<this.headingLines && this.pgNo==1){
                    g.setColor(0xFF6600);
                }else{
                    g.setColor(this.midlet.colors[1]);
                }
                g.drawString(this.lines[l], 3, 28+(l*14)-(this.scroll*14), Graphics.TOP | Graphics.LEFT);
            }
        }
        // Clearing keyBusy here means a page change accepts keys again only after its new page has
        // been painted.
        this.keyBusy = false;
    }

    public void keyPressed(int key) {
        if(this.keyBusy == false){
            this.keyBusy = true;
            if (key == -6 ||
                key == -5 ||
                key == KEY_NUM8 // fire
               ) {
                // Fire on the last page returns to the contents screen; otherwise it loads the next
                // page, which never carries the heading.
                if(this.pgNo>=this.pgCount){
                    // The text fields are dropped before returning, and keyBusy stays set until
                    // showNotify runs on the next show.
                    this.display.setCurrent(this.midlet.contentsScreen);
                    this.title = null;
                    this.footer = null;
                    this.rightLabel = null;
                    this.lines = null;
                    System.gc();
                    return;
                }
                // The page text is read from the tag named after the number, e.g. "pg3" for page
                // 3, and wrapped 12 pixels narrower than the screen.
                this.pgNo = this.pgNo+1;
                this.lines = null;
                this.lines = this.midlet.wrapText(this.midlet.config.getTagTextFrom(this.chapter,"pg"+Integer.toString(this.pgNo)),"\r",this.getWidth()-12,Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
                // Resetting scroll and fresh makes the next paint start at the top of the new page
                // with a full redraw.
                this.scroll = 0;
                this.fresh = false;
                this.repaint();
            } else if (key == -7) {
                // Back on page 1 returns to the contents screen.
                if(this.pgNo<=1){
                    this.display.setCurrent(this.midlet.contentsScreen);
                    this.footer = null;
                    this.rightLabel = null;
                    this.lines = null;
                    System.gc();
                    return;
                }
                // Stepping back rebuilds lines from scratch, so the earlier page opens at its top,
                // not where it was left.
                this.pgNo = this.pgNo - 1;
                this.lines = null;
                //the first page is prefixed with the chapter heading.
                if(this.pgNo>1){
                    this.lines = this.midlet.wrapText(this.midlet.config.getTagTextFrom(this.chapter,"pg"+Integer.toString(this.pgNo)),"\r",this.getWidth()-12,Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
                }else{
                    this.lines = this.midlet.wrapText(this.subtitle+"\r\r"+this.midlet.config.getTagTextFrom(this.chapter,"pg"+Integer.toString(this.pgNo)),"\r",this.getWidth()-12,Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
                }
                this.scroll = 0;
                this.fresh = false;
                this.repaint();
            } else if (key == -2) { //down
                // Down moves one line only while lines remain below the window; keyBusy is cleared
                // directly because no paint follows when nothing changes.
                if(this.scroll < (this.lines.length - 12)){
                    this.scroll = this.scroll + 1;
                    this.repaint();
                }
                this.keyBusy = false;
            } else if (key == -1) { //up
                if(this.scroll > 0){
                    this.scroll = this.scroll - 1;
                    this.repaint();
                }
                this.keyBusy = false;
            }else{
                this.keyBusy = false;
            }
        }
    }

    /**
     * Resets to page 1 of the given chapter; pgCount comes from counting "<pg" in the chapter
     * text. Scroll is left as it was.
     */
    public void open(String title, String subtitle, String xml, String footer, String rightLabel) {
        this.title = title;
        this.subtitle = subtitle;
        // Heading lines are counted in the plain font that page 1 wraps and draws them in.
        this.headingLines = this.midlet.wrapText(subtitle,"\r",this.getWidth()-12,Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL)).length;
        this.chapter = xml;
        this.footer = footer;
        this.rightLabel = rightLabel;
        this.pgCount = this.midlet.config.countTag(xml,"<pg");
        this.pgNo = 1;

        this.lines = this.midlet.wrapText(this.subtitle+"\r\r"+this.midlet.config.getTagTextFrom(this.chapter,"pg"+Integer.toString(this.pgNo)),"\r",this.getWidth()-12,Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
    }


    /**
     * Runs each time the canvas becomes visible, so a return from another screen always gets a
     * full redraw and accepts keys again.
     */
    protected void showNotify() {
        this.fresh = false;
        this.keyBusy = false;
    }
}
