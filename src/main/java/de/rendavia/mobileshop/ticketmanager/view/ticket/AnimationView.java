/*
 * Abstract layout that inflates one image and runs a repeating animation on it. Subclasses build
 * the animation and its duration, reading params stored with setTicketAnimationParams.
 * getViewAnimation creates the animation on first use and adds the duration, infinite repeat and
 * the shared linear interpolator. The image stays invisible after setDrawable. It is shown when
 * startAnimationView runs, 200 ms after the view gets a non-zero size.
 */
package de.rendavia.mobileshop.ticketmanager.view.ticket;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.ticket.TicketHeaderAnimationParams;
import de.tickeos.mobileshop.ticketmanager.moovel.R;

public abstract class AnimationView extends LinearLayout {
   public static final String TAG = AnimationView.class.getSimpleName();
   private final Interpolator mInterpolator = new LinearInterpolator();
   private View mRootView;
   private ImageView mImage;
   private Drawable mDraw;
   private Animation mAnim;
   private TicketHeaderAnimationParams mAnimationParams;

   public AnimationView(final Context context) {
      super(context);
      init();
   }

   public AnimationView(final Context context, final AttributeSet attrs) {
      super(context, attrs);
      init();
   }

   private void init() {
      // With a non-null root, inflate attaches the layout to this view and returns this view, so
      // mRootView is this view itself.
      mRootView = LayoutInflater.from(getContext())
      // Inflate the layout for night rider Animation
            .inflate(R.layout.night_rider_layout, this);
      // set the View Widget
      mImage = (ImageView) mRootView.findViewById(R.id.night_rider_img);

   }

   /**
    * Unlike View.getRootView, which returns the top view of the window hierarchy, this returns
    * this view.
    */
   @Override
   public View getRootView() {
      return mRootView;
   }

   public TicketHeaderAnimationParams getTicketAnimationParams() {
      return mAnimationParams;
   }

   protected void setTicketAnimationParams(final TicketHeaderAnimationParams animationParams) {
      mAnimationParams = animationParams;
   }

   public void setDrawable(final Drawable image) {
      mDraw = image;
      getImageView().setImageDrawable(mDraw);
      getImageView().setVisibility(View.INVISIBLE);
   }

   public Drawable getDrawable() {
      return mDraw;
   }

   public ImageView getImageView() {
      return mImage;
   }

   /**
    * Stores without calling super, and getViewAnimation uses such an animation as is: duration,
    * repeat and interpolator are added only to one from createAnimation.
    */
   @Override
   public void setAnimation(final Animation animation) {
      mAnim = animation;
   }

   public Animation getViewAnimation() {
      LogCat.v(TAG, "getViewAnimation()");
      // Built once, so params changed after the first call do not reach the cached animation.
      if (mAnim == null) {
         mAnim = createAnimation();
         applyAnimationParams(mAnim);
      }
      return mAnim;
   }

   protected void applyAnimationParams(final Animation animation) {
      if (animation != null) {
         LogCat.v(TAG, "applyAnimationParams");
         animation.setDuration(calculateAnimationDuration());
         animation.setRepeatCount(Animation.INFINITE);
         animation.setInterpolator(getInterpolator());
      }
   }

   @Override
   protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
      if (w > 0 && h > 0) {
         // Each size change posts another start; startAnimationView clears first, so the image
         // restarts instead of stacking animations.
         new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
               LogCat.v(TAG, "Handler startAnimationView postDelayed");
               startAnimationView();
            }
         }, 200);

      }
   }

   public void startAnimationView() {
      LogCat.v(TAG, "startAnimationView");
      // setDrawable left the image invisible.
      getImageView().setVisibility(View.VISIBLE);
      getImageView().clearAnimation();
      getImageView().startAnimation(getViewAnimation());

   }

   public abstract Animation createAnimation();

   public Interpolator getInterpolator() {
      return mInterpolator;
   }

   protected abstract long calculateAnimationDuration();

}
