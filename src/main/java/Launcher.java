/*
 * Emits and draws shots held in the inherited effects vector. reset empties the vector and
 * restores defaults. fire takes a sprite from acquire, aims it by angle, picks a lifetime from the
 * animator and action, parks it in state 7 and appends it. drawEffect renders each shot: it
 * animates sprite-backed shots, steering them toward anchor once that is set. Otherwise it draws a
 * line from the launcher's own effect sprite, dimmed while the shot is in state 6.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Launcher extends EffectHost
{
    public int lifeTicks;
    public int fadeTicks;

    public Launcher()
    {
        init();
    }

    private void init()
    {
        effects = new Vector();
        effect = new Sprite();
        reset();
    }
	
	private void setDefaults()
	{
        lifeTicks = 60;
        fadeTicks = 3;
    }

    public void reset()
    {
        effects.removeAllElements();
        configure(20, 30, 3, 1, 0, 0);
        setDefaults();
        layer = effect.animation;
        kind = 1;
        effect.looping = true;
    }

    /**
     * The diagonal bands 4 to 7 are tested first with open bounds, so boundary angles fall to
     * cardinal sectors: 45 gives 4, 30 gives 3 and 60 gives 0. Angles outside 0..360 return
     * fallback.
     */
    private static int angleToSector(int angle, int fallback)
    {
        if (angle > 30 && angle < 60)
        {
            return 4;
        }
        if (angle > 120 && angle < 150)
        {
            return 5;
        }
        if (angle > 210 && angle < 240)
        {
            return 6;
        }
        if (angle > 300 && angle < 330)
        {
            return 7;
        }
        if (angle >= 60 && angle <= 120)
        {
            return 0;
        }
        if (angle >= 240 && angle <= 300)
        {
            return 1;
        }
        if (angle >= 150 && angle <= 210)
        {
            return 2;
        }
        if (angle >= 0 && angle <= 30 || angle >= 330 && angle <= 360)
        {
            return 3;
        }
        return fallback;
    }

    public void fire(Fighter owner, int fromX, int fromY, int angle, int speed,
					 int fallbackSector, boolean spawnAnchor, Sprite2 animator, int action)
    {
        Sprite sprite = acquire();
        advancePool();
		// Once anchor is set, drawEffect steers every animated shot toward the player; reset does
		// not clear it.
		if (spawnAnchor)
		{
            anchor = GameCanvas.player;
        }
        int angleCopy = angle;
        // Scaled by 16, so a speed of 5 becomes 80.
        speed <<= 4;
        int fx = fromX;
        int fy = fromY;
        sprite.owner = owner;
        if (animator == null)
		{
            sprite.setAnimation(layer);
        }
		else
		{
            sprite.setAnimation(animator);
        }
        sprite.setColorSize(angleToSector(angle, fallbackSector), 1);
        sprite.playAnimation(resolveAction(sprite, action), true);
		// Without a default layer the shot is placed but gets zero speed.
		if (layer == null)
		{
            sprite.setPosition(fx, fy);
            sprite.setVelocityPolar(0, angleCopy);
            sprite.setAccelPolar(0, angleCopy);
        }
		else
		{
            sprite.setPosition(fx, fy);
            sprite.setVelocityPolar(speed, angleCopy);
            sprite.setAccelPolar(0, angleCopy);
        }
        sprite.setDrag(0);
		// Lifetime in ticks is 70 for sprite 2 action 10, one full animation span for sprite 21
		// action 3, three spans for sprite 14 except action 9, and 60 otherwise.
		if (animator == null)
		{
            lifeTicks = 60;
        }
		else if (animator.spriteId == 2 && action == 10)
		{
            lifeTicks = 70;
        }
		else if (animator.spriteId == 21 && action == 3)
		{
            lifeTicks = sprite.animation.getTotalSpan(resolveAction(sprite, action));
        }
		else if (animator.spriteId == 14 && action != 9)
		{
            lifeTicks = sprite.animation.getTotalSpan(resolveAction(sprite, action)) * 3;
        }
		else
		{
            lifeTicks = 60;
        }
        sprite.setTimers(fadeTicks, lifeTicks);
        // State 7 is the state drawEffect skips.
        sprite.setState(7);
        effects.addElement(sprite);
    }
	
	/**
	 * A negative action is derived from the shot's color field, so color 4 gives action 6.
	 */
	private static int resolveAction(Sprite shot, int action)
	{
		if (action > -1)
		{
			return action;
		}
		return 2 + shot.color;
	}

	/**
	 * Consumes frameDone; a finished animation on sprite 1 stops looping.
	 */
	private static void clearHit(Sprite shot)
	{
		if (shot.frameDone)
		{
			shot.frameDone = false;
			if (shot.animation.spriteId == 1)
			{
				shot.looping = false;
			}
		}
	}

	public void drawEffect(Graphics graphics, Sprite shot, int sx, int sy)
	{
		if (shot.getState() == 7)
		{
			return;
		}
		if (shot.animation != null)
		{
			shot.playAnimation(shot.getAnimation(), false);
			// The velocity is reset on every draw to 80 along the angle from the shot to the
			// anchor.
			if (anchor != null)
			{
				Sprite3 anchorPos = anchor.getLocation();
				shot.setVelocityPolar(
					80,
					GameCanvas.angleOf(
						-(shot.getX() - anchorPos.posX),
						-(shot.getY() - anchorPos.posY)
					)
				);
			}
			shot.draw(graphics, sx, sy, false, false);
			clearHit(shot);
		}
		else if (shot.getState() == 6)
		{
			// The factor is timer * 100 in 256ths: timer 1 gives about 39% brightness, 2 about
			// 78%, and 3 or more full colour.
			graphics.setColor(GfxUtil.dimColor(shot.color, shot.getTimer() * 100));
			graphics.drawLine(effect.getX(), effect.getY(), shot.getX(), shot.getY());
		}
		else
		{
			graphics.setColor(shot.color);
			graphics.drawLine(effect.getX(), effect.getY(), shot.getX(), shot.getY());
		}
	}

	public void advance()
	{}

	public int getLifeLimit()
	{
		return lifeTicks;
	}
}
