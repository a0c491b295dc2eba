/*
 * Runs the game's screens as one Canvas driven by the integer state: paint picks what to draw from
 * it, and keyPressed routes keys to the board, the current Menu or the score store. Menu choices
 * come back through onMenuAction, which dispatches on whichever Menu object is current. The
 * handlers update state, pendingAction and the midlet's soft commands together, so transitions
 * also swap the Exit, Back, Menu and solver commands. Generating and solving are split across two
 * paints: a message state draws its text and repaints into a working state, which does the work
 * and returns to state 1, the board.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas {

    /**
     * The order of each item array is the index the matching on...Menu handler receives, so
     * reordering an array changes which branch runs.
     */
    public static String[] mainMenuItems = {"New game", "Resume", "Solver", "Best Times", "Help", "About", "Exit"};
    public static String[] modeNames = {"Killer", "Normal"};
    public static final String[] difficultyNames = {"Easy", "Medium", "Hard"};
    public static final String[] inGameMenuItems = {"Hint", "Solution", "Clear", "Switch board view", "Exit to Main", "Resume"};
    public static final String[] exitMenuItems = {"Exit to Main", "Resume"};
    public static final String[] solverMenuItems = {"Play board", "Solve", "Clear", "Exit to Main", "Resume"};
    private Display display;
    public ScoreStore scoreStore;
    public Sudoku midlet;
    public Menu mainMenu;
    public Menu difficultyMenu;
    public Menu inGameMenu;
    public Menu exitMenu;
    public Menu modeMenu;
    public Menu solverMenu;
    public Menu currentMenu;
    public int state;
    public KillerBoard board;
    public HiScoreForm highScoreForm;
    private boolean killerMode;
    /**
     * Both are chosen on the mode and difficulty menus and kept for newPuzzle, which paint calls
     * when a solved board is shown in state 1.
     */
    private int difficulty;
    // What the mode menu leads to: 0 new game, 1 best times, 2 solver.
    private int pendingAction = 0;

    public GameCanvas(Sudoku midlet) {
        this.midlet = midlet;
        this.initialize();
    }

    /**
     * Repaints whenever the canvas becomes visible again after another displayable was shown.
     */
    protected final void showNotify() {
        this.repaint();
    }

    /**
     * Sizes every menu, the score screen and the board from the canvas size at this moment, and
     * starts on the main menu with the Exit command. Dialogs.setScreenSize must run before any
     * dialog is painted.
     */
    public final void initialize() {
        this.mainMenu = new Menu(mainMenuItems, "Killer Sudoku", Font.getFont(Font.FACE_PROPORTIONAL,
                Font.STYLE_BOLD, Font.SIZE_MEDIUM), Font.getFont(Font.FACE_PROPORTIONAL,
                Font.STYLE_BOLD, Font.SIZE_LARGE), this.getWidth(), this.getHeight());
        this.difficultyMenu = new Menu(difficultyNames, Font.getFont(Font.FACE_PROPORTIONAL,
                Font.STYLE_BOLD, Font.SIZE_LARGE), this.getWidth(), this.getHeight());
        this.modeMenu = new Menu(modeNames, Font.getFont(Font.FACE_PROPORTIONAL,
                Font.STYLE_BOLD, Font.SIZE_LARGE), this.getWidth(), this.getHeight());
        this.inGameMenu = new Menu(inGameMenuItems, Font.getFont(Font.FACE_PROPORTIONAL,
                Font.STYLE_BOLD, Font.SIZE_MEDIUM), this.getWidth(), this.getHeight());
        this.exitMenu = new Menu(exitMenuItems, Font.getFont(Font.FACE_PROPORTIONAL,
                Font.STYLE_BOLD, Font.SIZE_MEDIUM), this.getWidth(), this.getHeight());
        this.solverMenu = new Menu(solverMenuItems, Font.getFont(Font.FACE_PROPORTIONAL,
                Font.STYLE_BOLD, Font.SIZE_MEDIUM), this.getWidth(), this.getHeight());
        this.mainMenu.setColors(0xFFFF66, 0, 0x99FF66, 0xFFFFFF, 0);
        this.difficultyMenu.setColors(0xFFFF66, 0, 0x99FF66, 0xFFFFFF, 0);
        this.modeMenu.setColors(0xFFFF66, 0, 0x99FF66, 0xFFFFFF, 0);
        this.inGameMenu.setColors(0xFFFF66, 0, 0x99FF66, 0xFFFFFF, 0);
        this.exitMenu.setColors(0xFFFF66, 0, 0x99FF66, 0xFFFFFF, 0);
        this.solverMenu.setColors(0xFFFF66, 0, 0x99FF66, 0xFFFFFF, 0);
        this.scoreStore = new ScoreStore(this.getWidth(), this.getHeight());
        this.display = Display.getDisplay(this.midlet);
        this.state = 0;
        this.currentMenu = this.mainMenu;
        this.addCommand(this.midlet.exitCommand);
        this.board = new KillerBoard(this.getWidth(), this.getHeight());
        Dialogs.setScreenSize(this);
    }

    public final void closeStores() {
         this.scoreStore.closeStores();
    }

    protected final void paint(Graphics g) {
        if (this.state == 0) {
            this.currentMenu.draw(g);
        } else if (this.state == 3) {
            Dialogs.drawTitleScreen(g);
        } else if (this.state == 1) {
            // A solved board is replaced by a fresh puzzle of the stored difficulty and mode
            // instead of being drawn; state 10 sets solved to force this on the next paint.
            if (this.board.solved) {
                this.board.newPuzzle(this, this.difficulty, this.killerMode);
            } else {
                this.board.paint(g);
            }
        } else if (this.state == 4) {
            Dialogs.drawBoldDialog(g, "Game will be lost!", "Are you sure?");
        } else if (this.state == 11) {
            Dialogs.drawBoldDialog(g, "No saved game", "available");
        } else if (this.state == 6) {
            // Reaching the win screen discards any saved game, so Resume cannot reload a finished
            // puzzle; the check runs on every repaint of this screen.
            if (this.scoreStore.hasSavedGame) {
                this.scoreStore.clearSavedGame();
            }
            this.board.paint(g);
            Dialogs.drawBoldDialog(g, "Well Done!", ScoreStore.formatTime(this.board.getElapsed()));
        } else if (this.state == 10) {
            // Show the message first; the puzzle is built on the next repaint.
            Dialogs.drawBoldMessage(g, "Generating...");
            // Setting solved is what makes the state-1 branch call newPuzzle instead of painting
            // the old board.
            this.board.solved = true;
            this.state = 1;
            this.repaint();
        } else if (this.state == 12) {
            Dialogs.drawBoldMessage(g, "Solving...");
            // Solving runs in state 14 on the following paint, so this message is on screen first.
            this.state = 14;
            this.repaint();
        } else if (this.state == 14) {
            this.state = 1;
            // Only a killer board with exactly one solution trades the cages command for the edit
            // command; otherwise the commands stay as they were.
            if (this.board.countSolutions() == 1 && this.board.killerMode) {
                this.removeCommand(this.midlet.cagesCommand);
                this.addCommand(this.midlet.editCommand);
            }
            this.repaint();
        } else if (this.state == 13) {
            Dialogs.drawBoldMessage(g, "Solving...");
            this.state = 15;
            this.repaint();
        } else if (this.state == 15) {
            this.state = 1;
            this.board.solveAndStart();
            // Play on a unique board leaves the solver, so its board commands go, as on Exit to Main.
            if (this.board.phase == -1) {
                this.removeCommand(this.midlet.sumsCommand);
                this.removeCommand(this.midlet.cagesCommand);
                this.removeCommand(this.midlet.editCommand);
            }
            this.repaint();
        } else if (this.state == 7) {
            this.scoreStore.paint(g);
        }
    }

    /**
     * Pointer releases are ignored; all input comes through keyPressed.
     */
    protected final void pointerReleased(int x, int y) {
    }

    protected final void keyPressed(int keyCode) {
        if (this.state == -1) {
            return;
        }
        // The help, title and no-saved-game screens close on any key, and state 5 likewise returns
        // to the board on any key.
        if (this.state == 2 || this.state == 3 || this.state == 11) {
            this.returnToMain();
            this.repaint();
            return;
        }
        if (this.state == 5) {
            this.state = 1;
            this.repaint();
            return;
        }
        // Keys are split into a number 0..9 for digit keys and a game action for the rest, with #
        // as 10 and * as 9. The field that is not set stays -1, so the board can tell which kind
        // of key it got.
        int gameAction = -1;
        int number = -1;
        switch (keyCode) {
            case Canvas.KEY_POUND:
                gameAction = 10;
                break;
            case Canvas.KEY_STAR:
                gameAction = 9;
                break;
            case Canvas.KEY_NUM0:
                number = 0;
                break;
            case Canvas.KEY_NUM1:
                number = 1;
                break;
            case Canvas.KEY_NUM2:
                number = 2;
                break;
            case Canvas.KEY_NUM3:
                number = 3;
                break;
            case Canvas.KEY_NUM4:
                number = 4;
                break;
            case Canvas.KEY_NUM5:
                number = 5;
                break;
            case Canvas.KEY_NUM6:
                number = 6;
                break;
            case Canvas.KEY_NUM7:
                number = 7;
                break;
            case Canvas.KEY_NUM8:
                number = 8;
                break;
            case Canvas.KEY_NUM9:
                number = 9;
                break;
            default:
                gameAction = this.getGameAction(keyCode);
        }
        if (this.state == 1) {
            this.board.keyPressed(this, gameAction, number);
        } else if (this.state == 0) {
            // Menus see only the game action, so digit keys arrive as -1 and do nothing there.
            this.currentMenu.onKey(this, gameAction);
        } else if (this.state == 7) {
            this.scoreStore.handleKeyPress(this, gameAction);
        } else if (this.state == 6) {
            if (gameAction == FIRE) {
                // The elapsed time is truncated to whole seconds and checked against the table for
                // the board's phase. A qualifying time opens the name form; otherwise play returns
                // to the main menu with the Exit command.
                int elapsedSeconds = (int) this.board.getElapsed();
                int phase = this.board.phase;
                if (this.scoreStore.isHighScore(elapsedSeconds, phase)) {
                    this.showHighScoreForm();
                } else {
                    this.state = 0;
                    this.currentMenu = this.mainMenu;
                    this.addCommand(this.midlet.exitCommand);
                }
                this.repaint();
            }
        }
    }

    public final void onMenuAction(int selectedIndex) {
        // Dispatch compares currentMenu by identity, so each handler runs only for its own Menu
        // instance.
        if (this.currentMenu == this.mainMenu) {
            this.onMainMenu(selectedIndex);
        } else if (this.currentMenu == this.modeMenu) {
            this.onModeMenu(selectedIndex);
        } else if (this.currentMenu == this.difficultyMenu) {
            this.onDifficultyMenu(selectedIndex);
        } else if (this.currentMenu == this.inGameMenu) {
            this.onInGameMenu(selectedIndex);
        } else if (this.currentMenu == this.exitMenu) {
            this.onExitMenu(selectedIndex);
        } else if (this.currentMenu == this.solverMenu) {
            this.onSolverMenu(selectedIndex);
        }
    }

    public final void onMainMenu(int selectedIndex) {
        // New game, Solver and Best Times all go to the mode menu first; pendingAction records
        // which of them onModeMenu should continue.
        if (selectedIndex == 0) {
            this.addCommand(this.midlet.backCommand);
            this.removeCommand(this.midlet.exitCommand);
            this.pendingAction = 0;
            this.state = 0;
            this.currentMenu = this.modeMenu;
        } else if (selectedIndex == 1) {
            // Resume restores the board from the stored game only when one exists; otherwise state
            // 11 shows the no-saved-game notice, which any key closes.
            if (this.scoreStore.hasSavedGame) {
                this.state = 1;
                this.removeCommand(this.midlet.exitCommand);
                this.addCommand(this.midlet.menuCommand);
                this.board.restoreState(this.scoreStore.loadGame());
            } else {
                this.state = 11;
            }
        } else if (selectedIndex == 2) {
            this.addCommand(this.midlet.backCommand);
            this.removeCommand(this.midlet.exitCommand);
            this.pendingAction = 2;
            this.state = 0;
            this.currentMenu = this.modeMenu;
        } else if (selectedIndex == 4) {
            this.state = 2;
            this.midlet.showHelp();
        } else if (selectedIndex == 5) {
            this.state = 3;
            this.removeCommand(this.midlet.exitCommand);
            this.addCommand(this.midlet.backCommand);
        } else if (selectedIndex == 3) {
            this.addCommand(this.midlet.backCommand);
            this.removeCommand(this.midlet.exitCommand);
            this.pendingAction = 1;
            this.state = 0;
            this.currentMenu = this.modeMenu;
        } else if (selectedIndex == 6) {
            this.midlet.quit();
        }
    }

    public final void onDifficultyMenu(int selectedIndex) {
        if (selectedIndex == 0) {
            this.startGenerating(0);
        } else if (selectedIndex == 1) {
            this.startGenerating(1);
        } else if (selectedIndex == 2) {
            this.startGenerating(2);
        }
    }

    public final void onModeMenu(int selectedIndex) {
        // New game continues to the difficulty menu, Best Times opens the score screen in state 7,
        // and Solver starts the board through startGame.
        if (this.pendingAction == 0) {
            if (selectedIndex == 0) {
                this.killerMode = true;
            } else {
                this.killerMode = false;
            }
            this.currentMenu = this.difficultyMenu;
        } else if (this.pendingAction == 1) {
            this.addCommand(this.midlet.backCommand);
            this.removeCommand(this.midlet.exitCommand);
            // Killer (index 0) gives mode 0 and Normal (index 1) gives mode 3.
            this.scoreStore.setMode(selectedIndex * 3);
            this.state = 7;
        } else if (this.pendingAction == 2) {
            if (selectedIndex == 0) {
                this.killerMode = true;
            } else {
                this.killerMode = false;
            }
            this.startGame();
        }
        this.repaint();
    }

    public final void startGenerating(int difficultyIndex) {
        // State 10 makes the next paint show the generating message before the puzzle is built;
        // Back is swapped for Menu because play follows.
        this.state = 10;
        this.difficulty = difficultyIndex;
        this.removeCommand(this.midlet.backCommand);
        this.addCommand(this.midlet.menuCommand);
    }

    public final void startGame() {
        this.state = 1;
        // Only killer mode gets the sums command; both modes get Menu.
        this.board.startEditing(this.killerMode);
        this.removeCommand(this.midlet.backCommand);
        if (this.killerMode) {
            this.addCommand(this.midlet.sumsCommand);
        }
        this.addCommand(this.midlet.menuCommand);
    }

    public final void onInGameMenu(int selectedIndex) {
        // Each index follows inGameMenuItems: 0 "Hint" calls board.clearCell, 1 "Solution" calls
        // resetEntries, 2 "Clear" calls reset, 3 switches renderMode between 0 and 1, 4 leaves to
        // the main menu and 5 resumes.
        if (selectedIndex == 5) {
            this.state = 1;
        } else if (selectedIndex == 2) {
            this.board.reset();
            this.state = 1;
        } else if (selectedIndex == 0) {
            this.board.clearCell();
            this.state = 1;
        } else if (selectedIndex == 1) {
            this.board.resetEntries();
            this.state = 1;
        } else if (selectedIndex == 4) {
            this.removeCommand(this.midlet.menuCommand);
            this.addCommand(this.midlet.exitCommand);
            this.state = 0;
            this.currentMenu = this.mainMenu;
            // The game is saved on exit only while board.state is 0 or 1, so Resume can restore it
            // later.
            if (this.board.state == 0 || this.board.state == 1) {
                this.scoreStore.saveGame(this.board.saveState());
            }
        } else if (selectedIndex == 3) {
            if (this.board.renderMode == 0) {
                this.board.renderMode = 1;
            } else {
                this.board.renderMode = 0;
            }
            this.state = 1;
        }
    }

    public final void onExitMenu(int selectedIndex) {
        // Resume returns to the board, and Exit to Main swaps Menu back for Exit; unlike the
        // in-game menu, nothing is saved here.
        if (selectedIndex == 1) {
            this.state = 1;
        } else if (selectedIndex == 0) {
            this.removeCommand(this.midlet.menuCommand);
            this.addCommand(this.midlet.exitCommand);
            this.state = 0;
            this.currentMenu = this.mainMenu;
        }
    }

    public final void onSolverMenu(int selectedIndex) {
        // Play board (0) and Solve (1) only set a message state and repaint, so the work runs
        // later in states 15 and 14 of paint.
        if (selectedIndex == 4) {
            this.state = 1;
        } else if (selectedIndex == 2) {
            this.board.reset();
            this.state = 1;
        } else if (selectedIndex == 3) {
            // Leaving the solver removes every command it may have added, because which of sums,
            // cages and edit are present depends on the mode and the solve results.
            this.removeCommand(this.midlet.menuCommand);
            this.removeCommand(this.midlet.sumsCommand);
            this.removeCommand(this.midlet.cagesCommand);
            this.removeCommand(this.midlet.editCommand);
            this.addCommand(this.midlet.exitCommand);
            this.state = 0;
            this.currentMenu = this.mainMenu;
        } else if (selectedIndex == 1) {
            this.state = 12;
            this.repaint();
        } else if (selectedIndex == 0) {
            this.state = 13;
            this.repaint();
        }
    }

    public final void returnToMain() {
        // Also makes this canvas the current displayable, so the call works while another screen
        // is showing.
        this.state = 0;
        this.currentMenu = this.mainMenu;
        this.removeCommand(this.midlet.backCommand);
        this.addCommand(this.midlet.exitCommand);
        this.display.setCurrent(this);
    }

    final void showHighScoreForm() {
        // State 8 matches no branch in keyPressed or paint, so the canvas stays idle while the
        // form is current; the form's OK command goes to the midlet as its CommandListener.
        this.state = 8;
        this.highScoreForm = new HiScoreForm();
        this.highScoreForm.addCommand(this.midlet.okCommand);
        this.highScoreForm.setCommandListener(this.midlet);
        this.display.setCurrent(this.highScoreForm);
    }
}
