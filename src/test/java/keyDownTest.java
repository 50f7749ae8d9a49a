/*
 * Tests keyDown against a live ImageJ image. Each test dispatches key presses straight to the
 * image canvas, then checks what keyDown.get returns for a given image ID and group mask, whether
 * the press reaches ImageJ itself (via IJ.spaceBarDown), and how flush and restore behave. Setup
 * and teardown run around every test, so each one starts with a fresh current image and a cleared
 * space-bar state.
 */
import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.gui.ImageCanvas;

import java.awt.EventQueue;
import java.awt.event.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import static org.junit.Assert.*;

/** Presses keys into a real ImageJ image window and polls them through keyDown. */
public class keyDownTest {
    /**
     * Bounds the polling loop in show, which would otherwise spin forever if the window never
     * becomes active.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(20);
    private ImagePlus imp;

    @BeforeClass
    public static void startImageJ() {
        new ImageJ(ImageJ.NO_SHOW);
    }

    @Before
    public void openImage() throws Exception {
        imp = show("keys");
        // Drains any press left over from earlier tests before the test begins.
        keyDown.get();
        // Resets ImageJ's space-bar state, so assertFalse(IJ.spaceBarDown()) only fails if a
        // test's own press reached ImageJ.
        IJ.setKeyUp(KeyEvent.VK_SPACE);
    }

    @After
    public void closeImage() {
        imp.close();
    }

    // Shows an image and waits until ImageJ has seen its window activated, as a click would do.
    private static ImagePlus show(String title) throws Exception {
        ImagePlus image = IJ.createImage(title, "8-bit black", 64, 64, 1);
        image.show();
        while (!image.getWindow().isActive()) IJ.wait(5);
        // Running an empty task on the event thread waits until the queued activation events have
        // been handled.
        EventQueue.invokeAndWait(() -> { });
        return image;
    }

    private void press(int code) {
        ImageCanvas canvas = imp.getCanvas();
        // dispatchEvent delivers the event synchronously, so the canvas listeners have run before
        // press returns.
        canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
    }

    @Test
    public void getReturnsPressOnce() {
        press(KeyEvent.VK_A);
        assertEquals(65, keyDown.get());
        assertEquals(0, keyDown.get());
    }

    @Test
    public void getOfImageThatIsNotCurrentLeavesPress() throws Exception {
        press(KeyEvent.VK_A);
        ImagePlus other = show("other");
        try {
            // While another image is current, the request returns 0 and the press is kept for a
            // later call.
            assertEquals(0, keyDown.get("" + imp.getID(), "255"));
            assertEquals(65, keyDown.get("" + other.getID(), "255"));
        } finally {
            other.close();
        }
    }

    @Test
    public void getOfMaskOrImageID() {
        press(KeyEvent.VK_A);
        assertEquals(65, keyDown.get("8"));
        press(KeyEvent.VK_5);
        // Key 5 has code 53, which belongs to the bit-4 group, so mask 8 filters it out.
        assertEquals(0, keyDown.get("8"));
        press(KeyEvent.VK_B);
        assertEquals(66, keyDown.get("" + imp.getID()));
    }

    @Test
    public void bitOneHandsOtherKeysOnToImageJ() {
        press(KeyEvent.VK_SPACE);
        // Mask 5 sets bits 1 and 4 but not bit 2, which holds space, so get returns 0 and the
        // press goes on to ImageJ.
        assertEquals(0, keyDown.get("" + imp.getID(), "5"));
        assertTrue(IJ.spaceBarDown());
    }

    @Test
    public void flushedPressIsNotHandedOn() {
        press(KeyEvent.VK_SPACE);
        keyDown.flush();
        keyDown.get();
        assertFalse(IJ.spaceBarDown());
    }

    @Test
    public void escapeComesOnceAndFlushReturns() {
        press(KeyEvent.VK_ESCAPE);
        assertEquals(27, keyDown.get("" + imp.getID(), "0"));
        assertEquals(0, keyDown.get("" + imp.getID(), "0"));
        press(KeyEvent.VK_ESCAPE);
        keyDown.flush();
    }

    @Test
    public void restoreGivesKeysBackToImageJ() {
        keyDown.restore("0");
        press(KeyEvent.VK_SPACE);
        assertTrue(IJ.spaceBarDown());
    }

    @Test
    public void canvasKeepsOneListener() {
        for (int i = 0; i < 5; i++) keyDown.get();
        assertEquals(1, imp.getCanvas().getKeyListeners().length);
    }

    @Test
    public void filterLetsEachGroupThroughAlone() {
        // bit, first and last key code of its group
        int[][] groups = {{2, 32, 32}, {4, 48, 57}, {8, 65, 90}, {16, 96, 105},
                          {32, 33, 40}, {64, 112, 123}, {128, 106, 111}};
        for (int[] g : groups) {
            for (int k = g[1]; k <= g[2]; k++) {
                assertEquals(k, keyDown.useFilter(g[0], k));
                // With mask 255, clearing only this group's bit must block the key.
                assertEquals(0, keyDown.useFilter(255 & ~g[0], k));
            }
        }
        // Escape passes even with mask 0.
        assertEquals(27, keyDown.useFilter(0, KeyEvent.VK_ESCAPE));
    }
}
