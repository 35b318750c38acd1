/*
 * Checks the menu's own life against the shipped JAD. It covers the loading screen and its
 * fourteen steps, the first item as shown, closing and unloading with back, and text colors. It
 * also covers the main menu when the /dataIGP resource is missing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest {
    private static final String JAD = "src/main/jad/GloftCANI.jad";

    @Test
    public void selectLoadsTheMenuInFourteenStepsThenShowsTheFirstItem() throws Exception {
        Phone.launch(JAD);
        // key rather than press, so the loop below can catch the loading screen before it ends.
        Phone.key(Phone.FIRE);
        // Waits for the fourth loading step, when the bar and the title are drawn, while state is
        // still 0.
        while (!GameCanvas.menuOpen || UrlMenu.introFrame < 4) {
            Thread.sleep(5);
        }
        Image loading = Phone.screen();
        assertEquals(0, UrlMenu.state);
        assertTrue("progress bar", Phone.shows(loading, 0xFF0000, 18, 89, 30, 89));
        assertTrue("title above the bar", Phone.shows(loading, 0xFFFFFF, 30, 66, 98, 80));

        Phone.waitUntilOpen();
        // Loading ends on step 13, which makes fourteen steps counted from 0.
        assertEquals(13, UrlMenu.introFrame);
        // The resource file is already released once loading ends.
        assertNull(GameCanvas.resourceEntries);
        assertEquals(0, UrlMenu.currentItem);
        Image item = Phone.screen();
        assertEquals(0xC04040, Phone.rgb(item, 64, 30));
        assertTrue("left arrow", Phone.shows(item, 0xFFFFFF, 0, 86, 12, 86));
        assertEquals("select icon", 0x00FF00, Phone.rgb(item, 6, 165));
        assertEquals("back icon", 0xFF0000, Phone.rgb(item, 120, 165));
    }

    @Test
    public void backClosesAndUnloadsTheMenu() throws Exception {
        Phone.launch(JAD);
        Phone.openMenu();
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(GameCanvas.menuOpen);
        // Back frees the menu's images and data as well as hiding it.
        assertNull(UrlMenu.iconImages);
        assertNull(UrlMenu.dataBlock);
    }

    @Test
    public void fontTextIsWhiteAndRedAfterByteZeroOne() throws Exception {
        Phone.launch(JAD);
        Phone.openMenu();
        // Text 0, "FIRST " then byte 0, 1 and "LINK", is centered under the first item's image.
        Image item = Phone.screen();
        assertTrue("white", Phone.shows(item, 0xFFFFFF, 20, 104, 108, 126));
        assertTrue("red", Phone.shows(item, 0xFF0000, 20, 104, 108, 126));
    }

    @Test
    public void withoutDataIgpTheMainMenuDoesNotOfferTheMenu() throws Exception {
        // Resolves the resource to a file in the class output folder, so renaming it hides it from
        // getResourceAsStream.
        File data = new File(GameCanvas.class.getResource("/dataIGP").toURI());
        File hidden = new File(data.getPath() + ".hidden");
        assertTrue(data.renameTo(hidden));
        try {
            Phone.launch(JAD);
        } finally {
            assertTrue(hidden.renameTo(data));
        }
        assertFalse(UrlMenu.enabled);
        // With the menu not enabled, select on the main menu does nothing.
        Phone.press(Phone.FIRE);
        assertFalse(GameCanvas.menuOpen);
    }
}
