/*
 * Shows a menu drawn as a background image plus one highlight image per entry, taking its labels,
 * item names and texts from the config's runway section. Up and down move the selected index and
 * paint picks the matching highlight. Fire hands control to a text page, the contents reader or
 * the bonus canvas, creating each on first use and keeping it in the MIDlet. Home drops this
 * screen's images and its slot in the MIDlet and returns to the splash screen, which builds a new
 * instance on the next visit.
 */
package eBook;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RunwayScreen extends FullCanvas {

    // --- Members ---
    private EBookMIDlet midlet;
    private final Display display;
    private String runwaySection;
    /**
     * Content tag whose child tags, named by menu index, hold the body of each text page.
     */
    private String contentText;

    //navigation
    private int selected = 0;
    /**
     * Set while a key is handled; cleared at the end of keyPressed, or by showNotify after fire
     * has moved to another screen.
     */
    private boolean keyBusy;

    //screen elements
    private Image[] images;
    private String[] sideLabels = new String[2];
    private String[] menuItems;

    public RunwayScreen(EBookMIDlet midlet){
        // Index 0 is the centered background; 1 to 5 are highlight bars, with selection s using
        // image s + 1.
        this.images = new Image[6];
        this.midlet = midlet;
        this.display = Display.getDisplay(this.midlet);

        // config
        this.runwaySection = this.midlet.config.getTagText("runway");
        this.contentText = this.midlet.config.getTagTextFrom(this.runwaySection,"content");
        this.sideLabels[0]=this.midlet.config.getTagTextFrom(this.runwaySection,"left");
        this.sideLabels[1]=this.midlet.config.getTagTextFrom(this.runwaySection,"right");
        // Menu item names are the trimmed "\r"-separated lines of the menu60 tag.
        this.menuItems = this.midlet.splitLines(this.midlet.config.getTagTextFrom(this.runwaySection,"menu60").trim(),"\r");

        // screen images
        this.images[0] = this.midlet.loadImage("/rw1.png");
        this.images[1] = this.midlet.loadImage("/rw2.png");
        this.images[2] = this.midlet.loadImage("/rw3.png");
        this.images[3] = this.midlet.loadImage("/rw4.png");
        this.images[4] = this.midlet.loadImage("/rw5.png");
        this.images[5] = this.midlet.loadImage("/rw6.png");

    }
    public void paint(Graphics g){
            g.drawImage(this.images[0], this.getWidth()/2, this.getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
            // The first three highlights are 22 pixels apart starting at y 35; the rest restart at
            // y 119, so selection 2 draws at 79 and selection 3 at 119.
            if(this.selected < (this.images.length-3)){
                g.drawImage(this.images[this.selected + 1], 0, 35+(this.selected*22), Graphics.TOP | Graphics.LEFT);
            }else{
                g.drawImage(this.images[this.selected + 1], 0, 119+((this.selected-3)*22), Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(this.midlet.colors[1]);
            g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL));
            g.drawString(this.sideLabels[0], 0, this.getHeight(),Graphics.BOTTOM | Graphics.LEFT);
            g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL));
            g.drawString(this.sideLabels[1], this.getWidth(), this.getHeight(),Graphics.BOTTOM | Graphics.RIGHT);
    }

    public void keyPressed(int key){
        if (this.keyBusy == false) {
            this.keyBusy = true;
            if (key == -1) { //up
                if(this.selected>0){
                    this.selected = this.selected - 1;
                }
                this.repaint();
            } else if (key == -2) { // down
                // Down stops at the last menu item rather than wrapping.
                if (this.selected < (this.menuItems.length - 1)) {
                    this.selected = this.selected + 1;
                }
                this.repaint();
            } else if (key == -7) { // home
                // The images and the MIDlet's reference are cleared so this screen can be
                // collected once the display moves on.
                this.selected = 0;
                for(int i=this.images.length-1;i>=0;i--){
                    this.images[i] = null;
                }
                this.midlet.runwayScreen = null;
                System.gc();

                this.display.setCurrent(this.midlet.splashScreen);
                for(int i=this.images.length-1;i>=0;i--){
                    this.images[i] = null;
                }
                System.gc();
            } else if (key == -6 ||
                    key == -5 ||
                    key == KEY_NUM8 // fire
                    ) {
                // Items 0, 1 and 3 open text pages whose body is the content child tag named by
                // the index, such as "3"; mode 1 makes the text page return here.
                if (this.selected == 0 ||
                        this.selected == 1 ||
                        this.selected == 3) {
                    if(this.midlet.textScreen==null){
                        this.midlet.textScreen = new TextScreen (this.midlet);
                    }
                    this.midlet.textScreen.show(this.menuItems[this.selected],this.midlet.config.getTagTextFrom(this.contentText,Integer.toString(this.selected)),this.midlet.config.getTagTextFrom(this.runwaySection,"right"),1);
                    this.display.setCurrent(this.midlet.textScreen);
                } else if (this.selected == 2) {
                    if(this.midlet.contentsScreen==null){
                        this.midlet.contentsScreen = new ReaderCanvas(this.midlet);
                    }
                    this.display.setCurrent(this.midlet.contentsScreen);
                } else if (this.selected == this.menuItems.length -1) {
                    if(this.midlet.bonusScreen==null){
                        this.midlet.bonusScreen = new BonusCanvas (this.midlet);
                    }
                    this.midlet.bonusScreen.loadContent();
                    this.display.setCurrent(this.midlet.bonusScreen);
                }

                // Returning leaves keyBusy set, so keys are ignored until showNotify runs when
                // this screen is shown again.
                return;
            }
            this.keyBusy=false;
        }
    }

    protected void showNotify() {
        this.keyBusy = false;
    }
}
