package eBook;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts EBookMIDlet as MicroEmulator's headless host does, then works the current screen with
 * the key codes of the phone and reads the screens' state.
 */
public abstract class EmulatorTestBase {
    protected EBookMIDlet midlet;

    @Before
    public void startMIDlet() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "eBook.EBookMIDlet"});
        midlet = (EBookMIDlet) MIDletBridge.getCurrentMIDlet();
        await(() -> current() instanceof SplashScreen);
    }

    @After
    public void stopMIDlet() {
        if (MIDletBridge.getMIDletContext(midlet) != null) {
            midlet.quit();
        }
    }

    protected Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits for the splash to end and the home background to be drawn. */
    protected SplashScreen home() throws Exception {
        SplashScreen splash = (SplashScreen) current();
        await(() -> !(Boolean) get(splash, "keyBusy"));
        return splash;
    }

    /** Presses each key on the current screen, with a pause for the screen to repaint. */
    protected void key(int... codes) throws Exception {
        for (int code : codes) {
            Object screen = current();
            Method keyPressed = screen.getClass().getDeclaredMethod("keyPressed", int.class);
            keyPressed.setAccessible(true);
            keyPressed.invoke(screen, code);
            Thread.sleep(120);
        }
    }

    /** What the screen paints, drawn into an image of its size. */
    protected static Image paint(Canvas screen) throws Exception {
        Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        Method paint = screen.getClass().getDeclaredMethod("paint", javax.microedition.lcdui.Graphics.class);
        paint.setAccessible(true);
        paint.invoke(screen, image.getGraphics());
        return image;
    }

    protected static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    protected static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    protected static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    protected static void await(Callable<Boolean> condition) throws Exception {
        await(10, condition);
    }

    protected static void await(int seconds, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < seconds * 50; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in " + seconds + " s");
    }
}
