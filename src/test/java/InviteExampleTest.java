import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import si.galdatia.platform.framework.InviteScreen;

/** Job 14, through the framework's example: its AdButtonItem's command, then Invite a friend. */
public class InviteExampleTest {

    @Test
    public void invitationReachesThePortalAndItsReplyShows() throws Exception {
        Phone phone = Phone.start("PortalExample", "examples/PortalExample.jad");
        phone.command("Next ");
        phone.command("Next ");
        phone.waitFor(() -> phone.current() instanceof Form
                && "Portal example".equals(((Form) phone.current()).getTitle()), "the example's screen");
        Form screen = (Form) phone.current();

        // MicroEmulator 2.0.4 gives a CustomItem no focus and no game actions (getGameAction is
        // always 0), so neither FIRE nor the command menu reaches the AdButtonItem: its item command
        // runs as the phone's command menu runs it, through the listener registered on the item.
        Item button = screen.get(0);
        Method registered = Item.class.getDeclaredMethod("getItemCommandListener");
        registered.setAccessible(true);
        ((ItemCommandListener) registered.invoke(button))
                .commandAction((Command) Phone.field(button, "command"), button);
        phone.waitFor(() -> phone.current() instanceof InviteScreen, "the invite form");

        InviteScreen invite = (InviteScreen) phone.current();
        ((TextField) Phone.field(invite, "nameField")).setString("friend");
        ((TextField) Phone.field(invite, "domainField")).setString("example.org");
        phone.command("Invite");
        phone.waitFor(() -> phone.current() == invite && invite.get(0) instanceof StringItem
                && "Your friend has been invited".equals(((StringItem) invite.get(0)).getText()), "the reply");
        assertTrue(phone.portalLog.stream().anyMatch(line -> line.contains("/Portal/mobile.htm?g=")));

        phone.command("Continue");
        phone.waitFor(() -> phone.current() == screen, "the screen before");
    }
}
