import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

import si.galdatia.platform.framework.AdForm;
import si.galdatia.platform.framework.PortalManager;

/** Job 11: Exit shows the rest of the ads, then the end screen, whose Exit ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitShowsTheRestOfTheAdsAndTheEndScreen() throws Exception {
        Phone phone = Phone.mainMenu();
        phone.select(6); // Exit
        phone.waitFor(() -> phone.current() instanceof AdForm, "the third ad");
        assertEquals("Learn a language on the bus", ((StringItem) ((Form) phone.current()).get(1)).getText());
        phone.command("Next ");
        assertTrue(phone.current() instanceof AdForm);
        // Its image field holds no address, so the ad shows it as text.
        assertEquals("image : ad.png\n", ((StringItem) ((Form) phone.current()).get(0)).getText());
        phone.command("Next ");
        assertEquals("End screen", ((Form) phone.current()).getTitle());

        // finishAds once more, past the last ad: the last ad shows again, and its Next ends.
        PortalManager.finishAds();
        phone.waitFor(() -> phone.current() instanceof AdForm, "the last ad again");
        phone.command("Next ");
        assertEquals("End screen", ((Form) phone.current()).getTitle());

        phone.command("Exit");
        phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Sudoku), "the MIDlet to end");
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Sudoku);
    }
}
