import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import si.galdatia.platform.framework.AdForm;

/**
 * Job 12: an ad's Visit tells the portal, then asks the phone for the sponsor's page; the phone
 * goes on with the MIDlet, so the same ad shows again and Next leads on.
 */
public class VisitTest {

    @Test
    public void visitReachesThePortalAndTheSponsor() throws Exception {
        Phone phone = Phone.startGame();
        Displayable ad = phone.current();
        phone.command("Visit ");
        phone.waitFor(() -> phone.messages.stream().anyMatch(m -> m.contains("http://www.sponsor-one.example")),
                "the sponsor's URL");
        assertTrue(phone.portalLog.stream().anyMatch(line -> line.contains("/Portal/mobile.htm?z=")));
        phone.waitFor(() -> phone.current() == ad, "the same ad again");

        phone.command("Next ");
        phone.waitFor(() -> phone.current() instanceof AdForm && phone.current() != ad, "the second ad");
    }
}
