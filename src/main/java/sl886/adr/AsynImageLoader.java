/*
 * Loads images into ImageViews by the URL held in each view's tag, and caches the bitmaps as soft
 * references that the garbage collector may reclaim. On a cache hit the bitmap is shown at once.
 * On a miss the default is shown and the view is queued on a single LoaderThread, started on the
 * first miss. That thread downloads and decodes off the UI thread, caches the result and posts it
 * through the Handler. releaseBitmapCache recycles every bitmap still reachable and empties the
 * cache.
 */
package sl886.adr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class AsynImageLoader {
	private LoaderThread thread;
	private Map<String, SoftReference<Bitmap>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	private Handler handler;

	public AsynImageLoader(Handler handler) {
		this.handler = handler;
	}

	public void loadBitmap(ImageView imageView,
			Bitmap defaultBm) {
		// The tag is the request key; run() later compares it with == against this same String
		// object, so a view whose tag has since been set to another String is skipped.
		final String imageUrl = (String)imageView.getTag();
	    
		SoftReference<Bitmap> bmRef = imageCache.get(imageUrl);
		if (bmRef != null) {
			Bitmap bm = bmRef.get();
			if (bm != null) {
				imageView.setImageBitmap(bm);
				return;
			} else {
				Log.e("TAG","cache bitmap is null:" + imageUrl);
				// SoftRefrence 指向的cache[即图片]已经被释放
				imageCache.remove(imageUrl);
			}
		}
		// Cache miss: the default stays visible until the download finishes; the first miss
		// creates and starts the worker, later misses only enqueue.
		imageView.setImageBitmap(defaultBm);
		if (thread == null) {
			thread = new LoaderThread(imageView, imageUrl);
			thread.start();
		} else {
			thread.load(imageView, imageUrl);
		}
	}

	private class LoaderThread extends Thread {
		/**
		 * Pending work keyed by URL in insertion order, so the oldest request runs first; guarded
		 * by this thread's monitor.
		 */
		LinkedHashMap<String, ImageView> mTaskMap = new LinkedHashMap<String, ImageView>();
		private boolean mIsWait;

		public LoaderThread(ImageView imageView, String imageUrl) {
			mTaskMap.put(imageUrl, imageView);
		}

		public void load(ImageView imageView, String url) {
			synchronized (this) {
				// A URL still queued goes to the view that asked for it last, under that view's tag.
				mTaskMap.remove(url);
				mTaskMap.put(url, imageView);

				if (mIsWait) {
					this.notify();
				}
			}
		}

		/**
		 * Reads the whole response into memory and decodes the full byte array; returns null if
		 * the fetch throws or the bytes cannot be decoded.
		 */
		public Bitmap loadImageFromUrl(String imageUrl) {
            URL url;
            InputStream is = null;
            ByteArrayOutputStream bos = null;
            BufferedInputStream in = null;
            Bitmap bitmap = null;
            try {
                    url = new URL(imageUrl);
                    is = (InputStream) url.getContent();

                    in = new BufferedInputStream(is, 1024 * 8);
                    bos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    while ((len = in.read(buffer)) != -1) {
                            bos.write(buffer, 0, len);
                    }
                    byte[] temp_buffer = bos.toByteArray();
                    bitmap = BitmapFactory.decodeByteArray(temp_buffer, 0, temp_buffer.length);
            } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("url", imageUrl);
            } finally {
                    try {
                            if (bos != null)
                                    bos.close();
                            if (in != null)
                                    in.close();
                    } catch (Exception e) {
                    }
            }
            return bitmap;
		}

		@Override
		public void run() {
			while (mTaskMap.size() > 0) {
				mIsWait = false;
				String nextUrl = null;
				ImageView nextView = null;
				// Only the removal is locked; the download below runs outside the lock so load()
				// can keep queueing meanwhile.
				synchronized (this) {
					Iterator<String> itor = mTaskMap.keySet().iterator();
					if(itor.hasNext()) {
						nextUrl = itor.next();
						nextView = mTaskMap.remove(nextUrl);
					}
				}
				if(nextView != null) {
					final String imageUrl = nextUrl;
					final ImageView imageView = nextView;
					
					// Skips views rebound to a different URL while this task waited; the check
					// repeats after the download because fetching can take long.
					if(imageView.getTag() == imageUrl){
						try {
							final Bitmap bitmap = loadImageFromUrl(imageUrl);
							if (bitmap != null) {
								imageCache.put(imageUrl,new SoftReference<Bitmap>(bitmap));
								if (imageUrl == imageView.getTag()) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											imageView.setImageBitmap(bitmap);
										}
									});
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				
				// Blocks until load() adds a task and notifies; the inner loop rechecks emptiness
				// so a wakeup with nothing queued waits again.
				if (mTaskMap.isEmpty()) {
					try {
						synchronized (this) {
							while (mTaskMap.isEmpty()) {
								mIsWait = true;
								this.wait();
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	public void releaseBitmapCache(){
		if(imageCache!=null){
			// Iterating a synchronized map needs a manual lock on the map itself, or concurrent
			// puts from the worker could break the iterator.
			synchronized (imageCache) {
				Iterator<Map.Entry<String, SoftReference<Bitmap>>> itor = imageCache.entrySet().iterator();
				while(itor.hasNext()){
					Bitmap bm = itor.next().getValue().get();
					if(bm!=null){
						bm.recycle();
					}
				}
				imageCache.clear();
			}
		}
	}
}
