package sl886.adr;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;

import feed.FeedServer;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Tests run against the feed stand-in; each AsyncTask's background work runs as it is started, from the
 * test's construction on, so activities set up in field initialisers load that way too.
 */
abstract class FeedBase {
	FeedBase() {
		FeedServer.ensureStarted();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs a step and its loads with the feed server out of reach. */
	static void offline(Runnable step) {
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		try {
			step.run();
			idle();
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	/** Item titles in order, group headers in brackets. */
	static String titles(ArrayList<ItemModel> items) {
		StringBuilder s = new StringBuilder();
		for (ItemModel item : items)
			s.append(item.group != null ? "[" + item.title + "]" : item.title).append(';');
		return s.toString();
	}

	static String alertTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	static int background(View view) {
		return ((ColorDrawable) view.getBackground()).getColor();
	}
}
