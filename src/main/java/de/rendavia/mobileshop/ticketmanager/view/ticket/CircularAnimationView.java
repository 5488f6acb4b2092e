/*
 * Spins the image one full turn per cycle around its center, in the direction set by isSwitched,
 * at the speed in the params. The params must be set before the animation is first built, by
 * setAnimationParams or setAnimationAndDrawable. createAnimation and calculateAnimationDuration
 * read them directly and would throw NullPointerException on null.
 */
package de.rendavia.mobileshop.ticketmanager.view.ticket;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import de.rendavia.mticket.model.ticket.TicketHeaderAnimationParamsCircular;

public class CircularAnimationView extends AnimationView {
   public static final String TAG = CircularAnimationView.class.getSimpleName();

   public CircularAnimationView(final Context context) {
      super(context);
   }

   public CircularAnimationView(final Context context, final AttributeSet attrs) {
      super(context, attrs);
   }

   /**
    * Params go first; neither call starts the animation, which waits for a size change or
    * startAnimationView.
    */
   public void setAnimationAndDrawable(final TicketHeaderAnimationParamsCircular animationParams, final Drawable imageDrawable) {
      setAnimationParams(animationParams);
      setDrawable(imageDrawable);
   }

   public void setAnimationParams(final TicketHeaderAnimationParamsCircular animationParams) {
      super.setTicketAnimationParams(animationParams);
   }

   @Override
   public TicketHeaderAnimationParamsCircular getTicketAnimationParams() {
      return (TicketHeaderAnimationParamsCircular) super.getTicketAnimationParams();
   }

   @Override
   public Animation createAnimation() {
      // full rotation around the view's center, reversed if switched
      final TicketHeaderAnimationParamsCircular p = getTicketAnimationParams();
      Animation a;
      // Android rotates positive angles clockwise, so 360 to 0 turns counterclockwise and 0 to 360
      // turns clockwise.
      if (p.isSwitched()) {
         a = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
      } else {
         a = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
      }
      return a;
   }

   /**
    * Speed 90 degrees per second: 360 * 1000 / 90 gives 4000 ms per revolution, 100 gives 3600 ms.
    * A speed of 0 makes the quotient infinite, and the long cast then yields Long.MAX_VALUE.
    */
   @Override
   protected long calculateAnimationDuration() {
      // speed is degrees per second
      return (long) (360 * 1000f / getTicketAnimationParams().getSpeed());
   }
}
