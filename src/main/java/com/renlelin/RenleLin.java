/*
 * A slide-in panel. openLayer and closeLayer flip the opened flag and tell the listener at once,
 * then moveTo slides translationX either to 0 or to the off-screen offset from closedX. moveEnded
 * runs when the slide finishes, or straight away; it reports the end and hides a closed panel. The
 * side set by setStickTo decides closedX, which edge the padding keeps free and where onDraw
 * paints the shadow.
 */
package com.renlelin;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A panel that slides in over the screen from one side. It starts closed (hidden). The listener
 * hears onOpen/onClose when a move starts and onOpened/onClosed when it has ended; without
 * animation all of them are called at once.
 */
public class RenleLin extends FrameLayout {

	/**
	 * setStickTo value for a panel that comes in from the right; any other value means the left.
	 */
	private static final int STICK_TO_RIGHT = -1;

	private RenleLinListener listener;
	private Drawable shadow;
	private int shadowWidth;
	private int stickTo = STICK_TO_RIGHT;
	/**
	 * Set when a move starts, not when it ends, so a second open during the slide is ignored and a
	 * close during it reverses the move.
	 */
	private boolean opened;
	private ObjectAnimator animator;

	public RenleLin(Context context) {
		super(context);
		// The shadow is drawn by this view itself, in the strip kept free by the padding.
		setWillNotDraw(false);
		setVisibility(INVISIBLE);
	}

	public void setRenleLinListener(RenleLinListener listener) {
		this.listener = listener;
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
		updatePadding();
	}

	public void setShadowDrawable(int resId) {
		shadow = getResources().getDrawable(resId);
		invalidate();
	}

	public void setStickTo(int stickTo) {
		this.stickTo = stickTo;
		updatePadding();
	}

	public boolean isOpened() {
		return opened;
	}

	public void openLayer(boolean smooth) {
		if (opened)
			return;
		opened = true;
		if (listener != null)
			listener.onOpen();
		// At rest the closed panel is hidden; it comes in from outside its side.
		if (getVisibility() != VISIBLE) {
			setTranslationX(closedX());
			setVisibility(VISIBLE);
		}
		moveTo(0, smooth);
	}

	public void closeLayer(boolean smooth) {
		if (!opened)
			return;
		opened = false;
		if (listener != null)
			listener.onClose();
		moveTo(closedX(), smooth);
	}

	/**
	 * Slides to x and then ends the move. A move that is cut short by the next one does not end,
	 * so each onOpened/onClosed follows the state that is current when it is called.
	 */
	private void moveTo(float x, boolean smooth) {
		if (animator != null)
			animator.cancel();
		animator = null;
		// Before the first layout the width is 0 and there is nothing to slide.
		if (!smooth || getWidth() == 0) {
			setTranslationX(x);
			moveEnded();
			return;
		}
		animator = ObjectAnimator.ofFloat(this, View.TRANSLATION_X, x);
		animator.addListener(new AnimatorListenerAdapter() {
			// The platform reports a cancel and then an end; this flag lets onAnimationEnd tell
			// the two apart.
			private boolean canceled;

			@Override
			public void onAnimationCancel(Animator animation) {
				canceled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!canceled) {
					animator = null;
					moveEnded();
				}
			}
		});
		animator.start();
	}

	private void moveEnded() {
		if (opened) {
			if (listener != null)
				listener.onOpened();
		} else {
			setVisibility(INVISIBLE);
			if (listener != null)
				listener.onClosed();
		}
	}

	private float closedX() {
		// With a width of 300, a right panel rests at x 300, just past the right edge, and a left
		// one at -300; before layout both are 0.
		return stickTo == STICK_TO_RIGHT ? getWidth() : -getWidth();
	}

	private void updatePadding() {
		// The padding sits on the side that faces the screen, leaving a strip of shadowWidth for
		// onDraw: the left edge for a right panel, the right edge otherwise.
		if (stickTo == STICK_TO_RIGHT)
			setPadding(shadowWidth, 0, 0, 0);
		else
			setPadding(0, 0, shadowWidth, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (shadow != null && shadowWidth > 0) {
			if (stickTo == STICK_TO_RIGHT)
				shadow.setBounds(0, 0, shadowWidth, getHeight());
			else
				shadow.setBounds(getWidth() - shadowWidth, 0, getWidth(), getHeight());
			shadow.draw(canvas);
		}
	}
}
