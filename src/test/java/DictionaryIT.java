/*
 * Drives the packaged MIDlet through Phone's helpers to check lookups in the built-in database,
 * the packer's length limit, the Statistika screen and the setting that clears the typed term.
 * Each test starts from an empty record store. It types a term for one direction, issues Preklad,
 * and compares the result text and its title, whose number counts translations rather than terms.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Preklad z vestavene databaze (src/main/dict/slovnik.txt zabaleny do JARu) a Statistika */
public class DictionaryIT extends Phone
{
    /**
     * The prefix car matches four terms with five translations in total, so the title reads
     * Nalezeno: 5, and the text must join entries that sit in two page files.
     */
    @Test
    public void englishTermAcrossPageBoundary() throws Exception
    {
        // car, card na konci souboru 1; care, carrot na zacatku souboru 2
        assertEquals("car\n auto \n vuz \n\ncard\n karta \n\ncare\n pece \n\ncarrot\n mrkev \n",
                translate("EN -> CZ", "car", "Nalezeno: 5"));
    }

    @Test
    public void exactMatchOnly() throws Exception
    {
        // With the second settings group at 1, the padded, capitalised term still finds only car
        // itself, not card or care.
        settings(0, 1, 0, 0);
        assertEquals("car\n auto \n vuz \n", translate("EN -> CZ", " Car ", "Nalezeno: 2"));
    }

    @Test
    public void czechToEnglish() throws Exception
    {
        assertEquals("jeden\n a \n one \n", translate("CZ -> EN", "jeden", "Nalezeno: 2"));
    }

    @Test
    public void packerRefusesTermLongerThan31() throws Exception
    {
        // delka vyrazu ma v souborech jen 5 bitu
        File list = new File("target/dlouhy.txt");
        // This term has 32 ASCII letters, one more than the packer accepts, so the packer throws
        // and the java process ends with a nonzero status.
        Files.write(list.toPath(), "abcdefghijklmnopqrstuvwxyzabcdef\tx\n".getBytes("US-ASCII"));
        Process packer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "src/main/dict/DictionaryPacker.java",
                list.getPath(), "target/dlouhy").inheritIO().start();
        assertTrue(packer.waitFor() != 0);
    }

    @Test
    public void termNotFound() throws Exception
    {
        assertEquals("\nVyraz nebyl nalezen.", translate("EN -> CZ", "xyz", "Nenalezeno."));
    }

    @Test
    public void statisticsCountTranslationsAndStarts() throws Exception
    {
        translate("EN -> CZ", "cat", "Nalezeno: 1");
        back();
        translate("CZ -> EN", "pes", "Nalezeno: 1");
        back();
        // prazdny vyraz: zustava zadavani a nic se nepocita
        input("EN -> CZ").setString("  ");
        command("Preklad");
        assertEquals("EN vyraz", current().getTitle());
        assertEquals("", ((TextBox) current()).getString());
        back();
        // The database has 42 pairs but only 41 distinct terms per language. The launch count at
        // the end rises from 1 to 2 across exit and start, because Phone wipes the phone home only
        // before each test.
        String statistics = "Databaze:\n42 slov\n\nUnikatni vyrazy:\nEN  41\nCZ  41\n\n"
                + "Pocet prekladu:\nEN -> CZ  1\nCZ -> EN  1\n\nProgram spusten:\n";
        select("Statistika");
        assertEquals(statistics + "1 krat", result("Statistika"));
        back();
        exit();
        start();
        select("Statistika");
        assertEquals(statistics + "2 krat", result("Statistika"));
    }

    @Test
    public void zadaniClearsTextAsSet() throws Exception
    {
        // Vzdy
        translate("EN -> CZ", "cat", "Nalezeno: 1");
        command("Zadani");
        assertEquals("", ((TextBox) waitFor("EN vyraz")).getString());
        back();
        // Pri zmene jazyka
        settings(0, 0, 0, 1);
        translate("EN -> CZ", "cat", "Nalezeno: 1");
        command("Zadani");
        assertEquals("cat", ((TextBox) waitFor("EN vyraz")).getString());
        back();
        assertEquals("cat", input("EN -> CZ").getString());
        back();
        assertEquals("", input("CZ -> EN").getString());
        back();
        // Nikdy
        settings(0, 0, 0, 2);
        translate("CZ -> EN", "pes", "Nalezeno: 1");
        back();
        assertEquals("pes", input("EN -> CZ").getString());
    }
}
