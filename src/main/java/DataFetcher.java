/*
 * Downloads the text at the static url with an HTTP GET and shows progress as a centered box with
 * a 100 px bar. fetchData keeps the open connection and stream in static fields and updates
 * statusText and progress while it reads. It returns the body, or an empty string on any
 * IOException, and closeConnection releases both fields. The canvas calls drawProgress while the
 * public loading flag is set, and drawProgress only reads statusText and progress.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DataFetcher {
    public static String url = null;
    public static boolean loading = false;
    private static String statusText = "";
    /**
     * Runs from 0 to 100 and is drawn directly as the filled width, in pixels, of the 100 px bar.
     */
    private static int progress = 0;
    private static HttpConnection connection = null;
    private static InputStream inputStream = null;
    public static void drawProgress(Graphics g, int w, int h) {
        Font f;
        g.setFont(f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int width;
        // The box is as wide as the wider of the status text and 100 px, plus two font heights;
        // for example, text 80 px wide with a 12 px font gives 124.
        if ((width = f.stringWidth("чтение данных")) < 100) width = 100;
        width += f.getHeight() << 1;
        g.setColor(0xe3, 0xef, 0xf3);
        g.fillRect(w/2-width/2-1, h/2-f.getHeight()-1, width+3, (f.getHeight() << 1)+3);
        g.setColor(0x88, 0xbb, 0xdd);
        g.drawRect(w/2-width/2, h/2-f.getHeight(), width, f.getHeight() << 1);
        g.setColor(0x80, 0x80, 0xc8);
        g.fillRect(w/2-50, h/2-(f.getHeight()/4*3), progress, f.getHeight()/2);
        g.setColor(0x88, 0xbb, 0xdd);
        g.drawRect(w/2-50, h/2-(f.getHeight()/4*3), 100, f.getHeight()/2);
        g.setColor(0x40, 0x40, 0x40);
        g.drawString(statusText, w/2, GameCanvas.height/2-(f.getHeight()/4), Graphics.TOP | Graphics.HCENTER);
    }
    /**
     * Closes the stream before the connection and leaves the connection open if the stream close
     * fails. Returns false if either close failed, and nulls each field only after it closes
     * successfully.
     */
    public static boolean closeConnection() {
        boolean ok = true;
        if (inputStream != null) try { inputStream.close(); inputStream = null; } catch (Exception e) { ok = false; }
        if (connection != null && ok) try { connection.close(); connection = null; } catch (Exception e) { ok = false; }
        return ok;
    }
    public static String fetchData() {
        int i = 0;
        int length = 0;
        StringBuffer data = new StringBuffer();
        progress = 0;
        statusText = "подключение";
        try {
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(HttpConnection.GET);
            // A non-200 response becomes an IOException, and its message is also kept as the
            // status text.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) throw new IOException(statusText = "ошибка: " + Integer.toString(connection.getResponseCode()));
            inputStream = connection.openInputStream();
            statusText = "чтение данных";
            // getLength gives -1 when no length is sent, which keeps progress at 0 and avoids
            // dividing by zero.
            length = (int)connection.getLength();
            int read;
            // progress is the percentage of bytes read so far
            while ((read = inputStream.read()) != -1) {
                // Each byte becomes one char, with no charset decoding.
                data.append((char)read);
                // i counts the bytes read before this one, so a 400-byte body ends at 399*100/400
                // = 99.
                if (length > 0) progress = i*100/length;
                i++;
            }
            closeConnection();
        } catch (IOException e) {
            // Partial data is thrown away, so a failed fetch always returns an empty string.
            data.setLength(0);
            statusText = "нет Inet'a";
        } finally {
            if (connection != null || inputStream != null) try { closeConnection(); } catch (Exception e ) {}
        }
        return data.toString();
    }
}
