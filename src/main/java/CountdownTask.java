/*
 * Each timer tick lowers the quiz time limit unless paused, never below zero.
 */
import java.util.TimerTask;

final class CountdownTask extends TimerTask {
    public final void run() {
        if (!TopicQuiz.paused) TopicQuiz.timeLimit--;
        if (TopicQuiz.timeLimit < 0) TopicQuiz.timeLimit = 0;
    }
}
