/*
 * Shows a message screen that can return the user to an earlier screen. The constructor records
 * that screen, the Continue command shows it again and Exit closes the MIDlet. enableExit swaps
 * Continue for Exit, and together with clearPrevious it turns the form into a final screen, as
 * AdForm's end screen uses it.
 */
package si.galdatia.platform.framework;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * <p>Description: Ta forma je namenjena prikazovanju informacij
 *                 uporabniku s strani oglaševalskega sistema.
 *                 </p>
 */
public class InfoForm extends Form implements CommandListener {

	/**
	 * The commands are static, so every instance shares the same objects and commandAction's
	 * identity checks match whichever form fired them.
	 */
	public static Command exitCommand =
                new Command("Exit", Command.CANCEL, 1);


    public static Command continueCommand =
                new Command("Continue", Command.OK, 1);

    public static Command visitCommand =
                new Command("Visit", Command.CANCEL, 2);

    public static String wapUrl = "http://wap.portal.example";

	/**
	 * Hrani referenco na prejsnji zaslon z namenom da se po
	 * opravljeni posredovani informaciji ponovi prikaz na tem
	 * zaslonu.
	 */
	public Displayable previousScreen = null;

    public InfoForm() {
        super(" Info ");
        // Takes whatever the display shows at construction time, so the form must be built before
        // switching screens.
        previousScreen = PortalManager.getDisplayedScreen();
        setCommandListener(this);
        addCommand(continueCommand);
    }

    public InfoForm(Displayable previousScreen) {
        super(" Info ");
        this.previousScreen = previousScreen;
        setCommandListener(this);
        addCommand(continueCommand);
    }

	public final void enableExit() {
		disableContinue();
		addCommand(exitCommand);
	}

	public final void disableContinue() {
      removeCommand(continueCommand);
	}

	public final void clearPrevious() {
		previousScreen = null;
	}

		/**
		 * Poslusa ikone pritisnene s strani uporabnika
		 * @param c Command
		 * @param displayable Displayable
		 */
		public void commandAction(Command c, Displayable displayable) {

			if (c == continueCommand) {
					PortalManager.showScreen(previousScreen);
			}

			if (c == exitCommand) {
					PortalManager.exitApp();
			}

            // This if has no braces; it governs the whole try statement, which opens the WAP
            // address and exits when platformRequest asks the MIDlet to close first.
            if (c == visitCommand )
            try {
                MIDlet midlet = PortalManager.getMidlet();
                boolean exit = midlet.platformRequest(wapUrl);
                if (exit)
                    PortalManager.exitApp();
            } catch (ConnectionNotFoundException ex) {
                Alert alert = new Alert("Error");
                alert.setString("Can't find URL : " +wapUrl);
                PortalManager.showScreen(alert);
                ex.printStackTrace();
            }
		}

}
