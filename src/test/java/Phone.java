import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.ui.CommandUI;

import si.galdatia.platform.framework.AdForm;
import si.galdatia.platform.framework.PortalManager;

/**
 * Test helper: a MIDlet from the built classes in MicroEmulator's headless phone, with the portal
 * stand-in of stubs/ on a free port as its HTTP proxy. Keys and commands go in as the phone sends
 * them, through the display.
 */
final class Phone {
    final int port;
    /** The stand-in's request lines and the phone's messages (platformRequest among them). */
    final List<String> portalLog = Collections.synchronizedList(new ArrayList<>());
    final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private Process standIn;

    private Phone() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** The game, started with the stand-in running, on its first ad. */
    static Phone startGame() throws Exception {
        return start("Sudoku", "target/Sudoku.jad");
    }

    /** A MIDlet class with the properties of its JAD, started with the stand-in, on its first ad. */
    static Phone start(String midlet, String jad) throws Exception {
        Phone phone = new Phone();
        phone.startPortal();
        phone.startMidlet(midlet, jad);
        phone.waitFor(() -> phone.current() instanceof AdForm, "the first ad");
        return phone;
    }

    /** The game on its main menu, past the start ads. */
    static Phone mainMenu() throws Exception {
        Phone phone = startGame();
        phone.command("Next ");
        phone.command("Next ");
        phone.waitFor(() -> phone.current() == phone.canvas(), "the main menu");
        return phone;
    }

    /** Starts the MIDlet class with the properties of the JAD, without waiting for any screen. */
    static Phone startWithoutPortal(String midlet, String jad) throws IOException {
        Phone phone = new Phone();
        phone.startMidlet(midlet, jad);
        return phone;
    }

    void startMidlet(String midlet, String jad) {
        Message.addListener((level, title, text, error) -> messages.add(text));
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad, midlet});
    }

    /** Starts the MIDlet again over the same record store, as a phone does after Exit. */
    void restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }

    void startPortal() throws IOException {
        File java = new File(System.getProperty("java.home"), "bin/java");
        standIn = new ProcessBuilder(java.getPath(), "stubs/PortalStandIn.java", String.valueOf(port))
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
        String first = out.readLine();
        if (first == null || !first.contains("listening")) {
            throw new IOException("the portal stand-in did not start: " + first);
        }
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    portalLog.add(line);
                }
            } catch (IOException e) {
                // the stand-in stopped
            }
        });
        reader.setDaemon(true);
        reader.start();
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
    }

    Sudoku midlet() {
        return (Sudoku) MIDletBridge.getCurrentMIDlet();
    }

    GameCanvas canvas() {
        return (GameCanvas) PortalManager.getCurrentScreen();
    }

    Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    private DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    /** Presses and releases a key, then waits until the phone has handled it. */
    void key(int keyCode) throws InterruptedException {
        access().keyPressed(keyCode);
        access().keyReleased(keyCode);
        settle();
    }

    /** Presses the key that the canvas gives for a game action such as Canvas.FIRE. */
    void action(int gameAction) throws InterruptedException {
        key(canvas().getKeyCode(gameAction));
    }

    /** Moves the highlight of the canvas's current menu to an item with DOWN, then presses FIRE. */
    void select(int item) throws Exception {
        Menu menu = canvas().currentMenu;
        while ((Integer) field(menu, "selectedIndex") != item) {
            action(Canvas.DOWN);
        }
        action(Canvas.FIRE);
    }

    /** From the main menu: New game, mode (0 Killer, 1 Normal), grade; waits for the board. */
    void newGame(int mode, int grade) throws Exception {
        select(0);
        select(mode);
        select(grade);
        waitFor(() -> canvas().state == 1 && !canvas().board.solved, "a new puzzle");
    }

    /** Moves the board's cursor to a cell with the arrow keys. */
    void moveTo(int col, int row) throws Exception {
        KillerBoard board = canvas().board;
        while ((Integer) field(board, "cursorCol") != col) {
            action(Canvas.RIGHT);
        }
        while ((Integer) field(board, "cursorRow") != row) {
            action(Canvas.DOWN);
        }
    }

    /** Types the solution into every cell that is not a clue, a second or more after the start. */
    void typeSolution() throws Exception {
        KillerBoard board = canvas().board;
        byte[][] solution = (byte[][]) field(board, "solution");
        byte[][] clues = (byte[][]) field(board, "clues");
        Thread.sleep(1100);
        for (int n = 0; n < 81; n++) {
            if (clues[n % 9][n / 9] == 0) {
                moveTo(n % 9, n / 9);
                key(Canvas.KEY_NUM0 + solution[n % 9][n / 9]);
            }
        }
    }

    /** Reads a private field, for checking what the program holds. */
    static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** The command of the current screen with this label, or null. */
    Command findCommand(String label) {
        for (Object ui : access().getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) ui).getCommand();
            if (c.getLabel().equals(label)) {
                return c;
            }
        }
        return null;
    }

    /** Runs the command of the current screen with this label, as its soft key does. */
    void command(String label) throws InterruptedException {
        Displayable screen = current();
        Command c = findCommand(label);
        if (c == null) {
            throw new AssertionError("no command " + label + " on " + screen);
        }
        access().commandAction(c, screen);
        settle();
    }

    /** Waits until the events queued so far have run, and the events that they queued. */
    void settle() throws InterruptedException {
        for (int round = 0; round < 2; round++) {
            CountDownLatch done = new CountDownLatch(1);
            Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(done::countDown);
            done.await(10, TimeUnit.SECONDS);
        }
    }

    void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; the screen is " + current());
            }
            Thread.sleep(50);
        }
        settle();
    }
}
