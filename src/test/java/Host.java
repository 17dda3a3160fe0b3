import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** MicroEmulator's headless context in the test JVM, and a GameCanvas driven as a user would. */
abstract class Host {
    static PDD2 midlet;
    GameCanvas canvas;
    Image screen;

    static synchronized void boot() throws Exception {
        if (midlet != null) return;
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
            try { RecordStore.deleteRecordStore("setting"); } catch (Exception e) { }
            Options.fontSize = 0; Options.imageSize = 0; Options.soundMode = 1; TopicQuiz.retryAllowed = 1;
        }
        DataFetcher.loading = false;
        GameCanvas.state = 1;
        canvas = new GameCanvas();
        screen = Image.createImage(width, height);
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

    static String page() {
        return GameCanvas.currentText;
    }
}
