import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

	// === Constants ===

	private static final int UI_START_Y = 0;
	// Static references
	public static Graphics g;
	public static Player2 battle;
	public static Fighter[] allies;
	public static Combatant[] enemyUnits;
	public static Launcher projectiles;
	public static short[] activeSlots;
	public static int activeCount2;

	// === UI (Battle) ===

	// Timers / counters
	public static long messageTime;

	public static int cameraX;
	public static int cameraY;

	private static boolean actionLocked;
	private static long skillDuration;

	// Misc
	public static boolean hideUi;
	public static boolean actionDone;
	public static boolean chapterMenuOpen;

	public static int lookAhead;
	public static int targetIndex;

	// Phase constants
	public static int phase = 18;
	public static final int PHASE_GAMEPLAY = 4;

	// Input (battle)
	public static int[] keyCodes;

	// Game state
	public static boolean messageVisible;
	public static boolean busy = false;
	public static long time = 0L;
	public static long gameTime;
	public Image[] magicIcons = new Image[2];
	public static boolean advancedUnlocked;
	private static boolean mapRedraw;

	public static int rewardMultiplier;

	public int angle = 0;
	private int selectedItem;

	public static boolean menuOpen;
	public static int idleFrames;

	public static String messageText;

	public static int ITEM_CONTINUE = 5;

	public static String pendingText = "";

	public static byte[] bufferBytes = new byte[5];

	public static int index = 0;

	public static String statusText = "";

	// ---- Scratch buffers (reused per call) ----
	public static short[] boundsBuffer; // sprite bounds
	public static short[] frameBox;
	public static short[] boxMinA;
	public static short[] boxMaxA;
	public static short[] boxMinB;
	public static short[] boxMaxB;

	public static void removeUnitById(int id) {
		for (int i = 0; i < activeCount2; i++) {
			if (id == activeSlots[i]) {
				removeUnitAt(i);
			}
		}
	}

	private static void removeUnitAt(int i) {
		enemyUnits[activeSlots[i]].release();
		if (i < 19) {
			System.arraycopy(activeSlots, i + 1, activeSlots, i, 19 - i);
		}
		activeCount2--;
	}

	private void handleHeroCollision() {
		short[] frameBox = GameCanvas.frameBox;
		Sprite3 actor;
		System.arraycopy(
				(actor = battle.actor).sprite.getOffsetA(actor.frameId),
				0, frameBox, 0, frameBox.length);
		for (int i = 0; i < activeCount2; i++) {
			final Combatant unit = enemyUnits[activeSlots[i]];
			final short[] boxMinA = GameCanvas.boxMinA;
			final short[] boxMaxA = GameCanvas.boxMaxA;
			final short[] boxMinB = GameCanvas.boxMinB;
			final short[] boxMaxB = GameCanvas.boxMaxB;
			setPoint(boxMinA, actor.posX + frameBox[0], actor.posY + frameBox[1]);
			setPoint(boxMaxA, actor.posX + frameBox[2], actor.posY + frameBox[3]);
			setPoint(boxMinB, unit.hpBase - 10, unit.mpBase - 16);
			setPoint(boxMaxB, unit.hpBase + 10, unit.mpBase + 5);
			if (overlapsBox(boxMinA, boxMaxA, boxMinB, boxMaxB)) {
				if (unit.homeIndex == -1) {
					battle.gainGold(unit.lastDamage);
					removeUnitAt(i);
					showReward(unit.homeIndex, unit.homeIndex, unit.lastDamage);
					return;
				} else if (unit.homeIndex > -1) {
					boolean added = battle.addItem(unit.homeIndex / 1000, unit.homeIndex % 1000, unit.lastDamage);
					if (added) {
						removeUnitAt(i);
						int category = unit.homeIndex / 1000;
						int subId = unit.homeIndex % 1000;
						if (!unit.isDead && !(category == 0 && (subId == 0 || subId == 1 || subId == 2))) {
							showReward(category, subId, unit.lastDamage);
						}
						unit.isDead = false;
					}
				}
				return;
			}
		}
	}

	private void loadMagicIcons() {
		for (int i = 0; i < magicIcons.length; i++) {
			magicIcons[i] = loadImage(new StringBuffer().append("/mag_")
					.append(i)
					.append(".png").toString());
		}
	}

	private static void drawMessage(Graphics g) {
		if (!messageVisible) {
			return;
		}

		if (GameCanvas.gameTime - GameCanvas.messageTime > 2000L) {
			messageVisible = false;
		}
		int barHeight = GfxUtil.fontHeight + 8;
		Sprite2.setClip(g, 0, UI_START_Y + 40, 240, barHeight);
		GfxUtil.fillRect(g, 1, UI_START_Y + 41, 238,
				barHeight - 2,
				0xFFFFF5A0);
		g.setColor(0x00B0B0AD);
		g.fillRect(1, UI_START_Y + 41, 238, 1);
		g.fillRect(1, UI_START_Y + 40
				+ barHeight - 2, 238, 1);
		g.setColor(0);
		g.drawRect(0, UI_START_Y + 40, 239,
				barHeight - 1);
		GfxUtil.drawAlignedText(g, messageText, 0, 0, 0, UI_START_Y + 40, 240, barHeight, 0, 3);
	}

	private static void showReward(int itemType, int typeId, int amount) {
		messageVisible = true;
		messageTime = gameTime;
		if (itemType < 0) {
			messageText = "获得 银两" + (amount * (100 + battle.bonusRate) / 100 * rewardMultiplier * battle.bonusExp / 10);
		} else {
			messageText = "获得 " + ItemData.getName(itemType, typeId) + " x" + amount + "个";
		}
	}

	public static void applyMove(Fighter fighter, int value) {
		int mode = (value & 0xF000) >> 12;
		int amount = value & 0xFFF;

		switch (mode) {
			case 2:
				fighter.setLevelX(-amount);
				return;
			case 3:
				fighter.setLevelX(amount);
				return;
			case 0:
				fighter.setTarget(-amount);
				return;
			case 1:
				fighter.setTarget(amount);
				break;
		}
	}

	private void runFrame() {
		if (!menuOpen && ++idleFrames > 1) {
			idleFrames = 6;
			updateUnits();
		}

		updateTimers();

		if (phase != PHASE_GAMEPLAY) {
			return;
		}

		battle.tick(gameTime);

		processEvents();

		if (battle.addStr) {
			if (battle.actor.finished) {
				battle.addStr = false;
				handleRecovery();
				return;
			}
		} else {
			handleInput();
		}

		clampCamera(cameraX, cameraY);
		drawWorld(g);
		battle.applyPending();

		battle.tickHit(System.currentTimeMillis());
		if (angle > 360) {
			angle -= 360;
		}
		angle += 20;
		Renderable.renderAll(g, cameraX, cameraY);

		drawFade(g);

		if (!menuOpen && !battle.addStr) {
			updatePlayerTurn();
		}
		if (Player2.addAgi) {
			drawUnits();
		}

		updateCameraFollow();
		updateCameraScroll();

		updateBusyState();

		battle.updateCooldown(gameTime);
	}

	private void beginAction() {
		int itemMode;
		itemMode = battle.addHp();
		battle.setSkill(Sprite3.sprites[index], itemMode, true);
		actionLocked = true;
		battle.addHp = -4;
		battle.expForLevelCalc();
		if (battle.addSpeed()) {
			actionDone = true;
			lookAhead = 0;
			alignViewToObstacles();
			if (Player2.stance >= 0x09) {
				advancedUnlocked = true;
			}
		}
	}

	private void handleInput() {
		if (Player2.addAgi) {
			selectedItem = useItemOrSkill();
			if (mapRedraw) {
				if (gameTime - time > skillDuration) {
					battle.actionMode = 1;
					mapRedraw = false;
					battle.actor.finished = true;
					battle.expForLevelCalc = false;
					updateCameraFollow();
				} else {
					battle.addMp(-((battle.maxMp() * 10) / 100));
					battle.expForLevelCalc = true;
					performAction(0x01);
					battle.addMaxHpBonus();
				}
			}
		}
		if (Player2.addAgi && selectedItem > -1 && !mapRedraw) {
			battle.expForLevelCalc = false;
			performAction(selectedItem);
			battle.addMaxHpBonus();
		} else {
			if (mapRedraw) {
				battle.applyItemEffects = false;
			}
		}

		// Attack key
		if (!mapRedraw && battle.canMove && (isKeyActive(keyCodes[4]) || isKeyActive(65536))
				&& !battle.applyItemEffects && Player2.addAgi) {
			if (!actionLocked) {
				beginAction();
				return;
			}
		} else if (isKeyHeld(keyCodes[3]) || isKeyHeld(8192)) {
			handleHeroCollision();
			if (battle.applyItemEffects) {
				battle.canMove = false;
				actionLocked = true;
				battle.applyItemEffects = false;
				return;
			}

			if (mapRedraw
					|| battle.rank == 0x03 && battle.actor.actionId == 0x03) {
				if (battle.canUseItem) {
					int moveResult;
					if (mapRedraw) {
						moveResult = planMoveSearch(battle.actor, 3, 3, true);
					} else {
						moveResult = planMoveSearch(battle.actor, 3, battle.actor.delay, true);
					}
					GameCanvas.applyMove(battle, moveResult);
				} else {
					showWarningDialog("无法移动！", 0x01);
				}
				return;
			}
			battle.setStanceIdx(0x03);
			actionLocked = false;
			battle.setSkill(Sprite3.sprites[Player2.spriteIndex], 0x03, true);
		} else if (isKeyHeld(keyCodes[2]) || isKeyHeld(4096)) {
			handleHeroCollision();
			if (battle.applyItemEffects) {
				battle.canMove = false;
				actionLocked = true;
				battle.applyItemEffects = false;
				return;
			}

			if (mapRedraw
					|| battle.rank == 0x02 && battle.actor.actionId == 0x02) {
				if (battle.canUseItem) {
					int moveResult;
					if (mapRedraw) {
						moveResult = planMoveSearch(battle.actor, 2, 3, true);
					} else {
						moveResult = planMoveSearch(battle.actor, 2, battle.actor.delay, true);
					}
					GameCanvas.applyMove(battle, moveResult);
				} else {
					showWarningDialog("无法移动！", 0x01);
				}
				return;
			}
			battle.setStanceIdx(0x02);
			actionLocked = false;
			battle.setSkill(Sprite3.sprites[Player2.spriteIndex], 0x02, true);
		} else if (isKeyHeld(keyCodes[0]) || isKeyHeld(16384)) {
			handleHeroCollision();
			if (battle.applyItemEffects) {
				battle.canMove = false;
				actionLocked = true;
				battle.applyItemEffects = false;
				return;
			}
			if (mapRedraw
					|| battle.rank == 0x00 && battle.actor.actionId == 0x00) {
				if (battle.canUseItem) {
					int moveResult;
					if (mapRedraw) {
						moveResult = planMoveSearch(battle.actor, 0, 3, true);
					} else {
						moveResult = planMoveSearch(battle.actor, 0, battle.actor.delay, true);
					}
					GameCanvas.applyMove(battle, moveResult);
				} else {
					showWarningDialog("无法移动！", 0x01);
				}
				return;
			}
			battle.setStanceIdx(0x00);
			actionLocked = false;
			battle.setSkill(Sprite3.sprites[Player2.spriteIndex], 0x00, true);
		} else if (isKeyHeld(keyCodes[1]) || isKeyHeld(32768)) {
			handleHeroCollision();
			if (battle.applyItemEffects) {
				battle.canMove = false;
				actionLocked = true;
				battle.applyItemEffects = false;
				return;
			}
			if (mapRedraw
					|| battle.rank == 0x01 && battle.actor.actionId == 0x01) {
				if (battle.canUseItem) {
					int moveResult;
					if (mapRedraw) {
						moveResult = planMoveSearch(battle.actor, 1, 3, true);
					} else {
						moveResult = planMoveSearch(battle.actor, 1, battle.actor.delay, true);
					}
					GameCanvas.applyMove(battle, moveResult);
				} else {
					showWarningDialog("无法移动！", 0x01);
				}
				return;
			}
			battle.setStanceIdx(0x01);
			actionLocked = false;
			battle.setSkill(Sprite3.sprites[Player2.spriteIndex], 0x01, true);
		} else {
			if (isKeyJustPressed(keyCodes[9]) && !battle.applyItemEffects) {
				battle.rank = 0x01;
				battle.savedRank = battle.rank;
				battle.addHp = battle.rank;
				if (battle.lastMessage != null) {
					showMessage(
							new StringBuffer().append("提示：").append(battle.lastMessage).toString());
				} else {
					showMessage("提示：你当前没有接到任何任务！");
				}
				return;
			}

			if (isKeyJustPressed(1024)) {
				if (targetIndex > -1 && !isInputLocked()) {
					openChapterMenu();
					return;
				} else
					return;
			}
			battle.actor.looping = true;
			resetPlayerTurn();
		}
	}

	private static int useItemOrSkill() {
		int type;
		if (isKeyJustPressed(keyCodes[7])) {
			type = 0;
		} else if (isKeyJustPressed(keyCodes[10])) {
			type = 1;
		} else if (isKeyJustPressed(keyCodes[8])) {
			type = 2;
		} else {
			return -1;
		}
		int skillSlot = Player2.addHpMax[type][0x01];
		ItemData item;
		switch (type) {
			case 0:
				item = battle.equipAt(0x07);
				if (battle.applyItemUse(0x07, battle) && item.idle) {
					item.idle = false;
					item.timeoutMs = 300L;
				} else {
					showWarningDialog("无法使用道具！", 0x01);
					return -1;
				}
				break;
			case 1:
				battle.actionMode = 1;
				if (!battle.canAttack) {
					showWarningDialog("无法使用技能！", 0x01);
					return -1;
				} else if (!battle.setPendingValue[skillSlot].idle) {
					showWarningDialog("无法使用技能！", 0x01);
					return -1;
				} else if (battle.mp < battle.maxMp() - 2) {
					showWarningDialog("怒气未满", 0x01);
					return -1;
				} else {
					clearKeys();
					battle.applyItemEffects = false;
					actionLocked = false;
					actionDone = false;
					battle.setStanceIdx(battle.rank);
					mapRedraw = true;
					time = gameTime;
					type = 1;
					battle.setPendingValue[skillSlot].idle = false;
				}
				break;
			case 2:
				battle.actionMode = 1;
				if ((item = battle.equipAt(0x08)).count <= 0) {
					showWarningDialog("无法使用道具！", 0x01);
					return -1;
				} else if (!item.idle) {
					showWarningDialog("无法使用道具！", 0x01);
					return -1;
				} else if (mapRedraw) {
					showWarningDialog("无法使用道具！", 0x01);
					return -1;
				} else {
					clearKeys();
					battle.addHp = battle.rank;
					battle.applyItemEffects = false;
					actionDone = false;
					actionLocked = false;
					item.idle = false;
					item.timeoutMs = 5000L;
					item.setCount(item.count - 1);
					type = 2;
				}
				break;
		}
		return type;
	}

	private void performAction(int actionId) {
		switch (actionId) {
			case 0x00:
				battle.setAnim(0, 0x01, true);
				break;
			case 0x01:
				if (!actionLocked) {
					byte frame = Player2.frameTable2[23][0];
					battle.setSkill(Sprite3.sprites[index], frame, true);
					actionLocked = true;
					battle.addHp = -4;
					battle.statStr(0x71);
				}
				break;
			case 0x02:
				if (!actionLocked) {
					byte frame = Player2.frameTable2[24][0];
					battle.setSkill(Sprite3.sprites[index], frame, true);
					actionLocked = true;
					battle.addHp = -4;
					lookAhead = 0;
					projectiles.fire(battle, 120 + cameraX, 160 + cameraY, 0, 0, 0, false, getPlayerFrames(), 10);
					battle.statStr(0x07);
					clearAttackFlags();
				}
				break;
		}
	}

	private static void drawUnits() {
		if (enemyUnits == null) {
			return;
		}
		for (int i = 0; i < enemyUnits.length; i++) {
			enemyUnits[i].draw(g, cameraX, cameraY);
		}
		battle.draw(g, cameraX, cameraY);

	}

	private static void updateBusyState() {
		if (chapterMenuOpen || actionDone || battle.expForLevelCalc || hideUi || battle.addHp == -4
				|| battle.rank == -5 || battle.addIntPct) {
			battle.applyItemEffects = true;
		} else {
			battle.applyItemEffects = false;
		}
	}

	private void updatePlayerTurn() {
		if (battle.expForLevel) {
			if (!updateAllyAttacks()) {
				checkAllyCollisions();
			}
			if (battle.addDamageBonus == 0) {
				battle.clearBag();
			}

		}
		byte attackFrameId = Player2.frameTable2[20][battle.stanceIndex()];
		if (battle.actor.actionId == attackFrameId) {
			if (battle.actor.finished) {
				battle.expForLevelCalc = false;
			}
		}

	}

	private boolean checkAllyCollisions() {
		Sprite3 sprite;
		boolean any = false;
		for (int i = 0; i < battle.addRawGold; i++) {
			Combatant unit = enemyUnits[battle.maxHp(i)];
			sprite = unit.actor;
			if (checkMonsterHit(unit, sprite)) {
				any = true;
			}
		}
		return any;
	}

	private boolean removeFinishedSprites() {
		if (projectiles == null) {
			return false;
		}
		Sprite sprite;
		Fighter who;
		boolean removed = false;
		for (int i = 0; i < projectiles.sprites.size(); i++) {
			sprite = (Sprite) projectiles.sprites.elementAt(i);

			who = sprite.owner;
			if (checkSpriteHit(who, sprite)) {
				if (sprite.animation.spriteId == 9) {
					continue;
				}
				if (sprite.getVelocityX() != 0 || sprite.getVelocityY() != 0) {
					projectiles.sprites.removeElementAt(i);
					removed = true;
				}
			}
		}
		return removed;
	}

	private boolean checkSpriteHit(Fighter attacker, Sprite effect) {
		boolean hit = false;

		short[] boundsBuffer = GameCanvas.boundsBuffer;
		short[] boxMinA = GameCanvas.boxMinA;
		short[] boxMaxA = GameCanvas.boxMaxA;
		short[] boxMinB = GameCanvas.boxMinB;
		short[] boxMaxB = GameCanvas.boxMaxB;
		if (effect.animation == null) {
			return false;
		} else {
			try {
				System.arraycopy(effect.animation.getOffsetB(effect.getFrame()),
						0, boundsBuffer, 0, boundsBuffer.length);
			} catch (Exception e) {
			}

			setPoint(boxMinA, effect.getX() + boundsBuffer[0], effect.getY() + boundsBuffer[1]);
			setPoint(boxMaxA, effect.getX() + boundsBuffer[2], effect.getY() + boundsBuffer[3]);

			if (samePoint(boxMinA, boxMaxA)) {
				return false;
			}
			Fighter[] targets;
			if (attacker.ownerMode == 0) {
				targets = GameCanvas.enemyUnits;
			} else {
				targets = GameCanvas.allies;
				if (battle.isRecent(gameTime)) {
					return false;
				}
			}
			int damage;
			for (int i = 0; i < targets.length; i++) {
				if (targets[i] != null && !targets[i].getLocation().disabled
						&& attacker.ownerMode != targets[i].ownerMode) {
					Sprite3 target = targets[i].getLocation();

					setPoint(boxMinB,
							target.posX + target.boundsMinX,
							target.posY + target.boundsMinY);

					setPoint(boxMaxB,
							target.posX + target.boundsMaxX,
							target.posY + target.boundsMaxY);

					if (!overlapsBox(boxMinA, boxMaxA, boxMinB, boxMaxB)
							|| actionDone) {
						continue;
					}
					targets[i].attack(this, attacker);

					targets[i].addPopup(target.posX + 0,
							target.posY + 0 - 30);
					hit = true;

					if (effect.animation.spriteId == 2 && effect.getAnimation() != 10) {
						effect.reset();
					}

					damage = targets[i].getWidthValue();
					if ((targets[i]) instanceof Player2) {
						battle.setAnim(1, 1, true);
						if (battle.isGuarding()) {
							battle.addHpMax();
							continue;
						}
						battle.expForLevelCalc = true;
					} else {
						attacker.power = 2;
						((Combatant) targets[i]).setAttacker(attacker);
						int hitDuration = target.sprite.getTotalSpan(damage);
						((Combatant) targets[i]).setHitDuration(hitDuration);
						((Combatant) targets[i]).incrementPending();
						((Combatant) targets[i]).forceAttack = true;
						((Combatant) targets[i]).setAnim(1, 1, true);
						if (!((Combatant) targets[i]).canAct()) {
							continue;
						}
					}
					targets[i].setSkill(target, damage, true);
				}
			}

		}
		return hit;
	}

	private boolean updateAllyAttacks() {
		Sprite3 sprite;
		boolean any = false;

		for (int i = 0; i < battle.addDamageBonus; i++) {

			Combatant unit = enemyUnits[battle.bagAt(i)];
			sprite = unit.actor;
			if (sprite.finished) {
				if (unit.cycle == -1) {
					if (!unit.removed) {
						unit.startStateB(unit.rank);
						unit.actor.looping = true;
					}
					unit.idle = true;
					unit.ready = true;
					battle.removeBag(i);
					if (i <= 0) {
						return any;
					}
					i--;
				}
			}
			if (checkMonsterHit(unit, sprite)) {
				any = true;
			}
		}

		return any;
	}

	private boolean checkMonsterHit(Combatant unit, Sprite3 sprite) {
		boolean hit = false;
		int damage;
		short[] boundsBuffer = GameCanvas.boundsBuffer;
		short[] frameBox = GameCanvas.frameBox;
		short[] boxMinA = GameCanvas.boxMinA;
		short[] boxMaxA = GameCanvas.boxMaxA;
		short[] boxMinB = GameCanvas.boxMinB;
		short[] boxMaxB = GameCanvas.boxMaxB;

		if (sprite.disabled || sprite.moving) {
			return false;
		} else {

			System.arraycopy(sprite.sprite.getOffsetB(sprite.frameId),
					0, boundsBuffer, 0, boundsBuffer.length);

			setPoint(boxMinA, sprite.posX + boundsBuffer[0], sprite.posY + boundsBuffer[1]);
			setPoint(boxMaxA, sprite.posX + boundsBuffer[2], sprite.posY + boundsBuffer[3]);
			if (samePoint(boxMinA, boxMaxA)) {
				return false;
			}
			for (int i = 0; i < allies.length; i++) {
				if (allies[i] != null && !allies[i].getLocation().disabled) {

					Sprite3 target = allies[i].getLocation();

					if (unit.dirMode == 2) {
						System.arraycopy(target.sprite.getOffsetA(target.frameId),
								0, frameBox, 0, frameBox.length);

						setPoint(boxMinB,
								target.posX + frameBox[0],
								target.posY + frameBox[1]);

						setPoint(boxMaxB,
								target.posX + frameBox[2],
								target.posY + frameBox[3]);
					} else {
						setPoint(boxMinB,
								target.posX + target.boundsMinX,
								target.posY + target.boundsMinY);
						setPoint(boxMaxB,
								target.posX + target.boundsMaxX,
								target.posY + target.boundsMaxY);
					}
					if ((unit.rank != 0 || sprite.posY >= boxMaxB[1])
							&& overlapsBox(boxMinA, boxMaxA, boxMinB, boxMaxB)) {
						allies[i].attack(this, unit);
						allies[i].addPopup(target.posX + 0,
								target.posY + 0 - 30);
						hit = true;
						sprite.moving = true;
						damage = allies[i].getWidthValue();

						if (i == 0) {
							battle.setAnim(1, 1, true);
							if (battle.addHp != -4) {
								battle.expForLevelCalc = true;
							} else {
								continue;
							}
						} else {
							if (unit.kind2 != 4 && unit.kind2 != 20) {
								unit.power = 2;
								((Combatant) allies[i]).setAttacker(unit);
							} else {
								battle.expToCrit.power = 2;
								((Combatant) allies[i]).setAttacker(battle.expToCrit);
							}

							int hitDuration = target.sprite.getTotalSpan(damage);
							((Combatant) allies[i]).setHitDuration(hitDuration);
							((Combatant) allies[i]).incrementPending();
							((Combatant) allies[i]).forceAttack = true;
							((Combatant) allies[i]).setAnim(1, 1, true);
							if (!((Combatant) allies[i]).canAct()) {
								continue;
							}
						}
						allies[i].setSkill(target, damage, true);

					}
				}
			}
		}
		return hit;
	}

	private void drawWorld(Graphics g) {
		battle.beginDraw();

		for (int i = 0; i < Player2.actorList().size(); i++) {
			Sprite3 sprite = (Sprite3) Player2.actorList().elementAt(i);

			if (sprite.disabled) {
				Player2.actorList().removeElementAt(i);
			} else {
				updateSprite(sprite, null);
			}
		}
		updateSprite(battle.actor, battle);
		if (battle.effectActor != null && battle.effectActor.flagA) {
			updateSprite(battle.effectActor, null);
		}
		Fighter owner;
		for (int j = 0; j < projectiles.sprites.size(); j++) {
			Sprite sprite = (Sprite) projectiles.sprites.elementAt(j);

			if (!((owner = sprite.owner) instanceof Player2)) {
				continue;
			}
			applyEffectTo(sprite, battle, 0);
		}

		removeFinishedSprites();
	}
}
