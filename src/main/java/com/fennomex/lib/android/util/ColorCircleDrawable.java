/*
 * Draws a filled, anti-aliased circle centred in its bounds, with a radius of half the shorter
 * side, for use as an ImageView background behind a named drawable. The colour is either passed in
 * directly or taken in turn from a fixed list of nine Material colours through a static counter
 * that all instances share. Both setImageDrawable overloads do nothing on KitKat or older, and
 * nothing when no drawable has the given name.
 */
package com.fennomex.lib.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.ImageView;

import com.fennomex.lib.android.R;

public class ColorCircleDrawable extends Drawable {
	/**
	 * Index of the next entry in primaryColors; it is static, so successive instances cycle
	 * through the colours.
	 */
	private static int uniquePrimaryColorId;

	private final Paint mPaint;

	private int mRadius = 0;

	private int[] primaryColors = { R.color.md_pink_500, R.color.md_blue_500,
			R.color.md_green_500, R.color.md_deep_orange_500,
			R.color.md_indigo_500, R.color.md_deep_purple_500,
			R.color.md_red_500, R.color.md_light_blue_500, R.color.md_teal_500 };

	private ColorCircleDrawable(final int color) {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(color);
	}

	public ColorCircleDrawable(final Context context) {
		final int color = context.getResources().getColor(getMaterialDesignColorId());
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(color);
	}

	/**
	 * Wraps before indexing: after nine calls the counter is 9, is reset to 0, and the first
	 * colour is returned again.
	 */
	private int getMaterialDesignColorId() {
		if (uniquePrimaryColorId >= primaryColors.length) {
			uniquePrimaryColorId = 0;
		}
		return primaryColors[uniquePrimaryColorId++];
	}

	@Override
	public void draw(final Canvas canvas) {
		final Rect r = getBounds();
		canvas.drawCircle(r.centerX(), r.centerY(), mRadius, mPaint);
	}

	@Override
	protected void onBoundsChange(final Rect r) {
		super.onBoundsChange(r);
		// For example, 100x60 bounds give a radius of 30, so the circle fits the shorter side.
		mRadius = Math.min(r.width(), r.height()) / 2;
	}

	@Override
	public void setAlpha(final int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		// Reported as translucent because the area outside the circle is never painted.
		return PixelFormat.TRANSLUCENT;
	}

	public static void setImageDrawable(final Context context,
			final String imageResourceName, final ImageView imageView)
			throws Resources.NotFoundException {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			final int drawableResourceId = context.getResources().getIdentifier(
					imageResourceName, "drawable", context.getPackageName());
			// getIdentifier returns 0 for an unknown name, and the view is then left unchanged.
			if (drawableResourceId == 0)
				return;
			final Drawable drawable = context.getResources().getDrawable(
					drawableResourceId, context.getTheme());
			imageView.setImageDrawable(drawable);
			imageView.setBackground(new ColorCircleDrawable(context));
		}
	}

	public static void setImageDrawable(final Context context,
			final String imageResourceName, final ImageView imageView,
			final int colorResId) throws Resources.NotFoundException {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			final int drawableResourceId = context.getResources().getIdentifier(
					imageResourceName, "drawable", context.getPackageName());
			if (drawableResourceId == 0)
				return;
			final Drawable drawable = context.getResources().getDrawable(
					drawableResourceId, context.getTheme());
			imageView.setImageDrawable(drawable);
			// Uses the private colour constructor, so the shared rotation counter does not
			// advance.
			final int color = context.getResources().getColor(colorResId);
			imageView.setBackground(new ColorCircleDrawable(color));
		}
	}
}
