/*
 * The game's Canvas and frame loop. It loads the samples of sounds.pak into SoundManager, plays
 * an animation of sprite.png through one SoundManager instance, turns keys into sound events,
 * animation changes and the debug overlay, and holds the settings, resource reading and draw
 * mode that SoundManager and Sprite use.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements LayoutConstants, Runnable {
    static boolean soundDisabled = false;
    /**
     * Type of the entry that readResource returned last: 0 WAV, 1 MIDI.
     */
    static int resourceType;
    // The Graphics that paint is drawing with, which Sprite.drawFrame draws on
    static Graphics graphics;
    /**
     * Draw mode 13 blends at alpha, a percentage with 100 opaque; any other mode draws plainly.
     */
    static int drawMode;
    static int alpha = 100;
    private static String[] contentTypes = { "audio/x-wav", "audio/midi" };
    /**
     * Name and bytes of the open resource pack: entries of [byte type][int length][length bytes].
     */
    private static String resourceName;
    private static byte[] resourceData;
    SoundManager animation = new SoundManager();

    Game() throws IOException {
        SoundManager.init(1);
        for (int id = 0; id <= 2; id++) {
            SoundManager.loadSample("/sounds.pak", id);
        }
        SoundManager.queuePlay(0, 0, 0);

        // Two animations of four frames, their durations in ticks of 40 ms
        animation.setSprite(new Sprite(Image.createImage("/sprite.png"), new int[][] { { 5, 5, 5, 5 }, { 3, 3, 3, 3 } }));
        animation.setPosition(144, 104);
        animation.playTrack(0, -1);
    }

    static void collectGarbage() {
        System.gc();
    }

    /**
     * Reads the named pack from the class path unless it is already the open one; on failure no
     * pack is open and readResource returns null.
     */
    static void openResource(String name) {
        if (name.equals(resourceName)) {
            return;
        }
        resourceName = null;
        resourceData = null;
        try {
            InputStream in = Game.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
            resourceData = out.toByteArray();
            resourceName = name;
        } catch (Exception e) {
            DebugOverlay.logException(e);
        }
    }

    /**
     * Returns entry id of the open pack and sets resourceType to its type, or null when the pack
     * has no such entry.
     */
    static byte[] readResource(int id) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(resourceData));
            for (int i = 0; ; i++) {
                int type = in.readByte();
                int length = in.readInt();
                if (i == id) {
                    byte[] data = new byte[length];
                    in.readFully(data);
                    resourceType = type;
                    return data;
                }
                in.skipBytes(length);
            }
        } catch (Exception e) {
            return null;
        }
    }

    static String getContentType(int type) {
        return contentTypes[type];
    }

    static void setDrawMode(int mode) {
        drawMode = mode;
    }

    static void setAlpha(int value) {
        alpha = value;
    }

    static void resetDrawMode() {
        drawMode = 0;
    }

    /**
     * Each frame steps the animation by the time since the last one, starts animation 0 again
     * once another has ended, and drains the sound events. Key presses wait while a frame is
     * stepped.
     */
    public void run() {
        long last = System.currentTimeMillis();
        while (true) {
            try {
                synchronized (this) {
                    long now = System.currentTimeMillis();
                    animation.advance((int) (now - last));
                    last = now;
                    if (animation.isIdle()) {
                        animation.playTrack(0, -1);
                    }
                    SoundManager.processEvents();
                }
                repaint();
                serviceRepaints();
                Thread.sleep(40);
            } catch (Exception e) {
                DebugOverlay.logException(e);
            }
        }
    }

    protected void paint(Graphics g) {
        graphics = g;
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        animation.render();
        DebugOverlay.drawOverlay(g);
    }

    /**
     * 1 to 3 play samples 0 to 2 once, 0 stops the sound, # plays animation 1 once and * shows
     * the log of the keys pressed.
     */
    protected synchronized void keyPressed(int keyCode) {
        DebugOverlay.log(getKeyName(keyCode));
        if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM3) {
            SoundManager.queueLoop(0, keyCode - KEY_NUM1, 1, 100, 0);
        } else if (keyCode == KEY_NUM0) {
            SoundManager.queueStop(0);
        } else if (keyCode == KEY_POUND) {
            animation.playTrack(1, 1);
        } else if (keyCode == KEY_STAR) {
            DebugOverlay.enableOverlay();
        }
    }
}
