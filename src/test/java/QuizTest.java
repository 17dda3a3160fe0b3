/*
 * Plays the quiz screens by key: a twenty-question exam with a time limit, topic tests, the demo's
 * limits and lessons that repeat a wrongly answered question. answer finds a right or wrong choice
 * among the page's key targets, the right one being "1", and presses its digit. The last test
 * calls prepareQuestions directly with chosen answerStates to see how a lesson's questions are
 * filtered and ordered.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class QuizTest extends Host {
    /** Answers the shown question by its digit key, rightly or not. */
    void answer(boolean right) {
        int key = 0;
        while (("1" == PageManager.keyTargets[key].intern()) != right) key++;
        // Key index k is the digit k+1, so index 2 sends '3'.
        press('1' + key);
    }

    /** From the main menu to the exam's ticket grid, then ticket 1. */
    void startExam() throws Exception {
        start(240, 320, false);
        press(DOWN, DOWN, DOWN, SELECT, SELECT);
        assertEquals(3, GameCanvas.state);
        assertEquals(1, TopicQuiz.state);
        press(RIGHT, SELECT);
        assertEquals(2, TopicQuiz.state);
        // The limit counts down by one per CountdownTask.run, as the countdown test shows going
        // from 1200 to 1199.
        assertEquals(1200, TopicQuiz.timeLimit);
    }

    @Test
    public void examOfTwentyQuestionsPassesAtEighteenRight() throws Exception {
        startExam();
        for (int i = 0; i < 20; i++) {
            assertEquals(i + 1, TopicQuiz.cursor);
            // The first two answers are wrong and eighteen are right, the lowest count that
            // passes.
            answer(i >= 2);
        }
        assertEquals(2, GameCanvas.state);
        assertEquals("Результат", PageManager.title);
        assertTrue(text().contains("Экзамен сдан"));
        assertTrue(text().contains("Допущено 2 ошибок"));
        press(RIGHT_SOFT);
        assertEquals("sm00", page());
    }

    @Test
    public void examFailsBelowEighteenAndNamesTopicsToRepeat() throws Exception {
        startExam();
        // Three wrong answers fail; those first questions belong to the two topics the result
        // names, while the third checked topic had no error.
        for (int i = 0; i < 20; i++) answer(i >= 3);
        String result = text();
        assertTrue(result.contains("Экзамен не сдан"));
        assertTrue(result.contains("Допущено 3 ошибок"));
        assertTrue(result.contains("Общие положения"));
        assertTrue(result.contains("Перекрестки и скорость"));
        assertFalse(result.contains("Знаки и разметка"));
    }

    @Test
    public void countdownPausesAndEndsExamWhenTimeRunsOut() throws Exception {
        startExam();
        CountdownTask countdown = new CountdownTask();
        // run is called by hand instead of on a timer, so each tick happens exactly where the test
        // wants it.
        countdown.run();
        assertEquals(1199, TopicQuiz.timeLimit);
        // The left soft key pauses: a tick while paused leaves the time at 1199, and the next key
        // only resumes without answering.
        press(LEFT_SOFT);
        countdown.run();
        assertEquals("paused", 1199, TopicQuiz.timeLimit);
        press('1');
        assertEquals("the key after a pause only resumes", 1, TopicQuiz.cursor);
        // With the time at zero, a tick leaves it at zero, and the next answer ends the exam with
        // the time-limit message instead of moving to question 2.
        TopicQuiz.timeLimit = 0;
        countdown.run();
        assertEquals(0, TopicQuiz.timeLimit);
        answer(true);
        assertEquals(2, GameCanvas.state);
        assertTrue(text().contains("Превышен лимит времени"));
    }

    @Test
    public void demoTakesOnlyFirstTicketsAndTopics() throws Exception {
        start(240, 320, false);
        press(DOWN, DOWN, DOWN, SELECT, SELECT, UP);
        // In the demo the ticket cursor stays within items 1 to 5, whether moved up from the start
        // or right six times.
        assertTrue(TopicQuiz.selectedItem >= 1 && TopicQuiz.selectedItem <= 5);
        press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        assertTrue(TopicQuiz.selectedItem >= 1 && TopicQuiz.selectedItem <= 5);
        press(SELECT, RIGHT_SOFT);
        assertEquals("sm00", page());
        press(DOWN, SELECT);
        assertEquals("Выбор темы", PageManager.title);
        assertEquals("exm:1101", PageManager.keyTargets[0]);
        assertEquals("page://t_demo", PageManager.keyTargets[2]);
    }

    @Test
    public void topicTestShowsHelpAndResultAndCountsItsOwnQuestions() throws Exception {
        start(240, 320, false);
        press(DOWN, DOWN, DOWN, SELECT, DOWN, SELECT, SELECT);
        assertEquals(1, TopicQuiz.state);
        press(RIGHT, SELECT);
        assertEquals(2, TopicQuiz.currentTopic);
        assertEquals(1, TopicQuiz.selectedItem);
        press(LEFT_SOFT);
        assertEquals("c0103", PageManager.getPageName(PageManager.currentPage));
        press(SELECT);
        assertEquals("e0103", PageManager.getPageName(PageManager.currentPage));
        for (int i = 0; i < 20; i++) answer(true);
        assertTrue(text().contains("Тест пройден"));
        // A right answer in the topic test marks its own question, index 3, with state 1; index 1
        // belongs to topic 1 and keeps 0.
        assertEquals(1, TopicQuiz.answerStates[3]);
        assertEquals("a question of topic 1", 0, TopicQuiz.answerStates[1]);
    }

    @Test
    public void lessonRepeatsWrongAnswerWithCommentAndGivesAdvice() throws Exception {
        start(240, 320, false);
        press(DOWN, DOWN, DOWN, SELECT, DOWN, DOWN, SELECT, UP, UP, SELECT);
        assertEquals(40, TopicQuiz.questionTotal);
        // A wrong answer shows the comment page c0101 and leaves the cursor on question 1; after
        // SELECT the same question is asked again.
        answer(false);
        assertTrue(TopicQuiz.showingComment);
        assertEquals(1, TopicQuiz.cursor);
        assertEquals("c0101", PageManager.getPageName(PageManager.currentPage));
        press(SELECT);
        answer(true);
        assertEquals(2, TopicQuiz.cursor);
        for (int i = 1; i < 40; i++) answer(true);
        assertTrue(text().contains("Совет:"));
        assertTrue(text().contains("повторите этот урок"));
    }

    @Test
    public void lessonOrdersQuestionsByLearningState() throws Exception {
        start(240, 320, false);
        // States set for topic 1: question 0 has 2, question 1 has 1, question 5 has 3.
        TopicQuiz.mode = 2;
        TopicQuiz.currentTopic = 1;
        TopicQuiz.answerStates[0] = 2;
        TopicQuiz.answerStates[1] = 1;
        TopicQuiz.answerStates[5] = 3;
        TopicQuiz.prepareQuestions();
        // Question 5, at state 3, is dropped, so 40 become 39. Unanswered questions come first,
        // question 6 leading; then question 1 at state 1 at position 37, and question 0 at state 2
        // last at 38.
        assertEquals("a learned question is left out", 39, TopicQuiz.questionTotal);
        assertEquals(6, TopicQuiz.currentQuestions[0][1]);
        assertEquals(1, TopicQuiz.currentQuestions[37][1]);
        assertEquals(0, TopicQuiz.currentQuestions[38][1]);
        // With all states at 3, filtering would leave nothing, and a single question is kept.
        for (int i = 0; i < 100; i++) TopicQuiz.answerStates[i] = 3;
        TopicQuiz.prepareQuestions();
        assertEquals("all learned: one question to repeat", 1, TopicQuiz.questionTotal);
    }
}
