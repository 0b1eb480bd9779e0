/*
 * Lays children out in a single left-to-right row, measuring children that are not flagged liquid
 * first at their own width and then sharing the leftover width among the liquid ones. onMeasure
 * settles every child's size, and onLayout then places each visible child right after the previous
 * one using only those measured widths. The liquid flag comes from the nested LayoutParams, and
 * checkLayoutParams and generateLayoutParams keep every child on that type so the casts in
 * onMeasure hold. mMarkedViews is reused across measure passes to hold the liquid children that
 * will be stretched.
 */
package com.android.BlackMarketApp.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.android.BlackMarketApp.R;

import java.util.ArrayList;

public class LiquidLayout extends ViewGroup {
	/**
	 * Cleared and refilled on each measure pass that has liquid children; it is only read inside
	 * that pass.
	 */
	private final ArrayList<View> mMarkedViews = new ArrayList<View>();

	public LiquidLayout(Context context) {
		super(context);
	}

	public LiquidLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = getChildCount();
		// Every child's top sits on the top padding and nothing is centred vertically; children
		// shorter than the row leave space below them.
		int top = getPaddingTop();
		int left = getPaddingLeft();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			int right = left + child.getMeasuredWidth();
			child.layout(left, top, right, top + child.getMeasuredHeight());
			left = right;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);

		// Widths are split from the spec size, which has no meaning under UNSPECIFIED, so such a
		// parent makes measuring fail.
		if (widthMode == View.MeasureSpec.UNSPECIFIED ||
				heightMode == View.MeasureSpec.UNSPECIFIED) {
			throw new RuntimeException("LiquidLayout cannot have UNSPECIFIED dimensions");
		}

		int remainingWidth = widthSize - getPaddingLeft() - getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();

		int maxHeight = 0;
		final int count = getChildCount();

		int liquidCount = 0;
		// Built once from the full inner width, so fixed and liquid children alike are measured
		// AT_MOST that width, not the width still free.
		int childWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(remainingWidth,
				View.MeasureSpec.AT_MOST);

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();

			if (child.getVisibility() == GONE) continue;

			if (!lp.liquid) {
				int childHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec,
						verticalPadding, lp.height);

				child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
				maxHeight = Math.max(maxHeight, child.getMeasuredHeight());

				// Can go negative when fixed children together exceed the inner width; the liquid
				// share then rounds down to zero or below.
				remainingWidth -= child.getMeasuredWidth();
			} else {
				liquidCount++;
			}
		}

		if (liquidCount > 0) {
			// width left over for liquid children after the fixed ones are measured
			final int available = remainingWidth;
			// Even share per liquid child, e.g. inner width 300 with a 100 wide fixed child and
			// two liquid ones gives available 200 and unit 100.
			final int unit = available / liquidCount;
			int gained = 0;

			final ArrayList<View> markedViews = mMarkedViews;
			markedViews.clear();

			for (int i = 0; i < count; i++) {
				View child = getChildAt(i);
				LayoutParams lp = (LayoutParams) child.getLayoutParams();

				if (child.getVisibility() == GONE || !lp.liquid) continue;

				int childHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec,
						verticalPadding, lp.height);

				child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
				maxHeight = Math.max(maxHeight, child.getMeasuredHeight());

				final int childWidth = child.getMeasuredWidth();
				gained += childWidth;

				// A liquid child already wider than its share keeps its natural width, which comes
				// out of the pool; narrower ones are marked to be widened.
				if (childWidth > unit) {
					remainingWidth -= childWidth;
				} else {
					markedViews.add(child);
				}
			}

			// Stretching happens only when the liquid children's natural widths fit together;
			// otherwise they keep their AT_MOST measurement.
			if (gained <= available) {
				int slicesCount = markedViews.size();
				for (int i = 0; i < markedViews.size(); i++) {
					View child = markedViews.get(i);
					// Each marked child gets an even split of what is left, but never less than
					// its natural width. With available 200, children of 150 and 30: 150 exceeds
					// unit 100, leaving 50, so the 30 wide child becomes exactly 50. Recomputing
					// per child passes rounding leftovers on: 101 over two children gives 50 then
					// 51.
					childWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
							Math.max(remainingWidth / slicesCount, child.getMeasuredWidth()),
							View.MeasureSpec.EXACTLY);

					int childHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec,
							verticalPadding, child.getLayoutParams().height);

					child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
					slicesCount--;
					remainingWidth -= child.getMeasuredWidth();
				}
			}

			for (int i = 0; i < count; i++) {
				View child = getChildAt(i);
				LayoutParams lp = (LayoutParams) child.getLayoutParams();

				if (child.getVisibility() != GONE || lp.liquid) continue;

				int childHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec,
						verticalPadding, lp.height);

				child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
			}
		}

		int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
		final int width = View.MeasureSpec.getSize(widthMeasureSpec);
		// AT_MOST wraps to the tallest child and the vertical padding, capped at the limit, and
		// EXACTLY takes the given height. The width always fills the spec.
		final int height = (heightMode == View.MeasureSpec.AT_MOST ? Math.min(maxHeight + verticalPadding, heightSize):heightSize);

		setMeasuredDimension(width, height);
	}

	public class LayoutParams extends ViewGroup.LayoutParams {
		/**
		 * Read from the liquid XML attribute, defaulting to false; the copy constructor leaves it
		 * false.
		 */
		public boolean liquid;

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);

			// Only the one attribute is requested, so index 0 is liquid; the TypedArray is
			// recycled once read.
			TypedArray a = context.obtainStyledAttributes(attrs, new int[] { R.attr.liquid });
			liquid = a.getBoolean(0, false);
			a.recycle();
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}
}
