import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Hlavni trida MIDletu.

 Slouzi pro vytvoreni objektu DictionaryScreen
 a zruseni MIDletu po zadosti uzivatele zkonceni programu.
 */
public class MyMIDlet extends MIDlet {
    /*===== Globalni promenne ======*/

    /** Okno s hlavni nabidkou a slovnikem */
    public DictionaryScreen dictionaryScreen;
    /** Okno aplikace */
    public Display display;

    /** 'true' je-li MIDlet uz spusten */
    public boolean started = false;

    /*=====   Metody    =====*/

    /**
     * Aktivuje MIDlet. Vytvori Display a prvni zobrazovaci objekt DictionaryScreen.
     */
    public void startApp() {
        // startApp is called again when the MIDlet resumes after a pause. The flag keeps a second
        // screen from being built and the launch count from rising again.
        if(started) return;
        started = true;

        display = Display.getDisplay(this); // zobrazovaci okno aplikace
        dictionaryScreen = new DictionaryScreen(display, this); // vytvorit hlavni menu
    }

    public void pauseApp() {}

    /**
     * Ulozi nastaveni, uvolni display a zrusi MIDlet.
     */
    public void destroyApp(boolean unconditional) {
        // Settings and statistics are saved only here. dictionaryScreen is null if the MIDlet is
        // destroyed before it started.
        if(dictionaryScreen!=null)
            dictionaryScreen.saveSettings();
        display.setCurrent(null);
        notifyDestroyed();
    }
}
