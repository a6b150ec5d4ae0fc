/*
 * Shows a timed splash and then a home image with a pop-up menu, the point from which the other
 * screens are reached. The constructor builds a padded copy of the configured menu and starts a
 * thread that waits three seconds, then marks the splash done, unlocks keys and repaints. paint
 * and keyPressed share selected, overlayVisible and backgroundShown: the first key opens the
 * overlay, up and down cycle the selection, and back hides it. Fire opens the runway screen or a
 * text page, or quits.
 */
package eBook;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends FullCanvas implements Runnable{
    // --- Members ---
    private EBookMIDlet midlet;
    private final Display display;
    private Image backgroundImage;
    private Image overlayImage;
    private boolean splashDone;
    private boolean backgroundShown;
    private boolean overlayVisible;
    /**
     * Starts true, so keys pressed before the timer finishes are ignored.
     */
    private boolean keyBusy = true;
    /**
     * Indexes menuItems, which has two padding entries at each end, so 2 is the first real item.
     */
    private int selected = 2;
    private Thread timer;
    private String[] menuItems;

    //config
    public String popupSection;

    //-- Create first screen and menu from this screen.
    public SplashScreen(EBookMIDlet midlet){
        this.midlet = midlet;
        this.display = Display.getDisplay(this.midlet);

        popupSection = this.midlet.config.getTagText("popup");

        // screen images
        this.backgroundImage = this.midlet.loadImage("/hp1.png");
        this.overlayImage = this.midlet.loadImage("/hp2.png");

        //+content
        this.popupSection = this.midlet.config.getTagText("popup");
        String[] aryMenu = this.midlet.splitLines(this.midlet.config.getTagTextFrom(this.popupSection,"menu").trim(),"\r");
        // homeLabel is the third configured menu item.
        this.midlet.homeLabel = aryMenu[2];
        // The menu is padded with two wrapped entries on each side so the five-line window
        // selected - 2 to selected + 2 never leaves the array. Example: items A, B, C, D become C,
        // D, A, B, C, D, A, B; selected runs from 2 (A) to 5 (D), and at 2 the window shows C, D,
        // A, B, C.
        menuItems = new String[aryMenu.length+4];
        System.arraycopy(aryMenu,0,menuItems,2,aryMenu.length);
        menuItems[1] = aryMenu[aryMenu.length -1];
        menuItems[0] = aryMenu[aryMenu.length -2];
        menuItems[menuItems.length -2] = aryMenu[0];
        menuItems[menuItems.length -1] = aryMenu[1];
        aryMenu=null;

        //delay
        timer = new Thread(this);
        // The thread runs run() once; until it finishes, paint keeps showing the splash.
        timer.start();
    }

    public void paint(Graphics g) {
        // draw the splash until the timer has run
        if (!splashDone) {
            // The splash image is loaded on each splash paint and dropped right after, so it is
            // not held once the splash ends.
            Image splash = this.midlet.loadImage("/hp3.png");
            g.setColor(this.midlet.colors[0]);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.drawImage(splash, this.getWidth() / 2,
                this.getHeight() / 2 - 15,
                Graphics.HCENTER | Graphics.VCENTER);
            g.setColor(this.midlet.colors[1]);
            g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
            // The logo text sits where the image's bottom edge would be if centered; since the
            // image is drawn 15 pixels higher, this leaves a 15-pixel gap.
            g.drawString(this.midlet.config.getTagText("logo"), this.getWidth()/2, (this.getHeight() - splash.getHeight()) / 2 + splash.getHeight(),Graphics.TOP | Graphics.HCENTER);
            splash = null;
            System.gc();
            // Returning before keyBusy is cleared keeps keys blocked until run() unlocks them.
            return;
        }
        // draw the background only once per show
        if (!backgroundShown) {
            g.drawImage(this.backgroundImage, this.getWidth() / 2,
                this.getHeight() / 2,
                Graphics.HCENTER | Graphics.VCENTER);
            backgroundShown=true;
        }
        if (this.overlayVisible) {
            g.drawImage(this.overlayImage, this.getWidth() / 2,
                this.getHeight() / 2,
                Graphics.HCENTER | Graphics.VCENTER);
            // Menu lines start 7 pixels inside the overlay's top edge and are 14 pixels apart; the
            // selected item takes the middle slot and is drawn last in 0xFF6600.
            int y1 = ((this.getHeight() - this.overlayImage.getHeight()) / 2) + 7;
            g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL));
            g.drawString(this.menuItems[this.selected -2], this.getWidth() / 2,y1,Graphics.TOP | Graphics.HCENTER);
            g.drawString(this.menuItems[this.selected -1], this.getWidth() / 2,y1+14,Graphics.TOP | Graphics.HCENTER);
            g.drawString(this.menuItems[this.selected +1], this.getWidth() / 2,y1+42,Graphics.TOP | Graphics.HCENTER);
            g.drawString(this.menuItems[this.selected +2], this.getWidth() / 2,y1+56,Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xFF6600);
            g.drawString(this.menuItems[this.selected], this.getWidth() / 2,y1+28,Graphics.TOP | Graphics.HCENTER);
        }
        this.keyBusy = false;
    }

    public void keyPressed(int key) {
        if (!this.keyBusy) {
            this.keyBusy = true;
            // With the overlay hidden, any key only opens it.
            if (!this.overlayVisible) {
                this.overlayVisible = true;
                this.repaint();
            } else if (key == -7) { // back
                // Clearing backgroundShown makes paint redraw the background over the overlay.
                this.backgroundShown = false;
                this.overlayVisible = false;
                this.repaint();
            } else if (key == -1) { //up
                // Up wraps from the first item (index 2) to the last (length - 3) and down wraps
                // back, so the padding entries are never selected.
                if(this.selected>2){
                    this.selected = this.selected - 1;
                }else{
                    this.selected = this.menuItems.length - 3;
                }
                this.repaint();
            } else if (key == -2) { // down
                if (this.selected<this.menuItems.length - 3) {
                    this.selected = this.selected + 1;
                } else {
                    this.selected = 2;
                }
                this.repaint();
            } else if (key == -6 ||
                key == -5 ||
                key == KEY_NUM8 //fire
                ) {
                // The first item builds a fresh runway screen; middle items open a text page whose
                // body is the popup child tag named by the item's own text, with mode 0 returning
                // here; the last item quits.
                if (this.selected == 2) {
                    this.midlet.runwayScreen = new RunwayScreen(this.midlet);
                    this.display.setCurrent(this.midlet.runwayScreen);
                } else if (this.selected > 2 && this.selected < this.menuItems.length -3) {
                    if(this.midlet.textScreen==null){
                        this.midlet.textScreen = new TextScreen (this.midlet);
                    }
                    this.midlet.textScreen.show(this.menuItems[this.selected],this.midlet.config.getTagTextFrom(this.popupSection,this.menuItems[this.selected]),this.midlet.config.getTagTextFrom(this.popupSection,"right"),0);
                    this.display.setCurrent(this.midlet.textScreen);
                } else if (this.selected == this.menuItems.length -3) {
                    this.midlet.quit();
                }
                // keyBusy stays set after fire; showNotify clears it when this screen is shown
                // again.
                return;
            }
            this.keyBusy=false;
        }
    }
    /**
     * An interrupted sleep is ignored and only ends the delay early.
     */
    public void run() {
        // delay the splash screen
        try {
            Thread.sleep(3000L);
        } catch (InterruptedException ex) {
        }
        this.splashDone = true;
        this.keyBusy = false;
        this.timer=null;
        this.repaint();
    }

    protected void showNotify() {
        // Forces the background to be redrawn when this screen returns; overlayVisible keeps the
        // menu open at the same selection. Keys stay ignored while the splash still shows.
        this.backgroundShown = false;
        this.keyBusy = !this.splashDone;
    }
}
