/**
 * Holds program-wide settings as public static fields with fixed initial values, read directly by
 * other classes and changeable at run time since none is final. SoundChannel checks soundEnabled
 * on nearly every call, uses useSoundThread to choose between its worker thread and synchronous
 * draining, checks resetMediaTime before each start and sleeps 1000 / frameRate ms between polls,
 * 55 ms at 18. soundChannels and tickMs are copied once into SoundChannel's static fields when
 * that class loads, so changing them afterwards has no effect there. The key fields hold negative
 * key codes.
 */
final class Config {

    public static int screenWidth = 240;

    public static int screenHeight = 320;

    public static boolean featureA = true;

    public static int featureC = 0;

    public static boolean featureB = true;

    public static boolean featureC2 = false;

    public static boolean featureD = false;

    public static boolean featureE = false;

    public static boolean featureF = false;

    public static int frameRate = 18;

    public static boolean featureG = true;

    public static boolean featureH = false;

    public static boolean featureI = true;

    public static boolean featureJ = true;

    public static int timeoutMs = 3000;

    public static boolean featureK = false;

    public static boolean featureL = true;

    public static int keyLeft = -6;

    public static int keyRight = -7;

    public static int keyFire = -5;

    public static int keyUp = -1;

    public static int keyDown = -2;

    public static int keyOk = -3;

    public static int keyBack = -4;

    public static boolean featureM = true;

    public static boolean featureN = false;

    public static int gridColumns = 8;

    public static int gridRows = 8;

    public static boolean featureO = true;

    public static boolean featureP = true;

    public static boolean featureQ = false;

    public static boolean soundEnabled = true;

    public static int soundChannels = 2;

    public static boolean useSoundThread = true;

    public static boolean featureT = false;

    public static boolean featureU = false;

    public static boolean featureV = false;

    public static boolean resetMediaTime = true;

    public static boolean featureX = false;

    public static boolean featureY = false;

    public static boolean featureZ = true;

    public static int bufferSize = 256;

    public static boolean featureAa = false;

    public static boolean featureAb = false;

    public static boolean featureAc = false;

    public static boolean featureAd = false;

    public static int tileSize = 4;

    public static int tickMs = 1000;

    public static int spriteSize = 32;

    public static int animationSteps = 3;

    public static int sampleRate = 16000;

    public static int chunkSize = 256;

    public static boolean featureAe = false;

    public static boolean featureAf = false;

    public static boolean featureAg = false;

    public static boolean featureAh = true;

    public static boolean featureAi = true;

    public static boolean featureAj = false;

    public static boolean featureAk = false;

    public static boolean featureAl = true;

    public static boolean featureAm = true;

    public static boolean featureAn = false;

    public static boolean featureAo = false;

    public static boolean featureAp = false;

    public static int startLevel = 1;

    public static boolean featureAq = false;

    public static boolean featureAr = true;

    public static boolean featureAs = false;

    public static boolean featureAt = false;

    public static boolean featureAu = true;

    public static boolean featureAv = false;

    public static boolean featureAw = true;

    public static boolean featureAx = false;

    public static boolean featureAy = false;

    public static boolean featureAz = false;

    public static int paletteSize = 16;

    public static boolean featureBa = false;

    public static boolean featureBb = false;

    public static boolean featureBc = true;

    public static boolean featureBd = false;

    public static boolean featureBe = false;

    public static boolean featureBf = false;

    public static boolean featureBg = true;

    public static boolean featureBh = false;

    public static boolean featureBi = true;

    public static boolean featureBj = true;

    public static boolean featureBk = true;

    public static boolean featureBl = true;

    public static boolean featureBm = true;

    public static boolean featureBn = true;

    public static boolean featureBo = false;

    public static boolean featureBp = false;

    public static boolean featureBq = true;

    public static boolean featureBr = false;

    public static boolean featureBs = false;

    public static boolean featureBt = false;

    public static boolean featureBu = true;

    public static boolean featureBv = false;

    public static boolean featureBw = false;

    public static boolean featureBx = false;

    public static boolean featureBy = false;

    public static boolean featureBz = true;

    public static boolean featureCa = false;

    public static boolean featureCb = false;

    public static boolean featureCc = true;

    public static boolean featureCd = true;

    public static boolean featureCe = false;

    public static boolean featureCf = false;

    public static boolean featureCg = true;

    public static boolean featureCh = false;

    public static boolean featureCi = false;

    public static boolean featureCj = true;

    public static boolean featureCk = false;

    public static boolean featureCl = true;

    public static boolean featureCm = false;

    public static boolean featureCn = false;

    public static boolean featureCo = false;

    public static boolean featureCp = false;

    public static boolean featureCq = false;

    public static boolean featureCr = false;

    public static boolean featureCs = false;

    public static int hitPoints = 250;
}
