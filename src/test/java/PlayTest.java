import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PlayTest extends PlayRun {

    @Test
    public void aRollThatCompletesAGroupPopsItAndScores() throws Exception {
        // The first Play starts the tutorial on its fixed 5x5 board (waypoint = row * 5 + column).
        choose(4);
        waitScreen(24);
        press(FIRE);
        waitPlay();
        assertEquals("0 0", tally(saved()));
        assertEquals(pieces(ball(3, 1), ball(4, 1), piece(7, ARMOUR, 1, 3), ball(10, 0), ball(11, 0), ball(14, 0),
                ball(15, 2), bomb(16), ball(20, 1), piece(24, PAINT, 2, 0)), board(saved()));

        // The cursor starts on 12; the ball on 14 is selected, its arrow turned from up to left,
        // and it rolls to 12, beside the two balls of its colour on 10 and 11.
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        press(LEFT);
        press(FIRE);
        waitScreen(24);
        assertEquals(1, menu.demoType);
        assertEquals(100, host.score);
        // The three balls popped; the armour beside them lost a stage; the bomb beside them went
        // off and took the ball on 15 with it.
        assertEquals("100 1", tally(saved()));
        assertEquals(pieces(ball(3, 1), ball(4, 1), piece(7, ARMOUR, 1, 2), ball(20, 1), piece(24, PAINT, 2, 0)),
                board(saved()));
    }
}
