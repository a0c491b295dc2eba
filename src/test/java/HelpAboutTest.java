/*
 * Drives the game from its main menu through the phone helper: it opens Help and leaves it with
 * the Back soft key, then opens About and leaves it with a digit key. After each, it checks that
 * the canvas is back in state 0 with the main menu current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 10: Help shows its form until Back; About closes on any key. */
public class HelpAboutTest {

    @Test
    public void helpAndAboutReturnToTheMainMenu() throws Exception {
        Phone phone = Phone.mainMenu();
        GameCanvas canvas = phone.canvas();
        phone.select(4); // Help
        phone.waitFor(() -> phone.current() instanceof Form, "the help form");
        assertEquals("Killer Sudoku Help", ((Form) phone.current()).getTitle());
        phone.command("Back");
        // Back's change of screen is polled for rather than assumed, since the canvas may come
        // back after the command returns.
        phone.waitFor(() -> phone.current() == canvas, "the main menu");
        assertTrue(canvas.state == 0 && canvas.currentMenu == canvas.mainMenu);

        phone.select(5); // About
        assertEquals(3, canvas.state);
        phone.key(Canvas.KEY_NUM8);
        assertTrue(canvas.state == 0 && canvas.currentMenu == canvas.mainMenu);
    }
}
