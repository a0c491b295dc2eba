/*
 * Checks Resume twice. With nothing saved it shows state 11, which FIRE leaves for the main menu.
 * After a Killer game with one digit and over two seconds of play is left through Exit to Main,
 * Resume restores the board's values and its elapsed time.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 5: Resume brings the saved game back, or tells that there is none. */
public class ResumeTest {

    @Test
    public void resumeRestoresTheBoardAndItsTime() throws Exception {
        Phone phone = Phone.mainMenu();
        GameCanvas canvas = phone.canvas();
        phone.select(1); // Resume, with no saved game
        assertEquals(11, canvas.state);
        phone.action(Canvas.FIRE);
        assertEquals(0, canvas.state);

        phone.newGame(0, 1);
        KillerBoard board = canvas.board;
        phone.moveTo(4, 5);
        phone.key(Canvas.KEY_NUM3);
        // More than two seconds pass, so the saved time must be at least 2.
        Thread.sleep(2100);
        byte[][] values = (byte[][]) Phone.field(board, "values");
        byte[][] before = new byte[9][];
        for (int i = 0; i < 9; i++) {
            before[i] = values[i].clone();
        }
        phone.command("Menu");
        phone.select(4); // Exit to Main
        // The int at offset 324 of the saved game is the time, filling the last four bytes of the
        // 328-byte layout.
        int saved = ScoreStore.readInt(canvas.scoreStore.loadGame(), 324);
        assertTrue(saved >= 2);

        phone.select(1); // Resume
        assertEquals(1, canvas.state);
        assertArrayEquals(before, (byte[][]) Phone.field(board, "values"));
        assertEquals(saved, ((Long) Phone.field(board, "elapsed")).intValue());
    }
}
