/*
 * Draws a row of star outlines filled in proportion to a rating, with an optional text label on
 * one of four sides, and lets touch set the rating. Settings come from XML attributes or the
 * public setters, and each public setter calls update() to re-measure and redraw. onMeasure sizes
 * the view from star count, size, gap and label. onDraw places stars and label through
 * getStarsTextDrawOrigin and splits the rating across stars in drawStars. Partly filled stars are
 * cut at a vertical line through ten precomputed corner points, and all outlines go through one
 * shared PathBuilder. onDraw records where the first star starts so that touchRating can map a
 * touch x back to a star.
 */
package com.norsafen.DoubanBooks.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.norsafen.DoubanBooks.R;
import com.norsafen.DoubanBooks.common.MathWrapper;

/**
 * A View whose public setters start with a capital letter and wrap lowercase private setters. The
 * private setters only store values, so construction can set many fields without requesting layout
 * each time.
 */
public class StarsView extends View {
	private final static float MinRating = 0.0f;

	private final static boolean DefaultTextVisible = true;
	private final static int DefaultStarsNum = 5;
	private final static float DefaultMaxRating = 10.0f;
	private final static float DefaultRating = 0.0f;
	private final static float DefaultStarSize = 20;// px
	private final static HorizontalAlignment DefaultHorizontalAlignment = HorizontalAlignment.LEFT;
	private final static TextPosition DefaultTextPosition = TextPosition.Right;
	private final static boolean DefaultEnableTouch = false;
	private final static float DefaultStarsInterval = 0.0f;// px

	private final static float StarTextInterval = 1;// px
	/**
	 * Seven horizontal breakpoints, as fractions of a star's width, at which the shape of the left
	 * part of a star changes. They are computed once from a unit star and used by
	 * drawPartlyFilledStar to pick a case.
	 */
	private final static float[] KeyTurnPointsPercent = calculateKeyTurnPointsPercent();

	public enum HorizontalAlignment {
		LEFT, CENTER, RIGHT
	}

	public enum TextPosition {
		Left, Right, Top, Bottom
	}

	private int mStarsNum; // 星的数目
	private float mStarsInterval;
	private float mMaxRating; // 完全点亮星的评分
	private float mRating; // Rating < mMaxRating，部分点亮最后一颗星
	/**
	 * Written by onDraw on each draw and read by touchRating, so touches map to the last drawn
	 * position; before the first draw it holds the default 0.
	 */
	private float mStarsStartX;// 在起手事件中判断点在哪个星上暂用一下

	private TextPosition mTextPosition;
	private HorizontalAlignment mAlignment; // 水平布局
	private String mText;
	private float mStarSize; // 星的大小
	private boolean mTextVisible;
	private boolean mEnableTouch; // 可点击

	private Paint mStarsPaint;
	private Paint mTextPaint;

	/**
	 * One builder is reused for every star and every fill and stroke pass, so each drawing step
	 * must call Reset first.
	 */
	private PathBuilder mPathBuilder = new PathBuilder();

	public StarsView(Context context) {
		super(context);
		// The paints must exist before the attributes are applied, because setSize writes the text
		// size into mTextPaint.
		initPaints();
		setDefaultAttributes();
	}

	public StarsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
		readAttributes(context, attrs);
	}

	private final void initPaints() {
		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setColor(Color.RED);

		mStarsPaint = new Paint();
		mStarsPaint.setAntiAlias(true);
		mStarsPaint.setColor(0xfff87f67);
	}

	private void setDefaultAttributes() {
		setStarsNum(DefaultStarsNum);
		setMaxRating(DefaultMaxRating);
		setRating(DefaultRating);
		setSize(DefaultStarSize);
		setStarsInterval(DefaultStarsInterval);
		setTextVisible(DefaultTextVisible);
		setTextPosition(DefaultTextPosition);
		setHorizontalAlignment(DefaultHorizontalAlignment);
		setEnableTouch(DefaultEnableTouch);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		// Max rating is read before rating because setRating clamps against the current maximum.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FiveStarsView);

		setStarsNum(typedArray.getInt(R.styleable.FiveStarsView_stars_num, DefaultStarsNum));
		setMaxRating(typedArray.getFloat(R.styleable.FiveStarsView_max_rating, DefaultMaxRating));
		setRating(typedArray.getFloat(R.styleable.FiveStarsView_rating, DefaultRating));
		setSize(typedArray.getDimension(R.styleable.FiveStarsView_size, DefaultStarSize));
		setStarsInterval(typedArray.getDimension(R.styleable.FiveStarsView_stars_interval, DefaultStarsInterval));
		setTextVisible(typedArray.getBoolean(R.styleable.FiveStarsView_text_visible, DefaultTextVisible));
		setTextPosition(mapTextPosition(typedArray.getString(R.styleable.FiveStarsView_text_position)));
		setHorizontalAlignment(mapAlignment(typedArray.getString(R.styleable.FiveStarsView_horizontal_alignment)));
		setEnableTouch(typedArray.getBoolean(R.styleable.FiveStarsView_enable_touch, DefaultEnableTouch));

		typedArray.recycle();
	}

	/**
	 * Accepts either the lowercase name or its index as a string, so "top" and "2" both give Top.
	 * A missing attribute gives the default, and any other value throws.
	 */
	private TextPosition mapTextPosition(String sTextPos) {
		if (sTextPos == null) {
			return DefaultTextPosition;
		} else if (sTextPos.equals("left") || sTextPos.equals("0")) {
			return TextPosition.Left;
		} else if (sTextPos.equals("right") || sTextPos.equals("1")) {
			return TextPosition.Right;
		} else if (sTextPos.equals("top") || sTextPos.equals("2")) {
			return TextPosition.Top;
		} else if (sTextPos.equals("bottom") || sTextPos.equals("3")) {
			return TextPosition.Bottom;
		} else {
			throw new RuntimeException("StarsView: TextPosition error!");
		}
	}

	/**
	 * Same scheme as mapTextPosition: "center" or "1" gives CENTER, null gives LEFT, and anything
	 * else throws.
	 */
	private HorizontalAlignment mapAlignment(String sAlignment) {
		if (sAlignment == null) {
			return DefaultHorizontalAlignment;
		} else if (sAlignment.equals("left") || sAlignment.equals("0")) {
			return HorizontalAlignment.LEFT;
		} else if (sAlignment.equals("center") || sAlignment.equals("1")) {
			return HorizontalAlignment.CENTER;
		} else if (sAlignment.equals("right") || sAlignment.equals("2")) {
			return HorizontalAlignment.RIGHT;
		} else {
			throw new RuntimeException("StarsView: HorizontalAlignment error");
		}
	}

	private void setStarsNum(int num) {
		if (num < 1) {
			throw new RuntimeException("StarsView: Stars num is at least one.");
		}
		mStarsNum = num;
	}

	public void SetStarsNum(int num) {
		// Counts of zero or less become 1 here, so the public path never reaches the exception in
		// setStarsNum.
		setStarsNum(num <= 0 ? 1 : num);
		update();
	}

	private void setMaxRating(float maxRating) {
		mMaxRating = maxRating;
	}

	public void SetMaxRating(float maxRating) {
		setMaxRating(maxRating);
		update();
	}

	/**
	 * Keeps mRating within [0, mMaxRating]: with a maximum of 10, an input of 12 stores 10 and -1
	 * stores 0.
	 */
	private void setRating(float value) {
		if (value > mMaxRating) {
			mRating = mMaxRating;
		} else if (value < MinRating) {
			mRating = MinRating;
		} else {
			mRating = value;
		}

		// The label is the float's string form, so 7.5f shows as "7.5" and 8f as "8.0".
		mText = "" + value;
	}

	public void SetRating(float value) {
		// Skipping equal values avoids a re-layout and redraw when touch events repeat the same
		// star.
		if (value == mRating) {
			return;
		}

		setRating(value);
		update();
	}

	public float GetRating() {
		return mRating;
	}

	public void SetHorizontalAlignment(HorizontalAlignment alignment) {
		setHorizontalAlignment(alignment);
		update();
	}

	private void setHorizontalAlignment(HorizontalAlignment alignment) {
		mAlignment = alignment;
	}

	public void SetSize(float pxNum) {
		setSize(pxNum);
		update();
	}

	private void setSize(float pxNum) {
		mStarSize = pxNum;
		// Text is 80% of the star size, so 20 px stars give 16 px text.
		mTextPaint.setTextSize(0.8f * pxNum);
	}

	public void SetStarsInterval(float pxNum) {
		mStarsInterval = pxNum;
		update();
	}

	private void setStarsInterval(float pxNum) {
		mStarsInterval = pxNum;
	}

	private void setTextVisible(boolean visible) {
		mTextVisible = visible;
	}

	public void SetTextVisible(boolean visible) {
		setTextVisible(visible);
		update();
	}

	private void setTextPosition(TextPosition pos) {
		mTextPosition = pos;
	}

	public void SetTextPosition(TextPosition pos) {
		setTextPosition(pos);
		update();
	}

	private void setEnableTouch(boolean enableTouch) {
		mEnableTouch = enableTouch;
	}

	private void update() {
		// Both calls are needed because a new value can change the measured size, not only the
		// pixels drawn.
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = measureWidth(widthMeasureSpec);
		int height = measureHeight(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	/**
	 * EXACTLY (a fixed size or match_parent) takes the parent's size as is; AT_MOST caps the
	 * content width at the parent's size; any other mode uses the content width uncapped.
	 */
	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) // 具体的值和match_parent
		{
			result = specSize;
		} else {
			result = (int) measureWidth();
			if (specMode == MeasureSpec.AT_MOST)// wrap_content
			{
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	/**
	 * Side labels add their width and the 1 px gap to the stars' width; top or bottom labels only
	 * widen the view if they are wider than the stars.
	 */
	private float measureWidth() {
		float result = getPaddingLeft() + getPaddingRight();
		float starsWidth = getStarsWidth();
		if (mTextVisible) {
			float textWidth = mTextPaint.measureText(mText);

			if (mTextPosition == TextPosition.Left || mTextPosition == TextPosition.Right) {
				result += starsWidth + textWidth + StarTextInterval;
			} else {
				result += Math.max(starsWidth, textWidth);
			}
		} else {
			result += starsWidth;
		}

		return result;
	}

	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) // 具体的值和match_parent
		{
			result = specSize;
		} else {
			result = (int) measureHeight();

			if (specMode == MeasureSpec.AT_MOST)// wrap_content
			{
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	/**
	 * Stars are mStarSize tall. A side label counts only if it is taller than the stars, while a
	 * top or bottom label stacks its height plus the 1 px gap.
	 */
	private float measureHeight() {
		float result = getPaddingTop() + getPaddingBottom();
		float starsHeight = mStarSize;

		if (mTextVisible) {
			float textHeight = getTextHeight();

			if (mTextPosition == TextPosition.Left || mTextPosition == TextPosition.Right) {
				result += Math.max(starsHeight, textHeight);

			} else {
				result += starsHeight + textHeight + StarTextInterval;
			}
		} else {
			result += starsHeight;
		}

		return result;
	}

	private float getStarsWidth() {
		// Gaps fall only between stars: 5 stars of 20 px with a 2 px gap give 100 + 4 * 2 = 108
		// px.
		float starsSize = mStarsNum * mStarSize;
		float starsIntervalSize = (mStarsNum - 1) * mStarsInterval;
		return starsSize + starsIntervalSize;
	}

	private float getTextHeight() {
		// ascent() is negative, so this difference is the full line height from the top of the
		// glyphs to the bottom of the descenders.
		return mTextPaint.descent() - mTextPaint.ascent();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float xRenderMin = getPaddingLeft();
		float xRenderMax = getWidth() - getPaddingRight();
		// Stops when padding leaves no horizontal room; the vertical bounds are not checked here.
		if (xRenderMin >= xRenderMax)
			return;

		StarsTextDrawOrigin origin = getStarsTextDrawOrigin();

		mStarsStartX = origin.mStarsLeft;

		if (mTextVisible) {
			canvas.drawText(mText, origin.mTextLeft, origin.mTextBottom, mTextPaint);
		}

		// The origin holds the stars' bottom edge, and drawStars needs the top, so the star size
		// is subtracted.
		drawStars(origin.mStarsLeft, origin.mStarsBottom - mStarSize, canvas);
	}

	private void drawStars(float left, float top, Canvas canvas) {
		// Each star covers an equal slice of the maximum. With a maximum of 10 over 5 stars each
		// covers 2, so a rating of 5 fills stars 0 and 1, fills star 2 to (5 - 4) / 2 = 0.5, and
		// leaves stars 3 and 4 as outlines.
		float OneStarRatingShare = mMaxRating / mStarsNum;

		for (int id = 0; id < mStarsNum; id++) {
			float startRating = id * OneStarRatingShare;
			float endRating = (id + 1) * OneStarRatingShare;

			if (mRating <= startRating) {
				drawStar(left, top, mStarSize, canvas, false);
			} else if (mRating >= endRating) {
				drawStar(left, top, mStarSize, canvas, true);
			} else {
				drawPartlyFilledStar((mRating - startRating) / OneStarRatingShare, left, top, mStarSize, canvas);
			}

			// Steps one star size plus the gap, the same spacing that getStarsWidth and
			// touchRating assume.
			left = left + mStarSize + mStarsInterval;
		}
	}

	/**
	 * Draw positions for one frame: left edges, the stars' bottom edge and the text baseline, all
	 * in view pixels.
	 */
	private class StarsTextDrawOrigin {
		float mStarsLeft;
		float mStarsBottom;
		float mTextLeft;
		float mTextBottom;
	}

	/**
	 * Centres the content vertically within the padded area and aligns it horizontally as
	 * mAlignment says. Each of the twelve cases with text places the label and the stars side by
	 * side or stacked. Without text only the stars are placed.
	 */
	private StarsTextDrawOrigin getStarsTextDrawOrigin() {
		StarsTextDrawOrigin result = new StarsTextDrawOrigin();

		float width = getWidth();
		float height = getHeight();
		float starsWidth = getStarsWidth();
		float textWidth = mTextPaint.measureText(mText);
		float textHeight = getTextHeight();

		if (mTextVisible) {
			// 左
			if (mAlignment == HorizontalAlignment.LEFT) {
				if (mTextPosition == TextPosition.Left) {
					result.mTextLeft = getPaddingLeft();
					// Baseline for centred text: the middle of the padded area plus half the text
					// height, less the descent. For a padded span from 0 to 40 with text height 20
					// and descent 4 this gives (0 + 40 + 20) / 2 - 4 = 26.
					result.mTextBottom = (getPaddingTop() + height - getPaddingBottom() + textHeight) / 2 - mTextPaint.descent();
					result.mStarsLeft = result.mTextLeft + textWidth + StarTextInterval;
					result.mStarsBottom = (getPaddingTop() + height - getPaddingBottom() + mStarSize) / 2;
				} else if (mTextPosition == TextPosition.Right) {
					result.mTextLeft = getPaddingLeft() + getStarsWidth() + StarTextInterval;
					result.mTextBottom = (getPaddingTop() + height - getPaddingBottom() + textHeight) / 2 - mTextPaint.descent();
					result.mStarsLeft = getPaddingLeft();
					result.mStarsBottom = (getPaddingTop() + height - getPaddingBottom() + mStarSize) / 2;
				} else if (mTextPosition == TextPosition.Top) {
					result.mTextLeft = getPaddingLeft();
					result.mStarsLeft = result.mTextLeft;
					// The stacked block of text, gap and stars is centred as one unit, so the
					// stars' bottom is the block's bottom. The text sits one star and one gap
					// above it.
					result.mStarsBottom = (getPaddingTop() + height - getPaddingBottom() + (mStarSize + textHeight + StarTextInterval)) / 2;
					result.mTextBottom = result.mStarsBottom - mStarSize - StarTextInterval - mTextPaint.descent();
				} else {
					result.mTextLeft = getPaddingLeft();
					result.mStarsLeft = result.mTextLeft;
					// logicBottom is the bottom of the centred block. The text baseline sits just
					// above it, and the stars end one text height and one gap higher.
					float logicBottom = (getPaddingTop() + height - getPaddingBottom() + (mStarSize + textHeight + StarTextInterval)) / 2;
					result.mTextBottom = logicBottom - mTextPaint.descent();
					result.mStarsBottom = logicBottom - textHeight - StarTextInterval;
				}
			}
			// 中
			else if (mAlignment == HorizontalAlignment.CENTER) {
				if (mTextPosition == TextPosition.Left) {
					// Centre alignment splits the leftover width equally on both sides of the
					// combined label, gap and star row.
					result.mTextLeft = (getPaddingLeft() + width - getPaddingRight() - (textWidth + starsWidth + StarTextInterval)) / 2;
					result.mTextBottom = (getPaddingTop() + height - getPaddingBottom() + textHeight) / 2 - mTextPaint.descent();
					result.mStarsLeft = result.mTextLeft + textWidth + StarTextInterval;
					result.mStarsBottom = (getPaddingTop() + height - getPaddingBottom() + mStarSize) / 2;
				} else if (mTextPosition == TextPosition.Right) {
					result.mStarsLeft = (getPaddingLeft() + width - getPaddingRight() - (textWidth + starsWidth + StarTextInterval)) / 2;
					result.mTextLeft = result.mStarsLeft + starsWidth + StarTextInterval;
					result.mTextBottom = (getPaddingTop() + height - getPaddingBottom() + textHeight) / 2 - mTextPaint.descent();
					result.mStarsBottom = (getPaddingTop() + height - getPaddingBottom() + mStarSize) / 2;
				} else if (mTextPosition == TextPosition.Top) {
					// For stacked layouts the label and the stars are centred separately, so the
					// narrower one is indented.
					result.mTextLeft = (getPaddingLeft() + width - getPaddingRight() - textWidth) / 2;
					result.mStarsLeft = (getPaddingLeft() + width - getPaddingRight() - starsWidth) / 2;
					result.mStarsBottom = (getPaddingTop() + height - getPaddingBottom() + (mStarSize + textHeight + StarTextInterval)) / 2;
					result.mTextBottom = result.mStarsBottom - mStarSize - StarTextInterval - mTextPaint.descent();
				} else {
					result.mTextLeft = (getPaddingLeft() + width - getPaddingRight() - textWidth) / 2;
					result.mStarsLeft = (getPaddingLeft() + width - getPaddingRight() - starsWidth) / 2;
					float logicBottom = (getPaddingTop() + height - getPaddingBottom() + (mStarSize + textHeight + StarTextInterval)) / 2;
					result.mTextBottom = logicBottom - mTextPaint.descent();
					result.mStarsBottom = logicBottom - textHeight - StarTextInterval;
				}
			}
			// 右
			else {
				if (mTextPosition == TextPosition.Left) {
					// Right alignment builds leftwards from the right padding edge: first the
					// stars, then the gap, then the text.
					result.mTextLeft = width - getPaddingRight() - starsWidth - StarTextInterval - textWidth;
					result.mTextBottom = (getPaddingTop() + height - getPaddingBottom() + textHeight) / 2 - mTextPaint.descent();
					result.mStarsLeft = result.mTextLeft + textWidth + StarTextInterval;
					result.mStarsBottom = (getPaddingTop() + height - getPaddingBottom() + mStarSize) / 2;
				} else if (mTextPosition == TextPosition.Right) {
					result.mTextLeft = width - getPaddingRight() - textWidth;
					result.mTextBottom = (getPaddingTop() + height - getPaddingBottom() + textHeight) / 2 - mTextPaint.descent();
					result.mStarsLeft = result.mTextLeft - StarTextInterval - starsWidth;
					result.mStarsBottom = (getPaddingTop() + height - getPaddingBottom() + mStarSize) / 2;
				} else if (mTextPosition == TextPosition.Top) {
					result.mTextLeft = width - getPaddingRight() - textWidth;
					result.mStarsBottom = (getPaddingTop() + height - getPaddingBottom() + (mStarSize + textHeight + StarTextInterval)) / 2;
					result.mStarsLeft = width - getPaddingRight() - starsWidth;
					result.mTextBottom = result.mStarsBottom - mStarSize - StarTextInterval - mTextPaint.descent();
				} else {
					result.mTextLeft = width - getPaddingRight() - textWidth;
					float logicBottom = (getPaddingTop() + height - getPaddingBottom() + (mStarSize + textHeight + StarTextInterval)) / 2;
					result.mTextBottom = logicBottom - mTextPaint.descent();
					result.mStarsLeft = width - getPaddingRight() - starsWidth;
					result.mStarsBottom = logicBottom - textHeight - StarTextInterval;
				}
			}
		} else {
			if (mAlignment == HorizontalAlignment.LEFT) {
				result.mStarsLeft = getPaddingLeft();
			} else if (mAlignment == HorizontalAlignment.CENTER) {
				// Unlike the branches with text, these positions are truncated to whole pixels.
				result.mStarsLeft = (int) ((width - getPaddingLeft() - getPaddingRight() - starsWidth) / 2 + getPaddingLeft());
			} else {
				result.mStarsLeft = (int) (width - starsWidth - getPaddingRight());
			}
			result.mStarsBottom = (int) ((height - getPaddingBottom() - getPaddingTop() + mStarSize) / 2 + getPaddingTop());
		}

		return result;
	}

	private void drawStar(float left, float top, float edge, Canvas canvas, boolean fill) {
		float radius = edge / 2;
		float midx = left + radius;
		float midy = top + radius;

		float[][] pts = getStarTurnPoints(midx, midy, radius);

		// Clears the previous star's path so that outlines from earlier stars are not drawn again
		// with this star's style.
		mPathBuilder.Reset();
		mPathBuilder.AddPoints(pts, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9);

		// Empty stars are stroked outlines, and full stars are filled with the same colour.
		mStarsPaint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
		mPathBuilder.Draw(mStarsPaint, canvas);
	}

	private static float[] calculateKeyTurnPointsPercent() {
		// A star of radius 1 at the origin is enough, because the fractions are ratios and do not
		// depend on size or position.
		float[][] pts = getStarTurnPoints(0, 0, 1);

		// pts[8] and pts[2] are the leftmost and rightmost outer corners, so the fill fraction is
		// measured across that span.
		float xmin = pts[8][0];
		float xmax = pts[2][0];
		float xdelta = xmax - xmin;

		float percent0 = (pts[6][0] - xmin) / xdelta;
		float percent1 = (pts[7][0] - xmin) / xdelta;
		float percent2 = (pts[9][0] - xmin) / xdelta;
		// The middle of the star, where the top corner pts[0] lies.
		float percent3 = 0.5f;
		// The star is symmetric about its vertical axis, so the breakpoints on the right are
		// mirrors of those on the left.
		float percent4 = 1 - percent2;
		float percent5 = 1 - percent1;
		float percent6 = 1 - percent0;

		return new float[] { percent0, percent1, percent2, percent3, percent4, percent5, percent6 };
	}

	private void drawPartlyFilledStar(float percent, float left, float top, float edge, Canvas canvas) {
		float radius = edge / 2;
		float midx = left + radius;
		float midy = top + radius;

		float[][] pts = getStarTurnPoints(midx, midy, radius);// 每颗星都来算一遍，效率有点低啊

		float xmin = pts[8][0];
		float xmax = pts[2][0];
		float deltax = xmax - xmin;
		// With pts[8].x = 0 and pts[2].x = 20, a fraction of 0.5 puts the cutting line at x = 10.
		// Every crossing point below lies on this vertical line, given by (x,0) and (x,1).
		float x = xmin + deltax * percent;// 关键，用于计算另一侧的求交点的自变量

		// Left of the breakpoint at pts[6].x only the left tip is covered: fill the triangle
		// between the cut and pts[8], then stroke the rest of the outline from pts[0] to pts[7]
		// and back along the cut.
		if (percent <= KeyTurnPointsPercent[0]) {
			float[] clipTop = { x, pts[2][1] };
			float[] clipBottom = MathWrapper.GetCrossPoint(pts[4][0], pts[4][1], pts[8][0], pts[8][1], x, 0, x, 1);

			mStarsPaint.setStyle(Paint.Style.FILL);
			mPathBuilder.Reset();
			mPathBuilder.AddPoints(clipTop, clipBottom, pts[8]);
			mPathBuilder.Draw(mStarsPaint, canvas);

			mStarsPaint.setStyle(Paint.Style.STROKE);
			mPathBuilder.Reset();
			mPathBuilder.AddPoints(pts, 0, 1, 2, 3, 4, 5, 6, 7);// 0,1,2,3,4,5,6,7
			mPathBuilder.AddPoints(clipBottom, clipTop, pts[9]);
			mPathBuilder.Draw(mStarsPaint, canvas);
		} else if (percent <= KeyTurnPointsPercent[1]) {
			float[] clipTop1 = { x, pts[2][1] };
			float[] clipBottom1 = MathWrapper.GetCrossPoint(pts[4][0], pts[4][1], pts[8][0], pts[8][1], x, 0, x, 1);
			float[] clipTop2 = MathWrapper.GetCrossPoint(pts[0][0], pts[0][1], pts[6][0], pts[6][1], x, 0, x, 1);
			float[] clipBottom2 = MathWrapper.GetCrossPoint(pts[2][0], pts[2][1], pts[6][0], pts[6][1], x, 0, x, 1);

			mStarsPaint.setStyle(Paint.Style.FILL);
			mPathBuilder.Reset();
			mPathBuilder.AddPoints(clipTop1, clipBottom1, pts[8]);
			mPathBuilder.Close();
			mPathBuilder.AddPoints(clipTop2, clipBottom2, pts[6]);
			mPathBuilder.Draw(mStarsPaint, canvas);

			mStarsPaint.setStyle(Paint.Style.STROKE);
			mPathBuilder.Reset();
			mPathBuilder.AddPoints(pts, 0, 1, 2, 3, 4, 5);// 0,1,2,3,4,5
			mPathBuilder.AddPoints(clipBottom2, clipTop2, pts[7], clipBottom1, clipTop1, pts[9]);
			mPathBuilder.Draw(mStarsPaint, canvas);
		} else if (percent <= KeyTurnPointsPercent[2]) {
			float[] clipTop = { x, pts[2][1] };
			float[] clipBottom = MathWrapper.GetCrossPoint(pts[2][0], pts[2][1], pts[6][0], pts[6][1], x, 0, x, 1);
			mStarsPaint.setStyle(Paint.Style.FILL);
			mPathBuilder.Reset();
			mPathBuilder.AddPoints(clipTop, clipBottom);
			mPathBuilder.AddPoints(pts, 6, 7, 8); // 6,7,8
			mPathBuilder.Draw(mStarsPaint, canvas);

			mStarsPaint.setStyle(Paint.Style.STROKE);
			mPathBuilder.Reset();
			mPathBuilder.AddPoints(pts, 0, 1, 2, 3, 4, 5);// 0,1,2,3,4,5
			mPathBuilder.AddPoints(clipBottom, clipTop, pts[9]);
			mPathBuilder.Draw(mStarsPaint, canvas);
		} else if (percent <= KeyTurnPointsPercent[3]) {
			float[] clipTop = MathWrapper.GetCrossPoint(pts[0][0], pts[0][1], pts[6][0], pts[6][1], x, 0, x, 1);
			float[] clipBottom = MathWrapper.GetCrossPoint(pts[2][0], pts[2][1], pts[6][0], pts[6][1], x, 0, x, 1);
			mStarsPaint.setStyle(Paint.Style.FILL);
			mPathBuilder.Reset();
			mPathBuilder.AddPoints(clipTop, clipBottom);
			mPathBuilder.AddPoints(pts, 6, 7, 8, 9);// 6,7,8,9
			mPathBuilder.Draw(mStarsPaint, canvas);

			mStarsPaint.setStyle(Paint.Style.STROKE);
			mPathBuilder.Reset();
			mPathBuilder.AddPoints(pts, 0, 1, 2, 3, 4, 5);// 0,1,2,3,4,5
			mPathBuilder.AddPoints(clipBottom, clipTop);
			mPathBuilder.Draw(mStarsPaint, canvas);
		} else if (percent <= KeyTurnPointsPercent[4]) {
			float[] clipTop = MathWrapper.GetCrossPoint(pts[0][0], pts[0][1], pts[4][0], pts[4][1], x, 0, x, 1);
			float[] clipBottom = MathWrapper.GetCrossPoint(pts[4][0], pts[4][1], pts[8][0], pts[8][1], x, 0, x, 1);
			mStarsPaint.setStyle(Paint.Style.FILL);
			mPathBuilder.Reset();
			mPathBuilder.AddPoints(clipTop, clipBottom);
			mPathBuilder.AddPoints(pts, 5, 6, 7, 8, 9, 0);// 5,6,7,8,9,0
			mPathBuilder.Draw(mStarsPaint, canvas);

			mStarsPaint.setStyle(Paint.Style.STROKE);
			mPathBuilder.Reset();
			mPathBuilder.AddPoints(pts, 1, 2, 3, 4);// 1,2,3,4
			mPathBuilder.AddPoints(clipBottom, clipTop);
			mPathBuilder.Draw(mStarsPaint, canvas);
		} else if (percent <= KeyTurnPointsPercent[5]) {
			float[] clipTop = { x, pts[2][1] };
			float[] clipBottom = MathWrapper.GetCrossPoint(pts[4][0], pts[4][1], pts[8][0], pts[8][1], x, 0, x, 1);
			mStarsPaint.setStyle(Paint.Style.FILL);
			mPathBuilder.Reset();
			mPathBuilder.AddPoints(clipTop, clipBottom);
			mPathBuilder.AddPoints(pts, 5, 6, 7, 8, 9, 0, 1);// 5,6,7,8,9,0,1
			mPathBuilder.Draw(mStarsPaint, canvas);

			mStarsPaint.setStyle(Paint.Style.STROKE);
			mPathBuilder.Reset();
			mPathBuilder.AddPoints(pts, 2, 3, 4);// 2,3,4
			mPathBuilder.AddPoints(clipBottom, clipTop);
			mPathBuilder.Draw(mStarsPaint, canvas);
		} else if (percent <= KeyTurnPointsPercent[6]) {
			float[] clipTop1 = { x, pts[2][1] };
			float[] clipBottom1 = MathWrapper.GetCrossPoint(pts[2][0], pts[2][1], pts[6][0], pts[6][1], x, 0, x, 1);
			float[] clipTop2 = MathWrapper.GetCrossPoint(pts[0][0], pts[0][1], pts[4][0], pts[4][1], x, 0, x, 1);
			float[] clipBottom2 = MathWrapper.GetCrossPoint(pts[4][0], pts[4][1], pts[8][0], pts[8][1], x, 0, x, 1);

			mStarsPaint.setStyle(Paint.Style.FILL);
			mPathBuilder.Reset();
			mPathBuilder.AddPoints(clipTop1, clipBottom1, pts[3], clipTop2, clipBottom2);// 目前只有这里由三组，实属万不得已，要反向填充。
			mPathBuilder.AddPoints(pts, 5, 6, 7, 8, 9, 0, 1);// 5,6,7,8,9,0,1
			mPathBuilder.Draw(mStarsPaint, canvas);

			mStarsPaint.setStyle(Paint.Style.STROKE);
			mPathBuilder.Reset();
			mPathBuilder.AddPoints(pts[2], clipBottom1, clipTop1);
			mPathBuilder.Close();
			mPathBuilder.AddPoints(pts[4], clipBottom2, clipTop2);
			mPathBuilder.Draw(mStarsPaint, canvas);
		} else {
			float[] clipTop = { x, pts[2][1] };
			float[] clipBottom = MathWrapper.GetCrossPoint(pts[2][0], pts[2][1], pts[6][0], pts[6][1], x, 0, x, 1);
			mStarsPaint.setStyle(Paint.Style.FILL);
			mPathBuilder.Reset();
			mPathBuilder.AddPoints(clipTop, clipBottom);
			mPathBuilder.AddPoints(pts, 3, 4, 5, 6, 7, 8, 9, 0, 1);// [3,10) & [0,2)
			mPathBuilder.Draw(mStarsPaint, canvas);

			mStarsPaint.setStyle(Paint.Style.STROKE);
			mPathBuilder.Reset();
			mPathBuilder.AddPoints(pts[2], clipBottom, clipTop);
			mPathBuilder.Draw(mStarsPaint, canvas);
		}

	}

	// 五角星的十个转折点：偶数下标为外顶点，奇数下标为相邻两边的交点
	private static float[][] getStarTurnPoints(float ox, float oy, float radius) {
		// Ten [x, y] points in the order of index; y grows downwards, as on the canvas.
		float[][] result = new float[10][2];

		result[0][0] = ox;
		result[0][1] = oy - radius;

		result[2][0] = ox + (float) (radius * MathWrapper.Sin(72));
		result[2][1] = oy - (float) (radius * MathWrapper.Cos(72));

		result[4][0] = ox + (float) (radius * MathWrapper.Cos(54));
		result[4][1] = oy + (float) (radius * MathWrapper.Sin(54));

		// pts[6] and pts[8] are pts[4] and pts[2] mirrored across the vertical line through the
		// centre.
		result[6][0] = ox * 2 - result[4][0];
		result[6][1] = result[4][1];

		result[8][0] = ox * 2 - result[2][0];
		result[8][1] = result[2][1];

		// The inner points are filled in after the outer ones, because each is computed in place
		// from two pairs of outer points.
		MathWrapper.GetCrossPoint(result, 0, 4, 2, 8, 1);
		MathWrapper.GetCrossPoint(result, 0, 4, 2, 6, 3);
		MathWrapper.GetCrossPoint(result, 2, 6, 4, 8, 5);
		MathWrapper.GetCrossPoint(result, 0, 6, 4, 8, 7);
		MathWrapper.GetCrossPoint(result, 0, 6, 2, 8, 9);

		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mEnableTouch) {
			// Every event type, including down, move and up, updates the rating. The event is
			// consumed even when touch is off.
			touchRating(event.getX());
		}

		return true;

	}

	private void touchRating(float x) {
		// Rounds up to the star under the finger. With 20 px stars, no gap and stars starting at
		// 0, x = 45 gives ceil(2.25) = 3.
		float n = (float) Math.ceil((x - mStarsStartX) / (mStarSize + mStarsInterval));
		if (n > mStarsNum) {
			n = mStarsNum;
		} else if (n < 1) {
			n = 1;
		}

		// Touch only gives whole stars: star 3 of 5 with a maximum of 10 sets the rating to 6.
		SetRating(mMaxRating * n / mStarsNum);
	}

	/**
	 * Builds polygons from point arrays. The first point of a subpath moves the pen, and each
	 * later point draws a line to it.
	 */
	private class PathBuilder {
		private Path mPath = new Path();
		private boolean mEmpty = true;

		public PathBuilder() {

		}

		public void Reset() {
			mPath.reset();
			mEmpty = true;
		}

		/**
		 * Adds the rows of pts in the order the indexes are given, so a list such as 9, 0 can wrap
		 * around the star.
		 */
		public void AddPoints(final float[][] pts, final int... ids) {
			for (int id : ids) {
				AddPoint(pts[id]);
			}
		}

		public void AddPoints(final float[]... pts) {
			for (float[] pt : pts) {
				AddPoint(pt);
			}
		}

		public void AddPoint(final float[] pt) {
			if (!mEmpty) {
				mPath.lineTo(pt[0], pt[1]);
			} else {
				mPath.moveTo(pt[0], pt[1]);
				mEmpty = false;
			}
		}

		/**
		 * Closes the current subpath and makes the next point start a new one, which lets one path
		 * hold separate pieces.
		 */
		public void Close() {
			mPath.close();
			mEmpty = true;
		}

		/**
		 * Closes the last subpath so that a stroked outline returns to its first point. The path
		 * is kept until the next Reset.
		 */
		public void Draw(Paint paint, Canvas canvas) {
			Close();
			canvas.drawPath(mPath, paint);
		}
	}
}
