/*
 * Drives a list item that flips between its content (flipper child 0) and a control bar (child 1).
 * Long-pressing the content, or swiping sideways across it, shows the controls. Long-pressing the
 * control bar, swiping across it, or a dismiss from the bar hides them again. Flip state lives in
 * the shared FlipStateCallback rather than in the holder. That lets `updateFlipper` restore the
 * right child when a view is rebound, and lets `showControls` close every other flipped holder
 * before opening this one.
 */
package com.cysario.baconreader.adapters;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.cysario.baconreader.R;
import com.cysario.baconreader.controlbar.PostControlBar;
import com.cysario.baconreader.utils.Utils;

public abstract class BaseHolder implements Flippable
{
	/**
	 * Animation kinds for animateFlipper: FADE is used for long-presses, dismissals and
	 * `hideAllControls`, while RIGHT or LEFT follows the sign of a swipe's horizontal distance.
	 */
	protected static final int FLIPPER_FADE  = 0;
	protected static final int FLIPPER_RIGHT = 1;
	protected static final int FLIPPER_LEFT  = 2;
	
	protected final Activity activity;
	protected final ViewFlipper flipper;
	protected final View controls;
	private final FlipStateCallback callback;
	
	/**
	 * The same swipe logic backs both listeners: `show == true` opens the controls from the
	 * content, `false` closes them from the control bar.
	 */
	protected View.OnTouchListener touchListener = new SideSwipeListener(true);
	protected View.OnTouchListener controlsOnTouchListener = new SideSwipeListener(false);
	
	protected View.OnLongClickListener longClickListener = new View.OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View v)
		{
			showControls(FLIPPER_FADE);
			return true;
		}
	};

	protected View.OnLongClickListener controlsLongClickListener = new View.OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View v)
		{
			hideControls(FLIPPER_FADE);
			return true;
		}
	};
	
	protected PostControlBar.OnHolderDismissListener holderDismissListener = new PostControlBar.OnHolderDismissListener()
	{
		public void onHolderDismiss() 
		{
			hideControls(FLIPPER_FADE);
		};
	};
	
	public BaseHolder(Activity activity, View view, FlipStateCallback callback)
	{
		this.activity = activity;
		this.callback = callback;
		flipper  = (ViewFlipper) view.findViewById(R.id.flipper);
		controls = view.findViewById(R.id.controlbar);
	}
	
	
	protected abstract void createControlBar();
	
	/**
	 * Animations are cleared first so rebinding snaps straight to the stored state instead of
	 * playing a flip. The control bar is built before child 1 is displayed so it is never shown
	 * stale.
	 */
	protected void updateFlipper()
	{
		flipper.setInAnimation(null);
		flipper.setOutAnimation(null);
		
		if (callback.isFlipped(getThingId()))
		{
			createControlBar();
			flipper.setDisplayedChild(1);
		}
		else
		{
			flipper.setDisplayedChild(0);
		}
	}
	
	private void showControls(int animationType)
	{
		// A holder already recorded as flipped is left alone, so repeated gestures don't rebuild
		// the bar or flip back.
		if (callback.isFlipped(getThingId())) return;
		
		BaseHolder.hideAllControls(callback);
		createControlBar();
		callback.addFlippedHolder(this);
		
		// showNext toggles between the two children, so it only runs when the content is visible;
		// otherwise it would flip the controls away.
		if (flipper.getDisplayedChild() == 0)
		{
			animateFlipper(animationType);
		}
	}
	
	/**
	 * Each registered Flippable is cast to BaseHolder, so registering any other type makes this
	 * throw ClassCastException.
	 */
	public static void hideAllControls(FlipStateCallback callback)
	{
		for (Flippable flippable : callback.getFlippedHolders())
		{
			BaseHolder holder = (BaseHolder)flippable;
			holder.hideControls(FLIPPER_FADE);
		}
	}
	
	private void hideControls(int animationType)
	{
		callback.removeFlippedHolder(this);
		// Only animates when the controls are showing, for the same toggle reason as in
		// showControls; the holder is unregistered either way.
		if (flipper.getDisplayedChild() == 1)
		{
			animateFlipper(animationType);
		}
	}
	
	/**
	 * A type outside the three constants leaves whatever animations were set before and still
	 * flips.
	 */
	private void animateFlipper(int type)
	{
		switch (type)
		{
			case FLIPPER_FADE :
				flipper.setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.post_fade_in));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.post_fade_out));
				break;
				
			case FLIPPER_RIGHT :
				flipper.setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.post_push_right_in));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.post_push_right_out));
				break;
				
			case FLIPPER_LEFT :
				flipper.setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.post_push_left_in));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.post_push_left_out));
				break;
		}
		flipper.showNext();
	}
	
	/**
	 * Fires once per gesture when the finger moves more than 30dp sideways and the sideways
	 * distance is over twice the vertical one. Example: dx 80, dy 30 gives 40 > 30, so it
	 * activates. With dy 50 it fails and canActivate goes false, so the rest of that gesture is
	 * ignored.
	 */
	private class SideSwipeListener implements View.OnTouchListener
	{
		private float downX;
		private float downY;
		private boolean canActivate;
		private boolean activated;
		private boolean show;
		
		public SideSwipeListener(boolean show)
		{
			this.show = show;
		}
		
		public boolean onTouch(View v, MotionEvent event)
		{
			float x, y;
			int action = event.getAction();

			switch (action)
			{
				case MotionEvent.ACTION_DOWN :
					Utils.disableViewPagerPaging(v);
					downX = event.getX();
					downY = event.getY();
					// `activated` is not reset here; it is cleared on UP or CANCEL, which end the
					// previous gesture.
					canActivate = true;
					break;
				
				case MotionEvent.ACTION_UP :
					if (activated) 
					{
						activated = false;
						// Consuming the UP after a swipe stops it from also counting as a click.
						return true;
					}
					break;
					
				case MotionEvent.ACTION_MOVE:
					if (canActivate && !activated) 
					{
						x = event.getX() - downX;
						y = event.getY() - downY;
						
						if (Math.abs(x) > Utils.dpToPx(30)) 
						{
							if (Math.abs(x) * 0.5 > Math.abs(y)) 
							{
								activated = true;
								// Cancels the pending long press so the long-click listeners don't
								// flip the item a second time.
								v.cancelLongPress();
								if (show)
								{
									showControls(x > 0 ? FLIPPER_RIGHT : FLIPPER_LEFT);
								}
								else
								{
									hideControls(x > 0 ? FLIPPER_RIGHT : FLIPPER_LEFT);
								}
							}
							else canActivate = false;
						}
					}
					break;
					
				case MotionEvent.ACTION_CANCEL :
					activated = false;
					break;
					
				default :
					break;
			}
			// Events are consumed only once a swipe has triggered; before that they pass through,
			// so clicks, long presses and scrolling still work.
			return activated;
		}
	}
}
