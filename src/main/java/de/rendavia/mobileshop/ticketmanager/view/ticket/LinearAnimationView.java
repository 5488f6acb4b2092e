/*
 * Scrolls the background image across the view along one axis and repeats it, optionally with a
 * mirrored copy. createAnimation first rescales the image view's drawable so that it fills the
 * axis across the movement. It then builds a TranslateAnimation relative to the parent, running
 * from minus the image-to-root size ratio up to 1.0. calculateAnimationDuration derives the
 * duration from the root view size and the configured speed, and applyAnimationParams registers
 * this view as the listener. In "repeat_mirrored" mode, each repeat swaps between the original
 * drawable and a flipped copy, which is built on the first repeat and then kept in the three
 * mutable fields.
 */
package de.rendavia.mobileshop.ticketmanager.view.ticket;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import de.rendavia.mticket.common.GraphicUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.ticket.TicketHeaderAnimationParamsLinear;

/**
 * Event listener view variant with animated background image options
 */
public class LinearAnimationView extends AnimationView implements Animation.AnimationListener
{
    private static final String TAG = LinearAnimationView.class.getSimpleName();

	/**
	 * The direction setting is compared against this value only; any other direction value, or a
	 * different spelling, is handled as vertical movement.
	 */
	private static final String DIRECTION_HORIZONTAL = "horizontal";

	/**
	 * Tracks which image is showing in "repeat_mirrored" mode: true means the original. It starts
	 * true, so the first repeat switches to the mirrored copy.
	 */
	private boolean start_postion = true;
	/**
	 * Both drawables stay null until the first mirrored repeat, and that null pair is the signal
	 * to build them.
	 */
	private Drawable mDrawOriginal;
	private Drawable mDrawMirrored;

	public LinearAnimationView(Context context)
	{
		super(context);
	}
	
	public LinearAnimationView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	/**
	 * Both must be set before createAnimation runs, because it reads the params without a null
	 * check and measures the image view's drawable.
	 */
	public void setAnimationAndDrawable( TicketHeaderAnimationParamsLinear anim, Drawable draw ) 
	{
		setAnimationParams( anim );
		setDrawable( draw );
	}
	
	public void setAnimationParams( TicketHeaderAnimationParamsLinear anim )
	{
		super.setTicketAnimationParams( anim );
	}
	
	/**
	 * The cast throws ClassCastException if params of another subtype were stored through the
	 * superclass setter.
	 */
	@Override
	public TicketHeaderAnimationParamsLinear getTicketAnimationParams()
	{
		return (TicketHeaderAnimationParamsLinear) super.getTicketAnimationParams();
	}
	
	@Override
	protected void applyAnimationParams( final Animation anim )
	{
		super.applyAnimationParams(anim);
		LogCat.v(TAG, "applyAnimationParams");
		
		// "repeat" restarts each cycle from the start position. Every other mode,
		// "repeat_mirrored" included, reverses back and forth, so the mirrored image travels in
		// the opposite direction. The listener is registered so that onAnimationRepeat can swap
		// images.
		if ( getTicketAnimationParams().getMode().equals("repeat") ) 
		{
	        anim.setRepeatMode(Animation.RESTART);
	    } else 
	    {
	        anim.setRepeatMode(Animation.REVERSE);
	    }
	    anim.setAnimationListener(this);
	}
	
	@Override
	public Animation createAnimation()
	{
		LogCat.v(TAG, "createAnimation()");
		// Scaling runs before min is read, because min depends on the size of the image view's
		// drawable.
		scaleDrawable();
		
		final float min = getMinAnimationPercent();
		final float max = getMaxAnimationPercent();
		
		Animation anim;
		
		// A horizontal animation moves only along X. Example: with a 2000 px wide image and a 1000
		// px root, min is -2.0, so the image moves from -2000 px (fully off the left edge) to
		// +1000 px (starting past the right edge). Switched swaps start and end.
		if (getTicketAnimationParams().getDirection().equals(DIRECTION_HORIZONTAL)) 
		{
			if (getTicketAnimationParams().isSwitched())
			{
	            anim = new TranslateAnimation(
	                    Animation.RELATIVE_TO_PARENT, max, Animation.RELATIVE_TO_PARENT, min,
	                    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
	        } else 
	        {
				anim = new TranslateAnimation(
						Animation.RELATIVE_TO_PARENT, min, Animation.RELATIVE_TO_PARENT, max,
						Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
			}

		}	else
		{
			// The vertical case works the same way along Y, with min and max taken from heights.
			if (getTicketAnimationParams().isSwitched())
			{
	            anim = new TranslateAnimation(
	                    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
	                    Animation.RELATIVE_TO_PARENT, max, Animation.RELATIVE_TO_PARENT, min);
	        } else
	        {
	            anim = new TranslateAnimation(
	                    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
						Animation.RELATIVE_TO_PARENT, min, Animation.RELATIVE_TO_PARENT, max);
	        }
		}
		
		return anim;
	}
	
	/**
	 * returns the maximum relative animation coordinate
	 * 
	 * @return: max percent
	 */
	private float getMaxAnimationPercent()
	{
		// An offset of one parent size places the image's leading edge at the far edge of the
		// parent, just out of view.
		return 1.0f;
	}
	
	/**
	 * returns the minimum relative animation coordinate
	 * 
	 * @return: min percent
	 */
	private float getMinAnimationPercent()
	{
		float rootSize = getDecisiveViewSize( getRootView() );
		float imageSize = getDecisiveDrawableSize( getImageView().getDrawable() );

		// If the root has not been laid out yet, its size is 0, and the float division gives
		// -Infinity or NaN instead of throwing.
		return -( (imageSize) / (rootSize) );
	}
	
	@Override
	protected long calculateAnimationDuration()
	{
		// Only the root size is used as the distance, not the full travel from min to max.
		// Example: root 1080 px and converted speed 540 give dif 2.0 and a result of 2000 ms.
		float distance = getDecisiveViewSize( getRootView() );
		float speed = GraphicUtils.convertPixToDip( getTicketAnimationParams().getSpeed(),  getContext());
		
		LogCat.v(TAG, "getAnimationDuration() distance: " + distance + " Pixel   => dip: " );
		
		float dif = distance / speed;
		LogCat.v(TAG, "getAnimationDuration() dif: " + dif );
		
		// A speed of 0 makes dif infinite, and the int cast then clamps it to Integer.MAX_VALUE.
		final int result = (int) ( 1000f * dif );			
		
		LogCat.v(TAG, "getAnimationDuration() calculated Duration: " + result );
		
		return result;
	}
	
	/* returns decisive view param for calculations */
	private int getDecisiveViewSize(View v)
	{
		int size;
		
		if (getTicketAnimationParams().getDirection().equals(DIRECTION_HORIZONTAL))
		{
			size = v.getWidth();

		} else { 
			size = v.getHeight();
		}
		
		return size;
	}
	
	/* returns decisive drawable param for calculations */
	private int getDecisiveDrawableSize(Drawable d)
	{
		int size;
		
		// With no drawable the size is 0, so min becomes 0 (or NaN on an unmeasured root).
		if ( d == null )
		{
			size = 0;
			
		}else if (getTicketAnimationParams().getDirection().equals(DIRECTION_HORIZONTAL)) 
		{
			size = d.getIntrinsicWidth();
		}
		else {
			size = d.getIntrinsicHeight();
		}
		
		return size;
	}
	
	/**
	 *  Scale Drawable to fit animation if needed
	 */
	private void scaleDrawable()
	{
		int width, height;
		LogCat.v(TAG, "scaleDrawable()");
		
		final Drawable d = getImageView().getDrawable();
		if ( d != null )
		{
			// The aspect ratio is kept. Example: a horizontal animation with a 400x200 image
			// (ratio 2.0) and a view height of 300 gives 600x300. A vertical one derives the
			// height as width / ratio instead.
			final float ratio = (float)d.getIntrinsicWidth() / (float)d.getIntrinsicHeight();
					
			if ( getTicketAnimationParams().getDirection().equals(DIRECTION_HORIZONTAL) )
			{
				// picture must fill at least height 
				height = getHeight();
				width  = (int) (height * ratio);
			}else 
			{
				// picture must fill at least width
				width = getWidth();
				height = (int) (width / ratio);
			}

			// Scaling is skipped when this view has no size yet, so the drawable then stays
			// unscaled.
			if ((width > 0) && (height > 0) )
			{
				LogCat.v(TAG, "scaleDrawable() new Size: " + width + " x " + height + " Pixel (WxH)");
				
				// create new bitmap and set to view
				final Bitmap bitmap = drawableToBitmap(d);
				BitmapDrawable result = new BitmapDrawable( getResources(), Bitmap.createScaledBitmap(bitmap, width, height, true) );
				// The scaled copy replaces the drawable, so each createAnimation call scales from
				// whatever drawable is current at that point.
				setDrawable(result);
			}	
		}
	}
	
	@Override
	public void onAnimationEnd( final Animation animation )
	{
		LogCat.v(TAG, " onAnimationEnd");
	}

	@Override
	public void onAnimationRepeat( final Animation animation )
	{
		// The mirrored pair is captured from the drawable current at the first repeat and reused
		// after that. The flag alternates, so odd repeats show the mirrored image and even repeats
		// show the original.
		if ( getTicketAnimationParams().getMode().equals("repeat_mirrored") )
		{
			// toggle and mirror image
			LogCat.v(TAG, " onAnimationRepeat mirroring now");
			if ( ( mDrawOriginal==null ) && ( mDrawMirrored==null ) ) createMirroredDrawable();					

			start_postion = !start_postion;
			if (start_postion)
			{
				setDrawable( mDrawOriginal );
			}else 
			{
				setDrawable( mDrawMirrored );
			}
		}
	}

	@Override
	public void onAnimationStart(final Animation animation)
	{
		LogCat.v(TAG, " onAnimationStart");
	}


	private void createMirroredDrawable()
	{
		// The current drawable is kept as the original so the toggle can restore it later.
		mDrawOriginal = getDrawable();
		
		// create bitmap to flip
		final Bitmap original = drawableToBitmap( getDrawable() );
	    final Matrix matrix = new Matrix();

	    // Horizontal movement flips the image left-to-right; vertical movement flips it
	    // top-to-bottom.
	    if ( getTicketAnimationParams().getDirection().equals(DIRECTION_HORIZONTAL) )
		{
	    	// flip drawable
	    	matrix.preScale(-1.0f, 1.0f);
		}
	    else 
	    {
	    	matrix.preScale(1.0f, -1.0f);
	    }
	    
	    final Bitmap mirrored = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, false);
	    mDrawMirrored = new BitmapDrawable(getResources(), mirrored);
	}
	
	/**
	 * Convert drawable to bitmap including any 
	 * intrinsic size changes.
	 * 
	 */
	private Bitmap drawableToBitmap (Drawable drawable) 
	{
	    Bitmap bitmap;
        
        if (drawable instanceof BitmapDrawable) 
        {
            return ((BitmapDrawable)drawable).getBitmap();
        }

        bitmap = Bitmap.createBitmap(
                        drawable.getIntrinsicWidth(), 
                        drawable.getIntrinsicHeight(), 
                        Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap); 
        // This overwrites the drawable's bounds so that it draws across the whole new bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }	
}
