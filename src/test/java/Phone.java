import java.io.File;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Telefon pro testy: spusti zabaleny target/slovnik.jar v MicroEmulatoru (Headless)
 s prazdnym RecordStore a ovlada MIDlet jen pres MIDP API, jako uzivatel. */
public abstract class Phone
{
    /** Spusteny MIDlet */
    protected MIDlet midlet;
    /** Hlavni menu (List "Slovnik "), zaroven posluchac vsech prikazu */
    protected List menu;

    /** Zabaleny MIDlet (target/slovnik.jar) */
    private static final File JAR = new File(System.getProperty("slovnik.jar")).getAbsoluteFile();
    /** Domovsky adresar telefonu (target/phone); MicroEmulator ho cte jednou za JVM */
    private static final File HOME = new File(JAR.getParentFile(), "phone");

    static
    {
        // Must be set before MicroEmulator first reads user.home, which happens once per JVM. The
        // static block runs before any test.
        System.setProperty("user.home", HOME.getPath());
    }

    @Before
    public void startWithEmptyRecordStore() throws Exception
    {
        // Removing the phone home gives every test an empty RecordStore. A file that cannot be
        // deleted is left in place without an error.
        deleteTree(HOME);
        start();
    }

    private static void deleteTree(File file)
    {
        // listFiles gives null for a plain or missing file, which ends the recursion.
        File[] files = file.listFiles();
        for(int i = 0; files != null && i < files.length; i++)
            deleteTree(files[i]);
        file.delete();
    }

    @After
    public void exitIfRunning() throws Exception
    {
        // Skipped when the test has already called exit, because the context is null after the
        // MIDlet ends.
        if(MIDletBridge.getMIDletContext(midlet) != null) exit();
    }

    /** Spusti MIDlet a pocka na hlavni menu */
    protected void start() throws Exception
    {
        // "--rms file" keeps the RecordStore as files under HOME, where @Before can delete them.
        Headless.main(new String[] {"--rms", "file", JAR.getPath()});
        long end = System.currentTimeMillis() + 20000;
        // Waits up to 20 s until the current MIDlet is MyMIDlet.
        while(MIDletBridge.getCurrentMIDlet() == null || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("MyMIDlet"))
        {
            if(System.currentTimeMillis() > end) throw new AssertionError("MIDlet se nespustil");
            Thread.sleep(20);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        // The title includes a trailing space and is compared exactly.
        menu = (List) waitFor("Slovnik ");
    }

    /** Konec z hlavniho menu; pocka, az MIDlet skonci */
    protected void exit() throws Exception
    {
        select("Konec");
        long end = System.currentTimeMillis() + 10000;
        while(MIDletBridge.getMIDletContext(midlet) != null)
        {
            if(System.currentTimeMillis() > end) throw new AssertionError("MIDlet neskoncil");
            Thread.sleep(20);
        }
    }

    protected Displayable current()
    {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Pocka (nejvyse 10 s) na okno s danym titulkem */
    protected Displayable waitFor(String title) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while(true)
        {
            Displayable d = current();
            if(d != null && title.equals(d.getTitle())) return d;
            if(System.currentTimeMillis() > end)
                throw new AssertionError("ceka se na '" + title + "', zobrazeno '" + (d == null ? null : d.getTitle()) + "'");
            Thread.sleep(20);
        }
    }

    /** Pocka na vysledek s danym titulkem (hledani smaze stary text na " ") a vrati jeho text */
    protected String result(String title) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while(System.currentTimeMillis() < end)
        {
            // A new search first sets the text to " ". Waiting past it keeps a previous result
            // from being returned.
            String text = ((StringItem) ((Form) waitFor(title)).get(0)).getText();
            if(!" ".equals(text)) return text;
            Thread.sleep(20);
        }
        throw new AssertionError("zadny vysledek v '" + title + "'");
    }

    /** Vybere polozku hlavniho menu */
    protected void select(String item)
    {
        // An unknown label changes nothing, and SELECT then acts on the item already selected.
        for(int i = 0; i < menu.size(); i++)
            if(menu.getString(i).equals(item)) menu.setSelectedIndex(i, true);
        ((CommandListener) menu).commandAction(List.SELECT_COMMAND, menu);
    }

    /** Prikaz na zobrazenem okne; label musi byt literal (MIDlet porovnava ==) */
    protected void command(String label)
    {
        ((CommandListener) menu).commandAction(new Command(label, Command.BACK, 1), current());
    }

    /** Vrati se do hlavniho menu */
    protected void back() throws Exception
    {
        command("Zpet");
        waitFor("Slovnik ");
    }

    /** Zvoli v Nastaveni moznosti ve ctyrech skupinach a vrati se do menu */
    protected void settings(int web, int database, int internet, int clearText) throws Exception
    {
        select("Nastaveni");
        Form form = (Form) waitFor("Nastaveni");
        // The four values go to form items 0 to 3 in this order.
        int[] options = {web, database, internet, clearText};
        for(int i = 0; i < options.length; i++)
            ((Choice) form.get(i)).setSelectedIndex(options[i], true);
        back();
    }

    /** Zvoli smer prekladu a vrati okenko pro zadani vyrazu */
    protected TextBox input(String direction) throws Exception
    {
        select(direction);
        // The input box title depends only on whether the direction starts with "EN".
        return (TextBox) waitFor(direction.startsWith("EN") ? "EN vyraz" : "CZ vyraz");
    }

    /** Zada vyraz v danem smeru, da Preklad a vrati text vysledku s danym titulkem */
    protected String translate(String direction, String term, String title) throws Exception
    {
        input(direction).setString(term);
        command("Preklad");
        return result(title);
    }
}
