/*
 * Boots one MicroEmulator context for the whole JVM and gives each test a GameCanvas that paints
 * into an off-screen Image while keys are pressed as a user would press them. start resets the
 * program's static and stored state, builds a canvas directly and paints through the splash.
 * startApp instead runs the real MIDlet entry on its own thread and takes over the canvas it puts
 * on the display. page and text read the program's static fields, and waitFor polls for work done
 * on other threads.
 */
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** MicroEmulator's headless context in the test JVM, and a GameCanvas driven as a user would. */
abstract class Host {
    /**
     * Negative codes are the navigation and soft keys; digit keys are sent as their characters, so
     * '5' is code 53.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static PDD2 midlet;
    GameCanvas canvas;
    Image screen;

    static synchronized void boot() throws Exception {
        // The synchronized check sets the emulator up once per JVM, so every later start reuses
        // the same in-memory record stores, which is what lets settings survive a restart.
        if (midlet != null) return;
        // The Common instance sits in a private field of Headless, so it is reached by reflection
        // in order to call initParams.
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        Common emulator = (Common) f.get(new Headless());
        emulator.initParams(new ArrayList(Arrays.asList("--rms", "memory")), new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        midlet = new PDD2();
    }

    /** A start as the program makes it: splash, data load, first page; keepSettings=false is a first start. */
    void start(int width, int height, boolean keepSettings) throws Exception {
        boot();
        if (!keepSettings) {
            // Deleting a store that is not there throws, and the empty catch lets a first start go
            // ahead either way.
            try { RecordStore.deleteRecordStore("setting"); } catch (Exception e) { }
            Options.fontSize = 0; Options.imageSize = 0; Options.softKeys = 1; TopicQuiz.helpMode = 1;
            Arrays.fill(TopicQuiz.answerStates, (short) 0);
        }
        // Program fields are static and shared by all tests, so the loading flag, page history and
        // state left by an earlier test are cleared before the new canvas is built.
        DataFetcher.loading = false;
        for (short[] entry : PageManager.history) Arrays.fill(entry, (short) 0);
        GameCanvas.state = 1;
        canvas = new GameCanvas();
        throughSplash(width, height);
    }

    /** Paints the splash until the data are loaded, then the first page. */
    void throughSplash(int width, int height) {
        screen = Image.createImage(width, height);
        // Paints at most 60 times while state is still 1, the splash, then once more, so the page
        // that follows the splash is drawn at least once.
        for (int i = 0; i < 60 && GameCanvas.state == 1; i++) paint();
        paint();
    }

    void paint() {
        canvas.paint(screen.getGraphics());
    }

    void press(int... keys) {
        for (int k : keys) {
            canvas.keyPressed(k);
            paint();
        }
    }

    /** The program itself, PDD2.startApp, on a thread of its own; the test paints its canvas. */
    Thread startApp() throws Exception {
        boot();
        final Object before = Display.getDisplay(midlet).getCurrent();
        GameCanvas.state = 1;
        Thread program = new Thread() { public void run() { midlet.startApp(); } };
        program.start();
        // Polls up to 500 times at 10 ms, about 5 s, until the display's current screen differs
        // from the one seen before the thread started, meaning the program has set its canvas.
        for (int i = 0; i < 500 && Display.getDisplay(midlet).getCurrent() == before; i++) Thread.sleep(10);
        canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        throughSplash(240, 320);
        return program;
    }

    static String page() {
        return GameCanvas.currentPageName;
    }

    /** The text of the laid-out page, its formatting commands left out. */
    static String text() throws Exception {
        Field f = PageManager.class.getDeclaredField("lineChars");
        f.setAccessible(true);
        StringBuffer text = new StringBuffer();
        for (char[] line : (char[][]) f.get(null)) {
            for (int i = 0; i < line.length; i++) {
                switch (line[i]) {
                    // Skips a formatting command together with its argument characters: code 4
                    // takes three, 6 takes two, 5, 7 and 8 take one, and any other character below
                    // space is dropped. For example, the chars 4,'a','b','c','X' give "X".
                    case 4: i += 3; break;
                    case 5: case 7: case 8: i++; break;
                    case 6: i += 2; break;
                    default: if (line[i] >= ' ') text.append(line[i]);
                }
            }
            text.append('\n');
        }
        return text.toString();
    }

    static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Gives up after about 5 s without failing, so callers assert the condition again
        // afterwards.
        for (int i = 0; i < 500 && !condition.call(); i++) Thread.sleep(10);
    }
}
