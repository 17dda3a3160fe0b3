/*
 * Walks the settings screen, changing font, picture size, soft key layout and help mode, then
 * saves with a reset of answer states, and compares the whole screen before and after to see that
 * the page was laid out again. A second test checks that picture scaling on a landscape screen
 * depends on the quiz state.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SettingsTest extends Host {
    int[] pixels() {
        int[] rgb = new int[240 * 320];
        screen.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    @Test
    public void settingsChangeFontPicturesKeysHelpAndReset() throws Exception {
        start(240, 320, false);
        press(DOWN, DOWN, DOWN, DOWN);
        int[] before = pixels();
        press(SELECT);
        assertEquals(5, GameCanvas.state);
        // UP four times reaches the first item; each RIGHT or LEFT changes an item, and DOWN moves
        // to the next one.
        press(UP, UP, UP, UP, RIGHT, DOWN, RIGHT, DOWN, RIGHT, DOWN, LEFT);
        assertEquals(1, Options.fontSize);
        assertEquals(1, Options.imageSize);
        assertEquals(0, Options.softKeys);
        assertEquals(0, TopicQuiz.helpMode);
        TopicQuiz.answerStates[3] = 2;
        press(DOWN, SELECT);
        assertEquals(0, TopicQuiz.answerStates[3]);
        assertEquals(2, GameCanvas.state);
        assertEquals(PageManager.getPageName(0), page());
        assertFalse("the page is laid out anew in the larger font", java.util.Arrays.equals(before, pixels()));
        press(UP, UP, UP, UP, SELECT);
        assertEquals("p00", page());
        // With softKeys at 0, LEFT works as the left soft key.
        press(LEFT);
        assertEquals("left acts as the left soft key", PageManager.getPageName(0), page());
        press(DOWN, DOWN, DOWN, DOWN, SELECT, LEFT_SOFT);
        assertEquals("sethlp", page());
    }

    @Test
    public void maxPicturesAreScaledToScreenOnlyInQuizzes() throws Exception {
        start(320, 240, false);
        Options.imageSize = 1;
        assertEquals(40, ImageBank.getImage("znak1", 0, 0).getWidth());
        GameCanvas.state = 3;
        // On a 320x240 screen in state 3, with imageSize 1, znak1 grows from 40 to 44 pixels wide.
        assertEquals(44, ImageBank.getImage("znak1", 0, 0).getWidth());
        Options.imageSize = 0;
        assertEquals(40, ImageBank.getImage("znak1", 0, 0).getWidth());
    }
}
