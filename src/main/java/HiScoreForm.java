/*
 * Builds a titled form showing a message above a name field of at most 10 characters; getName
 * returns whatever text the field holds.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class HiScoreForm extends Form {
	private TextField nameField;

	public HiScoreForm () {
		super ("New Hi-Score!");
		nameField = new TextField("Enter your name", "", 10, TextField.ANY);
		append("You have a new highscore!");
		append(nameField);
	}
	
	public final String getName () {
		return nameField.getString();
	}
}
