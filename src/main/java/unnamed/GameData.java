/*
 * Holds game-wide state in static fields shared by the screens and loaders, and fills its tables
 * once. ensureLoaded guards loadAssets with initRequested, and loadAssets returns early once
 * initialized is set. loadAssets allocates the common data buffer through GameCanvas and fills it
 * through AppHost. It also sets starting player stats, weapon damage and continues, sizes the
 * image and text tables, and has GameCanvas2 load its bounds table.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameData {
    private static boolean initialized;
    private static boolean initRequested;
    public static int currentLevel = 1;
    public static int difficulty = 1;
    public static final String dataFileName = new String("sphinx.dat");
    public static int tileSheetIndex;
    public static boolean soundOff;
    public static boolean soundSettingLoaded;
    public static GameCanvas2 playScreen = null;
    public static GameScreen2 titleScreen = null;
    public static boolean saveExists;
    public static int stage;
    public static int selectedRow = 0;
    public static int continues = 0;
    public static int moveTickPeriod = 1;
    public static int aiTickPeriod = 2;
    public static int coinRewards = 0;
    /**
     * Evaluated once at class initialisation with selectedRow 0, giving 6; later changes to
     * selectedRow do not update it.
     */
    public static int hitPoints = (2 + selectedRow) * 3;
    public static int[] counters = new int[2];
    public static int weaponIndex = 0;
    public static int[] playerStats = new int[3];
    public static byte[] stepExits = new byte[8];
    public static byte[] colBytes = new byte[8];
    public static boolean wentBack = false;
    public static boolean keyFound = false;
    public static boolean vibrationEnabled = false;
    public static boolean coinMessageShown = false;
    public static int[][] boundsTable;
    public static final int[] weaponDamage = new int[3];
    public static Image[][] spriteSheets;
    public static Image[] iconImages;
    public static Image titleImage;
    public static Image backgroundImage;
    public static Image logoImage;
    public static Image fontImage;
    public static String menuResourcePath = "/menu";
    public static String defaultResourcePath = menuResourcePath;
    public static boolean audioReady = true;
    public static Player musicPlayer;
    public static int[][] textLines;
    public static int[] textLineCounts;
    public static int[][] briefingLines;
    public static int[][] entityStats;
    public static int[] briefingLineCounts;
    public static int briefingBase;
    public static int loadProgress = 0;

    public static void ensureLoaded() {
        if (!initRequested) {
            initRequested = true;
            loadAssets();
        }
    }

    public static void loadAssets() {
        if (initialized) {
            return;
        }
        // The buffer has to exist before loadResource fills it, and its size is fixed here.
        GameCanvas.allocateBuffer(1, 1937);
        AppHost.loadResource("/data-common.bin", GameCanvas.commonData, true);
        playerStats[0] = 20;
        playerStats[1] = 0;
        playerStats[2] = 0;
        spriteSheets = new Image[3][];
        spriteSheets[0] = new Image[1];
        spriteSheets[1] = new Image[1];
        spriteSheets[2] = new Image[1];
        iconImages = new Image[57];
        GameCanvas2.loadBoundsTable();
        weaponDamage[0] = 3;
        weaponDamage[1] = 5;
        weaponDamage[2] = 11;
        textLines = new int[9][30];
        textLineCounts = new int[9];
        // The briefing and entity tables cover entries briefingBase up to 19, so each has 20 - 10
        // = 10 rows.
        briefingBase = 10;
        briefingLines = new int[20 - briefingBase][15];
        entityStats = new int[20 - briefingBase][6];
        briefingLineCounts = new int[20 - briefingBase];
        counters[0] = 0;
        counters[1] = 0;
        continues = 12;
        // Set last, so a throw partway through leaves initialized false and a later loadAssets
        // call runs again from the start.
        initialized = true;
    }
}
