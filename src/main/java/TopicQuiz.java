/*
 * Loads question records and topic titles from resources, then runs a quiz over them in one of
 * three modes that share static state. loadTopics must run first: it fills questionRecords with
 * page index, topic, ticket and position, and fills the per-topic ticket counts and titles used by
 * the menu and grid. The ticket grid sets selectedItem, and prepareQuestions turns it into
 * currentQuestions: mode 0 takes a block of 20 consecutive records, mode 1 takes the 20 records of
 * one topic and ticket, and mode 2 takes a whole topic ordered by answerStates. handleKey records
 * each answer into answerStates and currentQuestions. Once the cursor passes the last question,
 * buildResultText lays out a summary page and returns through resetSession.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TopicQuiz {
    /**
     * Topic titles indexed by topic number from them.dat; index 0 is never listed by the menu.
     */
    private static String[] topics;
    /**
     * Highest ticket number seen per topic; entry 0 is at least 40, which matches the 40 cells of
     * the ticket grid.
     */
    private static int[] questionCounts;
    /**
     * After loadTopics this is one more than the highest topic number read, so it equals the
     * length of topics.
     */
    private static short topicCount = 0;
    // per record: page index, topic, ticket, position within ticket
    private static short[][] questionRecords = new short[800][4];
    /**
     * Per-record counter: +1 for a correct answer, -1 for a wrong one or a requested comment. Mode
     * 2 orders questions by it and treats 3 or more as learned.
     */
    public static short[] answerStates = new short[800];
    /**
     * Selects the question set: 0 is a 20-record block by ticket, 1 is one ticket of the current
     * topic, 2 is a lesson over the whole topic.
     */
    public static int mode = 0;
    /**
     * 1 while choosing a ticket on the grid, 2 while answering questions.
     */
    public static int state = 0;
    public static int currentTopic = 0;
    /**
     * Ticket number on the grid; 0 is the "random" entry below the cells.
     */
    public static int selectedItem = 0;
    /**
     * One-based number of the question being answered; every access uses cursor - 1.
     */
    public static int cursor = 0;
    /**
     * One row per question: [0] page index, [1] record index into questionRecords, [2] result (2
     * unanswered, 1 correct, 0 wrong).
     */
    public static short[][] currentQuestions = null;
    public static short questionTotal = 0;
    public static boolean showingComment = false;
    public static boolean paused = false;
    /**
     * Set to 1200 when a test starts; in mode 0, once it is at or below zero, the next answer ends
     * the test.
     */
    public static int timeLimit = 0;
    /**
     * When 1 in mode 2, a wrong answer shows the comment and the same question comes back.
     */
    public static int helpMode = 1;

    /**
     * Builds menu markup for PageManager with one entry per topic from 1 to topicCount - 1. Each
     * entry links to "exm:" + mode + ("2" in mode 2, else "1") + a two-digit topic number, e.g.
     * mode 1, topic 7 gives "exm:1107".
     */
    public static String buildTopicMenu() {
	StringBuffer stringbuffer = new StringBuffer();
	showingComment = false;
	questionTotal = 0;
	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	// A nonzero fontSize option measures titles with the medium font, so truncation matches the
	// larger text.
	if(Options.fontSize > 0)
	    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	stringbuffer.append('\0');
	stringbuffer.append('\002');
	stringbuffer.append('\n');
	stringbuffer.append("Выбор темы");
	for(int topic = 1; topic < topicCount; topic++) {
	    String s = Integer.toString(topic);
	    // Pads one-digit numbers so links and labels always carry two digits, e.g. "07".
	    if(topic < 10)
		s = (new StringBuffer()).append("0").append(Integer.toString(topic)).toString();
	    int k;
	    // shorten the title until it fits the available width
	    for(k = topics[topic].length(); font.stringWidth((new StringBuffer()).append(s).append(" ").append(topics[topic].substring(0, k)).toString()) >= GameCanvas.layout[2] - 16; k--);
	    stringbuffer.append('\b');
	    stringbuffer.append('\b');
	    if(mode == 2)
		stringbuffer.append((new StringBuffer()).append("exm:").append(Integer.toString(mode)).append("2").append(s).toString());
	    else
		stringbuffer.append((new StringBuffer()).append("exm:").append(Integer.toString(mode)).append("1").append(s).toString());
	    stringbuffer.append((new StringBuffer()).append(s).append(" ").append(topics[topic].substring(0, k)).toString());
	    stringbuffer.append('\t');
	    stringbuffer.append('\n');
	}
	return stringbuffer.toString();
    }

    /**
     * Draws 40 numbered ticket cells plus a "random" label. Tickets above the current topic's
     * count are drawn grey, and the selected one is drawn again in red on top.
     */
    public static void drawTopicGrid(Graphics g) {
	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	g.setFont(font);
	// Cell side is 1.5 font heights; text anchor 17 is TOP | HCENTER.
	int fontHeight = font.getHeight() * 3 / 2;
	int k = 1;
	showingComment = false;
	g.setColor(227, 239, 243);
	g.drawString("Выбор билета", GameCanvas.width / 2, 0, 17);
	// Portrait screens get 8 rows of 5 cells, landscape 5 rows of 8. handleKey moves up and down
	// by the same 5 or 8.
	if(GameCanvas.layout[2] < GameCanvas.layout[3]) {
	    for(int j = GameCanvas.height / 2 - (fontHeight << 2); j < GameCanvas.height / 2 + (fontHeight << 2); j += fontHeight) {
		for(int l = GameCanvas.width / 2 - fontHeight * 5 / 2; l < GameCanvas.width / 2 + fontHeight * 5 / 2; l += fontHeight) {
		    g.setColor(128, 128, 128);
		    g.drawRect(l, j, fontHeight, fontHeight);
		    if(k <= questionCounts[currentTopic]) {
			g.setColor(64, 64, 64);
			g.drawString(Integer.toString(k), l + fontHeight / 2, j + fontHeight / 8, 17);
		    } else {
			g.setColor(200, 200, 200);
			g.drawString(Integer.toString(k), l + fontHeight / 2, j + fontHeight / 8, 17);
		    }
		    if(k == selectedItem)
		    {
			g.setColor(220, 64, 64);
			g.drawString(Integer.toString(k), l + fontHeight / 2, j + fontHeight / 8, 17);
		    }
		    k++;
		}

	    }

	    if(selectedItem == 0)
	    {
		g.setColor(220, 64, 64);
		g.drawString("случайно", GameCanvas.width / 2, (GameCanvas.height / 2 + (fontHeight << 2)) + fontHeight / 4, 17);
	    } else
	    {
		g.setColor(64, 64, 64);
		g.drawString("случайно", GameCanvas.width / 2, (GameCanvas.height / 2 + (fontHeight << 2)) + fontHeight / 4, 17);
	    }
	    return;
	}
	// Landscape layout: numbers run row by row, so the cell in row r, column c shows 8r + c + 1.
	for(int i = GameCanvas.height / 2 - fontHeight * 5 / 2; i < GameCanvas.height / 2 + fontHeight * 5 / 2; i += fontHeight) {
	    for(int i1 = GameCanvas.width / 2 - (fontHeight << 2); i1 < GameCanvas.width / 2 + (fontHeight << 2); i1 += fontHeight) {
		g.setColor(128, 128, 128);
		g.drawRect(i1, i, fontHeight, fontHeight);
		if(k <= questionCounts[currentTopic]) {
		    g.setColor(64, 64, 64);
		    g.drawString(Integer.toString(k), i1 + fontHeight / 2, i + fontHeight / 4, 17);
		} else {
		    g.setColor(200, 200, 200);
		    g.drawString(Integer.toString(k), i1 + fontHeight / 2, i + fontHeight / 4, 17);
		}
		if(k == selectedItem)
		{
		    g.setColor(220, 64, 64);
		    g.drawString(Integer.toString(k), i1 + fontHeight / 2, i + fontHeight / 4, 17);
		}
		k++;
	    }

	}

	if(selectedItem == 0)
	{
	    g.setColor(220, 64, 64);
	    g.drawString("случайно", GameCanvas.width / 2, GameCanvas.height / 2 + fontHeight * 5 / 2, 17);
	} else
	{
	    g.setColor(64, 64, 64);
	    g.drawString("случайно", GameCanvas.width / 2, GameCanvas.height / 2 + fontHeight * 5 / 2, 17);
	}
    }

    /**
     * Fills currentQuestions and questionTotal for the current mode, topic and selectedItem. It
     * then clears the saved cursor and scroll position of every chosen page.
     */
    public static void prepareQuestions() {
	questionTotal = 0;
	if(selectedItem == 0)
	    selectedItem = GameCanvas.random.nextInt(questionCounts[currentTopic]) + 1;
	switch(mode) {
	case 0:
	    currentQuestions = new short[20][3];
	    // Ticket t takes records 20(t-1) to 20t-1 whatever their topic, e.g. ticket 3 gives
	    // records 40 to 59.
	    for(int i = (selectedItem - 1) * 20; i < selectedItem * 20; i++) {
		currentQuestions[questionTotal][0] = questionRecords[i][0];
		currentQuestions[questionTotal][1] = (short)i;
		currentQuestions[questionTotal][2] = 2;
		questionTotal++;
	    }
	    state = 2;
	    break;

	case 1:
	    currentQuestions = new short[20][3];
	    // Rows are placed by each record's position field (1 to 20), so the order follows the file
	    // and not the record index.
	    questionTotal = 20;
	    for(int j = 0; j < 800; j++)
		if(questionRecords[j][1] == currentTopic && questionRecords[j][2] == selectedItem) {
		    currentQuestions[questionRecords[j][3] - 1][0] = questionRecords[j][0];
		    currentQuestions[questionRecords[j][3] - 1][1] = (short)j;
		    currentQuestions[questionRecords[j][3] - 1][2] = 2;
		}
	    break;

	case 2:
	    // k counts every record of the topic so the array can hold them all.
	    int k = 0;
	    for(int l = 0; l < 800; l++)
		if(questionRecords[l][1] == currentTopic)
		    k++;
	    currentQuestions = new short[k][3];
	    for(int i1 = 0; i1 < 800; i1++)
		if(answerStates[i1] <= 0 && questionRecords[i1][1] == currentTopic) {
		    answerStates[i1] = 0;
		    currentQuestions[questionTotal][0] = questionRecords[i1][0];
		    currentQuestions[questionTotal][1] = (short)i1;
		    currentQuestions[questionTotal][2] = 2;
		    questionTotal++;
		}

	    // Then records with counter 1, then 2. Records at 3 or more are left out as learned.
	    if(questionTotal < k) {
		for(int j1 = 0; j1 < 800; j1++)
		    if(answerStates[j1] == 1 && questionRecords[j1][1] == currentTopic) {
			currentQuestions[questionTotal][0] = questionRecords[j1][0];
			currentQuestions[questionTotal][1] = (short)j1;
			currentQuestions[questionTotal][2] = 2;
			questionTotal++;
		    }

	    }
	    if(questionTotal < k) {
		for(int k1 = 0; k1 < 800; k1++)
		    if(answerStates[k1] == 2 && questionRecords[k1][1] == currentTopic) {
			currentQuestions[questionTotal][0] = questionRecords[k1][0];
			currentQuestions[questionTotal][1] = (short)k1;
			currentQuestions[questionTotal][2] = 2;
			questionTotal++;
		    }

	    }
	    // If every record of the topic is learned, one of them is picked at random so the lesson
	    // is never empty.
	    if(questionTotal == 0) {
		int l1 = GameCanvas.random.nextInt(k);
		int i2 = 0;
		for(int j2 = 0; j2 < 800; j2++)
		    if(questionRecords[j2][1] == currentTopic) {
			if(l1 == i2) {
			    currentQuestions[questionTotal][0] = questionRecords[j2][0];
			    currentQuestions[questionTotal][1] = (short)j2;
			    currentQuestions[questionTotal][2] = 2;
			    questionTotal = 1;
			    break;
			}
			i2++;
		    }

	    }
	    break;

	default:
	    break;
	}
	for(int m = 0; m < questionTotal; m++) {
	    PageManager.cursorPositions[currentQuestions[m][0]] = 0;
	    PageManager.scrollOffsets[currentQuestions[m][0]] = 0;
	}

    }

    /**
     * Lays out the result page for the current mode, then resetSession and a switch to page
     * "c0101". The control characters are PageManager markup.
     */
    private static void buildResultText() {
	int correctCount = 0;
	int totalCount = 0;
	StringBuffer stringbuffer;
	(stringbuffer = new StringBuffer()).append('\0');
	stringbuffer.append('\001');
	stringbuffer.append('\007');
	stringbuffer.append('\004');
	stringbuffer.append("BACK");
	stringbuffer.append('\005');
	stringbuffer.append("назад");
	stringbuffer.append('\005');
	stringbuffer.append('\021');
	stringbuffer.append('\006');
	stringbuffer.append('\001');
	stringbuffer.append('\0');
	stringbuffer.append('\002');
	stringbuffer.append('\t');
	stringbuffer.append("Результат");
	switch(mode) {
	case 0:
	    int k;
	    for(k = 0; k < questionTotal; k++)
		if(currentQuestions[k][2] == 1)
		    correctCount++;

	    // 18 correct out of 20 passes, i.e. at most 2 mistakes; 17 correct reports 3 mistakes and
	    // a fail.
	    if(correctCount >= 18) {
		stringbuffer.append('\004');
		stringbuffer.append('\b');
		stringbuffer.append('\240');
		stringbuffer.append('\b');
		stringbuffer.append("Экзамен сдан");
		stringbuffer.append('\n');
	    } else {
		stringbuffer.append('\004');
		stringbuffer.append('\310');
		stringbuffer.append('\b');
		stringbuffer.append('\b');
		stringbuffer.append("Экзамен не сдан");
		stringbuffer.append('\n');
	    }
	    stringbuffer.append('\004');
	    stringbuffer.append('\b');
	    stringbuffer.append('\b');
	    stringbuffer.append('\b');
	    stringbuffer.append('\n');
	    stringbuffer.append('\006');
	    stringbuffer.append('\0');
	    stringbuffer.append('\0');
	    stringbuffer.append('\005');
	    stringbuffer.append('\024');
	    // A time limit at or below zero replaces the mistake count with the timeout message.
	    if(timeLimit <= 0)
		stringbuffer.append("Превышен лимит времени.\nВы должны ответить на все вопросы за 20 мин.");
	    else
		stringbuffer.append((new StringBuffer()).append("Допущено ").append(Integer.toString(20 - correctCount)).append(" ошибок в 20 вопросах.").append('\n').append("Максимально допустимое количество ошибок 2.").toString());
	    stringbuffer.append('\n');
	    stringbuffer.append('\n');
	    stringbuffer.append('\006');
	    stringbuffer.append('\004');
	    stringbuffer.append('\0');
	    stringbuffer.append("Повторите тему(ы):");
	    stringbuffer.append('\n');
	    stringbuffer.append('\006');
	    stringbuffer.append('\0');
	    stringbuffer.append('\0');
	    // mark the topics of wrongly answered questions
	    int list[] = new int[topics.length];
	    for(int l = 0; l < list.length; l++)
		list[l] = 0;

	    for(int i1 = 0; i1 < questionTotal; i1++)
		if(currentQuestions[i1][2] == 0)
		    list[questionRecords[currentQuestions[i1][1]][1]] = 1;

	    for(int j1 = 0; j1 < list.length; j1++)
		if(list[j1] == 1) {
		    stringbuffer.append(topics[j1]);
		    stringbuffer.append('\n');
		}

	    break;

	case 1:
	    stringbuffer.append(topics[currentTopic]);
	    stringbuffer.append('\n');
	    stringbuffer.append('\n');
	    for(int j = 0; j < questionTotal; j++)
		if(currentQuestions[j][2] == 1)
		    correctCount++;

	    if(correctCount >= 18) {
		stringbuffer.append('\004');
		stringbuffer.append('\b');
		stringbuffer.append('\240');
		stringbuffer.append('\b');
		stringbuffer.append("Тест пройден");
		stringbuffer.append('\n');
	    } else {
		stringbuffer.append('\004');
		stringbuffer.append('\310');
		stringbuffer.append('\b');
		stringbuffer.append('\b');
		stringbuffer.append("Тест не пройден");
		stringbuffer.append('\n');
	    }
	    stringbuffer.append('\004');
	    stringbuffer.append('\b');
	    stringbuffer.append('\b');
	    stringbuffer.append('\b');
	    stringbuffer.append('\n');
	    stringbuffer.append('\006');
	    stringbuffer.append('\0');
	    stringbuffer.append('\0');
	    stringbuffer.append('\005');
	    stringbuffer.append('\024');
	    stringbuffer.append((new StringBuffer()).append("Допущено ").append(Integer.toString(20 - correctCount)).append(" ошибок в 20 вопросах.").toString());
	    stringbuffer.append('\n');
	    stringbuffer.append("Максимально допустимое количество ошибок 2.");
	    stringbuffer.append('\n');
	    break;

	case 2:
	    stringbuffer.append("Урок по теме:");
	    stringbuffer.append('\n');
	    stringbuffer.append((new StringBuffer()).append("'").append(topics[currentTopic]).append("'").toString());
	    stringbuffer.append('\n');
	    stringbuffer.append("пройден.");
	    stringbuffer.append('\n');
	    stringbuffer.append('\n');
	    // The lesson result looks at all records of the topic, not only the ones asked, and counts
	    // those with a counter of 3 or more.
	    for(int k1 = 0; k1 < 800; k1++)
		if(questionRecords[k1][1] == currentTopic) {
		    if(answerStates[k1] >= 3)
			correctCount++;
		    totalCount++;
		}

	    stringbuffer.append('\005');
	    stringbuffer.append('\024');
	    stringbuffer.append('\006');
	    stringbuffer.append('\004');
	    stringbuffer.append('\0');
	    stringbuffer.append("Совет:");
	    stringbuffer.append('\n');
	    stringbuffer.append('\006');
	    stringbuffer.append('\0');
	    stringbuffer.append('\0');
	    if(correctCount == totalCount)
		stringbuffer.append("Вы закончили обучение по этой теме. Можете переходить к следующей.");
	    else
		stringbuffer.append("Спустя некоторое время, обязательно повторите этот урок.");
	    break;
	}
	PageManager.layoutPage(stringbuffer.toString(), GameCanvas.layout[2], GameCanvas.layout[3]);
	resetSession();
	GameCanvas.currentPageName = "c0101";
	PageManager.currentPage = PageManager.findPageIndex("c0101");
	stringbuffer.setLength(0);
    }

    /**
     * Draws one 5x5 marker per question in a row ending 4 px inside the right edge of the layout
     * area, 7 px apart. E.g. layout x 0, width 240 and 20 questions start at x 96.
     */
    public static void drawQuestionMarkers(Graphics g) {
	int k = GameCanvas.layout[0] + GameCanvas.layout[2] - questionTotal * 7 - 4;
	int j = GameCanvas.layout[1] + 1;
	for(int i = 0; i < questionTotal; i++) {
	    // Sprite x is result * 4 (0, 4 or 8) at y 180; anchor 3 centres the marker on the point.
	    g.drawRegion(GameCanvas.spriteSheet, currentQuestions[i][2] << 2, 180, 5, 5, 0, k + i * 7, j, 3);
	    if(i == cursor - 1)
		g.drawRegion(GameCanvas.spriteSheet, 12, 180, 5, 5, 0, k + i * 7, j, 3);
	}

    }

    /**
     * Fills all 8 history entries with activationState and the layout width and height, then
     * stores page "sm00" in entry 1 and sets the canvas state to 2.
     */
    private static void resetSession() {
	for(int i = 0; i < 8; i++) {
	    PageManager.history[i][0] = (short)GameCanvas.activationState;
	    PageManager.history[i][1] = (short)GameCanvas.layout[2];
	    PageManager.history[i][2] = (short)GameCanvas.layout[3];
	}

	PageManager.history[1][0] = (short)PageManager.findPageIndex("sm00");
	GameCanvas.state = 2;
    }

    /**
     * Handles input for the grid (state 1) and for answering (state 2); other states ignore keys.
     */
    public static void handleKey(int key) {
	switch(state) {
	case 1:
	    if(key == -1)
		if(GameCanvas.layout[2] < GameCanvas.layout[3])
		    selectedItem -= 5;
		else
		    selectedItem -= 8;
	    if(key == -2)
		if(GameCanvas.layout[2] < GameCanvas.layout[3])
		    selectedItem += 5;
		else
		    selectedItem += 8;
	    if(key == -3)
		selectedItem--;
	    if(key == -4)
		selectedItem++;
	    // Moving below 0 wraps to the last ticket; moving past the last ticket wraps to 0, the
	    // random entry.
	    if(selectedItem < 0)
		selectedItem = questionCounts[currentTopic];
	    if(selectedItem > questionCounts[currentTopic])
		selectedItem = 0;
	    // While activationState is 0 in mode 0, tickets above 5 and the random entry are replaced
	    // by a random ticket from 1 to 4.
	    if(GameCanvas.activationState == 0 && mode == 0 && (selectedItem > 5 || selectedItem == 0))
		selectedItem = GameCanvas.random.nextInt(4) + 1;
	    if(key == -5) {
		prepareQuestions();
		timeLimit = 1200;
		paused = false;
		state = 2;
	    }
	    break;

	case 2:
	    // While paused, any key only unpauses.
	    if(paused) {
		paused = false;
		return;
	    }
	    // number keys select an answer directly
	    if(key > 48 && key <= PageManager.keyCount + 48) {
		PageManager.cursorPositions[PageManager.currentPage] = (short)(key - 49);
		key = -5;
	    }
	    // Up and down go to PageManager. Any other key first dismisses a shown comment and does
	    // nothing else.
	    if(key == -1 || key == -2)
		PageManager.handleKey(key);
	    else if(showingComment) {
		showingComment = false;
		return;
	    }
	    if(key == -5 && PageManager.cursorPositions[PageManager.currentPage] >= 0 && PageManager.cursorPositions[PageManager.currentPage] < PageManager.keyCount) {
		// intern() lets == match the literal; a target of "1" marks the chosen answer as correct.
		if(PageManager.keyTargets[PageManager.cursorPositions[PageManager.currentPage]].intern() == "1") {
		    answerStates[currentQuestions[cursor - 1][1]]++;
		    currentQuestions[cursor - 1][2] = 1;
		} else {
		    answerStates[currentQuestions[cursor - 1][1]]--;
		    currentQuestions[cursor - 1][2] = 0;
		    if(mode == 2 && helpMode == 1) {
			showingComment = true;
			// Stepping back here cancels the increment below, so the same question is asked again.
			cursor--;
		    }
		}
		// Passing the last question builds the result page.
		if(++cursor > questionTotal) {
		    buildResultText();
		    resetSession();
		}
		if(mode == 0 && timeLimit <= 0) {
		    buildResultText();
		    resetSession();
		}
	    }
	    // The left soft key, or left when softKeys is 0, shows the comment and counts as a miss in
	    // modes 1 and 2. In mode 0 it pauses instead.
	    if(key == -6 || Options.softKeys == 0 && key == -3)
		if(mode > 0) {
		    answerStates[currentQuestions[cursor - 1][1]]--;
		    showingComment = true;
		} else {
		    paused = true;
		}
	    // The right soft key, or right when softKeys is 0, leaves the quiz without a result page.
	    if(key == -7 || Options.softKeys == 0 && key == -4)
		resetSession();
	    break;
	}
    }

    /**
     * Fills questionRecords from the three-byte records in resource s, sizes topics and
     * questionCounts, then reads the titles from them.dat.
     */
    public static void loadTopics(String s) {
	topicCount = 0;
	short ticketCounts[] = new short[24];
	ticketCounts[0] = 40;
	int i = PageManager.findPageIndex("e0101");
	int k = 0;
	// Record n points to page index("e0101") + 2n. E.g. with "e0101" at index 100, record 1 is
	// page 102 and record 799 is page 1698.
	for(int j = i; j < i + 1600; j += 2) {
	    questionRecords[k][0] = (short)j;
	    k++;
	}

	for(int l = 1; l < 24; l++)
	    ticketCounts[l] = 0;

	// Each record is three bytes, topic, ticket and position, stored in columns 1 to 3 in file
	// order.
	int i1 = -1;
	int j1 = 0;
	DataInputStream datainputstream = new DataInputStream(TopicQuiz.class.getResourceAsStream(s));
	try
	{
	    while((i1 = datainputstream.read()) != -1) 
	    {
		questionRecords[j1][1] = (short)i1;
		questionRecords[j1][2] = (short)datainputstream.read();
		questionRecords[j1][3] = (short)datainputstream.read();
		if(questionRecords[j1][1] > topicCount)
		    topicCount = questionRecords[j1][1];
		if(ticketCounts[questionRecords[j1][1]] < questionRecords[j1][2])
		    ticketCounts[questionRecords[j1][1]] = questionRecords[j1][2];
		j1++;
	    }
	    datainputstream.close();
	}
	catch(Exception ex) 
	{
	    System.err.println((new StringBuffer()).append("Error load ").append(s).toString());
	}
	// Arrays get the highest topic number plus one entries, so topic numbers index them directly.
	topics = new String[++topicCount];
	questionCounts = new int[topicCount];
	for(int k1 = 0; k1 < topicCount; k1++)
	    questionCounts[k1] = ticketCounts[k1];

	StringBuffer stringbuffer = new StringBuffer();
	datainputstream = new DataInputStream(TopicQuiz.class.getResourceAsStream("/dat/them.dat"));
	try
	{
	    // Each line is "<number> <title>". Bytes below 32 are dropped, and a newline stores the
	    // line.
	    while((i1 = datainputstream.read()) != -1) 
	    {
		// map Windows-1251 Cyrillic letters to Unicode
		if(i1 >= 32)
			stringbuffer.append((char)(i1 < 192 || i1 > 255 ? i1 : i1 + 848));
		if(i1 == 10) 
		{
		    char digits[];
		    int topic;
		    // The number is the one or two digits before the first space, e.g. "12 Title" gives
		    // topic 12.
		    if((digits = stringbuffer.toString().substring(0, stringbuffer.toString().indexOf(" ")).trim().toCharArray()).length == 1)
			topic = digits[0] - 48;
		    else
			topic = (digits[0] - 48) * 10 + (digits[1] - 48);
		    topics[topic] = stringbuffer.toString().substring(stringbuffer.toString().indexOf(" ") + 1).trim();
		    stringbuffer.setLength(0);
		}
	    }
	    datainputstream.close();
	    return;
	}
	catch(Exception exception) {
	    System.err.println("Error load /them.dat");
	}
     }
}
