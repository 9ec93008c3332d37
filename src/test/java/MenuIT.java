/*
 * Checks that the main menu shows its seven items in order, that O aplikaci shows a title with
 * version 1.0.0, and that choices made in Nastaveni are read back after the MIDlet is exited and
 * started again.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Hlavni menu, O aplikaci, Nastaveni a Konec */
public class MenuIT extends Phone
{
    @Test
    public void startShowsMenu()
    {
        String[] items = {"EN -> CZ", "CZ -> EN", "Nastaveni", "Statistika", "Kontrola verze", "O aplikaci", "Konec"};
        assertEquals(items.length, menu.size());
        for(int i = 0; i < items.length; i++)
            assertEquals(items[i], menu.getString(i));
    }

    @Test
    public void aboutShowsVersion() throws Exception
    {
        select("O aplikaci");
        waitFor("Slovnik 1.0.0");
        back();
    }

    @Test
    public void settingsKeptAcrossRuns() throws Exception
    {
        // The record store survives exit and start within one test, so each of the four groups
        // must show the index stored here.
        settings(2, 1, 2, 2);
        exit();
        start();
        select("Nastaveni");
        Form form = (Form) waitFor("Nastaveni");
        int[] expected = {2, 1, 2, 2};
        for(int i = 0; i < expected.length; i++)
            assertEquals(expected[i], ((Choice) form.get(i)).getSelectedIndex());
    }
}
