/*
 * Runs the whole MIDlet with its frame loop on MicroEmulator and drives it through keys and the
 * static resource methods. Because the loop handles queued sound events and animation changes on
 * its own thread, checks poll with within instead of asserting at once. The one Game is shared, so
 * tests can see each other's sound and animation state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The real GameMIDlet, started by MicroEmulator in this JVM with its frame loop running.
 */
public class GameTest {
    private static GameMIDlet midlet;
    private static Game game;

    @BeforeClass
    public static void startGame() throws Exception {
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "GameMIDlet" });
        // startApp builds the Game on another thread, so this polls every 50 ms until it is the
        // current displayable.
        while (game == null) {
            Thread.sleep(50);
            midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
            game = (Game) Display.getDisplay(midlet).getCurrent();
        }
    }

    /**
     * Waits up to five seconds for the frame loop to bring the condition about.
     */
    private static boolean within(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        // The check is made once more after the loop, so a condition reached during the final
        // sleep still counts.
        return condition.call();
    }

    /**
     * Red level of the sprite cell that paint draws on the event thread: 200 in animation 0, 60 in
     * animation 1.
     */
    private static int redShown() throws Exception {
        final Image screen = Image.createImage(320, 240);
        final CountDownLatch painted = new CountDownLatch(1);
        // paint sets the static Game.graphics, so it runs on the event thread through callSerially
        // rather than beside the loop's own paints.
        Display.getDisplay(midlet).callSerially(() -> {
            game.paint(screen.getGraphics());
            painted.countDown();
        });
        painted.await();
        int[] rgb = new int[1];
        // Inside the cell that Game places at 144, 104.
        screen.getRGB(rgb, 0, 1, 150, 110, 1, 1);
        return rgb[0] >> 16 & 0xff;
    }

    @Test
    public void startLoadsTheSamplesAndPlaysAnAnimation() {
        for (int id = 0; id <= 2; id++) {
            assertTrue(SoundManager.hasSample(id));
        }
        assertFalse(game.animation.isIdle());
    }

    @Test
    public void keysPlayAndStopSoundsAndShowTheLog() throws Exception {
        game.keyPressed(Canvas.KEY_NUM3);
        // Key 3 queues a loop of sample 2, which the frame loop's processEvents starts.
        assertTrue(within(() -> SoundManager.isPlaying(0) && SoundManager.getCurrentSound(0) == 2));

        game.keyPressed(Canvas.KEY_NUM0);
        assertTrue(within(() -> SoundManager.getPlayer(0) == null));

        game.keyPressed(Canvas.KEY_NUM1);
        assertTrue(within(() -> SoundManager.getCurrentSound(0) == 0));
        // destroyApp's tryUpdate releases the player at once, with no wait for the loop.
        midlet.destroyApp(true);
        assertNull(SoundManager.getPlayer(0));

        game.keyPressed(Canvas.KEY_POUND);
        // The once-played animation 1 shows, then after it ends the loop restarts animation 0.
        assertTrue(within(() -> redShown() == 60));
        assertTrue(within(() -> redShown() == 200));

        game.keyPressed(Canvas.KEY_STAR);
        assertTrue(DebugOverlay.drawOverlay(Image.createImage(320, 240).getGraphics()));
    }

    @Test
    public void packEntriesCarryTheirTypes() {
        Game.openResource("/sounds.pak");
        // The pack holds entries 0 to 2; reading past its end fails and gives null.
        assertNull(Game.readResource(3));
        Game.readResource(2);
        assertEquals("audio/midi", Game.getContentType(Game.resourceType));
        Game.readResource(0);
        assertEquals("audio/x-wav", Game.getContentType(Game.resourceType));

        // A pack that cannot be read gives no entry, and the sample loaded before stays.
        SoundManager.loadSample("/missing.pak", 1);
        assertTrue(SoundManager.hasSample(1));
    }
}
