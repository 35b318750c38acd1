/*
 * Follows one link to its end. The test opens the more-games menu, raises the exit prompt with
 * select and confirms with the left soft key. It then checks that MicroEmulator reported the
 * platform request, the MIDlet was destroyed and the frame timer was stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.TimerTask;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class LinkTest {
    @Test
    public void selectTwiceHandsTheLinkToThePhoneAndEndsTheMidlet() throws Exception {
        final Vector<String> messages = new Vector<String>();
        // MicroEmulator reports the platform request as a message, so the listener is registered
        // before launch to catch it.
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        Phone.launch("src/main/jad/GloftCANI.jad");
        Phone.openMenu();
        // FIRE on the first item, which has a link, raises the exit prompt; the left soft key,
        // code 25, confirms it.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        // Polls for up to 100 × 20 ms = 2 s, since the link is handed over on a later frame.
        for (int i = 0; i < 100 && messages.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals("MIDlet requests that the device handle the following URL: http://example.com/mmn",
                messages.get(0));
        assertNull(MIDletBridge.getMIDletContext(GloftCANI.instance));
        try {
            // A cancelled java.util.Timer throws IllegalStateException on schedule, which proves
            // nextFrame cancelled it.
            GameCanvas.frameTimer.schedule(new TimerTask() {
                public void run() {
                }
            }, 0);
            fail("the frame timer still runs");
        } catch (IllegalStateException stopped) {
        }
    }
}
