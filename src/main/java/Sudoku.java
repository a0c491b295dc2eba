/*
 * Acts as the MIDlet for the puzzle game and as the command listener for its one GameCanvas and
 * the help form. Each soft-key command is checked by identity against the shared Command fields.
 * The handler then changes the canvas state, the current menu or the board phase, swaps the
 * commands shown on the canvas, and asks for a repaint. startApp resets the canvas to state 0 and
 * adds Exit before handing the app and canvas to PortalManager. destroyApp clears the display
 * before the canvas closes its stores.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import si.galdatia.platform.framework.PortalManager;

public class Sudoku extends MIDlet implements CommandListener {

	/**
	 * The canvas gets this MIDlet so it can reach the shared commands, the display and showHelp.
	 */
	public Sudoku() {
		display = Display.getDisplay(this);
		puzzleCanvas = new GameCanvas(this);
	}
	
	String instructionsText = 
		"Fill each cell with one number from 1 to 9 such that " +
		"each number appears once in every row, column, and 3x3 box.\n" +
		"Killer Sudoku:\n The sums of all numbers in a cage must match " +
			"the small number printed into it.\n" + 
		"No number can appear more than once in a cage\n\n";
		
	/**
	 * Builds on instructionsText, so any change to the rules text also shows up in the help
	 * screen.
	 */
	String helpText = instructionsText + "Controls:\n" +
		"nav. keys: Move selection around\n" + 
		"1-9: Place a number\n" +
		"0: Clear square\n" + 
		"fire,*,#: Switch to notes mode\n" +
		"Using hints disables high scores";
	
	/**
	 * commandAction compares commands with ==, so the canvas must be given these same instances
	 * rather than equal new ones.
	 */
	public Command exitCommand = new Command("Exit", Command.EXIT, 
			60);
	public Command menuCommand = new Command("Menu", Command.SCREEN,
			60); 
	public Command sumsCommand = new Command("Sums", Command.SCREEN,
			60); 
	public Command editCommand = new Command("Edit", Command.SCREEN,
	60); 
	public Command cagesCommand = new Command("Cages", Command.SCREEN,
	60); 
	public Command yesCommand = new Command("Yes", Command.SCREEN,
	60); 
	public Command noCommand = new Command("No", Command.SCREEN,
	60); 
	public Command backCommand = new Command("Back", Command.BACK,
	60);
	public Command okCommand = new Command("OK", Command.OK,
	60);

	Display display;
	private Form helpForm;
	public NumberInputForm levelSelector;
	
	private GameCanvas puzzleCanvas;
	
	/**
	 * Runs on each start, so the canvas always begins in state 0, and this MIDlet is set as its
	 * listener.
	 */
	public final void startApp () {
		puzzleCanvas.state = 0;
		puzzleCanvas.addCommand(exitCommand);
		puzzleCanvas.setCommandListener(this);
		
		new PortalManager (this, puzzleCanvas);
	}
	
	public final void pauseApp () {}
	public final void destroyApp (boolean unconditional) {
		// Clearing the current screen before closing the score stores.
		display.setCurrent(null);
		puzzleCanvas.closeStores();	
	}
	
	public final void quit () {
		destroyApp(false);
		PortalManager.finishAds();
	}
	
	public final void commandAction (Command c,Displayable s) {
		// Exit is tested first and returns, so no other branch runs after quit.
		if (c == exitCommand) {
			quit();
			return;
		}
		
		if (c == backCommand) {
			puzzleCanvas.returnToMain();
			puzzleCanvas.repaint();
		} else if (c == menuCommand) {
			// No menu while the board is in state 4
			if (puzzleCanvas.board.state == 4) {
				return;
			}
			// State 0 shows currentMenu. The menu is picked from the board state: 3 gives
			// solverMenu, 2 gives exitMenu, and any other value gives inGameMenu.
			puzzleCanvas.state = 0;
			if (puzzleCanvas.board.state == 3)
				puzzleCanvas.currentMenu = puzzleCanvas.solverMenu;
			else if (puzzleCanvas.board.state == 2)
				puzzleCanvas.currentMenu = puzzleCanvas.exitMenu;
			else
				puzzleCanvas.currentMenu = puzzleCanvas.inGameMenu;

			puzzleCanvas.repaint();
			
		} else if (c == noCommand) {
			// Yes and No are removed whatever the state, so the prompt's commands never stay
			// behind on the canvas.
			puzzleCanvas.removeCommand(yesCommand);
			puzzleCanvas.removeCommand(noCommand);
			// State 4 is the yes/no confirmation
			if (puzzleCanvas.state == 4){
				// Declining the confirmation goes back to state 1 and restores Menu.
				puzzleCanvas.state = 1;
				puzzleCanvas.addCommand(menuCommand);
			}
			puzzleCanvas.repaint();
		} else if (c == yesCommand) {
			puzzleCanvas.removeCommand(yesCommand);
			puzzleCanvas.removeCommand(noCommand);
			if (puzzleCanvas.state == 4) {
				// Accepting the confirmation restores Exit and returns to state 0 showing
				// mainMenu.
				puzzleCanvas.addCommand(exitCommand);
				puzzleCanvas.state = 0;
				puzzleCanvas.currentMenu = puzzleCanvas.mainMenu;
			}
			puzzleCanvas.repaint();
			
		} else if (c == sumsCommand) {
			// The commands are swapped only when buildCages returns true. Otherwise the command
			// set stays as it is and only a repaint happens.
			if (puzzleCanvas.board.buildCages()) {
				puzzleCanvas.removeCommand(sumsCommand);
				puzzleCanvas.removeCommand(menuCommand);
				puzzleCanvas.addCommand(cagesCommand);
				puzzleCanvas.addCommand(menuCommand);
			}
			puzzleCanvas.repaint();
			
		} else if (c == cagesCommand) {
			if (puzzleCanvas.board.startSums()) {
				puzzleCanvas.removeCommand(cagesCommand);
				puzzleCanvas.removeCommand(menuCommand);
				puzzleCanvas.addCommand(sumsCommand);
				puzzleCanvas.addCommand(menuCommand);
			}
			puzzleCanvas.repaint();
			
		} else if (c == editCommand) {
			// Switching to phase 1 replaces Edit with Cages. Menu is removed and added again right
			// after Cages.
			puzzleCanvas.board.phase = 1;
			puzzleCanvas.removeCommand(editCommand);
			puzzleCanvas.removeCommand(menuCommand);
			puzzleCanvas.addCommand(cagesCommand);
			puzzleCanvas.addCommand(menuCommand);
			puzzleCanvas.repaint();

		} else if (c == okCommand) {
			// State 8: high score name entry, state 9: level selection
			if (puzzleCanvas.state == 8) {
				String name = puzzleCanvas.highScoreForm.getName();
				// If either the elapsed time or the phase is -1, no score is saved. The phase
				// value is passed to addScore as the grade row.
				int t = (int)puzzleCanvas.board.getElapsed();
				int d = puzzleCanvas.board.phase;
				if (t != -1 && d != -1)
					puzzleCanvas.scoreStore.addScore(t, d, name);
				// The canvas returns to the main screen whether or not a score was saved.
				puzzleCanvas.returnToMain();
				display.setCurrent(puzzleCanvas);
				puzzleCanvas.repaint();
			} else if (puzzleCanvas.state == 9) {
				int grade = levelSelector.readValue();
				// A value of -1 returns without changing the display, so the level selector stays
				// on screen.
				if (grade == -1)
					return;
				display.setCurrent(puzzleCanvas);
				puzzleCanvas.startGenerating(grade);
			}
		}
	}

	final void showHelp () {
		// The help form is built once and reused. Its listener is set again on every call.
		if (helpForm == null) {
			helpForm = new Form("Killer Sudoku Help");
			helpForm.append(helpText);
			helpForm.addCommand(backCommand);
		}
		helpForm.setCommandListener(this);
		display.setCurrent(helpForm);
	}


}
