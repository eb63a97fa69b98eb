package sl886.adr;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import feed.FeedServer;

import org.junit.Before;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Tests run against the feed stand-in; each AsyncTask's background work runs as it is started. */
abstract class FeedBase {
	@Before
	public void startFeed() throws Exception {
		FeedServer.ensureStarted();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
