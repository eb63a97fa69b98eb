/*
 * Places the given panes in the scroll view's single child, then after the first layout sizes each
 * pane through the callback. It then scrolls so that pane scrollToViewIdx sits at the left edge,
 * and the panes before it stay invisible.
 */
package sl886.adr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Holds full-size panes side by side (the menu and the app) and scrolls between them. The panes
 * left of the first one shown stay invisible until something shows them.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

	public interface SizeCallback {
		void onGlobalLayout();

		void getViewSize(int idx, int w, int h, int[] dims);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initViews(final View[] children, final int scrollToViewIdx, final SizeCallback sizeCallback) {
		final ViewGroup parent = (ViewGroup) getChildAt(0);
		for (int i = 0; i < children.length; i++) {
			children[i].setVisibility(View.INVISIBLE);
			parent.addView(children[i]);
		}
		getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				// Removing itself first makes the sizing and scrolling run only once.
				getViewTreeObserver().removeGlobalOnLayoutListener(this);
				sizeCallback.onGlobalLayout();
				int[] dims = new int[2];
				int scrollX = 0;
				for (int i = 0; i < children.length; i++) {
					sizeCallback.getViewSize(i, getMeasuredWidth(), getMeasuredHeight(), dims);
					children[i].setLayoutParams(new LinearLayout.LayoutParams(dims[0], dims[1]));
					// For two panes 480 wide and scrollToViewIdx 1, scrollX becomes 480, pane 0
					// stays hidden and pane 1 is shown.
					if (i < scrollToViewIdx)
						scrollX += dims[0];
					else
						children[i].setVisibility(View.VISIBLE);
				}
				final int x = scrollX;
				// Posted so the scroll runs after the new layout params have been laid out.
				post(new Runnable() {
					public void run() {
						scrollTo(x, 0);
					}
				});
			}
		});
	}
}
