import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Job 7: Best Times shows the stored times of each grade, after the MIDlet starts again. */
public class BestTimesTest {

    @Test
    public void storedTimesShowAfterARestart() throws Exception {
        Phone phone = Phone.mainMenu();
        int killer = solveAndStore(phone, 0, "Kim");
        int normal = solveAndStore(phone, 1, "Nat");

        phone.restart();
        phone.waitFor(() -> phone.current() instanceof si.galdatia.platform.framework.AdForm, "an ad");
        phone.command("Next ");
        phone.command("Next ");
        phone.waitFor(() -> phone.current() == phone.canvas(), "the main menu");
        GameCanvas canvas = phone.canvas();

        phone.select(3); // Best Times
        phone.select(1); // Normal
        assertEquals(7, canvas.state);
        assertEquals(normal, ((int[][]) Phone.field(canvas.scoreStore, "times"))[3][0]);
        assertEquals("Nat", ((String[][]) Phone.field(canvas.scoreStore, "names"))[3][0].trim());
        phone.action(Canvas.FIRE);
        phone.action(Canvas.FIRE);
        assertEquals(7, canvas.state);
        phone.action(Canvas.FIRE);
        assertTrue(canvas.state == 0 && canvas.currentMenu == canvas.mainMenu);

        phone.select(3); // Best Times
        phone.select(0); // Killer
        assertEquals(killer, ((int[][]) Phone.field(canvas.scoreStore, "times"))[0][0]);
    }

    /** Solves a new Easy game of the mode and stores its time under the name; returns the time. */
    private static int solveAndStore(Phone phone, int mode, String name) throws Exception {
        phone.newGame(mode, 0);
        phone.typeSolution();
        int time = (int) phone.canvas().board.getElapsed();
        phone.action(Canvas.FIRE);
        ((TextField) Phone.field(phone.current(), "nameField")).setString(name);
        phone.command("OK");
        return time;
    }
}
