/*
 * Checks three custom widgets under Robolectric's native graphics, using exact layout sizes and
 * synthetic touch strokes sent through dispatchTouchEvent, so each widget's own touch handling
 * decides the outcome. InterceptScrollView must scroll when dragged from an edge it has reached.
 * PullToRefreshListView must call its refresh listener only for a long enough pull in an enabled
 * mode. SignatureView must report a drawing after a stroke and not after clear, and capture a
 * bitmap of its size.
 */
package com.evremex.leasingkiosk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.evremex.leasingkiosk.widget.interceptscrollview.InterceptScrollView;
import com.evremex.leasingkiosk.widget.pulltorefresh.PullToRefreshBase;
import com.evremex.leasingkiosk.widget.pulltorefresh.PullToRefreshListView;
import com.evremex.leasingkiosk.widget.signatureview.SignatureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

	private final Context mContext = RuntimeEnvironment.getApplication();
	/**
	 * Counts listener calls across the successive drags of one test; JUnit creates a new instance
	 * for each test method, so it starts at 0.
	 */
	private int mRefreshCount;

	private static void layout(View view, int width, int height) {
		// EXACTLY specs force the given size whatever the content asks for, and layout then places
		// the view at the origin.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
	}

	/** Sends a vertical stroke from (x, fromY) to (x, toY) with a few moves between. */
	private static void drag(View view, float x, float fromY, float toY) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten evenly spaced moves; for example, from 600 to 100 they land at 550, 500 and so
			// on down to 100.
			float y = fromY + (toY - fromY) * i / 10;
			// Events are stamped 10 ms apart, with the up at 120 ms, so the stroke has a plausible
			// time course.
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x, toY, 0));
	}

	@Test
	public void interceptScrollViewScrollsAwayFromTheEdgeItReached() {
		FrameLayout parent = new FrameLayout(mContext);
		InterceptScrollView scroll = new InterceptScrollView(mContext, null);
		View content = new View(mContext);
		content.setMinimumHeight(2000);
		scroll.addView(content);
		parent.addView(scroll);
		layout(parent, 400, 800);
		// Scrolling away and back leaves the view at scrollY 0, at its top edge.
		scroll.scrollTo(0, 100);
		scroll.scrollTo(0, 0);
		// The finger moves up by 500 px and the events enter through the parent, so the scroll
		// view's getScrollY must become positive for the test to pass.
		drag(parent, 100, 600, 100);
		assertTrue(scroll.getScrollY() > 0);
	}

	@Test
	public void pullDownOnListCallsListenerOnlyWhenModeAllows() {
		PullToRefreshListView view = new PullToRefreshListView(mContext, null);
		view.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1,
				new String[] { "a", "b", "c" }));
		view.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				mRefreshCount++;
			}
		});
		layout(view, 400, 800);

		// Showing the refresh from code does not call the listener.
		view.setRefreshing(true);
		assertEquals(0, mRefreshCount);
		view.onRefreshComplete();

		// A 400 px pull from near the top must call the listener exactly once.
		drag(view, 100, 100, 500);
		assertEquals(1, mRefreshCount);

		// A short pull, below the threshold, does nothing.
		view.onRefreshComplete();
		drag(view, 100, 100, 130);
		assertEquals(1, mRefreshCount);

		view.setMode(PullToRefreshBase.Mode.DISABLED);
		// The same 400 px pull that refreshed before must now be ignored, because the mode is
		// DISABLED.
		drag(view, 100, 100, 500);
		assertEquals(1, mRefreshCount);
	}

	@Test
	public void signatureViewHasDrawingAfterStrokeAndNotAfterClear() {
		SignatureView view = new SignatureView(mContext, null);
		// The 300 by 100 size is what the bitmap assertions below expect.
		layout(view, 300, 100);
		assertFalse(view.hasDrawing());

		// The stroke runs down x = 50 from y 20 to 80, so pixel (50, 50) lies on it and (250, 50)
		// lies well away from it.
		drag(view, 50, 20, 80);
		assertTrue(view.hasDrawing());
		Bitmap bitmap = view.capture();
		assertEquals(300, bitmap.getWidth());
		assertEquals(100, bitmap.getHeight());
		assertEquals(Color.WHITE, bitmap.getPixel(250, 50));
		assertEquals(Color.BLACK, bitmap.getPixel(50, 50));

		view.clear();
		assertFalse(view.hasDrawing());
	}
}
