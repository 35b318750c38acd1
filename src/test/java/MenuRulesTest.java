/*
 * Checks the menu's rules against JAD files made for them. These cover which items and options the
 * JAD values keep, how left and right wrap, where up and down stop, and when the link popup and
 * the exit prompt appear. The helpers poll UrlMenu's static fields and read pixels of screens
 * painted through Phone.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuRulesTest {
    private static final String JAD = "src/main/jad/GloftCANI.jad";
    private static final String TEST_JADS = "src/test/resources/";

    private static void waitForItem(int item) throws InterruptedException {
        // Waits up to 400 × 5 ms = 2 s, since moving to another item takes several frames.
        for (int i = 0; i < 400 && UrlMenu.currentItem != item; i++) {
            Thread.sleep(5);
        }
        assertEquals(item, UrlMenu.currentItem);
    }

    /** Whether the red popup shows, painted in the half second that it blinks on. */
    private static boolean popupShows() throws InterruptedException {
        // Spins until the millisecond within the second lies in 560 to 850, so the screen is
        // painted inside the half second the popup blinks on, with a margin on both sides.
        while (System.currentTimeMillis() % 1000 < 560 || System.currentTimeMillis() % 1000 > 850) {
            Thread.sleep(5);
        }
        Image screen = Phone.screen();
        // The pixel just inside the popup's top-left corner is pure red only while the popup is
        // drawn.
        return Phone.rgb(screen, UrlMenu.popupX + 1, UrlMenu.popupY + 1) == 0xFF0000;
    }

    @Test
    public void itemsAndOptionsFollowTheJadValues() throws Exception {
        Phone.launch(TEST_JADS + "rules.jad");
        assertFalse("URL-ORANGE yes", UrlMenu.hasExtraOption);
        // Empty and "nO" links show without a link, " Del " drops GANG, and BS loses every option.
        assertArrayEquals(new int[] {0, 1, 3, 5}, Arrays.copyOf(UrlMenu.activeItems, UrlMenu.itemCount));
        assertNull(UrlMenu.itemUrls[0]);
        assertNull(UrlMenu.itemUrls[1]);
        // DEL and blank options drop, and the rest pack from the top.
        assertEquals(2, UrlMenu.optionCounts[0]);
        // optionValues holds the packed values, and optionIndices keeps which original option each
        // slot came from; here item 0's second slot came from option 3.
        assertEquals("http://example.com/wh-asp3", UrlMenu.optionValues[0][0]);
        assertEquals("http://example.com/wh", UrlMenu.optionValues[0][1]);
        assertEquals(3, UrlMenu.optionIndices[0][1]);
        assertEquals(1, UrlMenu.optionCounts[2]);
        assertEquals(1, UrlMenu.optionIndices[2][0]);

        // A missing link shows without one. (MicroEmulator trims JAD values, as MIDP has it, so
        // a value of spaces arrives empty.)
        Phone.launch(TEST_JADS + "one-item.jad");
        assertEquals(1, UrlMenu.itemCount);
        assertNull(UrlMenu.itemUrls[0]);

        Phone.launch(TEST_JADS + "no-items.jad");
        // A JAD with no items turns the menu off, so select on the main menu opens nothing.
        assertFalse(UrlMenu.enabled);
        Phone.press(Phone.FIRE);
        assertFalse(GameCanvas.menuOpen);
    }

    @Test
    public void orangeOneShowsTheExtraItemInItsOwnLayout() throws Exception {
        Phone.launch(TEST_JADS + "GloftCANI-extra.jad");
        assertTrue(UrlMenu.hasExtraOption);
        // The extra item, index 6, comes after the ordinary items.
        assertArrayEquals(new int[] {0, 1, 2, 6}, Arrays.copyOf(UrlMenu.activeItems, UrlMenu.itemCount));
        assertEquals("http://example.com/operator", UrlMenu.itemUrls[6]);
        Phone.openMenu();
        // Left from item 0 wraps to the last active item, here 6; key is used instead of press
        // because waitForItem does the waiting.
        Phone.key(Phone.LEFT);
        waitForItem(6);
        Image screen = Phone.screen();
        assertEquals("black background", 0x000000, Phone.rgb(screen, 20, 120));
        assertEquals("item image", 0x808040, Phone.rgb(screen, 64, 10));
        assertEquals("extra image", 0x408080, Phone.rgb(screen, 100, 150));
        assertTrue("text 7", Phone.shows(screen, 0xFFFFFF, 25, 20, 90, 40));
        // The popup's bottom edge sits 38 pixels above the bottom of the 172-pixel screen; a
        // popupHeight of 20, for example, gives popupY 114.
        assertEquals(172 - UrlMenu.popupHeight - 38, UrlMenu.popupY);
    }

    @Test
    public void leftAndRightWrapThroughTheItems() throws Exception {
        Phone.launch(JAD);
        Phone.openMenu();
        // With the shipped JAD, left from item 0 wraps to item 5, the last of its items.
        Phone.key(Phone.LEFT);
        waitForItem(5);
        Image pressed = Phone.screen();
        assertTrue("pressed left arrow", Phone.shows(pressed, 0xFFFF00, 0, 86, 12, 86));
        // Right straight after left, while the left arrow still shows pressed.
        Phone.key(Canvas.KEY_NUM6);
        waitForItem(0);
        Phone.key(Canvas.KEY_NUM4);
        waitForItem(5);
        Phone.key(Phone.RIGHT);
        waitForItem(0);
        // Half a second leaves time for the pressed yellow arrow to return to white.
        Thread.sleep(500);
        Image settled = Phone.screen();
        // No yellow anywhere along row 86 across the full width.
        assertFalse("no pressed arrow", Phone.shows(settled, 0xFFFF00, 0, 86, 127, 86));
        assertTrue("left arrow", Phone.shows(settled, 0xFFFFFF, 0, 86, 12, 86));

        Phone.launch(TEST_JADS + "one-item.jad");
        Phone.openMenu();
        // With one item, left and right change nothing and no arrows are drawn.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.RIGHT);
        assertEquals(0, UrlMenu.selectedIndex);
        assertFalse("no arrows", Phone.shows(Phone.screen(), 0xFFFFFF, 0, 86, 12, 86));
    }

    @Test
    public void upAndDownStopAtTheEndsAndThePopupShowsOnlyWithALink() throws Exception {
        Phone.launch(JAD);
        Phone.openMenu();
        assertTrue("item 0 has a link", popupShows());
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(3, UrlMenu.currentItem);
        // Up from cursor 0 stays at 0; the cursor does not wrap.
        Phone.press(Phone.UP);
        assertEquals(0, UrlMenu.cursor);
        // Alternates DOWN with keypad 8 (code 9); four presses from 0 end at 3, so down stops at
        // the last option.
        for (int i = 0; i < 4; i++) {
            Phone.press(i % 2 == 0 ? Phone.DOWN : Canvas.KEY_NUM8);
        }
        assertEquals(3, UrlMenu.cursor);
        assertFalse("the WH group's options", popupShows());
        // Keypad 2 (code 3) moves the cursor up by one.
        Phone.press(Canvas.KEY_NUM2);
        assertEquals(2, UrlMenu.cursor);
        assertFalse("the WH group's options", popupShows());

        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(5, UrlMenu.currentItem);
        // One DOWN on item 5 gives cursor 1, so the cursor of 2 from item 3 is not carried over.
        Phone.press(Phone.DOWN);
        assertEquals(1, UrlMenu.cursor);
        assertTrue("SIMULATIONS has a link", popupShows());
    }

    @Test
    public void selectRaisesTheExitPromptOnlyForALinkAndBackCancelsIt() throws Exception {
        Phone.launch(JAD);
        Phone.openMenu();
        Phone.press(Phone.FIRE);
        assertTrue(UrlMenu.exitPrompt);
        Image prompt = Phone.screen();
        // Black where the item image was shows that the prompt replaces the item on screen.
        assertEquals("no item under the prompt", 0x000000, Phone.rgb(prompt, 64, 30));
        assertTrue("prompt text", Phone.shows(prompt, 0xFFFFFF, 4, 64, 124, 84));
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(UrlMenu.exitPrompt);
        assertTrue(GameCanvas.menuOpen);
        // The item image's color at the same pixel shows that the item view is back.
        assertEquals(0xC04040, Phone.rgb(Phone.screen(), 64, 30));

        Phone.launch(TEST_JADS + "one-item.jad");
        Phone.openMenu();
        // With no link on its single item, select raises no prompt.
        Phone.press(Phone.FIRE);
        assertFalse(UrlMenu.exitPrompt);
    }
}
