/*
 * Runs the program's own startApp on a thread and drives it with keys until it ends, then checks
 * what it leaves for the platform in pendingUrl: an empty string for the exit key, the activation
 * address for the link. The first test then clears the settings held in memory and restarts with
 * keepSettings=true, so they can only come back from the record store.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest extends Host {
    @Test
    public void exitKeyEndsProgramAndSettingsAreReadAtNextStart() throws Exception {
        start(240, 320, false);
        Thread program = startApp();
        press(DOWN, DOWN, DOWN, DOWN, SELECT, UP, UP, UP, UP, RIGHT, SELECT);
        TopicQuiz.answerStates[7] = 3;
        press(DOWN, DOWN, DOWN, SELECT);
        program.join(5000);
        assertFalse(program.isAlive());
        assertEquals("", GameCanvas.pendingUrl);
        Options.fontSize = 0;
        TopicQuiz.answerStates[7] = 0;
        start(240, 320, true);
        assertEquals(1, Options.fontSize);
        assertEquals(3, TopicQuiz.answerStates[7]);
    }

    @Test
    public void httpLinkEndsProgramAndHandsUrlToPlatform() throws Exception {
        start(240, 320, false);
        Thread program = startApp();
        press(DOWN, DOWN, DOWN, DOWN, DOWN, SELECT);
        assertEquals("inf", page());
        press(SELECT);
        program.join(5000);
        assertFalse(program.isAlive());
        assertEquals("http://activation.example/pdd2", GameCanvas.pendingUrl);
    }
}
