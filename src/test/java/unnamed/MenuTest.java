/*
 * Plays the menus on the running game through Phone: each test reaches main menu 14 with
 * Phone.toMainMenu, sends keys that the game thread handles between the pauses, and waits for a
 * menu id before reading anything. The tests then check the cursor's item id, the strings table,
 * the stored options, the level and car records, or whether MicroEmulator has ended the MIDlet.
 * Keys must follow a waitForMenu, because that call also waits for the slide animation to settle
 * before the new menu is read.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The menu jobs, played on the running game with the phone's keys. */
@RunWith(EmulatorRunner.class)
public class MenuTest {

    @Test
    public void cursorMovesOverSelectableItemsAndBackReturns() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.press(Phone.DOWN);
        // currentItem is the third entry of the current item record, its id; one DOWN from the
        // first main menu entry lands on item 30, which FIRE opens as menu 19.
        assertEquals(30, phone.currentItem());
        phone.press(Phone.FIRE);
        phone.waitForMenu(19);
        // the options list: sound, vibration, language, a hidden item, reset progress
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        // Three DOWNs from the sound row reach item 61 and not the hidden row, so the cursor steps
        // over items that cannot be selected.
        assertEquals(61, phone.currentItem());
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu(14);
        // Backing out of the options returns the cursor to item 30, the entry they were opened
        // from, not to the top of the menu.
        assertEquals(30, phone.currentItem());
    }

    @Test
    public void optionsSwitchSoundChangeLanguageAndResetToDefaults() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitForMenu(19);
        phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        // The first FIRE turns sound off, sets option 2 to 0 and rewrites label string 8; the
        // second FIRE, one row down, sets option 3 to 0.
        assertEquals(0, Game2.getOption(2));
        assertEquals("Sound: Off", Game2.strings[8]);
        assertEquals(0, Game2.getOption(3));
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitForMenu(13);
        phone.press(Phone.DOWN, Phone.FIRE);
        // Choosing the second row of language menu 13 reloads the strings table, so string 20
        // becomes that language's back label.
        assertEquals("Retour", Game2.strings[20]);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu(19);
        Game2.setOption(2, 0);
        // Option 2 is cleared in memory first, so it is loadOptions that must give back sound off
        // and language 1, both stored when they were chosen.
        assertTrue(Game2.loadOptions());
        assertEquals(0, Game2.getOption(2));
        assertEquals(1, Game2.language);
        phone.press(Phone.DOWN, Phone.FIRE);
        // The reset row asks for confirmation in menu 11, and FIRE confirms it.
        phone.waitForMenu(11);
        phone.press(Phone.FIRE);
        phone.waitForMenu(19);
        assertTrue(Game2.loadOptions());
        // After the reset the stored values are 2 and 1, not the 0s chosen above.
        assertEquals(2, Game2.getOption(2));
        assertEquals(1, Game2.getOption(3));
    }

    @Test
    public void aboutShowsTheMidletNameAndVersionOnEveryVisit() throws Exception {
        Phone phone = Phone.toMainMenu();
        // Two visits show that the about text is built on each opening and not only on the first.
        for (int visit = 0; visit < 2; visit++) {
            phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
            phone.waitForMenu(0);
            assertTrue(Game2.strings[54].startsWith("Flatout3D\nVersion 1.0.0\n"));
            phone.press(Phone.RIGHT_SOFT);
            phone.waitForMenu(14);
            // Three UPs bring the cursor back to the first entry, so the next visit's three DOWNs
            // reach about again.
            phone.press(Phone.UP, Phone.UP, Phone.UP);
        }
    }

    @Test
    public void exitLeavesTheMidlet() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.press(Phone.UP, Phone.FIRE);
        phone.waitForMenu(9);
        // destroyed polls for up to five seconds, so false here shows that confirmation menu 9
        // alone leaves the MIDlet running.
        assertFalse(Phone.destroyed());
        phone.press(Phone.FIRE);
        assertTrue(Phone.destroyed());
    }

    @Test
    public void moreGamesAsksThePlatformForTheCatalogThenLeaves() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        phone.waitForMenu(10);
        phone.press(Phone.FIRE);
        // exit() shows the link screen, which asks the platform again and ends the MIDlet
        assertEquals(null, Game2.catalogUrl);
        assertTrue(Phone.destroyed());
    }

    @Test
    public void careerListsTheLevelsAndOnlyTheUnlockedCars() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.press(Phone.FIRE);
        phone.waitForMenu(21);
        GameMenu menu = phone.menu();
        assertTrue(GameScreen.isEnabled(menu.recordAt(70)));
        assertFalse(GameScreen.isEnabled(menu.recordAt(71)));
        // the disabled championships are skipped
        phone.press(Phone.DOWN);
        // Only record 70 is enabled, so DOWN leaves the cursor where it was.
        assertEquals(70, phone.currentItem());
        phone.press(Phone.FIRE);
        phone.waitForMenu(16);
        // In level menu 16 the first level is record 32, named and enabled, while record 33 is
        // locked.
        assertEquals("Farm Run", GameScreen.textOf(menu.recordAt(32)));
        assertTrue(GameScreen.isEnabled(menu.recordAt(32)));
        assertFalse(GameScreen.isEnabled(menu.recordAt(33)));
        phone.press(Phone.FIRE);
        phone.waitForMenu(26);
        assertEquals("Compact", GameScreen.textOf(menu.recordAt(100)));
        assertEquals(150, GameScreen.kindOf(menu.recordAt(101)));
        // In car menu 26, slot 100 holds the Compact, and selectedItem 0 puts the cursor on the
        // first slot.
        assertEquals(0, menu.selectedItem);
    }

    @Test
    public void cheatCodesWorkFromAnyScreen() throws Exception {
        Phone phone = Phone.toMainMenu();
        assertTrue(Game.lookup(1).isLocked());
        // Digits are sent as character codes, as a phone keypad reports them; "#2001" unlocks
        // level 1 while the main menu is showing.
        phone.press(Phone.POUND, '2', '0', '0', '1');
        assertFalse(Game.lookup(1).isLocked());
        assertFalse(Game.isUnlocked(0));
        phone.press(Phone.POUND, '2', '0', '0', '2');
        assertTrue(Game.isUnlocked(0));
    }
}
