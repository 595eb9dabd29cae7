/*
 * Runs one stage of the game. It reads the stage's record from the shared table in
 * GameCanvas.commonData, and loads the tile map, the actor list and, on mode-1 stages, the switch
 * and track tables from numbered .bin resources. After that it drives each tick through update()
 * and each frame through render(). onKey and onDirection only set flags such as moving,
 * attackPressed and shootReady, which the per-mode update methods read on the next tick. Almost
 * all state is static and shared with GameScreen2, GameData, Unit and AppHost, so loadLevel must
 * run before loadStage and loadStage before updateStage. Taking an exit fades out, asks
 * GameScreen2 to load the next stage and switches the host to GameData.titleScreen.
 */
package unnamed;

import humagade.Sphinx;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameCanvas2 implements GameScreen {
  /**
   * Shared scratch buffer for readWord; each call clears it first, and toString hands back a
   * separate String.
   */
  private static StringBuffer wordBuffer = new StringBuffer(50);
  /**
   * Set while the hero touches a typeId-10 actor, so that a switchType-1 switch toggles once per
   * contact instead of on every tick. It is cleared on any tick where the hero touches nothing.
   */
  public boolean switchHeld = false;
  /**
   * Actor indices of the stage-7 switches in the order they must be stepped on. sequenceIndex
   * counts how many have been matched so far, and sequenceLength is the length of the order.
   */
  public byte[] switchSequence = { 14, 10, 13, 11, 12 };
  public int sequenceIndex;
  public int sequenceLength = 5;
  /**
   * The actor whose id is 19, bound by bindActors on the first boss-stage tick. It stays null on
   * other stages, and render checks that before drawing the boss shadow.
   */
  public Unit boss = null;
  public static boolean bossActive = false;
  /**
   * Position in an eight-step cycle shared by bobBoss, which moves the boss, and drawBossShadow,
   * which resizes the shadow to match.
   */
  public int bobPhase = 0;
  public int shadowSize = 8;
  /**
   * Set to 0, 1 or 2 by damageEnemy from the boss's health. It picks the idle animation frames and
   * which hidden actors updateBossStage reveals.
   */
  public int bossStage = 0;
  /**
   * bossState 0 means the boss roams and 1 means it attacks. While it attacks, bossAttackTimer
   * runs 0 to 30: charge up to 20, strike at 21, then cooldown.
   */
  public int bossAttackTimer = 0;
  public int knockbackTimer = 0;
  public int bossState = 0;
  /**
   * -1 means no burst is showing. damageEnemy sets it to 0 on a boss hit, and drawBossEffects
   * steps it through frames 0 to 2.
   */
  public int bossHitFrame = 0;
  public boolean bossDefeated = false;
  public boolean fireballVisible = false;
  public int fireballX;
  public int fireballY;
  /**
   * Starts at 11, which is past the strike tick. When the hero first strays more than 150 from the
   * boss, the counter must climb to 50 and wrap to 0 before a new target point is taken at 1.
   */
  public int fireballTimer = 11;
  public int fallTimer = 0;
  /**
   * drawFlash counts frames here and toggles flashOn, so the border appears on every other frame.
   */
  public static int flashFrames = 0;
  public static boolean flashOn = false;
  /**
   * Zero-terminated text for drawAmmo: a prefix byte, two ASCII digits and the terminator.
   */
  private byte[] ammoText = new byte[4];
  /**
   * Index of the first text line shown by whichever text overlay is open; it is reset to 0
   * whenever an overlay opens or closes.
   */
  public static int textScroll = 0;
  public static boolean hasMoreText = false;
  /**
   * Last raw direction from onDirection, stored even while the menu is open. updatePuzzleStage
   * reads it to decide whether to step, and recoil clears it.
   */
  private int inputX;
  private int inputY;
  /**
   * Tick counters that wrap at GameData.moveTickPeriod and GameData.aiTickPeriod. Hero steps and
   * AI steps run only on ticks where their counter is 0, so the periods set their speeds.
   */
  public static int moveTick;
  public static int aiTick;
  public static SceneView scene;
  public static TileMap tileMap;
  /**
   * True while a fade runs. It starts true so a freshly loaded stage fades in. While it is set,
   * onKey and onDirection drop input and update() skips stage logic.
   */
  public static boolean transitioning = true;
  /**
   * Chooses drawFadeOut over drawFadeIn. fadeProgress is the percentage of each screen edge
   * covered, and fadeStep is how much it changes per frame.
   */
  public static boolean fadeOut = false;
  public static int fadeStep = 5;
  public static int fadeProgress = 0;
  /**
   * -1 means no stage is pending. An exit sets it, and drawFadeOut consumes it when the fade
   * completes.
   */
  public static int nextStage = -1;
  /**
   * Copy of GameData.continues taken at stage load. drawGameOver picks its wording from this copy
   * but prints the live count.
   */
  public static int continuesLeft = -1;
  public static AnimatedSprite heartSprite;
  public static AnimatedSprite weaponSprite;
  public static Image coinIcon;
  public static Image[] barImages;
  public static int extraSprites;
  /**
   * Offsets into GameCanvas.levelData of the texts drawn on the two softkeys. A value of 0 hides
   * that key, and onKey then ignores presses of it.
   */
  private static int leftSoftkeyText = 0;
  private static int rightSoftkeyText = 0;
  /**
   * Text offsets cached by computeLayout from the levelData string table; the menu, play and
   * game-over softkey pairs are swapped into leftSoftkeyText and rightSoftkeyText.
   */
  private static int menuRightText = 0;
  private static int playRightText = 0;
  private static int playLeftText = 0;
  private static int menuLeftText = 0;
  private static int extraText = 0;
  private static int moreText = 0;
  private static int gameOverRightText = 0;
  private static int gameOverLeftText = 0;
  /**
   * Pause-menu flags. helpOpen, quitPromptOpen and briefingOpen are sub-pages of the menu, and
   * both onKey and render test them before looking at menuCursor.
   */
  public static boolean menuOpen;
  public static boolean helpOpen;
  public static boolean quitPromptOpen;
  public static boolean briefingOpen;
  private static int menuCursor = 0;
  private static int menuTitleText;
  /**
   * Five slots, of which computeLayout fills four; render walks all five.
   */
  public static int[] menuItemTexts = new int[5];
  /**
   * Portal actor of stage 6, drawn by drawPortal. portalRingOffset and portalPhase carry its ring
   * animation from one frame to the next.
   */
  public static Unit portalActor = null;
  public static int portalRingOffset = 0;
  public static boolean portalPhase = false;
  public static int portalColorA = 0;
  public static int portalColorB = 0;
  /**
   * Index into GameData.textLines of the message overlay opened by collectItem.
   */
  private static int messageIndex;
  private static boolean messageOpen;
  public static AnimatedSprite spareSprite;
  /**
   * Briefing text number chosen by pickBriefing. GameData.briefingBase is subtracted from it to
   * get its slot in the briefing arrays.
   */
  private static int briefingIndex = 0;
  public static boolean briefingShown = false;
  /**
   * Time left on the automatic briefing screen. It is set to GameCanvas.frameDelay + 10000 and
   * reduced by frameDelay on each drawScrollText call.
   */
  public static int briefingTimer = 0;
  /**
   * Full-scale value for drawHealthBar; it keeps its last value between calls.
   */
  private static int barMax = 0;
  /**
   * Set by readWord and consumed by layoutText. The first means the last word ended at a newline;
   * the second means it ended at the zero terminator.
   */
  private static boolean lineBreakPending = false;
  private static boolean textEnded = false;
  /**
   * Every stage object, indexed by its order in the object file. Results named touched or blocker
   * elsewhere hold this index plus one, so that 0 can mean "nothing".
   */
  public static Unit[] actors;
  public static int actorCount;
  /**
   * The kind-0 actor. heroTypeA or heroTypeB also points to it, depending on whether its typeId is
   * 18.
   */
  public static Unit hero;
  public static Unit heroTypeB;
  public static Unit heroTypeA;
  private static int heroIndex;
  /**
   * 0 walks or idles, 1 swings on swingTimer, 2 shoots on shotTimer, 3 is the boss knockback and 4
   * is the recoil after bumping an enemy in mode 1. updateAttackState ends every timed state
   * except 3.
   */
  public static int heroState;
  private static int swingTimer;
  private static int shotTimer;
  public static int recoilTimer;
  /**
   * Which GameData.counters entry receives coins: 0 on normal stages and 1 on mode-1 stages.
   */
  private static int coinSlot;
  public static boolean hitFlash;
  public static boolean gameOver;
  private static int spareCounter = 0;
  private static int[] gameOverTexts = new int[4];
  /**
   * Actor whose applyShake runs on every update; loadStage sets it to the hero.
   */
  public static Unit focusActor;
  /**
   * Hero facing. Once setDirection has run, it is one of four diagonals with each part equal to
   * ±1. Swings, auto-aim and shots all use it.
   */
  public static int dirX;
  public static int dirY;
  /**
   * Last mask from Unit.getTerrainMask. Only bits 2, 4 and 8 block movement anywhere in this
   * class.
   */
  private int terrainMask;
  /**
   * Index plus one of the actor last bumped or struck, 0 for none. update() reads it after the
   * mode update to decide whether an exit was taken.
   */
  private int touchedActor;
  /**
   * Auto-aim target from findTargetIndex, -1 for none. render also uses it to place the select
   * box.
   */
  private static int targetIndex;
  /**
   * Up to 10 actor indices whose dialogRect is drawn as a rope line on mode-1 stages; -1 marks an
   * empty slot.
   */
  public static int[] ropeActors;
  public static int ropeCount;
  public static int[] pendingSlots;
  public static int linkCount;
  /**
   * While true the hero is carried by a platform: each tick its position is rebuilt as the
   * platform's position plus platformOffsetX/Y.
   */
  private boolean onPlatform;
  private int platformOffsetX;
  private int platformOffsetY;
  private int platformIndex;
  /**
   * Parallel per-track arrays read from the p file. trackPoints[i] holds x and y values
   * interleaved, two ints per point.
   */
  public static int[] trackIds;
  public static int[] trackParamA;
  public static int[] trackParamB;
  public static int[] trackPointCounts;
  public static int[] scratchIds;
  public static int[][] trackPoints;
  /**
   * Per-switch tables from the p file, indexed [switch][entry]: three values per target and four
   * per effect.
   */
  public static int[] switchTargetCounts;
  public static int[][] switchTargetA;
  public static int[][] switchTargetB;
  public static int[][] switchTargetC;
  public static int[] switchEffectCounts;
  public static int[][] switchEffectA;
  public static int[][] switchEffectB;
  public static int[][] switchEffectC;
  public static int[][] switchEffectD;
  public static int switchCount;
  public static int trackCount;
  /**
   * Actor index of each switch, in file order; updatePuzzleStage calls update() on each of these
   * actors every tick.
   */
  public static int[] switchActors;
  /**
   * Only entry 0 is used. It is copied into hero.state each mode-1 tick and carries the 1 or 2 the
   * hero picks up from a switch.
   */
  public static int[] playerFlags;
  private boolean quitRequested;
  private boolean moving;
  private boolean attackPressed;
  private boolean shootReady;
  private boolean falling;
  public boolean bonusDropped = false;
  private static boolean spareFlag;
  /**
   * Hit marker state. hitActor is the struck actor, hitPoint its centre at the moment of the hit,
   * and hitDirX/Y the push direction. hitTimer counts AI ticks up to 4, and hitKind 1 marks a
   * shot.
   */
  private int hitActor;
  private static int[] hitPoint = new int[2];
  private int hitDirX;
  private int hitDirY;
  private int hitTimer;
  private int hitKind;
  private boolean attackHeld;
  /**
   * 0 runs updatePlayMode or the boss routine, 1 runs updatePuzzleStage with the switch and track
   * tables, and 3 runs updateFall. It is read from the stage record and changed to 3 when the hero
   * steps onto a typeId-31 actor.
   */
  public static int stageMode;
  /**
   * exitActors[i] is the actor index of the i-th exit found by loadStage, and exitTargets[i] is
   * the stage it leads to. Using slot 0 sets GameData.wentBack, and a target of -2 keeps that exit
   * shut.
   */
  private static int exitCount;
  public static int[] exitActors;
  private static int[] exitTargets;
  /**
   * Two-digit numbers that name the t, o and p resource files loaded by loadStage.
   */
  private static int tileSetId;
  private static int objectSetId;
  private static int pathSetId;
  public static int stageId;
  private boolean introOpen = false;
  private int introTextOffset = 0;
  private int introIndex = 0;
  /**
   * Left, top, right and bottom of the text area, computed in updateStage. Its width is the wrap
   * width used for the intro and message texts.
   */
  private int[] textArea = new int[4];
  private int spareOffset = 0;
  private int spareIndex = 0;
  private boolean introFlag = false;
  /**
   * Targets destroyed on stage 10; update() checks no exit until this reaches 3.
   */
  public int targetsHit = 0;
  /**
   * 0 while loadStage is still running or if it stopped early; 1 once it has reached the per-stage
   * reset.
   */
  public static int loadState;
  public static boolean soundActive = false;
  /**
   * The single Player used for music and sound effects alike. playSound closes the old player and
   * returns a new one, so callers must store the result back here.
   */
  public static Player musicPlayer;
  
  public void onStart() {}
  
  /**
   * Returns player untouched when it is not null, so only a missing player is built. The name gets
   * a .mid suffix, and the player is realized and prefetched before its loop count is set. An
   * IOException or MediaException leaves the result null.
   */
  public static Player loadPlayer(Player player, String name, int loopCount) {
    String path = name + ".mid";
    if (player == null) {
      try {
        // path.getClass() is String.class, used only to reach getResourceAsStream. The names
        // passed in begin with '/', so they resolve from the root of the jar.
        player = Manager.createPlayer(path.getClass().getResourceAsStream(path), "audio/midi");
        player.realize();
        while (player.getState() != Player.PREFETCHED) player.prefetch(); 
        player.setLoopCount(loopCount);
        return player;
      } catch (IOException ioException) {
      
      } catch (MediaException mediaException) {}
    }
    return player;
  }
  
  public static void stopMusic() {
    stopPlayer(musicPlayer);
  }
  
  /**
   * Finds the stage record whose first byte equals stage and copies its fields into the static
   * stage settings. Each record starts at 1176 plus a short read from the index at 218 + 2*entry.
   * Its bytes are: stage id, mode, tile, object and path set numbers, first exit target, exit
   * count minus one, then the remaining targets.
   */
  public static void loadLevel(int stage) {
    int entry = 0;
    int offset = 0;
    int base;
    do {
      // Linear search with no end test, so the requested stage must exist in the index.
      base = 1176 + AppHost.readShort(GameCanvas.commonData, 218 + entry++ * 2);
      stageId = GameCanvas.commonData[base + offset];
    } while (stage != stageId);
    // Skips the id byte; from here offset walks the fields in order.
    offset++;
    stageMode = GameCanvas.commonData[base + offset++];
    tileSetId = GameCanvas.commonData[base + offset++];
    objectSetId = GameCanvas.commonData[base + offset++];
    pathSetId = GameCanvas.commonData[base + offset++];
    byte firstTarget = GameCanvas.commonData[base + offset++];
    // A first target of -2 marks the first stage of a chapter. Entering such a stage other than
    // through a slot-0 exit clears the eight remembered exits, so every step of the chapter starts
    // unvisited.
    if (!GameData.wentBack && firstTarget == -2) {
      for (int i = 0; i < 8; i++) GameData.stepExits[i] = -1; 
    } 
    // The count byte stores one less than the number of exits. Exit 0 uses firstTarget, and the
    // targets for exits 1 onward follow the count byte. Example: a count byte of 2 gives exitCount
    // 3, with targets firstTarget, byte base+7 and byte base+8.
    exitCount = GameCanvas.commonData[base + offset] + 1;
    // The arrays are reallocated only when the count changes, so a stage with the same number of
    // exits reuses them.
    if (exitActors == null || exitActors.length != exitCount) exitActors = new int[exitCount]; 
    if (exitTargets == null || exitTargets.length != exitCount) exitTargets = new int[exitCount]; 
    exitTargets[0] = firstTarget;
    for (int i = 1; i < exitCount; i++) exitTargets[i] = GameCanvas.commonData[base + offset + i]; 
    // Odd stage numbers also route exits 2 and 4 to firstTarget, which needs at least five exits
    // in those records.
    if (stage % 2 == 1) {
      exitTargets[2] = firstTarget;
      exitTargets[4] = firstTarget;
    } 
  }
  
  /**
   * Builds the HUD sprites from GameData.iconImages: the icon-50 sheet split into 3 frames and the
   * heart sheet into 4. spareSprite is created only once and then kept.
   */
  public void loadImages() {
    coinIcon = GameData.iconImages[53];
    if (spareSprite == null) spareSprite = new AnimatedSprite(GameData.iconImages[52], GameData.iconImages[52].getWidth() / 3, GameData.iconImages[52].getHeight(), 52); 
    weaponSprite = new AnimatedSprite(GameData.iconImages[50], GameData.iconImages[50].getWidth() / 3, GameData.iconImages[50].getHeight(), 50);
    heartSprite = new AnimatedSprite(GameData.iconImages[49], GameData.iconImages[49].getWidth() / 4, GameData.iconImages[49].getHeight(), 49);
    barImages = new Image[3];
    barImages[0] = GameData.iconImages[45];
    barImages[1] = GameData.iconImages[46];
    barImages[2] = GameData.iconImages[47];
  }
  
  /**
   * Linear search over the 57 names in commonData. Entry i's offset is the short at 2*i, its text
   * starts at 276 plus that offset, and AppHost.readLength gives its length. Returns the entry
   * number, or -1 if no name matches.
   */
  private static int findResourceIndex(String name) {
    for (int i = 0; i < 57; i++) {
      short offset = AppHost.readShort(GameCanvas.commonData, 0 + i * 2);
      int length = AppHost.readLength(GameCanvas.commonData, 276 + offset);
      String str = "";
      for (int j = 0; j < length; j++) str = str + (char)GameCanvas.commonData[276 + offset + j];
      if (name.compareTo(str) == 0) return i; 
    } 
    return -1;
  }
  
  /**
   * Loads the three files named by loadLevel. Order matters: tileMap and scene must exist before
   * actors are inserted, actorCount must be set before removeClearedGuards runs, and the switch
   * tables refer to actor indices. An IOException abandons the load silently and leaves whatever
   * was already built.
   */
  public void loadStage() {
    try {
      loadState = 0;
      // tile map file "/tNN.bin"
      String str1 = "/t" + (char)(tileSetId / 10 + 48);
      String str2 = str1 + (char)(tileSetId % 10 + 48);
      String str3 = str2 + ".bin";
      InputStream inputStream = getClass().getResourceAsStream(str3);
      DataInputStream dataInputStream = new DataInputStream(inputStream);
      if (inputStream == null) return; 
      // The header begins with three count bytes whose sum is the number of shorts in an offset
      // table. Only the first short is kept, as the number of bytes to skip from the end of that
      // table to the map block.
      int headerCount = dataInputStream.readByte() + dataInputStream.readByte() + dataInputStream.readByte();
      short mapOffset = -1;
      for (int i = 0; i < headerCount; i++) {
        short value = dataInputStream.readShort();
        if (i == 0) mapOffset = value; 
      } 
      dataInputStream.skipBytes(mapOffset);
      byte[] size = new byte[2];
      if (dataInputStream != null) dataInputStream.read(size); 
      // Width and height are single signed bytes, so each side of the map is at most 127 tiles.
      byte mapWidth = size[0];
      byte mapHeight = size[1];
      byte[] tiles = new byte[mapWidth * mapHeight];
      // AppHost.readBlock fills tiles with width*height bytes read from the stream.
      AppHost.readBlock(dataInputStream, tiles, mapWidth * mapHeight, 7);
      dataInputStream.close();
      tileMap = new TileMap(mapWidth, mapHeight, GameData.spriteSheets[GameData.tileSheetIndex], 1, 64, 64);
      tileMap.setOffset(16, 0);
      for (int y = 0; y < mapHeight; y++) {
        // Tile numbers are stored signed and applied as their absolute value.
        for (int x = 0; x < mapWidth; x++) tileMap.setTile(x, y, (byte)Math.abs(tiles[y * mapWidth + x])); 
      } 
      scene = new SceneView(200);
      scene.initCells(64, 64);
      scene.addSprite(tileMap);
      // object file "/oNN.bin"
      String str4 = "/o" + (char)(objectSetId / 10 + 48);
      String str5 = str4 + (char)(objectSetId % 10 + 48);
      String str6 = str5 + ".bin";
      byte[] objectData = new byte[2000];
      // The whole o file is read into a 2000-byte buffer. Its header holds six shorts: name count,
      // a value read but not kept, object count, and the offsets of the name, path and unit
      // tables.
      AppHost.loadFile(str6, objectData, false);
      short nameCount = AppHost.readShort(objectData, 0);
      AppHost.readShort(objectData, 2);
      short objectCount = AppHost.readShort(objectData, 4);
      short defTable = AppHost.readShort(objectData, 6);
      short pathTable = AppHost.readShort(objectData, 8);
      short unitTable = AppHost.readShort(objectData, 10);
      int[] resourceIds = new int[nameCount];
      for (int i = 0; i < nameCount; i++) {
        // Name i lies 8 bytes past the offset stored in its name-table slot. It is matched against
        // the commonData name list to give one resource index per name, and Unit.loadFromData uses
        // those indices.
        int nameOffset = AppHost.readShort(objectData, defTable + i * 2) + 8;
        int length = AppHost.readLength(objectData, nameOffset);
        String name = "";
        for (int j = 0; j < length; j++) name = name + (char)objectData[nameOffset + j]; 
        resourceIds[i] = findResourceIndex(name);
      } 
      actors = new Unit[objectCount];
      int platformCount = 0;
      int[] platformIds = new int[50];
      // Kind-1 actors are collected as platforms for scene.setVisibleOrder. The kind-0 actor
      // becomes the hero; if there are several, the last one wins.
      for (int i = 0; i < objectCount; i++) {
        actors[i] = new Unit();
        actors[i].loadFromData(i, objectData, defTable, pathTable, unitTable, resourceIds);
        scene.insertSprite(actors[i].sprite, i);
        if (actors[i].kind == 1) {
          platformIds[platformCount] = i;
          platformCount++;
        } else if (actors[i].kind == 0) {
          heroIndex = i;
          if (actors[i].typeId == 18) {
            heroTypeB = actors[heroIndex];
          } else {
            heroTypeA = actors[heroIndex];
          } 
        } 
      } 
      int exitIndex = 0;
      for (int i = 0; i < objectCount; i++) {
        // Actors with these five typeIds become exits in file order. Only the first exitCount of
        // them get a slot, and each slot matches exitTargets by position.
        if (actors[i].typeId == 26 || actors[i].typeId == 25 || actors[i].typeId == 39 || actors[i].typeId == 38 || actors[i].typeId == 7) {
          if (exitIndex < exitCount) {
            exitActors[exitIndex] = i;
            // The first exit, and on mode-1 stages actors 15, 17 and 19, take their sort order
            // from row 7, column 5 of the bounds table. On stage 10, typeId-7 actors use column 1.
            if (exitIndex == 0) actors[i].sprite.sortOrder = Unit.findBounds(7)[5]; 
            if (stageMode == 1 && (i == 15 || i == 17 || i == 19))
              actors[i].sprite.sortOrder = Unit.findBounds(7)[5];
            exitIndex++;
          } 
          if (stageId == 10 && actors[i].typeId == 7) actors[i].sprite.sortOrder = Unit.findBounds(7)[1]; 
        } 
      } 
      // On stage 6, exit slot 1 is tied to actor 7, the portal that updateStage sets up.
      if (stageId == 6) exitActors[1] = 7; 
      focusActor = hero = actors[heroIndex];
      actorCount = objectCount;
      extraSprites = 0;
      quitRequested = false;
      inputX = 0;
      inputY = 0;
      heroState = 0;
      moving = false;
      attackPressed = false;
      shootReady = false;
      terrainMask = 0;
      touchedActor = 0;
      coinSlot = 0;
      // Per-stage runtime state is reset after the actors exist and before the optional p file.
      // This means a reloaded stage starts with no ropes, no pending slots, no target and no
      // transition other than the fade-in.
      ropeActors = new int[10];
      pendingSlots = new int[5];
      transitioning = true;
      fadeOut = false;
      nextStage = -1;
      gameOver = false;
      portalActor = null;
      continuesLeft = GameData.continues;
      spareFlag = false;
      soundActive = false;
      bossActive = false;
      textScroll = 0;
      loadState = 1;
      targetIndex = -1;
      for (int i = 0; i < 10; i++) ropeActors[i] = -1; 
      for (int i = 0; i < 5; i++) pendingSlots[i] = -1; 
      ropeCount = 0;
      linkCount = 0;
      scratchIds = new int[50];
      playerFlags = new int[50];
      heroState = 0;
      removeClearedGuards();
      // Mode-1 stages send coins to counter slot 1 and also load the p file.
      if (stageMode == 1) {
        coinSlot = 1;
        // switch and track file "/pNN.bin"
        String str8 = "/p" + (char)(pathSetId / 10 + 48);
        String str9 = str8 + (char)(pathSetId % 10 + 48);
        String str10 = str9 + ".bin";
        byte[] pathData = new byte[2000];
        AppHost.loadFile(str10, pathData, false);
        // The p file header holds the switch count, the track count and the offsets of the switch
        // and track tables. Each table holds one short offset per entry.
        short switches = AppHost.readShort(pathData, 0);
        short tracks = AppHost.readShort(pathData, 2);
        short switchTable = AppHost.readShort(pathData, 4);
        short trackTable = AppHost.readShort(pathData, 6);
        trackCount = tracks;
        switchCount = switches;
        switchActors = new int[switches];
        switchTargetCounts = new int[switches];
        switchEffectCounts = new int[switches];
        switchTargetA = new int[switches][];
        switchTargetB = new int[switches][];
        switchTargetC = new int[switches][];
        switchEffectA = new int[switches][];
        switchEffectB = new int[switches][];
        switchEffectC = new int[switches][];
        switchEffectD = new int[switches][];
        for (int i = 0; i < switches; i++) {
          // A switch record is 8 header bytes (actor index, initial state, target count, effect
          // count), then 8-byte target rows of which three shorts are read, then 8-byte effect
          // rows of four shorts. Example: with 2 targets at entry 100, targets sit at 108 and 116
          // and effects start at 124.
          short entry = AppHost.readShort(pathData, switchTable + i * 2);
          short actorIndex = AppHost.readShort(pathData, entry);
          short initialState = AppHost.readShort(pathData, entry + 2);
          short targets = AppHost.readShort(pathData, entry + 4);
          short effects = AppHost.readShort(pathData, entry + 6);
          switchTargetCounts[i] = targets;
          switchEffectCounts[i] = effects;
          switchActors[i] = actorIndex;
          // The initial state goes straight onto the switch's actor, so each actor index in the
          // file must be below objectCount.
          actors[actorIndex].setState(initialState);
          switchTargetA[i] = new int[targets];
          switchTargetB[i] = new int[targets];
          switchTargetC[i] = new int[targets];
          switchEffectA[i] = new int[effects];
          switchEffectB[i] = new int[effects];
          switchEffectC[i] = new int[effects];
          switchEffectD[i] = new int[effects];
          int targetBase = entry + 8;
          for (int j = 0; j < targets; j++) {
            switchTargetA[i][j] = AppHost.readShort(pathData, targetBase + j * 8);
            switchTargetB[i][j] = AppHost.readShort(pathData, targetBase + j * 8 + 2);
            switchTargetC[i][j] = AppHost.readShort(pathData, targetBase + j * 8 + 4);
          } 
          int effectBase = entry + 8 + targets * 8;
          for (int j = 0; j < effects; j++) {
            switchEffectA[i][j] = AppHost.readShort(pathData, effectBase + j * 8);
            switchEffectB[i][j] = AppHost.readShort(pathData, effectBase + j * 8 + 2);
            switchEffectC[i][j] = AppHost.readShort(pathData, effectBase + j * 8 + 4);
            switchEffectD[i][j] = AppHost.readShort(pathData, effectBase + j * 8 + 6);
          } 
        } 
        // Every typeId-28 actor starts a mode-1 stage in state 20.
        for (int i = 0; i < actorCount; i++) {
          if (actors[i].typeId == 28) actors[i].setState(20); 
        } 
        trackIds = new int[tracks];
        trackParamA = new int[tracks];
        trackParamB = new int[tracks];
        trackPointCounts = new int[tracks];
        trackPoints = new int[tracks][];
        // A track record holds id, two parameters and a point count, followed by one pair of
        // shorts per point (4 bytes each), stored as x then y.
        for (int i = 0; i < tracks; i++) {
          short entry = AppHost.readShort(pathData, trackTable + i * 2);
          trackIds[i] = AppHost.readShort(pathData, entry);
          trackParamA[i] = AppHost.readShort(pathData, entry + 2);
          trackParamB[i] = AppHost.readShort(pathData, entry + 4);
          trackPointCounts[i] = AppHost.readShort(pathData, entry + 6);
          trackPoints[i] = new int[trackPointCounts[i] * 2];
          for (int j = 0; j < trackPointCounts[i]; j++) {
            trackPoints[i][j * 2] = AppHost.readShort(pathData, entry + 8 + j * 4);
            trackPoints[i][j * 2 + 1] = AppHost.readShort(pathData, entry + 8 + j * 4 + 2);
          } 
        } 
      } 
      // Gives the scene the sprite count and the platform indices collected above.
      scene.setVisibleOrder(actorCount + extraSprites, platformCount, platformIds);
      return;
    } catch (IOException iOException) {}
  }
  
  /**
   * Prepares what needs the loaded actors: softkey and menu texts, the briefing text, the wrapped
   * message texts, and per-stage placement or hiding of actors. It then picks the opening overlay:
   * an intro text on stages 0, 4 and 8, and a timed briefing whenever this chapter step has no
   * remembered exit.
   */
  public void updateStage() {
    computeLayout();
    pickBriefing();
    textArea[0] = GameScreen2.widthPercent(5);
    textArea[1] = GameScreen2.baseY;
    textArea[2] = SceneView.viewWidth - textArea[0];
    textArea[3] = SceneView.viewHeight - textArea[1];
    // Texts 5 to 8 are the messages collectItem can open. Each is laid out only once because
    // layoutText writes terminators into levelData itself, so a second pass would stop at those
    // terminators.
    if (GameData.textLineCounts[5] == 0) {
      int offset = 238 + AppHost.readShort(GameCanvas.levelData, 10);
      GameData.textLineCounts[5] = layoutText(GameCanvas.levelData, offset, 1, GameData.textLines[5], null, 10, textArea[2] - textArea[0]);
    } 
    if (GameData.textLineCounts[6] == 0) {
      int offset = 238 + AppHost.readShort(GameCanvas.levelData, 12);
      GameData.textLineCounts[6] = layoutText(GameCanvas.levelData, offset, 1, GameData.textLines[6], null, 10, textArea[2] - textArea[0]);
    } 
    if (GameData.textLineCounts[7] == 0) {
      int offset = 238 + AppHost.readShort(GameCanvas.levelData, 14);
      GameData.textLineCounts[7] = layoutText(GameCanvas.levelData, offset, 1, GameData.textLines[7], null, 10, textArea[2] - textArea[0]);
    } 
    if (GameData.textLineCounts[8] == 0) {
      int offset = 238 + AppHost.readShort(GameCanvas.levelData, 16);
      GameData.textLineCounts[8] = layoutText(GameCanvas.levelData, offset, 1, GameData.textLines[8], null, 10, textArea[2] - textArea[0]);
    } 
    // Odd stages other than 11 hide actors 21 and 22 and drop their bounds, so nothing can touch
    // them.
    if ((stageId % 2 != 0) && stageId != 11) {
      actors[21].sprite.visible = false;
      actors[21].bounds = null;
      actors[22].sprite.visible = false;
      actors[22].bounds = null;
    } 
    switch (stageId) {
      case 0:
        // Intro text offsets come from the levelData shorts at 0, 2 and 4, and introIndex picks
        // the matching slot in GameData.textLines. Only stage 0 clears transitioning here.
        introTextOffset = 238 + AppHost.readShort(GameCanvas.levelData, 0);
        introIndex = 0;
        if (GameData.textLineCounts[introIndex] == 0)
          GameData.textLineCounts[introIndex] = layoutText(GameCanvas.levelData, introTextOffset, 1, GameData.textLines[introIndex], null, 10, textArea[2] - textArea[0]); 
        introOpen = true;
        transitioning = false;
        break;
      case 4:
        introTextOffset = 238 + AppHost.readShort(GameCanvas.levelData, 2);
        introIndex = 1;
        if (GameData.textLineCounts[introIndex] == 0)
          GameData.textLineCounts[introIndex] = layoutText(GameCanvas.levelData, introTextOffset, 1, GameData.textLines[introIndex], null, 10, textArea[2] - textArea[0]); 
        introOpen = true;
        break;
      case 8:
        introTextOffset = 238 + AppHost.readShort(GameCanvas.levelData, 4);
        introIndex = 2;
        if (GameData.textLineCounts[introIndex] == 0)
          GameData.textLineCounts[introIndex] = layoutText(GameCanvas.levelData, introTextOffset, 1, GameData.textLines[introIndex], null, 10, textArea[2] - textArea[0]); 
        introOpen = true;
        break;
      case 10:
        actors[28].sprite.visible = false;
        actors[28].bounds = null;
        actors[28].sprite.posX = 0;
        actors[28].sprite.posY = 0;
        break;
      case 6:
        portalActor = actors[7];
        portalActor.sprite.visible = false;
        break;
      case 5:
      case 7:
      case 9:
        // Stages 5, 7 and 9 place the hero 10 to the right of and 20 below actor 19. Stage 3 does
        // the same relative to actor 17.
        hero.sprite.posX = actors[19].sprite.posX + 10;
        hero.sprite.posY = actors[19].sprite.posY + 20;
        break;
      case 3:
        hero.sprite.posX = actors[17].sprite.posX + 10;
        hero.sprite.posY = actors[17].sprite.posY + 20;
        break;
      default:
        break;
    } 
    // Mode-1 stages lift the hero by 5.
    if (stageMode == 1)
      hero.sprite.posY -= 5; 
    // A chapter step with no remembered exit shows the briefing. The timer lasts frameDelay +
    // 10000, the left softkey is hidden and the right one shows moreText.
    if (GameData.stepExits[chapterStep()] == -1) {
      briefingTimer = GameCanvas.frameDelay + 10000;
      briefingShown = true;
      leftSoftkeyText = 0;
      rightSoftkeyText = moreText;
      transitioning = false;
    } 
  }
  
  /**
   * Resolves fixed slots of the string table into text offsets. Each text starts 238 bytes into
   * levelData plus the short stored at the given position; for example, the short at 70 locates
   * playRightText. It ends by showing the in-play softkeys.
   */
  public void computeLayout() {
    playRightText = 238 + AppHost.readShort(GameCanvas.levelData, 70);
    playLeftText = 238 + AppHost.readShort(GameCanvas.levelData, 80);
    menuRightText = 238 + AppHost.readShort(GameCanvas.levelData, 68);
    menuLeftText = 238 + AppHost.readShort(GameCanvas.levelData, 72);
    extraText = 238 + AppHost.readShort(GameCanvas.levelData, 82);
    moreText = 238 + AppHost.readShort(GameCanvas.levelData, 84);
    gameOverRightText = 238 + AppHost.readShort(GameCanvas.levelData, 86);
    gameOverLeftText = 238 + AppHost.readShort(GameCanvas.levelData, 88);
    menuTitleText = 238 + AppHost.readShort(GameCanvas.levelData, 54);
    menuItemTexts[0] = 238 + AppHost.readShort(GameCanvas.levelData, 44);
    menuItemTexts[1] = 238 + AppHost.readShort(GameCanvas.levelData, 98);
    menuItemTexts[2] = 238 + AppHost.readShort(GameCanvas.levelData, 58);
    menuItemTexts[3] = 238 + AppHost.readShort(GameCanvas.levelData, 56);
    gameOverTexts[0] = 238 + AppHost.readShort(GameCanvas.levelData, 100);
    gameOverTexts[1] = 238 + AppHost.readShort(GameCanvas.levelData, 106);
    gameOverTexts[2] = 238 + AppHost.readShort(GameCanvas.levelData, 102);
    gameOverTexts[3] = 238 + AppHost.readShort(GameCanvas.levelData, 104);
    leftSoftkeyText = playLeftText;
    rightSoftkeyText = playRightText;
  }
  
  /**
   * Maps stage ids 0 to 10 onto briefing texts 10 to 19, with stages 0 and 4 sharing text 10; any
   * other id keeps the previous index. The chosen text is wrapped once, to 90% of the screen
   * width.
   */
  public void pickBriefing() {
    switch (stageId) {
      case 0:
        briefingIndex = 10;
        break;
      case 1:
        briefingIndex = 11;
        break;
      case 2:
        briefingIndex = 12;
        break;
      case 3:
        briefingIndex = 13;
        break;
      case 4:
        briefingIndex = 10;
        break;
      case 5:
        briefingIndex = 14;
        break;
      case 6:
        briefingIndex = 15;
        break;
      case 7:
        briefingIndex = 16;
        break;
      case 8:
        briefingIndex = 17;
        break;
      case 9:
        briefingIndex = 18;
        break;
      case 10:
        briefingIndex = 19;
        break;
      default:
        break;
    } 
    if (briefingIndex != -1 && GameData.briefingLineCounts[briefingIndex - GameData.briefingBase] == 0) {
      int offset = 238 + AppHost.readShort(GameCanvas.levelData, 0 + briefingIndex * 2);
      int slot = briefingIndex - GameData.briefingBase;
      byte[] text = GameCanvas.levelData;
      int[] lines = GameData.briefingLines[briefingIndex - GameData.briefingBase];
      GameData.briefingLineCounts[slot] = layoutText(text, offset, 1, lines, null, 10, GameScreen2.widthPercent(90));
    } 
  }
  
  // Splits the zero-terminated text at offset into lines no wider than maxWidth; returns the line count.
  public static int layoutText(byte[] text, int offset, int font, int[] lineStarts, int[] paragraphStarts, int spacing, int maxWidth) {
    // lineStarts[0] is the start offset itself. Each later entry is the byte after a terminator
    // this method writes into text, so every line can be drawn as its own zero-terminated string
    // straight from the buffer.
    int lineCount = 0;
    int paragraphCount = 0;
    int pos = offset;
    boolean done = false;
    String line = new String();
    AppHost.setFont(font);
    lineStarts[lineCount] = pos;
    lineCount++;
    if (paragraphStarts != null) {
      paragraphStarts[paragraphCount] = pos;
      paragraphCount++;
    } 
    while (!done) {
      // Each word comes back with a trailing '\0', so word.length() counts the word plus its
      // delimiter, and pos += word.length() lands on the next word.
      String word = readWord(text, pos);
      if (word.length() != 0) {
        String candidate;
        if (line.length() == 0) {
          candidate = word;
        } else {
          candidate = line + " " + word;
        } 
        // Word fits and no newline is pending: the line grows, dropping the trailing '\0'.
        // Example: "Hello", then "Hello World" if it measures under maxWidth, both stay on one
        // line while pos moves past each word.
        if (AppHost.measureWidth(candidate.getBytes(), 0) < maxWidth && !lineBreakPending) {
          line = candidate.substring(0, candidate.length() - 1);
          pos += word.length();
        } else if (AppHost.measureWidth(candidate.getBytes(), 0) > maxWidth && lineBreakPending) {
          lineBreakPending = false;
          text[pos - 1] = 0;
          lineStarts[lineCount] = pos;
          pos += word.length();
          lineCount++;
          text[pos - 1] = 0;
          lineStarts[lineCount] = pos;
          if (paragraphStarts != null) {
            paragraphStarts[paragraphCount] = pos;
            paragraphCount++;
          } 
          lineCount++;
          line = "";
        } else if (lineBreakPending) {
          lineBreakPending = false;
          pos += word.length();
          text[pos - 1] = 0;
          lineStarts[lineCount] = pos;
          if (paragraphStarts != null) {
            paragraphStarts[paragraphCount] = pos;
            paragraphCount++;
          } 
          lineCount++;
          line = "";
        } else {
          text[pos - 1] = 0;
          lineStarts[lineCount] = pos;
          pos += word.length();
          lineCount++;
          line = word.substring(0, word.length() - 1);
        } 
      } 
      // readWord set textEnded on reaching the zero terminator. It is cleared here so the next
      // layout starts fresh; lineBreakPending is cleared only by the branches above.
      if (textEnded) {
        textEnded = false;
        done = true;
      } 
    } 
    return lineCount;
  }
  
  // Reads one word up to a space, zero or newline and appends a terminating '\0'.
  public static String readWord(byte[] text, int offset) {
    // Stops at a space (32), zero or newline (10) without consuming it; that stop byte is what
    // layoutText later overwrites with a terminator. An empty word comes back as "\0", length 1.
    wordBuffer.setLength(0);
    byte ch;
    for (ch = text[offset]; ch != 32 && ch != 0 && ch != 10; ch = text[offset]) {
      wordBuffer.append((char)ch);
      offset++;
    } 
    if (ch == 10) lineBreakPending = true; 
    if (ch == 0) textEnded = true; 
    wordBuffer.append('\0');
    return wordBuffer.toString();
  }
  
  /**
   * Showing the game screen closes the pause menu; stop() opens it again.
   */
  public void start() {
    setMenuActive(false);
  }
  
  public void stop() {
    setMenuActive(true);
  }
  
  /**
   * Clears the host's suspended state when the screen is shown; onHide sets it.
   */
  public void onShow() {
    Sphinx.host.setSuspended(false, true);
  }
  
  public void onHide() {
    Sphinx.host.setSuspended(true, true);
  }
  
  public void setActive(boolean active) {
    if (active)
      setMenuActive(true); 
  }
  
  /**
   * Opening the menu swaps in the menu softkeys and closes the music player. Closing it restores
   * the play softkeys and feeds a key release and a zero direction through the normal handlers, so
   * no input stays held from before the menu.
   */
  public void setMenuActive(boolean open) {
    if (open) {
      leftSoftkeyText = menuLeftText;
      rightSoftkeyText = menuRightText;
      menuOpen = true;
      closeMusic();
    } else {
      leftSoftkeyText = playLeftText;
      rightSoftkeyText = playRightText;
      menuOpen = false;
      onKey(0, false);
      onDirection(0, 0);
      clearSfx();
    } 
  }
  
  private void closeMusic() {
    stopMusic();
    closePlayer(musicPlayer);
  }
  
  /**
   * Only lowers soundActive; no player is touched.
   */
  private void clearSfx() {
    if (soundActive) soundActive = false; 
  }
  
  /**
   * Maps input to one of four diagonal facings: positive dy gives (-1,1), negative dy (1,-1),
   * negative dx (-1,-1) and positive dx (1,1). Horizontal input is tested last, so it wins when
   * both axes are set. With no input the facing is left as it was.
   */
  private void setDirection(int dx, int dy) {
    if (dy > 0) {
      dirX = -1;
      dirY = 1;
    } else if (dy < 0) {
      dirX = 1;
      dirY = -1;
    } 
    if (dx < 0) {
      dirX = -1;
      dirY = -1;
    } else if (dx > 0) {
      dirX = 1;
      dirY = 1;
    } 
  }
  
  /**
   * Ignored during fades and after game over. In the menu it moves the help scroll (clamped
   * against 18 - visibleRows), the quit-prompt cursor (stepIndex limit 1) or the menu cursor
   * (limit 3). The raw input is then stored in every case, so the hero's facing can change behind
   * the menu.
   */
  public void onDirection(int dx, int dy) {
    if (!transitioning && !gameOver) {
      if (menuOpen)
        if (helpOpen) {
          if (dx == 0 && dy == -1) {
            GameScreen2.scrollOffset = GameData.titleScreen.stepClamped(GameScreen2.scrollOffset, 18 - GameScreen2.visibleRows, -1);
          } else if (dx == 0 && dy == 1) {
            GameScreen2.scrollOffset = GameData.titleScreen.stepClamped(GameScreen2.scrollOffset, 18 - GameScreen2.visibleRows, 1);
          } 
        } else if (quitPromptOpen) {
          if (dx == 0 && dy == -1) {
            GameScreen2.subCursor = GameData.titleScreen.stepIndex(GameScreen2.subCursor, 1, -1);
          } else if (dx == 0 && dy == 1) {
            GameScreen2.subCursor = GameData.titleScreen.stepIndex(GameScreen2.subCursor, 1, 1);
          } 
        } else if (dx == 0 && dy == -1) {
          menuCursor = GameData.titleScreen.stepIndex(menuCursor, 3, -1);
        } else if (dx == 0 && dy == 1) {
          menuCursor = GameData.titleScreen.stepIndex(menuCursor, 3, 1);
        }  
      inputX = dx;
      inputY = dy;
      if (dx == 0 && dy == 0) {
        moving = false;
      } else {
        setDirection(dx, dy);
        moving = true;
      } 
    } 
  }
  
  /**
   * Every call first clears attackPressed, shootReady and attackHeld, so a press only lasts until
   * the next key event. Key codes are compared as the raw values the host passes in, and each
   * softkey branch accepts two codes.
   */
  public void onKey(int key, boolean pressed) {
    if (transitioning) return; 
    attackPressed = false;
    shootReady = false;
    attackHeld = false;
    if (pressed) {
      if (gameOver) {
        onGameOverKey(key);
        return;
      } 
      switch (key) {
        // Starts a melee swing and stops walking. Returning here skips the shared tail, so
        // shootReady stays false.
        case 32:
          moving = false;
          attackPressed = true;
          attackHeld = true;
          shootReady = false;
          return;
        // Falls to the shared tail, which only arms a shot.
        case 128:
          break;
        // In the menu it acts as the right softkey; in play it cycles the weapon 0, 1, 2, then
        // back to 0.
        case 512:
          if (menuOpen) {
            onKey(2097152, true);
            return;
          } 
          GameData.weaponIndex++;
          if (GameData.weaponIndex == 3) GameData.weaponIndex = 0;
          return;
        // Backs out of whichever menu page is open, or closes the menu. During play it opens the
        // menu directly on the quit prompt with the cursor on entry 3. The prompt text is wrapped
        // once, to 70% of the width.
        case 16384:
        case 4194304: {
          if (leftSoftkeyText == 0)
            return; 
          if (menuOpen) {
            if (briefingOpen) {
              briefingOpen = false;
              leftSoftkeyText = menuLeftText;
              rightSoftkeyText = menuRightText;
              return;
            } 
            if (helpOpen) {
              helpOpen = false;
              leftSoftkeyText = menuLeftText;
              rightSoftkeyText = menuRightText;
              return;
            } 
            if (quitPromptOpen) {
              quitPromptOpen = false;
              leftSoftkeyText = menuLeftText;
              rightSoftkeyText = menuRightText;
              return;
            } 
            menuCursor = 0;
            setMenuActive(false);
            return;
          } 
          setMenuActive(true);
          quitPromptOpen = true;
          if (GameScreen2.quitPromptLineCount == 0)
            GameScreen2.quitPromptLineCount = layoutText(GameCanvas.levelData, GameScreen2.textQuitPrompt, 1, GameScreen2.quitPromptLines, null, 10, GameScreen2.widthPercent(70)); 
          menuCursor = 3;
          return;
        }
        // Handled in this priority order: page the message overlay, answer the quit prompt, act on
        // the menu page or item, page the intro, page the briefing. If none of those applies, it
        // opens the menu.
        case 32768:
        case 2097152:
          if (rightSoftkeyText == 0)
            return; 
          if (gameOver) return; 
          if (messageOpen) {
            int pageLines = GameScreen2.remainingHeight(1) / AppHost.lineSpacing(1);
            if (textScroll + pageLines < GameData.textLineCounts[messageIndex]) {
              textScroll += pageLines + 1;
              if (textScroll + GameScreen2.remainingHeight(1) >= GameData.textLineCounts[messageIndex]) {
                rightSoftkeyText = playLeftText;
                return;
              } 
              rightSoftkeyText = moreText;
              return;
            } 
            messageOpen = false;
            textScroll = 0;
            leftSoftkeyText = playLeftText;
            rightSoftkeyText = playRightText;
            return;
          } 
          if (quitPromptOpen) {
            // Cursor 0 confirms and leaves for the title screen; any other value just closes the
            // prompt.
            if (GameScreen2.subCursor == 0) {
              returnToTitle();
              return;
            } 
            quitPromptOpen = false;
            leftSoftkeyText = menuLeftText;
            rightSoftkeyText = menuRightText;
            return;
          } 
          if (menuOpen) {
            if (briefingOpen) {
              // The briefing's first page also holds the title line, so one title line of height
              // is subtracted before dividing, and each step advances pageLines - 1 lines. When a
              // step would pass lineTotal, only the left softkey remains.
              int pageLines = (GameScreen2.remainingHeight(1) - AppHost.lineSpacing(0)) / AppHost.lineSpacing(1);
              int lineTotal = GameData.briefingLineCounts[briefingIndex - GameData.briefingBase];
              if (textScroll + (pageLines - 1) <= lineTotal) {
                textScroll += pageLines - 1;
              } else {
                leftSoftkeyText = playLeftText;
                rightSoftkeyText = 0;
              } 
              return;
            } 
            // Item 0 resumes play, 1 opens the briefing, 2 opens help at its top, and 3 opens the
            // quit prompt.
            switch (menuCursor) {
              case 0:
                helpOpen = false;
                setMenuActive(false);
                return;
              case 1:
                GameScreen2.computeRows(1);
                briefingOpen = true;
                textScroll = 0;
                leftSoftkeyText = menuLeftText;
                rightSoftkeyText = 0;
                return;
              case 2:
                GameScreen2.scrollOffset = 0;
                GameScreen2.computeRows(1);
                helpOpen = true;
                leftSoftkeyText = menuLeftText;
                rightSoftkeyText = 0;
                GameScreen2.scrollState = 0;
                return;
              case 3:
                if (GameScreen2.quitPromptLineCount == 0)
                  GameScreen2.quitPromptLineCount = layoutText(GameCanvas.levelData, GameScreen2.textQuitPrompt, 1, GameScreen2.quitPromptLines, null, 10, GameScreen2.widthPercent(70)); 
                quitPromptOpen = true;
                leftSoftkeyText = menuLeftText;
                rightSoftkeyText = menuRightText;
                return;
              default:
                return;
            } 
          } 
          // When no further intro page remains, the intro closes and the timed briefing starts
          // with a fresh timer.
          if (introOpen) {
            int pageLines = GameScreen2.remainingHeight(1) / AppHost.lineSpacing(1);
            if (textScroll + pageLines + 1 < GameData.textLineCounts[introIndex]) {
              textScroll += pageLines + 1;
              if (textScroll + GameScreen2.remainingHeight(1) >= GameData.textLineCounts[introIndex])
                rightSoftkeyText = playLeftText; 
              return;
            } 
            introOpen = false;
            introFlag = false;
            briefingShown = true;
            briefingTimer = GameCanvas.frameDelay + 10000;
            textScroll = 0;
            return;
          } 
          // Each page turn also restarts the briefing timer; after the last page, play resumes
          // with the play softkeys.
          if (briefingShown) {
            int pageLines = GameScreen2.remainingHeight(1) / AppHost.lineSpacing(1);
            if (textScroll + (pageLines - 1) < GameData.briefingLineCounts[briefingIndex - GameData.briefingBase]) {
              textScroll += pageLines - 1;
              if (textScroll + GameScreen2.remainingHeight(1) >= GameData.briefingLineCounts[briefingIndex - GameData.briefingBase])
                rightSoftkeyText = playLeftText; 
              briefingTimer = GameCanvas.frameDelay + 10000;
              return;
            } 
            briefingShown = false;
            leftSoftkeyText = playLeftText;
            rightSoftkeyText = playRightText;
            return;
          } 
          // With no overlay open, the right softkey opens the pause menu.
          setMenuActive(true);
          return;
        // In the menu this key acts as the right softkey; in every state it then continues into
        // the shared tail, like key 128.
        case 65536:
          if (menuOpen) onKey(2097152, true); 
          break;
        default:
          return;
      } 
      // Keys that reach this point stop walking and arm a shot only if GameData.playerStats holds
      // a nonzero count for the current weapon. updateAttackState fires the shot once a target is
      // found.
      moving = false;
      attackPressed = false;
      if (GameData.playerStats[GameData.weaponIndex] == 0) {
        shootReady = false;
      } else {
        shootReady = true;
      } 
    } else if (inputX != 0 || inputY != 0) {
      switch (key) {
        case 32:
          moving = true;
          break;
        default:
          break;
      } 
    } 
  }
  
  /**
   * Swaps a unit to its alternate sprite around the same centre, sets the frame base for its kind
   * (the hero also gets bounds row 19), registers the new sprite with the scene under the unit's
   * id, and turns it. Kinds other than 0, 3 and 4 only turn, and a kind-3 unit with typeId 30 is
   * left unchanged.
   */
  public static void setAttackSprite(Unit unit, int dx, int dy) {
    switch (unit.kind) {
      case 0:
        unit.frameBase = 16;
        unit.bounds = Unit.findBounds(19);
        break;
      case 3:
        if (unit.typeId == 30)
          return; 
        unit.frameBase = 4;
        break;
      case 4:
        unit.frameBase = 16;
        break;
      default:
        unit.face(dx, dy);
        return;
    } 
    int centerX = unit.sprite.getCenterX();
    int centerY = unit.sprite.getCenterY();
    unit.sprite = unit.altSprite;
    unit.sprite.posX = centerX - unit.sprite.width / 2;
    unit.sprite.posY = centerY - unit.sprite.height / 2;
    scene.setSprite(unit.sprite, unit.id);
    unit.face(dx, dy);
  }
  
  /**
   * Counterpart of setAttackSprite that returns a unit to its base sprite: frame base 12 for kinds
   * 0 and 4, 8 for kind 3, and bounds row 18 for the hero.
   */
  public static void setIdleSprite(Unit unit, int dx, int dy) {
    switch (unit.kind) {
      case 0:
        unit.frameBase = 12;
        unit.bounds = Unit.findBounds(18);
        break;
      case 3:
        if (unit.typeId == 30)
          return; 
        unit.frameBase = 8;
        break;
      case 4:
        unit.frameBase = 12;
        break;
      default:
        unit.face(dx, dy);
        return;
    } 
    int centerX = unit.sprite.getCenterX();
    int centerY = unit.sprite.getCenterY();
    unit.sprite = unit.baseSprite;
    unit.sprite.posX = centerX - unit.sprite.width / 2;
    unit.sprite.posY = centerY - unit.sprite.height / 2;
    scene.setSprite(unit.sprite, unit.id);
    unit.face(dx, dy);
  }
  
  /**
   * Returns any unit to its base sprite around its current centre, whatever its kind; the shot
   * state uses it to keep the hero in its normal pose. Only the unit with id 0 gets frame base 12.
   */
  public void moveActorSprite(Unit unit, int dx, int dy) {
    int centerX = unit.sprite.getCenterX();
    int centerY = unit.sprite.getCenterY();
    unit.sprite = unit.baseSprite;
    if (unit.id == 0)
      unit.frameBase = 12; 
    unit.sprite.posX = centerX - unit.sprite.width / 2;
    unit.sprite.posY = centerY - unit.sprite.height / 2;
    scene.setSprite(unit.sprite, unit.id);
    unit.face(dx, dy);
  }
  
  /**
   * Picks the closest actor of kinds 3 to 6 whose distance from the hero lies between minDistance
   * and maxDistance and that canReach places in the hero's facing cone. Example with 30 and 100
   * and candidates at 20, 50 and 80: 20 is too close, 50 is chosen, and 80 is not closer. Returns
   * -1 when none qualifies.
   */
  public static int findTargetIndex(int minDistance, int maxDistance) {
    int best = -1;
    for (int i = 0; i < actorCount; i++) {
      if (i != heroIndex && actors[i].kind >= 3 && actors[i].kind <= 6 && hero.distanceTo(actors[i]) < maxDistance && canReach(hero, actors[i], dirX, dirY)) {
        Unit candidate = actors[i];
        if (best == -1) {
          if (hero.distanceTo(actors[i]) > minDistance)
            best = i; 
        } else {
          Unit current = actors[best];
          int currentDistance = hero.distanceTo(current);
          int candidateDistance = hero.distanceTo(candidate);
          if (candidateDistance > minDistance && candidateDistance < currentDistance)
            best = i; 
        } 
      } 
    } 
    return best;
  }
  
  // True when target lies in the given diagonal direction from source, inside a cone of allowed slopes.
  public static boolean canReach(Unit source, Unit target, int expectedX, int expectedY) {
    // A unit's reference point is its x at bounds column 2 with y at the middle of columns 3 and
    // 7. Without bounds it is the centre x and 5 above the sprite bottom; a typeId-30 target
    // always uses that fallback. The boss as source uses centre x + 2 and 6 above its bottom.
    int[] targetBounds = target.bounds;
    int targetX;
    int targetY;
    if (targetBounds != null && target.typeId != 30) {
      targetX = target.sprite.posX + targetBounds[2];
      targetY = target.sprite.posY + (targetBounds[7] - targetBounds[3]) / 2 + targetBounds[3];
    } else {
      targetX = target.sprite.getCenterX();
      targetY = target.sprite.posY + target.sprite.height - 5;
    } 
    int[] sourceBounds = source.bounds;
    int dx;
    int dy;
    if (sourceBounds == null) {
      dx = targetX - source.sprite.getCenterX();
      dy = targetY - (source.sprite.posY + source.sprite.height - 5);
    } else if (bossActive && source.typeId == 30) {
      dx = targetX - (source.sprite.getCenterX() + 2);
      dy = targetY - (source.sprite.posY + source.sprite.height - 6);
    } else {
      dx = targetX - (source.sprite.posX + sourceBounds[2]);
      dy = targetY - (source.sprite.posY + (sourceBounds[7] - sourceBounds[3]) / 2 + sourceBounds[3]);
    } 
    int signX = AppHost.sign(dx);
    int signY = AppHost.sign(dy);
    // Both signs must equal the expected direction, so a target lying exactly along an axis (sign
    // 0) never qualifies.
    if (signX == expectedX && signY == expectedY) {
      int absX = Math.abs(dx);
      int absY = Math.abs(dy);
      int minRun;
      int minRise;
      int maxRun;
      int maxRise;
      if (bossActive && source.typeId == 30) {
        minRun = 68;
        minRise = 20;
        maxRun = 56;
        maxRise = 42;
      } else if (stageMode == 1) {
        minRun = 64;
        minRise = 30;
        maxRun = 62;
        maxRise = 34;
      } else {
        minRun = 70;
        minRise = 9;
        maxRun = 48;
        maxRise = 52;
      } 
      // The test keeps absY between minRise/minRun and maxRise/maxRun of absX, using integer
      // division. Example on normal stages with absX 70: minY = 9*70/70 = 9 and maxY = 52*70/48 =
      // 75, so absY must be 9 to 75. Mode 1 uses the narrow band 30/64 to 34/62; the boss uses
      // 20/68 to 42/56.
      int minY = minRise * absX / minRun;
      int maxY = maxRise * absX / maxRun;
      if (absY >= minY && absY <= maxY)
        return true; 
      return false;
    } 
    return false;
  }
  
  /**
   * Returns AppHost.sign of the x distance from from's reference x to to's, using bounds column 2
   * or the sprite centre as canReach does.
   */
  public static int horizontalGap(Unit from, Unit to) {
    int fromX = (from.bounds == null) ? from.sprite.getCenterX() : (from.sprite.posX + from.bounds[2]);
    return AppHost.sign(((to.bounds == null) ? to.sprite.getCenterX() : (to.sprite.posX + to.bounds[2])) - fromX);
  }
  
  /**
   * Same as horizontalGap for y, using the middle of bounds columns 3 and 7 or the sprite centre.
   */
  public static int verticalGap(Unit from, Unit to) {
    int fromY = (from.bounds == null) ? from.sprite.getCenterY() : (from.sprite.posY + from.bounds[3] + (from.bounds[7] - from.bounds[3]) / 2);
    return AppHost.sign(((to.bounds == null) ? to.sprite.getCenterY() : (to.sprite.posY + to.bounds[3] + (to.bounds[7] - to.bounds[3]) / 2)) - fromY);
  }
  
  /**
   * Drives kind-3 actors through a 26-step cycle in aiTimer. Steps 0 to 1 show the attack sprite
   * toward the target, 2 to 8 wait, 9 locks moveDirX/moveDirY, 10 to 24 move two steps per call,
   * and 25 restores the idle sprite. A zero sign becomes +1, so the locked direction is always
   * diagonal.
   */
  public static void updateActorAI(Unit actor, Unit target) {
    int stepX = horizontalGap(actor, target);
    int stepY = verticalGap(actor, target);
    int dx = (stepX != 0) ? stepX : 1;
    int dy = (stepY != 0) ? stepY : 1;
    switch (actor.kind) {
      case 3:
        actor.aiTimer = (actor.aiTimer + 1) % 26;
        if (actor.aiTimer <= 1)
          setAttackSprite(actor, dx, dy); 
        if (actor.aiTimer <= 8) break; 
        if (actor.aiTimer == 9) {
          actor.moveDirX = dx;
          actor.moveDirY = dy;
          setAttackSprite(actor, dx, dy);
          break;
        } 
        if (actor.aiTimer == 25) {
          setIdleSprite(actor, dx, dy);
          break;
        } 
        if (actor.aiTimer < 25) {
          // findBlockingUnit returns an actor index plus one, or 0 for none. solid keeps only mask
          // bits 2, 4 and 8.
          int blocker = actor.findBlockingUnit(actor.moveDirX, actor.moveDirY);
          int mask = actor.getTerrainMask(actor.moveDirX, actor.moveDirY);
          int solid = mask & 0x2 | mask & 0x4 | mask & 0x8;
          if (blocker == 0 && solid == 0) {
            for (int i = 0; i < 2; i++)
              actor.move(actor.moveDirX, actor.moveDirY); 
            break;
          } 
          if (blocker != 0) {
            // Running into the hero still completes the two steps and costs the hero a life. Any
            // other blocker, or solid terrain, sets aiTimer to -1, which the next call's increment
            // turns into 0, restarting the cycle.
            if (actors[blocker - 1].kind == 0) {
              for (int i = 0; i < 2; i++)
                actor.move(actor.moveDirX, actor.moveDirY); 
              loseLife();
              break;
            } 
            actor.aiTimer = -1;
            break;
          } 
          if (solid != 0)
            actor.aiTimer = -1; 
        } 
        break;
      default:
        break;
    } 
  }
  
  /**
   * Runs stage logic only when no menu, fade, intro or message is open; otherwise only
   * focusActor's shake is applied. Mode 1 goes to updatePuzzleStage; mode 0 goes to the boss
   * routine on stage 10 until the boss falls, and to updatePlayMode otherwise; mode 3 goes to
   * updateFall. Every path returns true.
   */
  public boolean update() {
    if (!menuOpen && !transitioning && !introOpen && !messageOpen) {
      // Example: with a period of 3, the tick counter cycles 1, 2, 0, so the work gated on 0
      // happens on every third update.
      moveTick = (moveTick + 1) % GameData.moveTickPeriod;
      aiTick = (aiTick + 1) % GameData.aiTickPeriod;
      if (stageMode == 1) {
        updatePuzzleStage();
      } else if (stageMode == 0) {
        if (stageId == 10 && !bossDefeated) {
          updateBossStage();
        } else {
          updatePlayMode();
        } 
      } else if (stageMode == 3) {
        updateFall();
      } 
      focusActor.applyShake();
      // On stage 10, exits stay shut until three targets have been destroyed.
      if (stageId == 10 && !hasEnoughKills())
        return true; 
      if (touchedActor != 0) {
        // An exit is taken only when the touched actor has an exit typeId and appears in
        // exitActors, the stage has nothing pending, and the target is not -2. Setting i to
        // exitCount ends the loop after the first match.
        if (actors[touchedActor - 1].typeId == 25 || actors[touchedActor - 1].typeId == 26 || actors[touchedActor - 1].typeId == 39 || actors[touchedActor - 1].typeId == 38 || actors[touchedActor - 1].typeId == 7 || actors[touchedActor - 1].typeId == 10 || actors[touchedActor - 1].typeId == 12) {
          for (int i = 0; i < exitCount; i++) {
            Unit exit = actors[touchedActor - 1];
            if (exitActors[i] == exit.id && !hasPendingActors() && exitTargets[i] != -2) {
              rememberExit(exit.id, i);
              nextStage = exitTargets[i];
              i = exitCount;
              transitioning = true;
              fadeOut = true;
            } 
          } 
        } else if (stageId == 6 && touchedActor - 1 == 7) {
          nextStage = exitTargets[1];
          transitioning = true;
          fadeOut = true;
        } 
      } 
      if (quitRequested)
        returnToTitle(); 
      return true;
    } 
    focusActor.applyShake();
    return true;
  }
  
  /**
   * Using slot 0 sets GameData.wentBack, which loadLevel reads to decide whether a chapter start
   * resets. For a real target, the exit actor's id is stored under the current chapter step; a
   * later visit to that step then removes enemies and skips the briefing.
   */
  public void rememberExit(int actorId, int exitSlot) {
    int target = exitTargets[exitSlot];
    if (exitSlot == 0) {
      GameData.wentBack = true;
    } else {
      GameData.wentBack = false;
    } 
    if (target != -2 && target != -1) {
      int slot = chapterStep();
      GameData.stepExits[slot] = (byte)actorId;
    } 
  }
  
  /**
   * On a chapter step already left through an exit, mode-0 actors of kinds 3, 4 and 6 are turned
   * into kind -1, hidden and stripped of bounds; kind 5 stays.
   */
  public void removeClearedGuards() {
    int slot = chapterStep();
    if (GameData.stepExits[slot] != -1) {
      for (int i = 0; i < actorCount; i++) {
        if (stageMode == 0 && actors[i].kind >= 3 && actors[i].kind <= 6 && actors[i].kind != 5) {
          actors[i].kind = -1;
          actors[i].sprite.visible = false;
          actors[i].bounds = null;
        } 
      } 
    } 
  }
  
  /**
   * Each call removes one hit point, starts the border flash and plays the hit sound; reaching 0
   * starts game over. At 0 hit points it only calls triggerGameOver again.
   */
  public static void loseLife() {
    if (GameData.hitPoints > 0) {
      GameData.hitPoints--;
      hitFlash = true;
      musicPlayer = playSound(musicPlayer, "/hit", 1);
    } 
    if (GameData.hitPoints == 0)
      triggerGameOver(); 
  }
  
  /**
   * Starts a fade-out. Because no exit has set nextStage, completing the fade loads nothing and
   * drawGameOver takes over the screen.
   */
  public static void triggerGameOver() {
    gameOver = true;
    transitioning = true;
    fadeOut = true;
    leftSoftkeyText = gameOverLeftText;
    rightSoftkeyText = gameOverRightText;
    stopMusic();
  }
  
  /**
   * Walks the stage index from its start to the current stage. The count resets on each record
   * whose first exit target (byte 5) is -2 and grows by one otherwise. Example: records A(-2), B,
   * C with stageId C give 0, 1, 2, so C is step 2. The result indexes GameData.stepExits, whose
   * first eight entries loadLevel resets.
   */
  public static int chapterStep() {
    int entry = 0;
    int step = 0;
    byte id;
    do {
      int base = 1176 + AppHost.readShort(GameCanvas.commonData, 218 + entry++ * 2);
      id = GameCanvas.commonData[base];
      if (GameCanvas.commonData[base + 5] == -2) {
        step = 0;
      } else {
        step++;
      } 
    } while (id != stageId);
    return step;
  }
  
  public boolean hasEnoughKills() {
    if (targetsHit >= 3) return true; 
    return false;
  }
  
  /**
   * Stages 0, 4 and 8 keep exits shut while any kind-3 actor remains (a defeated one becomes kind
   * 7). Stage 2 waits for the key, and stage 6 blocks unless the touched actor is index 7.
   */
  public boolean hasPendingActors() {
    switch (stageId) {
      case 0:
      case 4:
      case 8:
        for (int i = 0; i < actorCount; i++) {
          if (actors[i].kind == 3) return true; 
        } 
        break;
      case 2:
        return !GameData.keyFound;
      case 6:
        if (touchedActor - 1 != 7) return true; 
        break;
      default:
        break;
    } 
    return false;
  }
  
  /**
   * Closes the menu first, so softkeys and held input are reset. With no continues left, the
   * record store is deleted and GameData.saveExists cleared, and deletion errors are swallowed.
   * The music player is closed before GameScreen2 starts its load and the host switches to the
   * title screen.
   */
  public void returnToTitle() {
    setMenuActive(false);
    quitPromptOpen = false;
    helpOpen = false;
    if (GameData.continues == 0) {
      RecordStore recordStore = null;
      try {
        try {
          GameData.saveExists = false;
          RecordStore.deleteRecordStore(GameData.dataFileName);
        } catch (Exception exception) {
          exception.toString();
        } finally {
          if (recordStore != null) recordStore.closeRecordStore(); 
        } 
      } catch (RecordStoreNotFoundException recordStoreNotFoundException) {
      
      } catch (RecordStoreFullException recordStoreFullException) {
      
      } catch (Exception exception) {
        try {
          RecordStore.deleteRecordStore(GameData.dataFileName);
        } catch (RecordStoreException recordStoreException) {}
      }  
    } 
    stopMusic();
    closePlayer(musicPlayer);
    menuCursor = 0;
    GameScreen2.startLoad(false, stageId);
    Sphinx.host.setScreen(GameData.titleScreen);
  }
  
  /**
   * Runs on every tick without the moveTick gate, so mode-1 movement steps once per update. In
   * order it applies recoil, moves the hero or lets it ride a switchType-5 platform, reacts to
   * what was bumped, updates every switch actor, then handles switch marks and the stage-7 order.
   */
  public void updatePuzzleStage() {
    // During recoil the hero is pushed one step against its facing each tick unless terrain bits
    // block it. Bumping a typeId-31 actor during recoil starts the fall.
    if (heroState == 4) {
      updateAttackState();
      hero.face(dirX, dirY);
      touchedActor = hero.findBlockingUnit(-dirX, -dirY);
      if (touchedActor != 0) {
        if (actors[touchedActor - 1].typeId == 31) {
          hero.move(dirX, dirY);
          falling = true;
          stageMode = 3;
          stopMusic();
          musicPlayer = playSound(musicPlayer, "/fall", 1);
        } 
      } else {
        terrainMask = hero.getTerrainMask(-dirX, -dirY);
        terrainMask = terrainMask & 0x8 | terrainMask & 0x4 | terrainMask & 0x2;
        if (terrainMask == 0)
          hero.move(-dirX, -dirY); 
      } 
    } 
    // Horizontal input moves the hero even during recoil; vertical input moves it only outside
    // recoil.
    if (inputX != 0 || (inputY != 0 && heroState != 4)) {
      touchedActor = hero.findBlockingUnit(dirX, dirY);
      terrainMask = hero.getTerrainMask(dirX, dirY);
      if (touchedActor == 0) {
        if ((terrainMask & 0x8 | terrainMask & 0x4 | terrainMask & 0x2) == 0) {
          onPlatform = false;
          hero.face(dirX, dirY);
          hero.move(dirX, dirY);
        } else if (onPlatform) {
          hero.sprite.posX = platformOffsetX + actors[platformIndex].sprite.posX;
          hero.sprite.posY = platformOffsetY + actors[platformIndex].sprite.posY;
        } 
      } else if (actors[touchedActor - 1].switchType == 5) {
        if (onPlatform) {
          hero.sprite.posX = platformOffsetX + actors[platformIndex].sprite.posX;
          hero.sprite.posY = platformOffsetY + actors[platformIndex].sprite.posY;
        } 
        hero.face(dirX, dirY);
        hero.move(dirX, dirY);
        platformIndex = touchedActor - 1;
        platformOffsetX = hero.sprite.posX - actors[platformIndex].sprite.posX;
        platformOffsetY = hero.sprite.posY - actors[platformIndex].sprite.posY;
        onPlatform = true;
      } else if (actors[touchedActor - 1].kind == 1) {
        hero.face(dirX, dirY);
        hero.move(dirX, dirY);
        if (actors[touchedActor - 1].typeId == 31) {
          hero.move(dirX, dirY);
          falling = true;
          stageMode = 3;
          stopMusic();
          musicPlayer = playSound(musicPlayer, "/fall", 1);
        } 
        // Stepping on actors 11, 13 or 14 flips the states of other actors between 0 and 1 using
        // |state - 1|: 1 becomes 0 and 0 becomes 1.
        if (stageId == 9) {
          if (actors[touchedActor - 1].id == 11) {
            actors[13].state = Math.abs(actors[13].state - 1);
            actors[10].state = Math.abs(actors[10].state - 1);
          } 
          if (actors[touchedActor - 1].id == 13)
            actors[10].state = Math.abs(actors[10].state - 1); 
          if (actors[touchedActor - 1].id == 14) {
            actors[13].state = Math.abs(actors[13].state - 1);
            actors[12].state = Math.abs(actors[12].state - 1);
          } 
        } 
      } else if (actors[touchedActor - 1].kind == 7) {
        collectItem();
        hero.face(dirX, dirY);
        hero.move(dirX, dirY);
      } else if (actors[touchedActor - 1].kind == 3 || actors[touchedActor - 1].kind == 4 || actors[touchedActor - 1].kind == 5) {
        heroState = 4;
        recoilTimer = 0;
      } 
    } 
    // These stages hold certain actors at state 1 on every tick.
    switch (stageId) {
      case 1:
        actors[9].state = 1;
        break;
      case 3:
        actors[8].state = 1;
        break;
      case 7:
        actors[21].state = 1;
        actors[22].state = 1;
        break;
      default:
        break;
    } 
    // cleared reflects only the last switchType-6 switch checked; a true result sets that switch
    // to state 1 before its update runs.
    boolean cleared = false;
    for (int i = 0; i < switchCount; i++) {
      if (actors[switchActors[i]].switchType == 6) {
        cleared = checkClearCondition(stageId);
        if (cleared)
          actors[switchActors[i]].state = 1; 
      } 
      actors[switchActors[i]].update();
    } 
    // hero.state copies playerFlags[0] on every tick. A switch below may change the flag, and the
    // change reaches hero.state on the next tick.
    hero.state = playerFlags[0];
    if (touchedActor == 0) {
      switchHeld = false;
      return;
    } 
    Unit touched = actors[touchedActor - 1];
    // A switchType-2 switch that is on gives the hero flag 1, and a hero carrying flag 1 turns
    // such a switch on. switchType 0 works the same way with flag 2.
    if (touched.switchType == 2) {
      if (touched.state == 1)
        playerFlags[0] = 1; 
      if (hero.state == 1)
        touched.state = 1; 
    } 
    if (touched.switchType == 0) {
      if (touched.state == 1)
        playerFlags[0] = 2; 
      if (hero.state == 2)
        touched.state = 1; 
    } 
    // A typeId-7 exit is ignored until the clear condition holds: the contact is forgotten before
    // update() checks exits.
    if (touched.typeId == 7 && !cleared)
      touchedActor = 0; 
    // A switchType-1 switch on a typeId-10 actor toggles on first contact only; switchHeld blocks
    // repeats until the hero touches nothing.
    if (touched.typeId == 10) {
      if (!switchHeld && touched.switchType == 1)
        touched.state = Math.abs(touched.state - 1); 
      switchHeld = true;
    } 
    // stage 7: switches must be stepped on in switchSequence order
    if (stageId == 7 && touchedActor != 0 && sequenceIndex < sequenceLength) {
      Unit current = actors[touchedActor - 1];
      // Stepping on the next switch in the order advances sequenceIndex only if that switch is
      // already on; if it is off, every switch in the order goes to 0 and counting restarts.
      // Stepping on another switch that is on and not yet counted also resets the order.
      if (current.id == switchSequence[sequenceIndex]) {
        if (actors[switchSequence[sequenceIndex]].state != 1) {
          for (int i = 0; i < sequenceLength; i++) {
            actors[switchSequence[i]].state = 0;
            sequenceIndex = 0;
          } 
          return;
        } 
        sequenceIndex++;
      } else if (current.state == 1) {
        boolean found = false;
        for (int i = 0; i < sequenceIndex; i++) {
          if (current.id == switchSequence[i])
            found = true; 
        } 
        if (!found) {
          for (int i = 0; i < sequenceLength; i++) {
            actors[switchSequence[i]].state = 0;
            sequenceIndex = 0;
          } 
          return;
        } 
        return;
      } 
    } 
  }
  
  /**
   * Stage 1 needs every switchType-2 switch on, stage 3 every switchType-0 switch, stages 5 and 9
   * every switchType-1 switch, and stage 7 the complete press order. On 5, 7 and 9 success also
   * removes the type-1 switches' bounds. Any other stage returns false.
   */
  public boolean checkClearCondition(int stage) {
    switch (stage) {
      case 1:
        for (int i = 0; i < switchCount; i++) {
          if (actors[switchActors[i]].switchType == 2 && actors[switchActors[i]].state != 1)
            return false; 
        } 
        return true;
      case 3:
        for (int i = 0; i < switchCount; i++) {
          if (actors[switchActors[i]].switchType == 0 && actors[switchActors[i]].state != 1)
            return false; 
        } 
        return true;
      case 5:
      case 9:
        for (int i = 0; i < switchCount; i++) {
          if (actors[switchActors[i]].switchType == 1 && actors[switchActors[i]].state != 1)
            return false; 
        } 
        for (int i = 0; i < switchCount; i++) {
          if (actors[switchActors[i]].switchType == 1)
            actors[switchActors[i]].bounds = null; 
        } 
        return true;
      case 7:
        if (sequenceIndex == sequenceLength) {
          for (int i = 0; i < switchCount; i++) {
            if (actors[switchActors[i]].switchType == 1)
              actors[switchActors[i]].bounds = null; 
          } 
          return true;
        } 
        break;
      default:
        break;
    } 
    return false;
  }
  
  /**
   * From idle, a press starts a swing; otherwise, a target found at 30 to 100 with a shot armed
   * starts a shot. A swing ends when swingTimer reaches 6 but holds at 4 while attackHeld is true,
   * and a new press restarts it. A shot lasts 4 calls and recoil 10, after which input is cleared.
   * State 3 is left to updateBossStage.
   */
  private void updateAttackState() {
    switch (heroState) {
      case 0:
        if (attackPressed) {
          hero.attackFrame = -1;
          swingTimer = 0;
          targetIndex = -1;
          heroState = 1;
          break;
        } 
        // Targeting runs on every idle call, so targetIndex and the on-screen box follow the
        // nearest enemy even when no shot is armed.
        targetIndex = findTargetIndex(30, 100);
        if (targetIndex != -1 && shootReady) {
          shotTimer = 0;
          heroState = 2;
        } 
        break;
      case 1:
        if (attackPressed) {
          attackPressed = false;
          swingTimer = 0;
          hero.attackFrame = -1;
        } else if (swingTimer != 4 || !attackHeld) {
          swingTimer++;
        } 
        if (swingTimer >= 6) {
          heroState = 0;
          attackPressed = false;
          shootReady = false;
          swingTimer = 0;
          hero.attackFrame = -1;
        } 
        break;
      case 2:
        shotTimer++;
        if (shotTimer >= 4) {
          heroState = 0;
          attackPressed = false;
          swingTimer = 0;
          hero.attackFrame = -1;
          shootReady = false;
        } 
        break;
      case 4:
        recoilTimer++;
        if (recoilTimer >= 10) {
          recoilTimer = 0;
          heroState = 0;
          attackPressed = false;
          swingTimer = 0;
          hero.attackFrame = -1;
          shootReady = false;
          inputX = 0;
          inputY = 0;
        } 
        break;
      default:
        break;
    } 
  }
  
  /**
   * Pushes a struck enemy of kind 3, 4 or 6 one step along the hit direction while turning it back
   * toward where the push came from. A blocker or solid terrain stops the step but not the turn.
   */
  public void moveActor(int index, int dx, int dy) {
    Unit unit = actors[index];
    if (unit.kind >= 3 && unit.kind <= 6 && unit.kind != 5) {
      setIdleSprite(unit, -dx, -dy);
      unit.face(-dx, -dy);
      int mask = unit.getTerrainMask(dx, dy);
      if (unit.findBlockingUnit(dx, dy) == 0 && (mask & 0x8 | mask & 0x4 | mask & 0x2) == 0)
        unit.move(dx, dy); 
    } 
  }
  
  /**
   * Applies a hit to an actor of kinds 3 to 6. A shot costs GameData.weaponDamage for the current
   * weapon and a swing costs 3, and any hit restarts the actor's charge cycle. At 0 health or
   * below the actor becomes a kind-7 pickup, whose drop depends on its former kind and the stage;
   * its sprite is replaced by the drop icon at the same centre.
   */
  public void damageEnemy(int index, boolean weaponHit) {
    Unit unit = actors[index];
    if (unit.kind >= 3 && unit.kind <= 6) {
      // On stage 10, typeIds 27 and 12 count toward targetsHit and vanish at once.
      if (stageId == 10 && (unit.typeId == 27 || unit.typeId == 12)) {
        targetsHit++;
        unit.sprite.visible = false;
        unit.bounds = null;
      } 
      if (unit == boss)
        bossHitFrame = 0; 
      unit.aiTimer = -1;
      if (weaponHit) {
        unit.health -= GameData.weaponDamage[GameData.weaponIndex];
      } else {
        unit.health -= 3;
      } 
      // Boss stage follows the remaining health: 67 to 100 gives 0, 34 to 66 gives 1, and 33 or
      // below gives 2. Example: health 50 after a hit selects stage 1.
      if (unit == boss) {
        if (unit.health <= 33) {
          bossStage = 2;
        } else if (unit.health <= 66) {
          bossStage = 1;
        } else if (unit.health <= 100) {
          bossStage = 0;
        } 
        if (unit.health <= 0)
          onBossDefeated(); 
      } 
      if (unit.health <= 0) {
        if (unit.kind == 3 || unit.kind == 4 || unit.kind == 6)
          musicPlayer = playSound(musicPlayer, "/kill", 1); 
        unit.previousKind = unit.kind;
        unit.kind = 7;
        // A former kind-5 actor drops one of types 0 to 3 at random. Others drop type 5, which
        // collectItem's default branch treats as coins.
        if (unit.previousKind == 5) {
          unit.dropType = AppHost.randomInt() % 4;
        } else {
          unit.dropType = 5;
        } 
        // On stage 2, the first kind-5 defeat before the key is found drops the key type instead.
        if (stageId == 2 && unit.previousKind == 5) {
          if (!GameData.keyFound && !this.bonusDropped) {
            unit.dropType = 4;
            this.bonusDropped = true;
          } 
        } 
        // On stages 61, 63 and 65, kind-5 actors with ids 25, 32 or 15 instead become the last
        // exit, with typeId 12 and kind 2, so update() can take them.
        if ((stageId == 61 || stageId == 63 || stageId == 65) && unit.previousKind == 5 && (unit.id == 25 || unit.id == 32 || unit.id == 15)) {
          exitActors[exitCount - 1] = unit.id;
          unit.dropType = 6;
          unit.kind = 2;
        } 
        int boundsId;
        // Drop types 0 to 2 show frames 0 to 2 of the icon-50 sheet, 3 the first heart frame, 4
        // icon 29 (the one drawKey draws), and 6 icon 12. Any other type uses the background
        // image.
        switch (unit.dropType) {
          case 0:
          case 1:
          case 2:
            unit.altSprite = new AnimatedSprite(GameData.iconImages[50], GameData.iconImages[50].getWidth() / 3, GameData.iconImages[50].getHeight(), 50);
            unit.altSprite.setFrameIndex(unit.dropType);
            boundsId = 15;
            break;
          case 3:
            unit.altSprite = new AnimatedSprite(GameData.iconImages[49], GameData.iconImages[49].getWidth() / 4, GameData.iconImages[49].getHeight(), 49);
            unit.altSprite.setFrameIndex(0);
            boundsId = 15;
            break;
          case 4:
            unit.altSprite = new AnimatedSprite(GameData.iconImages[29], GameData.iconImages[29].getWidth(), GameData.iconImages[29].getHeight(), 29);
            unit.altSprite.setFrameIndex(0);
            boundsId = 29;
            break;
          case 6:
            unit.altSprite = new AnimatedSprite(GameData.iconImages[12], GameData.iconImages[12].getWidth(), GameData.iconImages[12].getHeight(), 12);
            unit.altSprite.setFrameIndex(0);
            boundsId = 12;
            unit.typeId = 12;
            break;
          default:
            unit.altSprite = new AnimatedSprite(GameData.backgroundImage, GameData.backgroundImage.getWidth(), GameData.backgroundImage.getHeight(), 15);
            boundsId = 15;
            break;
        } 
        int centerX = unit.sprite.getCenterX();
        int centerY = unit.sprite.getCenterY();
        unit.sprite = unit.altSprite;
        scene.setSprite(unit.sprite, unit.id);
        unit.sprite.posX = centerX - unit.sprite.width / 2;
        unit.sprite.posY = centerY - unit.sprite.height / 2;
        unit.bounds = Unit.findBounds(boundsId);
      } 
    } 
  }
  
  /**
   * Hides the boss and actor 28, then reveals actors 23 to 26 with bounds row 10 if they are still
   * hidden. Returns 0 in every case.
   */
  public int onBossDefeated() {
    boss.sprite.visible = false;
    boss.bounds = null;
    boss.kind = 0;
    bossDefeated = true;
    actors[28].sprite.visible = false;
    actors[28].kind = -1;
    if (!actors[23].sprite.visible) {
      actors[23].sprite.visible = true;
      actors[24].sprite.visible = true;
      actors[23].bounds = Unit.findBounds(10);
      actors[24].bounds = Unit.findBounds(10);
    } 
    if (!actors[25].sprite.visible) {
      actors[25].sprite.visible = true;
      actors[26].sprite.visible = true;
      actors[25].bounds = Unit.findBounds(10);
      actors[26].bounds = Unit.findBounds(10);
    } 
    return 0;
  }
  
  /**
   * Binds boss to the actor with id 19, and hides actors 23 to 26 with no bounds until the boss
   * stages reveal them.
   */
  public void bindActors() {
    for (int i = 0; i < actorCount; i++) {
      Unit unit = actors[i];
      switch (unit.id) {
        case 19:
          boss = unit;
          break;
        case 23:
        case 24:
        case 25:
        case 26:
          unit.bounds = null;
          unit.sprite.visible = false;
          break;
        default:
          break;
      } 
    } 
  }
  
  /**
   * The shadow shrinks by 2 and moves down 2 in the phases where bobBoss raises the boss, and
   * grows while the boss sinks.
   */
  public void drawBossShadow(Graphics graphics) {
    int x = boss.sprite.getCenterX() - SceneView.cameraX;
    int y = boss.sprite.posY + boss.sprite.height + 6 - SceneView.cameraY;
    int size = shadowSize;
    switch (bobPhase) {
      case 0:
      case 1:
      case 2:
        size -= 2;
        y += 2;
        break;
      case 3:
      case 4:
      case 5:
      case 6:
        size += 2;
        y -= 2;
        break;
      case 7:
        size -= 2;
        y += 2;
        break;
      default:
        break;
    } 
    graphics.setColor(0);
    graphics.fillArc(x - size / 2, y - size / 2, size, size, 0, 360);
  }
  
  /**
   * Raises the boss 2 in phases 0 to 2 and 7 and lowers it 2 in phases 3 to 6, so each 8-phase
   * cycle ends where it began: 8 up and 8 down.
   */
  public void bobBoss() {
    bobPhase = (bobPhase + 1) % 8;
    switch (bobPhase) {
      case 0:
      case 1:
      case 2:
        boss.sprite.posY -= 2;
        break;
      case 3:
      case 4:
      case 5:
      case 6:
        boss.sprite.posY += 2;
        break;
      case 7:
        boss.sprite.posY -= 2;
        break;
      default:
        break;
    } 
  }
  
  /**
   * Draws the boss health bar over the scene in screen coordinates. While the boss attacks it adds
   * the charge dots and beam; it also draws the falling fireball and, at boss health 1 or 0, the
   * burst.
   */
  public void drawBossEffects(Graphics graphics) {
    if (!bossDefeated && !gameOver) {
      drawHealthBar(graphics);
      int shadowX = boss.sprite.getCenterX() - SceneView.cameraX;
      int shadowY = boss.sprite.posY + boss.sprite.height + 6 - SceneView.cameraY;
      if (bossState == 1) {
        int spread = 20;
        // During the charge, four dots start 20 out on the diagonals and close in by one per tick;
        // at tick 15 each sits 5 from the centre. Ticks 21 to 22 draw the beam toward the lower
        // right, the (1,1) direction that updateBossStage tests.
        if (bossAttackTimer <= spread) {
          int centerX = boss.sprite.getCenterX() - SceneView.cameraX;
          int centerY = boss.sprite.getCenterY() - SceneView.cameraY;
          graphics.setColor(16777215);
          graphics.fillArc(centerX - (spread - bossAttackTimer) - 2, centerY - (spread - bossAttackTimer) - 2, 4, 4, 0, 360);
          graphics.fillArc(centerX - (spread - bossAttackTimer) - 2, centerY + (spread - bossAttackTimer) - 2, 4, 4, 0, 360);
          graphics.fillArc(centerX + (spread - bossAttackTimer) - 2, centerY + (spread - bossAttackTimer) - 2, 4, 4, 0, 360);
          graphics.fillArc(centerX + (spread - bossAttackTimer) - 2, centerY - (spread - bossAttackTimer) - 2, 4, 4, 0, 360);
        } else if (bossAttackTimer <= 22) {
          graphics.setColor(16777215);
          int centerX = boss.sprite.getCenterX() - SceneView.cameraX;
          int centerY = boss.sprite.getCenterY() - SceneView.cameraY;
          graphics.drawLine(centerX, centerY, centerX + 252, centerY + 128);
          graphics.drawLine(centerX - 1, centerY - 1, centerX - 1 + 252, centerY - 1 + 128);
          graphics.drawLine(centerX + 1, centerY + 1, centerX + 1 + 252, centerY + 1 + 128);
          graphics.setColor(0);
          graphics.drawLine(shadowX, shadowY, shadowX + 252, shadowY + 128);
        } 
      } 
      // The landing mark's radius equals fireballTimer, growing from 1 to 10, and the ball's y
      // grows in proportion to the timer.
      if (fireballVisible && this.fireballTimer <= 10) {
        int targetX = fireballX - SceneView.cameraX;
        int targetY = fireballY - SceneView.cameraY;
        int radius = this.fireballTimer;
        graphics.setColor(3158064);
        graphics.fillArc(targetX - radius, targetY - radius, radius * 2, radius * 2, 0, 360);
        int dropY = (SceneView.viewHeight - targetY) / 10 * this.fireballTimer;
        graphics.setColor(16757760);
        graphics.fillArc(targetX - 8, dropY - 8, 16, 16, 0, 360);
        graphics.setColor(16711680);
        graphics.fillArc(targetX - 6, dropY - 6, 12, 12, 0, 360);
        graphics.setColor(10485760);
        graphics.fillArc(targetX - 4, dropY - 4, 8, 8, 0, 360);
      } 
      // The burst steps through three frames, one per drawn frame, then stops at -1 until the next
      // boss hit.
      if (bossHitFrame != -1 && (boss.health == 1 || boss.health == 0)) {
        boss.bubbleSprite.setFrameIndex(bossHitFrame);
        boss.bubbleSprite.posX = boss.sprite.getCenterX() - SceneView.cameraX - boss.sprite.width / 2;
        boss.bubbleSprite.posY = boss.sprite.getCenterY() - SceneView.cameraY - boss.sprite.height / 2;
        boss.bubbleSprite.draw(graphics);
        bossHitFrame++;
        if (bossHitFrame >= 3)
          bossHitFrame = -1; 
      } 
    } 
  }
  
  /**
   * Runs stage 10 while the boss lives. On aiTick 0 it ages the hit marker, animates and moves the
   * boss or steps its attack, then bobs it. Every call it moves the hero or handles its swing,
   * shot or knockback, then runs the fireball that punishes staying far from the boss.
   */
  public void updateBossStage() {
    if (!bossActive) {
      bindActors();
      bossActive = true;
    } 
    if (gameOver)
      return; 
    if (briefingShown)
      return; 
    updateAttackState();
    if (aiTick == 0) {
      if (hitTimer >= 4) {
        hitActor = 0;
      } else {
        hitTimer++;
      } 
      // Idle animation frames are kept within a pair per boss stage (1–2, 3–4, 5–6). Stages 1 and
      // 2 also reveal actors 23/24 and 25/26, once each.
      if (bossState == 0) {
        switch (bossStage) {
          case 0:
            if (boss.animFrame > 2)
              boss.animFrame = 1; 
            if (boss.animFrame < 1)
              boss.animFrame = 2; 
            break;
          case 1:
            if (boss.animFrame > 4)
              boss.animFrame = 3; 
            if (boss.animFrame < 3)
              boss.animFrame = 4; 
            if (!actors[23].sprite.visible) {
              actors[23].sprite.visible = true;
              actors[24].sprite.visible = true;
              actors[23].bounds = Unit.findBounds(10);
              actors[24].bounds = Unit.findBounds(10);
            } 
            break;
          case 2:
            if (boss.animFrame > 6 || boss.animFrame == 0)
              boss.animFrame = 5; 
            if (boss.animFrame < 5)
              boss.animFrame = 6; 
            if (!actors[25].sprite.visible) {
              actors[25].sprite.visible = true;
              actors[26].sprite.visible = true;
              actors[25].bounds = Unit.findBounds(10);
              actors[26].bounds = Unit.findBounds(10);
            } 
            break;
          default:
            break;
        } 
        // The boss attacks when the hero is within 75 and lies down-right of it inside the boss
        // cone; otherwise it follows its waypoints.
        if (hero.distanceTo(boss) < 75 && canReach(boss, hero, 1, 1)) {
          bossState = 1;
        } else {
          boss.advanceWaypoint();
        } 
      } else if (bossState == 1) {
        // Attack timeline in AI ticks: 0 to 20 charge, 21 strike, 22 to 30 cooldown, then back to
        // roaming with the timer at 0. The strike lands if the hero is still in the cone or within
        // 25.
        if (bossAttackTimer <= 20) {
          bossAttackTimer++;
        } else if (bossAttackTimer == 21) {
          if (canReach(boss, hero, 1, 1) || hero.distanceTo(boss) <= 25) {
            heroState = 3;
            knockbackTimer = 0;
            attackPressed = false;
            shootReady = false;
            moving = false;
            onPlatform = false;
          } 
          bossAttackTimer++;
        } else if (bossAttackTimer <= 30) {
          bossAttackTimer++;
        } else {
          bossAttackTimer = 0;
          bossState = 0;
        } 
      } 
      bobBoss();
    } 
    switch (heroState) {
      case 0:
        if (moveTick == 0 && moving) {
          hero.face(dirX, dirY);
          touchedActor = hero.findBlockingUnit(dirX, dirY);
          if (touchedActor == 0) {
            terrainMask = hero.getTerrainMask(dirX, dirY);
            terrainMask = terrainMask & 0x8 | terrainMask & 0x4 | terrainMask & 0x2;
            if (terrainMask == 0) {
              onPlatform = false;
              hero.move(dirX, dirY);
              break;
            } 
            if (onPlatform) {
              hero.sprite.posX = platformOffsetX + actors[platformIndex].sprite.posX;
              hero.sprite.posY = platformOffsetY + actors[platformIndex].sprite.posY;
            } 
            break;
          } 
          // Stepping onto a kind-1 platform stores an offset to it. When the hero moves from one
          // platform to another mid-ride, the offset is rebuilt against the new one before the
          // step, so the hero does not jump.
          if (actors[touchedActor - 1].kind == 1) {
            if (onPlatform) {
              int index = touchedActor - 1;
              if (index != platformIndex) {
                platformOffsetX = hero.sprite.posX - actors[index].sprite.posX;
                platformOffsetY = hero.sprite.posY - actors[index].sprite.posY;
              } 
              platformIndex = index;
              hero.sprite.posX = platformOffsetX + actors[platformIndex].sprite.posX;
              hero.sprite.posY = platformOffsetY + actors[platformIndex].sprite.posY;
              hero.move(dirX, dirY);
              platformOffsetX = hero.sprite.posX - actors[platformIndex].sprite.posX;
              platformOffsetY = hero.sprite.posY - actors[platformIndex].sprite.posY;
            } else {
              platformIndex = touchedActor - 1;
              hero.move(dirX, dirY);
              platformOffsetX = hero.sprite.posX - actors[platformIndex].sprite.posX;
              platformOffsetY = hero.sprite.posY - actors[platformIndex].sprite.posY;
              onPlatform = true;
            } 
            if (actors[touchedActor - 1].typeId == 31) {
              hero.move(dirX, dirY);
              falling = true;
              stageMode = 3;
              stopMusic();
              musicPlayer = playSound(musicPlayer, "/fall", 1);
            } 
            break;
          } 
          if (actors[touchedActor - 1].kind == 7) {
            collectItem();
            terrainMask = hero.getTerrainMask(dirX, dirY);
            terrainMask = terrainMask & 0x8 | terrainMask & 0x4 | terrainMask & 0x2;
            if (terrainMask == 0) {
              onPlatform = false;
              hero.move(dirX, dirY);
              break;
            } 
            if (onPlatform) {
              hero.sprite.posX = platformOffsetX + actors[platformIndex].sprite.posX;
              hero.sprite.posY = platformOffsetY + actors[platformIndex].sprite.posY;
            } 
          } 
          break;
        } 
        if (onPlatform) {
          hero.sprite.posX = platformOffsetX + actors[platformIndex].sprite.posX;
          hero.sprite.posY = platformOffsetY + actors[platformIndex].sprite.posY;
        } 
        break;
      case 1:
        // The attack sprite is kept for the first four swing ticks. On tick 1 the hit test tries
        // the facing direction, then x mirrored, then y mirrored, and the first actor found is
        // damaged.
        if (swingTimer < 4)
          setAttackSprite(hero, dirX, dirY); 
        if (swingTimer == 1) {
          touchedActor = hero.findCollidingUnit(dirX, dirY);
          if (touchedActor == 0) {
            touchedActor = hero.findCollidingUnit(-dirX, dirY);
            if (touchedActor == 0)
              touchedActor = hero.findCollidingUnit(dirX, -dirY); 
          } 
          if (touchedActor != 0) {
            Unit struck = actors[touchedActor - 1];
            if (struck.kind >= 3 && struck.kind <= 6) {
              hitPoint[0] = struck.sprite.getCenterX();
              hitPoint[1] = struck.sprite.getCenterY();
              hitActor = touchedActor - 1;
              hitTimer = 0;
              hitDirX = dirX;
              hitDirY = dirY;
              hitKind = 0;
            } 
            damageEnemy(touchedActor - 1, false);
          } 
          break;
        } 
        if (swingTimer >= 4 && !attackHeld)
          setIdleSprite(hero, dirX, dirY); 
        break;
      case 2: {
        // Tick 0 spends one unit of the weapon's stock, ticks 0 to 2 keep the normal pose, and
        // tick 3 damages the target and starts a shot-type hit marker.
        Unit target = actors[targetIndex];
        if (shotTimer == 0)
          GameData.playerStats[GameData.weaponIndex]--; 
        if (shotTimer < 3) {
          moveActorSprite(hero, dirX, dirY);
          break;
        } 
        if (shotTimer == 3) {
          hitPoint[0] = target.sprite.getCenterX();
          hitPoint[1] = target.sprite.getCenterY();
          hitActor = targetIndex;
          hitTimer = 0;
          hitDirX = dirX;
          hitDirY = dirY;
          damageEnemy(targetIndex, true);
          hitKind = 1;
        } 
        break;
      }
      case 3:
        // The first tick costs two hit points and turns the hero to (-1,-1). Each later tick
        // pushes it one step toward (1,1), the beam's direction, until 25 ticks have passed.
        if (knockbackTimer == 0) {
          onPlatform = false;
          attackPressed = false;
          shootReady = false;
          moving = false;
          for (int i = 0; i < 2; i++)
            loseLife(); 
          setIdleSprite(hero, -1, -1);
          hero.face(-1, -1);
        } else {
          hero.move(1, 1);
        } 
        knockbackTimer++;
        if (knockbackTimer >= 25) {
          knockbackTimer = 0;
          setIdleSprite(hero, dirX, dirY);
          heroState = 0;
        } 
        break;
      default:
        break;
    } 
    // a fireball falls on the hero's position when the hero stays far from the boss
    if (hero.distanceTo(boss) > 150) {
      // While the hero is far: tick 1 fixes the target at its centre x and bounds row-1 height,
      // ticks 1 to 10 show the fall, and tick 11 costs a life if the hero is still within 6 of
      // that point. At 50 the timer wraps, starting a new cycle. Example: from the initial 11, a
      // hero who stays far is first targeted 40 ticks later.
      fireballTimer++;
      if (fireballTimer == 1) {
        fireballX = hero.sprite.getCenterX();
        fireballY = hero.sprite.posY + hero.bounds[1];
      } 
      if (fireballTimer == 11 && hero.sprite.getCenterX() >= fireballX - 6 && hero.sprite.getCenterX() <= fireballX + 6 && hero.sprite.posY + hero.bounds[1] >= fireballY - 6 && hero.sprite.posY + hero.bounds[1] <= fireballY + 6)
        loseLife(); 
      if (fireballTimer >= 11) {
        fireballVisible = false;
      } else {
        fireballVisible = true;
      } 
    } else if (fireballTimer >= 13) {
      fireballVisible = false;
    } else {
      fireballTimer++;
    } 
    if (fireballTimer >= 50)
      fireballTimer = 0; 
  }
  
  /**
   * Credits the pickup behind touchedActor by its dropType. Types 0 to 2 add one to that weapon's
   * stock up to 99, 3 adds 3 hit points when below the maximum, 4 sets the key flag, and anything
   * else adds 1 to 5 coins to the current slot up to 100. Coins are then converted into at most
   * three rewards, each with a message.
   */
  public void collectItem() {
    int[] stock = null;
    int lifeValue = -1;
    int slot = -1;
    int limit = 0;
    int amount = 1;
    switch (actors[touchedActor - 1].dropType) {
      case 0:
        stock = GameData.playerStats;
        slot = 0;
        limit = 99;
        break;
      case 1:
        stock = GameData.playerStats;
        slot = 1;
        limit = 99;
        break;
      case 2:
        stock = GameData.playerStats;
        slot = 2;
        limit = 99;
        break;
      case 3:
        lifeValue = GameData.hitPoints;
        limit = 3 * (2 + GameData.selectedRow);
        break;
      case 4:
        GameData.keyFound = true;
        break;
      default:
        stock = GameData.counters;
        slot = coinSlot;
        amount = Math.abs(AppHost.randomInt()) % 5 + 1;
        limit = 100;
        break;
    } 
    if (stock != null) {
      // The first coin pickup opens message 5 with both softkeys hidden.
      if (actors[touchedActor - 1].dropType == 5 && !GameData.coinMessageShown) {
        GameData.coinMessageShown = true;
        messageOpen = true;
        messageIndex = 5;
        textScroll = 0;
        leftSoftkeyText = 0;
        rightSoftkeyText = 0;
      } 
      // The strict test caps the stock at limit. Example: stock 97 with amount 1 and limit 99
      // becomes 98; at 98 it is set to 99, and the pickup loses its bounds but stays visible.
      if (stock[slot] < limit - amount) {
        stock[slot] += amount;
        actors[touchedActor - 1].sprite.visible = false;
        actors[touchedActor - 1].bounds = null;
      } else {
        actors[touchedActor - 1].bounds = null;
        stock[slot] = limit;
      } 
    } else if (lifeValue != -1) {
      if (lifeValue < limit)
        addEnergy(3); 
      actors[touchedActor - 1].sprite.visible = false;
      actors[touchedActor - 1].bounds = null;
    } else {
      actors[touchedActor - 1].sprite.visible = false;
      actors[touchedActor - 1].bounds = null;
    } 
    // 25 coins across both slots buy the next reward, taken from the current slot; if that slot
    // goes negative, it borrows from the other. Example: counters 10 and 20 with coinSlot 0 give
    // -15, which then becomes 0 and 5.
    int reward = 25;
    if (GameData.counters[0] + GameData.counters[1] >= reward) {
      if (GameData.coinRewards == 0) {
        GameData.coinRewards++;
        GameData.counters[coinSlot] -= reward;
        messageOpen = true;
        messageIndex = 6;
        textScroll = 0;
        leftSoftkeyText = 0;
        rightSoftkeyText = 0;
      } else if (GameData.coinRewards == 1) {
        GameData.coinRewards++;
        GameData.counters[coinSlot] -= reward;
        messageOpen = true;
        messageIndex = 7;
        textScroll = 0;
        leftSoftkeyText = 0;
        rightSoftkeyText = 0;
      } else if (GameData.coinRewards == 2) {
        GameData.coinRewards++;
        GameData.counters[coinSlot] -= reward;
        messageOpen = true;
        messageIndex = 8;
        textScroll = 0;
        leftSoftkeyText = 0;
        rightSoftkeyText = 0;
      } 
      if (GameData.counters[coinSlot] < 0) {
        GameData.counters[1 - coinSlot] += GameData.counters[coinSlot];
        GameData.counters[coinSlot] = 0;
      } 
    } 
  }
  
  /**
   * Per-tick logic for normal stages: hero movement on moveTick 0, the swing and shot states, then
   * on aiTick 0 the enemy and platform AI.
   */
  public void updatePlayMode() {
    updateAttackState();
    switch (heroState) {
      case 0:
        if (moveTick == 0 && moving) {
          hero.face(dirX, dirY);
          touchedActor = hero.findBlockingUnit(dirX, dirY);
          if (touchedActor == 0) {
            terrainMask = hero.getTerrainMask(dirX, dirY);
            terrainMask = terrainMask & 0x8 | terrainMask & 0x4 | terrainMask & 0x2;
            if (terrainMask == 0) {
              onPlatform = false;
              hero.move(dirX, dirY);
              break;
            } 
            if (onPlatform) {
              hero.sprite.posX = platformOffsetX + actors[platformIndex].sprite.posX;
              hero.sprite.posY = platformOffsetY + actors[platformIndex].sprite.posY;
            } 
            break;
          } 
          if (actors[touchedActor - 1].kind == 1) {
            if (onPlatform) {
              int index = touchedActor - 1;
              if (index != platformIndex) {
                platformOffsetX = hero.sprite.posX - actors[index].sprite.posX;
                platformOffsetY = hero.sprite.posY - actors[index].sprite.posY;
              } 
              platformIndex = index;
              hero.sprite.posX = platformOffsetX + actors[platformIndex].sprite.posX;
              hero.sprite.posY = platformOffsetY + actors[platformIndex].sprite.posY;
              hero.move(dirX, dirY);
              platformOffsetX = hero.sprite.posX - actors[platformIndex].sprite.posX;
              platformOffsetY = hero.sprite.posY - actors[platformIndex].sprite.posY;
            } else {
              platformIndex = touchedActor - 1;
              hero.move(dirX, dirY);
              platformOffsetX = hero.sprite.posX - actors[platformIndex].sprite.posX;
              platformOffsetY = hero.sprite.posY - actors[platformIndex].sprite.posY;
              onPlatform = true;
            } 
            if (actors[touchedActor - 1].typeId == 31) {
              hero.move(dirX, dirY);
              falling = true;
              stageMode = 3;
              stopMusic();
              musicPlayer = playSound(musicPlayer, "/fall", 1);
            } 
            break;
          } 
          if (actors[touchedActor - 1].kind == 7) {
            collectItem();
            terrainMask = hero.getTerrainMask(dirX, dirY);
            terrainMask = terrainMask & 0x8 | terrainMask & 0x4 | terrainMask & 0x2;
            if (terrainMask == 0) {
              onPlatform = false;
              hero.move(dirX, dirY);
              break;
            } 
            if (onPlatform) {
              hero.sprite.posX = platformOffsetX + actors[platformIndex].sprite.posX;
              hero.sprite.posY = platformOffsetY + actors[platformIndex].sprite.posY;
            } 
          } 
          break;
        } 
        if (onPlatform) {
          hero.sprite.posX = platformOffsetX + actors[platformIndex].sprite.posX;
          hero.sprite.posY = platformOffsetY + actors[platformIndex].sprite.posY;
        } 
        break;
      case 1:
        if (swingTimer < 4)
          setAttackSprite(hero, dirX, dirY); 
        if (swingTimer == 1) {
          touchedActor = hero.findCollidingUnit(dirX, dirY);
          if (touchedActor == 0) {
            touchedActor = hero.findCollidingUnit(-dirX, dirY);
            if (touchedActor == 0)
              touchedActor = hero.findCollidingUnit(dirX, -dirY); 
          } 
          if (touchedActor != 0) {
            Unit struck = actors[touchedActor - 1];
            if (struck.kind >= 3 && struck.kind <= 6) {
              hitPoint[0] = struck.sprite.getCenterX();
              hitPoint[1] = struck.sprite.getCenterY();
              hitActor = touchedActor - 1;
              hitTimer = 0;
              hitDirX = dirX;
              hitDirY = dirY;
              hitKind = 0;
            } 
            damageEnemy(touchedActor - 1, false);
          } 
          break;
        } 
        if (swingTimer >= 4 && !attackHeld)
          setIdleSprite(hero, dirX, dirY); 
        break;
      case 2: {
        Unit target = actors[targetIndex];
        if (shotTimer == 0)
          GameData.playerStats[GameData.weaponIndex]--; 
        if (shotTimer < 3) {
          moveActorSprite(hero, dirX, dirY);
          break;
        } 
        if (shotTimer == 3) {
          hitPoint[0] = target.sprite.getCenterX();
          hitPoint[1] = target.sprite.getCenterY();
          hitActor = targetIndex;
          hitTimer = 0;
          hitDirX = dirX;
          hitDirY = dirY;
          damageEnemy(targetIndex, true);
          hitKind = 1;
        } 
        break;
      }
      default:
        break;
    } 
    if (aiTick == 0) {
      if (hitTimer >= 4) {
        hitActor = 0;
      } else {
        hitTimer++;
      } 
      // The actor just hit is pushed instead of thinking. Otherwise an enemy patrols its waypoints
      // in state 0 until the hero comes within 65, then chases in state 1. When it gives up it
      // faces away from the hero. The gap between 65 and 75 stops it flipping at a single
      // distance.
      for (int i = 0; i < actorCount; i++) {
        if (actors[i] != hero) {
          Unit actor = actors[i];
          if (actor.kind >= 3 && actor.kind <= 6 && actor.kind != 5) {
            if (i == hitActor) {
              moveActor(i, hitDirX, hitDirY);
            } else {
              switch (actor.state) {
                case 0:
                  if (hero.distanceTo(actor) < 65 && !gameOver) {
                    actor.state = 1;
                    actor.aiTimer = -1;
                    break;
                  } 
                  actor.advanceWaypoint();
                  break;
                case 1:
                  // A nonzero aiTimer lets a chase cycle already under way finish even once the
                  // hero is beyond 75.
                  if (!gameOver && (hero.distanceTo(actor) <= 75 || actor.aiTimer != 0)) {
                    updateActorAI(actor, hero);
                    break;
                  } 
                  actor.state = 0;
                  setIdleSprite(actor, AppHost.sign(actor.sprite.getCenterX() - hero.sprite.getCenterX()),
                      AppHost.sign(actor.sprite.getCenterY() - (hero.sprite.posY + hero.sprite.height - 15)));
                  break;
                default:
                  break;
              } 
            } 
          } else if (actor.kind == 1) {
            actor.advanceWaypoint();
          } 
        } 
      } 
    } 
  }
  
  /**
   * During a fall, ticks 1 to 4 only turn the hero; ticks 5 to 8 drop it a quarter of its height
   * each and raise cropLevel, and tick 8 also starts game over. Outside a fall it only refreshes
   * touchedActor along the last move, so exits still register in mode 3.
   */
  public void updateFall() {
    if (falling) {
      fallTimer++;
      hero.face(dirX, dirY);
      if (fallTimer > 4) {
        hero.sprite.posY += hero.sprite.height / 4;
        hero.sprite.cropLevel = fallTimer - 4;
      } 
      if (fallTimer == 8)
        triggerGameOver(); 
      return;
    } 
    touchedActor = hero.findBlockingUnit(hero.lastDx, hero.lastDy);
  }
  
  /**
   * Draw order decides what shows. The pause menu replaces everything, followed in priority by the
   * message, intro and briefing overlays. Only otherwise is the scene drawn, then boss effects,
   * hit marker, aim box, shot, enemy effects, ropes, HUD, fade and game-over text.
   */
  public void render(Graphics graphics) {
    if (menuOpen) {
      int gap = 10;
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, SceneView.viewWidth, SceneView.viewHeight);
      GameData.titleScreen.render(graphics);
      int y = GameScreen2.baseY;
      drawSoftkeys(graphics);
      if (helpOpen) {
        GameData.titleScreen.drawBanner(graphics);
        GameData.titleScreen.drawCredits(graphics);
        return;
      } 
      if (briefingOpen) {
        drawScrollText(graphics);
        return;
      } 
      if (!quitPromptOpen) {
        AppHost.setFont(0);
        // Title and items are centred on their measured width, and the cursor image sits 5 to the
        // left of the selected item.
        AppHost.drawString(graphics, GameCanvas.levelData, menuTitleText, SceneView.viewWidth / 2 - AppHost.measureWidth(GameCanvas.levelData, menuTitleText) / 2, y, 0, 4 | 0x10);
        int itemY = y + (AppHost.lineSpacing(0) + gap);
        for (int i = 0; i < 5; i++) {
          AppHost.drawString(graphics, GameCanvas.levelData, menuItemTexts[i], SceneView.viewWidth / 2 - AppHost.measureWidth(GameCanvas.levelData, menuItemTexts[i]) / 2, itemY, 0, 4 | 0x10);
          if (menuCursor == i) {
            Image cursor = GameScreen2.cursorImage;
            int itemX = SceneView.viewWidth / 2 - AppHost.measureWidth(GameCanvas.levelData, menuItemTexts[i]) / 2;
            graphics.drawImage(cursor, itemX - (GameScreen2.cursorImage.getWidth() + 5), itemY, 0);
          } 
          itemY += AppHost.lineSpacing(0);
        } 
        return;
      } 
      GameData.titleScreen.drawItemList(graphics, GameScreen2.quitPromptLines, GameScreen2.quitPromptLineCount, GameScreen2.subCursor);
      return;
    } 
    if (messageOpen) {
      drawMessage(graphics);
      drawSoftkeys(graphics);
      return;
    } 
    if (introOpen) {
      drawIntro(graphics);
      drawSoftkeys(graphics);
      return;
    } 
    if (briefingShown) {
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, SceneView.viewWidth, SceneView.viewHeight);
      leftSoftkeyText = 0;
      rightSoftkeyText = moreText;
      drawScrollText(graphics);
      drawSoftkeys(graphics);
      return;
    } 
    scene.drawVisibleCells(graphics);
    graphics.setClip(0, 0, SceneView.viewWidth, SceneView.viewHeight);
    if (bossActive)
      drawBossEffects(graphics); 
    if (boss != null && stageMode == 3)
      drawBossShadow(graphics); 
    // Shots with weapons 1 and 2 also draw the struck actor's effect sprite for hitTimer 0 to 2,
    // cycling its frames. Every hit then draws an X whose arm length is hitTimer + 2.
    if (hitActor != 0) {
      if (hitKind == 1 && hitTimer <= 2) {
        Unit struck = actors[hitActor];
        AnimatedSprite effect = null;
        switch (GameData.weaponIndex) {
          case 1:
            effect = struck.indicatorSprite;
            break;
          case 2:
            effect = struck.bubbleSprite;
            break;
          default:
            break;
        } 
        if (GameData.weaponIndex != 0) {
          effect.setFrameIndex(hitTimer % 3);
          effect.posX = struck.sprite.getCenterX() - SceneView.cameraX - effect.width / 2;
          effect.posY = struck.sprite.getCenterY() - SceneView.cameraY - effect.height / 2;
          effect.draw(graphics);
        } 
      } 
      int size = hitTimer + 2;
      int camX = SceneView.cameraX;
      int camY = SceneView.cameraY;
      graphics.setColor(65280);
      graphics.drawLine(hitPoint[0] - camX, hitPoint[1] - camY, hitPoint[0] - camX + size, hitPoint[1] - camY + size);
      graphics.drawLine(hitPoint[0] - camX, hitPoint[1] - camY, hitPoint[0] - camX - size, hitPoint[1] - camY + size);
      graphics.drawLine(hitPoint[0] - camX, hitPoint[1] - camY, hitPoint[0] - camX + size, hitPoint[1] - camY - size);
      graphics.drawLine(hitPoint[0] - camX, hitPoint[1] - camY, hitPoint[0] - camX - size, hitPoint[1] - camY - size);
    } 
    // The aim box is drawn only on mode-0 stages, and only while the current weapon has stock.
    if (stageMode == 0 && targetIndex != -1 && GameData.playerStats[GameData.weaponIndex] != 0)
      drawSelectBox(graphics, targetIndex); 
    if (heroState == 2 && shotTimer >= 1 && shotTimer <= 3) {
      if (GameData.weaponIndex == 0) {
        graphics.setColor(16776960);
      } else if (GameData.weaponIndex == 1) {
        graphics.setColor(16711680);
      } else {
        graphics.setColor(11206570);
      } 
      // The line starts three steps from the hero's centre and grows four steps per tick, each
      // step being (4*dirX, 2*dirY). Example: at shotTimer 2 facing (1,1), it starts 12,6 from the
      // centre and extends 32,16 further. The projectile frame is 3 per quadrant plus the weapon:
      // facing (1,-1) with weapon 2 gives 3*1 + 2 = 5.
      int length = shotTimer * 4;
      int stepX = 4 * dirX;
      int stepY = 2 * dirY;
      int startX = hero.sprite.getCenterX() + 3 * stepX - SceneView.cameraX;
      int startY = hero.sprite.getCenterY() + 3 * stepY - SceneView.cameraY;
      int endX = startX + length * stepX;
      int endY = startY + length * stepY;
      graphics.drawLine(startX, startY, endX, endY);
      hero.projectileSprite.posX = endX + stepX;
      hero.projectileSprite.posY = endY + stepY;
      int frame = 3 * (((dirX > 0) ? 1 : 0) + ((dirY > 0) ? 2 : 0)) + GameData.weaponIndex;
      hero.projectileSprite.setFrameIndex(frame);
      hero.projectileSprite.draw(graphics);
    } 
    for (int i = 0; i < actorCount; i++) {
      // A kind-6 actor in state 1 is drawn as a glow circle with three nested core circles around
      // its stored points.
      if (actors[i].kind == 6) {
        if (actors[i].state == 1) {
          graphics.setColor(3158064);
          int glow = actors[i].glowSize;
          graphics.fillArc(actors[i].glowX - glow / 2 - SceneView.cameraX, actors[i].glowY - glow / 2 - SceneView.cameraY, glow, glow, 0, 360);
          graphics.setColor(16757760);
          int core = actors[i].coreSize;
          graphics.fillArc(actors[i].coreX - core / 2 - SceneView.cameraX, actors[i].coreY - core / 2 - SceneView.cameraY, core, core, 0, 360);
          graphics.setColor(16711680);
          int inner = actors[i].coreSize - 4;
          graphics.fillArc(actors[i].coreX - inner / 2 - SceneView.cameraX, actors[i].coreY - inner / 2 - SceneView.cameraY, inner, inner, 0, 360);
          graphics.setColor(10485760);
          int center = actors[i].coreSize - 6;
          graphics.fillArc(actors[i].coreX - center / 2 - SceneView.cameraX, actors[i].coreY - center / 2 - SceneView.cameraY, center, center, 0, 360);
        } 
      } else if (actors[i].kind == 3 && actors[i].state == 1 && actors[i].aiTimer <= 25 && actors[i].aiTimer != -1) {
        AnimatedSprite alert;
        if (stageId >= 8) {
          alert = actors[i].bubbleSprite;
        } else {
          alert = actors[i].indicatorSprite;
        } 
        alert.posX = actors[i].sprite.getCenterX() - alert.width / 2 - SceneView.cameraX;
        alert.posY = actors[i].sprite.getCenterY() - alert.height / 2 - SceneView.cameraY;
        alert.draw(graphics);
      } 
    } 
    if (stageMode == 1) {
      for (int i = 0; i < 10; i++) {
        if (ropeActors[i] != -1) {
          Unit rope = actors[ropeActors[i]];
          graphics.setColor(9240420);
          graphics.drawLine(rope.dialogRect[0], rope.dialogRect[1], rope.dialogRect[2], rope.dialogRect[3]);
          graphics.drawLine(rope.dialogRect[0] - 1, rope.dialogRect[1] - 1, rope.dialogRect[2] - 1, rope.dialogRect[3] - 1);
          graphics.drawLine(rope.dialogRect[0] + 1, rope.dialogRect[1] + 1, rope.dialogRect[2] + 1, rope.dialogRect[3] + 1);
          graphics.setColor(0);
          graphics.drawLine(rope.dialogRect[0], rope.dialogRect[1] + 10, rope.dialogRect[2] + 1, rope.dialogRect[3] + 10);
        } 
      } 
    } 
    drawHud(graphics);
    if (transitioning)
      if (fadeOut) {
        drawFadeOut(graphics);
      } else {
        drawFadeIn(graphics);
      }  
    if (gameOver)
      drawGameOver(graphics); 
  }
  
  /**
   * Waits for the fade to finish, undoes any fall crop and mode 3, then shows the game-over text
   * under the hero. With continues left it also prints the live count as a zero-terminated number
   * in a commonData scratch area, followed by a text chosen by whether the load-time copy was
   * exactly 1. The hero sprite is drawn on every call, including during the fade.
   */
  public void drawGameOver(Graphics graphics) {
    if (!transitioning) {
      if (falling) {
        hero.sprite.cropLevel = 0;
        stageMode = 0;
        falling = false;
      } 
      AppHost.setFont(1);
      GameData.titleScreen.fillScreen(graphics, 0, 0, 0);
      hero.sprite.setFrameIndex(3);
      byte[] common = GameCanvas.commonData;
      byte[] text = GameCanvas.levelData;
      int numberOffset = 1927 + AppHost.readShort(common, 274);
      int y = hero.sprite.posY - SceneView.cameraY + hero.sprite.height;
      if (continuesLeft == 0) {
        leftSoftkeyText = playLeftText;
        rightSoftkeyText = 0;
        int width = AppHost.measureWidth(text, gameOverTexts[1]);
        int x = (SceneView.viewWidth - width) / 2;
        AppHost.drawString(graphics, text, gameOverTexts[1], x, y, 0, 0);
      } else {
        int variant = 0;
        if (continuesLeft == 1)
          variant = 1; 
        int width = AppHost.measureWidth(text, gameOverTexts[0]);
        int x = (SceneView.viewWidth - width) / 2;
        AppHost.drawString(graphics, text, gameOverTexts[0], x, y, 0, 0);
        common[numberOffset + AppHost.writeNumber(GameData.continues, common, numberOffset)] = 0;
        int numberWidth = AppHost.measureWidth(common, numberOffset);
        // The +1 skips the first byte of the chosen text, both when measuring it and when drawing
        // it after the number.
        int lineWidth = numberWidth + AppHost.measureWidth(text, gameOverTexts[2 + variant] + 1);
        int lineX = (SceneView.viewWidth - lineWidth) / 2;
        int lineY = y + AppHost.lineSpacing(1);
        AppHost.drawString(graphics, common, numberOffset, lineX, lineY, 0, 0);
        AppHost.drawString(graphics, text, gameOverTexts[2 + variant] + 1, lineX + numberWidth, lineY, 0, 0);
      } 
      drawSoftkeys(graphics);
    } 
    hero.sprite.drawCameraRelative(graphics, true);
  }
  
  public static void drawPortalIfSet(Graphics graphics) {
    if (portalActor != null)
      drawPortal(graphics); 
  }
  
  /**
   * Draws four 10-long corner brackets around the sprite of targetIndex, in the colour of the
   * current weapon.
   */
  public void drawSelectBox(Graphics graphics, int index) {
    int corner = 10;
    if (GameData.weaponIndex == 0) {
      graphics.setColor(16776960);
    } else if (GameData.weaponIndex == 1) {
      graphics.setColor(16711680);
    } else {
      graphics.setColor(11206570);
    } 
    int left = actors[targetIndex].sprite.getCenterX() - SceneView.cameraX - actors[targetIndex].sprite.width / 2;
    int top = actors[targetIndex].sprite.getCenterY() - SceneView.cameraY - actors[targetIndex].sprite.height / 2;
    int right = left + actors[targetIndex].sprite.width;
    int bottom = top + actors[targetIndex].sprite.height;
    graphics.drawLine(left, top, left, top + corner);
    graphics.drawLine(left, top, left + corner, top);
    graphics.drawLine(right, top, right - corner, top);
    graphics.drawLine(right, top, right, top + corner);
    graphics.drawLine(left, bottom, left, bottom - corner);
    graphics.drawLine(left, bottom, left + corner, bottom);
    graphics.drawLine(right, bottom, right, bottom - corner);
    graphics.drawLine(right, bottom, right - corner, bottom);
  }
  
  /**
   * Mode 0 shows hearts, the hit flash, ammo, the key on stage 2 and coins. Mode 1 shows only the
   * flag bar while the hero carries a flag, and mode 3 shows letterbox bars.
   */
  public void drawHud(Graphics graphics) {
    if (stageMode == 0) {
      drawHearts(graphics);
      if (hitFlash)
        drawFlash(graphics); 
      drawAmmo(graphics);
      if (GameData.keyFound && stageId == 2)
        drawKey(graphics); 
    } else if (stageMode == 1) {
      if (hero.state != 0)
        drawHealthBar(graphics); 
    } else if (stageMode == 3) {
      drawLetterbox(graphics);
    } 
    if (stageMode != 3 && stageMode != 1)
      drawCoinCount(graphics); 
  }
  
  /**
   * Alternates the border on and off for 10 frames, so it is visible on 5 of them, then clears
   * hitFlash and resets its counters.
   */
  public void drawFlash(Graphics graphics) {
    int border = 5;
    if (flashFrames < 10) {
      if (flashOn) {
        flashOn = false;
      } else {
        flashOn = true;
        graphics.setColor(255, 0, 0);
        graphics.fillRect(0, 0, SceneView.viewWidth, border);
        graphics.fillRect(0, SceneView.viewHeight - border, SceneView.viewWidth, border);
        graphics.fillRect(0, 0, border, SceneView.viewHeight);
        graphics.fillRect(SceneView.viewWidth - border, 0, border, SceneView.viewHeight);
      } 
      flashFrames++;
    } else {
      hitFlash = false;
      flashOn = false;
      flashFrames = 0;
    } 
  }
  
  /**
   * Each bar is half of 33% of the screen height.
   */
  public void drawLetterbox(Graphics graphics) {
    int barHeight = GameScreen2.heightPercent(33) / 2;
    int width = SceneView.viewWidth;
    graphics.setColor(0);
    graphics.fillRect(0, 0, width, barHeight);
    graphics.fillRect(0, SceneView.viewHeight - barHeight, width, barHeight);
  }
  
  public void drawSoftkeys(Graphics graphics) {
    int font = 1;
    if (leftSoftkeyText != 0)
      AppHost.drawSoftkey(graphics, GameCanvas.levelData, leftSoftkeyText, font, false, 510414631, 417115249, 2); 
    if (rightSoftkeyText != 0)
      AppHost.drawSoftkey(graphics, GameCanvas.levelData, rightSoftkeyText, font, true, 510414631, 417115249, 2); 
  }
  
  /**
   * The scale depends on what is shown. Hero state 1 uses fadeTicks out of 200, state 2 uses
   * holdTicks out of 150, and otherwise the boss's health out of 100, drawn 20 lower. The fill is
   * 85*value/barMax, so boss health 50 fills 42. The frame is a left cap, eight middle pieces and
   * an end cap.
   */
  public void drawHealthBar(Graphics graphics) {
    int barWidth = 85;
    int value = 0;
    int y = 10;
    if (hero.state == 1) {
      barMax = 200;
      value = hero.fadeTicks;
      graphics.setColor(16711680);
    } else if (hero.state == 2) {
      barMax = 150;
      value = hero.holdTicks;
      graphics.setColor(65535);
    } else if (bossActive) {
      barMax = 100;
      value = boss.health;
      graphics.setColor(8388608);
      y += 20;
    } 
    int fill = barWidth * value / barMax;
    graphics.fillRect(barImages[0].getWidth() + 3, y + 2, fill, 5);
    graphics.drawImage(barImages[0], 5, y, 0);
    int i;
    for (i = 0; i < 8; i++) {
      int x = 5 + barImages[0].getWidth() + i * barImages[1].getWidth();
      graphics.drawImage(barImages[1], x, y, 0);
    } 
    int endX = 5 + barImages[0].getWidth() + i * barImages[1].getWidth();
    graphics.drawImage(barImages[2], endX, y, 0);
  }
  
  /**
   * Each heart holds three hit points. The heart at index full shows frame 3 - rest, and the ones
   * after it show frame 3. Example: 7 points with selectedRow 1 draw three hearts as frames 0, 0
   * and 2.
   */
  public void drawHearts(Graphics graphics) {
    int full = GameData.hitPoints / 3;
    int rest = GameData.hitPoints - full * 3;
    for (int i = 0; i < 2 + GameData.selectedRow; i++) {
      if (i < full) {
        heartSprite.setFrameIndex(0);
      } else if (i == full) {
        heartSprite.setFrameIndex(3 - rest);
      } else {
        heartSprite.setFrameIndex(3);
      } 
      heartSprite.posX = 5 + heartSprite.width * i;
      heartSprite.posY = 5;
      heartSprite.draw(graphics);
    } 
  }
  
  /**
   * Builds the text in a commonData scratch area: a fixed prefix byte, the count written by
   * AppHost.writeNumber, and a terminator. Icon and text are right-aligned 5 from the screen edge.
   */
  public void drawCoinCount(Graphics graphics) {
    byte[] common = GameCanvas.commonData;
    int offset = 1927 + AppHost.readShort(common, 274);
    common[offset + 1 + AppHost.writeNumber(GameData.counters[coinSlot], common, offset + 1)] = 0;
    common[offset] = 42;
    AppHost.setFont(0);
    int width = AppHost.measureWidth(common, offset);
    int x = SceneView.viewWidth - (coinIcon.getWidth() + width + 5);
    graphics.drawImage(coinIcon, x, 5, 0);
    AppHost.drawString(graphics, common, offset, x + coinIcon.getWidth(), 8, 0, 4 | 0x10);
  }
  
  /**
   * Stock never exceeds 99, so two ASCII digits are enough; a stock of 7 is drawn as 0 followed by
   * 7.
   */
  public void drawAmmo(Graphics graphics) {
    this.ammoText[0] = 42;
    int tens = GameData.playerStats[GameData.weaponIndex] / 10;
    int ones = GameData.playerStats[GameData.weaponIndex] - tens * 10;
    this.ammoText[1] = (byte)(tens + 48);
    this.ammoText[2] = (byte)(ones + 48);
    this.ammoText[3] = 0;
    weaponSprite.posX = SceneView.viewWidth / 2 - weaponSprite.width;
    weaponSprite.posY = SceneView.viewHeight - weaponSprite.height - 5;
    weaponSprite.setFrameIndex(GameData.weaponIndex);
    weaponSprite.draw(graphics);
    AppHost.setFont(0);
    AppHost.drawString(graphics, this.ammoText, 0, SceneView.viewWidth / 2, weaponSprite.posY, 0, 4 | 0x10);
  }
  
  public void drawKey(Graphics graphics) {
    int x = SceneView.viewWidth / 2 - GameData.iconImages[29].getWidth() / 2;
    graphics.drawImage(GameData.iconImages[29], x, 5, 0);
  }
  
  public void drawScrollText(Graphics graphics) {
    hasMoreText = false;
    AppHost.setFont(0);
    int titleX = GameScreen2.scaleWidth(50) - AppHost.measureWidth(GameCanvas.levelData, menuItemTexts[1]) / 2;
    int y = GameScreen2.baseY;
    int bottom;
    if (textScroll == 0) {
      AppHost.drawString(graphics, GameCanvas.levelData, menuItemTexts[1], titleX, y, 0, 0);
      bottom = GameScreen2.remainingHeight(1) - AppHost.lineSpacing(0);
      y += AppHost.lineSpacing(0);
    } else {
      bottom = GameScreen2.remainingHeight(1);
    } 
    AppHost.setFont(1);
    int left = GameScreen2.scaleWidth(5);
    int row = 0;
    if (briefingIndex != -1) {
      for (int i = 0; i < GameData.briefingLineCounts[briefingIndex - GameData.briefingBase]; i++) {
        if (i + 1 >= textScroll) {
          int lineY = y + row++ * AppHost.lineSpacing(1);
          if (lineY <= bottom) {
            AppHost.drawString(graphics, GameCanvas.levelData, GameData.briefingLines[briefingIndex - GameData.briefingBase][i], left, lineY, 0, 0);
            if (i + 1 == GameData.briefingLineCounts[briefingIndex - GameData.briefingBase])
              hasMoreText = false; 
          } else {
            hasMoreText = true;
          } 
        } 
      } 
    } 
    if (briefingShown) {
      rightSoftkeyText = moreText;
    } else if (hasMoreText) {
      rightSoftkeyText = moreText;
    } else {
      rightSoftkeyText = 0;
    } 
    if (briefingShown) {
      if (briefingTimer > 0) {
        briefingTimer -= GameCanvas.frameDelay;
      } else {
        textScroll = 0;
        briefingShown = false;
        transitioning = true;
        leftSoftkeyText = playLeftText;
        rightSoftkeyText = playRightText;
      } 
    } 
  }
  
  /**
   * Copies 33 rows of 9 signed bytes from commonData into GameData.boundsTable; row i starts at
   * 762 + 9*i.
   */
  public static void loadBoundsTable() {
    int rows = 33;
    GameData.boundsTable = new int[rows][9];
    for (int i = 0; i < rows; i++) {
      for (int j = 0; j < 9; j++)
        GameData.boundsTable[i][j] = GameCanvas.commonData[762 + i * 9 + j]; 
    } 
  }
  
  /**
   * The maximum is three hit points per heart with 2 + selectedRow hearts, which gives 9 for
   * selectedRow 1.
   */
  public static void resetEnergy() {
    GameData.hitPoints = 3 * (2 + GameData.selectedRow);
  }
  
  /**
   * Adds only when below the maximum and clamps any overshoot. Example: 8 + 3 with a maximum of 9
   * becomes 9.
   */
  public static void addEnergy(int amount) {
    if (GameData.hitPoints < 3 * (2 + GameData.selectedRow)) {
      GameData.hitPoints += amount;
      if (GameData.hitPoints > 3 * (2 + GameData.selectedRow)) resetEnergy();
    } 
  }
  
  /**
   * The left softkey codes return to the title screen. The right softkey codes, while continues
   * remain, spend one, reload the save, refill hit points, lock input and reload the current stage
   * through the title screen.
   */
  public void onGameOverKey(int key) {
    switch (key) {
      case 16384:
      case 4194304:
        returnToTitle();
        break;
      case 32768:
      case 2097152:
        if (GameData.continues > 0) {
          GameData.continues--;
          GameScreen2.loadSave(false);
          resetEnergy();
          GameScreen2.inputLocked = true;
          GameScreen2.startLoad(true, stageId);
          Sphinx.host.setScreen(GameData.titleScreen);
        } 
        break;
      default:
        break;
    } 
  }
  
  /**
   * Fills an ellipse in colour A, then four nested ellipses alternating B and A, each a quarter
   * smaller than the last and inset by portalRingOffset. The offset grows by one per frame; once
   * past stepX/2 it wraps to 0 and the colours swap. Example: width 40 gives stepX 10, so the
   * offset runs 0 to 5 and wraps after six frames.
   */
  public static void drawPortal(Graphics graphics) {
    int x = portalActor.sprite.posX;
    int y = portalActor.sprite.posY;
    int width = portalActor.sprite.width;
    int height = portalActor.sprite.height;
    int stepX = width / 4;
    int stepY = height / 4;
    boolean alternate = false;
    if (portalPhase) {
      portalColorA = 13158655;
      portalColorB = 6579400;
    } else {
      portalColorB = 13158655;
      portalColorA = 6579400;
    } 
    graphics.setColor(portalColorA);
    graphics.fillArc(x, y, width, height, 0, 360);
    for (int i = 0; i < 4; i++) {
      if (alternate) {
        graphics.setColor(portalColorA);
        alternate = false;
      } else {
        graphics.setColor(portalColorB);
        alternate = true;
      } 
      graphics.fillArc(x + portalRingOffset, y + portalRingOffset, width - 2 * portalRingOffset, height - 2 * portalRingOffset, 0, 360);
      x += stepX / 2;
      y += stepY / 2;
      width -= stepX;
      height -= stepY;
    } 
    portalRingOffset++;
    if (portalRingOffset > stepX / 2) {
      portalRingOffset = 0;
      if (portalPhase) {
        portalPhase = false;
      } else {
        portalPhase = true;
      } 
    } 
  }
  
  /**
   * Each frame grows black borders inward from all four edges by fadeStep percent. At 50 each
   * border covers half the screen, so with a step of 5 the fade takes 10 frames. Then
   * transitioning ends and any pending stage load starts.
   */
  private void drawFadeOut(Graphics graphics) {
    graphics.setColor(0);
    fadeProgress += fadeStep;
    graphics.fillRect(0, 0, SceneView.viewWidth, GameScreen2.heightPercent(fadeProgress));
    int bottomY = SceneView.viewHeight - GameScreen2.scaleHeight(fadeProgress);
    graphics.fillRect(0, bottomY, SceneView.viewWidth, GameScreen2.heightPercent(fadeProgress));
    graphics.fillRect(0, 0, GameScreen2.widthPercent(fadeProgress), SceneView.viewHeight);
    int rightX = SceneView.viewWidth - GameScreen2.scaleWidth(fadeProgress);
    graphics.fillRect(rightX, 0, GameScreen2.widthPercent(fadeProgress), SceneView.viewHeight);
    if (fadeProgress >= 50) {
      transitioning = false;
      fadeProgress = 0;
      if (nextStage != -1)
        enterNextStage(); 
    } 
  }
  
  /**
   * A fadeProgress of 0 on entry means a fresh fade, which starts fully covered at 50. The borders
   * then shrink by fadeStep per frame until they reach 0.
   */
  private void drawFadeIn(Graphics graphics) {
    graphics.setColor(0);
    if (fadeProgress == 0) {
      fadeProgress = 50;
    } else {
      fadeProgress -= fadeStep;
    } 
    graphics.fillRect(0, 0, SceneView.viewWidth, GameScreen2.heightPercent(fadeProgress));
    int bottomY = SceneView.viewHeight - GameScreen2.scaleHeight(fadeProgress);
    graphics.fillRect(0, bottomY, SceneView.viewWidth, GameScreen2.heightPercent(fadeProgress));
    graphics.fillRect(0, 0, GameScreen2.widthPercent(fadeProgress), SceneView.viewHeight);
    int rightX = SceneView.viewWidth - GameScreen2.scaleWidth(fadeProgress);
    graphics.fillRect(rightX, 0, GameScreen2.widthPercent(fadeProgress), SceneView.viewHeight);
    if (fadeProgress <= 0)
      transitioning = false; 
  }
  
  /**
   * Closes the music player before GameScreen2 starts loading nextStage, and hands the display to
   * the title screen.
   */
  private void enterNextStage() {
    stopMusic();
    closePlayer(musicPlayer);
    GameScreen2.startLoad(true, nextStage);
    Sphinx.host.setScreen(GameData.titleScreen);
  }
  
  /**
   * Draws intro lines from textScroll downward until one would start below remainingHeight(1);
   * setting line to the count ends the loop.
   */
  private void drawIntro(Graphics graphics) {
    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 0, SceneView.viewWidth, SceneView.viewHeight);
    AppHost.setFont(1);
    int row = 0;
    for (int line = textScroll; line < GameData.textLineCounts[introIndex]; line++) {
      int x = GameScreen2.scaleWidth(5);
      int y = row++ * AppHost.lineSpacing(1);
      if (y <= GameScreen2.remainingHeight(1)) {
        AppHost.drawString(graphics, GameCanvas.levelData, GameData.textLines[introIndex][line], x, y, 0, 0);
      } else {
        line = GameData.textLineCounts[introIndex];
      } 
    } 
    leftSoftkeyText = 0;
    rightSoftkeyText = moreText;
  }
  
  /**
   * Same page drawing as drawIntro, for the message chosen by messageIndex.
   */
  private void drawMessage(Graphics graphics) {
    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 0, SceneView.viewWidth, SceneView.viewHeight);
    int row = 0;
    AppHost.setFont(1);
    rightSoftkeyText = moreText;
    for (int line = textScroll; line < GameData.textLineCounts[messageIndex]; line++) {
      int x = GameScreen2.scaleWidth(5);
      int y = row++ * AppHost.lineSpacing(1);
      if (y <= GameScreen2.remainingHeight(1)) {
        AppHost.drawString(graphics, GameCanvas.levelData, GameData.textLines[messageIndex][line], x, y, 0, 0);
      } else {
        line = GameData.textLineCounts[messageIndex];
        rightSoftkeyText = moreText;
      } 
    } 
  }
  
  /**
   * With sound off, the caller's player is returned unchanged. Otherwise the old player is stopped
   * and closed, and a new one is built from the name, started and returned; errors while starting
   * are ignored.
   */
  public static Player playSound(Player player, String name, int loopCount) {
    if (GameData.soundOff) return player; 
    if (player != null) {
      stopPlayer(player);
      player.close();
      player = null;
    } 
    Player loaded = loadPlayer(player, name, loopCount);
    if (loaded != null) try {
      loaded.start();
    } catch (MediaException mediaException) {}
    return loaded;
  }
  
  /**
   * Closes the player and requests a garbage collection; the caller's reference is left as it was.
   */
  public static void closePlayer(Player player) {
    if (player == null)
      return; 
    player.close();
    System.gc();
  }
  
  /**
   * Stops a player only when sound is on and the player is in the STARTED state; errors are
   * ignored.
   */
  public static void stopPlayer(Player player) {
    if (!GameData.soundOff && player != null && player.getState() == Player.STARTED) try {
        player.stop();
      } catch (MediaException mediaException) {} 
  }
}
