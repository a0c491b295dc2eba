package si.galdatia.platform.framework;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class InviteScreen extends InfoForm implements CommandListener, ClickHandler {


	private Command inviteCommand = new Command("Invite", Command.OK, 1);
	private Command backCommand = new Command("Back", Command.CANCEL, 2);
	private String email;
	private TextField nameField, domainField;

	public InviteScreen(Displayable parent) {
		super(parent);
		this.setTitle("Invite Friend to Example Portal");

		StringItem emailSeparator = new StringItem("","@");

		StringItem emailLabel = new StringItem ("", "Friend's email : ");

		// Each part is limited to 20 characters. The prefilled "name" and "domain.com" are sent as
		// they are if not edited.
		nameField = new TextField("", "name",
				20,TextField.EMAILADDR);

		domainField = new TextField( "","domain.com", 
				20,TextField.EMAILADDR);

		// Initializing a new Form to hold controls
		this.append(emailLabel);
		this.append(nameField);
		this.append(emailSeparator);
		this.append(domainField);

		this.setCommandListener(this);

		this.disableContinue();

		this.addCommand(inviteCommand);
		this.addCommand(backCommand);


	}



	public final void commandAction(Command c, Displayable d)
	{

		if (c == inviteCommand)
		{
			// The address is joined from both fields without checking either one.
			email = nameField.getString() + "@" + domainField.getString();
			System.out.println("Email : " + email);
			// The task starts itself, and handleClick receives the server reply.
			new ConnectionTask(PortalManager.buildEmailUrl(email), this);
		}
		if (c == backCommand || c == InfoForm.continueCommand)
		{
			System.out.println("BACK SSCREENT ??? ");

			PortalManager.showScreen(super.previousScreen);
		}
			

	}



	/**
	 * Called on the connection thread with the stripped reply. It replaces the form content with
	 * the reply, swaps Invite for Continue while Back stays, and shows the form again in place of
	 * the connection's progress form. Always returns null.
	 */
	public final String handleClick(String data) {

		this.removeCommand(inviteCommand);
		this.deleteAll();
		this.append(data);
		this.addCommand(InfoForm.continueCommand);
		PortalManager.showScreen(this);

		return null;
	}


}
