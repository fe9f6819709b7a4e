/**
 * Holds program-wide settings as public static fields that any class can read or reassign at run
 * time. SoundPlayer reads soundEnabled, maxSoundChannels, threadedAudio, rewindOnStart,
 * frameRateFps and tickPeriodMs, which shape its channel setup, threading and timing.
 * maxSoundChannels and tickPeriodMs are read when SoundPlayer's class is initialized. Changing
 * them afterwards therefore has no effect on its channel arrays or its tick multiplier.
 */
final class GameConfig {
  public static int screenWidth = 176;
  public static int screenHeight = 206;
  public static boolean setting01 = true;
  public static int setting02 = 0;
  public static boolean setting03 = true;
  public static boolean setting04 = false;
  public static boolean setting05 = false;
  public static boolean setting06 = false;
  public static boolean setting07 = false;
  /**
   * SoundPlayer.run sleeps 1000 / frameRateFps ms between queue passes, which is 40 ms at 25.
   * Integer division gives no pause at all for values above 1000.
   */
  public static int frameRateFps = 25;
  public static boolean setting08 = true;
  public static boolean setting09 = false;
  public static boolean setting10 = true;
  public static boolean setting11 = true;
  public static int maxDelay = 2500;
  public static boolean setting12 = false;
  public static boolean setting13 = true;
  public static int setting14 = -6;
  public static int setting15 = -7;
  public static int setting16 = -5;
  public static int setting17 = -1;
  public static int setting18 = -2;
  public static int setting19 = -3;
  public static int setting20 = -4;
  public static boolean setting21 = true;
  public static boolean setting22 = false;
  public static boolean setting23 = false;
  public static int setting24 = 8;
  public static int setting25 = 8;
  public static boolean setting26 = true;
  public static boolean setting27 = true;
  public static boolean setting28 = true;
  /**
   * When false, SoundPlayer's static channel methods return before touching any state, so
   * initialize never allocates its arrays and nothing is queued or played.
   */
  public static boolean soundEnabled = true;
  /**
   * Fixes the number of audio channels. SoundPlayer sizes its player, state and command-queue
   * arrays from it, and a channel index passed to its queue methods must be below it.
   */
  public static int maxSoundChannels = 2;
  /**
   * When true, SoundPlayer.initialize starts a thread that drains the command queues every frame
   * period. When false, stopAll, pauseAll and resumeThread drain them on the caller's thread.
   */
  public static boolean threadedAudio = true;
  public static boolean setting29 = false;
  public static boolean setting30 = false;
  public static boolean setting31 = false;
  /**
   * When true, every play command rewinds its player to media time 0 before starting, so a reused
   * player restarts from the beginning.
   */
  public static boolean rewindOnStart = true;
  public static boolean setting32 = false;
  public static boolean setting33 = false;
  public static boolean setting34 = true;
  public static int setting35 = 256;
  public static boolean setting36 = false;
  public static boolean setting37 = false;
  public static boolean setting38 = false;
  public static boolean setting39 = false;
  public static int setting40 = 4;
  /**
   * SoundPlayer computes 1000 / tickPeriodMs once, as the multiplier for frame durations. That is
   * 1 at 1000 and 0 for any larger value, because integer division truncates. A value of 0 here
   * throws during that class's initialization.
   */
  public static int tickPeriodMs = 1000;
  public static int setting41 = 32;
  public static int setting42 = 3;
  public static int setting43 = 17700;
  public static int setting44 = 256;
  public static boolean setting45 = false;
  public static boolean setting46 = false;
  public static boolean setting47 = false;
  public static boolean setting48 = true;
  public static boolean setting49 = true;
  public static boolean setting50 = false;
  public static boolean setting51 = false;
  public static boolean setting52 = true;
  public static boolean setting53 = true;
  public static boolean setting54 = false;
  public static boolean setting55 = false;
  public static boolean setting56 = false;
  public static int setting57 = 1;
  public static boolean setting58 = false;
  public static boolean setting59 = true;
  public static boolean setting60 = false;
  public static boolean setting61 = false;
  public static boolean setting62 = true;
  public static boolean setting63 = false;
  public static boolean setting64 = true;
  public static boolean setting65 = false;
  public static boolean setting66 = false;
  public static boolean setting67 = false;
  public static int setting68 = 16;
  public static boolean setting69 = false;
  public static boolean setting70 = false;
  public static boolean setting71 = true;
  public static boolean setting72 = false;
  public static boolean setting73 = false;
  public static boolean setting74 = false;
  public static boolean setting75 = true;
  public static boolean setting76 = false;
  public static boolean setting77 = true;
  public static boolean setting78 = true;
  public static boolean setting79 = true;
  public static boolean setting80 = true;
  public static boolean setting81 = true;
  public static boolean setting82 = true;
  public static boolean setting83 = false;
  public static boolean setting84 = false;
  public static boolean setting85 = true;
  public static boolean setting86 = false;
  public static boolean setting87 = false;
  public static boolean setting88 = false;
  public static boolean setting89 = true;
  public static boolean setting90 = false;
  public static boolean setting91 = false;
  public static boolean setting92 = false;
  public static boolean setting93 = false;
  public static boolean setting94 = true;
  public static boolean setting95 = false;
  public static boolean setting96 = false;
  public static boolean setting97 = true;
  public static boolean setting98 = true;
  public static boolean setting99 = false;
  public static boolean setting100 = false;
  public static boolean setting101 = true;
  public static boolean setting102 = false;
  public static boolean setting103 = false;
  public static boolean setting104 = true;
  public static boolean setting105 = false;
  public static boolean setting106 = true;
  public static boolean setting107 = false;
  public static boolean setting108 = false;
  public static boolean setting109 = false;
  public static boolean setting110 = false;
  public static boolean setting111 = false;
  public static boolean setting112 = false;
  public static boolean setting113 = false;
  public static int hudOffsetY = 250;
}
