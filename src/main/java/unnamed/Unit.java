/*
 * Models one level actor. loadFromData builds its sprite, patrol path, behaviour kind, hit box and
 * bounds from level bytes. update then runs once per frame and dispatches on switchType and state.
 * Its branches move the unit through advanceWaypoint, pathToTarget and followUnit, which call face
 * and move; they also show bubble or indicator sprites and write shared static state in
 * GameCanvas2 such as ropeActors, pendingSlots, playerFlags and the hero's state.
 * findCollidingUnit and findBlockingUnit test the hit box against other actors' bounds,
 * getTerrainMask tests it against tile edges, and applyShake drives the camera.
 */
package unnamed;

public class Unit {

	/**
	 * kind is the behaviour class. loadFromData derives it from typeId, and -1 marks a unit
	 * without a sprite. Patrol and collision code treat kinds 3 to 6 specially, and update can
	 * later turn a unit into kind 7.
	 */
	public int id, typeId, kind, health;
	/**
	 * After loading, waypointCount includes the spawn point. lastWaypoint is the point just
	 * reached and waypointIndex the current target. direction is +1 or -1 and flips only when
	 * loopMode is not 0.
	 */
	public int lastWaypoint, loopMode, direction, waypointCount, waypointIndex, waitTicks;
	/**
	 * Two ints per point, with the spawn position in pair 0.
	 */
	public int[] waypoints;		// 巡逻路径坐标
	public AnimatedSprite baseSprite, altSprite, projectileSprite, sprite;
	public int stepX, stepY;		// 每步x位移 每步y位移
	/**
	 * switchType selects the update branch; -1 and 200 match no branch, so update only advances
	 * the counters. frameToggle alternates 0 and 1, subFrame cycles 0 to 4 and animTimer cycles 0
	 * to 19.
	 */
	public int switchType, state, frameToggle, animTimer, subFrame, animFrame;
	public int paceCounter, cooldown;
	public int[][] animFrames = new int[17][];
	public AnimatedSprite bubbleSprite, indicatorSprite, deadSprite, pointerSprite;
	public boolean shaking;		// 是否震动
	/**
	 * applyShake lowers shakeTimer by GameCanvas.frameDelay and shakeLerp scales by shakeTimer /
	 * shakeDuration, so both values must be in the same unit.
	 */
	public int shakeDuration = 1000, shakeTimer = 0;	// 震动总时长 震动计时器
	public int moveCounter, frameCounter, directionCount;
	public int collisionCount, bounceCount, pathStep, slotIndex;
	public int lastDx, lastDy;
	public int aiTimer, moveDirX, moveDirY, frameBase, attackFrame, dropType, previousKind;
	public int glowSize, glowX, glowY, coreSize, coreX, coreY;
	/**
	 * When set, bounds is a boundsTable row: four corner offsets x,y from the sprite position at
	 * indices 0 to 7, and the type id at index 8. exitPoints and dialogRect each hold a start and
	 * an end point in screen coordinates.
	 */
	public int[] bounds, exitPoints = new int[4], dialogRect = new int[4];
	public int hitCount, spawnIndex, tileIndex;
	public int holdTicks, fadeTicks, idleTicks, stepCount;
	public int[] cellX = new int[4], cellY = new int[4], slotOffsets = new int[2];
	/**
	 * Four two-point boxes, given as offsets from the sprite centre. The box is picked by a
	 * quadrant index: add 1 for leftward and 2 for upward movement.
	 */
	public int[] slotOccupants = new int[8], slotStamps = new int[8], hitBox = new int[16];	// hitBox 碰撞盒偏移

	public Unit()
	{
		// update has no case for -1, so a fresh unit only ticks its counters until setState gives
		// it a behaviour.
		switchType = -1;
		for (int i = 0; i < 17; i++)
		{
			animFrames[i] = new int[4];
		}
	}

	// 从关卡数据加载单位
	public void loadFromData(int index, byte[] data, int defTable, int pathTable, int unitTable, int[] resourceIds)
	{
		// Each unit has a 2-byte offset in the unit table. The record it points to stores the
		// definition index at +0, x at +2, y at +4 and the path index at +6.
		short record = AppHost.readShort(data, unitTable + index * 2);
		short defIndex = AppHost.readShort(data, record);
		// A definition stores kind, direction count, frame width and frame height as consecutive
		// shorts; the typeId switch below replaces the kind.
		short def = AppHost.readShort(data, defTable + defIndex * 2);
		// 路径子表
		short path = AppHost.readShort(data, pathTable + AppHost.readShort(data, record + 6) * 2);
		kind = AppHost.readShort(data, def);
		directionCount = AppHost.readShort(data, def + 2);
		// 帧宽度
		int frameWidth = AppHost.readShort(data, def + 4);
		// 帧高度
		int frameHeight = AppHost.readShort(data, def + 6);
		int resource = resourceIds[defIndex];

		// 根据精灵引用修正类型和方向数，无效类型直接返回
		switch (resource)
		{
		// These resources give an inert unit with no sprite and no hit box. A fresh unit's bounds
		// also stays null, so other units' collision scans skip it.
		case -1:
		case 14:
		case 22:
		case 25:
		case 26:
			kind = -1;
			switchType = -1;
			hitBox = null;
			sprite = null;
			return;
		// Paired resource ids share one image, so typeId becomes the shared id. Resources 10, 11
		// and 30 are forced to two animation columns.
		case 10:
		case 11:
			resource = 10;
			directionCount = 2;
			break;
		case 20:
		case 23:
			resource = 20;
			break;
		case 30:
			directionCount = 2;
		}
		// 按图片尺寸修正帧宽高
		if (GameData.iconImages[resource].getWidth() / directionCount != frameWidth)
			frameWidth = GameData.iconImages[resource].getWidth() / directionCount;
		// The image decides the frame size, not the data: a 128-pixel-wide image with 4 directions
		// gives 32-pixel frames at the full image height.
		if (GameData.iconImages[resource].getHeight() != frameHeight)
			frameHeight = GameData.iconImages[resource].getHeight();
		// 创建主精灵
		baseSprite = new AnimatedSprite(GameData.iconImages[resource], frameWidth, frameHeight, resource);
		sprite = baseSprite;
		sprite.posX = AppHost.readShort(data, record + 2);
		sprite.posY = AppHost.readShort(data, record + 4);
		// 巡逻模式
		loopMode = AppHost.readShort(data, path + 2);
		// 巡逻点数
		waypointCount = AppHost.readShort(data, path);
		// The path block stores the point count at +0, the loop mode at +2 and 4-byte points from
		// +4. The array holds one pair more than the data because the spawn is prepended, so 3
		// points give 8 ints.
		waypoints = new int[(waypointCount + 1) * 2];
		// 第一个巡逻点为当前位置
		waypoints[0] = sprite.posX;
		waypoints[1] = sprite.posY;
		// 读取每个巡逻点坐标
		for (int wp = 0; wp < waypointCount; wp++)
		{
			// 每个巡逻点占4字节
			waypoints[(wp + 1) * 2] = AppHost.readShort(data, path + 4 + wp * 4);
			waypoints[(wp + 1) * 2 + 1] = AppHost.readShort(data, path + 4 + wp * 4 + 2);
		}
		// With the spawn counted, the first leg runs from point 0 to data point 1. A path with no
		// points leaves waypointCount at 1, which advanceWaypoint treats as having no path.
		waypointCount++;
		waypointIndex = 1;
		lastWaypoint = 0;
		direction = 1;
		this.id = index;
		frameCounter = -1;
		typeId = resource;
		// Default step is 4 by 2 pixels. Kinds the next switch does not change keep it.
		stepX = 4;
		stepY = 2;

		// 根据类型确定行为
		switch (this.typeId)
		{
		// Behaviour depends on the image id alone and overwrites the kind read from the
		// definition; any unlisted id gets kind 2.
		case 17:
		case 18:
			kind = 0;
			break;
		case 20:
		case 30:
			kind = 3;
			break;
		case 22:
			kind = 6;
			break;
		case 27:
			kind = 5;
			break;
		case 23:
			kind = 4;
			break;
		case 8:case 9:case 10:case 11:case 25:case 26:case 31:case 38:case 39:case 41:case 56:
			kind = 1;
			break;
		default:
			kind = 2;
			break;
		}
		boolean hasEffects = false;
		// 按行为设置移动步长和速度
		switch (kind)
		{
		// Only kinds 3, 4 and 5 get health here. Kind 0 also shifts the sprite 5 pixels up and
		// left.
		case 3:
			setSpeed(2, 1);
			health = 5;
			if (this.typeId == 30)
				health = 100;
			break;
		case 5:
			setSpeed(2, 1);
			health = 1;
			break;
		case 0:
			setSpeed(4, 2);
			sprite.posX -= 5;
			sprite.posY -= 5;
			break;
		case 4:
			setSpeed(2, 1);
			health = 11;
			break;
		}
		state = 0;
		// hasEffects asks for the bubble and indicator pair below. Some types also get an
		// alternate or projectile sprite.
		switch (this.typeId)
		{
		case 18:
			altSprite = new AnimatedSprite(GameData.iconImages[19],
					GameData.iconImages[19].getWidth() / 16,
					GameData.iconImages[19].getHeight(), 19);
			projectileSprite = new AnimatedSprite(
					GameData.iconImages[55],
					GameData.iconImages[55].getWidth() / 12,
					GameData.iconImages[55].getHeight(), 55);
			hasEffects = true;
			break;
		case 20:
			if (GameCanvas2.stageId >= 8)
				altSprite = new AnimatedSprite(GameData.iconImages[21],
						GameData.iconImages[21].getWidth() / 4,
						GameData.iconImages[21].getHeight(), 21);
			else
				altSprite = new AnimatedSprite(GameData.iconImages[21],
						GameData.iconImages[21].getWidth() / 4,
						GameData.iconImages[21].getHeight(), 21);
			hasEffects = true;
			break;
		case 23:
			altSprite = new AnimatedSprite(GameData.iconImages[24],
					GameData.iconImages[24].getWidth() / 16,
					GameData.iconImages[24].getHeight(), 24);
			hasEffects = true;
			break;
		case 30:
			hasEffects = true;
			break;
		case 27:
			hasEffects = true;
			break;
		}
		// 为这些类型创建气泡精灵和标记精灵
		if (hasEffects)
		{
			// These sprites are created here but, unlike in setState, not inserted into the scene.
			bubbleSprite = new AnimatedSprite(GameData.backgroundImage,
					GameData.backgroundImage.getWidth() / 3,
					GameData.backgroundImage.getHeight(), 44);
			indicatorSprite = new AnimatedSprite(GameData.titleImage,
					GameData.titleImage.getWidth() / 3,
					GameData.titleImage.getHeight(), 43);
		}

		// 碰撞区域：相对中心点的偏移
		int ht = 12;
		int ww = 8;
		hitBox[0] = 6;
		hitBox[1] = ht - 2 + 4;
		hitBox[2] = -2;
		hitBox[3] = ht + 2 + 4;
		hitBox[4] = -6;
		hitBox[5] = ht - 2 + 4;
		hitBox[6] = 2;
		hitBox[7] = ht + 2 + 4;
		hitBox[8] = 6 + ww;
		hitBox[9] = ht + 2 - 4;
		hitBox[10] = -2 + ww;
		hitBox[11] = ht - 2 - 4;
		hitBox[12] = -6;
		hitBox[13] = ht + 2 - 4;
		hitBox[14] = 2;
		hitBox[15] = ht - 2 - 4;
		bounds = findBounds(this.typeId);
	}

	// 根据单位类型查找边界数组，无则返回null
	public static int[] findBounds(int v)
	{
		// Scans the first 33 rows of GameData.boundsTable and returns the first row whose element
		// 8 equals v, as the row itself. -1 or no match gives null.
		if (v == -1)
			return null;
		switch (v)
		{
		default:
			for (int i = 0; i < 33; i++)
			{
				if (GameData.boundsTable[i][8] == v)
				{
					return GameData.boundsTable[i];
				}
			}

			return null;
		}
	}

	// 设置单位移动的步长
	public void setSpeed(int sX, int sY)
	{
		stepX = sX;
		stepY = sY;
	}

	// 设置单位状态
	public void setState(int x)
	{
		// Switch types 0, 2, 7, 9 and 20 get a new bubble and indicator inserted right after the
		// actors. Each such call adds two more sprites and raises GameCanvas2.extraSprites by 2.
		switchType = x;

		// 某些状态需要创建气泡和标记精灵
		if (switchType == 0 || switchType == 2 || switchType == 7 || switchType == 9 || switchType == 20)
		{
			bubbleSprite = new AnimatedSprite(GameData.backgroundImage,
					GameData.backgroundImage.getWidth() / 3,
					GameData.backgroundImage.getHeight(), 44);
			if (switchType == 2)
			{
				// Type 2 builds its indicator with id 0 instead of 43.
				indicatorSprite = new AnimatedSprite(GameData.titleImage,
						GameData.titleImage.getWidth() / 3,
						GameData.titleImage.getHeight(), 0);
			}
			else
			{
				indicatorSprite = new AnimatedSprite(GameData.titleImage,
						GameData.titleImage.getWidth() / 3,
						GameData.titleImage.getHeight(), 43);
			}
			bubbleSprite.posX = 0;
			bubbleSprite.posY = 0;
			GameCanvas2.scene.insertSprite(bubbleSprite, GameCanvas2.actorCount + GameCanvas2.extraSprites);
			GameCanvas2.extraSprites++;			
			GameCanvas2.scene.insertSprite(indicatorSprite, GameCanvas2.actorCount + GameCanvas2.extraSprites);
			GameCanvas2.extraSprites++;			
		}
		// Starting at -1 makes frameToggle 0 on the first update.
		frameToggle = -1;
	}

	// 每帧更新单位状态和动画
	public void update()
	{
		// The counters advance before the dispatch, so every branch sees the new values.
		frameToggle = (frameToggle + 1) % 2;
		subFrame = (subFrame + 1) % 5;
		animTimer = (animTimer + 1) % 20;

		switch (switchType)
		{
		case 0:
			switch (state)
			{
			case 0:
				bubbleSprite.posX = 0;
				bubbleSprite.posY = 0;
				subFrame = 0;
				GameCanvas2.ropeActors[tileIndex] = -1;
				break;
			case 1:
				int center_x = sprite.getCenterX();
				int center_y = sprite
						.getCenterY();
				bubbleSprite.posX = center_x
						- bubbleSprite.width / 2;
				bubbleSprite.posY = center_y
						- bubbleSprite.height / 2;
				bubbleSprite.setFrameIndex(frameToggle);
				subFrame = 0;
				GameCanvas2.ropeActors[tileIndex] = -1;
				break;
			// States 0 and 1 reset subFrame, so after entering state 2 the updates see subFrame 1,
			// 2, 3, 4. The rope work therefore runs on the third and fourth of them, then every
			// five updates.
			case 2:
				if (subFrame < 4)
				{
					int c_x = sprite.getCenterX();
					int c_y = sprite
							.getCenterY();
					bubbleSprite.posX = c_x
							- bubbleSprite.width / 2;
					bubbleSprite.posY = c_y
							- bubbleSprite.height / 2;
					bubbleSprite
							.setFrameIndex(frameToggle);
					GameCanvas2.ropeActors[tileIndex] = -1;
				}
				
				// The rope's first segment, in screen coordinates, runs from 8,12 past the sprite
				// corner to 63 right and 32 down.
				if (subFrame == 3){
					GameCanvas2.ropeActors[tileIndex] = id;
					dialogRect[0] = sprite.posX - SceneView.cameraX + 8;
					dialogRect[1] = sprite.posY - SceneView.cameraY + 12;
					dialogRect[2] = dialogRect[0] + 63;
					dialogRect[3] = dialogRect[1] + 32;
				}
				else if(subFrame == 4){
					// The second segment starts where the first ended. Each actor of kind 3 to 6
					// that canReach accepts becomes kind 7 with switchType 200 and no patrol. It
					// also gets a font-image sprite at its old position, registered under its id.
					GameCanvas2.ropeActors[tileIndex] = id;
					dialogRect[0] = dialogRect[2];
					dialogRect[1] = dialogRect[3];
					dialogRect[2] = dialogRect[0] + 63;
					dialogRect[3] = dialogRect[1] + 32;
					for (int j = 0; j < GameCanvas2.actorCount; j++) {
						Unit actor = GameCanvas2.actors[j];
						if(actor.kind < 3 || actor.kind > 6 || !GameCanvas2.canReach(this, actor, 1, 1)) continue;
						actor.kind = 7;
						actor.switchType = 200;
						actor.waypointCount = 0;
						int ax = actor.sprite.posX, ay = actor.sprite.posY;
						actor.deadSprite = new AnimatedSprite(GameData.fontImage,
								GameData.fontImage.getWidth(),
								GameData.fontImage.getHeight(), 15);
						actor.deadSprite.posX = ax;
						actor.deadSprite.posY = ay;
						actor.sprite = actor.deadSprite;
						GameCanvas2.scene.setSprite(actor.sprite, actor.id);
					}
				}
				break;
			}			
			break;
		case 1:
			switch (state)
			{
			case 0:
				sprite.setFrameIndex(0);
				break;
			case 1:
				sprite.setFrameIndex(1);
				break;
			}
			break;

		case 2:
			switch (state)
			{
			case 0:
				indicatorSprite.posX = 0;
				indicatorSprite.posY = 0;
				break;
			case 1:
				int _cx = sprite.getCenterX();    
				int _cy = sprite.getCenterY() - 15;   
				indicatorSprite.posX = _cx - indicatorSprite.width / 2;
				indicatorSprite.posY = _cy - indicatorSprite.height / 2;
				indicatorSprite.setFrameIndex(frameToggle);
				break;
			}
			break;

		case 3:
			switch (state)
			{
			case 0:
				GameCanvas2.pendingSlots[slotIndex] = -1;
				break;
			case 1:
				GameCanvas2.pendingSlots[slotIndex] = -1;
				advanceWaypoint();
				break;
			case 2:
				GameCanvas2.pendingSlots[slotIndex] = -1;
				// pendingSlots is reset to -1 on every update and holds id only when animTimer is
				// 18 or 19, two frames in every 20.
				if (animTimer == 18)
				{
					GameCanvas2.pendingSlots[slotIndex] = id;
					// The first segment starts 2 left of and 1 above the on-screen sprite centre,
					// and ends 189 left and 96 down.
					exitPoints[0] = sprite.getCenterX()
							- SceneView.cameraX - 2;
					exitPoints[1] = sprite
							.getCenterY()
							- SceneView.cameraY - 1;
					exitPoints[2] = exitPoints[0] - 189;
					exitPoints[3] = exitPoints[1] + 96;
				}
				else if (animTimer == 19)
				{
					GameCanvas2.pendingSlots[slotIndex] = id;
					// The second segment continues 252 left and 128 down. If canReach accepts the
					// hero, the hero enters state 4 with its bubble and indicator hidden, so the
					// hero must have both sprites.
					exitPoints[0] = exitPoints[2];
					exitPoints[1] = exitPoints[3];
					exitPoints[2] = exitPoints[0] - 252;
					exitPoints[3] = exitPoints[1] + 128;
					if (GameCanvas2.canReach(this,
								GameCanvas2.hero, -1, 1))
					{
						GameCanvas2.pendingSlots[slotIndex] = id;
						GameCanvas2.playerFlags[0] = 0;
						GameCanvas2.heroState = 4;
				        GameCanvas2.hero.indicatorSprite.visible = false;
				        GameCanvas2.hero.bubbleSprite.visible = false;
						GameCanvas2.recoilTimer = 0;
						GameCanvas2.dirX = 1;
						GameCanvas2.dirY = -1;
						if (GameCanvas2.stageId == 30)
						{	
							GameCanvas2.hero.fadeTicks = 0;
						}
					}
				}
				break;
			}
			break;

		case 4:
			switch (state)
			{
			case 2:
				// Moves only while the target index is above the last reached one. With 3 points,
				// reaching point 2 next targets 0 in loop mode 0, or 1 after a bounce; either way
				// the unit stops.
				if (waypointIndex > lastWaypoint)
					advanceWaypoint();
				break;
			}
			break;

		case 5:
			switch (state)
			{
			case 1:
				advanceWaypoint();
				break;
			}
			break;

		case 6:
			switch (state)
			{
			case 1:
				// Hiding the sprite and dropping bounds removes the unit from collision scans.
				sprite.visible = false;
				bounds = null;
				break;
			}
			break;

		case 7:
			switch (state)
			{
			case 0:
			case 1:
			case 2:
				// Acts only on frames where GameCanvas2.aiTick is 0. Stage 43 skips the chase and
				// only patrols.
				if (GameCanvas2.aiTick == 0)
				{
					if (GameCanvas2.stageId == 43)
					{
						advanceWaypoint();
						break;
					}
					// Within 75 of the hero, while playerFlags[0] is 1 or 2, the unit chases the
					// hero. The exception is when the unit blocking the hero's move has typeId 6
					// or 16; findBlockingUnit returns index plus 1, hence the minus 1. Otherwise
					// the unit patrols, or walks back to its spawn when it has no path.
					if (distanceTo(GameCanvas2.hero) < 75 && (GameCanvas2.playerFlags[0] == 1
									|| GameCanvas2.playerFlags[0] == 2))
					{
						int blockingUnit = GameCanvas2.hero.findBlockingUnit(
										GameCanvas2.dirX, GameCanvas2.dirY);
						if (blockingUnit != 0 && (GameCanvas2.actors[blockingUnit - 1].typeId == 6 || GameCanvas2.actors[blockingUnit - 1].typeId == 16))
						{
							if (waypointCount <= 1)
								pathToTarget();
							else
								advanceWaypoint();
						}
						else
							followUnit(GameCanvas2.hero);
					}
					else if (waypointCount <= 1)
					{
						pathToTarget();
					}
					else
						advanceWaypoint();
				}
				break;

			case 4:
				// pointerSprite must already be set; it follows the unit and takes over the unit's
				// scene slot.
				pointerSprite.posX = sprite.posX;
				pointerSprite.posY = sprite.posY;
				GameCanvas2.scene.setSprite(pointerSprite, id);
				break;
			}
			break;

		case 9:
			switch (state)
			{
			case 0:
				bubbleSprite.posX = 0;
				bubbleSprite.posY = 0;
				indicatorSprite.posX = 0;
				indicatorSprite.posY = 0;
				bubbleSprite.visible = false;
				indicatorSprite.visible = false;
				// Refilling both timers lets state 1 count down from 200 and state 2 from 150.
				holdTicks = 150;
				fadeTicks = 200;
				break;
			case 1:
				int blockingUnit = findBlockingUnit(GameCanvas2.dirX,
						GameCanvas2.dirY);
				// fadeTicks is refilled while the unit blocking this one along dirX, dirY is a
				// switchType 2 unit in state 1. At 0, playerFlags[0] is cleared. The count keeps
				// falling, so the indicator is hidden again on every later update.
				if (blockingUnit != 0
						&& GameCanvas2.actors[blockingUnit - 1].switchType == 2
						&& GameCanvas2.actors[blockingUnit - 1].state == 1)
					fadeTicks = 200;
				int ndx = sprite.getCenterX();
				int ndy = sprite.getCenterY();
				indicatorSprite.posX = ndx - indicatorSprite.width / 2;
				indicatorSprite.posY = ndy - indicatorSprite.height / 2;
				indicatorSprite.setFrameIndex(frameToggle);
				indicatorSprite.depth = sprite.height + 1;
				bubbleSprite.posX = 0;
				bubbleSprite.posY = 0;
				bubbleSprite.visible = false;
				indicatorSprite.visible = true;
				fadeTicks--;
				if (fadeTicks <= 0)
				{
					GameCanvas2.playerFlags[0] = 0;
					indicatorSprite.visible = false;
				}
				break;
			case 2:
				blockingUnit = findBlockingUnit(GameCanvas2.dirX,
						GameCanvas2.dirY);
				// Same scheme as state 1, using holdTicks, the bubble and a switchType 0 blocker
				// in state 1.
				if (blockingUnit != 0
						&& GameCanvas2.actors[blockingUnit - 1].switchType == 0
						&& GameCanvas2.actors[blockingUnit - 1].state == 1)
					holdTicks = 150;
				int cdx = sprite.getCenterX();
				int cdy = sprite.getCenterY();
				bubbleSprite.posX = cdx - bubbleSprite.width / 2;
				bubbleSprite.posY = cdy - bubbleSprite.height / 2;
				bubbleSprite.setFrameIndex(frameToggle);
				bubbleSprite.depth = sprite.height + 1;
				indicatorSprite.posX = 0;
				indicatorSprite.posY = 0;
				bubbleSprite.visible = true;
				indicatorSprite.visible = false;
				holdTicks--;
				if (holdTicks <= 0)
				{
					GameCanvas2.playerFlags[0] = 0;
					bubbleSprite.visible = false;
				}
				break;
			}
			break;

		case 20:
			switch (state)
			{
			case 1:
				// The indicator alternates frames 0 and 1 for six updates. On the sixth, the unit
				// becomes kind 7 with type 15's bounds and a font-image sprite centred where it
				// stood. switchType 200 ends all further branches.
				if (paceCounter < 6)
				{
					int cx = sprite.getCenterX();
					int cy = sprite.getCenterY();
					indicatorSprite.posX = cx - indicatorSprite.width / 2;
					indicatorSprite.posY = cy - indicatorSprite.height / 2;
					indicatorSprite.setFrameIndex(paceCounter % 2);
				}
				paceCounter++;
				if (paceCounter == 6)
				{
					kind = 7;
					switchType = 200;
					bounds = findBounds(15);
					int deadX = sprite.getCenterX();
					int deadY = sprite.getCenterY();
					deadSprite = new AnimatedSprite(GameData.fontImage,
							GameData.fontImage.getWidth(),
							GameData.fontImage.getHeight(), 15);
					deadSprite.posX = deadX - deadSprite.width / 2;
					deadSprite.posY = deadY - deadSprite.height / 2;
					sprite = deadSprite;
					GameCanvas2.scene.setSprite(sprite, id);
					indicatorSprite.posX = 0;
					indicatorSprite.posY = 0;
				}
				break;
			}
			break;

		}
	}

	// 有路径时从头巡逻，否则走回第一个路点
	public void pathToTarget()
	{
		// With a path, the patrol restarts at index 0. lastWaypoint is kept, so the leg to point 0
		// takes its direction from the last reached point.
		if (waypointCount > 1)
		{
			waypointIndex = 0;
			advanceWaypoint();
			return;
		}
		int curX = sprite.posX;        
		int curY = sprite.posY;
		int targetX = waypoints[0];
		int targetY = waypoints[1];            
		int signX = AppHost.sign(targetX - curX);
		int signY = AppHost.sign(targetY - curY);
		// An axis with sign 0 always counts as reached. So from (10,5) toward (0,5), the unit
		// steps left until x reaches 0.
		if (curX * signX >= targetX * signX && curY * signY >= targetY * signY)
			return;
		face(signX, signY);
		move(signX, signY);
	}

	// 沿巡逻路径向下一个路点移动
	public void advanceWaypoint()
	{
		if (waypointCount <= 1)
			return;
		boolean rem = true;
		int fromX = waypoints[lastWaypoint * 2];                        
		int fromY = waypoints[lastWaypoint * 2 + 1];                       
		int toX = waypoints[waypointIndex * 2];     
		int toY = waypoints[waypointIndex * 2 + 1];  
		int signX = AppHost.sign(toX - fromX);
		int signY = AppHost.sign(toY - fromY);
		// Arrival means the next step would reach or pass the target on both axes. The signs come
		// from the segment, not the current position, and an axis with no change always passes.
		if ((sprite.posX + stepX * signX) * signX >= toX * signX && (sprite.posY + stepY * signY) * signY >= toY * signY)
			rem = true;
		else
			rem = false;
		if (rem)
		{
			// Units of kind 3 to 6 are not snapped onto the waypoint and keep their stepped
			// position.
			if (kind < 3 || kind > 6)
			{
				sprite.posX = waypoints[waypointIndex * 2];      
				sprite.posY = waypoints[waypointIndex * 2 + 1];
			}
			lastWaypoint = waypointIndex;
			waypointIndex += direction;
			// Loop mode 0 wraps to point 0 past the end. Other modes bounce: with 4 points,
			// passing index 3 sets direction to -1 and targets 2, and going below 0 turns it back.
			if (loopMode == 0)
			{
				if (waypointIndex >= waypointCount)
				{
					waypointIndex = 0;
				}
			}
			else if (waypointIndex >= waypointCount || waypointIndex < 0)
			{
				direction = -direction;
				waypointIndex = lastWaypoint + direction;
			}
		}
		else
		{
			// Steps aim from the current position, so each axis corrects on its own. The unit does
			// not move on the update where it arrives.
			int moveX = AppHost.sign(toX - sprite.posX);
			int moveY = AppHost.sign(toY - sprite.posY);
			face(moveX, moveY);
			move(moveX, moveY);
		}
	}

	// 跟随目标
	public void followUnit(Unit m)
	{
		// Kinds 1 and 2 never follow. Others aim at the target's horizontal centre, 15 pixels
		// above the bottom of its sprite.
		if (kind == 2 || kind == 1)
		{
			return;
		}
		else
		{
			int x = AppHost.sign(m.sprite.getCenterX() - sprite.getCenterX());
			int y = AppHost.sign((m.sprite.posY + m.sprite.height - 15) - sprite.getCenterY());
			face(x, y);
			move(x, y);
			return;
		}
	}

	// 计算与另一个单位的距离
	public int distanceTo(Unit ref)
	{
		int mx, my, dm;
		// Each unit is measured from its bounds point: corner 1's x, and the middle of corners 1
		// and 3 in y. Without bounds the sprite centre is used, and a typeId 30 target always uses
		// its centre.
		int ma = ref.bounds == null ? ref.sprite
				.getCenterX() : ref.sprite.posX + ref.bounds[2];
		int mb = bounds == null ? sprite.getCenterX()
				: sprite.posX + bounds[2];
		int na = ref.bounds == null ? ref.sprite
				.getCenterY() : ref.sprite.posY + ref.bounds[3]
				+ (ref.bounds[7] - ref.bounds[3]) / 2;
		int nb = bounds == null ? sprite.getCenterY()
				: sprite.posY + bounds[3]
						+ (bounds[7] - bounds[3]) / 2;
		if (ref.typeId == 30)
		{
			ma = ref.sprite.getCenterX();
			na = ref.sprite.getCenterY();
		}
		mx = Math.abs(ma - mb);
		my = Math.abs(na - nb);
		// Distance is AppHost.distance applied to the absolute gaps on each axis.
		dm = AppHost.distance(mx, my);
		return dm;
	}

	// 根据移动方向设置动画帧
	public void face(int dir_x, int dir_y)
	{
		// frameCounter cycles 0 to 3 on every call. The quadrant index adds 1 for left and 2 for
		// up.
		frameCounter = (frameCounter + 1)% 4;
		int frameIdx = 0;
		frameIdx = (dir_x < 0) ? frameIdx + 1 : frameIdx;
		frameIdx = (dir_y < 0) ? frameIdx + 2 : frameIdx;

		// One-column units always show frame 0 and four-column units show one frame per quadrant.
		// Two-column units keep their current frame.
		if (directionCount == 1)
		{
			sprite.setFrameIndex(0);
		}
		else if (directionCount == 4)
		{
			sprite.setFrameIndex(frameIdx);
		}
		else if (directionCount == 2)
		{
		}
		else
		{
			// For multiples of 8, each quadrant owns directionCount / 4 consecutive frames. With 8
			// and moving left, frameCounter 3 gives frame 1*2 + 1 = 3.
			if (directionCount % 8 == 0)
			{
				int idx = frameCounter%(directionCount / 4);
				sprite.setFrameIndex(frameIdx * (directionCount / 4) + idx);
			}
			else
			{
				// Other counts step through 0, 1, 0, 2 within the quadrant. With 12 and moving up,
				// that shows frames 6, 7, 6, 8.
				int idx;
				if(frameCounter == 3){
					idx = frameCounter % 2 + 1;				
				}else{			
					idx = frameCounter % 2 + 0;
				}
				sprite.setFrameIndex(frameIdx * (directionCount / 4) + idx);
			}
		}
	}

	// 按方向移动一步
	public void move(int dx, int dy)
	{
		// Steps by stepX, stepY and has no collision or terrain test of its own.
		lastDx = dx;
		lastDy = dy;
		sprite.posX = sprite.posX + stepX * dx;
		sprite.posY = sprite.posY + stepY * dy;			
	}

	// 摄像机对准单位，震动时做插值偏移
	public void applyShake()
	{
		int cam_x = sprite.getCenterX()- SceneView.viewWidth / 2;
		int cam_y = sprite.getCenterY()- SceneView.viewHeight / 2;
		if (shaking)
		{
			// If shakeTimer is still 0, the first call ends the shake, as long as frameDelay is
			// not negative. When the timer runs out, the camera snaps to the centred target.
			shakeTimer -= GameCanvas.frameDelay;
			if (shakeTimer > 0)
			{
				cam_x = shakeLerp(cam_x, SceneView.cameraX);
				cam_y = shakeLerp(cam_y, SceneView.cameraY);
			}
			else
			{
				shaking = false;
			}
		}
		GameCanvas2.scene.setCamera(cam_x, cam_y);
	}

	// 震动的线性插值
	public int shakeLerp(int fromValue, int toTarget)
	{
		// Both branches compute toTarget + (fromValue - toTarget) * shakeTimer / shakeDuration.
		// Example: camera 100, centred target 140, timer 500 of 1000 gives 120.
		return toTarget > fromValue ? toTarget - (toTarget - fromValue)* shakeTimer / shakeDuration : toTarget + (fromValue - toTarget)* shakeTimer / shakeDuration;
	}

	// 检测移动方向上的碰撞
	// 参数：direction_x x方向 direction_y y方向
	public int findCollidingUnit(int direction_x, int direction_y)
	{
		// Projects the hit box one move ahead with a fixed 4 by 2 step instead of stepX, stepY.
		int stepW = 4;
		int stepH = 2;
		int offset_x = direction_x * stepW;
		int offset_y = direction_y * stepH;
		int idx = 0;
		idx = (direction_x < 0) ? idx + 1 : idx;
		idx = (direction_y < 0) ? idx + 2 : idx;
		int sprite_x1 = hitBox[idx * 4 + 0]+ sprite.getCenterX() + offset_x;
		int sprite_y1 = hitBox[idx * 4 + 1]+ sprite.getCenterY() + offset_y;
		int sprite_x2 = hitBox[idx * 4 + 2]+ sprite.getCenterX() + offset_x;
		int sprite_y2 = hitBox[idx * 4 + 3]+ sprite.getCenterY() + offset_y;

		for (int m = 0; m < GameCanvas2.actorCount; m++)
		{
			if (GameCanvas2.actors[m] == this
					|| GameCanvas2.actors[m].bounds == null) continue;
			int collision_box[] = { 
					GameCanvas2.actors[m].sprite.posX
							+ GameCanvas2.actors[m].bounds[0],
					GameCanvas2.actors[m].sprite.posY
							+ GameCanvas2.actors[m].bounds[1],

					GameCanvas2.actors[m].sprite.posX
							+ GameCanvas2.actors[m].bounds[2],
					GameCanvas2.actors[m].sprite.posY
							+ GameCanvas2.actors[m].bounds[3],

					GameCanvas2.actors[m].sprite.posX
							+ GameCanvas2.actors[m].bounds[4],
					GameCanvas2.actors[m].sprite.posY
							+ GameCanvas2.actors[m].bounds[5],

					GameCanvas2.actors[m].sprite.posX
							+ GameCanvas2.actors[m].bounds[6],
					GameCanvas2.actors[m].sprite.posY
							+ GameCanvas2.actors[m].bounds[7] };
			// Takes the other unit's far edges along the move. For y: corner 3 when moving down or
			// still, else corner 1. For x: corner 2 when moving right or still, else corner 0.
			int edgeY = direction_y >= 0 ? collision_box[7] : collision_box[3];
			int edgeX = direction_x >= 0 ? collision_box[4] : collision_box[0];
			// A unit matches only if those edges are not behind the projected box along the move,
			// it is within 50 by distanceTo, and its kind is 3 to 6. The first match returns its
			// index plus 1; no match returns 0.
			if (edgeX * direction_x < sprite_x2 * direction_x
					|| edgeY * direction_y < sprite_y1 * direction_y
					|| distanceTo(GameCanvas2.actors[m]) > 50
					|| GameCanvas2.actors[m].kind < 3 || GameCanvas2.actors[m].kind > 6)
				continue;
			return m + 1;
		}
		return 0;
	}

	// 检测移动方向的障碍物 基于盒碰撞
	// 参数：x_vel x移动方向 y_vel y移动方向
	// 检测角色碰撞盒与其他单位边界四条边的关系
	public int findBlockingUnit(int x_vel, int y_vel)
	{
		// Units whose sprite positions differ by 80 or more in x, or 120 or more in y, are skipped
		// before any edge math.
		int blockDistance = 80, yBlockDistance = 120;
		int x_delta = stepX * x_vel;
		int y_delta = stepY * y_vel;
		int idx = 0;
		idx = (x_vel < 0) ? idx + 1 : idx;
		idx = (y_vel < 0) ? idx + 2 : idx;
		int sprite_x1 = hitBox[idx * 4 + 0]+ sprite.getCenterX() + x_delta;
		int sprite_y1 = hitBox[idx * 4 + 1]+ sprite.getCenterY() + y_delta;
		int sprite_x2 = hitBox[idx * 4 + 2]+ sprite.getCenterX() + x_delta;
		int sprite_y2 = hitBox[idx * 4 + 3]+ sprite.getCenterY() + y_delta;

		for (int m = 0; m < GameCanvas2.actorCount; m++)
		{
			if (GameCanvas2.actors[m] == this
					|| GameCanvas2.actors[m].bounds == null
					|| Math.abs(sprite.posX - GameCanvas2.actors[m].sprite.posX) >= blockDistance
					|| Math.abs(sprite.posY - GameCanvas2.actors[m].sprite.posY) >= yBlockDistance)
			{
				continue;
			}
			int collision_box[] = { 
					GameCanvas2.actors[m].sprite.posX
							+ GameCanvas2.actors[m].bounds[0],
					GameCanvas2.actors[m].sprite.posY
							+ GameCanvas2.actors[m].bounds[1],

					GameCanvas2.actors[m].sprite.posX
							+ GameCanvas2.actors[m].bounds[2],
					GameCanvas2.actors[m].sprite.posY
							+ GameCanvas2.actors[m].bounds[3],

					GameCanvas2.actors[m].sprite.posX
							+ GameCanvas2.actors[m].bounds[4],
					GameCanvas2.actors[m].sprite.posY
							+ GameCanvas2.actors[m].bounds[5],

					GameCanvas2.actors[m].sprite.posX
							+ GameCanvas2.actors[m].bounds[6],
					GameCanvas2.actors[m].sprite.posY
							+ GameCanvas2.actors[m].bounds[7] };

			int hits = 0;
			for (int edge = 0; edge < 8; edge += 2)
			{
				// Edges run from corner 0 to 1, 1 to 2, 2 to 3 and 3 back to 0. A vertical edge on
				// any nearby unit ends the whole search with 0.
				int edgeDy = collision_box[(edge + 3) % 8] - collision_box[edge + 1];//边的y增量
				int edgeDx = collision_box[(edge + 2) % 8] - collision_box[edge];//边的x增量
				if (edgeDx == 0)
				{
					return 0;
				}				
				// On the first two edges, a hit is a box point below the line (larger y); on the
				// last two, above it. Four hits means the box lies inside all four edges.
				int yVelocity_var = (1 - 2 * (edge / 4));

				// The line through the edge start is evaluated at the box's two x values, and
				// integer division truncates each term.
				int intercept = -(edgeDy * collision_box[edge] - edgeDx * collision_box[edge + 1]) / edgeDx;
				int lineY1 = (sprite_x1 * edgeDy) / edgeDx + intercept;
				int lineY2 = (sprite_x2 * edgeDy) / edgeDx + intercept;
				if ((sprite_y1 * yVelocity_var) > (lineY1 * yVelocity_var) || (sprite_y2 * yVelocity_var) > (lineY2 * yVelocity_var))
					hits++;
			}
			if (hits != 4)
				continue;
			return m + 1;
		}
		return 0;
	}

	// 按方向计算终点坐标，判断点是否在地图的可行区域内
	public int getTerrainMask(int x_vel, int y_vel)
	{
		int x_delta = stepX * x_vel;                   
		int y_delta = stepY * y_vel;                 
		int idx = 0;
		byte cm[] = GameCanvas.commonData;
		idx = (x_vel < 0) ? idx + 1 : idx;
		idx = (y_vel < 0) ? idx + 2 : idx;
		// The box is projected two steps when y_vel is 0 or positive, one step when moving up.
		int sprite_x1 = hitBox[idx * 4 + 0]+ sprite.getCenterX() + x_delta * (y_vel >= 0 ? 2 : 1);
		int sprite_y1 = hitBox[idx * 4 + 1]+ sprite.getCenterY() + y_delta * (y_vel >= 0 ? 2 : 1);
		int sprite_x2 = hitBox[idx * 4 + 2]+ sprite.getCenterX() + x_delta * (y_vel >= 0 ? 2 : 1);
		int sprite_y2 = hitBox[idx * 4 + 3]+ sprite.getCenterY() + y_delta * (y_vel >= 0 ? 2 : 1);
		// The tile is the one under the box's first x and second y, on 64-pixel tiles. Tile value
		// minus 1 indexes shorts from 184 in GameCanvas.commonData, which give offsets into the
		// block at 1060.
		int terrain_x = sprite_x1 / 64;    
		int terrain_y = sprite_y2 / 64;               
		int terrain_idx = GameCanvas2.tileMap.getTile(terrain_x, terrain_y);
		int terrain_type = terrain_idx - 1;
		int aux_count = AppHost.readShort(cm, 184 + terrain_type * 2);
		int aux_grid[] = new int[4];
		
		int offset = 1060;
		int complete_mask = 0;
		int truePoint_mask = 0;//点在边一侧时的标志
		int falsePoint_mask = 0;//点在边另一侧时的标志
		// The block starts with an edge count. If it is 0, the next byte is the mask. Otherwise
		// that many 4-byte edges in tile coordinates follow, then one pair of mask bytes per edge,
		// for the true and false sides.
		int terrain_cnt = cm[offset + aux_count];
		if (terrain_cnt == 0){
			complete_mask = cm[offset + aux_count + 1];
		}
		else{
			for (int i = 0; i < terrain_cnt; i++)
			{				
				for (int j = 0; j < 4; j++)
					aux_grid[j] = cm[offset + aux_count + 1 + i * 4 + j];
				aux_grid[0] = aux_grid[0] + terrain_x * 64;
				aux_grid[1] = aux_grid[1] + terrain_y * 64;
				aux_grid[2] = aux_grid[2] + terrain_x * 64;
				aux_grid[3] = aux_grid[3] + terrain_y * 64;
				int edgeDy = aux_grid[3] - aux_grid[1];
				int edgeDx = aux_grid[2] - aux_grid[0];
				// sign(dx*dy) sets which side of the edge counts as true.
				int yVelocity_var = AppHost.sign(edgeDx * edgeDy);
				int intercept = -(edgeDy * aux_grid[0] - edgeDx * aux_grid[1]) / edgeDx;
				int lineY1 = (sprite_x1 * edgeDy) / edgeDx + intercept;
				int lineY2 = (sprite_x2 * edgeDy) / edgeDx + intercept;					
				//两个点分别相对边线的位置
				if ((sprite_y1 * yVelocity_var) > (lineY1 * yVelocity_var))
					truePoint_mask |= cm[offset + aux_count + 1 + terrain_cnt * 4 + i * 2];
				else
					falsePoint_mask |= cm[offset + aux_count + 1 + terrain_cnt * 4 + i * 2 + 1];

				if ((sprite_y2 * yVelocity_var) > (lineY2 * yVelocity_var))
					truePoint_mask |= cm[offset + aux_count + 1 + terrain_cnt * 4 + i * 2];
				else
					falsePoint_mask |= cm[offset + aux_count + 1 + terrain_cnt * 4 + i * 2 + 1];
				
				//地形类型14时每条边单独判定
				if(falsePoint_mask==0&&terrain_type==14)
					return truePoint_mask;
				else if(terrain_type==14){
					truePoint_mask=0;
					falsePoint_mask=0;
				}
				// For terrain type 14, the masks were just cleared unless this edge had both
				// points on the true side, which returned its true mask at once. If no edge
				// qualifies, type 14 yields 0; other types OR every edge together.
				complete_mask = truePoint_mask | falsePoint_mask;
			}
		}

		return complete_mask;
	}
}
