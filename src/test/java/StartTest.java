import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the first start logs in to the portal, shows an ad, and Next leads to the main menu. */
public class StartTest {

    @Test
    public void firstStartShowsAnAdThenTheMainMenu() throws Exception {
        Phone phone = Phone.startGame();
        assertTrue(phone.portalLog.get(0).contains("/Portal/mobile.htm?y="));

        phone.command("Next ");
        phone.command("Next ");
        phone.waitFor(() -> phone.current() == phone.canvas(), "the game's screen");
        GameCanvas canvas = phone.canvas();
        assertEquals(0, canvas.state);
        assertTrue(canvas.currentMenu == canvas.mainMenu);
    }
}
