/*
 * Every test class gets its game through start, newGame, press, pressUntil and waitFor. The one
 * game and its picture live in static fields, so all test classes in the JVM share a single
 * running MIDlet. Keys come from the test thread while the game thread advances on its own timing,
 * so checks poll with a deadline instead of asserting at once.
 */
package dream;

import com.game.actor.BattleUnit;
import java.awt.Graphics2D;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the game in MicroEmulator with no window, as the phone would: the game's own thread runs
 * it, and every repaint it asks for is painted at once into an off-screen picture. Tests press
 * keys on the canvas and wait for what the player would see.
 */
final class Phone {
    /**
     * Set once by start and never cleared; while it is non-null, later calls skip building the
     * emulator.
     */
    static GameCore game;
    /**
     * Created on the first display request, at the 240 by 320 size the device is given.
     */
    static J2SEMutableImage screen;
    /**
     * Every URL the game passes to platformRequest, in order.
     */
    static final List<String> requests = new ArrayList<>();

    /**
     * The first call builds and starts the emulator; later calls return the same game in whatever
     * state it is in.
     */
    static synchronized GameCore start() throws Exception {
        if (game != null) {
            return game;
        }
        // Set before any AWT image is made, so the off-screen picture needs no display.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod input = new J2SEInputMethod();
            private final J2SEDeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();
            private final DisplayComponent component = new DisplayComponent() {
                public void addDisplayRepaintListener(DisplayRepaintListener l) {
                }

                public void removeDisplayRepaintListener(DisplayRepaintListener l) {
                }

                public synchronized MutableImage getDisplayImage() {
                    if (screen == null) {
                        screen = new J2SEMutableImage(240, 320);
                    }
                    return screen;
                }

                // Paints the area straight into the picture on the caller's thread, under the
                // component's lock, so the picture is current once the request returns.
                public synchronized void repaintRequest(int x, int y, int width, int height) {
                    getDisplayImage();
                    Graphics2D g = (Graphics2D) screen.getImage().getGraphics();
                    display.paintDisplayable(g, x, y, width, height);
                    g.dispose();
                }
            };

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            // Resources come from the running MIDlet's class, so paths such as /music/title.mid
            // resolve on the class path.
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                requests.add(url);
                return false;
            }
        };
        Common emulator = new Common(context);
        // A resizable 240 by 320 device, the system class loader so tests see the game's own
        // classes, and a record store kept in memory for the life of the JVM.
        emulator.initParams(new ArrayList<>(Arrays.asList("--resizableDevice", "240", "320",
                "--appclassloader", "system", "--rms", "memory", "dream.MainMidlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        emulator.initMIDlet(true);
        waitFor(() -> MainMidlet.instance != null
                && Display.getDisplay(MainMidlet.instance).getCurrent() instanceof GameCore, 10);
        game = (GameCore) Display.getDisplay(MainMidlet.instance).getCurrent();
        return game;
    }

    /** Starts the phone, answers the music prompt with on, and confirms the title's new game. */
    static GameCore newGame() throws Exception {
        start();
        waitFor(() -> GameCore.gameState == 35, 20);
        press(-6);
        waitFor(() -> GameCore.gameState == 2, 10);
        pressUntil(-5, () -> GameCore.gameState != 2, 30);
        return game;
    }

    /** The map unit a script gave this id, found the way the game finds it. */
    static BattleUnit unit(int instanceId) {
        return (BattleUnit) game.sceneActors.get(game.findEntryIndex(instanceId));
    }

    /** Presses and releases a key, holding it for two frames. */
    static void press(int keyCode) throws InterruptedException {
        game.keyPressed(keyCode);
        Thread.sleep(200);
        game.keyReleased(keyCode);
        Thread.sleep(200);
    }

    /** Presses the key again and again until the condition holds. */
    static void pressUntil(int keyCode, BooleanSupplier condition, int seconds) throws InterruptedException {
        // The condition is tested before each press, so one already true costs no press; on
        // timeout an AssertionError fails the test.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            press(keyCode);
        }
    }

    static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
