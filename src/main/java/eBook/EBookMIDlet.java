/*
 * Holds the state every screen shares: the tagged configuration reader, the two scroll-arrow
 * images, the four theme colors and one slot per screen, which the screens fill lazily and use to
 * pass control through Display. The constructor loads the config and colors before startApp shows
 * the splash screen. startApp does so only when nothing is displayed yet, so resuming after a
 * pause keeps the current screen. wrapText and splitLines turn configured text into the string
 * arrays the canvases draw line by line.
 */
package eBook;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class EBookMIDlet extends MIDlet {
    protected Display display;
    public SplashScreen splashScreen;
    public ReaderCanvas contentsScreen;
    public TextScreen textScreen;
    public RunwayScreen runwayScreen;
    public BonusCanvas bonusScreen;
    public BookScreen bookScreen;
    /**
     * Index 0 is the up arrow and 1 the down arrow drawn by the text screens; either may be null
     * if its resource fails to load.
     */
    public Image[] images;
    /**
     * Index 0 background, 1 text, 2 highlight, 3 header, all read from the partner section.
     */
    public int[] colors;

    // config
    public String homeLabel;

    //txt reader
    public TaggedTextReader config;

    public EBookMIDlet(){
        config = new TaggedTextReader("/anXaML.txt");
        images = new Image[2];
        colors = new int[4];
        display = Display.getDisplay(this);

        images[0] = loadImage("/a1.png"); // arrow up
        images[1] = loadImage("/a2.png"); // arrow down

        //Populate colors array from the partner settings.
        String partnerTag = this.config.getTagText("partner");
        // Values are parsed as base-10 integers, so white must be stored as 16777215; a
        // non-numeric value throws NumberFormatException and stops construction.
        this.colors[0] = Integer.parseInt(this.config.getTagTextFrom(partnerTag,"colorBg"));
        this.colors[1] = Integer.parseInt(this.config.getTagTextFrom(partnerTag,"colorText"));
        this.colors[2] = Integer.parseInt(this.config.getTagTextFrom(partnerTag,"colorHl"));
        this.colors[3] = Integer.parseInt(this.config.getTagTextFrom(partnerTag,"colorHeader"));
    }

    public void startApp() {
        if(display.getCurrent()==null){
            splashScreen = new SplashScreen(this);
            display.setCurrent(splashScreen);
        }
    }

    public void pauseApp() {}

    public void destroyApp(boolean flag) {}

    /**
     * Returns null instead of throwing when the resource is missing or the name is null, so
     * callers receive a null image in those cases.
     */
    protected Image loadImage(String name) {
        Image img = null;
        try {
            img = Image.createImage(name);
        } catch (NullPointerException e) {
        } catch (IOException e) {
        }
        return img;
    }

    protected void quit() {
        this.destroyApp(false);
        notifyDestroyed();
    }

    //+wrap text function
    public String[] wrapText(String txt, String token, int width, Font font){
        StringBuffer strB = new StringBuffer("");
        Vector wraptxt = new Vector(1);
        int len = txt.length();
        int p = 0,tokenPos=0,len_sum=0,counter=0;
        String sub_token;
        int t;
        while(p<len){
            t=txt.indexOf(" ", p);
            tokenPos=txt.indexOf(token, p);
            // A token before the next space ends the current line: the text up to the token is
            // appended if it fits, otherwise it becomes a line of its own.
            if(t>0 && tokenPos>0 && tokenPos<t){
                //next token found
                sub_token=txt.substring(p,tokenPos);
                if(len_sum + font.charsWidth(sub_token.toCharArray(), 0, sub_token.length()) < width){
                    strB.append(sub_token);
                    wraptxt.addElement(strB.toString().trim());
                    counter++;
                }else{
                    wraptxt.addElement(strB.toString().trim());
                    counter++;
                    strB=null;
                    wraptxt.addElement(sub_token.trim());
                    counter++;
                }
                p=tokenPos+1;
                len_sum=0;
                sub_token=null;
                strB = new StringBuffer("");
            }else{
                if(t>0){
                    sub_token=txt.substring(p,t+1);
                    //Test the line fills with this word or not ?
                    if(len_sum + font.charsWidth(sub_token.toCharArray(), 0, sub_token.length()) < width){ //add word
                        strB.append(sub_token);
                        // len_sum is remeasured on the trimmed line, so the trailing space of the
                        // last word does not count toward the width.
                        len_sum=font.charsWidth(strB.toString().trim().toCharArray(), 0, strB.toString().trim().length());
                    }else{//create new line with this word.
                        wraptxt.addElement(strB.toString().trim());
                        counter++;
                        strB=null;
                        strB = new StringBuffer(sub_token);
                        len_sum=font.charsWidth(sub_token.toCharArray(), 0, sub_token.length());
                    }
                    p=t+1;
                }else{
                    // No space remains, so the rest of the text is the last piece and the loop
                    // ends after it is emitted.
                    sub_token=txt.substring(p,txt.length());
                    //add last sub token
                    if(len_sum + font.charsWidth(sub_token.toCharArray(), 0, sub_token.length()) < width){//add word
                        strB.append(sub_token);
                        wraptxt.addElement(strB.toString().trim());
                        counter++;
                    }else{//create new line with this word.
                        wraptxt.addElement(strB.toString().trim());
                        counter++;
                        strB=null;
                        wraptxt.addElement(sub_token.trim());
                        counter++;
                    }
                    break;
                }
            }
        }
        sub_token=null;
        txt=null;
        strB=null;
        //convert vector to string array
        String[] aryTxt=new String[counter];
        wraptxt.copyInto(aryTxt);
        wraptxt=null;
        return aryTxt;
    }

    //+create segments from tokened data
    public String[] splitLines(String txt, String token) {
        Vector segment = new Vector(1);
        int s = 0, f = 0, counter = 0;
        while ((f = txt.indexOf(token, s)) > 0) {
            segment.addElement(txt.substring(s, f).trim());
            counter++;
            s = f + 1;
        }
        segment.addElement(txt.substring(s, txt.length()).trim());
        counter++;
        txt = null;
        s = 0;
        f = 0;
        //convert vector to string array
        String[] ary = new String[counter];
        segment.copyInto(ary);
        segment=null;
        return ary;
    }
}
