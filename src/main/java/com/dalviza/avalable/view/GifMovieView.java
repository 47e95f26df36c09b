/*
 * Measures itself to the movie plus padding, draws the current frame scaled to fit, and
 * invalidates again after each draw while the movie has a duration and the view is visible. That
 * repeated invalidate is what drives the animation. setMovie restarts the clock and asks for both
 * a new layout and a redraw.
 */
package com.dalviza.avalable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays an animated GIF decoded as a Movie, looping, scaled to fit the view and centred. Without a
 * movie it draws nothing.
 */
public class GifMovieView extends View {

	private Movie movie;
	/**
	 * Uptime at which the current movie started; the frame shown is the time since then modulo
	 * the movie's duration.
	 */
	private long movieStart;

	public GifMovieView(Context context) {
		super(context);
		init();
	}

	public GifMovieView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GifMovieView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Movie cannot draw on a hardware-accelerated canvas.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public void setMovie(Movie movie) {
		this.movie = movie;
		// Resets the clock, so a new movie starts from its first frame.
		movieStart = SystemClock.uptimeMillis();
		// The measured size depends on the movie, so a new layout is needed as well as a redraw.
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (movie == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		// resolveSize honours the parent's limits. For example, a 120-wide movie with 8 padding on
		// each side wants 136, but an AT_MOST of 100 gives 100.
		setMeasuredDimension(resolveSize(movie.width() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(movie.height() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (movie == null || movie.width() <= 0 || movie.height() <= 0)
			return;
		int duration = movie.duration();
		// Example: with a duration of 1000 and 2350 ms since the start, the frame is at 350.
		int time = duration > 0 ? (int) ((SystemClock.uptimeMillis() - movieStart) % duration) : 0;
		movie.setTime(time);

		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		// Fits the movie inside the padded area. For example, a 200x100 area and a 100x100 movie
		// give a scale of 1 and an x offset of 50.
		float scale = Math.min((float) w / movie.width(), (float) h / movie.height());
		// save and restore keep the translate and scale from affecting anything drawn after the
		// movie.
		canvas.save();
		canvas.translate(getPaddingLeft() + (w - movie.width() * scale) / 2f,
				getPaddingTop() + (h - movie.height() * scale) / 2f);
		canvas.scale(scale, scale);
		movie.draw(canvas, 0, 0);
		canvas.restore();

		// A single-frame movie needs no redraw.
		if (duration > 0 && getVisibility() == View.VISIBLE)
			invalidate();
	}
}
