/*
 * Keeps a static list of falling Sprite effects. On each draw call it advances, draws and prunes
 * them, then tries to spawn one more of whichever kind was spawned last. Spawning picks a random
 * speed, heading, x position and timers, and places the effect just above or at the top of the
 * camera view. It also records the kind in the static mode, which drawEffect and spawnByMode both
 * switch on. Because items, mode, limit, lastX and lastY are static, every instance shares them.
 * Nothing spawns from draw while mode is still 0.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class EffectSpawner extends EffectHost {
    /**
     * Set only by the last spawn, so it holds that effect's random lifetime, which getLifeLimit
     * returns.
     */
    public int lifeTicks;
    public int fadeTicks;
    /**
     * Holds Sprite elements and is created in init, so construct an instance before calling reset.
     */
    public static Vector items;
    /**
     * Each spawn method rewrites this before its capacity check: 50 for type 1, 30 for types 2 and
     * 3.
     */
    public static int limit;
    public static int mode;
    /**
     * Captured in draw from an effect whose timer equals its duration. lastY holds the negated y,
     * which drawEffect mode 2 negates back.
     */
    public static int lastX;
    public static int lastY;

    public EffectSpawner() {
        init();
    }

    private void init() {
        // The field is static, so assigning a new Vector drops any effects held through earlier
        // instances.
        items = new Vector();
        reset();
    }

    public static void reset() {
        items.removeAllElements();
    }

    // Spawns a mode-1 effect above the visible area; the animation depends on the random lifeTicks range
    public final void spawnType1(Sprite2 sprite) {
        // The check uses <=, so the list can reach 51 entries: with 50 items, one more is still
        // added.
        limit = 50;
        if (items.size() <= limit && sprite != null) {
            setMode(1);
            Sprite effect = new Sprite();
            effect.looping = true;

            int heading = GameCanvas.randomRange(240, 300);
            // A random 1 to 3 shifted left by 4, so 2 becomes 32. It goes to setVelocityPolar with
            // the 240 to 300 heading.
            int velocity = GameCanvas.randomRange(1, 3) << 4;
            int x = GameCanvas.randomRange(10, 230);
            this.lifeTicks = GameCanvas.randomRange(30, 320);
            this.fadeTicks = GameCanvas.randomRange(1, 5);

            int animIdx = 0;
            // Each lifetime band picks an animation: 50 gives 0, 150 gives 1, 200 gives 2 and 300
            // gives 3. Exactly 30 matches no branch and keeps the default 0.
            if (this.lifeTicks > 30 && this.lifeTicks < 110) {
                animIdx = 0;
            } else if (this.lifeTicks >= 110 && this.lifeTicks < 180) {
                animIdx = 1;
            } else if (this.lifeTicks >= 180 && this.lifeTicks < 250) {
                animIdx = 2;
            } else if (this.lifeTicks >= 250 && this.lifeTicks <= 320) {
                animIdx = 3;
            }

            effect.setAnimation(sprite);
            effect.setTimers(fadeTicks, lifeTicks);
            effect.playAnimation(animIdx, true);
            // x is screen-relative and is shifted by cameraX. y starts 20 above cameraY, just out
            // of the top of the view.
            effect.setPosition(x + GameCanvas.cameraX, -20 + GameCanvas.cameraY);
            effect.setVelocityPolar(velocity, heading);

            // If the polar velocity has no vertical part, a random 20 to 50 is added so the effect
            // still moves vertically.
            if (effect.getVelocityY() == 0) {
                effect.addVelocityY(GameCanvas.randomRange(20, 50));
            }
            items.addElement(effect);
        }
    }

    // Spawns a mode-3 effect above the visible area using animation 5
    public final void spawnType3(Sprite2 sprite) {
        // Same recipe as type 1, with a cap of up to 31 items, a speed of 1 to 2 shifted by 4, and
        // fixed animation 5.
        limit = 30;
        if (items.size() <= limit && sprite != null) {
            setMode(3);
            Sprite t = new Sprite();
            t.looping = true;

            int heading = GameCanvas.randomRange(240, 300);
            int velocity = GameCanvas.randomRange(1, 2) << 4;
            int x = GameCanvas.randomRange(10, 230);
            this.lifeTicks = GameCanvas.randomRange(30, 320);
            this.fadeTicks = GameCanvas.randomRange(1, 5);

            t.setAnimation(sprite);
            t.setTimers(this.fadeTicks, this.lifeTicks);
            t.playAnimation(5, true);
            t.setPosition(x + GameCanvas.cameraX, -20 + GameCanvas.cameraY);
            t.setVelocityPolar(velocity, heading);

            if (t.getVelocityY() == 0) {
                t.addVelocityY(GameCanvas.randomRange(20, 50));
            }
            items.addElement(t);
        }
    }

    // Spawns a mode-2 effect at the top edge using animation 4
    private void spawnType2(Sprite2 sprite) {
        limit = 30;
        if (items.size() <= limit && sprite != null) {
            setMode(2);
            Sprite t = new Sprite();
            t.looping = true;

            // The heading is fixed, taken from the vector (-5, 20). This matches the fallback line
            // drawEffect draws for mode 2, from (x, y) to (x - 5, y + 20).
            int angle = GameCanvas.angleOf(-5, 20);
            // Much faster than the other kinds: 8 to 15 shifted by 4, so 10 becomes 160.
            int velocity = GameCanvas.randomRange(8, 15) << 4;
            int x = GameCanvas.randomRange(-30, 210);

            t.setAnimation(sprite);
            t.playAnimation(4, true);
            t.setPosition(x + GameCanvas.cameraX, 0 + GameCanvas.cameraY);
            t.setVelocityPolar(velocity, angle);

            // Unlike the other kinds, this also tops up a negative vertical speed, not only zero.
            if (t.getVelocityY() <= 0) {
                t.addVelocityY(GameCanvas.randomRange(20, 50));
            }
            // Timers are set after the velocity here and use a shorter 10 to 120 range.
            this.lifeTicks = GameCanvas.randomRange(10, 120);
            this.fadeTicks = GameCanvas.randomRange(3, 5);
            t.setTimers(this.fadeTicks, this.lifeTicks);
            items.addElement(t);
        }
    }

    public final void drawEffect(Graphics g, Sprite sprite, int offsetX, int offsetY) {
        // Effects in state 7 are skipped entirely, including the resetHit step.
        if (sprite.getState() == 7) {
            return;
        }
        int ex = sprite.getX();
        int ey = sprite.getY();
        Sprite2.setFullClip(g);
        switch (mode) {
            case 1:
                if (sprite.getVelocityY() == 0) {
                    sprite.addVelocityY(GameCanvas.randomRange(20, 50));
                }
                // A sprite without an animation falls back to a 4 by 4 filled square offset 2 from
                // its position.
                if (sprite.animation != null) {
                    sprite.draw(g, offsetX, offsetY, false, false);
                } else {
                    g.setColor(16777215);
                    g.fillRect((ex - offsetX + 2), (ey - offsetY + 2), 4, 4);
                }
                break;
            case 2:
                if (sprite.getVelocityY() == 0) {
                    sprite.addVelocityY(GameCanvas.randomRange(20, 50));
                }
                // While the timer is strictly between 0 and its duration, the sprite is moved to
                // lastX and the restored lastY and drawn there. Otherwise a short slanted line is
                // drawn.
                if (sprite.getTimer() < sprite.getDuration() && sprite.getTimer() > 0) {
                    sprite.setPosition(lastX, -lastY);
                    sprite.draw(g, offsetX, offsetY, false, false);
                } else {
                    // This line is placed with the camera offsets rather than offsetX and offsetY.
                    int w1 = ex - GameCanvas.cameraX;
                    int h1 = ey - GameCanvas.cameraY;
                    g.setColor(16777215);
                    g.drawLine(w1, h1, w1 - 5, h1 + 20);
                }
                break;
            case 3:
                if (sprite.getVelocityY() == 0) {
                    sprite.addVelocityY(GameCanvas.randomRange(20, 50));
                }
                if (sprite.animation != null) {
                    sprite.draw(g, offsetX, offsetY, false, false);
                } else {
                    g.setColor(16777215);
                    g.fillRect((ex - offsetX + 2), (ey - offsetY + 2), 4, 4);
                }
                break;
        }
        // Clears the frame-finished flag for every mode once the effect was not skipped.
        resetHit(sprite);
    }

    public final void draw(Graphics g, Sprite2 sprite, int offsetX, int offsetY) {
        int i = 0;
        // On removal, i is decremented before the shared increment, so the element shifted into
        // slot i is not skipped.
        while (i < items.size()) {
            Sprite sprite2 = (Sprite) items.elementAt(i);
            // The capture runs before the finished check, so an element about to be removed can
            // still update lastX and lastY.
            if (sprite2.getTimer() == sprite2.getDuration()) {
                lastX = sprite2.getX();
                lastY = -sprite2.getY();
            }
            // Live effects update, count their timer down, then draw, in that order. Finished ones
            // are dropped.
            if (sprite2 != null && !sprite2.isFinished()) {
                sprite2.update();
                sprite2.decrementTimer();
                drawEffect(g, sprite2, offsetX, offsetY);
            } else {
                items.removeElementAt(i);
                i--;
            }
            i++;
        }
        // After all effects are processed, one spawn of the current mode is attempted, so the list
        // grows by at most one per call.
        spawnByMode(sprite);
    }

    private void spawnByMode(Sprite2 sprite) {
        switch (mode) {
            case 1:
                spawnType1(sprite);
                break;
            case 2:
                spawnType2(sprite);
                break;
            case 3:
                spawnType3(sprite);
                break;
        }
    }

    public final int getLifeLimit() {
        return lifeTicks;
    }

    private static void setMode(int m) {
        mode = m;
    }

    public final void advance() {
    }

    private static void resetHit(Sprite sprite) {
        // Once a frame finishes on an animation whose spriteId is 1, the effect stops looping.
        if (sprite.frameDone) {
            sprite.frameDone = false;
            if (sprite.animation.spriteId == 1) {
                sprite.looping = false;
            }
        }
    }
}
