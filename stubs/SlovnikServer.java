/* Nahrada slovnikoveho serveru www.dictapp.example (stub, neni soucasti MIDletu).

 Maly HTTP server na localhost, ktery odpovida na /slovnik/slovnik.php jako server vyrobce:
 - ?EN2CZ&vyraz nebo ?CZ2EN&vyraz, s &EXACTLY (pouze shodne) nebo &PARTLY (obsahujici text):
   preklad ze stejneho seznamu slov, z jakeho je databaze MIDletu, radek "vyraz - preklad";
 - ?EN2CZ&verze&VERSION: porovna verzi s nejnovejsi verzi zadanou pri spusteni;
 - cokoliv jineho: 400.
 MIDlet sem smeruji standardni nastaveni proxy JVM: -Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port>.

 Spusteni: java stubs/SlovnikServer.java <port> <nejnovejsi verze> [seznam slov]
 */
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.TreeSet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class SlovnikServer implements HttpHandler
{
    /** Dvojice "anglicky TAB cesky" */
    private List<String> pairs;
    /** Nejnovejsi verze aplikace */
    private String newestVersion;

    public static void main(String[] args) throws Exception
    {
        SlovnikServer handler = new SlovnikServer();
        handler.newestVersion = args[1];
        handler.pairs = Files.readAllLines(Paths.get(args.length > 2 ? args[2] : "src/main/dict/slovnik.txt"));

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/slovnik/slovnik.php", handler);
        server.start();
        System.out.println("Slovnikovy server na localhost:" + args[0] + ", nejnovejsi verze " + args[1]);
    }

    public void handle(HttpExchange exchange) throws java.io.IOException
    {
        String query = exchange.getRequestURI().getRawQuery();
        String[] parts = query == null ? new String[0] : query.split("&");
        int status = 200;
        String answer;
        try
        {
            if(parts.length == 3 && parts[2].equals("VERSION"))
                answer = checkVersion(parts[1]);
            else if(parts.length >= 2 && parts.length <= 3 && (parts[0].equals("EN2CZ") || parts[0].equals("CZ2EN")))
                answer = translate(parts[0].equals("EN2CZ"), URLDecoder.decode(parts[1], "UTF-8").toLowerCase(),
                        parts.length == 3 ? parts[2] : "");
            else
                throw new IllegalArgumentException("Neznamy dotaz");
        }
        catch(IllegalArgumentException e) // vcetne NumberFormatException
        {
            status = 400;
            answer = "Chybny dotaz: " + query + "\n";
        }
        byte[] body = answer.getBytes("US-ASCII");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=US-ASCII");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Najde vyrazy: zacinajici (mode ""), shodne (EXACTLY) nebo obsahujici text (PARTLY) */
    private String translate(boolean englishToCzech, String term, String mode)
    {
        if(!mode.equals("") && !mode.equals("EXACTLY") && !mode.equals("PARTLY"))
            throw new IllegalArgumentException(mode);
        TreeSet<String> lines = new TreeSet<String>();
        for(String pair : pairs)
        {
            int tab = pair.indexOf('\t');
            if(tab < 0) continue;
            String word = englishToCzech ? pair.substring(0, tab) : pair.substring(tab + 1);
            String translation = englishToCzech ? pair.substring(tab + 1) : pair.substring(0, tab);
            if(mode.equals("EXACTLY") ? word.equals(term) : mode.equals("PARTLY") ? word.contains(term) : word.startsWith(term))
                lines.add(word + " - " + translation + "\n");
        }
        if(lines.isEmpty()) return "Vyraz nebyl nalezen.\n";
        return String.join("", lines);
    }

    /** Porovna verzi cislo po cisle s nejnovejsi verzi */
    private String checkVersion(String version)
    {
        String[] mine = version.split("\\.");
        String[] newest = newestVersion.split("\\.");
        for(int i = 0; i < Math.max(mine.length, newest.length); i++)
        {
            int a = i < mine.length ? Integer.parseInt(mine[i]) : 0;
            int b = i < newest.length ? Integer.parseInt(newest[i]) : 0;
            if(a < b) return "Je k dispozici nova verze " + newestVersion + ".\n";
            if(a > b) break;
        }
        return "Verze " + version + " je nejnovejsi.\n";
    }
}
