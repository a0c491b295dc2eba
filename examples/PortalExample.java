import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.midlet.MIDlet;

import si.galdatia.platform.framework.AdButtonItem;
import si.galdatia.platform.framework.ClickHandler;
import si.galdatia.platform.framework.ConnectionTask;
import si.galdatia.platform.framework.InfoForm;
import si.galdatia.platform.framework.InviteScreen;
import si.galdatia.platform.framework.PortalManager;

/**
 * A short example of the portal framework's parts that the game does not use. It sets up
 * PortalManager as a game does; its screen holds an AdButtonItem whose item command opens an
 * InviteScreen, and a Register command that sends PortalManager.buildRegisterUrl through a
 * ConnectionTask and shows the portal's reply on an InfoForm with InfoForm.visitCommand.
 * Not part of the game's jar; ./run.sh example starts it.
 */
public class PortalExample extends MIDlet implements CommandListener, ItemCommandListener, ClickHandler {

    private final Form screen = new Form("Portal example");
    private final Command inviteCommand = new Command("Invite friend", Command.ITEM, 1);
    private final Command registerCommand = new Command("Register", Command.SCREEN, 1);
    private final Command exitCommand = new Command("Exit", Command.EXIT, 2);

    protected void startApp() {
        AdButtonItem button = new AdButtonItem(null, "Invite a friend", 150);
        button.setItemCommand(inviteCommand, this);
        screen.append(button);
        screen.addCommand(registerCommand);
        screen.addCommand(exitCommand);
        screen.setCommandListener(this);
        new PortalManager(this, screen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void commandAction(Command c, Item item) {
        if (c == inviteCommand) {
            PortalManager.showScreen(new InviteScreen(screen));
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == registerCommand) {
            new ConnectionTask(PortalManager.buildRegisterUrl("player",
                    PortalManager.hashString("secret"), "player@example.org"), this);
        } else if (c == exitCommand) {
            notifyDestroyed();
        }
    }

    /** The portal's reply to Register, on an InfoForm whose Continue returns to the screen. */
    public String handleClick(String reply) {
        InfoForm form = new InfoForm(screen);
        form.append(reply);
        form.addCommand(InfoForm.visitCommand);
        PortalManager.showScreen(form);
        return null;
    }
}
