/*
 * Plays a new Normal game of grade 1 by typing its solution, presses FIRE to reach the high-score
 * form, enters a name and confirms. It then reloads the score store and checks the first place of
 * the row where Normal grade 1 is filed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Job 6: a board solved without help asks for a name and stores the time under its grade. */
public class HighScoreTest {

    @Test
    public void solvedTimeIsStoredWithTheName() throws Exception {
        Phone phone = Phone.mainMenu();
        phone.newGame(1, 1);
        GameCanvas canvas = phone.canvas();
        phone.typeSolution();
        // The time is read before FIRE, so it is the value that the form should store.
        int time = (int) canvas.board.getElapsed();

        phone.action(Canvas.FIRE);
        assertTrue(phone.current() instanceof HiScoreForm);
        ((TextField) Phone.field(phone.current(), "nameField")).setString("Ann");
        phone.command("OK");

        assertTrue(phone.current() == canvas);
        canvas.scoreStore.loadScores();
        String[][] names = (String[][]) Phone.field(canvas.scoreStore, "names");
        int[][] times = (int[][]) Phone.field(canvas.scoreStore, "times");
        // Names come back padded with spaces, hence trim; column 0 is the fastest place.
        assertEquals("Ann", names[4][0].trim());
        assertEquals(time, times[4][0]);
    }
}
