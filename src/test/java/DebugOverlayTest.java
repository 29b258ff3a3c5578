/*
 * Checks that log lines are kept before the overlay is on, and that drawOverlay stacks lines
 * upward from the bottom, newest lowest, and scrolls a too-wide line leftward. The recorder
 * Graphics turns each drawn line into its text and position, so whole frames can be compared as
 * strings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DebugOverlay drawing on a Graphics that records each drawString as "text x,y" and hands the
 * other calls that drawOverlay makes to an image of MicroEmulator's device.
 */
public class DebugOverlayTest {
    private static Graphics real;
    private static int lineHeight;
    /**
     * Cleared by draw before each frame, so it holds only that frame's lines.
     */
    private static List<String> drawn = new ArrayList<String>();
    private static Graphics recorder = new Graphics() {
        public void setColor(int color) {
            real.setColor(color);
        }

        public void fillRect(int x, int y, int width, int height) {
            real.fillRect(x, y, width, height);
        }

        public Font getFont() {
            return real.getFont();
        }

        public void setFont(Font font) {
            real.setFont(font);
        }

        public void drawString(String text, int x, int y, int anchor) {
            // The anchor is dropped, so expected entries carry only text and x,y.
            drawn.add(text + " " + x + "," + y);
        }
    };

    @BeforeClass
    public static void startDevice() {
        org.microemu.app.Headless.main(new String[0]);
        real = Image.createImage(320, 240).getGraphics();
        lineHeight = real.getFont().getHeight();
    }

    private static boolean draw() {
        drawn.clear();
        return DebugOverlay.drawOverlay(recorder);
    }

    /**
     * One test, since the overlay cannot be turned off again once it is on.
     */
    @Test
    public void logsAndDrawsOnceEnabled() {
        DebugOverlay.log("first");
        // Before enabling, nothing is drawn and false is returned, yet the line is kept and
        // appears later.
        assertFalse(draw());
        assertTrue(drawn.isEmpty());

        DebugOverlay.enableOverlay();
        DebugOverlay.logException(new IllegalStateException("newest"));
        assertTrue(draw());
        // The newest line sits at x 1 and y 240 - lineHeight - 1; each older one is a line height
        // higher.
        int bottom = 240 - lineHeight - 1;
        assertEquals("[java.lang.IllegalStateException: newest 1," + bottom + ", first 1," + (bottom - lineHeight) + "]",
            drawn.toString());

        for (int i = 2; i <= 16; i++) {
            DebugOverlay.log("line " + i);
        }
        draw();
        // Seventeen lines are logged by now but only sixteen are drawn, so first is left out and
        // the exception line is the topmost.
        assertEquals(16, drawn.size());
        assertEquals("java.lang.IllegalStateException: newest 1," + (bottom - 15 * lineHeight), drawn.get(15));

        // A line wider than the screen scrolls 5 pixels a frame and wraps after its width plus 320.
        StringBuffer wide = new StringBuffer();
        while (Font.getDefaultFont().stringWidth(wide.toString()) <= 320) {
            wide.append("wide ");
        }
        DebugOverlay.log(wide.toString());
        DebugOverlay.enableOverlay();
        int span = Font.getDefaultFont().stringWidth(wide.toString()) + 320;
        // x falls 5 a frame from 320, and once 5 times the frame passes span it starts again from
        // 320. With a span of 900, last is 181 and 905 - 900 = 5 leaves x at 315.
        int last = span / 5 + 1;
        for (int frame = 0; frame <= last; frame++) {
            draw();
            if (frame == 10) {
                assertEquals(wide + " 270," + bottom, drawn.get(0));
            }
        }
        assertEquals(wide + " " + (320 - (last * 5 - span)) + "," + bottom, drawn.get(0));
    }
}
