/*
 * Serves as the MIDlet entry point, running the whole application inside startApp. It loads the
 * shared sprite sheet, shows a full-screen GameCanvas and blocks in its run loop. Afterwards it
 * saves settings and opens any URL left in pendingUrl, then ends the MIDlet.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class PDD2 extends MIDlet {

    private GameCanvas canvas;

    public void startApp() 
    {
        try
        {
            GameCanvas.spriteSheet = Image.createImage("/scr.png");
        } catch (IOException e)
        {
            e.printStackTrace();
        }

        canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        canvas.setFullScreenMode(true);
        // run() is called directly, so startApp does not return until the canvas loop ends; the
        // steps below are shutdown.
        canvas.run();

        Options.saveSettings();

        // открыть ссылку, оставленную приложением перед выходом
        if (GameCanvas.pendingUrl != "")
        {
            try
            {
                // A failed platform request just clears pendingUrl.
                platformRequest(GameCanvas.pendingUrl);
            } catch (Exception e)
            {
                GameCanvas.pendingUrl = "";
            }
        }

        try
        {
            Thread.sleep(40L);
        } catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        // The short sleep comes before destroyApp, which calls notifyDestroyed to end the MIDlet.
        destroyApp(true);
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional) 
    {
        notifyDestroyed();

        System.gc();
    }
}
