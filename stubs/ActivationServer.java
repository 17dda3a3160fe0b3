// STAND-IN for the maker's server http://activation.example/ (twoact.php, paysms.php, version.php),
// which can't be had. It answers in the program's page format (Windows-1251 bytes) and, as a licence
// server, always refuses: it never answers "ACT:OK". Start: java stubs/ActivationServer.java PORT
// and point the program at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ActivationServer {

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]));
    }

    public static HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ActivationServer::answer);
        server.start();
        return server;
    }

    static void answer(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        int status = 200;
        if (path.endsWith("/twoact.php")) {
            put(page, "ACT:NO");
            page(page, "Отказ", "Номер " + param(query, "n") + " не активирован.", null, null);
        } else if (path.endsWith("/paysms.php")) {
            page(page, "Оплата", "Для активации отправьте SMS с кодом программы " + param(query, "p") + ".",
                    "sms://1121:PDD2-" + param(query, "p"), "Отправить SMS");
        } else if (path.endsWith("/version.php")) {
            page(page, "Версия", "Ваша версия " + param(query, "v") + ". Других версий здесь нет.", null, null);
        } else {
            status = 404;
        }
        byte[] body = page.toByteArray();
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** \0, title, the back soft key, the text and an optional key, as the program's pages are laid out. */
    static void page(ByteArrayOutputStream page, String title, String text, String target, String label) {
        page.write(0);
        field(page, "\2", title);
        field(page, "\1\6\4back", "назад");
        put(page, text + "\n");
        if (target != null) {
            field(page, "\b", target);
            put(page, label + "\t\n");
        }
    }

    /** A command, then a value behind its length byte. */
    static void field(ByteArrayOutputStream page, String command, String value) {
        put(page, command);
        page.write(bytes(value).length);
        put(page, value);
    }

    static void put(ByteArrayOutputStream page, String text) {
        page.write(bytes(text), 0, bytes(text).length);
    }

    static String param(String query, String name) {
        if (query != null) for (String pair : query.split("&"))
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        return "";
    }

    static byte[] bytes(String text) {
        return text.getBytes(java.nio.charset.Charset.forName("windows-1251"));
    }
}
