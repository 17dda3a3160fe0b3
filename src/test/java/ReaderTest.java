/*
 * Checks reading pages: following keys, scrolling, going back through history, drawing pictures,
 * and how a laid-out page yields its title, soft key links, keys and demo lock. It also covers
 * ImageBank's scaling, turning and white-to-transparent step, a picture on the last line, a key
 * running past the screen, and indexes whose offsets pass 64 KiB. Drawn results are checked by
 * reading pixels of the off-screen Image.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class ReaderTest extends Host {
    @Test
    public void readerFollowsKeysScrollsShowsPicturesAndGoesBack() throws Exception {
        start(240, 320, false);
        press(SELECT);
        assertEquals("p00", page());
        press(SELECT);
        assertEquals("p01", page());
        int p01 = PageManager.currentPage;
        press(DOWN);
        // scrollOffsets is kept per page number, so this page's offset is read by its index.
        assertTrue(PageManager.scrollOffsets[p01] > 0);
        press(UP);
        assertEquals(0, PageManager.scrollOffsets[p01]);
        press(LEFT_SOFT, LEFT_SOFT, DOWN, SELECT, SELECT);
        assertEquals("z01", page());
        int[] row = new int[240];
        boolean red = false;
        // Scans rows until it finds a pixel of 0xc80000, the red the image test reads at (6,6) of
        // znak1; the alpha byte is masked off.
        for (int y = 0; y < 320 && !red; y++) {
            screen.getRGB(row, 0, 240, 0, y, 240, 1);
            for (int x = 0; x < 240; x++) red |= (row[x] & 0xffffff) == 0xc80000;
        }
        assertTrue("the picture znak1 is drawn", red);
    }

    @Test
    public void pageLayoutReadsTitleSoftKeysKeysAndDemoLock() throws Exception {
        start(240, 320, false);
        press(SELECT);
        assertEquals("Правила", PageManager.title);
        assertEquals("назад", PageManager.links[6][0]);
        assertEquals("back", PageManager.links[6][1]);
        // The main rules page has five keys; the fourth leads to the demo lock page l_demo.
        assertEquals(5, PageManager.keyCount);
        assertTrue(text().contains("1. Общие положения"));
        assertEquals("page://p03", PageManager.keyTargets[2]);
        assertEquals("page://l_demo", PageManager.keyTargets[3]);
        press(DOWN, DOWN, DOWN);
        // cursorPositions is kept per page: three DOWNs put the cursor on key 3.
        assertEquals(3, PageManager.cursorPositions[PageManager.currentPage]);
        press(SELECT);
        assertEquals("l_demo", page());
        press(SELECT);
        assertEquals("Select on a page without keys takes link slot 5", "p00", page());
    }

    @Test
    public void backRetracesHistoryAndLeavesMainMenuUnlocked() throws Exception {
        start(240, 320, false);
        press(SELECT, SELECT, LEFT_SOFT);
        assertEquals("p00", page());
        press(LEFT_SOFT);
        // Two backs retrace p01, p00, then the first page of history, the main menu.
        assertEquals(PageManager.getPageName(0), page());
        assertEquals("page://sm00", PageManager.keyTargets[3]);
        press(DOWN, DOWN, DOWN, SELECT);
        assertEquals("sm00", page());
    }

    @Test
    public void imageBankBuildsScalesTurnsAndClearsWhite() throws Exception {
        start(240, 320, false);
        Image sign = ImageBank.getImage("znak1", 0, 0);
        assertEquals(40, sign.getWidth());
        int[] pixel = new int[1];
        sign.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // The alpha byte is 0 at the corner, where the picture is white.
        assertEquals("white background turns transparent", 0, pixel[0] >>> 24);
        sign.getRGB(pixel, 0, 1, 6, 6, 1, 1);
        assertEquals(0xffc80000, pixel[0]);
        assertEquals(60, ImageBank.getImage("znak1", 0, 15).getWidth());
        Image turned = ImageBank.getImage("razm1", 5, 0);
        assertEquals(20, turned.getWidth());
        assertEquals(60, turned.getHeight());
    }

    @Test
    public void pictureOnLastLineAndKeyRunningOffScreenAreDrawnAndFollowed() throws Exception {
        start(240, 320, false);
        PageManager.layoutPage("\0\7\0\200\5znak1Sign", 200, 260);
        // Each layout is painted at once, so a drawing failure with the picture on the last line
        // would stop the test here.
        paint();
        // A key to p00 whose label spans 41 lines, far taller than the 260-pixel area, so its end
        // lies beyond the first screen; SELECT must still follow it.
        StringBuffer key = new StringBuffer("\0\b\npage://p00");
        for (int i = 0; i < 40; i++) key.append("Sign\n");
        PageManager.layoutPage(key.append("Sign\t").toString(), 200, 260);
        paint();
        press(SELECT);
        assertEquals("a key whose end lies on the next screen", "p00", page());
    }

    @Test
    public void indexesReadOffsetsPastSixtyFourKiB() throws Exception {
        start(240, 320, false);
        PageManager.loadIndex("/big.ind");
        ImageBank.loadTable("/big.tbl");
        Field pages = PageManager.class.getDeclaredField("pageOffsets");
        Field pictures = ImageBank.class.getDeclaredField("pictureOffsets");
        pages.setAccessible(true);
        pictures.setAccessible(true);
        // 0x10005 is 65541, above 65535, so offsets read from both files exceed 16 bits.
        assertEquals(0x10005, ((int[]) pages.get(null))[0]);
        assertEquals(0x10005, ((int[]) pictures.get(null))[0]);
    }
}
