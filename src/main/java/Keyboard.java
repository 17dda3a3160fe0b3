/*
 * Implements an on-screen keyboard for typing a short code and sending it as a page request.
 * drawKeyboard paints a 10-column, 4-row grid holding '0'–'9' then 'A'–'Z', followed by CLS and OK
 * buttons. handleKey moves the cursor, appends to the typed text, clears it, or submits it. The
 * two methods share the static cursor, input and selectedCode fields. handleKey appends
 * selectedCode, and only drawKeyboard sets that field from the cursor, so each cursor move needs a
 * redraw before the next selection.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Keyboard {

    /**
     * Character code under the cursor, refreshed on every drawKeyboard pass and read by handleKey
     * when a key is chosen.
     */
    private static int selectedCode = 0x30;
    /**
     * Grid index 0..39 counted row by row; 0..35 are characters, 36 is CLS and 37 is OK.
     */
    private static int cursor = 0;
    private static String input = "";

    public static void drawKeyboard(Graphics g) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(font);
        // коэф размера клавиши
        int k = (6 * font.getHeight()) / 5;
        // отрисовка клавиатуры
        int i = 0;
        // первый код символа
        int code = 0x30;
        // handleKey moves the cursor without bounds, so the range is enforced here; cells 38 and
        // 39 are covered by the OK button and can never be selected.
        if (cursor < 0) {
            cursor = 0;
        }
        if (cursor > 37) {
            cursor = 37;
        }

        g.setColor(0xA0, 0xA0, 0xA0);
        g.drawRect(GameCanvas.width / 2 - k * 5, font.getHeight() << 1, k * 10, font.getHeight());
        g.setColor(0x40, 0x40, 0xDC);
        g.drawString(input, (GameCanvas.width / 2), (font.getHeight() << 1), Graphics.TOP | Graphics.HCENTER);
        int y;
        // Key size k is 6/5 of the font height. The loops step k across 10 columns centred on the
        // screen and 4 rows starting at four font heights down, giving 40 cells.
        for (y = (font.getHeight() << 2); y < (font.getHeight() << 2) + (k << 2); y += k) {
            for (int x = (GameCanvas.width / 2) - k * 5; x < (GameCanvas.width / 2) + k * 5; x += k) {
                g.setColor(0xA0, 0xA0, 0xA0);
                g.drawRect(x, y, k, k);
                // подсветка выбранной клавиши
                g.setColor(0x80, 0x80, 0x80);
                if (i == cursor) {
                    g.setColor(0xDC, 0x40, 0x40);
                    // Example: cursor 12 is row 1, column 2. Codes run '0'..'9' for i = 0..9 and
                    // then 'A' from i = 10, so cell 12 holds 'C'.
                    selectedCode = code;
                }

                // символы от '0' до 'Z'
                if (code <= 0x5A) {
                    g.drawChar((char) code, x + k / 2, y + k / 8, Graphics.TOP | Graphics.HCENTER);
                    code++;
                    // обойти символы от 0x3A до 0x40
                    if (code >= 0x3A && code < 0x41) {
                        code = 0x41;
                    }
                }
                // After 'Z' (0x5A) the code stops advancing, so cells 36..39 get no character and
                // are painted over below.
                i++;
            }
        }
        g.setColor(227, 239, 243);
        // When the loops end, y is one row past the grid, so y - k is the last row. The fills
        // blank columns 6–7 for CLS and 8–9 for OK, each 2k wide.
        g.fillRect((GameCanvas.width / 2) + k + 1, y - k + 1, (k << 1) - 2 + 1, k - 2 + 1);
        g.fillRect((GameCanvas.width / 2) + (k << 1) + k + 1, y - k + 1, (k << 1) - 2 + 1, k - 2 + 1);
        g.setColor(0xA0, 0xA0, 0xA0);
        if (cursor == 36) {
            g.setColor(0xDC, 0x40, 0x40);
        }
        g.drawString("CLS", (GameCanvas.width / 2) + (k << 1), y - k + k / 8, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xA0, 0xA0, 0xA0);
        if (cursor == 37) {
            g.setColor(0xDC, 0x40, 0x40);
        }
        g.drawString("OK", (GameCanvas.width / 2) + (k << 2), y - k + k / 8, Graphics.TOP | Graphics.HCENTER);
    }

    public static void handleKey(int key) {
        // A digit key (48..57) jumps to that digit's cell in the top row and falls through as a
        // select (-5), so it appends the digit at once. Example: key 53 gives cursor 5 and appends
        // '5'.
        if (key >= 48 && key <= 57) {
            selectedCode = key;
            cursor = key - 48;
            key = -5;
        }

        // -1/-2 move a whole row (10 cells) up or down, and -3/-4 move one cell left or right.
        // Clamping is left to the next drawKeyboard call.
        if (key == -1) {
            cursor -= 10;
        }
        if (key == -2) {
            cursor += 10;
        }
        if (key == -3) {
            cursor--;
        }
        if (key == -4) {
            cursor++;
        }

        if (key == -5) {
            // The appended character is whatever the last draw stored in selectedCode.
            if (cursor <= 35) {
                input += (char) selectedCode;
            }
            // CLS очистить ввод
            if (cursor == 36) {
                key = -6;
            }
            // OK
            if (cursor == 37) {
                key = -7;
            }
        }
        // CLS
        if (key == -6) {
            input = "";
        }
        // OK
        if (key == -7) {
            GameCanvas.state = 2;
            // The activation key's first two characters are the app code prefix added by
            // buildActivationKey, so substring(2) sends only the device-derived part.
            PageManager.handleCommand("GETPAGE:" + "http://activation.example/twoact.php?p=" + Options.appCode + "&r=" + Integer.toString(GameCanvas.width) + "X" + Integer.toString(GameCanvas.height) + "&c=" + Options.buildActivationKey(Options.appCode).substring(2) + "&n=" + input);
        }
    }
}
