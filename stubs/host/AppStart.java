// The start: Robolectric plays the Android device. Starts the feed stand-in, launches each launcher
// activity in turn, lets its loads finish and prints what the screen shows. Run it with the README's
// start command; it is not part of the test run.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import feed.FeedServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import sl886.adr.FragmentTabsPager;
import sl886.adr.GroupBuyActivity;
import sl886.adr.HomeTabActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		FeedServer.ensureStarted();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		for (Class<? extends Activity> launcher : new Class[] { FragmentTabsPager.class, GroupBuyActivity.class,
				HomeTabActivity.class }) {
			Activity activity = Robolectric.buildActivity(launcher).setup().get();
			for (int i = 0; i < 10; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("\n===== " + launcher.getSimpleName() + ": " + activity.getTitle());
			print(activity.getWindow().getDecorView(), "");
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("-- dialog:");
				print(dialog.getWindow().getDecorView(), "");
			}
		}
	}

	/** Every shown text in the view tree, indented by depth; a web view by its URL, an image button by its description. */
	static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof WebView && ((WebView) view).getUrl() != null)
			System.out.println(indent + "[web] " + ((WebView) view).getUrl());
		if (view instanceof ImageView && view.hasOnClickListeners() && view.getContentDescription() != null)
			System.out.println(indent + "[" + view.getContentDescription() + "]");
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + (view instanceof TextView ? "" : " "));
	}
}
