/*
 * Drives the emulated phone through a first start to the main menu, then checks the current item,
 * string 20 and option 2, and checks that loadOptions finds saved options holding language 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class StartupTest {

    @Test
    public void firstStartAsksLanguageAndSoundThenShowsTheMainMenu() throws Exception {
        Phone phone = Phone.toMainMenu();
        assertEquals(29, phone.currentItem());
        assertEquals("Back", Game2.strings[20]);
        assertEquals(2, Game2.getOption(2));
        // saved, so the next start skips both questions' language part
        assertTrue(Game2.loadOptions());
        assertEquals(0, Game2.language);
    }
}
