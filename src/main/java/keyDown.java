/*
 * Captures key presses on the active ImageJ image window by replacing ImageJ's key listener on the
 * window and its canvas with one shared listener. Key events arrive on the AWT thread and are
 * stored in static fields; callers poll them through the get overloads, which filter the stored
 * code by a bit mask, clear it, and can forward rejected presses to ImageJ. Both sides lock on the
 * class. restore hands keys back to ImageJ and needs an earlier successful get, since only get
 * sets the window and canvas.
 */
import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class keyDown implements KeyListener {
    /**
     * key holds the last code until a get call consumes it; flags and keyChar are recorded but
     * never read here.
     */
    private static int key = 0, keyChar = 0;
    private static int flags = 0;
    private static  ImageWindow win;
    private static  ImageCanvas canvas ;  
    private static KeyEvent keySav = null;
    private static final keyDown listener = new keyDown();

    public static void main(String[] args) {
        ImageJ.main(args);
    }
    
    // Returns the key code if its group is enabled in the filter bit mask, otherwise 0; Escape always passes.
    static int useFilter(int filter, int key) {
        if (key == KeyEvent.VK_ESCAPE) return key;
        boolean space = (key == KeyEvent.VK_SPACE) && ((filter & 2) != 0);
        if (space) return key;
        // Bits map to code ranges: 32 covers 33–40 (paging and arrows), 4 covers 48–57, 8 covers
        // 65–90, 16 covers 96–105.
        boolean allnav = (key > KeyEvent.VK_SPACE && key<41) && ((filter & 32) != 0);
        if (allnav) return key;
        boolean digit = (key > KeyEvent.VK_SLASH && key<58) && ((filter & 4) != 0);
        if (digit) return key;
        boolean letter = (key > 64 && key<KeyEvent.VK_OPEN_BRACKET) && ((filter & 8) != 0);
        if (letter) return key;
        boolean numpadDigit = (key > 95 && key<KeyEvent.VK_MULTIPLY) && ((filter & 16) != 0);
        if (numpadDigit) return key;
        // Bit 128 covers 106–111 (numpad operators) and bit 64 covers 112–123 (F1–F12).
        boolean numpadOperator = (key > KeyEvent.VK_NUMPAD9 && key<KeyEvent.VK_F1) && ((filter & 128) != 0);
        if (numpadOperator) return key;
        boolean func = (key > KeyEvent.VK_DIVIDE && key<124) && ((filter & 64) != 0);
        if (func) return key;
        return 0;
    }
    
    
    public static void restore(String s) {
        int filter = Integer.parseInt(s);
        win.addKeyListener(IJ.getInstance());
        canvas.addKeyListener(IJ.getInstance());
    }
    
    public static synchronized long get(ImagePlus imp, int filter) {
        // Listeners are left untouched when imp is not the active image.
        if (WindowManager.getCurrentImage() != imp) return 0;
        win = WindowManager.getCurrentWindow();
        canvas = (win.getCanvas());
        win.removeKeyListener(IJ.getInstance());
        canvas.removeKeyListener(IJ.getInstance());
        // Removing before adding keeps the listener registered once across repeated polls.
        win.removeKeyListener(listener);
        canvas.removeKeyListener(listener);
        win.addKeyListener(listener);
        canvas.addKeyListener(listener);
        int sav = key;
        if (key != 0) {
            // For example, key 65 with filter 8 returns 65, but with filter 4 returns 0.
            sav = useFilter(filter, key); key = 0;
        }
        // Bit 1: pass filtered-out key presses on to ImageJ
        if ( (filter & 1) > 0 && keySav != null) {
            if (sav == 0) IJ.getInstance().keyPressed(keySav);
        }
        // Clearing keySav forwards a press at most once.
        keySav = null;
        return sav;
    }
    
    public static void flush() {
        long val = 0;
        do {
            // Mask 0 drops every stored key.
            val = get(WindowManager.getCurrentImage(), 0);
            IJ.wait(1);
        } while (val != 0);
    }
    
    /**
     * 255 enables every group plus forwarding.
     */
    public static long get() {
        return get(WindowManager.getCurrentImage(), 255);
    }
    
    public static long get(String s) {
        int val = Integer.parseInt(s);
        // A negative value is an image ID polled with the full mask, a positive one is a mask for
        // the active image.
        if (val < 0) return get(WindowManager.getImage(val), 255);
        if (val > 0) return get(WindowManager.getCurrentImage(), val);
        return 0;
    }
    
    public static long get(String sID, String sMask) {
        int id = Integer.parseInt(sID);
        int val = Integer.parseInt(sMask);
        return get(WindowManager.getImage(id), val);
    }
    
    @Override
    public void keyPressed(KeyEvent e) {
        synchronized (keyDown.class) {
            key = e.getKeyCode();
            flags = e.getModifiers();
            keyChar = (int)e.getKeyChar();
            // Consuming hides the press from other listeners; keySav keeps it for forwarding.
            e.consume();
            keySav = e;
        }
    }
    
    @Override
    public void keyReleased(KeyEvent e) {
        e.consume();
    }

    @Override
    public void keyTyped(KeyEvent e) {
        e.consume();
    }
   
    
}
