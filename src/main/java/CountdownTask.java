import java.util.TimerTask;

final class CountdownTask extends TimerTask {
    public final void run() {
        if (TopicQuiz.ignoreNext == false) TopicQuiz.timeLimit--;
        if (TopicQuiz.timeLimit < 0) TopicQuiz.timeLimit = 0;
    }
}
