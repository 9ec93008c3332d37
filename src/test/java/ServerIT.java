/*
 * Runs the stub dictionary server as a separate java process and routes the emulated MIDlet's HTTP
 * through it as a proxy. The tests check server lookups, the version check, and the error shown
 * when no server listens. Each test picks a free port, starts the stub there, sets options in
 * Nastaveni and reads the result titled Dokonceno. The stub is killed after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

/** Preklad a Kontrola verze pres nahradu slovnikoveho serveru (stubs/SlovnikServer.java) */
public class ServerIT extends Phone
{
    private Process server;

    /** Spusti nahradu serveru (pripadne s jinym seznamem slov) a nasmeruje na ni proxy telefonu */
    private void startServer(String newestVersion, String... wordList) throws Exception
    {
        int port = useProxyPort();
        ArrayList<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "stubs/SlovnikServer.java", Integer.toString(port), newestVersion));
        command.addAll(Arrays.asList(wordList));
        server = new ProcessBuilder(command).inheritIO().start();
        // Polls every 100 ms by opening a connection until the stub accepts one. After 30 s, the
        // last connection failure is rethrown.
        for(long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100))
        {
            try { new Socket("localhost", port).close(); return; }
            catch(java.io.IOException e) { if(System.currentTimeMillis() > end) throw e; }
        }
    }

    /** Nasmeruje proxy na volny port, kde nikdo neposloucha */
    private static int useProxyPort() throws Exception
    {
        // Port 0 lets the system pick a free port, which is then released so the stub can bind it.
        // noServer leaves that port unbound.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", Integer.toString(port));
        return port;
    }

    @After
    public void stopServer() throws Exception
    {
        if(server != null) server.destroy();
    }

    @Test
    public void alwaysAsksServer() throws Exception
    {
        startServer("1.0.0");
        // The stub returns its lines sorted from a TreeSet. The prefix car yields all five pairs,
        // taken from the same word list as the database.
        settings(2, 1, 0, 0);
        assertEquals("car - auto\ncar - vuz\ncard - karta\ncare - pece\ncarrot - mrkev\n",
                translate("EN -> CZ", "car", "Dokonceno"));
    }

    @Test
    public void serverOnlyWhenNotInDatabase() throws Exception
    {
        startServer("1.0.0");
        settings(1, 0, 2, 0);
        // arr is found only inside carrot, which matches the stub's PARTLY mode. The later cat is
        // found locally, so the server must not be asked.
        assertEquals("carrot - mrkev\n", translate("EN -> CZ", "arr", "Dokonceno"));
        back();
        assertEquals("cat\n kocka \n", translate("EN -> CZ", "cat", "Nalezeno: 1"));
        Thread.sleep(1000); // server by prepsal titulek na "Spojeni..." a "Dokonceno"
        assertEquals("Nalezeno: 1", current().getTitle());
    }

    @Test
    public void newSearchWhileServerIsAsked() throws Exception
    {
        startServer("1.0.0");
        settings(1, 0, 0, 0);
        // xyz is missing from the database, so the server is contacted. A new search then starts
        // before its answer arrives.
        input("EN -> CZ").setString("xyz");
        command("Preklad");
        waitFor("Spojeni...");
        command("Zadani");
        ((TextBox) waitFor("EN vyraz")).setString("cat");
        command("Preklad");
        result("Nalezeno: 1");
        Thread.sleep(1000); // prvni hledani by prepsalo vysledek odpovedi serveru
        assertEquals("cat\n kocka \n", result("Nalezeno: 1"));
    }

    @Test
    public void exactlyFromServer() throws Exception
    {
        startServer("1.0.0");
        settings(2, 0, 1, 0);
        assertEquals("den - day\n", translate("CZ -> EN", "den", "Dokonceno"));
    }

    @Test
    public void czechTermWithDiacritics() throws Exception
    {
        File list = new File("target/diakritika.txt");
        Files.write(list.toPath(), "tea\t\u010Daj\n".getBytes("UTF-8"));
        startServer("1.0.0", list.getPath());
        settings(2, 0, 0, 0);
        // server odpovida v US-ASCII, "\u010D" posle jako "?"
        assertEquals("?aj - tea\n", translate("CZ -> EN", "\u010Daj", "Dokonceno"));
    }

    @Test
    public void versionCheck() throws Exception
    {
        // Comparing 1.0.0 with 1.2.0, the first parts are equal and then 0 < 2, so a newer version
        // is reported. Against 1.0.0 every part is equal.
        startServer("1.2.0");
        select("Kontrola verze");
        assertEquals("Je k dispozici nova verze 1.2.0.\n", result("Dokonceno"));
        back();
        server.destroy();
        startServer("1.0.0");
        select("Kontrola verze");
        assertEquals("Verze 1.0.0 je nejnovejsi.\n", result("Dokonceno"));
    }

    @Test
    public void noServer() throws Exception
    {
        useProxyPort();
        settings(2, 0, 0, 0);
        assertTrue(translate("EN -> CZ", "car", "Chyba!").startsWith("Connection error"));
    }
}
