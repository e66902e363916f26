/*
 * Stand-in for the remote catalog and update server, which can't be had here. It answers from the
 * files in one folder, on 127.0.0.1:
 *   <any>.xml            an OPDS Atom feed, an entry per .mmd package (from its jar manifest)
 *   search.asp?q=<text>  the entries whose title or summary contains the text (any case)
 *   search.asp?id=<id>   the entry whose Part-Number is the id
 *   <any>.txt            the update description: the newest versionCode among the folder's
 *                        *-<versionCode>.apk files, then that APK's name
 *   <name>.mmd, .apk     the file itself
 * Run: java stubs/CatalogServer.java <folder> <port>; tests call CatalogServer.start(folder, 0).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CatalogServer {
    private static final Pattern APK = Pattern.compile(".*-(\\d+)\\.apk");

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("serving " + args[0] + " at http://127.0.0.1:" + server.getAddress().getPort() + "/catalog.xml");
    }

    /** Starts serving the folder; port 0 takes a free one (see getAddress()). */
    public static HttpServer start(final File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(folder, exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", e.toString().getBytes("UTF-8"));
            }
        });
        server.start();
        return server;
    }

    private static void answer(File folder, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + path.substring(0, path.lastIndexOf('/') + 1);
        File file = new File(folder, name);
        if (name.equals("search.asp")) {
            send(exchange, 200, "application/atom+xml", feed(folder, base, param(exchange, "q"), param(exchange, "id")));
        } else if (name.endsWith(".xml")) {
            send(exchange, 200, "application/atom+xml", feed(folder, base, null, null));
        } else if (name.endsWith(".txt")) {
            File newest = null;
            for (File f : files(folder, ".apk")) {
                if (APK.matcher(f.getName()).matches() && (newest == null || versionCode(f) > versionCode(newest))) {
                    newest = f;
                }
            }
            if (newest == null) {
                send(exchange, 404, "text/plain", "no APK".getBytes("UTF-8"));
            } else {
                send(exchange, 200, "text/plain", (versionCode(newest) + "\n" + newest.getName() + "\n").getBytes("UTF-8"));
            }
        } else if ((name.endsWith(".mmd") || name.endsWith(".apk")) && file.isFile()) {
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "text/plain", ("not found: " + path).getBytes("UTF-8"));
        }
    }

    /** The feed of the folder's packages; a non-null q or id keeps only the matching ones. */
    private static byte[] feed(File folder, String base, String q, String id) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:dcterms=\"http://purl.org/dc/terms\">\n"
                + "<title>Catalog</title>\n");
        for (File f : files(folder, ".mmd")) {
            Attributes a;
            try (JarFile jar = new JarFile(f)) {
                a = jar.getManifest().getMainAttributes();
            }
            String title = a.getValue("Title"), summary = a.getValue("Description");
            if (q != null && !(title + "\n" + summary).toLowerCase().contains(q.toLowerCase())
                    || id != null && !id.equals(a.getValue("Part-Number"))) {
                continue;
            }
            xml.append("<entry>\n <title>").append(escape(title))
                    .append("</title>\n <id>").append(escape(a.getValue("Part-Number")))
                    .append("</id>\n <updated>").append(escape(a.getValue("Updated-At")))
                    .append("</updated>\n <summary>").append(escape(summary))
                    .append("</summary>\n <link rel=\"http://opds-spec.org/acquisition\" type=\"application/mmd\" href=\"")
                    .append(escape(base + f.getName()))
                    .append("\"/>\n <dcterms:language>").append(escape(a.getValue("Language")))
                    .append("</dcterms:language>\n <dcterms:extent>").append(escape(a.getValue("Size")))
                    .append("</dcterms:extent>\n</entry>\n");
        }
        return xml.append("</feed>\n").toString().getBytes("UTF-8");
    }

    private static File[] files(File folder, String extension) {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(extension));
        files = files == null ? new File[0] : files;
        Arrays.sort(files);
        return files;
    }

    private static int versionCode(File apk) {
        Matcher m = APK.matcher(apk.getName());
        m.matches();
        return Integer.parseInt(m.group(1));
    }

    private static String param(HttpExchange exchange, String key) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(key + "=")) {
                return URLDecoder.decode(pair.substring(key.length() + 1), "UTF-8");
            }
        }
        return null;
    }

    private static String escape(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
