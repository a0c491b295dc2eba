import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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
        Phone phone = new Phone();
        phone.startPortal();
        phone.startMidlet("Sudoku", "target/Sudoku.jad");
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

    /** Moves the highlight of the current menu down by steps, then presses FIRE. */
    void choose(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            action(javax.microedition.lcdui.Canvas.DOWN);
        }
        action(javax.microedition.lcdui.Canvas.FIRE);
    }

    /** Runs the command of the current screen with this label, as its soft key does. */
    void command(String label) throws InterruptedException {
        Displayable screen = current();
        for (Object ui : access().getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) ui).getCommand();
            if (c.getLabel().equals(label)) {
                access().commandAction(c, screen);
                settle();
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    /** Waits until the events and paints queued so far have run. */
    void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(done::countDown);
        done.await(10, TimeUnit.SECONDS);
    }

    void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; the screen is " + current());
            }
            Thread.sleep(50);
        }
    }
}
