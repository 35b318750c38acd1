/*
 * Runs the game's one screen on a 50 ms timer. keyPressed turns each phone key into a small code
 * in pendingKey. Every frame, nextFrame takes that code and either opens UrlMenu from the main
 * menu or passes the key to it, then repaints. When UrlMenu leaves a selectedUrl, the frame stops
 * the timer, hands the link to the platform and destroys the MIDlet. GloftCANI.instance and
 * GloftCANI.gameCanvas must be set before frames run, since the constructor and nextFrame read
 * them. Separate static helpers read a length-prefixed resource file into resourceEntries, which
 * readResourceEntry serves by index until closeResourceFile drops it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's one screen: a main menu from which the more-games menu (UrlMenu) opens. A single
 * frame timer drives it, and keys reach the menu one per frame through pendingKey.
 */
public final class GameCanvas extends Canvas {
    // MicroEmulator's default device sends these codes for the left and right soft keys.
    private static final int SOFT_LEFT = -6;
    private static final int SOFT_RIGHT = -7;
    // 50 ms is the step that UrlMenu's arrow animation counts in.
    private static final int FRAME_MILLIS = 50;
    private static final String MENU_TITLE = "MORE GAMES";

    /**
     * Replaced on every startIdleTimer call; nextFrame cancels it when a link is handed over, and
     * after that any schedule on it throws IllegalStateException.
     */
    public static Timer frameTimer;
    /**
     * True while UrlMenu owns the screen and the keys; false shows the main menu.
     */
    public static boolean menuOpen;
    /**
     * Written by keyPressed and cleared by each frame, so only the last key pressed within one 50
     * ms frame is acted on; 0 means no key.
     */
    public static int pendingKey;
    /**
     * Entries of the last file loaded with keep true, or null after closeResourceFile or after a
     * failed load with keep true.
     */
    public static byte[][] resourceEntries;

    public GameCanvas() {
        setFullScreenMode(true);
        // Making the canvas current needs GloftCANI.instance to be set already.
        Display.getDisplay(GloftCANI.instance).setCurrent(this);
        UrlMenu.initialize();
    }

    /**
     * Cancels the running frame timer, if any, so that a resume after a pause still leaves one.
     */
    public static void startIdleTimer() {
        if (frameTimer != null) {
            frameTimer.cancel();
        }
        // A new Timer is needed because a cancelled one accepts no more tasks.
        frameTimer = new Timer();
        // Delay 0 runs the first frame at once, then one frame every FRAME_MILLIS with fixed-delay
        // scheduling, all on this timer's single thread.
        frameTimer.schedule(new TimerTask() {
            public void run() {
                nextFrame();
            }
        }, 0, FRAME_MILLIS);
    }

    public static void requestMainMenu() {
        menuOpen = false;
    }

    private static void nextFrame() {
        // Taking and clearing the key first means a key is consumed even when the menu ignores it,
        // so it cannot act again on the next frame.
        int key = pendingKey;
        pendingKey = 0;
        if (!menuOpen) {
            // Select opens the more-games menu, which is offered only while it has items.
            if ((key == 6 || key == 25) && UrlMenu.enabled) {
                UrlMenu.start(MENU_TITLE, 0);
                menuOpen = true;
            }
        } else if (UrlMenu.handleKey(key)) {
            menuOpen = false;
        }

        // The user confirmed a link on the exit prompt: the phone takes over and the game ends.
        // The timer stops first, so no thread of the MIDlet outlives it.
        String url = UrlMenu.selectedUrl;
        if (url != null) {
            UrlMenu.selectedUrl = null;
            // Cancelling from inside the timer's own task is allowed: the current run finishes and
            // no more frames follow.
            frameTimer.cancel();
            try {
                // A ConnectionNotFoundException is ignored, so the MIDlet is destroyed whether or
                // not the phone took the link.
                GloftCANI.instance.platformRequest(url);
            } catch (ConnectionNotFoundException ex) {
            }
            GloftCANI.instance.destroyApp(true);
            // Returning skips the repaint of a MIDlet that has just been destroyed.
            return;
        }
        // Painting before the next frame keeps UrlMenu from changing while it is drawn.
        GloftCANI.gameCanvas.repaint();
        GloftCANI.gameCanvas.serviceRepaints();
    }

    protected void paint(Graphics graphics) {
        // The whole screen is cleared to black on every paint, so the main menu stays blank when
        // UrlMenu is not enabled.
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        if (menuOpen) {
            UrlMenu.paint(graphics);
        } else if (UrlMenu.enabled) {
            graphics.setColor(0xFFFFFF);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            // The title's top edge sits at half the height, centered across the width; a 128 by
            // 172 canvas, for example, anchors it at (64, 86).
            graphics.drawString(MENU_TITLE, getWidth() / 2, getHeight() / 2,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Turns a key into the pair codes that UrlMenu.handleKey reads: the keypad digit plus one, or
     * 21 up, 23 left, 24 right, 25 select, 32 down; the right soft key is back, 26.
     */
    protected void keyPressed(int keyCode) {
        // Keys with none of the listed meanings leave 0, which also overwrites any key still
        // pending.
        int key = 0;
        if (keyCode == SOFT_LEFT) {
            key = 25;
        } else if (keyCode == SOFT_RIGHT) {
            key = 26;
        } else if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // Keypad digits map by offset: KEY_NUM0 gives 1 and KEY_NUM9 gives 10.
            key = keyCode - KEY_NUM0 + 1;
        } else {
            // Other codes go through the device's game-action mapping, so arrow and center keys
            // work whatever raw codes the device sends.
            switch (getGameAction(keyCode)) {
                case UP:
                    key = 21;
                    break;
                case LEFT:
                    key = 23;
                    break;
                case RIGHT:
                    key = 24;
                    break;
                case FIRE:
                    key = 25;
                    break;
                case DOWN:
                    key = 32;
                    break;
            }
        }
        pendingKey = key;
    }

    /**
     * A resource file is a two-byte entry count, then each entry as a two-byte length and its
     * bytes, little-endian like UrlMenu's own reads. With keep false the file is only checked.
     */
    public static boolean loadResourceFile(String name, boolean keep) {
        InputStream stream = GameCanvas.class.getResourceAsStream(name);
        // A missing resource returns false without touching resourceEntries, even when keep is
        // true.
        if (stream == null) {
            return false;
        }
        byte[][] entries = null;
        DataInputStream in = new DataInputStream(stream);
        try {
            // Any read failure, including the end of a truncated file, lands in the catch and
            // fails the whole load.
            entries = new byte[readLength(in)][];
            for (int i = 0; i < entries.length; i++) {
                // Each entry gets exactly its stated length; a length of 0 gives an empty array.
                entries[i] = new byte[readLength(in)];
                in.readFully(entries[i]);
            }
        } catch (IOException ex) {
            entries = null;
        }
        // The stream is closed on success and on failure alike, and a failure to close does not
        // change the result.
        try {
            in.close();
        } catch (IOException ex) {
        }
        if (keep) {
            // A failed load also stores null here, discarding any file loaded before it.
            resourceEntries = entries;
        }
        return entries != null;
    }

    private static int readLength(DataInputStream in) throws IOException {
        // The low byte comes first, so bytes 0x03 then 0x01 give 3 | 1 << 8 = 259; results lie in
        // 0 to 65535.
        return in.readUnsignedByte() | in.readUnsignedByte() << 8;
    }

    public static byte[] readResourceEntry(int index) {
        // With no kept file this throws NullPointerException, and an index outside the entries
        // throws ArrayIndexOutOfBoundsException.
        return resourceEntries[index];
    }

    public static void closeResourceFile() {
        resourceEntries = null;
    }
}
