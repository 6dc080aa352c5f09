/**
 * Enemy behaviour with three variants chosen by the constructor's type. One is a scripted variant
 * that teleports around the player and brings enemy units 1 and 2 back. The other two are shooters
 * that fire through GameCanvas.projectiles on a cooldown shared by all soldiers. idle() dispatches
 * on stage: updateCombat drives shooting and updateTask the scripted cycle. Helper effects live in
 * the static slots table, whose rows point at Soldier entries in GameCanvas.enemyUnits. assignSlot
 * fills a row and applyMotion places its sprite, then stepMotion and updateSlot move it and count
 * it down.
 */
public final class Soldier extends Combatant
{
	public int frame;
	/**
	 * Maps playFrame's index to an action id; each row holds one entry equal to its index.
	 */
	public static final byte[][] FRAME_ACTIONS = {{ 0 }, { 1 }, { 2 }, { 3 }, { 4 }, { 5 }, { 6 }, { 7 }};
	public static final byte[][] ANIMATIONS = new byte[0][];
	private int stage;
	private int savedStage;
	private int variant;
	private int baseFrame;
	private int KIND_IDLE = 0;
	private int KIND_RUN = 1;
	private int KIND_ATTACK = 2;
	private int pick = 1;
	private boolean retreat = false;
	private boolean stepped = false;
	private int counter = 0;
	/**
	 * Candidate {x, y} teleport positions for moveToSpot.
	 */
	private short[][] spots = {{185, 135}, {300, 155}, {210, 220}, {85, 235}, {305, 270}};
	private int pathIndex = 0;
	private short[][] pathPoints;
	/**
	 * Shared by all soldiers. Column [0] is an index into GameCanvas.enemyUnits and [1] is a
	 * remaining count, decremented per finished animation. [2] is the current motion mode, [3] and
	 * [4] are motion data, and [5] and [6] are the motion and action to switch to when path mode
	 * ends.
	 */
	private static int[][] slots;
	private static int slotCount = 0;
	private static Fighter foe;
	private int activeSlot;
	/**
	 * Static, so a shot by any shooter restarts the cooldown for all of them.
	 */
	private static long lastShotTime = 0L;

	public Soldier(Sprite3 sprite, int type)
	{
		super(sprite);
		pathPoints = new short[5][2];
		activeSlot = -1;
		setFoe(GameCanvas.player);
		aiState = 4;
		// Type 17 becomes the player's target. Types 18 and 19 start hidden in state 20 with 150%
		// of a scaled random-level attack. Type 19 offsets by baseFrame 5, so its rest frame is 5,
		// its shot frames are 6 and 7, and its projectile actions are 8 and 9. Other types keep
		// the field defaults.
		if (type == 17)
		{
			variant = KIND_IDLE;
			GameCanvas.player.targetEnemy = this;
			state = 4;
			aiState = 4;
			facing = 2;
			stage = 1;
		}
		else if (type == 18)
		{
			variant = KIND_RUN;
			baseFrame = 0;
			pick = 1;
			this.sprite.disabled = true;
			state = 20;
			aiState = 20;
			facing = 2;
			stage = 1;
			baseMaxHp = 100;
			hp = 100;
			attackBase = (StatApplier.scaledValue(Combatant.randomUnitLevel()) * 150) / 100;
			baseDefense = 100;
		}
		else if (type == 19)
		{
			variant = KIND_ATTACK;
			baseFrame = 5;
			pick = baseFrame + 1;
			this.sprite.disabled = true;
			state = 20;
			aiState = 20;
			facing = 2;
			stage = 1;
			baseMaxHp = 100;
			hp = 100;
			attackBase = (StatApplier.scaledValue(Combatant.randomUnitLevel()) * 150) / 100;
			baseDefense = 100;
		}
	}

	public void release()
	{
		// Clears the static table, which affects every soldier.
		slots = null;
		slotCount = 0;
	}

	private static void setFoe(Fighter target)
	{
		foe = target;
	}

	public void onDefeated()
	{
		for (int i = 0; i < slotCount; i++)
		{
			slotAt(slots[i][0]).sprite.disabled = true;
		}
	}

	private static Soldier slotAt(int index)
	{
		return (Soldier) GameCanvas.enemyUnits[index];
	}

	/**
	 * Reuses the first slot whose sprite is disabled. If none is free, it takes the slot with the
	 * smallest remaining count, the earliest on ties, so counts {3, 1, 2} pick slot 1.
	 */
	private void assignSlot(int anim, int motion, int duration, int status, boolean useDefault)
	{
		if (slotCount <= 0)
		{
			return;
		}
		int free = -1;
		int minTtl = -1;
		int minIdx = 0;
		for (int k = 0; k < slotCount; k++)
		{
			Sprite3 slotSprite = slotAt(slots[k][0]).sprite;
			if (minTtl == -1 || minTtl > slots[k][1])
			{
				minTtl = slots[k][1];
				minIdx = k;
			}
			if (slotSprite.disabled)
			{
				free = k;
				break;
			}
		}
		if (free == -1)
		{
			free = minIdx;
		}
		Soldier slotOwner;
		(slotOwner = slotAt(slots[free][0])).activeSlot = free;
		slotOwner.sprite.disabled = false;
		if (useDefault)
		{
			slotOwner.setAction(sprite, ANIMATIONS[0][0], true);
		}
		else
		{
			slotOwner.setAction(sprite, anim, true);
		}
		slotOwner.setStatus(status);
		slots[free][1] = duration;
		if (useDefault)
		{
			slots[free][2] = 5;
		}
		else
		{
			slots[free][2] = motion;
		}
		slots[free][5] = motion;
		slots[free][6] = anim;
		applyMotion(slotOwner.sprite, free);
		GameCanvas.player.expForLevel = true;
	}

	/**
	 * Places the helper sprite according to the mode in [2]. Mode 1 puts it on the foe and stores
	 * that position. Mode 2 puts it on this soldier and stores the angle to the foe and a speed
	 * from randomRange(4, 6). Mode 3 puts it on this soldier, mode 4 four pixels below, and mode 5
	 * on the next pathPoints entry, wrapping after the last.
	 */
	private void applyMotion(Sprite3 sprite, int slot)
	{
		switch (slots[slot][2])
		{
			case 1:
				slots[slot][3] = sprite.posX = foe.getX();
				slots[slot][4] = sprite.posY = foe.getY();
				return;
			case 2:
				sprite.posX = posX;
				sprite.posY = posY;
				slots[slot][3] = GameCanvas.angleBetween(sprite, foe.getLocation());
				slots[slot][4] = GameCanvas.randomRange(4, 6);
				return;
			case 3:
				sprite.posX = posX;
				sprite.posY = posY;
				return;
			case 4:
				sprite.posX = posX;
				sprite.posY = posY + 4;
				return;
			case 5:
				sprite.posX = pathPoints[pathIndex][0];
				sprite.posY = pathPoints[pathIndex][1];
				pathIndex++;
				if (pathIndex > pathPoints.length - 1)
				{
					pathIndex = 0;
					return;
				}
				return;
			default:
				return;
		}
	}

	private void stepMotion(Sprite3 sprite, int slot)
	{
		switch (slots[slot][2])
		{
			case 1:
				if (sprite.finished)
				{
					sprite.posX = foe.getX();
					sprite.posY = foe.getY() + 1;
					return;
				}
				return;
			case 2:
			{
				// Moves in a straight line at the stored angle and speed; y is subtracted because
				// screen y grows downward. Angle 30 at speed 5 gives dx = 5*86/100 = 4 and dy =
				// 5*50/100 = 2.
				int dx = slots[slot][4] * GfxUtil.cosTable(slots[slot][3]) / 100;
				int dy = slots[slot][4] * GfxUtil.sinTable(slots[slot][3]) / 100;
				sprite.posX += dx;
				sprite.posY -= dy;
				return;
			}
			case 3:
			{
				// Re-aims at the foe every tick and moves 4 pixels that way.
				int facing = GameCanvas.angleBetween(sprite, foe.getLocation());
				int dx = 4 * GfxUtil.cosTable(facing) / 100;
				int dy = 4 * GfxUtil.sinTable(facing) / 100;
				sprite.posX += dx;
				sprite.posY -= dy;
				return;
			}
			case 5:
				// Path mode ends once the active row's count drops below 4, switching to the
				// stored motion and action.
				if (slots[activeSlot][1] < 4)
				{
					slots[slot][2] = slots[slot][5];
					sprite.setAction(slots[slot][6], true);
					return;
				}
				return;
			case 6:
				return;
			default:
				return;
		}
	}

	/**
	 * Counts the row down once per finished animation; at zero the sprite is hidden and the row
	 * freed.
	 */
	private void updateSlot()
	{
		if (activeSlot < 0)
		{
			return;
		}
		Sprite3 slotSprite;
		if (!(slotSprite = slotAt(slots[activeSlot][0]).sprite).disabled)
		{
			stepMotion(slotSprite, activeSlot);
			if (slotSprite.finished)
			{
				slotSprite.finished = false;
				slots[activeSlot][1]--;
				if (slots[activeSlot][1] < 1)
				{
					slotSprite.disabled = true;
					activeSlot = -1;
					return;
				}
			}
		}
	}

	private void faceTarget()
	{
		// If the foe is to the right, the sprite is flipped (direction 3); otherwise it is
		// unflipped.
		if (posX - foe.getX() < 0)
		{
			setDirection(3);
			return;
		}
		setDirection(2);
	}

	public void setDirection(int dir)
	{
		if (dir == 3)
		{
			sprite.flipX = true;
			return;
		}
		if (dir == 2)
		{
			sprite.flipX = false;
		}
	}

	private void playFrame(int index, int sub)
	{
		frame = index;
		byte animId = FRAME_ACTIONS[index][sub];
		setAction(sprite, animId, false);
	}

	/**
	 * Unlike playFrame, this uses the index directly as the action id.
	 */
	private void setFrame(int index)
	{
		frame = index;
		setAction(sprite, index, false);
	}

	public void vanish()
	{
		if (variant == KIND_IDLE)
		{
			playFrame(6, 0);
		}
		else
		{
			playFrame(baseFrame, 0);
		}
	}

	private void startAttack()
	{
		playAction(0, 4, 1, false);
	}

	private void playAction(int anim, int motion, int duration, boolean useDefault)
	{
		byte animId = ANIMATIONS[anim][0];
		if (anim == 0)
		{
			assignSlot(animId, motion, duration, 109, useDefault);
			return;
		}
		if (anim == 0)
		{
			assignSlot(animId, motion, duration, 5, useDefault);
			return;
		}
		if (anim == 0)
		{
			assignSlot(animId, motion, duration, 114, useDefault);
			return;
		}
		if (anim == 0)
		{
			assignSlot(animId, motion, duration, 104, useDefault);
			return;
		}
		if (anim == 0)
		{
			assignSlot(animId, motion, duration, 113, useDefault);
		}
	}

	private void moveToSpot()
	{
		int spot = GameCanvas.randomRange(0, spots.length - 1);
		setPosition(spots[spot][0], spots[spot][1]);
		faceTarget();
	}

	private void updateTask()
	{
		Sprite3 sprite = this.sprite;
		// Retreat for the scripted variant runs through frame 4, 5 and then a locked 7. Frame 4
		// waits until enemy units 1 and 2 are both removed. After 37 finished checks on frame 7 it
		// returns to frame 0. Every retreating tick keeps the soldier unready and adds it to the
		// player's recent list.
		if (retreat)
		{
			movable = false;
			if (variant == KIND_IDLE)
			{
				if (frame == 4 && GameCanvas.enemyUnits[1].removed && GameCanvas.enemyUnits[2].removed)
				{
					playFrame(5, 0);
				}
				else if (frame == 5 && sprite.finished)
				{
					sprite.locked = true;
					playFrame(7, 0);
				}
				else if (frame == 7 && sprite.finished)
				{
					counter++;
					if (counter > 36)
					{
						counter = 0;
						retreat = false;
						playFrame(0, 0);
					}
				}
				else if (frame == 3 && sprite.finished)
				{
					this.sprite.locked = false;
					playFrame(4, 0);
				}
			}
			ready = false;
			GameCanvas.player.expForLevel = true;
			GameCanvas.player.addRecent(this);
			return;
		}
		// Frame 1 ends by jumping 10 pixels above the player into frame 2. Frame 2 ends back in
		// frame 1, except on its fifth end, which jumps to (198, 119), starts retreat and revives
		// units 1 and 2.
		if (frame == 1 && sprite.finished)
		{
			setPosition(GameCanvas.player.actor.posX, GameCanvas.player.actor.posY - 10);
			playFrame(2, 0);
			return;
		}
		else if (frame == 2 && sprite.finished)
		{
			counter++;
			if (counter > 4)
			{
				setPosition(198, 119);
				retreat = true;
				counter = 0;
				playFrame(3, 0);
				GameCanvas.enemyUnits[1].removed = false;
				GameCanvas.enemyUnits[2].removed = false;
				GameCanvas.enemyUnits[1].appearing = true;
				GameCanvas.enemyUnits[2].appearing = true;
				GameCanvas.enemyUnits[1].sprite.disabled = false;
				GameCanvas.enemyUnits[2].sprite.disabled = false;
				return;
			}
			else
			{
				playFrame(1, 0);
				return;
			}
		}
		updateIdle();
	}

	/**
	 * Acts only while movable and, after an action, only once the sprite finishes. A negative even
	 * counter such as -2 returns to frame 0. Otherwise it starts frame 1 and bumps counter.
	 */
	private void updateIdle()
	{
		if (!movable) {
			return;
		}
		if (!ready)
		{
			if (!sprite.finished)
			{
				return;
			}
			ready = true;
			if (frame == 0)
			{
				return;
			}
		}
		if (counter < 0 && counter % 2 == 0 && frame != 0)
		{
			playFrame(0, 0);
			return;
		}
		movable = false;
		playFrame(1, 0);
		ready = false;
		stepped = true;
		counter++;
	}

	/**
	 * Saves one level only, so a second push overwrites the first saved stage.
	 */
	private void pushStage(int next)
	{
		savedStage = stage;
		stage = next;
	}

	private void popStage()
	{
		stage = savedStage;
	}

	private void updateCombat()
	{
		Sprite3 sprite = this.sprite;
		if (variant == KIND_IDLE)
		{
			updateTask();
		}
		else if (!sprite.disabled)
		{
			// A new delay is drawn on each call, so the cooldown varies between 4500 and 5000
			// units of gameTime. During the cooldown, a finished animation falls back to the rest
			// frame.
			long delay = GameCanvas.randomRange(4500, 5000);
			if (GameCanvas.gameTime - lastShotTime < delay)
			{
				if (sprite.finished)
				{
					if (variant == KIND_RUN)
					{
						setFrame(0);
					}
					else
					{
						setFrame(baseFrame);
					}
				}
			}
			else
			{
				if (variant == KIND_RUN)
				{
					pick = GameCanvas.randomRange(1, 2);
					// Shots fire only on the last frame of the current animation, with pick
					// redrawn each tick.
					if (pick == 1 && sprite.frameIndex == sprite.getFrameCount() - 1)
					{
						lastShotTime = GameCanvas.gameTime;
						GameCanvas.projectiles.fire(this, foe.getX(), foe.getY(), 0, 0, 0, false, sprite.sprite, 3);
					}
					else if (pick == 2 && sprite.frameIndex == sprite.getFrameCount() - 1)
					{
						lastShotTime = GameCanvas.gameTime;
						GameCanvas.projectiles.fire(this, foe.getX(), foe.getY(), 0, 0, 0, false, sprite.sprite, 4);
					}
					else if (sprite.finished)
					{
						pick = 0;
					}
					if (sprite.finished)
					{
						setFrame(pick);
					}
				}
				if (variant == KIND_ATTACK)
				{
					pick = GameCanvas.randomRange(1, 2) + baseFrame;
					if (pick == baseFrame + 1 && sprite.frameIndex == sprite.getFrameCount() - 1)
					{
						lastShotTime = GameCanvas.gameTime;
						GameCanvas.projectiles.fire(this, foe.getX(), foe.getY(), 0, 0, 0, false, sprite.sprite, baseFrame + 3);
					}
					else if (pick == baseFrame + 2 && sprite.frameIndex == sprite.getFrameCount() - 1)
					{
						lastShotTime = GameCanvas.gameTime;
						// Starts at this soldier's centre, aimed at the player actor with speed 5,
						// which fire scales to 80.
						GameCanvas.projectiles.fire(this, getCenterX(), getCenterY(), GameCanvas.angleBetween(sprite, GameCanvas.player.actor), 5, 0, false, sprite.sprite, baseFrame + 4);
					}
					else if (sprite.finished)
					{
						pick = baseFrame;
					}
					if (sprite.finished)
					{
						setFrame(pick);
					}
				}
			}
		}
	}

	public void idle()
	{
		switch (stage)
		{
			case 1:
				// Below half of the maximum HP, the soldier enters stage 2 with stage 1 saved;
				// stage 2 has no exit of its own here.
				if (hp < getMaxHpCap() >> 1)
				{
					pushStage(2);
				}
				updateCombat();
				return;
			case 2:
				updateCombat();
				return;
			case 3:
				// Counts counter down per finished frame 7; once it is negative, the pending state
				// is reset and the saved stage restored.
				if (counter < 0)
				{
					resetPending();
					popStage();
				}
				playFrame(7, 0);
				if (sprite.finished)
				{
					counter--;
					sprite.finished = false;
					return;
				}
				return;
			case 4:
				// A counter of -1 restarts on frame 2. Frame index 4 of that animation launches
				// one helper attack, and the end of frame 2 launches another. The end of frame 1
				// teleports, restores the saved stage and sets retreat.
				if (counter == -1)
				{
					playFrame(2, 0);
					stepped = true;
					counter = 0;
				}
				if (stepped && frame == 2 && sprite.frameIndex == 4)
				{
					stepped = false;
					startAttack();
				}
				if (sprite.finished)
				{
					sprite.finished = false;
					if (frame == 2)
					{
						playFrame(1, 0);
						startAttack();
						return;
					}
					if (frame == 1)
					{
						moveToSpot();
						playFrame(1, 0);
						popStage();
						retreat = true;
						return;
					}
					playFrame(0, 0);
					counter = -1;
					return;
				}
				return;
			case 10:
				// Only advances the helper row this soldier owns.
				updateSlot();
				return;
			default:
				return;
		}
	}
}
