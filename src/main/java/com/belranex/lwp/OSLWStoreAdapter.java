/*
 * Feeds store rows to a list in one of two modes. In local mode, initList builds items from a
 * properties list file and preview files on disk, sorts them by name and marks the default one. In
 * remote mode, items are added by the caller. getRemoteView pushes a request onto a shared stack
 * for each row without a preview, and the ImageLoader thread pops, downloads and attaches the
 * bitmap, then posts a refresh to the UI thread. Each item's isfetchingbmp flag keeps one request
 * per item in the stack. Paging and fetch-timing fields are kept for callers.
 */
package com.belranex.lwp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Stack;

/**
 * The comparison orders items by name, ignoring case, and is what initList passes to sort.
 */
public class OSLWStoreAdapter extends ArrayAdapter<OSLWStoreItem> implements Comparator {
	/**
	 * Holds a row's child views in the view tag, so a recycled row skips the findViewById lookups.
	 */
	public static class ViewHolder {
		public TextView name;
		public TextView owner;
		public RatingBar rating;
		public TextView ago;
		public TextView viewed;
		public ImageView preview;
		public TextView sound;
		public TextView touch;
		public TextView animate;
	}

	/**
	 * Static, so each new adapter replaces the inflater used by all instances.
	 */
	private static LayoutInflater inflater = null;
	private String defKey;
	private int curPage;
	/**
	 * Set to -1 on reset until a caller records the server total.
	 */
	private int totalServerItem;
	private long fetchTime;
	private Context context;
	private boolean local;
	private boolean fetching;
	/**
	 * Created only for remote adapters; the loader methods below rely on them existing.
	 */
	private Stack<ImageInfo> imageQueue;
	private ImageLoader imageLoader;

	public OSLWStoreAdapter(Context context, int textViewResourceId, boolean local) {
		super(context, textViewResourceId);
		this.context = context;
		this.local = local;
		defKey = "";
		curPage = 1;
		totalServerItem = -1;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (!local) {
			imageQueue = new Stack<ImageInfo>();
			imageLoader = new ImageLoader();
		}
	}

	@Override
	public int compare(Object o1, Object o2) {
		OSLWStoreItem oo1 = (OSLWStoreItem) o1;
		OSLWStoreItem oo2 = (OSLWStoreItem) o2;
		return oo1.getName().compareToIgnoreCase(oo2.getName());
	}

	/**
	 * Resets paging so the next fetch starts again from page 1 with an unknown total.
	 */
	public void freeList() {
		clear();
		curPage = 1;
		totalServerItem = -1;
	}

	/**
	 * Recycles every live preview and drops its reference. With notify set, the list is refreshed
	 * after each recycle.
	 */
	public void freeBmps(boolean notify) {
		for (int i = 0; i < getCount(); i++) {
			OSLWStoreItem si = getItem(i);
			Bitmap b = si.getBmp(context);
			if (b != null && !b.isRecycled()) {
				b.recycle();
				if (notify)
					notifyDataSetChanged();
			}
			si.setBmp(null);
		}
	}
	
	public void freeBmps(int idx) {
		OSLWStoreItem si = getItem(idx);
		Bitmap b = si.getBmp(context);
		if (b != null && !b.isRecycled()) {
			b.recycle();
		}
		si.setBmp(null);
	}

	/**
	 * defKey identifies the row that gets the tick. Each properties entry maps a key to a display
	 * name, and its preview is read from the file key.p. An OutOfMemoryError skips only that item.
	 * The count is returned from finally, so it is 0 if loading fails before anything is added.
	 */
	public int initList() {
		// Load lwps listed in the lwp list file
		try {
			freeList();
			defKey = OSLWUtil.readLineFromFile(OSLWEngine.OSLW_FILE_DEFAULT_LWP);
			Properties p = OSLWUtil.getProperty(OSLWEngine.OSLW_FILE_LWP_LIST);
			Enumeration<Object> e = p.keys();
			while (e.hasMoreElements()) {
				try {
					String key = (String) e.nextElement();
					String val = p.getProperty(key);
					BitmapDrawable bmp = new BitmapDrawable(context.getResources(), OSLWEngine.OSLW_PATH_LWP + "/" + key + ".p");
					// Local items use the bitmap constructor with an empty host and owner, zero
					// counts and no preview URL.
					add(new OSLWStoreItem(key, val, "", "", 0, 0, 0, 0, bmp.getBitmap(), false, false, false));
				} catch (OutOfMemoryError e2) {
				}
			}
			sort(this);
		} catch (Exception e) {
		} finally {
			return getCount();
		}
	}

	private View getLocalView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (convertView == null)
			vi = inflater.inflate(R.layout.rowsimple, null);
		OSLWStoreItem o = getItem(position);
		if (o != null) {
			TextView name = (TextView) vi.findViewById(R.id.lwpname);
			name.setText(o.getName());
			try {
				ImageView prev = (ImageView) vi.findViewById(R.id.lwppreview);
				Bitmap bmp = o.getBmp(context);
				if (bmp != null && !bmp.isRecycled())
					prev.setImageBitmap(bmp);
				else
					prev.setImageResource(R.drawable.loadicon);
				ImageView tick = (ImageView) vi.findViewById(R.id.lwpdefault);
				// The tick shows only on the row whose key equals the default read in initList.
				tick.setVisibility(o.getKey().equals(defKey) ? View.VISIBLE : View.GONE);
			} catch (OutOfMemoryError e) {
			} catch (Exception e) {
			}
		}
		return vi;
	}

	/**
	 * Uses the ViewHolder pattern. A row with no live bitmap shows the load icon and queues a
	 * download.
	 */
	private View getRemoteView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;
		if (convertView == null) {
			vi = inflater.inflate(R.layout.row, null);
			holder = new ViewHolder();
			holder.name = (TextView) vi.findViewById(R.id.lwpname);
			holder.owner = (TextView) vi.findViewById(R.id.lwpowner);
			holder.rating = (RatingBar) vi.findViewById(R.id.lwprating);
			holder.ago = (TextView) vi.findViewById(R.id.lwpago);
			holder.viewed = (TextView) vi.findViewById(R.id.lwpviewed);
			holder.preview = (ImageView) vi.findViewById(R.id.lwppreview);
			holder.sound = (TextView) vi.findViewById(R.id.lwpsound);
			holder.touch = (TextView) vi.findViewById(R.id.lwptouch);
			holder.animate = (TextView) vi.findViewById(R.id.lwpanimate);
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}
		OSLWStoreItem o = getItem(position);
		if (o != null) {
			holder.name.setText(o.getName());
			holder.owner.setText(o.getOwner());
			holder.rating.setRating(o.getRating());
			holder.ago.setText(OSLWUtil.formatAgo(context, o.getAgo()));
			holder.sound.setTextColor(o.getSoundSupport() ? 0xff8ccb39 : 0xff404040);
			holder.touch.setTextColor(o.getTouchSupport() ? 0xff8ccb39 : 0xff404040);
			holder.animate.setTextColor(o.getAnimateSupport() ? 0xff8ccb39 : 0xff404040);
			// Groups digits, so 1234567 downloads show as 1,234,567.
			NumberFormat nf = new DecimalFormat("#,###,###");
			holder.viewed.setText(nf.format(o.getDownload()) + " " + context.getString(R.string.used));
			try // Prevent out of memory
			{
				try {
					Bitmap bmp = o.getBmp(context);
					if (bmp != null && !bmp.isRecycled()) {
						holder.preview.setImageBitmap(bmp);
					} else {
						holder.preview.setImageResource(R.drawable.loadicon);

						// Add to image queue
						ImageInfo img = new ImageInfo();
						img.url = o.getBmpURL();
						img.item = o;
						// The push, cap and flag update happen together under the lock, so the
						// loader never sees a half-updated stack.
						synchronized (imageQueue) {
							if (!o.isfetchingbmp) {
								imageQueue.push(img);
								// The newest request is on top, so rows on screen now load first.
								// Past 20 entries the oldest is dropped and its row may be queued again.
								if (imageQueue.size() > 20) {
									imageQueue.remove(0).item.isfetchingbmp = false;
								}
								// Wakes the loader if it is waiting on an empty stack.
								imageQueue.notifyAll();
								o.isfetchingbmp = true;

								// A Thread can be started only once, so a loader that has ended is
								// replaced with a new one.
								if (imageLoader.getState() == Thread.State.NEW) {
									imageLoader.start();
								} else if (imageLoader.getState() == Thread.State.TERMINATED) {
									imageLoader = new ImageLoader();
									imageLoader.start();
								}
							}
						}
					}
				} catch (OutOfMemoryError e) {
				}
			} catch (Exception e) {
			}
		}
		return vi;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return local ? getLocalView(position, convertView, parent) : getRemoteView(position, convertView, parent);
	}

	public int getCurrentPage() {
		return curPage;
	}

	public void incPage() {
		curPage++;
	}

	public int getTotalServerItem() {
		return totalServerItem;
	}

	public void setTotalServerItem(int n) {
		totalServerItem = n;
	}

	public void setFetchTime() {
		fetchTime = SystemClock.elapsedRealtime();
	}

	public long getLastFetchTime() {
		return fetchTime;
	}

	/**
	 * True once more than 1000 ms have passed since setFetchTime. Before the first call, fetchTime
	 * is 0, so it is already expired.
	 */
	public boolean listExpire() {
		return (SystemClock.elapsedRealtime() - fetchTime) > 1000;
	}

	public void setFetching(boolean b) {
		fetching = b;
	}

	public boolean isFetching() {
		return fetching;
	}

	/**
	 * Clearing first resets each queued item's flag, so those rows can queue again later.
	 */
	public void clearAndStopImageLoader() {
		clearImageLoader();
		stopImageLoader();
	}

	public void clearImageLoader() {
		synchronized (imageQueue) {
			for (ImageInfo img : imageQueue)
				img.item.isfetchingbmp = false;
			imageQueue.clear();
		}
	}

	public void stopImageLoader() {
		// A loader blocked in wait is woken to see the flag.
		synchronized (imageQueue) {
			imageLoader.quit = true;
			imageQueue.notifyAll();
		}
	}

	class ImageInfo {
		String url;
		OSLWStoreItem item;
	}

	/**
	 * Loops until quit is set, waiting on the stack's monitor while it is empty. After
	 * stopImageLoader wakes it with an empty stack, the size check fails and the loop exits on
	 * quit.
	 */
	class ImageLoader extends Thread {
		public volatile boolean quit = false;

		@Override
		public void run() {
			while (!quit) {
				try {
					synchronized (imageQueue) {
						if (imageQueue.size() == 0) {
							imageQueue.wait();
						}
					}
					if (imageQueue.size() > 0) {
						ImageInfo img;
						synchronized (imageQueue) {
							img = imageQueue.pop();
						}
						// The item that queued the request, wherever the list has moved it since.
						OSLWStoreItem item = img.item;
						// The download runs outside the lock, so rows can keep queueing requests
						// meanwhile.
						Bitmap bmp = loadImage(img.url);
						item.isfetchingbmp = false;
						if (bmp != null) {
							item.setBmp(bmp);
							// notifyDataSetChanged must run on the UI thread, so it is posted
							// through the OSLWPubStore activity.
							OSLWPubStore.getInstance().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									notifyDataSetChanged();
								}
							});
						}
					}
				} catch (Exception e) {

				}
			}
			OSLWUtil.logd("OSLWStoreAdapter.ImageLoader.run(): Stop image loader");
		}

		/**
		 * Returns null when the fetch or decode fails or memory runs out. Purgeable decoding lets
		 * the system reclaim the pixel memory.
		 */
		private Bitmap loadImage(String bmpurl) {
			Bitmap b = null;
			InputStream is = null;
			try {
				is = OSLWUtil.httpGetCache(bmpurl);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inPurgeable = true;
				b = BitmapFactory.decodeStream(is, null, opts);
			} catch (OutOfMemoryError e) {
			} catch (Exception e) {
			} finally {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			return b;
		}
	}
}
