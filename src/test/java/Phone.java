/*
 * The key constants are MicroEmulator's default raw codes, so key and press deliver keys as the
 * device would. press gives the frame timer time to act, and screen paints UrlMenu on the timer's
 * own thread. The remaining helpers read pixels and find running timer threads for the tests'
 * checks.
 */
import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the MIDlet through MicroEmulator's Headless host, in this JVM, as the phone would:
 * launch with a JAD's properties, keys through the display, and screens painted by UrlMenu.
 */
final class Phone {
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    static void launch(String jad) {
        // Loading the MIDlet with the system class loader lets the tests read the same static
        // GameCanvas and UrlMenu fields that the MIDlet uses.
        Headless.main(new String[] {"--appclassloader", "system", "GloftCANI",
                "--propertiesjad", new File(jad).getAbsolutePath()});
    }

    static void key(int keyCode) {
        // Returns at once; the canvas stores the key in pendingKey for the next frame.
        MIDletBridge.getMIDletAccess(GloftCANI.instance).getDisplayAccess().keyPressed(keyCode);
    }

    /** Hands a key to the display, then leaves the frame timer a few frames to act on it. */
    static void press(int keyCode) throws InterruptedException {
        key(keyCode);
        // 250 ms is five 50 ms frames.
        Thread.sleep(250);
    }

    static void waitUntilOpen() throws InterruptedException {
        // Polls up to 100 × 20 ms = 2 s for the menu to be open and in state 1, the state after
        // loading.
        for (int i = 0; i < 100 && !(GameCanvas.menuOpen && UrlMenu.state == 1); i++) {
            Thread.sleep(20);
        }
        if (!(GameCanvas.menuOpen && UrlMenu.state == 1)) {
            throw new AssertionError("the menu did not open");
        }
    }

    static void openMenu() throws InterruptedException {
        key(FIRE);
        waitUntilOpen();
    }

    /** Paints UrlMenu on the frame timer's thread, so no frame changes it meanwhile. */
    static Image screen() throws InterruptedException {
        // 128 by 172 is the screen size that the tests' pixel coordinates assume.
        final Image image = Image.createImage(128, 172);
        final CountDownLatch painted = new CountDownLatch(1);
        // Runs between frames on the timer's one thread; on a cancelled timer this throws
        // IllegalStateException.
        GameCanvas.frameTimer.schedule(new TimerTask() {
            public void run() {
                UrlMenu.paint(image.getGraphics());
                painted.countDown();
            }
        }, 0);
        // After 5 s without painting, the image is returned as it is.
        painted.await(5, TimeUnit.SECONDS);
        return image;
    }

    static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // The mask drops alpha, so colors compare as 0xRRGGBB.
        return pixel[0] & 0xFFFFFF;
    }

    /** Whether the color shows anywhere in the box from (x0, y0) to (x1, y1), both included. */
    static boolean shows(Image image, int color, int x0, int y0, int x1, int y1) {
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                if (rgb(image, x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    static Set<Thread> timerThreads() {
        Set<Thread> threads = new HashSet<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Timer threads are found by class name because java.util.TimerThread is not public.
            if (thread.getClass().getName().equals("java.util.TimerThread")) {
                threads.add(thread);
            }
        }
        return threads;
    }
}
