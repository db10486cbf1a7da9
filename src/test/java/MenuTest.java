/*
 * Checks the menu side of the game through the Phone helper: the splash and main menu, quitting,
 * the sound option and its stored setting, the help text and its line wrapping, the high-score
 * purchase prompt and the menu tune. It also counts the game loops after a pause and resume. Tests
 * that check storage stop the first phone and start a second on the same record stores.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start, the main menu, options, help, the high-score prompt and the menu music. */
public class MenuTest extends PhoneTest {
    @Test
    public void startShowsSplashAndAKeySkipsToTheMainMenu() throws Exception {
        phone = new Phone(null);
        // A new phone shows the splash with its image loaded and 39 strings in the text array.
        assertEquals(Phone.SPLASH, phone.scene());
        assertNotNull(phone.get("i_splash"));
        assertEquals(39, ((String[]) phone.get("text")).length);
        // LEFT is used because the menu ignores it, so skipping the splash does not also move the
        // menu.
        phone.press(Phone.LEFT);
        phone.waitFor("scene", Integer.valueOf(Phone.MENU));
        assertArrayEquals(new int[] {3, 4, 8, 30}, (int[]) phone.get("activemenu"));
    }

    @Test
    public void aResumeKeepsTheOneGameLoop() throws Exception {
        phone = new Phone(null);
        // Pausing and starting the MIDlet again must not start a second game thread; after 200 ms,
        // exactly one stack may be inside GameCanvas.run.
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        Thread.sleep(200);
        int loops = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement call : stack)
                if (call.getClassName().equals("GameCanvas") && call.getMethodName().equals("run"))
                    loops++;
        assertEquals(1, loops);
    }

    @Test
    public void menuWrapsAndQuitEndsTheMidlet() throws Exception {
        phone = new Phone(null).toMenu();
        // The four entries wrap: UP from 0 goes to 3, and DOWN from 3 back to 0.
        phone.press(Phone.UP);
        assertEquals(3, phone.num("menuindex"));
        phone.press(Phone.DOWN);
        assertEquals(0, phone.num("menuindex"));
        // RSOFT quits; it is sent raw rather than through press, which waits on the game loop to
        // take keys. After isRunning drops, up to 100 × 20 ms are allowed for the emulator to
        // replace the current MIDlet.
        phone.display.keyPressed(Phone.RSOFT);
        phone.waitFor("isRunning", Boolean.FALSE);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == phone.midlet; i++)
            Thread.sleep(20);
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void soundOffIsStoredAndReadOnTheNextStart() throws Exception {
        phone = new Phone(null).toMenu();
        // DOWN and FIRE open the options; FIRE on the first option turns sound off, which sets its
        // entry to 6 and writes the text false to TW_SOUND.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertEquals(6, ((int[]) phone.get("ME_OPTIONS"))[0]);
        assertEquals("false", new String(phone.record("TW_SOUND")));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(Phone.TEXT, phone.scene());
        assertEquals(22, phone.num("textindex"));
        phone.stop();

        // toMenuSilently is used because, with sound off, no tune plays for toMenu to wait for.
        again = new Phone(phone).toMenuSilently();
        assertFalse((Boolean) again.get("sound"));
        assertEquals(6, ((int[]) again.get("ME_OPTIONS"))[0]);
    }

    @Test
    public void helpScrollsAndFireReturns() throws Exception {
        phone = new Phone(null).toMenu();
        // The third main-menu entry opens help, text 13, whose string must hold real line breaks
        // and no backslash.
        phone.press(Phone.DOWN, 2);
        phone.press(Phone.FIRE);
        assertEquals(Phone.TEXT, phone.scene());
        assertEquals(13, phone.num("textindex"));
        String help = ((String[]) phone.get("text"))[13];
        assertTrue(help.indexOf('\n') > 0 && help.indexOf('\\') < 0);
        phone.press(Phone.DOWN);
        assertEquals(1, phone.num("textposition"));
        phone.press(Phone.FIRE);
        assertEquals(Phone.MENU, phone.scene());
    }

    @Test
    public void helpWrapsAOneLetterLineAndALongWordAfterAnotherText() throws Exception {
        phone = new Phone(null).toMenu();
        // With the loop stopped and 200 ms given, the wrap arrays startText fills stay as they are
        // while they are read.
        phone.stop();
        Thread.sleep(200);
        String[] text = (String[]) phone.get("text");
        // startText runs once on the real help text, so the second run on the test string starts
        // from arrays another text has filled.
        phone.call("startText", Integer.valueOf(13));
        String word = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";
        text[13] = "A\n" + word;
        phone.call("startText", Integer.valueOf(13));
        int[] starts = (int[]) phone.get("drawString2_sorkezd_i");
        int[] ends = (int[]) phone.get("drawString2_sorveg_i");
        int lines = phone.num("szoveg_sorszam");
        assertEquals("A", text[13].substring(starts[0], ends[0] + 1));
        StringBuffer rest = new StringBuffer();
        for (int i = 1; i < lines; i++)
            rest.append(text[13].substring(starts[i], ends[i] + 1));
        assertTrue(lines > 2);
        assertEquals(word, rest.toString());
    }

    @Test
    public void highScorePurchaseFailsSoThePromptStays() throws Exception {
        phone = new Phone(null).toMenu();
        // UP from the first entry wraps to the last; FIRE offers the purchase, LSOFT's buy fails,
        // so the prompt stays, highScoreSuccess is false and TW_HS does not exist, and RSOFT then
        // closes it.
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertTrue((Boolean) phone.get("showMessage"));
        phone.press(Phone.LSOFT);
        assertTrue((Boolean) phone.get("showMessage"));
        assertFalse((Boolean) phone.get("highScoreSuccess"));
        assertEquals(Phone.MENU, phone.scene());
        assertNull(phone.record("TW_HS"));
        phone.press(Phone.RSOFT);
        assertFalse((Boolean) phone.get("showMessage"));
        assertEquals(Phone.MENU, phone.scene());
    }

    @Test
    public void menuPlaysItsTuneAndSoundOffStopsIt() throws Exception {
        phone = new Phone(null).toMenu();
        // The AudioPlayer instance holds a player while the menu tune plays; turning sound off
        // must set its sound field to -1 and clear the player.
        Object audio = phone.audio();
        assertNotNull(Phone.get(audio, "player"));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        Phone.waitFor(audio, "sound", Integer.valueOf(-1));
        assertNull(Phone.get(audio, "player"));
    }

    @Test
    public void midiPlayerStopClosesAPlayerThatNeverStarted() throws Exception {
        phone = new Phone(null);
        Class<?> type = phone.loadClass("MidiPlayer");
        // getInstance leaves a player REALIZED but not started; stop must clear the reference and
        // close that player.
        Object midi = type.getMethod("getInstance").invoke(null);
        Player loaded = (Player) Phone.get(midi, "player");
        assertEquals(Player.REALIZED, loaded.getState());
        type.getMethod("stop").invoke(midi);
        assertNull(Phone.get(midi, "player"));
        assertEquals(Player.CLOSED, loaded.getState());
    }
}
