import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/** Okno s hlavnim menu aplikace

 Prijima a zpracovava veskere uzivatelske vstupy:
 - hlavni menu (vyber jazyka, nastaveni, statistika atd.)
 - okno pro zadavani vyrazu
 - okno pro zadavani nastaveni
 - okno s odpovedi
 Hledani a kontrola verze bezi ve vlakne spoustenem funkci run().
 Prikazy Zpet a Zadani nastavi priznak preruseni, takze lze
 probihajici hledani prerusit.
 */
public class DictionaryScreen extends List implements CommandListener, Runnable
{
    /*=====  Menu  ======*/

    /** Vyhledavaci rezimy pro databazi */
    private static final String[] databaseMatchModes = {
            "Stejne zacinajici",
            "Pouze shodne"
    };

    /** Vyhledavaci rezimy pro server */
    private static final String[] internetMatchModes = {
            "Stejne zacinajici",
            "Pouze shodne",
            "Obsahujici text"
    };

    /** Rezimy hledani pres www */
    private static final String[] webSearchModes = {
            "Nikdy",
            "Neni-li vyraz v databazi",
            "Vzdy"
    };

    /** Rezimy pro mazani textu pri zadavani */
    private static final String[] clearTextModes = {
            "Vzdy",
            "Pri zmene jazyka",
            "Nikdy"
    };

    private static final String[] menuItems = {
            "EN -> CZ",
            "CZ -> EN",
            "Nastaveni",
            "Statistika",
            "Kontrola verze",
            "O aplikaci",
            "Konec"
    };

    /*=====  Globalni promenne  =====*/

    /** Zobrazovaci objekt aplikace */
    private Display display;
    /** Zakladni MIDlet */
    private MyMIDlet midlet;
    /** Okno O aplikaci */
    private Form aboutForm;
    /** Okno s vysledky hledani */
    private Form resultForm;
    /** Okno s volbami hledani */
    private Form settingsForm;
    /** Prepinac vyhledavacich rezimu pres internet  */
    private ChoiceGroup webSearchChoice;
    /** Prepinac vyhledavaciho rezimu pro vyrazy v databazi */
    private ChoiceGroup databaseMatchChoice;
    /** Prepinac vyhledavaciho rezimu pro vyrazy na internetu */
    private ChoiceGroup internetMatchChoice;
    /** Prepinac rezimu jak mazat text pri zadavani */
    private ChoiceGroup clearTextChoice;
    /** Oddil Vysledky s textem nalezenych vyrazu */
    private StringItem resultText;
    /** Textovy retezec s cislem aktualni verze programu */
    private String version;
    /** Okenko pro zadavani vyrazu */
    private TextBox inputBox;
    /** Pomocny objekt s prikazem Zadani */
    private Command searchCommand;

    /** Priznak smeru prekladu */
    private boolean englishToCzech;
    /** Priznak, ze vlakno ma misto hledani zkontrolovat verzi */
    private boolean versionCheckMode;

    /** Pocet anglicko-ceskych prekladu */
    private static int enToCzCount;
    /** Pocet cesko-anglickych prekladu */
    private static int czToEnCount;
    /** Poradove cislo spusteni programu */
    private static int launchCount;

    /** Docasne zobrazovane vysledky */
    private StringBuffer output = new StringBuffer(50*24+25);

    /** Seznam prvnich vyrazu (klicu databaze) */
    private String[] headwords  = new String[35];

    /** Seznam prekladu */
    private String[] translations = new String[35];

    /** Seznam klicu z indexu */
    private int[] wordKeys = new int[35];

    /** Seznam cisel souboru pro preklad */
    private int[] entryIds   = new int[35];

    /** Seznam pocatecnich klicu souboru s preklady */
    private int[] entryOffsets    = new int[35];

    /** Seznam maximalnich klicu stejneho preklad v index souborech*/
    private int[] entryMaxKeys = new int[35];

    /** Pocet nalezenych vyrazu (klicu) */
    private int resultCount;

    /** Pocet nalezenych prekladu */
    private int entryCount;

    /** Priznak moznosti nacteni souboru s dalsimi vyrazy */
    private boolean hasMoreRecords;

    /** Priznak preruseni prace */
    private boolean cancelled;

    /**
     * Vytvori zobrazovaci okno slovniku a nastavi zobrazovaci objekt Display.
     *
     * @param  display  Zobrazovaci objekt, ktery bude vyuzit k zobrazeni okna DictionaryScreen.
     * @param  midlet   MIDlet, ktery okno vytvoril.
     */
    public DictionaryScreen(Display display, MyMIDlet midlet)
    {
        // IMPLICIT makes choosing a menu item call commandAction with List.SELECT_COMMAND, which
        // is mapped to the item text.
        super("Slovnik ", List.IMPLICIT, menuItems, null);
        this.display = display;
        this.midlet = midlet;

        // Nacist verzi aplikace
        version = midlet.getAppProperty("MIDlet-Version");

        // vytvorit okno s nastavenim
        settingsForm = buildSettingsForm(loadState());

        // vytvorit okno O aplikaci
        aboutForm = buildAboutForm();

        // vytvorit okno pro zadavani slov
        inputBox = new TextBox("", "", 50, TextField.ANY);

        // vytvorit formular pro vypis
        resultForm = new Form("");

        // vytvorit odstavec pro vypis
        resultText = new StringItem(null, " ");

        resultForm.append(resultText);

        // vytvorit prikaz pro zadani noveho vyrazu
        searchCommand = new Command("Zadani", Command.OK, 0);

        // pridat prikazy
        inputBox.addCommand(new Command("Preklad",  Command.OK, 0));
        inputBox.addCommand(new Command("Zpet", Command.BACK, 1));
        resultForm.addCommand(new Command("Zpet", Command.BACK, 1));
        // commandAction tells commands apart by label, so each label must match one of its
        // branches.
        addCommand(new Command("Konec", Command.BACK, 1));

        // nastavit posluchace
        inputBox.setCommandListener(this);
        resultForm.setCommandListener(this);
        setCommandListener(this);

        // zobrazit menu
        display.setCurrent(this);

    }

    /** Vytvori a vrati formular s volbami */
    private Form buildSettingsForm(int flags)
    {
        Form form = new Form("Nastaveni");

        webSearchChoice = new ChoiceGroup("Hledani pres WWW", Choice.EXCLUSIVE, webSearchModes, null);
        databaseMatchChoice = new ChoiceGroup("Vyrazy z databaze", Choice.EXCLUSIVE, databaseMatchModes, null);
        internetMatchChoice = new ChoiceGroup("Vyrazy z internetu", Choice.EXCLUSIVE, internetMatchModes, null);
        clearTextChoice = new ChoiceGroup("Mazat stary text", Choice.EXCLUSIVE, clearTextModes, null);

        // Bits 0-1, 2-3, 4-5 and 6-7 of the stored value choose the four options. For example,
        // 0x46 selects web mode 2, database mode 1, internet mode 0 and clear mode 1.
        try {
            // A two-bit value of 3 is past the end of every group, so setSelectedIndex throws.
            // Because one try covers all four calls, the groups after it keep their first option.
            webSearchChoice.setSelectedIndex((flags) & 0x03, true);
            databaseMatchChoice.setSelectedIndex((flags >> 2) & 0x03, true);
            internetMatchChoice.setSelectedIndex((flags >> 4) & 0x03, true);
            clearTextChoice.setSelectedIndex((flags >> 6) & 0x03, true);
        }
        catch(Exception e) {}

        form.append(webSearchChoice);
        form.append(databaseMatchChoice);
        form.append(internetMatchChoice);
        form.append(clearTextChoice);

        // Leaving the settings goes through the Zpet branch. The choices are stored only by
        // saveSettings when the application exits.
        form.addCommand(new Command("Zpet", Command.BACK, 0));
        form.setCommandListener(this);

        return form;
    }

    /** Vytvori a vrati formular O aplikaci */
    private Form buildAboutForm()
    {
        Form form = new Form("Slovnik " + version);

        form.append("Aplikaci vyvinula spolecnost Example Software. \n");
        form.append("\nZalozeno na projektu GNU/FDL Anglicko-Cesky slovnik, http://slovnik.zcu.cz \n");
        form.append("\nPodrobnosti o teto aplikaci naleznete na adrese http://www.dictapp.example/slovnik/ \n");
        form.append(" \n Team leader Petr");

        form.addCommand(new Command("Zpet", Command.BACK, 0));
        form.setCommandListener(this);

        return form;
    }

    /** Zpracuje stisk tlacitka nebo prikazu

     Reaguje na veskere prikazy zadane uzivatelem, na okno Hlavni menu,
     na zadavaci boxy, atd. Provadi veskera nastaveni a spousti
     hledani (vlakno Thread), pripadne zobrazi okno s odpovedi nebo nastavenim.
     */
    public void commandAction(Command c, Displayable disp)
    {
        //pokud je zadan prikaz Select, vzit popis jeho polozky z Menu
        String label = "";
        // A null command gets an empty label and ends in the last branch, which shows the menu.
        if(c==null) label="";
        else if(c == List.SELECT_COMMAND) label = getString(getSelectedIndex());
        else label = c.getLabel();

        if(label=="Konec")
        {
            setTitle("Ukoncuji..");
            // destroyApp saves the settings and statistics before ending.
            midlet.destroyApp(false);
        }
        else if(label=="Preklad") // Spustit hledani
        {
            startSearch();
        }
        else if(label=="EN -> CZ")
        {   // Prepnout na preklad anglicko-cesky
            // Mode 0 clears always, and mode 1 only when the direction changes. englishToCzech
            // must still hold the old direction here, so it is set afterwards.
            if(clearTextChoice.getSelectedIndex()<=0
                    || (clearTextChoice.getSelectedIndex()==1 && !englishToCzech  ))
                inputBox.setString("");
            englishToCzech = true;
            inputBox.setTitle("EN vyraz");
            display.setCurrent(inputBox);
        }
        else if(label=="CZ -> EN")
        {   // Prepnout na preklad cesko-anglicky
            // Same rule as for EN -> CZ, with the direction reversed.
            if(clearTextChoice.getSelectedIndex()<=0
                    || (clearTextChoice.getSelectedIndex()==1  && englishToCzech) )
                inputBox.setString("");
            englishToCzech = false;
            inputBox.setTitle("CZ vyraz");
            display.setCurrent(inputBox);
        }
        else if(label=="Zadani")
        {   // Zadat novy vyraz
            if(clearTextChoice.getSelectedIndex()<=0)
                inputBox.setString(""); // mazat vyraz pri zadavani noveho

            // Setting cancelled makes a running search stop at its next check. The input text is
            // kept unless clear mode is 0.
            cancelled = true;
            display.setCurrent(inputBox);
        }
        else if(label=="Zpet")
        {   // navrat do menu
            // This also stops a running search before returning to the menu.
            cancelled = true;
            display.setCurrent(this);
        }
        else if(label=="Nastaveni")
        {   // zobrazit menu s nastavenim
            display.setCurrent(settingsForm);
        }
        else if(label=="O aplikaci")
        {   // zobrazit Okno s informacemi o programu
            display.setCurrent(aboutForm);
        }
        else if(label=="Kontrola verze")
        {   // zjistit novou verzi
            startVersionCheck();
        }
        else if(label=="Statistika") // statistika
        {
            // showStatistics returns false when the index cannot be read, and the menu stays
            // shown.
            if(showStatistics())
                display.setCurrent(resultForm);
        }
        else // (cokoliv neznameho, vcetne command==null) jdi zpet
        {
            display.setCurrent(this);
        }
    }

    /** Ulozi aktualni nastaveni */
    public void saveSettings()
    {
        // zakodovat nastaveni jako jeden byte
        int flags = webSearchChoice.getSelectedIndex() & 0x03; // ulozit Hledani pres www
        // Packs the same bit layout that buildSettingsForm reads; += works because the bit ranges
        // do not overlap.
        flags    += (databaseMatchChoice.getSelectedIndex() & 0x03) << 2;
        flags    += (internetMatchChoice.getSelectedIndex() & 0x03) << 4;
        flags    += (clearTextChoice.getSelectedIndex() & 0x03) << 6;

        saveState(flags);
    }

    /*=============   Hledaci funkce  =============*/

    /** Spustit hledani podle vstupnich parametru (jazyk a zadany vyraz) */
    private void startSearch()
    {		// upravit zadany vyraz
        // The term is lowercased, trimmed and written back, so the local search and the web query
        // use the same text.
        inputBox.setString(inputBox.getString().toLowerCase().trim());
        // An empty term starts nothing and is not counted.
        if(inputBox.size()<=0) return;

        if(englishToCzech) enToCzCount++; else czToEnCount++;

        // cancelled must be cleared before the thread starts, or an earlier Zpet would stop the
        // new search at once.
        cancelled = false;
        versionCheckMode = false;

        // nastavit zobrazeni vysledky Hledani
        resultText.setText(" "); // nejdrive smazat stary obsah
        // The search result screen offers Zadani for a new term; startVersionCheck and
        // showStatistics remove it again.
        resultForm.addCommand(searchCommand);
        resultForm.setTitle("Hledani...");
        display.setCurrent(resultForm);
        // startovat hledani
        new Thread(this).start();
    }

    /** Stahnout soubor s informacemi o verzi */
    private void startVersionCheck()
    {
        cancelled = false;
        versionCheckMode = true;

        // nastavit zobrazeni vysledky Hledani
        resultText.setText(" "); // nejdrive smazat stary obsah
        resultForm.removeCommand(searchCommand);
        display.setCurrent(resultForm);
        // stahnout soubor s info
        new Thread(this).start();
    }

    /** Zobrazi statistiku programu */
    private boolean showStatistics()
    {
        try {
            InputStream in = getClass().getResourceAsStream("/i");
            if(in==null) return false;

            byte[] b = new byte[8];
            int n=0;
            int offset = 0;
            // read may return fewer bytes than asked, so it repeats until all 8 are in or it
            // returns -1.
            while( n>=0 && offset < b.length ) { n = in.read( b, offset, b.length - offset ); offset += n; }
            if( n>=0 )
            {
                // Reading starts at byte 2 because byte 1 is taken directly. Bytes 4-5 and 6-7
                // hold the unique English and Czech counts.
                int[] pos = {2};
                // The word count spans 24 bits: bytes 2-3 give the low 16 bits and byte 1 the high
                // 8. So b[1]=1, b[2]=0x10, b[3]=0x27 gives 65536 + 10000 = 75536.
                int wordCount = readUnsignedShort(b, pos) + ((b[1]&0xFF) << 16);
                int uniqueEnglish = readUnsignedShort(b, pos);
                int uniqueCzech = readUnsignedShort(b, pos);

                String info = "Databaze:\n" + Integer.toString(wordCount) + " slov\n\n"
                        +  "Unikatni vyrazy:\n" + "EN" + "  " + Integer.toString(uniqueEnglish) + '\n'
                        +  "CZ" + "  " + Integer.toString(uniqueCzech) + "\n\n"
                        +  "Pocet prekladu:\n" + "EN -> CZ" +  "  " + Integer.toString(enToCzCount) + '\n'
                        +  "CZ -> EN" + "  " + Integer.toString(czToEnCount) + "\n\n"
                        +  "Program spusten:\n" + Integer.toString(launchCount) + " krat";

                resultText.setText(info);

                resultForm.removeCommand(searchCommand);
                resultForm.setTitle("Statistika");
            }

            in.close();

            return true;
        }
        catch(Exception e) {}
        return false;
    }

    /** Najde cislo souboru, ve kterem lezi hledany vyraz */
    private int findWordIndex(byte[] term)
    {
        if(cancelled) return -1; // pro jistotu
        int foundRecord = -1;
        hasMoreRecords = false;

        try {
            InputStream in = getClass().getResourceAsStream("/i");
            if(in==null) return -1;
            byte[] b2 = new byte[130]; // vyraz ma max 127 znaku + 2 byte klic
            int recordIndex = 0;
            boolean found = true;

            // nacist hlavicku souboru
            int n=0;
            int offset = 0;
            while( n>=0 && offset < 8 ) { n = in.read( b2, offset, 8 - offset ); offset += n; }
            if( n>=0 )
            {
                boolean englishEntry;
                do
                {
                    // After the 8-byte header, each index entry is a length byte, the name bytes
                    // and a 2-byte key. A length byte below 127 marks an English entry, and 0 or
                    // end of stream ends the list.
                    int s = in.read();
                    englishEntry = s < 127;
                    if(s<=0) break; // konec a nebo chyba nacitani
                    s &= 0x07F; // ubrat nejvyssi bit (+128), takze maximum 127 znaku + 2 byte klic
                    n=0;
                    offset = 0;
                    while( n>=0 && offset < s+2 ) { n = in.read( b2, offset, s+2-offset ); offset += n; }
                    if(n<0) break;
                    // Only entries in the source language are compared, but recordIndex counts
                    // every entry. The returned number is therefore the entry's position in the
                    // whole index, and it names the word page resource "/" plus that number.
                    if(englishEntry==englishToCzech) // porovnat jen vyrazy ve zdrojovem jazyce
                    {
                        for(int i=0; i<s; i++)
                        {
                            // The term is a prefix of this entry's name, so words starting with it
                            // may begin on the previous page and run into this one. hasMoreRecords
                            // makes performLocalSearch read the next page as well.
                            if(i>=term.length) // zadany vyraz je kratsi, muze pokracovat v dalsim souboru
                            {
                                hasMoreRecords = true;
                                found = false; // to uz nema cenu hledat
                                break;
                            }

                            if(b2[i]==term[i]) continue; // zatim se shoduji
                            if(b2[i]>term[i]) found=false; // jejich nazev uz je za nasim
                            break;
                        }
                        // found stays true while the entry sorts at or before the term.
                        // foundRecord therefore ends as the last such entry, or -1 if the first
                        // compared entry already sorts after it.
                        if(found) foundRecord = recordIndex;
                    }
                    // For EN -> CZ the scan stops at the first Czech entry, because English
                    // entries come first. For CZ -> EN it runs until an entry sorts past the term
                    // or the list ends.
                    recordIndex++;
                }
                while(found && (englishEntry || !englishToCzech));
            }

            in.close();
        }
        catch(Exception e) {}

        return foundRecord;
    }

    /** Zjisti soubory s preklady pro nalezene klice */
    private void collectMatches()
    {
        if(cancelled) return;

        int[]  recordIds   = new int[resultCount];
        int[] recordOffsets    = new int[resultCount];
        byte[] b = new byte[130];

        int thisRecord=0;

        // -1 marks a key that no target entry covered.
        for(int i=0; i<resultCount; i++)
            recordIds[i] = -1;

        try {
            InputStream in = getClass().getResourceAsStream("/i");
            int n=0,offset=0;
            while( n>=0 && offset < 8 ) { n = in.read( b, offset, 8 - offset ); offset += n; }
            if( n>=0 )
            {
                boolean englishEntry;
                do
                {
                    int s = in.read();
                    englishEntry = s < 127;
                    if(s<=0) break; // konec a nebo chyba nacitani
                    s &= 0x07F; // ubrat nejvyssi bit (+128), takze maximum 127 znaku + 2 byte klic
                    n=0;
                    offset = 0;
                    while( n>=0 && offset < s+2 ) { n = in.read( b, offset, s+2-offset ); offset += n; }
                    if(n<0) break;
                    // Each entry in the target language holds, as its key, the first key of a
                    // translation page. The page number is the entry's position in the whole
                    // index.
                    if(englishEntry!=englishToCzech) // vyrazy v cilovem jazyce
                    {
                        // The key is little-endian: bytes 0x34, 0x12 give 0x1234 = 4660.
                        int wordKey = (b[s]&0xFF) + ((b[s+1]&0xFF)<<8);
                        for(int i=0; i<resultCount; i++)
                        {
                            // Entries come in rising key order, so the last one with a start key
                            // at or below the result key wins. It names the page that holds that
                            // key, and its start key is kept in recordOffsets.
                            if(wordKey<=wordKeys[i])
                            {
                                recordIds[i] = thisRecord;
                                recordOffsets[i] = wordKey;
                            }
                        }
                    }
                    // For CZ -> EN the scan ends after the first Czech entry, because the English
                    // targets come first; for EN -> CZ it reads the whole index.
                    thisRecord++;
                }
                while(englishEntry || englishToCzech);
            }

            in.close();
        }
        catch(Exception e) {}

        // sloucit stejna cisla souboru
        entryCount=0;

        // Each page number is kept once, so loadTranslations opens every translation page only one
        // time, with at most 35 pages.
        for(int i=0; i<resultCount; i++)
        {
            boolean unique = true;
            for(int j=0; j<entryCount; j++)
            {
                if(entryIds[j]==recordIds[i]) { unique = false; break; }
            }
            if(unique)
            {
                entryOffsets[entryCount] = recordOffsets[i];
                entryIds[entryCount++] = recordIds[i];
            }
        }

        // pro kazdy soubor zjistit nejvyssi hledany klic
        for(int i=0; i<entryCount; i++)
        {
            // The highest wanted key of each page lets loadTranslations stop reading once it has
            // passed it.
            entryMaxKeys[i] = 0;

            for(int j=0; j<resultCount; j++)
            {
                if(recordIds[j]==entryIds[i])
                {
                    if(wordKeys[j]>entryMaxKeys[i]) entryMaxKeys[i] = wordKeys[j];
                }
            }
        }
    }

    /** Nahraje odpovidajici vyrazy a jejich klice ze souboru slov */
    private boolean loadWordPage(byte[] term, int page)
    {
        if(cancelled) return true;

        try {
            InputStream in = getClass().getResourceAsStream('/' + Integer.toString(page));
            byte[] b2 = new byte[130];
            int headwordLength = 0; // delka posledniho nacteneho headwordu
            boolean exactly=databaseMatchChoice.getSelectedIndex() > 0; // pouze shodne vyrazy
            boolean lower=true; // hledany vyraz jeste nebyl prekrocen
            boolean found=false;

            do
            {
                int s = in.read();
                if(s<0 || cancelled) break;

                // A byte above 7 starts a headword: its low 3 bits count the leading bytes shared
                // with the previous headword, which are still in b2, and its high 5 bits give the
                // full length, so a headword has at most 31 bytes. For 0x2B the first 3 bytes are
                // reused, and 2 name bytes plus the 2-byte key are read.
                if(s>7) // novy HEADWORD vyraz
                {
                    int sharedLength= s & 7; // pocet znaku spolecnych s predchozim headwordem
                    headwordLength= (s & 0xF8) >>> 3; // delka headwordu
                    int n=0;
                    int offset = sharedLength;
                    // Reading starts at sharedLength so the shared prefix of the previous headword
                    // stays in place; the 2 bytes after the name are its key, low byte first.
                    while( n>=0 && offset < headwordLength+2 ) { n = in.read( b2, offset, headwordLength+2-offset ); offset += n; }
                    if(n<0) break;
                    int i=0;
                    // Headword letters A to Z are lowercased before the compare because
                    // startSearch lowercased the term. Once any headword byte is above the term
                    // byte, lower turns false and the page loop ends after this entry.
                    while( i<term.length )
                    {
                        found=false;
                        if(i>=headwordLength) break;
                        byte letter = b2[i];
                        if(letter>='A' && letter<='Z') letter += 32;
                        if(letter>term[i]) lower=false;
                        if(letter!=term[i]) break;
                        i++;
                        // When not in exact mode, any headword starting with the term matches. In
                        // exact mode, found stays true only when the last term byte is also the
                        // last headword byte.
                        found = !exactly || i==headwordLength;
                    }
                    // At most 35 results fit the fixed arrays; further matches are dropped and the
                    // loop condition stops reading.
                    if(found && resultCount<35) // vyraz vyhovuje, ulozit nazev a klic
                    {
                        headwords[resultCount] = new String(b2, 0, headwordLength);
                        // Key bytes 0x10, 0x02 give 0x0210 = 528.
                        wordKeys[resultCount++]   = (b2[headwordLength]&255) + ((b2[headwordLength+1]&255)<<8);
                    }
                }
                else // dalsi klice k poslednimu headwordu
                {
                    // A byte of 0 to 7 lists s+1 further keys of the last headword, 2 bytes each.
                    // They are read after the headword in b2 so its bytes survive for the next
                    // shared prefix.
                    s++;
                    int n=0;
                    int offset = 0;
                    while( n>=0 && offset < s+s )
                    {
                        n = in.read( b2, headwordLength+offset, s+s-offset );
                        offset += n;
                    }
                    if(n<0) break;
                    // These keys count only when the last headword matched. Their headword stays
                    // null, so updateResults lists their translations under the preceding name.
                    // The count is cut to the slots left of 35.
                    if(found) // kopirovat dalsi klice, pokud uz seznam nepreteceme
                    {
                        if(resultCount+s>35)
                            s = 35-resultCount;
                        for(int i=0; i<s; i++)
                        {
                            headwords[resultCount] = null;
                            wordKeys[resultCount++] = (b2[headwordLength+i+i]&0xFF) + ((b2[headwordLength+i+i+1]&0xFF)<<8);
                        }
                    }
                }
            }
            while(lower && resultCount<35);

            in.close();
            return true;
        }
        catch(Exception e) { return false; }
    }

    /** Nahraje preklady z prislusnych souboru */
    private boolean loadTranslations()
    {
        if(cancelled) return true;
        byte[] b2 = new byte[130];

        for(int i=0; i<entryCount; i++)
        {
            try {
                if(cancelled) return true;
                InputStream in = getClass().getResourceAsStream('/' + Integer.toString(entryIds[i]));
                // Translation entries store no key. The first entry of a page has the page's start
                // key, and each following entry has a key one higher.
                int keyOffset = entryOffsets[i];
                int keyLimit = entryMaxKeys[i];
                int textLength = 0;

                do
                {
                    int s = in.read();
                    if(s<0 || cancelled) break;
                    // This uses the same prefix-shared layout as the word pages: low 3 bits are
                    // shared bytes, high 5 bits the text length, followed by 2 bytes that are read
                    // but not used here.
                    if(s>7) // novy preklad
                    {
                        int sharedLength= s & 7;
                        textLength= (s & 0xF8) >>> 3; // delka prekladu
                        int n=0;
                        int offset = sharedLength;
                        while( n>=0 && offset < textLength+2 ) { n = in.read( b2, offset, textLength+2-offset ); offset += n; }
                        if(n<0) break;
                        // One translation may serve several results with the same key, so every
                        // matching slot is filled.
                        for(int j=0; j<resultCount; j++)
                            if(keyOffset==wordKeys[j])
                                translations[j] = new String(b2, 0, textLength);
                        keyOffset++;
                    }
                    else // preskocit seznam klicu
                    {
                        // Key lists are only consumed. They are placed after the text in b2 so the
                        // shared prefix of the next entry stays intact.
                        s++;
                        int n=0;
                        int offset = 0;
                        while( n>=0 && offset < s+s )
                        {
                            n = in.read( b2, textLength+offset, s+s-offset );
                            offset += n;
                        }
                        if(n<0) break;
                    }
                }
                while(keyOffset<=keyLimit);
                in.close();
                // The display is refreshed after each page except the last, because
                // performLocalSearch redraws once all pages are read.
                if(i<entryCount-1)
                    updateResults();
            }
            catch(Exception e) { return false; }
        }
        // vsechno dobre nacteno
        return true;
    }

    /** Vypise nalezene vyrazy a jejich preklady */
    private void updateResults()
    {
        if(cancelled) return;

        try
        {
            int headwordWritten=0;
            int translatedCount=0;

            output.setLength(0);

            // Results without a headword belong to the preceding name, so their translations
            // follow without a new heading; a blank line separates groups.
            for(int i=0; i<resultCount; i++)
            {
                if(headwords[i]!=null)
                {
                    if(headwordWritten!=0) output.append('\n');
                    else headwordWritten=1;

                    output.append(headwords[i]);
                    output.append('\n');
                }
                if(translations[i]!=null)
                {
                    output.append(' ');
                    output.append(translations[i]);
                    output.append(' ');
                    output.append('\n');
                    translatedCount++;
                }
            }
            resultText.setText(output.toString());
            output.setLength(0);
            // While some translations are still missing, the title shows found/total, for example
            // 3/7.
            if(translatedCount<resultCount)
                resultForm.setTitle( Integer.toString(translatedCount) + '/' + Integer.toString(resultCount));
            // The short sleep lets the display thread repaint between pages.
            Thread.sleep(5);
        }
        catch(Exception e) {}
    }

    /** Spusti samotne lokalni vyhledavani */
    private void performLocalSearch()
    {
        if(cancelled) return;

        try {

            Thread.sleep(100);

            byte[] term;
            // vynulovat hledane
            for(int i=0; i<35; i++)
            {
                // Both lists are cleared first so that updateResults counts only translations from
                // this search.
                headwords[i]=null;
                translations[i]=null;
            }
            // The term is compared byte by byte against the index and page files, using the
            // platform's default encoding.
            term = inputBox.getString().getBytes(); // ziskat zadani
            int foundRecord = findWordIndex(term);
            resultCount=0;
            if(foundRecord>=0)
            {
                // hasMoreRecords, set by findWordIndex, asks for the following page too while room
                // is left.
                loadWordPage(term, foundRecord);
                // vyraz muze pokracovat v nasledujicim souboru
                if(hasMoreRecords && resultCount<35)
                    loadWordPage(term, foundRecord+1);
            }
            if(cancelled) return;

            if(resultCount>0)
            {
                resultForm.setTitle("0/" + Integer.toString(resultCount));
                Thread.sleep(5);
                collectMatches();

                loadTranslations();
                updateResults();
                if(cancelled) return;
                resultForm.setTitle("Nalezeno: " + Integer.toString(resultCount));
            }
            else
            {
                // With web mode 1, run() follows with queryWeb, which fills the text. The message
                // is therefore set only when the web is never used.
                if(webSearchChoice.getSelectedIndex()<=0) // pokud hledani pres www vubec neprobiha
                    resultText.setText("\nVyraz nebyl nalezen.");
                resultForm.setTitle("Nenalezeno.");
            }

            // smazat lokalni vysledky
            for(int i=0; i<35; i++)
            {
                // The lists are freed once shown, but resultCount is kept because run() checks it
                // to decide on a web search.
                headwords[i]=null;
                translations[i]=null;
            }
        }
        catch(Exception e) { resultText.setText(e.toString()); }
    }

    /** Prevede vyraz pro vyhledavani na internetu */
    private String urlEncode(String s) throws UnsupportedEncodingException
    {
        StringBuffer output = new StringBuffer(200);
        // Non-ASCII characters are sent as their UTF-8 bytes, so "čaj ok" becomes "%C4%8Daj+ok".
        byte[] b = s.getBytes("UTF-8"); // znaky nad 0x7F kodovat po bytech UTF-8

        for(int i=0; i<b.length; i++)
        {
            // Masking turns bytes above 0x7F into 128 to 255 instead of negative values, so each
            // gets two hex digits.
            char ch = (char)(b[i] & 0xFF);

            if (ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z' || ch >= '0' && ch <= '9' || (ch == '.')) {
                output.append(ch);
            } else if (ch == ' ') {    // mezery nahradime +
                output.append('+');
            } else {   // ostatni znaky nahradime %rr formatem
                output.append('%');    // kde rr je hex reprezentace kodu
                // Codes below 0x10 are padded to two digits; for example, a line feed gives %0A.
                if (ch < 0x10)
                    output.append('0');
                output.append(Integer.toHexString(ch).toUpperCase());
            }
        }

        return output.toString();
    }

    /** Vyhleda text s nastavenym vyrazem na internetu */
    private void queryWeb(boolean versionCheck)
    {
        if(cancelled) return; // hledani bylo preruseno
        HttpConnection hc = null;
        InputStream in = null;
        try
        {
            resultForm.setTitle("Spojeni...");
            Thread.sleep(100);
            String url;
            if(versionCheck)
            {
                url = "http://www.dictapp.example/slovnik/slovnik.php?EN2CZ&" + urlEncode(version) + "&VERSION";
            }
            else
            {
                // Spojit slovnikovy server
                if(englishToCzech)
                    url = "http://www.dictapp.example/slovnik/slovnik.php?EN2CZ&" + urlEncode(inputBox.getString());
                else
                    url = "http://www.dictapp.example/slovnik/slovnik.php?CZ2EN&" + urlEncode(inputBox.getString());


                // Index 2 asks for names containing the text and index 1 for exact names. Index 0
                // adds nothing and leaves the choice to the server.
                if(internetMatchChoice.getSelectedIndex()==2) // vyrazy obsahujici text
                    url += "&PARTLY";
                else if(internetMatchChoice.getSelectedIndex()>0) // pouze shodne vyrazy
                    url += "&EXACTLY";
            }

            String platform = System.getProperty("microedition.platform");
            if(platform==null) platform = "unknown";


            hc = (HttpConnection)Connector.open(url);
            hc.setRequestMethod(HttpConnection.GET);
            hc.setRequestProperty("User-Agent", "Mozilla/1.0 slovnik " + platform);
            hc.setRequestProperty("Connection", "Close");

            in = hc.openInputStream();

            // A status other than 200 is put above whatever body the server returned.
            int s = hc.getResponseCode();
            String outputText = "";
            if( s != HttpConnection.HTTP_OK )
                outputText = Integer.toString(s) + " " + hc.getResponseMessage() + "\n";

            Thread.sleep(100);

            // Only the first 4000 bytes of the reply are shown; the rest is not read.
            byte[] d = new byte[4000];
            int len = 0;
            int ch;
            while ((ch = in.read()) != -1 && len < d.length)
                d[len++] = (byte) ch;

            // Zobrazit vysledky
            resultText.setText(outputText + new String(d, 0, len));

            resultForm.setTitle("Dokonceno");
            Thread.sleep(5);
        } catch (Exception e) {
            resultText.setText("Connection error: " + e.getMessage());
            resultForm.setTitle("Chyba!");
        }
        // Closing runs after both success and error, stream first and then the connection.
        try {
            if (in != null)
                in.close();
            if (hc != null)
                hc.close();
        } catch (Exception e) {}
    }

    /** Registrovana fce spousti prislusne hledaci vlakno pro vyhledavani */
    public synchronized void run() // nove vlakno pocka, az predchozi skonci
    {
        // run is synchronized, so a thread started while another runs waits for it to end. Web
        // mode 0 never queries the server, mode 1 only when the local search found nothing, and
        // mode 2 always, skipping the database.
        if(versionCheckMode)
        {
            queryWeb(true);
        }
        else
        {
            // hledat ve slovniku, pokud neni nastaveno hledat vzdy pres www
            if(webSearchChoice.getSelectedIndex()<2)
                performLocalSearch();

            // hledat pres net vzdy, nebo pokud vyraz nebyl nalezen v databazi
            if(webSearchChoice.getSelectedIndex()>=2 || (webSearchChoice.getSelectedIndex()==1 && resultCount<=0))
                queryWeb(false);
        }
    }

    /*=============   Sluzby zaznamu statistiky  =============*/

    /** Ulozi aktualni nastaveni a statistiku do zaznamu RecordStore
     * Statistika se uklada do zaznamu RecordStore jmenem "data".
     *
     * @param  flags  Zakodovane nastaveni aplikace
     */
    private static void saveState(int flags)
    {
        RecordStore rs = null; // zaznam s daty
        try
        {
            rs = RecordStore.openRecordStore("data", true);

            // Record layout, all little-endian 16-bit values: bytes 0-1 settings, 2-3 EN -> CZ
            // count, 4-5 CZ -> EN count, 6-7 launch count. Counts above 65535 keep only their low
            // 16 bits.
            byte[] data = new byte[8]; // statistika o velikosti 8 bytu

            // ulozit celkove nastaveni
            data[0] = (byte)((flags) & 0xFF); // LSB - ulozit nastaveni jako prvni byte
            data[1] = (byte)((flags >> 8) & 0xFF); // MSB

            // ulozit pocet prekladu
            data[2] = (byte)((enToCzCount) & 0xFF); // LSB - ulozit usporne jako dva byty (pocitat nejvyse do 65535)
            data[3] = (byte)((enToCzCount >> 8) & 0xFF); // MSB
            data[4] = (byte)((czToEnCount) & 0xFF); // LSB
            data[5] = (byte)((czToEnCount >> 8) & 0xFF); // MSB

            // ulozit pocet spusteni
            data[6] = (byte)((launchCount) & 0xFF); // LSB
            // A launchCount of 300 = 0x012C is stored as 0x2C, 0x01.
            data[7] = (byte)((launchCount >> 8) & 0xFF); // MSB

            // The data lives in record ID 1, which is the first record added to a new store.
            if(rs.getNumRecords()>=1)
                rs.setRecord(1, data, 0, data.length);
            else
                rs.addRecord(data, 0, data.length);
        }
        catch(Exception e) {}
        try { rs.closeRecordStore(); } catch(Exception e) {}
    }

    /** Vrati ulozene nastaveni a nacte statistiku
     *
     * @return  Nastaveni, ktere uzivatel pouziva ve formatu
     *    od nejmene vyznamneho bitu (LSB) ulozene postupne:
     *   - 0-1  Rezim hledani pres WWW
     *   - 2-3  Rezim vyhledavani v databazi
     *   - 4-5  Rezim vyhledavani na internetu
     *   - 6-7  Rezim mazani puvodniho textu pri zadavani
     *
     * Pocitadla prekladu a spusteni jsou take automaticky nastavena
     */
    public static int loadState()
    {
        int flags = 0;
        enToCzCount = 0;
        czToEnCount = 0;

        launchCount = 0;

        RecordStore rs = null; // zaznam s daty
        byte[] data;
        try
        {
            int[] pos = {0};
            rs = RecordStore.openRecordStore("data", true); // zaznam se jmenem "data"
            if(rs.getNumRecords()>=1)
            {
                data = rs.getRecord(1); // prvni zaznam (ID 1)
                // A record of any other length is ignored, and all values stay 0.
                if(data.length==8)
                {
                    flags = readUnsignedShort(data,pos);
                    enToCzCount = readUnsignedShort(data,pos);
                    czToEnCount = readUnsignedShort(data,pos);
                    launchCount = readUnsignedShort(data,pos);
                }
            }
        }
        catch(Exception e) {}
        try { rs.closeRecordStore(); } catch(Exception e) {}

        // Every load counts one launch; saveState stores the new count at exit.
        launchCount++;
        return flags;
    }

    /** Prevede dva byty pole (LSB prvni) na kladnou hodnotu a posune index
     *
     * @param   b    Pole, ze ktereho se cte par bytu.
     * @param   pos  Jednoprvkove pole s indexem LSB; po cteni je zvetsen o 2.
     * @return  Nezaporna hodnota 0 az 65535.
     */
    public static int readUnsignedShort(byte[] b, int[] pos)
    {
        // Java evaluates the left operand first, so the LSB comes from pos[0] and the MSB from the
        // next byte. Bytes 0x2C, 0x01 give 300.
        return (b[pos[0]++]&0xFF) + ((b[pos[0]++]&0xFF) << 8);
    }
}
