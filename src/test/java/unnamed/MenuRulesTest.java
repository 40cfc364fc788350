/*
 * Runs under EmulatorRunner and checks the data the menus rely on. It covers the ids in the menu
 * records, where a return point with no slot leads, saving and reloading options with the
 * language, the texts of each language, format markers, time strings and the cheat-code timing.
 * The runner empties the record stores for each test, so nothing saved earlier is there at first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.sellaza.Flatout3D.Flatout3D;

/** The rules the menu jobs rest on: menu data, options record, texts, times and cheat codes. */
@RunWith(EmulatorRunner.class)
public class MenuRulesTest {

    @Test
    public void menuDataHoldsEveryMenuAndItemUnderItsOwnId() {
        Flatout3D.instance = Phone.midlet;
        GameScreen screen = new GameScreen();
        screen.loadMenuData();
        // There are 27 menus, each with its id at index 0, and 106 items, each with its id at
        // index 2.
        for (int id = 0; id < 27; id++) {
            assertEquals(id, screen.getMenuRecord(id)[0]);
        }
        for (int id = 0; id < 106; id++) {
            assertEquals(id, screen.recordAt(id)[2]);
        }
        // a level item carries its level, a car slot none
        assertEquals(9, screen.recordAt(42)[8]);
        assertEquals(-1, screen.recordAt(100)[8]);
    }

    @Test
    public void aReturnPointWithNoSlotComesBackToTheMenusFirstItem() {
        Flatout3D.instance = Phone.midlet;
        GameScreen screen = new GameScreen();
        screen.loadMenuData();
        screen.figureOutTransition(19);
        // Binding slot -1 leaves no item to return to. After the pop, menu 14 opens on the item
        // with id 29.
        screen.bindSlots(19, 14, -1);
        screen.popMenu();
        assertEquals(14, screen.currentMenu);
        assertEquals(29, screen.getCurrentItem()[2]);
    }

    @Test
    public void optionsAreSavedAsOneRecordAndLoadedBack() {
        Game2.init(Phone.midlet, null);
        Game2.setData(5, Defaults.values);
        // The stores start empty, so loading finds no record and returns false.
        assertFalse(Game2.loadOptions());
        Game2.setLanguage(2);
        Game2.setOption(3, 0);
        Game2.saveOptions();
        Game2.copyData();
        Game2.setLanguage(0);
        // Before loading, option 3 reads 1, not the 0 that was saved. Only loadOptions brings back
        // the saved value.
        assertEquals(1, Game2.getOption(3));
        // the language index is saved after the options and restored with them
        assertTrue(Game2.loadOptions());
        assertEquals(0, Game2.getOption(3));
        assertEquals(1, Game2.getOption(0));
        assertEquals(2, Game2.language);
        assertEquals("Indietro", Game2.strings[20]);
    }

    @Test
    public void languagesLoadTheirTextsAndFillTheFormatMarkers() {
        Game2.init(Phone.midlet, null);
        String[] back = {"Back", "Retour", "Indietro", "Zurück", "Atrás"};
        // The language index counts down, so each switch replaces the texts of a different
        // language.
        for (int language = 4; language >= 0; language--) {
            Game2.setLanguage(language);
            assertEquals(back[language], Game2.strings[20]);
        }
        // The four arguments fill the markers of text 129 in order. The source "\\t" is a
        // backslash followed by t, not a tab.
        assertEquals("1. Bullit\\t12 01:02.03", Game2.format(129, "1", "Bullit", "12", "01:02.03"));
        assertEquals("Sound: On", Game2.format(133, Game2.strings[21]));
    }

    @Test
    public void anEmptyTextWrapsToNoLinesAndTheAboutTextBuildsOnEveryVisit() throws Exception {
        Flatout3D.instance = Phone.midlet;
        Game2.init(Phone.midlet, null);
        Game2.setLanguage(0);
        assertEquals(0, BitmapFont.wrapText("", 100).length);
        java.lang.reflect.Method build = GameMenu.class.getDeclaredMethod("buildVersionText");
        build.setAccessible(true);
        // Building twice must give the same text; a second build must not append to the first.
        build.invoke(null);
        String about = Game2.strings[54];
        build.invoke(null);
        assertEquals(about, Game2.strings[54]);
        assertTrue(about.startsWith("Flatout3D\nVersion 1.0.0\n"));
    }

    @Test
    public void timesShowMinutesSecondsAndHundredths() {
        Game2.init(Phone.midlet, null);
        Game2.setLanguage(0);
        // 83456 ms is 1 minute 23.456 seconds, shown with the thousandths cut off. -1 shows
        // question marks, and 6000000 ms (100 minutes) shows as 99:00.00.
        assertEquals("01:23.45", Game2.formatTime(83456));
        assertEquals("??:??.??", Game2.formatTime(-1));
        assertEquals("99:00.00", Game2.formatTime(6000000));
    }

    @Test
    public void aCheatCodeCountsOnlyWhenEachKeyFollowsWithinASecond() throws Exception {
        Event keys = new Event();
        type(keys, new int[] {35, '2', '0', '0', '1'}, 0);
        assertTrue(Event.isCheatEntered(3));
        Event.clearCheat(3);
        type(keys, new int[] {35, '2', '0'}, 0);
        // The 1100 ms sleep before each of the last two keys is more than a second, so the code is
        // not counted.
        type(keys, new int[] {'0', '1'}, 1100);
        assertFalse(Event.isCheatEntered(3));
    }

    /**
     * Each key sleeps first, then gets a press, a release, an update and a repeat update.
     */
    private static void type(Event keys, int[] codes, int pause) throws InterruptedException {
        for (int i = 0; i < codes.length; i++) {
            Thread.sleep(pause);
            keys.keyPressed(codes[i]);
            keys.keyReleased(codes[i]);
            keys.update();
            keys.updateRepeat();
        }
    }
}
