/*
 * Checks launch, pause and resume, and destroy through MicroEmulator. Each test starts from a
 * fresh launch of the shipped JAD, then inspects the display, GameCanvas's static state and the
 * running timer threads. assertFramesRun proves the frame timer is alive by watching a key vanish
 * from pendingKey.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class LaunchTest {
    @Before
    public void launch() {
        // Runs before every test, so each test starts from a new launch.
        Phone.launch("src/main/jad/GloftCANI.jad");
    }

    /** A key that the main menu ignores is still taken off pendingKey by the next frame. */
    private static void assertFramesRun() throws InterruptedException {
        // KEY_NUM0 becomes code 1, which is neither 6 nor 25, so this only shows that a frame ran
        // within press's 250 ms.
        Phone.press(Canvas.KEY_NUM0);
        assertEquals(0, GameCanvas.pendingKey);
    }

    @Test
    public void launchShowsTheMainMenuWithTheFrameTimerRunning() throws Exception {
        assertSame(GloftCANI.gameCanvas, Display.getDisplay(GloftCANI.instance).getCurrent());
        assertTrue(GloftCANI.gameCanvas.isShown());
        assertFalse(GameCanvas.menuOpen);
        assertTrue(UrlMenu.enabled);
        assertFramesRun();
    }

    @Test
    public void pauseThenResumeLeavesOneFrameTimer() throws Exception {
        // Threads are compared by identity, so a replaced timer shows up as a changed set of the
        // same size.
        Set<Thread> before = Phone.timerThreads();
        MIDletAccess access = MIDletBridge.getMIDletAccess(GloftCANI.instance);
        access.pauseApp();
        access.startApp();
        // The sleep gives the cancelled timer's thread time to end and the new timer's thread time
        // to start.
        Thread.sleep(200);
        Set<Thread> after = Phone.timerThreads();
        assertEquals(before.size(), after.size());
        assertNotEquals(before, after);
        assertFramesRun();
    }

    @Test
    public void destroyAppReturnsToTheMainMenuAndEndsTheMidlet() throws Exception {
        // The menu is opened first, so returning to the main menu is part of what destroy must
        // bring about.
        Phone.openMenu();
        MIDletBridge.getMIDletAccess(GloftCANI.instance).destroyApp(true);
        assertFalse(GameCanvas.menuOpen);
        // A null context shows that MicroEmulator no longer holds this MIDlet.
        assertNull(MIDletBridge.getMIDletContext(GloftCANI.instance));
        assertNotSame(GloftCANI.instance, MIDletBridge.getCurrentMIDlet());
    }
}
