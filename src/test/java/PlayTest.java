import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PlayTest extends PlayRun {

    @Test
    public void aRollThatCompletesAGroupPopsItAndScores() {
        // The first Play starts the tutorial on its fixed 5x5 board (waypoint = row * 5 + column).
        toTitle();
        choose(4);
        waitScreen(24);
        press(FIRE);
        waitPlay();
        assertEquals("0 0 | 3:0/1/0 4:0/1/0 7:4/1/3 10:0/0/0 11:0/0/0 14:0/0/0 15:0/2/0 16:1/0/0 20:0/1/0 24:2/2/0",
            board());

        // The cursor starts on 12; the ball on 14 is selected, its arrow turned from up to left,
        // and it rolls to 12, beside the two balls of its colour on 10 and 11.
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        press(LEFT);
        press(FIRE);
        waitScreen(24);
        assertEquals(1, menu.demoType);
        assertEquals(100, game.playScreen.score);
        // The three balls popped; the armour beside them lost a stage; the bomb beside them went
        // off and took the ball on 15 with it.
        assertEquals("100 1 | 3:0/1/0 4:0/1/0 7:4/1/2 20:0/1/0 24:2/2/0", board());
    }
}
