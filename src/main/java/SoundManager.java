/*
 * Instances step one animation of a Sprite frame by frame against elapsed time and draw its
 * current frame, while the static part runs a one-channel sound system over MIDP Player objects.
 * Samples are loaded as byte arrays indexed by id. Callers queue requests as five-int events in a
 * per-channel ring buffer, and processEvents, called directly or through updatePlayers, drains
 * them and drives the player. init must run first, because the queueing, loading and playback
 * methods return early until it sets initialized. Each frame an instance takes advance and then
 * render, and playTrack switches its animation.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundManager implements Runnable {
    private int posX;
    private int posY;
    private int pendingCount = 0;
    private Sprite sprite;
    /**
     * Index of the animation inside sprite; emptyIndex (-1) means no animation, and the drawing and
     * stepping methods then do nothing.
     */
    private int trackIndex;
    private int frameIndex;
    /**
     * Time gathered since the current frame began, in the same units as frameDuration; advance
     * uses it up in whole-frame steps.
     */
    private int remainder;
    private int tempo;
    /**
     * Passes left after the current one: 0 stops on the last frame, a positive count goes down by
     * one at each wrap, and a negative value loops forever.
     */
    private int repeatsLeft;
    private boolean finished;
    /**
     * Alpha handed to Game.setAlpha when drawing; both -1 and 100 mean drawing without the blend
     * mode.
     */
    private int alpha;
    private static int defaultTempo = 40;
    /**
     * Layer used only while this animation is drawn; -1 keeps the sprite's own layer.
     */
    private int layer;
    private static int emptyIndex = -1;
    private static final int baseUnit = 1;
    private static int resetTicks;
    private static int sampleCount;
    private static boolean initialized;
    /**
     * Sample bytes per sound id, with the resource type read alongside each one; that type is
     * later turned into the content type for Manager.createPlayer.
     */
    private static byte[][] sampleData;
    private static int[] sampleTypes;
    private static boolean paused = false;
    private static Player[] players;
    private static int[] currentSound;
    private static int[] priority;
    /**
     * Per-channel state: 0 no player, 1 prefetched and ready, 2 started, 3 paused by a type 5
     * event.
     */
    private static int[] playerStates;
    private static int[] volumeLevels;
    private static int[] loopCounts;
    // Ring buffer of 7 events per channel, 5 ints per event
    private static int[] eventQueue;
    /**
     * Per-channel slot of the oldest queued event and number of slots in use, cleared slots
     * included.
     */
    private static int[] queueHead;
    private static int[] queueSize;
    // Last dequeued event; index 5 holds the queue size before dequeueing
    private static int[] pendingEvent;
    private static short[] adpcmIndexTable = { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };
    private static short[] adpcmStepTable = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };

    SoundManager() {
        reset();
    }

    final void reset() {
        posX = 0;
        posY = 0;
        trackIndex = emptyIndex;
        frameIndex = 0;
        sprite = null;
        pendingCount = 0;
        remainder = 0;
        repeatsLeft = 1;
        layer = -1;
        finished = true;
        alpha = -1;
    }

    final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    final Sprite getSprite() {
        return sprite;
    }

    /**
     * A non-null sprite clears the animation through playTrack, which also resets tempo and clears
     * finished; with no animation, isIdle still reports true.
     */
    final void setSprite(Sprite sprite) {
        this.sprite = sprite;
        if (sprite != null) {
            playTrack(emptyIndex, -1);
        } else {
            trackIndex = emptyIndex;
        }
    }

    /**
     * An animation already running is left alone, so calling this every frame with the same id
     * does not restart it. A new id, or a finished animation, restarts at frame 0.
     */
    final void playTrack(int trackId, int repeat) {
        if (finished || trackId != trackIndex) {
            trackIndex = trackId;
            tempo = defaultTempo;

            int offset = 0;
            if (trackIndex >= 0) {
                // baseUnit is 1, so the length is the frame count; the other branch would add up
                // frame durations instead.
                int unitCount = -1;
                if (trackIndex >= 0) {
                    if (baseUnit != 0) {
                        unitCount = sprite.getFrameCount(trackIndex);
                    } else {
                        unitCount = 0;
                        for (int u = 0; u < sprite.getFrameCount(trackIndex); u++) {
                            unitCount += sprite.getFrameDuration(trackIndex, u);
                        }
                    }
                }

                // offset starts at 0 and this loop only runs when unitCount is negative, so
                // playback always begins at the first frame.
                while (offset > unitCount) {
                    offset -= unitCount;
                }

                frameIndex = offset;
                remainder = 0;
            }

            // repeat counts total passes: 1 gives repeatsLeft 0 and a single pass, 3 gives two
            // extra passes, and 0 or -1 gives a negative value that loops forever.
            repeatsLeft = repeat - 1;
            finished = false;
        }
    }

    /**
     * Length of the current frame in time units: with the default tempo of 40, a frame of duration
     * 2 lasts 80.
     */
    private int frameDuration() {
        if (trackIndex >= 0) {
            return sprite.getFrameDuration(trackIndex, frameIndex) * tempo;
        }
        return 0;
    }

    /**
     * An endlessly looping animation never reports idle; otherwise idle means no animation, or the
     * last pass has ended.
     */
    final boolean isIdle() {
        if (trackIndex < 0) {
            return true;
        }
        if (repeatsLeft < 0) {
            return false;
        }
        return finished;
    }

    final void render() {
        if (trackIndex < 0) {
            return;
        }
        if (finished) {
            return;
        }

        // Any other value switches to draw mode 13 with that alpha; resetDrawMode below
        // undoes it on both drawing paths.
        if (alpha != -1 && alpha != 100) {
            Game.setDrawMode(13);
            Game.setAlpha(alpha);
        }

        // The shared sprite's layer is swapped in only around this draw and then restored, so other
        // users of the same Sprite keep their layer.
        if (layer != -1) {
            int oldLayer = sprite.getLayer();
            sprite.setLayer(layer);
            sprite.drawFrame(Game.speedFixed, trackIndex, frameIndex, posX, posY, 0, 0, 0);
            sprite.setLayer(oldLayer);
        } else {
            sprite.drawFrame(Game.speedFixed, trackIndex, frameIndex, posX, posY, 0, 0, 0);
        }

        Game.resetDrawMode();
    }

    /**
     * Time passed in delta is added only after the frame steps, so it takes effect on the next
     * call. With steps of 80 and a remainder of 170, a call moves two frames, keeps 10 and then
     * adds delta.
     */
    final void advance(int delta) {
        if (finished || trackIndex < 0) {
            return;
        }

        int step = frameDuration();
        if (step == 0) {
            return;
        }

        while (remainder >= step) {
            remainder -= step;

            // Before the last frame it steps forward. On the last frame a repeatsLeft of 0 ends
            // playback there; otherwise the animation wraps to frame 0, counting down only
            // positive repeat counts.
            if (frameIndex < sprite.getFrameCount(trackIndex) - 1) {
                frameIndex++;
            } else if (repeatsLeft == 0) {
                finished = true;
                break;
            } else {
                if (repeatsLeft > 0) {
                    repeatsLeft--;
                }
                frameIndex = 0;
            }

            // Frames can differ in length, so the step is worked out again. A zero duration ends
            // the loop, which would otherwise never use up the remainder.
            step = frameDuration();
            if (step == 0) {
                break;
            }
        }

        remainder += delta;
    }

    static final Player getPlayer(int index) {
        return players[0];
    }

    /**
     * Folds any index into the ring range 0..6; for example -1 becomes 6 and 9 becomes 2.
     */
    private static final int wrapIndex(int index) {
        int value = index;
        while (value >= 7) {
            value -= 7;
        }
        while (value < 0) {
            value += 7;
        }
        return value;
    }

    /**
     * Each channel owns 35 ints, 7 slots of 5; channel 0, slot 3 starts at 15.
     */
    private static final int slotOffset(int channel, int slotIndex) {
        return channel * 7 * 5 + slotIndex * 5;
    }

    private static void enqueueEvent(int channel, int type, int a, int b, int c, int d) {
        if (!initialized) {
            return;
        }

        // A full queue drops its oldest event, so the new one never lands on the head slot.
        if (queueSize[channel] == 7) {
            queueHead[channel] = wrapIndex(queueHead[channel] + 1);
            queueSize[channel]--;
        }

        int head = queueHead[channel];
        int count = queueSize[channel];
        // The new event goes in the slot after the last used one, found from head plus count with
        // wrap-around.
        int tail = wrapIndex(head + count);

        // Clear queued events of the same type that the new one supersedes
        for (int i = 0; i < count; i++) {
            int slotIndex = wrapIndex(tail - i - 1);
            int base = slotOffset(channel, slotIndex);
            if (eventQueue[base] == type) {
                // For types 1 and 3, field b is a priority, and an older event survives only when
                // its b is lower than the new one's. A cleared slot gets type 0, still counts in
                // queueSize and is skipped when processEvents reaches it.
                if ((type == 3 || type == 1) && eventQueue[base + 2] < b) {
                    continue;
                }
                eventQueue[base] = 0;
            }
        }

        int base = slotOffset(channel, tail);
        eventQueue[base] = type;
        eventQueue[base + 1] = a;
        eventQueue[base + 2] = b;
        eventQueue[base + 3] = c;
        eventQueue[base + 4] = d;

        queueSize[channel]++;
    }

    private static void queueEvent(int channel, int type, int a, int b, int c, int d) {
        enqueueEvent(channel, type, a, b, c, d);
    }

    /**
     * Writes the queue size before removal into out[5], so out[5] > 0 tells the caller that
     * out[0..4] holds a fresh event; on an empty queue out[0..4] keep their old values.
     */
    private static void dequeueEvent(int channel, int[] out) {
        out[5] = queueSize[channel];
        if (queueSize[channel] <= 0) {
            return;
        }

        int base = slotOffset(channel, queueHead[channel]);
        System.arraycopy(eventQueue, base, out, 0, 5);

        queueHead[channel] = wrapIndex(queueHead[channel] + 1);
        queueSize[channel]--;
    }

    /**
     * Sets up every per-channel table for a single channel, with a seven-slot queue and room for
     * 29 sample ids.
     */
    static void init(int channels) {
        players = new Player[1];
        currentSound = new int[1];
        priority = new int[1];
        playerStates = new int[1];
        volumeLevels = new int[1];
        loopCounts = new int[1];

        eventQueue = new int[1 * 7 * 5];
        queueHead = new int[1];
        queueSize = new int[1];
        pendingEvent = new int[5 + 1];

        for (int i = 0; i <= 0; i++) {
            currentSound[0] = -1;
            queueHead[0] = 0;
            queueSize[0] = 0;
        }

        sampleCount = 29;
        sampleData = new byte[sampleCount][];
        sampleTypes = new int[sampleCount];

        resetTicks = 100;
        // Set last, so the guarded methods stay no-ops until every table exists.
        initialized = true;
    }

    static final void loadSample(String name, int id) {
        if (!initialized) {
            return;
        }

        if (id < 0) {
            return;
        }

        // Reads entry id of the named resource, then takes Game.resourceType as that sample's
        // type. Null or empty data leaves any earlier sample for that id in place.
        Game.openResource(name);

        byte[] data = Game.readResource(id);
        int type = Game.resourceType;

        if (!initialized) {
            return;
        }

        if (data != null && data.length > 0) {
            sampleData[id] = data;
            sampleTypes[id] = type;
            return;
        }
    }

    static boolean hasSample(int id) {
        if (sampleData == null || id >= sampleData.length) {
            return false;
        }

        return sampleData[id] != null;
    }

    static void unloadSample(int id) {
        if (!initialized) {
            return;
        }

        if (id < 0) {
            return;
        }

        // Drops only the stored bytes; a player already built from them stays with its channel
        // until it is released.
        sampleData[id] = null;
        Game.collectGarbage();
    }

    static void queuePlay(int channel, int soundId, int loopCount) {
        if (soundId < 0) {
            return;
        }

        // A type 1 event only realizes and prefetches the sample on channel 0, with priority 0,
        // and does not start it.
        queueEvent(0, 1, soundId, 0, -1, -1);
    }

    static void queueLoop(int channel, int soundId, int loopCount, int volume, int priorityLevel) {
        if (soundId < 0 || volume == 0) {
            return;
        }

        // A type 3 event starts the sample. loopCount goes to the player, with 0 meaning endless,
        // and volume, which must be non-zero, is stored per channel.
        queueEvent(0, 3, soundId, priorityLevel, volume, loopCount);
    }

    static final void queueStop(int channel) {
        queueEvent(channel, 4, -1, -1, -1, -1);
    }

    private static void startPlayer(int channel, int soundId, int priorityLevel) throws Exception {
        // Lower priority numbers win: while a sound plays at priority 1, a request at 2 is
        // ignored, but one at 0 or 1 goes ahead.
        if (playerStates[channel] == 2 && priority[channel] < priorityLevel) {
            return;
        }

        // The same sound already loaded is kept, whether it is prepared, playing or paused, so
        // repeated requests do not rebuild it.
        if (currentSound[channel] == soundId && playerStates[channel] != 0) {
            return;
        }

        // Any other player is closed first, so each channel has at most one Player.
        releasePlayer(channel);

        if (players[channel] == null) {
            if (sampleData[soundId] == null) {
                return;
            }

            players[channel] = Manager.createPlayer(
                new ByteArrayInputStream(sampleData[soundId]),
                Game.getContentType(sampleTypes[soundId])
            );
        }

        if (players[channel] == null) {
            return;
        }

        // Realizing and prefetching here lets a later start in processEvents begin with resources
        // already acquired.
        players[channel].realize();
        players[channel].prefetch();

        playerStates[channel] = 1;
        currentSound[channel] = soundId;
    }

    static void resetPlayers(int value) {
        if (!initialized) {
            return;
        }

        resetTicks = 100;

        try {
            for (int i = 0; i <= 0; i++) {
                if (!initialized) {
                    return;
                }

                if (players[0] == null) {
                    continue;
                }
            }
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Drains channel 0's queue in order, running each event type: 1 prepare, 2 release, 3 start
     * with loop count, 4 stop and release, 5 pause, 6 resume; type 0 and unknown types are
     * skipped.
     */
    static void processEvents() {
        if (!initialized) {
            return;
        }

        for (int channel = 0; channel <= 0; channel++) {
            dequeueEvent(0, pendingEvent);
            if (pendingEvent[5] > 0) {
                // A channel still marked started whose Player is no longer started drops back to
                // state 1, so the priority check in startPlayer stops blocking new requests.
                if (playerStates[0] == 2) {
                    boolean playing;
                    try {
                        playing = isPlaying(0);
                    } catch (Exception ignored) {
                        playing = false;
                    }
                    if (!playing) {
                        playerStates[0] = 1;
                    }
                }

                while (pendingEvent[5] > 0) {
                    // Each event runs in its own try, so a failing Player call drops only that
                    // event and the loop still dequeues the rest.
                    try {
                        switch (pendingEvent[0]) {
                            case 1:
                                startPlayer(0, pendingEvent[1], pendingEvent[2]);
                                break;

                            case 2:
                                releasePlayer(0);
                                break;

                            case 3:
                                {
                                    int soundId = pendingEvent[1];
                                    int priorityLevel = pendingEvent[2];
                                    int loopCount = pendingEvent[4];
                                    int volume = pendingEvent[3];

                                    if (Game.soundDisabled) {
                                        break;
                                    }

                                    startPlayer(channel, soundId, priorityLevel);

                                    // startPlayer can return without preparing anything, on a
                                    // priority refusal, a missing sample or the same sound already
                                    // started, so only a player freshly ready in state 1 is
                                    // started.
                                    if (Game.soundDisabled || playerStates[channel] != 1 || players[channel] == null) {
                                        break;
                                    }

                                    // MIDP treats a loop count of -1 as endless and rejects 0, so
                                    // a queued 0 is mapped to -1.
                                    if (loopCount == 0) {
                                        players[channel].setLoopCount(-1);
                                    } else {
                                        players[channel].setLoopCount(loopCount);
                                    }

                                    // Rewinding first makes a player prepared earlier or reused
                                    // for the same sound start from the beginning.
                                    players[channel].setMediaTime(0L);
                                    players[channel].start();

                                    playerStates[channel] = 2;
                                    volumeLevels[channel] = volume;
                                    loopCounts[channel] = loopCount;
                                    priority[channel] = priorityLevel;
                                    currentSound[channel] = soundId;
                                    break;
                                }

                            case 4:
                                {
                                    int ch = 0;
                                    if (players[ch] == null) {
                                        break;
                                    }
                                    players[ch].stop();
                                    playerStates[ch] = 1;
                                    releasePlayer(ch);
                                    break;
                                }

                            case 5:
                                {
                                    int ch = 0;
                                    // Pausing keeps the player allocated in state 3, so case 6 can
                                    // resume it from where it stopped.
                                    if (playerStates[ch] != 2 || players[ch] == null) {
                                        break;
                                    }
                                    players[ch].stop();
                                    playerStates[ch] = 3;
                                    break;
                                }

                            case 6:
                                {
                                    int ch = 0;
                                    if (playerStates[ch] != 3 || players[ch] == null) {
                                        break;
                                    }
                                    players[ch].start();
                                    playerStates[ch] = 2;
                                    break;
                                }

                            default:
                                break;
                        }
                    } catch (Exception ignored) {
                    }

                    dequeueEvent(0, pendingEvent);
                }
            }
        }
    }

    public final void run() {
    }

    protected static boolean isPlaying(int channel) {
        if (!initialized) {
            return false;
        }

        // Only channel 0 exists, so any higher channel reports not playing.
        if (channel > 0 || players[channel] == null) {
            return false;
        }

        if (players[channel].getState() != Player.STARTED) {
            return false;
        }

        return true;
    }

    private static void releasePlayer(int channel) throws Exception {
        if (!initialized) {
            return;
        }

        // Stop, deallocate and close run in that order before the reference is dropped, and the
        // state and current sound are reset even when no player existed.
        if (players[channel] != null) {
            players[channel].stop();
            players[channel].deallocate();
            players[channel].close();
            players[channel] = null;
            Game.collectGarbage();
        }

        playerStates[channel] = 0;
        currentSound[channel] = -1;
    }

    static void updatePlayers() {
        for (int i = 0; i <= 0; i++) {
            // The stop is queued behind any events already waiting, so those still run first, and
            // the channel ends with its player stopped and released.
            queueStop(0);
        }
        processEvents();
    }

    static int getCurrentSound(int channel) {
        if (!initialized) {
            return -1;
        }

        if (currentSound != null) {
            return currentSound[0];
        }

        return -1;
    }

    static void tryUpdate() {
        // Exceptions from the update are swallowed, so a sound failure never reaches the caller.
        try {
            updatePlayers();
        } catch (Exception ignored) {
        }
    }
}
