/*
 * Turns horizontal drags into paged scrolling across children laid side by side, each as wide as
 * this layout. A page's left edge sits at page times width in scroll space. onTouchEvent moves the
 * content with the finger. On release it chooses a page by fling speed or by distance, and
 * scrollToPage animates there through the Scroller, which computeScroll advances on each draw.
 * currentPage is shared by the touch, snap and next/previous paths and by onMeasure. An optional
 * OnSlideListener hears about edge pages and page changes.
 */
package mobi.evnevik.android.fw.gift;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Scroller;

public class CommonSlideLayout extends RelativeLayout {
	private int currentPage;
	private Scroller scroller;
	private float lastX;
	private OnSlideListener listener;
	private VelocityTracker velocityTracker;
	private int startPage = 0;

	public CommonSlideLayout(Context context) {
		super(context);
		this.initScroller();
	}

	public CommonSlideLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initScroller();
	}

	public CommonSlideLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initScroller();
	}

	/**
	 * Valid scroll runs from 0 to (childCount - 1) * width. At the left edge only a non-negative
	 * delta passes, and at the right edge only a non-positive one, so a drag cannot start past
	 * either end.
	 */
	private boolean canScroll(int deltaX) {
		boolean leftscroll = (getScrollX() > 0 || deltaX >= 0);
		boolean rightscroll = (getScrollX() < (getChildCount() - 1) * getWidth() || deltaX <= 0);
		return leftscroll && rightscroll;
	}

	private void initScroller() {
		currentPage = startPage;
		scroller = new Scroller(getContext());
	}

	/**
	 * Rounds to the closest page edge; with width 400 and scrollX 650, (650 + 200) / 400 gives
	 * page 2.
	 */
	public void snapToNearestPage() {
		int layoutWidth = getWidth();
		int page = (getScrollX() + layoutWidth / 2) / layoutWidth;
		this.scrollToPage(page);
	}

	public void scrollToPage(int page) {
		// Out-of-range pages are clamped to the first or last child. When already at the target
		// offset nothing happens: no animation, no callbacks, and currentPage is unchanged.
		page = Math.max(0, Math.min(page, this.getChildCount() - 1));
		if (getScrollX() != page * getWidth()) {
			int delta = page * getWidth() - getScrollX();
			// Duration is 2 ms per pixel, so a 400 px move animates for 800 ms.
			scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
			invalidate();
			if (listener != null) {
				// Reports -1 for the first page, 1 for the last and 0 otherwise; with a single
				// child, page 0 reports -1.
				if (page == 0) {
					listener.onBoundryArrive(-1);
				} else if (page == this.getChildCount() - 1) {
					listener.onBoundryArrive(1);
				} else {
					listener.onBoundryArrive(0);
				}
				if (page != currentPage) {
					// Passes the target child's view id, not the page index.
					listener.onFrameChange(this.getChildAt(page).getId());
				}
			}
			currentPage = page;
		}
	}

	public void setOnSlideListener(OnSlideListener listener) {
		this.listener = listener;
	}

	public void scrollToNext() {
		int max = this.getChildCount() - 1;
		if (currentPage + 1 <= max) {
			this.scrollToPage(currentPage + 1);
		}
	}

	public void scrollToPrevious() {
		if (currentPage - 1 >= 0) {
			this.scrollToPage(currentPage - 1);
		}
	}

	@Override
	public void computeScroll() {
		// Runs during drawing; each frame applies the Scroller's current x and requests another
		// frame until the animation ends.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Places visible children left to right from x 0 at their measured widths, each as tall as
		// its measured height; GONE children take no space.
		if (changed) {
			int childLeft = 0;
			final int count = getChildCount();
			for (int i = 0; i < count; i++) {
				final View child = getChildAt(i);
				if (child.getVisibility() != View.GONE) {
					final int childWidth = child.getMeasuredWidth();
					child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
					childLeft += childWidth;
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			// Each child gets this layout's own measure specs, so each page measures as wide as
			// the layout.
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
		// Re-aligns the scroll to the current page whenever the size is measured again, so a width
		// change does not leave it between pages.
		this.scrollTo(currentPage * width, 0);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final float x = event.getX();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (velocityTracker == null) {
				velocityTracker = VelocityTracker.obtain();
				velocityTracker.addMovement(event);
			}
			// A running snap animation is stopped so the new drag starts from where the content is
			// now.
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			lastX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// Finger moving left gives a positive delta and scrolls toward later pages. lastX only
			// advances when the move is allowed, so a blocked drag keeps its starting point.
			int deltaX = (int) (lastX - x);
			if (this.canScroll(deltaX)) {
				if (velocityTracker != null) {
					velocityTracker.addMovement(event);
				}
				lastX = x;
				this.scrollBy(deltaX, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
			int velocityX = 0;
			if (velocityTracker != null) {
				velocityTracker.addMovement(event);
				// Velocity is in pixels per second.
				velocityTracker.computeCurrentVelocity(1000);
				velocityX = (int) velocityTracker.getXVelocity();
			}
			// judge scroll dir
			if (velocityX > 1500 && currentPage > 0) {
				this.scrollToPage(currentPage - 1);
			} else if (velocityX < -1500 && currentPage < getChildCount() - 1) {
				this.scrollToPage(currentPage + 1);
			} else {
				this.snapToNearestPage();
			}

			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			break;
		}

		// Every event is consumed, including those the switch ignores.
		return true;
	}

}
