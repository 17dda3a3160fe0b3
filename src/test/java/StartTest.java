/*
 * Checks the first screen after the splash: the main menu on a 240x320 screen, and on a narrow
 * 176x220 screen a screen-size note first, which the left soft key leaves for the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends Host {
    @Test
    public void splashLeadsToMainMenuBeforeActivation() throws Exception {
        start(240, 320, false);
        assertEquals(2, GameCanvas.state);
        assertEquals(0, GameCanvas.activationState);
        assertEquals(PageManager.getPageName(0), page());
        assertEquals("ПДД 2", PageManager.title);
        assertEquals("page://p00", PageManager.keyTargets[0]);
    }

    @Test
    public void firstStartOnNarrowScreenShowsScreenSizeNote() throws Exception {
        start(176, 220, false);
        assertEquals("scr_size", page());
        assertEquals("Экран", PageManager.title);
        press(LEFT_SOFT);
        assertEquals(PageManager.getPageName(0), page());
        assertEquals("ПДД 2", PageManager.title);
        press(SELECT);
        assertEquals("p00", page());
    }
}
