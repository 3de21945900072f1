// Stand-in for the online translation service that GetToken and GetTranslate call, which cannot be
// reached here. It translates word by word with the small word table below; words it does not
// know pass unchanged. Start: java stubs/translator/TranslatorServer.java [port] (default 8080),
// on the loopback address only.
package translator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TranslatorServer {
    static final String[] LANGS = {"en", "de", "fr", "es", "ru"};
    static final String[][] WORDS = {
            {"hello", "hallo", "bonjour", "hola", "привет"},
            {"good", "gut", "bon", "bueno", "хороший"},
            {"day", "tag", "jour", "día", "день"},
            {"world", "welt", "monde", "mundo", "мир"},
            {"house", "haus", "maison", "casa", "дом"},
            {"water", "wasser", "eau", "agua", "вода"},
            {"dog", "hund", "chien", "perro", "собака"},
            {"cat", "katze", "chat", "gato", "кошка"},
            {"yes", "ja", "oui", "sí", "да"},
            {"thanks", "danke", "merci", "gracias", "спасибо"}};
    static final Pattern WORD = Pattern.compile("\\p{L}+");
    static final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("translation stand-in on http://localhost:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/token", ex -> {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            answer(ex, 200, token);
        });
        server.createContext("/translate", ex -> {
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String query = ex.getRequestURI().getQuery();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
                answer(ex, 401, "unknown token");
            } else if (text.isBlank() || query == null || !query.startsWith("to=")) {
                answer(ex, 400, "text and to= are needed");
            } else {
                String to = query.substring(3);
                int from = source(text);
                int target = Arrays.asList(LANGS).indexOf(to);
                Matcher words = WORD.matcher(text);
                StringBuilder out = new StringBuilder();
                while (words.find()) {
                    String word = words.group();
                    for (String[] row : WORDS) {
                        if (target >= 0 && row[from].equalsIgnoreCase(word)) {
                            word = row[target];
                            break;
                        }
                    }
                    words.appendReplacement(out, Matcher.quoteReplacement(word));
                }
                words.appendTail(out);
                answer(ex, 200, "{\"text\":" + quote(out.toString()) + ",\"to\":" + quote(to) + ",\"from\":\"" + LANGS[from] + "\"}");
            }
        });
        server.start();
        return server;
    }

    /** The table's language that holds most of the text's words; the first one on a tie. */
    static int source(String text) {
        int best = 0, bestCount = -1;
        for (int lang = 0; lang < LANGS.length; lang++) {
            int count = 0;
            Matcher words = WORD.matcher(text);
            while (words.find()) {
                for (String[] row : WORDS) {
                    if (row[lang].equalsIgnoreCase(words.group())) count++;
                }
            }
            if (count > bestCount) {
                best = lang;
                bestCount = count;
            }
        }
        return best;
    }

    static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            out.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return out.append('"').toString();
    }

    static void answer(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
