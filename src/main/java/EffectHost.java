/*
 * Keeps a list of animated sprites and moves each one through a timed life cycle as it is drawn.
 * drawImmediate and drawSorted first advance the host's own timer and tick count. They then draw,
 * but only while the main effect sprite exists and is not finished. The subclass's drawEffect
 * paints each listed sprite, after which the sprite's state is stepped. A static pool of 300
 * sprites is shared by every instance: acquire hands out slots whose looping flag is clear, and
 * release clears that flag on the effect sprite.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class EffectHost extends Renderable {
   public int ticks;
   public int speed;
   public int spacing = 10;
   public final void prepare(Sprite2 layer, int index, boolean flipX, boolean flipY) {
      this.effect.setAnimation(layer);
   }

   /**
    * duration and timer go to the effect sprite; the remaining values replace the host's counters,
    * so ticks restarts at the given value.
    */
   public final void configure(int duration, int timer, int spacing, int speed, int ticks, int maxTicks) {
      this.effect.setTimers(duration, timer);
      this.spacing = spacing;
      this.speed = speed;
      this.ticks = ticks;
      this.maxTicks = maxTicks;
   }

   public Sprite2 layer;
   public abstract void drawEffect(Graphics graphics, Sprite sprite, int x, int y);

   public abstract int getLifeLimit();

   public int maxTicks;
   public Sprite effect;
   public Fighter anchor;
   /**
    * Shared by all instances and created on the first acquire; a slot whose looping flag is false
    * counts as free.
    */
   public static Sprite[] pool;
   /**
    * poolIndex persists between calls, so each search resumes where the previous one stopped;
    * poolStart marks where the current search began.
    */
   public static int poolIndex = 0;
   public static int poolStart = 0;
   public final void deactivate() {
   }

   public final void draw(Graphics graphics, int x, int y) {
      if (this.effect != null && !this.effect.isFinished()) {
         this.updateAndDraw(graphics, x, y);
      }

   }

   public final void update(int x, int y) {
   }

   public final void drawImmediate(Graphics graphics, int x, int y) {
      this.advance();
      this.draw(graphics, x, y);
   }

   public void advance() {
      this.effect.decrementTimer();
      ++this.ticks;
   }

   /**
    * acquire treats a pool sprite with looping cleared as free, so this lets the effect sprite's
    * slot be handed out again.
    */
   public final void release() {
      this.effect.looping = false;
   }

   /**
    * Sprites move from 7 to 2 once the timer drops below getLifeLimit, from 2 to 6 once it drops
    * below the duration, and from 6 to 3 once it goes negative; in 3 they are reset and removed,
    * and other states only update. Each removal decrements i so the element that slides into the
    * gap is not skipped.
    */
   private void updateAndDraw(Graphics graphics, int x, int y) {
      if (this.effects == null) {
         return;
      }

      for(int i = 0; i < this.effects.size(); ++i) {
         Sprite sprite;
         if ((sprite = (Sprite)this.effects.elementAt(i)) != null && !sprite.isFinished()) {
            this.drawEffect(graphics, sprite, x, y);
            switch(sprite.getState()) {
            case 2:
               sprite.update();
               sprite.decrementTimer();
               if (sprite.getTimer() < sprite.getDuration()) {
                  sprite.setState(6);
               }
               break;
            case 3:
               sprite.update();
               sprite.setState(0);
               sprite.reset();
               this.effects.removeElementAt(i--);
               break;
            case 6:
               sprite.update();
               sprite.decrementTimer();
               if (sprite.getTimer() < 0) {
                  sprite.setState(3);
               }
               break;
            case 7:
               sprite.decrementTimer();
               if (sprite.getTimer() < this.getLifeLimit()) {
                  sprite.setState(2);
               }
               break;
            default:
               sprite.update();
            }
         } else {
            this.effects.removeElementAt(i--);
         }
      }

   }

   public final void drawSorted(Graphics graphics, int x, int y) {
      this.drawImmediate(graphics, x, y);
   }

   public final int getDepth() {
      // Depth is the effect sprite's y coordinate.
      return this.effect.getY();
   }

   public final boolean isVisible() {
      return this.effect != null && !this.effect.isFinished();
   }

   public final boolean isDepthFirst() {
      return false;
   }

   /**
    * Scans at most one full circle starting at poolIndex; for example, if slot 299 is looping the
    * scan continues at 0. If every slot is looping, the scan ends back at poolStart and returns
    * that slot as it is.
    */
   public final Sprite acquire() {
      if (pool == null) {
         pool = new Sprite[300];
      }

      poolStart = poolIndex;

      while(true) {
         if (pool[poolIndex] == null) {
            pool[poolIndex] = new Sprite();
            pool[poolIndex].looping = true;
         } else if (!pool[poolIndex].looping) {
            pool[poolIndex].looping = true;
         } else {
            advancePool();
            // keep searching until the whole pool has been visited once
            if (poolIndex != poolStart) {
               continue;
            }
         }

         return pool[poolIndex];
      }
   }

   /**
    * Wraps from 299 back to 0.
    */
   public static void advancePool() {
      ++poolIndex;
      if (poolIndex >= 300) {
         poolIndex = 0;
      }

   }

   public Vector effects;
}
