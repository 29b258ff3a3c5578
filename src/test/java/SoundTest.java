/*
 * Covers SoundManager's static sample bank and event queue, whose events processEvents handles in
 * order on player 0. The tests pin down how newer events clear or lose to older ones, how loop
 * priority levels decide, and how the queue wraps and drops its oldest event when full.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/**
 * SoundManager's sample bank, event queue and player on the shipped sounds.pak, playing into the
 * ALSA null device of stubs/asound.conf. Sample 0 is a WAV tone and sample 2 the MIDI tune.
 */
public class SoundTest {
    @Before
    public void setUp() {
        // Repeated before each test, so each starts from init and the three loaded samples.
        SoundManager.init(1);
        for (int id = 0; id <= 2; id++) {
            SoundManager.loadSample("/sounds.pak", id);
        }
    }

    private static void loop(int soundId, int priorityLevel) {
        // The same arguments that Game's number keys pass, varying only the sound and the priority
        // level.
        SoundManager.queueLoop(0, soundId, 1, 100, priorityLevel);
    }

    @Test
    public void sampleBankLoadsAndUnloads() {
        assertTrue(SoundManager.hasSample(1));
        assertFalse(SoundManager.hasSample(3));
        SoundManager.unloadSample(1);
        assertFalse(SoundManager.hasSample(1));
        assertTrue(SoundManager.hasSample(2));
    }

    @Test
    public void queuedEventsPrepareStartAndStopThePlayer() {
        // A play event only prepares: the player is prefetched but not started.
        SoundManager.queuePlay(0, 2, 0);
        SoundManager.processEvents();
        Player player = SoundManager.getPlayer(0);
        assertEquals(Player.PREFETCHED, player.getState());
        assertFalse(SoundManager.isPlaying(0));

        loop(2, 0);
        SoundManager.processEvents();
        // A loop of the sound already prepared reuses that player and starts it.
        assertSame(player, SoundManager.getPlayer(0));
        assertTrue(SoundManager.isPlaying(0));
        assertEquals(2, SoundManager.getCurrentSound(0));

        SoundManager.queueStop(0);
        SoundManager.processEvents();
        assertNull(SoundManager.getPlayer(0));
        assertEquals(Player.CLOSED, player.getState());
        assertEquals(-1, SoundManager.getCurrentSound(0));
    }

    @Test
    public void updatePlayersAndTryUpdateRunWaitingEventsThenRelease() {
        loop(2, 0);
        SoundManager.updatePlayers();
        // The waiting loop is handled and its player released, so none is left.
        assertNull(SoundManager.getPlayer(0));

        loop(2, 0);
        SoundManager.processEvents();
        Player player = SoundManager.getPlayer(0);
        SoundManager.tryUpdate();
        assertNull(SoundManager.getPlayer(0));
        assertEquals(Player.CLOSED, player.getState());
    }

    @Test
    public void newerEventClearsOlderOfItsTypeAndTheClearedSlotIsSkipped() {
        loop(2, 0);
        SoundManager.processEvents();
        Player playing = SoundManager.getPlayer(0);

        // The prepare of sample 0 is cleared, so the player for the same sound 2 is kept playing.
        SoundManager.queuePlay(0, 0, 0);
        SoundManager.queuePlay(0, 2, 0);
        SoundManager.processEvents();
        assertSame(playing, SoundManager.getPlayer(0));
        assertTrue(SoundManager.isPlaying(0));
    }

    @Test
    public void olderLoopWithLowerPriorityNumberSurvivesAndRefusesTheNewer() {
        loop(2, 0);
        // Both wait together: the older loop at level 0 starts sound 2 and the newer one at level
        // 1 is refused, so the lower number wins.
        loop(0, 1);
        SoundManager.processEvents();
        assertEquals(2, SoundManager.getCurrentSound(0));
        assertTrue(SoundManager.isPlaying(0));

        // A later loop at the same level 0 replaces it.
        loop(0, 0);
        SoundManager.processEvents();
        assertEquals(0, SoundManager.getCurrentSound(0));
    }

    @Test
    public void queueWrapsAroundItsSevenSlots() {
        for (int i = 0; i < 6; i++) {
            SoundManager.queueStop(0);
            SoundManager.processEvents();
        }
        // Slots 6 and 0
        SoundManager.queuePlay(0, 0, 0);
        loop(2, 0);
        // Only the loop in slot 0 starts sound 2, so the assertion needs processEvents to go on
        // from slot 6 to slot 0.
        SoundManager.processEvents();
        assertTrue(SoundManager.isPlaying(0));
        assertEquals(2, SoundManager.getCurrentSound(0));
    }

    @Test
    public void eighthEventDropsTheOldestAndTheRestRunOnceInOrder() {
        for (int i = 0; i < 6; i++) {
            SoundManager.queuePlay(0, 2, 0);
        }
        // The eighth event drops the first play; written over the head slot, it would run first
        // and leave sound 2 playing at priority 1, letting the later loop of sound 0 through.
        loop(2, 0);
        loop(2, 1);
        // Loop (2, 0) starts sound 2 at level 0 and loop (2, 1) is refused, so the later loop of
        // sound 0 at level 1 is refused too.
        SoundManager.processEvents();
        loop(0, 1);
        SoundManager.processEvents();
        assertEquals(2, SoundManager.getCurrentSound(0));
        assertTrue(SoundManager.isPlaying(0));
    }
}
