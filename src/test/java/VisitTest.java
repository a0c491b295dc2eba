import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: an ad's Visit tells the portal, then asks the phone for the sponsor's page. */
public class VisitTest {

    @Test
    public void visitReachesThePortalAndTheSponsor() throws Exception {
        Phone phone = Phone.startGame();
        phone.command("Visit ");
        phone.waitFor(() -> phone.messages.stream().anyMatch(m -> m.contains("http://www.sponsor-one.example")),
                "the sponsor's URL");
        assertTrue(phone.portalLog.stream().anyMatch(line -> line.contains("/Portal/mobile.htm?z=")));
    }
}
