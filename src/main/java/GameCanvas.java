/*
 * Drives the whole application screen. run repaints in a loop while state stays above zero, and
 * paint draws the margins and content box, then the view that state selects. State 1 plays an
 * intro, loads the data files and settings and computes layout, then moves to state 2, which shows
 * PageManager pages. States 3, 4 and 5 hand drawing to TopicQuiz, Keyboard and Options, and
 * keyPressed routes keys to the same owners. Other classes read the static width, height and
 * layout values, so layout must be computed in state 1 before pages are laid out.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class GameCanvas extends Canvas implements Runnable {
    public static Random random = new Random();
    public static int width = 0;
    public static int height = 0;
    /**
     * Screen mode: 0 stops the run loop, 1 is the intro, 2 shows pages, 3 runs the quiz, 4 is
     * number entry with Keyboard and 5 is settings.
     */
    public static int state = 1;
    public static Image spriteSheet = null;
    /**
     * Intro frame counter: values 1 to 47 animate, 48 triggers loading, and it is set to 0 once
     * the intro ends.
     */
    private static int introFrames = 1;
    /**
     * The content box as left x, top y, width and height. Every value is zero until state 1
     * finishes, so earlier frames draw no margins and an empty box.
     */
    public static int[] layout = new int[4];
    private static Image carImage = null;
    public static String pendingUrl = "";
    public static String currentPageName = "";
    /**
     * Holds 1 while the stored activation record matches the expected key. paint drops it to 0 on
     * a mismatch, and ActivationTask sets it back to 1 after a successful activation.
     */
    public static int activationState = 1;
    private Timer timer = new Timer();
    private TimerTask timerTask = new CountdownTask();
    
    public final void run () {
        Options.loadPartnerId();
        // The countdown ticks once per second from the start. Timer.schedule throws
        // IllegalStateException if the same task is scheduled twice, so run must not be called
        // again on this instance.
        timer.schedule(timerTask, 1000, 1000);
        activationState = 1;
        introFrames = 1; state = 1;
        // Each pass asks for a repaint and waits for it with serviceRepaints, then sleeps 10 ms.
        // Setting state to 0, as a cancel in keyPressed does, ends the loop.
        while(state > 0) {
            repaint();
            serviceRepaints();
            try { Thread.sleep(10); } catch (InterruptedException ex) { ex.printStackTrace(); }
        }
    }
    protected final void paint(Graphics g) {
        // The clip size is taken as the screen size, and DataFetcher and the layout code read
        // these statics.
        width = g.getClipWidth();
        height = g.getClipHeight();
        int i = 0;
        g.setColor(0xe3, 0xef, 0xf3);
        // Fills the background below the 180 px tall sprite strips.
        g.fillRect(0, 180, width, height-180);
        if (spriteSheet == null) try { spriteSheet = Image.createImage("/scr.png"); } catch (IOException ex) { ex.printStackTrace(); }
        Font f;
        g.setFont(f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Tiles the 16x180 strip inward from both edges until the margin layout[0] is covered.
        for (i = 0; i < layout[0]; i += 16) {
            g.drawRegion(spriteSheet, 0, 0, 16, 180, Sprite.TRANS_NONE, i, 0, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(spriteSheet, 0, 0, 16, 180, Sprite.TRANS_NONE, width-i, 0, Graphics.TOP | Graphics.RIGHT);
        }
        // Screens at least 320 px wide have room for the 15x106 decoration, centered in the left
        // margin.
        if (width >= 320 && state > 1)
            g.drawRegion(spriteSheet, 16, 0, 15, 106, Sprite.TRANS_NONE, layout[0]/2, height/2, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(0x82, 0xbf, 0xdb);
        // Draws a header band one font height tall over the box, then the border, and fills the
        // box inset by one pixel.
        g.fillRect(layout[0], 0, layout[2], layout[1]);
        g.setColor(0xc5, 0xc5, 0xc5);
        g.drawRect(layout[0], layout[1], layout[2], layout[3]);
        g.setColor(0xa5, 0xd2, 0xe7);
        g.drawRect(layout[0]+1, layout[1]+1, layout[2]-1, layout[3]-1);
        g.setColor(0xe2, 0xee, 0xf3);
        g.fillRect(layout[0]+1, layout[1]+1, layout[2]-1, layout[3]-1);
        
        // The car image is kept only while pages are shown and released in every other state.
        if (state != 2 && carImage != null) carImage = null;
        
        switch (state) {
            case 1:
                // Both strings are interned, so == compares their contents. Any stored value other
                // than the key built from appCode marks the app as not activated, and once set to
                // 0 this check no longer runs.
                if (activationState == 1 && Options.accessRecordStore("activation", "", 0, 0x30).intern() != Options.buildActivationKey(Options.appCode).intern())
                    activationState = 0;
                // During the intro the strip covers the full width instead of only the margins.
                for (i = 0; i < width; i += 16)
                    g.drawRegion(spriteSheet, 0, 0, 16, 180, Sprite.TRANS_NONE, i, 0, Graphics.TOP | Graphics.LEFT);
                // On frames 1 to 47 the slice grows to 15 px and then stays at that width.
                // Transform 5 is Sprite.TRANS_ROT90, so the region is turned a quarter turn, with
                // its bottom edge one pixel above the vertical center.
                if (introFrames > 0 && introFrames < 48) {
                    i = introFrames; if (i > 15) i = 15;
                    g.drawRegion(spriteSheet, 16, 0, i, 106, 5, width/2, height/2-1, Graphics.BOTTOM | Graphics.HCENTER);
                    introFrames++;
                } else {
                    g.drawRegion(spriteSheet, 16, 0, 15, 106, 5, width/2, height/2-1, Graphics.BOTTOM | Graphics.HCENTER);
                    // Runs on frame 48: every data file and the settings are loaded on the
                    // painting thread, within a single frame.
                    ImageBank.loadTable("/dat/pics.dat");
                    PageManager.loadIndex("/dat/pages.ind");
                    TopicQuiz.loadTopics("/dat/exam.dat");
                    Options.loadSettings();
                    // If less than a tenth of the heap is free, it collects garbage and pauses 60
                    // ms before going on.
                    if (Runtime.getRuntime().freeMemory() < Runtime.getRuntime().totalMemory()/10) {
                        System.gc();
                        try { Thread.sleep(60); } catch (InterruptedException ex) { ex.printStackTrace(); }
                    }
                    // Example: a 240 px wide, 320 px tall screen with a 14 px font gives margin 8,
                    // box width 232, top 14 and height 292, leaving only a left margin. A width of
                    // 320 gives margin 20 and box width 280, with equal margins on both sides.
                    layout[0] = width/30; layout[2] = width-layout[0];
                    layout[1] = f.getHeight(); layout[3] = height-(layout[1] << 1);
                    if (width >= 320) { layout[0] = width/16; layout[2] = width-(layout[0] << 1);}
                    // The start page depends on activationState. On screens narrower than 240 px,
                    // when reading the setting record returns ERR:NOREC, the page named scr_size
                    // is shown instead.
                    currentPageName = PageManager.getPageName(activationState).intern();
                    if (width < 240 && Options.accessRecordStore("setting", "", 0, 0x328).intern() == "ERR:NOREC") currentPageName = "scr_size";
                    PageManager.currentPage = 2;
                    introFrames = 0;
                    state = 2;
                }
                // Adds 50 ms per intro frame on top of the loop's 10 ms, so the 47 animated frames
                // take at least about 2.8 s.
                try { Thread.sleep(50); } catch (InterruptedException ex) { ex.printStackTrace(); }
                break;
            case 2:
                // Pages 0 and 1 show the car image. Its x is the box's right end plus part of the
                // margin: for width 240, 16/3 = 5 plus 232 gives 237. The image's bottom sits 2 px
                // below the box.
                if (PageManager.currentPage < 2) {
                    if (carImage == null) try { carImage = Image.createImage("/car.png"); } catch (IOException ex) { ex.printStackTrace(); }
                    i = (layout[0] << 1)/3+layout[2];
                    if (width >= 320) i = layout[0]*3/2+layout[2];
                    g.drawImage(carImage, i, layout[1]+layout[3]+2, Graphics.BOTTOM | Graphics.RIGHT);
                }
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.setColor(0xe3, 0xef, 0xf3);
                g.drawString(PageManager.title, width/2, 0, Graphics.TOP | Graphics.HCENTER);
                // Pages are not drawn while PageManager is busy, and ActivationTask waits on the
                // same flag. A page sits 8 px inside the box sides and 4 px below its top, with
                // one font height left free at the bottom.
                if (!PageManager.busy) PageManager.drawPage(g, currentPageName, layout[0]+8, layout[1]+4, layout[2]-16, layout[3]-f.getHeight());
                // currentPageName needs at least three characters or substring throws. Names
                // starting with inf, in any case, show partnerId at the top right unless it is the
                // same string object as the literal 00.
                if ( currentPageName.substring(0, 3).toLowerCase().intern() == "inf" && Options.partnerId != "00") {
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    g.setColor(0xf0, 0xf0, 0xf0);
                    g.drawString(Options.partnerId, width, 0, Graphics.TOP | Graphics.RIGHT);
               }
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.setColor(0x08, 0x08, 0x08);
                // The soft key labels come from link slots 6 (left) and 7 (right).
                g.drawString(PageManager.links[6][0], 4, height-1, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(PageManager.links[7][0], width-4, height-1, Graphics.BOTTOM | Graphics.RIGHT);
                // During a download the right label is painted over with the cancel label,
                // matching the cancel keys handled in keyPressed.
                if (DataFetcher.loading) {
                    g.setColor(0xe3, 0xef, 0xf3);
                    g.fillRect(0, height-f.getHeight()+1, width, f.getHeight());
                    g.setColor(0x08, 0x08, 0x08);
                    g.drawString("отмена", width-4, height-1, Graphics.BOTTOM | Graphics.RIGHT);
                }
                break;
            case 3:
                switch (TopicQuiz.state) {
                    // Topic state 0 turns the topic menu into an ordinary page and goes back to
                    // page mode, so PageManager handles the menu.
                    case 0:
                        PageManager.layoutPage(TopicQuiz.buildTopicMenu(), layout[2], layout[3]);
                        state = 2;
                        break;
                    case 1:
                        TopicQuiz.drawTopicGrid(g);
                        break;
                    case 2:
                        // Mode 2 builds its question list lazily, on the first frame that finds it
                        // empty.
                        if (TopicQuiz.mode == 2 && TopicQuiz.questionTotal == 0) TopicQuiz.prepareQuestions();
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                        g.setColor(0xe3, 0xef, 0xf3);
                        switch (TopicQuiz.mode) {
                            case 0:
                                String minutes;
                                // Formats timeLimit as mm:ss with leading zeros: 125 gives minutes
                                // 02 and seconds 125-120 = 5, shown as 02:05. Values of 100
                                // minutes or more print in full.
                                minutes = Integer.toString(TopicQuiz.timeLimit/60);
                                if (TopicQuiz.timeLimit/60 < 10) {
                                    minutes = new StringBuffer().append("0").append(Integer.toString(TopicQuiz.timeLimit/60)).toString();
                                }
                                String seconds = Integer.toString(TopicQuiz.timeLimit - (TopicQuiz.timeLimit/60)*60);
                                if (TopicQuiz.timeLimit - (TopicQuiz.timeLimit/60)*60 < 10) {
                                    seconds = new StringBuffer().append("0").append(Integer.toString(TopicQuiz.timeLimit - (TopicQuiz.timeLimit/60)*60)).toString();
                                }
                                // The mode 0 header shows the countdown and mode 1 shows the topic
                                // instead. Both count against a fixed 20, while mode 2 uses
                                // questionTotal.
                                g.drawString(new StringBuffer().append("Б ").append(Integer.toString(TopicQuiz.selectedItem)).append(", В ").append(Integer.toString(TopicQuiz.cursor)).append("/20").append(" (").append(minutes).append(":").append(seconds).append(")").toString(), width/2, -1, Graphics.TOP | Graphics.HCENTER);
                                break;
                            case 1: 
                                g.drawString(new StringBuffer().append("T ").append(Integer.toString(TopicQuiz.currentTopic)).append(", Б ").append(Integer.toString(TopicQuiz.selectedItem)).append(", В ").append(Integer.toString(TopicQuiz.cursor)).append("/20").toString(), width/2, -1, Graphics.TOP | Graphics.HCENTER);
                                break;
                            case 2:
                                g.drawString(new StringBuffer().append("Вопрос ").append(Integer.toString(TopicQuiz.cursor)).append("/").append(Integer.toString(TopicQuiz.questionTotal)).toString(), width/2, -1, Graphics.TOP | Graphics.HCENTER);
                                break;
                        }
                        // cursor is 1-based. The first column of currentQuestions[cursor-1] is a
                        // page index, which getPageName turns into a page name.
                        if (!PageManager.busy && !TopicQuiz.showingComment) {
                            PageManager.drawPage(g, PageManager.getPageName(TopicQuiz.currentQuestions[TopicQuiz.cursor-1][0]).intern(), layout[0]+8, layout[1]+4, layout[2]-16, layout[3]-f.getHeight());
                            if (TopicQuiz.mode < 2) TopicQuiz.drawQuestionMarkers(g);
                            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                            g.setColor(0x08, 0x08, 0x08);
                            // The left label reads pause only in timed mode 0 and help in the
                            // other modes.
                            if (TopicQuiz.mode > 0) g.drawString("помощь", 4, height-1, Graphics.BOTTOM | Graphics.LEFT);
                            else g.drawString("пауза", 4, height-1, Graphics.BOTTOM | Graphics.LEFT);
                            g.drawString("отмена", width-4, height-1, Graphics.BOTTOM | Graphics.RIGHT);
                        } else {
                            // While PageManager is busy or a comment is shown, it draws the
                            // comment page instead: the question's page name with its first
                            // character replaced by c.
                            PageManager.drawPage(g, new StringBuffer().append("c").append(PageManager.getPageName(TopicQuiz.currentQuestions[TopicQuiz.cursor-1][0]).substring(1)).toString().intern(), layout[0]+8, layout[1]+4, layout[2]-16, layout[3]-f.getHeight());
                            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                            g.setColor(0x08, 0x08, 0x08);
                            g.drawString("назад", width/2, height-1, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                        // Draws the pause text twice, dark and then red one pixel up and left,
                        // which gives it a shadow.
                        if (TopicQuiz.mode == 0 && TopicQuiz.paused) {
                            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                            g.setColor(0x08, 0x08, 0x08);
                            g.drawString("ПАУЗА", width/2+1, height/2+1, Graphics.TOP | Graphics.HCENTER);
                            g.setColor(0xf0, 0x08, 0x08);
                            g.drawString("ПАУЗА", width/2, height/2, Graphics.TOP | Graphics.HCENTER);
                        }
                        break;
                }
                break;
            case 4:
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.setColor(0xe3, 0xef, 0xf3);
                g.drawString("ваш номер", width/2, 0, Graphics.TOP | Graphics.HCENTER);
                Keyboard.drawKeyboard(g);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.setColor(0x08, 0x08, 0x08);
                // The prompt lines sit 10 and 11 font heights below the top of the screen.
                g.drawString("Введите ваш", width/2, f.getHeight()*10, Graphics.TOP | Graphics.HCENTER);
                g.drawString("номер телефона", width/2, f.getHeight()*11, Graphics.TOP | Graphics.HCENTER);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.setColor(0x08, 0x08, 0x08);
                g.drawString("очистить", 4, height-1, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString("далее", width-4, height-1, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 5:
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.setColor(0xe3, 0xef, 0xf3);
                g.drawString("настройки", width/2, 0, Graphics.TOP | Graphics.HCENTER);
                Options.drawSettings(g);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.setColor(0x08, 0x08, 0x08);
                g.drawString("помощь", 4, height-1, Graphics.BOTTOM | Graphics.LEFT);
                // The ok label is centered at two thirds of the width rather than placed at the
                // right edge.
                g.drawString("ок", (width << 1)/3, height-1, Graphics.BOTTOM | Graphics.HCENTER);
                break;
        }
        // The progress box is drawn last, so it covers every state's view.
        if (DataFetcher.loading) DataFetcher.drawProgress(g, width, height);
    }
    protected final void keyPressed(int keyCode) {
        // Keys -4 and -7 cancel a running download. They clear the pending URL and set state 0,
        // which ends the run loop.
        if ((keyCode == -4 || keyCode == -7) && DataFetcher.loading) {
            DataFetcher.loading = false;
            pendingUrl = "";
            state = 0;
        }
        // Each remaining state owns its keys. State 2 drops keys while PageManager is busy, and
        // states 0 and 1 ignore them.
        switch (state) {
            case 2:
                if (!PageManager.busy) PageManager.handleKey(keyCode);
                break;
            case 3:
                TopicQuiz.handleKey(keyCode);
                break;
            case 4:
                Keyboard.handleKey(keyCode);
                break;
            case 5:
                Options.handleSettingsKey(keyCode);
                break;
        }
    }
}
