/*
 * Each test builds a sprite, steps it with advance and reads back the cell that render drew. The
 * traces show that advance spends the time held from earlier calls before adding its own, so a
 * frame change shows one call later, often after advance(0).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A SoundManager instance stepping and drawing sprite.png on MicroEmulator's device. Cell (frame,
 * anim) of that sheet is flat colour: red 200, green 60 + 40 * frame, blue 60 in animation 0.
 */
public class AnimationTest {
    /**
     * JUnit makes a new test object for each test, so screen and animation start anew each time.
     */
    private Image screen = Image.createImage(320, 240);
    private SoundManager animation = new SoundManager();

    @BeforeClass
    public static void startDevice() {
        org.microemu.app.Headless.main(new String[0]);
    }

    private void play(int[] durations, int repeat) throws Exception {
        // Four durations give Sprite four columns, and two rows cover both animations of the
        // sheet.
        animation.setSprite(new Sprite(Image.createImage("/sprite.png"), new int[][] { durations, durations }));
        animation.setPosition(10, 20);
        animation.playTrack(0, repeat);
    }

    /**
     * The frame of animation 0 that render draws, or -1 when it draws nothing.
     */
    private int frameShown() {
        // drawFrame draws on Game.graphics, so it is pointed at this image, cleared to black
        // first.
        Game.graphics = screen.getGraphics();
        Game.graphics.setColor(0);
        Game.graphics.fillRect(0, 0, 320, 240);
        animation.render();
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, 20, 30, 1, 1);
        // An opaque black pixel means render drew nothing; otherwise green 140 gives (140 - 60) /
        // 40 = frame 2.
        return rgb[0] == 0xff000000 ? -1 : ((rgb[0] >> 8 & 0xff) - 60) / 40;
    }

    @Test
    public void playsStepsRendersAndEnds() throws Exception {
        play(new int[] { 5, 5, 5, 5 }, 1);
        assertEquals(0, frameShown());
        // 200 ms is five 40 ms ticks, all of frame 0; the step shows only after the next call.
        animation.advance(200);
        assertEquals(0, frameShown());
        animation.advance(0);
        assertEquals(1, frameShown());
        animation.advance(1000);
        animation.advance(0);
        assertTrue(animation.isIdle());
        assertEquals(-1, frameShown());
    }

    @Test
    public void advanceStepsSeveralFramesAndKeepsTheRemainder() throws Exception {
        play(new int[] { 2, 2, 2, 2 }, -1);
        // At 80 ms a frame, the 170 ms become two frames with 10 ms left, which with the 70 ms
        // makes the 80 ms that advance(0) turns into frame 3.
        animation.advance(170);
        animation.advance(70);
        assertEquals(2, frameShown());
        animation.advance(0);
        assertEquals(3, frameShown());
    }

    @Test
    public void repeatsCountPassesAndStopOnTheLastFrame() throws Exception {
        play(new int[] { 1, 1, 1, 1 }, 2);
        // A 160 ms pass wraps to frame 0 of pass two; the 120 ms then reach frame 3, and 40 ms
        // more end it.
        animation.advance(160);
        animation.advance(120);
        assertEquals(0, frameShown());
        assertFalse(animation.isIdle());
        animation.advance(0);
        assertEquals(3, frameShown());
        animation.advance(40);
        assertEquals(3, frameShown());
        animation.advance(0);
        assertTrue(animation.isIdle());
    }

    @Test
    public void endlessLoopIsNeverIdle() throws Exception {
        play(new int[] { 1, 1, 1, 1 }, -1);
        animation.advance(200);
        animation.advance(0);
        assertEquals(1, frameShown());
        assertFalse(animation.isIdle());
    }

    @Test
    public void zeroLengthFrameHoldsWithoutHanging() throws Exception {
        // Frame 1 lasts zero ticks; 800 ms would pass the animation many times, yet it holds there
        // without ending.
        play(new int[] { 1, 0, 1, 1 }, 1);
        animation.advance(400);
        animation.advance(400);
        animation.advance(0);
        assertEquals(1, frameShown());
        assertFalse(animation.isIdle());
    }

    @Test
    public void playTrackRestartsOnlyANewOrFinishedTrack() throws Exception {
        play(new int[] { 1, 1, 1, 1 }, 1);
        animation.advance(80);
        animation.advance(0);
        // Still running at frame 2, the track keeps its place; once idle, the same call restarts
        // it at frame 0.
        animation.playTrack(0, 1);
        assertEquals(2, frameShown());
        animation.advance(80);
        animation.advance(0);
        assertTrue(animation.isIdle());
        animation.playTrack(0, 1);
        assertEquals(0, frameShown());
    }

    /**
     * This class never calls SoundManager.init, so the static side is still uninitialized here.
     */
    @Test
    public void soundCallsBeforeInitDoNothing() {
        SoundManager.loadSample("/sounds.pak", 2);
        SoundManager.queueLoop(0, 2, 1, 100, 0);
        SoundManager.processEvents();
        SoundManager.unloadSample(2);
        SoundManager.tryUpdate();
        assertFalse(SoundManager.hasSample(2));
        assertFalse(SoundManager.isPlaying(0));
        assertEquals(-1, SoundManager.getCurrentSound(0));
    }
}
