package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import java.awt.Graphics2D;

import jimm.AppRoot;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.j2se.J2SEDevice;
import stubs.IcqServer;

/**
 * Runs the MIDlet inside the emulator's headless device in this JVM, as Headless does, and drives
 * it: keys, pointer, and the texts the current screen draws.
 */
public final class Emulator {
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    public static final int FIRE = -5;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    private static Common common;

    /**
     * The emulator's device; it keeps the length of the last vibration.
     */
    public static final class Device extends J2SEDevice {
        static int vibrated;

        public boolean vibrate(int duration) {
            vibrated = duration;
            return true;
        }
    }

    /**
     * Starts the MIDlet with empty record stores; the arguments (such as --propertiesjad FILE) go
     * to the emulator before its own.
     */
    public static void start(String... args) throws Exception {
        if (common == null) {
            System.setProperty("java.awt.headless", "true");
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            common = (Common) field.get(new Headless());
        } else {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
        List<String> params = new ArrayList<String>(Arrays.asList(args));
        params.addAll(Arrays.asList("--rms", "memory", "--appclassloader", "system", AppRoot.class.getName()));
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                Device.class);
        MIDletBridge.getRecordStoreManager().deleteStores();
        restart();
    }

    /**
     * Starts the MIDlet with the JAD of a local run (stubs/local.jad) that names this port.
     */
    public static void startAt(int port) throws Exception {
        File jad = File.createTempFile("local", ".jad");
        jad.deleteOnExit();
        String text = new String(Files.readAllBytes(new File("stubs/local.jad").toPath()), "UTF-8");
        Files.write(jad.toPath(), text.replace("localhost:5190", "localhost:" + port).getBytes());
        start("--propertiesjad", jad.getPath());
    }

    /**
     * Starts the stand-in ICQ server with the users of stubs/users.txt, and the MIDlet at it.
     */
    public static IcqServer startWithServer() throws Exception {
        IcqServer server = new IcqServer(0, new File("stubs/users.txt"));
        server.start();
        startAt(server.getPort());
        return server;
    }

    /**
     * Ends the running MIDlet (it saves) and starts a new one on the same record stores.
     */
    public static void restart() throws Exception {
        common.initMIDlet(true);
        sync();
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Waits until the events queued so far have run.
     */
    public static void sync() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        AppRoot.getDisplay().callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("UI thread stuck");
        }
    }

    public static void key(int... keyCodes) throws InterruptedException {
        for (int keyCode : keyCodes) {
            display().keyPressed(keyCode);
            display().keyReleased(keyCode);
            sync();
        }
    }

    public static void tap(int x, int y) throws InterruptedException {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        sync();
    }

    /**
     * The texts the current screen draws, one a line.
     */
    public static String screenText() throws InterruptedException {
        final StringBuilder sb = new StringBuilder();
        final BaseScreen screen = AppRoot.getCurrentScreen();
        AppRoot.getDisplay().callSerially(new Runnable() {
            public void run() {
                J2SEMutableImage image = new J2SEMutableImage(DisplayManager.getWidth(), DisplayManager.getHeight());
                Graphics2D g = (Graphics2D) image.getImage().getGraphics();
                g.setClip(0, 0, image.getWidth(), image.getHeight());
                screen.paint(new J2SEDisplayGraphics(g, image) {
                    public void drawString(String str, int x, int y, int anchor) {
                        sb.append(str).append('\n');
                    }
                });
            }
        });
        sync();
        return sb.toString();
    }

    /**
     * Waits up to ten seconds for a condition that another thread makes true.
     */
    public static void await(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            sync();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
