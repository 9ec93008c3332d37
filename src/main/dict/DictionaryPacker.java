import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.TreeSet;

/** Prevodnik slovniku pro sestaveni (neni soucasti MIDletu).

 Ze seznamu dvojic "anglicky TAB cesky" zapise soubory, ktere cte DictionaryScreen:
 - i      index: hlavicka (pocet dvojic a vyrazu), prvni vyraz kazdeho souboru a jeho poradi, 0
 - 0, 1.. soubory s vyrazy, nejdrive vsechny anglicke, pak ceske;
          kazdy vyraz: byte (delka << 3) | spolecne znaky s predchozim, zbytek textu,
          prvni klic (poradi prekladu v druhem jazyce) a dalsi klice po blocich
 Cisla maji dva byty, LSB prvni.

 Pouziti: java DictionaryPacker.java slovnik.txt cilovy_adresar
 */
public class DictionaryPacker
{
    /** Pocet vyrazu v jednom souboru */
    private static final int PAGE_SIZE = 8;

    public static void main(String[] args) throws Exception
    {
        TreeMap<String, TreeSet<String>> english = new TreeMap<String, TreeSet<String>>(); // vyraz -> preklady
        TreeMap<String, TreeSet<String>> czech = new TreeMap<String, TreeSet<String>>();
        int pairCount = 0;

        // Read as US-ASCII, the same charset that getBytes uses when writing, so a term's length
        // in chars equals its length in bytes.
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(args[0]), "US-ASCII"));
        String line;
        while((line = reader.readLine()) != null)
        {
            int tab = line.indexOf('\t');
            // A line without a tab is skipped and not counted in pairCount.
            if(tab < 0) continue;
            String en = line.substring(0, tab);
            String cz = line.substring(tab + 1);
            addTranslation(english, en, cz);
            // Each pair goes into both maps. A repeated line adds no new translation because of
            // the TreeSet, but it is still counted in pairCount.
            addTranslation(czech, cz, en);
            pairCount++;
        }
        reader.close();

        File dir = new File(args[1]);
        dir.mkdirs();
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        // Header layout: byte 0, bits 16 to 23 of pairCount, then the low 16 bits LSB first. For
        // example, 70000 (0x11170) gives 00 01 70 11.
        index.write(0);
        index.write(pairCount >> 16);
        writeShort(index, pairCount);
        writeShort(index, english.size());
        writeShort(index, czech.size());

        // Czech files are numbered on from the last English file. Flag 128 marks Czech index
        // entries, and term lengths of at most 31 never reach that bit.
        int page = writePages(dir, index, english, czech, 0, 0);
        writePages(dir, index, czech, english, page, 128);
        // A 0 byte ends the list of index entries.
        index.write(0);
        writeFile(new File(dir, "i"), index);
    }

    /** Prida preklad k vyrazu */
    private static void addTranslation(TreeMap<String, TreeSet<String>> words, String word, String translation)
    {
        TreeSet<String> set = words.get(word);
        if(set == null) words.put(word, set = new TreeSet<String>());
        set.add(translation);
    }

    /** Zapise soubory s vyrazy jednoho jazyka a jejich zaznamy v indexu, vrati cislo dalsiho souboru */
    private static int writePages(File dir, ByteArrayOutputStream index, TreeMap<String, TreeSet<String>> words, TreeMap<String, TreeSet<String>> other,
            int page, int lengthFlag) throws Exception
    {
        // Keys are positions in the other language's sorted term list, which is the same order its
        // files are written in.
        ArrayList<String> otherWords = new ArrayList<String>(other.keySet());
        ByteArrayOutputStream out = null;
        String previous = "";
        int ordinal = 0;

        for(String word : words.keySet())
        {
            byte[] b = word.getBytes("US-ASCII");
            if(b.length > 31) // delka vyrazu ma v souborech jen 5 bitu
                throw new IllegalArgumentException("Vyraz je delsi nez 31 znaku: " + word);
            // Every 8th term opens a new file. Its index entry holds the length byte with the
            // flag, the whole term and the term's ordinal within its language.
            if(ordinal % PAGE_SIZE == 0) // novy soubor
            {
                if(out != null) writeFile(new File(dir, Integer.toString(page++)), out);
                out = new ByteArrayOutputStream();
                // The first term of each file is stored whole, so each file can be read without
                // the one before it.
                previous = "";
                index.write(lengthFlag + b.length);
                index.write(b, 0, b.length);
                writeShort(index, ordinal);
            }
            int shared = 0;
            // The count of shared chars has only 3 bits, so it stops at 7. For example, "card"
            // after "car" shares 3 and is written as byte (4 << 3) | 3 = 35, then "d".
            while(shared < 7 && shared < previous.length() && previous.charAt(shared) == word.charAt(shared))
                shared++;
            out.write((b.length << 3) | shared);
            out.write(b, shared, b.length - shared);

            // klice: prvni hned za vyrazem, dalsi po blocich nejvyse 8 klicu
            ArrayList<String> keys = new ArrayList<String>(words.get(word));
            // The set is never empty, because addTranslation always adds to it. The first key has
            // no count byte.
            writeShort(out, otherWords.indexOf(keys.get(0)));
            // The remaining keys go in blocks, each led by the key count minus 1 (0 to 7). With 10
            // keys: first key, byte 7 and 8 keys, byte 0 and 1 key.
            for(int i = 1; i < keys.size(); i += 8)
            {
                int n = Math.min(8, keys.size() - i);
                out.write(n - 1);
                for(int j = i; j < i + n; j++)
                    writeShort(out, otherWords.indexOf(keys.get(j)));
            }
            previous = word;
            ordinal++;
        }
        // Writes the last, possibly partial, file. With no terms, no file is written and page
        // stays unchanged.
        if(out != null) writeFile(new File(dir, Integer.toString(page++)), out);
        return page;
    }

    /** Zapise dva byty, LSB prvni */
    private static void writeShort(ByteArrayOutputStream out, int value)
    {
        // Only the low 16 bits are kept.
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    private static void writeFile(File file, ByteArrayOutputStream data) throws Exception
    {
        FileOutputStream out = new FileOutputStream(file);
        data.writeTo(out);
        out.close();
    }
}
