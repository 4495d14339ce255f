/*
 * Runs a first start through to the title and checks that sound is on and sound 38 is playing.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends GameRun {

    @Test
    public void firstRunAsksLanguageAndSoundThenShowsIntroAndTitle() {
        toTitle();
        assertTrue(menu.soundOn);
        assertEquals(38, GameScreen.soundManager.currentSound);
    }
}
