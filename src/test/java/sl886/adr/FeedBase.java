package sl886.adr;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import feed.FeedServer;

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
}
