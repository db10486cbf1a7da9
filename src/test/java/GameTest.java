/*
 * Drives the game through the Phone helper, which runs the MIDlet in the emulator, presses keys
 * and reads or sets the canvas's fields by reflection to check each feature end to end. Most tests
 * start a fresh phone at the main menu, and many go on to level 11 through toLevel11. Tests that
 * check storage stop the first phone and start a second one on the same record stores, so saved
 * games, unlocked heroes and high scores are read back as on a new start. PhoneTest stops both
 * phones after each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import org.junit.Test;

/** Difficulty, hero select, play, pause, shop, death, saved games, the cheat and the finish. */
public class GameTest extends PhoneTest {
    /**
     * Passes the player's race to the canvas's own getName, so the check uses the name the game
     * itself derives from the race.
     */
    private String heroName(Phone on) throws Exception {
        return (String) on.call("getName", Phone.get(on.get("player"), "race"));
    }

    /** Walks to the next hero in hero select and waits until the new one stands. */
    private static void walk(Phone on, int key, int index) throws Exception {
        on.press(key);
        // The index must change first; waiting for action 0 afterwards keeps the next key from
        // arriving before the new hero stands.
        on.waitFor("menuindex", Integer.valueOf(index));
        Phone.waitFor(on.get("player"), "action", Integer.valueOf(0));
    }

    @Test
    public void startOffersDifficultiesThatScaleTheEnemies() throws Exception {
        phone = new Phone(null).toMenu();
        phone.press(Phone.FIRE);
        // FIRE on the first main-menu entry opens the difficulty menu; a second FIRE takes its
        // first item, the easiest.
        assertArrayEquals(new int[] {10, 11, 12}, (int[]) phone.get("activemenu"));
        phone.press(Phone.FIRE);
        assertEquals(Phone.SELECT, phone.scene());
        // Enemy stats are read from the race objects after the difficulty is set, so these easy
        // values are the baseline for the comparison below.
        int easyLife = Phone.num(phone.get("r_archer"), "lf_life");
        int easyStrike = Phone.num(phone.get("r_orc"), "lf_strike");
        // RSOFT leaves hero select for the main menu without starting, so the same phone can
        // choose again.
        phone.press(Phone.RSOFT);
        assertEquals(Phone.MENU, phone.scene());
        phone.press(Phone.FIRE);
        // Two DOWN presses move from the first difficulty to the third; the difficulty field then
        // reads 3, so it counts from 1 while the menu counts from 0.
        phone.press(Phone.DOWN, 2);
        phone.press(Phone.FIRE);
        assertEquals(3, phone.num("difficulty"));
        // Both archer life and orc strike must rise strictly, so a difficulty that rescales only
        // one of them fails.
        assertTrue(easyLife < Phone.num(phone.get("r_archer"), "lf_life"));
        assertTrue(easyStrike < Phone.num(phone.get("r_orc"), "lf_strike"));
    }

    @Test
    public void heroSelectKeepsUnpaidHeroesLockedAndTheWizardStartsLevel11() throws Exception {
        phone = new Phone(null).toMenu();
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertEquals("Wizard", heroName(phone));
        // RIGHT moves the index to 0 and then 1, and the third RIGHT below returns to 2 and the
        // Wizard, so the first hero shown sits at index 2 and RIGHT wraps from it to 0.
        for (int hero = 0; hero < 2; hero++) {
            walk(phone, Phone.RIGHT, hero);
            assertEquals(hero == 0 ? "Knight" : "Amazon", heroName(phone));
            // FIRE on a locked hero raises the purchase prompt; LSOFT tries to buy, the purchase
            // fails, so the prompt stays, selectSuccess for that index stays false and the scene
            // stays in hero select. RSOFT then closes the prompt.
            phone.press(Phone.FIRE);
            assertTrue((Boolean) phone.get("showMessage"));
            phone.press(Phone.LSOFT);
            assertTrue((Boolean) phone.get("showMessage"));
            assertFalse(((boolean[]) phone.get("selectSuccess"))[hero]);
            assertEquals(Phone.SELECT, phone.scene());
            phone.press(Phone.RSOFT);
            assertFalse((Boolean) phone.get("showMessage"));
        }
        walk(phone, Phone.RIGHT, 2);
        // The Wizard also shows a message first; FIRE confirms it and goes to the story with level
        // set to 11.
        phone.press(Phone.FIRE);
        assertTrue((Boolean) phone.get("showMessage"));
        phone.press(Phone.FIRE);
        assertEquals(Phone.STORY, phone.scene());
        assertEquals(11, phone.num("level"));
    }

    @Test
    public void playingLevel11BeatsItsEnemiesAndLeadsToLevel12() throws Exception {
        phone = new Phone(null).toMenu();
        // Four FIRE presses: Start, the easy difficulty, the Wizard and its message, the same path
        // toLevel11 takes.
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertEquals(Phone.STORY, phone.scene());
        assertEquals(0, phone.num("storyIndex"));
        phone.press(Phone.FIRE);
        // The player reference is taken once; the final x check reads this same object after the
        // level has moved to 12.
        Object player = phone.get("player");
        int start = Phone.num(player, "x");
        // A two-minute limit ends the loop if the level is never cleared, so the level assertion
        // below fails instead of the test hanging.
        long end = System.currentTimeMillis() + 120000;
        while (phone.num("level") == 11 && System.currentTimeMillis() < end) {
            // Each step checks the scene is still GAME, so a game over or pause during the fight
            // fails at once.
            assertEquals(Phone.GAME, phone.scene());
            fight(player);
        }
        assertEquals(12, phone.num("level"));
        assertTrue(phone.num("score") > 0);
        // A larger x than at the start shows the hero moved right through the level.
        assertTrue(Phone.num(player, "x") > start);
    }

    /** One step of a simple player: face and hit the nearest monster, else walk right. */
    private void fight(Object player) throws Exception {
        Object target = null;
        int best = Integer.MAX_VALUE;
        Object[] enemies = ((Vector<?>) phone.get("enemies")).toArray();
        for (int i = 0; i < enemies.length; i++) {
            Object race = Phone.get(enemies[i], "race");
            // Distance is |dx| + |dy|; an enemy 200 to the right and 30 up scores 230.
            int d = Math.abs(Phone.num(enemies[i], "x") - Phone.num(player, "x"))
                    + Math.abs(Phone.num(enemies[i], "y") - Phone.num(player, "y"));
            // Only races the canvas's isMonster accepts become targets; other entries of enemies
            // are passed over even when nearer.
            if (Boolean.TRUE.equals(phone.call("isMonster", race)) && d < best) {
                best = d;
                target = enemies[i];
            }
        }
        if (target == null) {
            // With no monster in the list, holding RIGHT for 300 ms walks on.
            phone.hold(Phone.RIGHT, 300);
            return;
        }
        int dx = Phone.num(target, "x") - Phone.num(player, "x");
        int dy = Phone.num(target, "y") - Phone.num(player, "y");
        // Vertical alignment comes first: more than 60 off in y moves up or down for 100 ms, then
        // more than 350 off in x walks closer for 150 ms, and only within both does it attack. For
        // dx = 400, dy = 20 it walks right; for dx = 200, dy = 20 it hits.
        if (Math.abs(dy) > 60)
            phone.hold(dy < 0 ? Phone.UP : Phone.DOWN, 100);
        else if (Math.abs(dx) > 350)
            phone.hold(dx < 0 ? Phone.LEFT : Phone.RIGHT, 150);
        else {
            // The left flag must match the target's side: facing right with dx < 0, or the
            // reverse, a 30 ms tap turns the hero before FIRE.
            if (Boolean.TRUE.equals(Phone.get(player, "left")) != dx < 0)
                phone.hold(dx < 0 ? Phone.LEFT : Phone.RIGHT, 30);
            phone.press(Phone.FIRE);
        }
    }

    @Test
    public void sideKeyTappedTwiceRunsAndAFullAbilityBarGivesTheSpecialAttack() throws Exception {
        phone = new Phone(null).toMenu().toLevel11(0);
        Object player = phone.get("player");
        // The keys go straight to the display with 20 ms gaps instead of through press, whose 80
        // ms hold and waits for the loop would space the taps further apart.
        phone.display.keyPressed(Phone.RIGHT);
        Thread.sleep(20);
        phone.display.keyReleased(Phone.RIGHT);
        Thread.sleep(20);
        phone.display.keyPressed(Phone.RIGHT);
        // Action 6 is the state this test takes as running; the key stays down while x is checked
        // to grow over 200 ms.
        Phone.waitFor(player, "action", Integer.valueOf(6));
        int x = Phone.num(player, "x");
        Thread.sleep(200);
        assertTrue(Phone.num(player, "x") > x);
        phone.display.keyReleased(Phone.RIGHT);
        // Releasing RIGHT must return the player to action 0, the standing state walk also waits
        // for.
        Phone.waitFor(player, "action", Integer.valueOf(0));

        // The ability bar is filled by setting it to 100; FIRE then gives action 7, empties the
        // bar to 0 and adds at least one entry to friends.
        phone.set("ability", Integer.valueOf(100));
        phone.display.keyPressed(Phone.FIRE);
        Phone.waitFor(player, "action", Integer.valueOf(7));
        phone.display.keyReleased(Phone.FIRE);
        assertEquals(0, phone.num("ability"));
        assertFalse(((Vector<?>) phone.get("friends")).isEmpty());
    }

    @Test
    public void highScoreTableKeepsEachHerosBestScoreInOrder() throws Exception {
        phone = new Phone(null).toMenu();
        // The loop is stopped so startHighScore runs with no game thread working alongside.
        phone.stop();
        phone.call("startHighScore", "Knight", Integer.valueOf(100));
        phone.call("startHighScore", "Amazon", Integer.valueOf(300));
        // Knight's lower 50 after its 100 neither replaces nor adds an entry, so four calls leave
        // three names.
        phone.call("startHighScore", "Knight", Integer.valueOf(50));
        phone.call("startHighScore", "Wizard", Integer.valueOf(200));

        // The table is read on a new phone sharing the record stores, so it checks what was
        // stored, not what was in memory.
        again = new Phone(phone);
        Vector<?> table = (Vector<?>) again.get("highScores");
        assertEquals(3, table.size());
        // Expected order is by score, highest first: Amazon 300, Wizard 200, Knight 100.
        String[] names = {"Amazon", "Wizard", "Knight"};
        int[] scores = {300, 200, 100};
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], ((Object[]) table.elementAt(i))[0]);
            assertEquals(Integer.valueOf(scores[i]), ((Object[]) table.elementAt(i))[1]);
        }
    }

    @Test
    public void pauseMenuReturnsToTheSameLevelOrToTheMainMenu() throws Exception {
        phone = new Phone(null).toMenu().toLevel11(0);
        phone.press(Phone.RSOFT);
        assertEquals(Phone.PAUSE, phone.scene());
        // UP then FIRE in the pause menu picks the entry that resumes the same level.
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals(Phone.GAME, phone.scene());
        assertEquals(11, phone.num("level"));
        phone.press(Phone.RSOFT);
        // Two DOWN presses reach the entry back to the main menu, which has four entries, as the
        // start menu in MenuTest does.
        phone.press(Phone.DOWN, 2);
        phone.press(Phone.FIRE);
        assertEquals(Phone.MENU, phone.scene());
        assertEquals(4, ((int[]) phone.get("activemenu")).length);
    }

    @Test
    public void shopPurchaseFailsAndGivesNothing() throws Exception {
        phone = new Phone(null).toMenu().toLevel11(0);
        // LSOFT in play opens the shop, and DOWN selects item 1.
        phone.press(Phone.LSOFT);
        assertEquals(Phone.SHOP, phone.scene());
        phone.press(Phone.DOWN);
        assertEquals(1, phone.num("buy_itemIndex"));
        // FIRE offers the item and a second FIRE confirms; the purchase fails, so the message
        // stays, buySuccess is false and the ability bar is still 0.
        phone.press(Phone.FIRE);
        assertTrue((Boolean) phone.get("showMessage"));
        phone.press(Phone.FIRE);
        assertTrue((Boolean) phone.get("showMessage"));
        assertFalse((Boolean) phone.get("buySuccess"));
        assertEquals(0, phone.num("ability"));
        assertEquals(Phone.SHOP, phone.scene());
        phone.press(Phone.RSOFT);
        assertEquals(Phone.GAME, phone.scene());
    }

    @Test
    public void deathShowsGameOverAndUnpaidRevivalAndClearsTheSavedGame() throws Exception {
        // Hard difficulty; TW_GAME exists once play has started.
        phone = new Phone(null).toMenu().toLevel11(2);
        assertNotNull(phone.record("TW_GAME"));
        Object player = phone.get("player");
        // Life is set to 1 by reflection so enemy damage soon ends the game without a fight.
        Phone.field(player.getClass(), "life").setInt(player, 1);
        long end = System.currentTimeMillis() + 60000;
        while (phone.scene() != Phone.GAMEOVER && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertEquals(Phone.GAMEOVER, phone.scene());
        // Reaching game over must have removed the saved game.
        assertNull(phone.record("TW_GAME"));
        // The revival offer is a message; LSOFT tries to buy it and fails, and RSOFT does not
        // leave either, so the scene stays GAMEOVER with the message up and life at or below 0.
        phone.waitFor("showMessage", Boolean.TRUE);
        phone.press(Phone.LSOFT);
        phone.press(Phone.RSOFT);
        assertEquals(Phone.GAMEOVER, phone.scene());
        assertTrue((Boolean) phone.get("showMessage"));
        assertTrue(Phone.num(player, "life") <= 0);
        assertNull(phone.record("TW_HS"));
    }

    @Test
    public void savedLevelIsContinuedWithItsHeroAndDifficulty() throws Exception {
        phone = new Phone(null).toMenu().toLevel11(2);
        // The cheat moves play to level 12 before the first phone is stopped, so the second start
        // finds a saved game from that level.
        phone.cheat();
        phone.waitFor("level", Integer.valueOf(12));
        phone.stop();

        // With a saved game, Start offers a two-item menu instead of the difficulties, and FIRE on
        // its first item goes straight to GAME on level 12 with difficulty 3 and the Wizard.
        again = new Phone(phone).toMenu();
        again.press(Phone.FIRE);
        assertArrayEquals(new int[] {34, 35}, (int[]) again.get("activemenu"));
        again.press(Phone.FIRE);
        assertEquals(Phone.GAME, again.scene());
        assertEquals(12, again.num("level"));
        assertEquals(3, again.num("difficulty"));
        assertEquals("Wizard", heroName(again));
    }

    @Test
    public void cheatSkipsToTheNextLevel() throws Exception {
        phone = new Phone(null).toMenu().toLevel11(0);
        // From level 11 the cheat keys reach level 12 with the scene in GAME.
        phone.cheat();
        phone.waitFor("level", Integer.valueOf(12));
        assertEquals(Phone.GAME, phone.scene());
    }

    @Test
    public void skippingPastTheLastLevelUnlocksARaceAndRecordsTheScore() throws Exception {
        phone = new Phone(null).toMenu().toLevel11(0);
        // cheatTo passes the chapter stories on the way to level 53; one more cheat skips past the
        // last level.
        phone.cheatTo(53);
        phone.cheat();
        phone.waitFor("scene", Integer.valueOf(Phone.STORY));
        // The end story has index 5, and the saved game is gone by then.
        assertEquals(5, phone.num("storyIndex"));
        assertNull(phone.record("TW_GAME"));
        phone.press(Phone.FIRE);
        assertEquals(Phone.CONGRATULATION, phone.scene());
        // The race unlocked is the same object as r_unlocked_ghoul.
        assertSame(phone.get("r_unlocked_ghoul"), phone.get("unlockedRace"));
        phone.press(Phone.FIRE);
        assertEquals(Phone.HIGHSCORE, phone.scene());
        // TW_HS is read as the game wrote it: an int count, here 1, then the first entry's name as
        // UTF.
        DataInputStream scores = new DataInputStream(new ByteArrayInputStream(phone.record("TW_HS")));
        assertEquals(1, scores.readInt());
        assertEquals("Wizard", scores.readUTF());
        phone.press(Phone.FIRE);
        assertEquals(Phone.MENU, phone.scene());
        phone.stop();

        again = new Phone(phone).toMenu();
        again.press(Phone.FIRE);
        again.press(Phone.FIRE);
        // On the next start hero select lists four races; walking RIGHT to index 3 reaches the
        // Ghoul, and choosing it goes to the story with no purchase message, unlike Knight and
        // Amazon.
        assertEquals(4, ((Vector<?>) again.get("playerraces")).size());
        walk(again, Phone.RIGHT, 3);
        assertEquals("Ghoul", heroName(again));
        again.press(Phone.FIRE);
        assertEquals(Phone.STORY, again.scene());
        assertFalse((Boolean) again.get("showMessage"));
    }

    @Test
    public void completingLevel53ShowsVictoryAndRecordsTheScore() throws Exception {
        phone = new Phone(null).toMenu().toLevel11(0);
        phone.cheatTo(53);
        // After levelevents is replaced with this one-character buffer the test waits for WIN;
        // LSOFT leaves it for the main menu, and the score must be in TW_HS.
        phone.set("levelevents", new StringBuffer("#"));
        phone.waitFor("scene", Integer.valueOf(Phone.WIN));
        phone.press(Phone.LSOFT);
        assertEquals(Phone.MENU, phone.scene());
        assertNotNull(phone.record("TW_HS"));
    }

    @Test
    public void everyLevelLoadsWithAFloorCellInEveryColumn() throws Exception {
        phone = new Phone(null).toMenu();
        // With the loop stopped, the loaders can be called directly.
        phone.stop();
        // nextLevel gives the following level and -1 after the last, so the loop covers every
        // level reachable from 11.
        for (int level = 11; level != -1; level = (Integer) phone.call("nextLevel", level)) {
            // The script is loaded first and the map second, and t_tiles is read after both.
            assertEquals(Boolean.TRUE, phone.call("loadLevelScript", level));
            byte[][] map = (byte[][]) phone.call("loadLevelMap", "level" + level);
            char[] kinds = (char[]) phone.get("t_tiles");
            assertEquals(8, map.length);
            // Each map has eight rows, and the cell at row 6, column 2 must not be of kind 'X'.
            assertTrue(kinds[map[6][2]] != 'X');
            // Each column needs at least one row whose kind is not 'X'; on failure the message
            // names the level and column.
            for (int x = 0; x < map[0].length; x++) {
                int floor = 0;
                for (int y = 0; y < 8; y++)
                    floor += kinds[map[y][x]] == 'X' ? 0 : 1;
                assertTrue("level " + level + " column " + x, floor > 0);
            }
            // Every race the level lists must be loaded, so no entry may be null.
            for (Object race : (Object[]) phone.get("levelraces"))
                assertNotNull("level " + level, race);
        }
    }
}
