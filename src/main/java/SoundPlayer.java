/*
 * Combines a frame stepper and a multi-channel MMAPI sound player. Each instance walks one
 * sequence of a SoundScript: setCurrentSound picks it, and advance moves frames one tick per call,
 * using getCellAttr as the frame count and getPixel times tickMillis as each frame's length. draw
 * then renders the current cell. The static side keeps a seven-slot command ring per channel,
 * filled by the queue methods and unload. processQueue drains it on a background thread, or inline
 * when threadedAudio is off, against Players built from bytes that loadSound stored. initialize
 * must run first.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundPlayer implements Runnable {
  /**
   * Multiplier from a frame's stored duration to ticks, fixed when the class initializes; it is 1
   * with the default tickPeriodMs of 1000.
   */
  private static int tickMillis;
  int originX;
  int originY;
  /**
   * -1 means no sequence: draw and advance do nothing and isFinished is true.
   */
  private int currentSound;
  private int frameIndex;
  SoundScript track;
  private int pendingStep;
  private int tickAccumulator;
  /**
   * Passes left after the current one: 0 stops on the last frame, a positive value counts down,
   * and a negative value loops forever. setCurrentSound stores repeats - 1, so repeats 1 plays
   * once and the -1 from restart and setTrack loops endlessly.
   */
  private int repeatsLeft;
  /**
   * True after a reset or once a finite run ends. It makes the next setCurrentSound reapply even
   * an unchanged sound, and it makes advance a no-op.
   */
  private boolean needsUpdate;
  private static final int maxChannels = GameConfig.maxSoundChannels;
  static int masterVolume;
  private static int channelCount;
  private static boolean initialized;
  private static byte[][] soundData;
  private static int[] soundSizes;
  private static Player[] players;
  private static int[] channelSound;
  private static int[] channelPriority;
  /**
   * Per channel: 0 means no player, 1 a player prefetched but stopped, 2 playing, 3 paused.
   */
  private static int[] channelState;
  private static int[] channelVolume;
  private static int[] channelLoops;
  private static Thread playerThread;
  private static SoundPlayer soundRunnable;
  // Per channel: a ring of 7 commands, each 5 ints (command, sound, priority, volume, loops)
  private static int[] commandQueue;
  private static int[] queueHead;
  private static int[] queueCount;

  static {
    tickMillis = 1000 / GameConfig.tickPeriodMs;
  }

  SoundPlayer() {
    resetState();
  }

  SoundPlayer(SoundScript track, int x, int y) {
    resetState();
    originX = x;
    originY = y;
    setTrack(track);
  }

  final void resetState() {
    originX = 0;
    originY = 0;
    currentSound = -1;
    frameIndex = 0;
    track = null;
    pendingStep = 0;
    tickAccumulator = 0;
    repeatsLeft = 1;
    needsUpdate = true;
  }

  final void setPosition(int x, int y) {
    originX = x;
    originY = y;
  }

  final SoundScript getTrack() {
    return track;
  }

  final void setTrack(SoundScript track) {
    this.track = track;
    setCurrentSound(-1, -1);
  }

  final void restart(int sound) {
    setCurrentSound(sound, -1);
  }

  final void setCurrentSound(int sound, int repeats)  {
    int frame = 0;
    // Asking again for the sound already running changes nothing, so a caller can call this every
    // tick without rewinding it.
    if (needsUpdate || sound != currentSound) {
      currentSound = sound;
      if (currentSound >= 0) {
        // frame starts at 0, so for any non-negative frame count the loop body never runs and the
        // sequence starts on frame 0.
        for (int i = track.getCellAttr(currentSound); frame > i; frame -= i) {
          continue;
        }

        frameIndex = frame;
        tickAccumulator = 0;
      }

      repeatsLeft = repeats - 1;
      needsUpdate = false;
    }
  }

  final int getCurrentSound() {
    return currentSound;
  }

  final int getFrameIndex() {
    return frameIndex;
  }

  final int getOffset() {
    int offset = 0;
    return offset;
  }

  private int getStepDurationMs() {
    if (currentSound >= 0) {
      return track.getPixel(currentSound, frameIndex) * tickMillis;
    }
    return 0;
  }

  /**
   * Never finished while looping forever; a finite run counts as finished once advance has set
   * needsUpdate on its last frame.
   */
  final boolean isFinished() {
    if (currentSound < 0) return true;
    if (repeatsLeft < 0) return false;
    return needsUpdate;
  }

  final void draw() {
    if (currentSound < 0) return;
    track.drawCell(ResourceLoader.graphics, currentSound, frameIndex, originX, originY, 0, 0, 0);
  }

  /**
   * delta is not read; each call is one tick. With frame lengths 2 and 3 and tickMillis 1, the
   * second call moves to frame 1 and the fifth wraps or ends the pass. Frames of length 0 are
   * crossed in the same call.
   */
  final void advance(int delta)  {
    if (needsUpdate || currentSound < 0) return;
    tickAccumulator++;
    int step = getStepDurationMs();
    while (tickAccumulator >= step) {
      tickAccumulator -= step;
      if (frameIndex < track.getCellAttr(currentSound) - 1) {
        frameIndex++;
      } else {
        // The final pass leaves frameIndex on the last frame, so draw keeps showing it until a new
        // sequence is chosen.
        if (repeatsLeft == 0) {
          needsUpdate = true;
          return;
        }
        if (repeatsLeft > 0) repeatsLeft--;
        frameIndex = 0;
      }
      step = getStepDurationMs();
    }
  }

  // Wraps a slot index into the 7-entry command ring
  private static int wrapIndex(int value) {
    // Any int maps into 0 to 6 by steps of 7: 9 becomes 2 and -1 becomes 6.
    for (; value >= 7; value -= 7) {
      continue;
    }
    for (; value < 0; value += 7) {
      continue;
    }
    return value;
  }

  /**
   * Each channel takes 35 ints and each slot 5, so channel 1, slot 2 starts at 35 + 10 = 45.
   * offset must already be in 0 to 6.
   */
  private static int queueIndex(int channel, int offset) {
    return channel * 7 * 5 + offset * 5;
  }

  private static int getQueueValue(int channel, int field) {
    return commandQueue[queueIndex(channel, queueHead[channel]) + field];
  }

  /**
   * The class lock is shared with the pop in processQueue, so an insert and a pop never
   * interleave.
   */
  private static synchronized void enqueue(int channel, int command, int sound, int priority, int volume, int loops) {
    if (!initialized) return;

    int head = queueHead[channel];
    int count = queueCount[channel];
    if (count >= 7) return;
    int tail;
    // Clear pending commands of the same kind; play/load commands only when not outranked
    for (tail = wrapIndex(head + count), head = 0; head < count; head++) {
      // tail was taken from the real head before head was reused as a counter, so this walks from
      // the newest pending slot back to the oldest.
      int i = queueIndex(channel, wrapIndex(tail - head - 1));
      // Commands 2, 4, 5 and 6 wipe every pending command of the same kind. A pending 1 or 3 is
      // wiped only if its priority value is at least the new one's, so a lower value outranks.
      // Wiped slots become 0, which processQueue skips but still pops.
      if (commandQueue[i] == command && (command != 3 && command != 1 || commandQueue[i + 2] >= priority)) {
        commandQueue[i] = 0;
      }
    }
    // With head 5 and count 3, tail is wrapIndex(8) = 1, so the new command lands after slots 5, 6
    // and 0.
    int index = queueIndex(channel, tail);
    commandQueue[index] = command;
    commandQueue[index + 1] = sound;
    commandQueue[index + 2] = priority;
    commandQueue[index + 3] = volume;
    commandQueue[index + 4] = loops;
    // The new command goes at the tail. A full ring of 7 slots drops the new command above.
    queueCount[channel]++;
  }

  private static void enqueueCommand(int channel, int command) {
    enqueue(channel, command, -1, -1, -1, -1);
  }

  static void initialize(int loudness) {
    if (!GameConfig.soundEnabled) return;

    players = new Player[maxChannels];
    channelSound = new int[maxChannels];
    channelPriority = new int[maxChannels];
    channelState = new int[maxChannels];
    channelVolume = new int[maxChannels];
    channelLoops = new int[maxChannels];
    int queueLen = maxChannels * 7 * 5;
    commandQueue = new int[queueLen];
    queueHead = new int[maxChannels];
    queueCount = new int[maxChannels];

    for (int i = 0; i < maxChannels; i++) {
      channelSound[i] = -1;
      queueHead[i] = 0;
      queueCount[i] = 0;
    }

    // loadSound's index and a play command's sound number both select one of these 33 slots.
    channelCount = 33;
    soundData = new byte[channelCount][];
    soundSizes = new int[channelCount];
    masterVolume = 100;
    initialized = true;
    if (GameConfig.threadedAudio) {
      soundRunnable = new SoundPlayer();
      playerThread = new Thread(soundRunnable);
      playerThread.start();
    }
  }

  /**
   * Queues stops, then stops and closes every player directly. It clears initialized so later
   * enqueue calls return early, and nulls playerThread so the background loop exits after its
   * current pass.
   */
  static void release() throws Exception {
    if (!GameConfig.soundEnabled) return;
    stopAll();
    for (int i = 0; i < maxChannels; i++) stopChannel(i);

    players = null;
    initialized = false;
    for (int i = 0; i < channelCount; i++) soundData[i] = null;

    soundData = null;
    soundSizes = null;
    channelSound = null;
    channelPriority = null;
    channelState = null;
    channelVolume = null;
    channelLoops = null;
    playerThread = null;
    commandQueue = null;
    queueHead = null;
    queueCount = null;
    ResourceLoader.flushResources();
  }

  static void loadSound(String path, int channel)  {
    if (!GameConfig.soundEnabled || !initialized || channel < 0) return;
    ResourceLoader.openResource(path);
    byte[] sound = ResourceLoader.readBytes(channel);
    int size = ResourceLoader.lastSize;
    if (!GameConfig.soundEnabled || !initialized) return;

    soundData[channel] = sound;
    soundSizes[channel] = size;
  }

  static void queueSound(int channel, int sound, int loops, int volume, int priority) {
    if (!GameConfig.soundEnabled) return;
    // A negative sound or zero volume is dropped before queueing; command 3 means play.
    if (sound < 0 || volume == 0) return;

    enqueue(channel, 3, sound, priority, volume, loops);
  }

  static final void queueStop(int channel) {
    if (!GameConfig.soundEnabled) return;

    enqueueCommand(channel, 4);
  }

  static final void queuePause(int channel) {
    if (!GameConfig.soundEnabled) return;

    enqueueCommand(channel, 5);
  }

  static final void queueResume(int channel) {
    if (!GameConfig.soundEnabled) return;

    enqueueCommand(channel, 6);
  }

  private static void startChannel(int channel) throws Exception {
    if (!GameConfig.soundEnabled) return;

    int sound = getQueueValue(channel, 1);
    int priority = getQueueValue(channel, 2);

    // A playing channel ignores a request whose priority value is higher than its own; equal or
    // lower values take over.
    if (channelState[channel] == 2 && channelPriority[channel] < priority) return;
    // A player for the same sound already exists, so it is reused; processQueue restarts it only
    // if it is stopped (state 1).
    if (channelSound[channel] == sound && channelState[channel] != 0) return;

    stopChannel(channel);
    players[channel] = Manager.createPlayer(new ByteArrayInputStream(soundData[sound]), ResourceLoader.getMimeType(soundSizes[sound]));
    if (players[channel] == null) return;

    players[channel].realize();
    players[channel].prefetch();
    channelState[channel] = 1;
    channelSound[channel] = sound;
  }

  static void setMasterVolume(int volume)  {
    if (!GameConfig.soundEnabled) return;

    if (!initialized) return;

    // Each level is channelVolume * masterVolume / 100, so a channel queued at 80 under master 50
    // plays at 40. An exception ends the pass and leaves later channels unchanged.
    masterVolume = volume;
    try {
      for (int i = 0; i < maxChannels; i++) {
        if (players[i] != null) {
          ((VolumeControl)((Controllable)players[i]).getControl("VolumeControl")).setLevel(channelVolume[i] * masterVolume * 100 / 10000);
        }
      }
    } catch (Exception ex) {
    }
  }

  static void resumeThread() {
      // Threaded mode restarts the audio thread only if it has stopped while playerThread is still
      // set; otherwise the queues are drained right here.
      if (GameConfig.threadedAudio) {
        if (playerThread != null && !playerThread.isAlive()) {
          playerThread = new Thread(soundRunnable);
          playerThread.start();
        }
      } else {
        processQueue();
      }
  }

  private static void processQueue()  {
    if (!GameConfig.soundEnabled) return;

    if (!initialized) return;

    for (int channel = 0; channel < maxChannels; channel++) {
      boolean isPlaying = false;
      // When commands are waiting, a channel marked playing whose player has left Player.STARTED
      // (400) is reset to 1. This lets a finished sound be started again.
      if (queueCount[channel] > 0 && channelState[channel] == 2) {
        try {
          isPlaying = isChannelReady(channel);
        } catch (Exception ex) {}
        if (!isPlaying) {
          channelState[channel] = 1;
        }
      }
      // Each command is run, then popped under the class lock. Exceptions are swallowed and the
      // command is popped anyway, so a failing command cannot stall the ring.
      while (queueCount[channel] > 0) {
        try {
          switch (getQueueValue(channel, 0)) {
            case 1:
              startChannel(channel);
              break;
            case 2:
              stopChannel(channel);
              break;
            case 3:
              if (GameConfig.soundEnabled) {
                startChannel(channel);

                if (channelState[channel] == 1 && players[channel] != null) {
                  int sound = getQueueValue(channel, 1);
                  int priority = getQueueValue(channel, 2);
                  int loops = getQueueValue(channel, 4);
                  int volume = getQueueValue(channel, 3);

                  // A loop count of 0 means play forever
                  if (loops == 0) {
                    players[channel].setLoopCount(-1);
                  } else {
                    players[channel].setLoopCount(loops);
                  }

                  ((VolumeControl)((Controllable)players[channel]).getControl("VolumeControl")).setLevel(volume * masterVolume * 100 / 10000);
                  if (GameConfig.rewindOnStart) players[channel].setMediaTime(0L);

                  players[channel].start();
                  channelState[channel] = 2;
                  channelVolume[channel] = volume;
                  channelLoops[channel] = loops;
                  channelPriority[channel] = priority;
                  channelSound[channel] = sound;
                }
              }
              break;
            case 4:
              // Stop keeps the player, so a later play of the same sound reuses it without
              // prefetching again.
              if (players[channel] != null) {
                players[channel].stop();
                channelState[channel] = 1;
              }
              break;
            case 5:
              if (channelState[channel] == 2 && players[channel] != null) {
                players[channel].stop();
                channelState[channel] = 3;
              }
              break;
            case 6:
              if (channelState[channel] == 3 && players[channel] != null) {
                players[channel].start();
                channelState[channel] = 2;
              }
              break;
          }
        } catch (Exception ex) {}
        synchronized (SoundPlayer.class) {
          queueHead[channel] = wrapIndex(queueHead[channel] + 1);
          queueCount[channel]--;
        }
      }
    }
  }

  public final void run() {
    while (playerThread != null) {
      processQueue();
      try {
        Thread.sleep(1000 / GameConfig.frameRateFps);
      } catch (Exception exception) {}
    }
  }

  protected static boolean isChannelReady(int channel) {
    if (!GameConfig.soundEnabled) return false;
    if (!initialized) return false;
    if (players[channel] == null) return false;
    if (players[channel].getState() != 400) return false;
    return true;
  }

  /**
   * Immediate, not queued: frees the player and sets state 0, so the next start builds a new one.
   */
  private static void stopChannel(int channel) throws Exception {
    if (!GameConfig.soundEnabled) return;
    if (!initialized) return;

    if (players[channel] != null) {
      players[channel].stop();
      players[channel].deallocate();
      players[channel].close();
      players[channel] = null;
      ResourceLoader.flushResources();
    }
    channelState[channel] = 0;
  }

  static void stopAll() {
    int i;
    // Queued, not immediate: each channel gets a stop (command 4), which keeps its player.
    for (i = 0; i < maxChannels; i++) {
      queueStop(i);
    }

    if (!GameConfig.threadedAudio) resumeThread();
  }

  static void pauseAll() {
    // A pause takes effect only on a playing channel (state 2), which it leaves in state 3.
    for (int i = 0; i < maxChannels; i++) {
      queuePause(i);
    }

    if (!GameConfig.threadedAudio) resumeThread();
  }

  static final void unload(int channel) {
    if (!GameConfig.soundEnabled) return;

    // Command 2 stops, deallocates and closes the channel's player, so its prefetched sound is
    // freed; the bytes stored by loadSound stay, and the next play builds a new player.
    enqueueCommand(channel, 2);
  }
}
