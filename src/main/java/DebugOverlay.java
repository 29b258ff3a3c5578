/*
 * Keeps a status text and code plus a 16-line message log, and draws that log over the whole
 * 320×240 screen once the overlay is enabled. Messages enter through log or logException, and
 * drawOverlay is called each frame: it returns whether it drew and advances the scroll of lines
 * too wide for the screen.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DebugOverlay {
    static String status = "";
    static int statusCode = -1;
    private static String[] logLines = new String[16];
    private static boolean overlayEnabled = false;
    private static int frameCounter;

    static void setStatus(String text, int code)
    {
        DebugOverlay.status = text;
        DebugOverlay.statusCode = code;
    }

    /**
     * Index 0 always holds the newest message, and on each call the oldest of the 16 is dropped.
     */
    static void appendLog(String message)
    {
        for (int j = logLines.length - 1; j > 0; j--) {
            logLines[j] = logLines[j - 1];
        }
        logLines[0] = message;
    }

    static void log(String message)
    {
        appendLog(message);
    }

    static void logException(Exception e)
    {
        appendLog(e.toString());
    }

    static boolean drawOverlay(Graphics g)
    {
        if (!overlayEnabled) {
            return false;
        }

        g.setColor(240);
        g.fillRect(0, 0, 320, 240);

        int lineHeight = g.getFont().getHeight();
        // Rows are drawn from the bottom upwards, so the newest message sits on the bottom row.
        int y = 240 - lineHeight - 1;

        g.setColor(15790320);
        g.setFont(Font.getDefaultFont());

        Font font = g.getFont();

        for (int i = 0; i < logLines.length; i++) {
            String line = logLines[i];
            int textWidth = line == null ? 0 : font.stringWidth(line);
            int x = 1;
            if (textWidth > 320) {
                // Lines wider than the screen scroll from right to left
                int scroll = frameCounter * 80 / 16;
                // The line moves 5 pixels per frame. For a 400-pixel line, frame 10 gives x 270,
                // and at frame 144 the offset reaches 720 and wraps to 0, so x is 320 and the line
                // starts again just off the right edge.
                x = 320 - scroll % (textWidth + 320);
            }
            if (line != null) {
                g.drawString(line, x, y, 0);
            }
            y -= lineHeight;
        }

        frameCounter++;
        return true;
    }

    /**
     * Resetting frameCounter makes the scroll start over each time the overlay is turned on.
     */
    static void enableOverlay() {
        overlayEnabled = true;
        frameCounter = 0;
    }
}
