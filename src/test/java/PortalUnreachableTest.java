/*
 * Starts the game with no portal server running and waits for the connection error. It then starts
 * the server and chooses Retry, checking that the first ad arrives and that the first request the
 * server logged carries the y= query.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import si.galdatia.platform.framework.AdForm;

/** Job 13: with no portal the start offers Retry, which reaches the ads once the portal runs. */
public class PortalUnreachableTest {

    @Test
    public void retryReachesTheAdsOnceThePortalRuns() throws Exception {
        Phone phone = Phone.startWithoutPortal("Sudoku", "target/Sudoku.jad");
        phone.waitFor(() -> phone.current() instanceof Form && ((Form) phone.current()).size() > 0
                && ((Form) phone.current()).get(0) instanceof StringItem
                && ((StringItem) ((Form) phone.current()).get(0)).getText().startsWith("Can not connect to server"),
                "the connection error");

        // The proxy port was fixed when the phone was made, so the server started now receives the
        // retried request.
        phone.startPortal();
        phone.command("Retry");
        phone.waitFor(() -> phone.current() instanceof AdForm, "the first ad");
        assertTrue(phone.portalLog.get(0).contains("/Portal/mobile.htm?y="));
    }
}
