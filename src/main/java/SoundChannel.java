/*
 * Combines two jobs behind static and instance members. Each instance steps a SpriteSheet
 * animation: setSequence picks a sequence and a repeat count, advance counts one tick per call and
 * moves through frames by their durations, and draw renders the current frame at the offsets. The
 * static side runs one MMAPI Player per channel: init allocates the arrays, loadSound stores sound
 * bytes, and release, playLooped, stop2, pause and resume only queue commands in a small ring per
 * channel. processQueue then carries the commands out, driven either by the worker thread's run
 * loop or by ensureRunning, and shutdown tears everything down.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundChannel implements Runnable{


    /**
     * Horizontal draw position handed to sheet.drawFrame; offsetY below is the vertical one; both
     * are set by the constructor and setPosition.
     */
    int offsetX;

   
    int offsetY;


    private int mode;
    SpriteSheet sheet;


    /**
     * Sequence index into sheet; any negative value means no animation, so draw and advance do
     * nothing and isAnimationDone reports true.
     */
    private int sequence;


    /**
     * Frame within the current sequence, from 0 to getFrameCount(sequence) - 1, reset to 0 when a
     * pass repeats.
     */
    private int frameIndex;


    /**
     * Ticks spent on the current frame; advance adds one per call and subtracts each frame's
     * duration as it moves on, so leftover ticks carry into the next frame.
     */
    private int elapsedTicks;


    /**
     * Passes still to play after the current one; a negative value is never decremented, so the
     * sequence loops without end.
     */
    private int repeatsLeft;


    /**
     * True after reset and after a finite run has ended; advance skips while it is set, and
     * setSequence uses it to allow restarting the same sequence.
     */
    private boolean dirty;
    /**
     * Factor applied to the sheet's frame durations to get ticks; the static block sets it to 1000
     * / Config.tickMs, which is 1 with tickMs 1000.
     */
    private static int msPerTick;


    /**
     * Number of Player channels, copied once from Config.soundChannels; it sizes every per-channel
     * array and the command ring storage.
     */
    private static final int maxChannels;

    /**
     * Master volume, 100 after init; each player's level is channelVolume * volume * 100 / 10000,
     * so channel 80 and master 50 give level 40.
     */
    static int volume;


    /**
     * Number of sound slots, set to 8 by init; it sizes soundData and soundDataLengths, so
     * loadSound indices must stay below it.
     */
    private static int channelCount;

 
    private static boolean initialized;

   
    /**
     * Raw bytes of each loaded sound by index, wrapped in a ByteArrayInputStream when createPlayer
     * builds a player.
     */
    private static byte[][] soundData;


    /**
     * Value read from MediaResources.entryFormat when a sound is loaded, later passed to
     * MediaResources.getContentType to choose the player's content type.
     */
    private static int[] soundDataLengths;


    /**
     * One Player per channel, null when none is allocated.
     */
    private static Player[] players;

    
    /**
     * Sound index held by each channel's player, -1 after init; createPlayer keeps the existing
     * player when it already holds the requested sound.
     */
    private static int[] currentSound;


    /**
     * Priority field of the play command that started the channel's current playback; createPlayer
     * compares new requests against it while the channel is playing.
     */
    private static int[] duration;


    /**
     * Per channel: 0 no player, 1 realized and prefetched or stopped, 2 started, 3 paused, as set
     * by releasePlayer, createPlayer and processQueue.
     */
    private static int[] playerState;


    /**
     * Channel volume from the last play command, reapplied with the new master value by setVolume.
     */
    private static int[] playerVolume;


    private static int[] loopCountPerPlayer;

    
    /**
     * Worker thread; run keeps looping while this is non-null, so shutdown clearing it ends the
     * loop after the current pass.
     */
    private static Thread thread;
    private static SoundChannel instance;


    /**
     * Flat storage for every channel's ring, maxChannels * 7 * 5 ints, addressed through
     * queueOffset.
     */
    private static int[] commandQueue;


    /**
     * Ring slot of each channel's oldest pending command; processQueue advances it with wrapIndex
     * after each command.
     */
    private static int[] queueHead;


    /**
     * Pending commands per channel, counting entries zeroed by enqueueCommand, which still occupy
     * a slot until processQueue consumes them.
     */
    private static int[] queueSize;
    /**
     * Used by init as the Runnable for the worker thread; reset leaves it with no sheet and no
     * sequence.
     */
    SoundChannel() {
    	reset();
    }
    /**
     * setSheet runs last so the fresh state is immediately cleared to sequence -1 against the
     * given sheet.
     */
    SoundChannel(SpriteSheet sheet, int offsetX, int offsetY)
    {
    	reset();
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        setSheet(sheet);
    }

    /**
     * sequence -1 with dirty true lets the next setSequence call through even when it names the
     * current index.
     */
    private void reset()
    {
        offsetX = 0;
        offsetY = 0;
        sequence = -1;
        frameIndex = 0;
        sheet = null;
        mode = 0;
        elapsedTicks = 0;
        repeatsLeft = 1;
        dirty = true;
    }
   

    final void setPosition(int x, int y)
    {
    	offsetX = x;
        offsetY = y;
    }
    
    final SpriteSheet getSheet()
    {
        return sheet;
    }

    final void setSheet(SpriteSheet spritesheet)
    {
    	sheet = spritesheet;
        // Sequence -1 stops drawing until a sequence is chosen, and repeat -1 leaves repeatsLeft
        // at -2, an endless setting.
        setSequence(-1, -1);
    }
    final void playSequence(int moduleAndSequence)
    {
        // Always selects sequence 1 with repeat -1, so it loops without end.
        setSequence(1, -1);
    }

    /**
     * Returns early when the same sequence is asked for while a run is still going, so calling it
     * every frame does not restart the animation; once a finite run has ended, dirty lets the same
     * index restart at frame 0 with elapsedTicks cleared.
     */
    final void setSequence(int sequence, int repeat)
    {
        if(!dirty && sequence == this.sequence)
            return;
        this.sequence = sequence;
        if(this.sequence >= 0)
        {
            int frameCount = this.sequence < 0 ? -1 : sheet.getFrameCount(this.sequence);
            int i = 0;
            for(; i > frameCount; i -= frameCount);
            frameIndex = i;
            elapsedTicks = 0;
        }
        // Stored one below the request: repeat 3 gives 2, so the sequence plays three times in
        // all; repeat 0 or -1 gives a negative value that never reaches zero.
        repeatsLeft = repeat - 1;
        dirty = false;
    }

    final int getSequence()
    {
        return sequence;
    }

    final int getFrameIndex()
    {
        return frameIndex;
    }

    final int getFlags()
    {
        return 0;
    }

    /**
     * Length of the current frame in ticks, the sheet's duration scaled by msPerTick; 0 when no
     * sequence is set.
     */
    private int frameDuration()
    {
        if(sequence >= 0)
            return msPerTick * sheet.getFrameDuration(sequence, frameIndex);
        else
            return 0;
    }

    /**
     * True with no sequence, false while looping without end, and otherwise true only once advance
     * has flagged the final pass finished.
     */
    final boolean isAnimationDone()
    {
        if(sequence < 0)
            return true;
        if(repeatsLeft < 0)
            return false;
        else
            return dirty;
    }

    final void draw()
    {
        if(sequence < 0)
        {
            return;
        } else
        {
            sheet.drawFrame(MediaResources.graphics, sequence, frameIndex, offsetX, offsetY, 0, 0, 0);
            return;
        }
    }

    /**
     * Adds one tick per call; with frame durations of 3 and msPerTick 1, the third call reaches 3,
     * moves to the next frame and leaves elapsedTicks at 0.
     */
    final void advance(int deltaTime)
    {
        if(dirty || sequence < 0)
            return;
        elapsedTicks++;
        // The duration is read again after each step because the new frame can have its own
        // length.
        for(int frameDuration = frameDuration(); elapsedTicks >= frameDuration; frameDuration = frameDuration())
        {
            elapsedTicks -= frameDuration;
            if(frameIndex < sheet.getFrameCount(sequence) - 1)
            {
                frameIndex++;
            } else
            {
                // End of the final pass: frameIndex stays on the last frame and dirty marks the
                // run finished for isAnimationDone and setSequence.
                if(repeatsLeft == 0)
                {
                    dirty = true;
                    return;
                }
                if(repeatsLeft > 0)
                    repeatsLeft--;
                frameIndex = 0;
            }
        }

    }

    /**
     * Folds any index into the ring range 0 to 6 in steps of 7, so 9 becomes 2 and -1 becomes 6.
     */
    private static int wrapIndex(int index)
    {
        for(; index >= 7; index -= 7);
        for(; index < 0; index += 7);
        return index;
    }

    // Each channel owns a ring of 7 commands of 5 ints: command, sound, priority, volume, loop count.
    private static int queueOffset(int channel, int slot)
    {
        return channel * 7 * 5 + slot * 5;
    }

    /**
     * Reads a field of the channel's oldest pending command, the one processQueue is handling.
     */
    private static int queueField(int channel, int field)
    {
        return commandQueue[queueOffset(channel, queueHead[channel]) + field];
    }

    /**
     * Before appending at slot head + size, scans the pending entries and zeroes older ones with
     * the same command, which makes them no-ops; for commands 1 and 3 only those whose priority
     * field is at least the new arg2 are zeroed, so a pending play with 3 is dropped by a new one
     * with 3 or 2 but kept by one with 4. Nothing is queued before init.
     */
    private static synchronized void enqueueCommand(int channel, int command, int arg1, int arg2, int arg3, int arg4)
    {
        if(!initialized)
            return;
        if(queueSize[channel] >= 7)
        {
            queueHead[channel] = wrapIndex(queueHead[channel] + 1);
            queueSize[channel]--;
        }
        int head = queueHead[channel];
        int size = queueSize[channel];
        int newTail = wrapIndex(head + size);
        for(int i = 0; i < size; i++)
        {
            int slotOffset = queueOffset(channel, wrapIndex(newTail - i - 1));
            if(commandQueue[slotOffset] == command && (command != 3 && command != 1 || commandQueue[slotOffset + 2] >= arg2))
                commandQueue[slotOffset] = 0;
        }
        int queueOffset = queueOffset(channel, newTail);
        commandQueue[queueOffset] = command;
        commandQueue[queueOffset + 1] = arg1;
        commandQueue[queueOffset + 2] = arg2;
        commandQueue[queueOffset + 3] = arg3;
        commandQueue[queueOffset + 4] = arg4;
        queueSize[channel]++;
    }

    private static void enqueueSimple(int channel, int command)
    {
        enqueueCommand(channel, command, -1, -1, -1, -1);
    }

    /**
     * Does nothing when sound is disabled, leaving initialized false so every later sound call
     * returns early.
     */
    static void init(int maxSoundSize)
    {
        if(!Config.soundEnabled)
            return;
        players = new Player[maxChannels];
        currentSound = new int[maxChannels];
        duration = new int[maxChannels];
        playerState = new int[maxChannels];
        playerVolume = new int[maxChannels];
        loopCountPerPlayer = new int[maxChannels];
        commandQueue = new int[maxChannels * 7 * 5];
        queueHead = new int[maxChannels];
        queueSize = new int[maxChannels];
        for(int i = 0; i < maxChannels; i++)
        {
            currentSound[i] = -1;
            queueHead[i] = 0;
            queueSize[i] = 0;
        }

        channelCount = 8;
        soundData = new byte[channelCount][];
        soundDataLengths = new int[channelCount];
        volume = 100;
        // Set only after every array exists, because enqueueCommand, loadSound and processQueue
        // test it before touching them.
        initialized = true;
        // Without the worker thread, queued commands run only when ensureRunning is called.
        if(Config.useSoundThread)
        {
            instance = new SoundChannel();
            thread = new Thread(instance);
            thread.start();
        }
    }

    /**
     * Queues stops on all channels, releases every player directly, then drops all arrays and
     * clears thread, which ends the run loop; init must run again before sounds can be used.
     */
    static synchronized void shutdown() throws MediaException
    {
        if(!Config.soundEnabled)
            return;
        stopAllPlayers();
        for(int channel = 0; channel < maxChannels; channel++)
            releasePlayer(channel);

        players = null;
        // Cleared only after the players are released, because releasePlayer returns early once
        // initialized is false.
        initialized = false;
        for(int j = 0; j < channelCount; j++)
            soundData[j] = null;

        soundData = null;
        soundDataLengths = null;
        currentSound = null;
        duration = null;
        playerState = null;
        playerVolume = null;
        loopCountPerPlayer = null;
        thread = null;
        commandQueue = null;
        queueHead = null;
        queueSize = null;
        MediaResources.collectGarbage();
    }

    /**
     * Reads entry index of the resource file into soundData slot index, keeping the entry's format
     * value for getContentType.
     */
    static void loadSound(String resourceFile, int index)
    {
        if(!Config.soundEnabled)
            return;
        if(!initialized)
            return;
        if(index < 0)
            return;
        MediaResources.openResource(resourceFile);
        byte data[] = MediaResources.readEntry(index);
        int length = MediaResources.entryFormat;
        // The checks repeat after the read, so nothing is stored if sound was disabled or shut
        // down while the entry was being read.
        if(!Config.soundEnabled)
            return;
        if(!initialized)
        {
            return;
        } else
        {
            soundData[index] = data;
            soundDataLengths[index] = length;
            return;
        }
    }

    /**
     * Queues command 2, which processQueue turns into releasePlayer, freeing the channel's player
     * entirely.
     */
    static final void release(int channel)
    {
        if(!Config.soundEnabled)
            return;
        enqueueCommand(channel, 2, -1, -1, -1, -1);
    }

    /**
     * Arguments fill the queue fields out of name order: offset becomes the sound index, ticks the
     * priority, frequency the volume and size the loop count, where 0 means loop forever. A
     * negative sound index or a volume of 0 is not queued.
     */
    static void playLooped(int channel, int offset, int size, int frequency, int ticks)
    {
        if(!Config.soundEnabled)
            return;
        if(offset < 0 || frequency == 0)
            return;
        else
            enqueueCommand(channel, 3, offset, ticks, frequency, size);
        return;
    }

    /**
     * Queues a stop; the player stays allocated at state 1, so a later play of the same sound
     * reuses it.
     */
    static final void stop2(int channel)
    {
        if(!Config.soundEnabled)
            return;
        enqueueSimple(channel, 4);
    }

    /**
     * Takes effect only on a started channel (state 2), which it moves to state 3.
     */
    static final void pause(int channel)
    {
        if(!Config.soundEnabled)
            return;
        enqueueSimple(channel, 5);
    }

    /**
     * Takes effect only on a paused channel (state 3), restarting it at state 2.
     */
    static final void resume(int channel)
    {
        if(!Config.soundEnabled)
            return;
        enqueueSimple(channel, 6);
    }

    /**
     * Builds the player for the pending command's sound. While the channel is playing, a request
     * with a larger priority field than the playing one is left alone, and a request for the sound
     * already held keeps the existing player; otherwise the old player is released and a new one
     * is created from the stored bytes, realized and prefetched, ending at state 1.
     */
    private static void createPlayer(int channel) throws IOException, MediaException
    {
        if(!Config.soundEnabled)
            return;
        int soundIndex = queueField(channel, 1);
        int frequency = queueField(channel, 2);
        // Playing with priority 2, a request with 5 returns here and the play step then skips it,
        // while one with 1 continues.
        if(playerState[channel] == 2 && duration[channel] < frequency)
            return;
        // Same sound already loaded: no rebuild, and a play step goes on only if this player is at
        // state 1.
        if(currentSound[channel] == soundIndex && playerState[channel] != 0)
            return;
        releasePlayer(channel);
        players[channel] = Manager.createPlayer(new ByteArrayInputStream(soundData[soundIndex]), MediaResources.getContentType(soundDataLengths[soundIndex]));
        if(players[channel] == null)
        {
            return;
        } else
        {
            players[channel].realize();
            players[channel].prefetch();
            playerState[channel] = 1;
            currentSound[channel] = soundIndex;
            return;
        }
    }

    /**
     * Stores the new master volume even when no player exists, then sets each live player to
     * channelVolume * master / 100; an exception from any player or its control ends the loop,
     * leaving later channels at their old level.
     */
    static void setVolume(int volume)
    {
        if(!Config.soundEnabled)
            return;
        if(!initialized)
            return;
        SoundChannel.volume = volume;
        try
        {
            for(int channel = 0; channel < maxChannels; channel++)
            {
                if(players[channel] == null)
                    continue;
                if(players[channel] == null)
                {
                    continue;
                } else
                {
                    ((VolumeControl)((Controllable)players[channel]).getControl("VolumeControl")).setLevel((playerVolume[channel] * SoundChannel.volume * 100) / 10000);
                    continue;
                }
            }

            return;
        }
        catch(Exception exception)
        {
            return;
        }
    }

    /**
     * With the worker thread this only checks that the thread is running; without it the caller
     * drains every queue synchronously here.
     */
    static void ensureRunning()
    {
        if(Config.useSoundThread)
        {
            if(thread == null)
            {
                return;
            } else
            {
                if(!thread.isAlive())
                {
                    thread = new Thread(instance);
                    thread.start();
                }
                return;
            }
        } else
        {
            processQueue();
            return;
        }
    }

    /**
     * For each channel, first refreshes a stale playing state, then runs every pending command in
     * order; a channel with no pending commands is not polled.
     */
    private static synchronized void processQueue()
    {
        if(!Config.soundEnabled)
            return;
        if(!initialized)
            return;
        for(int n = 0; n < maxChannels; n++)
        {
            // A player that is no longer STARTED, for example after its sound ended, drops back to
            // state 1, since createPlayer refuses requests with a larger priority field only while
            // the state is 2.
            if(queueSize[n] > 0 && playerState[n] == 2)
            {
                boolean isRealized = false;
                try
                {
                    isRealized = isReady(n);
                }
                catch(Exception exception)
                {
                    isRealized = false;
                }
                if(!isRealized)
                    playerState[n] = 1;
            }
            do
            {
                if(queueSize[n] <= 0)
                    break;
                try
                {
                    switch(queueField(n, 0))
                    {
                    case 1:
                        createPlayer(n);
                        continue;

                    case 2:
                        releasePlayer(n);
                        continue;

                    case 3:
                        int playChannel = n;
                        if(!Config.soundEnabled)
                        {
                            continue;
                        } else
                        {
                            createPlayer(playChannel);
                            // Playback proceeds only with a prefetched or stopped player; state 2
                            // here means createPlayer kept the current playback.
                            if(playerState[playChannel] != 1 || players[playChannel] == null)
                            {
                                continue;
                            } else
                            {
                                int newSoundIndex = queueField(playChannel, 1);
                                int newDuration = queueField(playChannel, 2);
                                int newLoopCount = queueField(playChannel, 4);
                                int newVolume = queueField(playChannel, 3);
                                // Loop count 0 becomes -1, which MMAPI's setLoopCount treats as
                                // looping indefinitely; other values are passed as the number of
                                // plays.
                                if(newLoopCount == 0)
                                    players[playChannel].setLoopCount(-1);
                                else
                                    players[playChannel].setLoopCount(newLoopCount);
                                ((VolumeControl)((Controllable)players[playChannel]).getControl("VolumeControl")).setLevel((newVolume * SoundChannel.volume * 100) / 10000);
                                // With Config.resetMediaTime a reused player starts from the
                                // beginning rather than where it was stopped.
                                if(Config.resetMediaTime)
                                    players[playChannel].setMediaTime(0L);
                                players[playChannel].start();
                                // The channel's state and bookkeeping change only after start
                                // returns; if an earlier call throws, the command is dropped and
                                // the channel stays at state 1.
                                playerState[playChannel] = 2;
                                playerVolume[playChannel] = newVolume;
                                loopCountPerPlayer[playChannel] = newLoopCount;
                                duration[playChannel] = newDuration;
                                currentSound[playChannel] = newSoundIndex;
                                continue;
                            }
                        }

                    // Stop keeps the player allocated for reuse; only command 2 frees it.
                    case 4:
                        int stopChannel = n;
                        if(players[stopChannel] == null)
                        {
                            continue;
                        } else
                        {
                            players[stopChannel].stop();
                            playerState[stopChannel] = 1;
                            continue;
                        }

                    // Pause uses state 3 rather than 1, so resume acts only on paused channels and
                    // not on ones stopped by command 4.
                    case 5:
                        int pauseChannel = n;
                        if(playerState[pauseChannel] != 2 || players[pauseChannel] == null)
                        {
                            continue;
                        } else
                        {
                            players[pauseChannel].stop();
                            playerState[pauseChannel] = 3;
                            continue;
                        }

                    case 6:
                        int resumeChannel = n;
                        if(playerState[resumeChannel] != 3 || players[resumeChannel] == null)
                        {
                            continue;
                        } else
                        {
                            players[resumeChannel].start();
                            playerState[resumeChannel] = 2;
                            continue;
                        }

                    default:
                        continue;
                    }
                }
                catch(Exception exception)
                {
                    continue;
                }
                finally
                {
                    // Runs on every continue and on every exception, so each command leaves the
                    // queue exactly once and a failing one is not retried.
                    queueHead[n] = wrapIndex(queueHead[n] + 1);
                    queueSize[n]--;
                }
            } while(true);
        }

    }

    /**
     * Drains the queues every 1000 / Config.frameRate ms, 55 ms at 18, until shutdown clears
     * thread; interruptions of the sleep are ignored.
     */
    public final void run()
    {
        do
        {
            if(thread == null)
                break;
            processQueue();
            try
            {
                Thread.sleep(1000 / Config.frameRate);
            }
            catch(Exception exception)
            {
            }
        } while(true);
    }

    /**
     * True only when the channel's player exists and is in the STARTED state; processQueue uses it
     * to notice playback that has stopped on its own.
     */
    protected static boolean isReady(int channel)
    {
        if(!Config.soundEnabled)
            return false;
        if(!initialized)
            return false;
        if(players[channel] == null)
            return false;
        // 400 is Player.STARTED
        if(players[channel].getState() != 400)
            return false;
        else
            return true;
    }

    /**
     * Stops, deallocates and closes the player, then nulls it so the next createPlayer builds a
     * fresh one; state 0 is set even when there was no player.
     */
    private static void releasePlayer(int channel) throws MediaException
    {
        if(!Config.soundEnabled)
            return;
        if(!initialized)
        {
            return;
        } else
        {
            if(players[channel] != null)
            {
                players[channel].stop();
                players[channel].deallocate();
                players[channel].close();
                players[channel] = null;
                MediaResources.collectGarbage();
            }
            playerState[channel] = 0;
            return;
        }
    }

    /**
     * Queues a stop on every channel; without the worker thread it also drains the queues at once,
     * so the stops take effect before returning.
     */
    static void stopAllPlayers()
    {
        for(int channel = 0; channel < maxChannels; channel++)
            stop2(channel);

        if(!Config.useSoundThread)
            ensureRunning();
    }

	static {
	    // Both values are read once when the class loads, so later changes to Config.tickMs or
	    // Config.soundChannels have no effect here.
	    msPerTick = 1000 / Config.tickMs;


	    maxChannels = Config.soundChannels;


	}
	
}
