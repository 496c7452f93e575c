/*
 * Static helpers for the live-wallpaper app, grouped around a few shared concerns. Bitmap sampling
 * and decoding feed drawing helpers that cache decoded resources in static fields. Properties
 * files on storage hold the installed-package list and settings, and every read-modify-write goes
 * through a fresh load and a full rewrite. A package file is unpacked by XOR-decoding its head,
 * stripping a length-prefixed header and unzipping into the target folder. HTTP GET and POST wrap
 * OSLWHttp, with an optional file cache, and install, uninstall and usage reports each run on a
 * new thread.
 */
package com.belranex.lwp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Debug;
import android.os.Environment;
import android.provider.ContactsContract.PhoneLookup;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class OSLWUtil {
	
	private static final String USERINFO			= "user.info";
	
	/**
	 * Indices into smallbmpId and smallbmp, as accepted by drawSmallBmp's id parameter.
	 */
	public static int BMP_PIN		= 0;
	public static int BMP_ANIMATE	= 1;
	public static int BMP_DELETE	= 2;
	
	/**
	 * Animation state shared by every drawHourglass call: the time of the last frame change, the
	 * current frame index, and the frames, which are decoded lazily on the first call.
	 */
	private static long logotime;
	private static int logoidx;
	private static Bitmap[] logo;
	private static int [] smallbmpId = {
		R.drawable.pin,
		R.drawable.animate,
		R.drawable.delete
	};
	/**
	 * Cache parallel to smallbmpId; an entry stays null until drawSmallBmp first decodes it.
	 */
	private static Bitmap[] smallbmp = new Bitmap[smallbmpId.length];	
	private static Random random = new Random(System.currentTimeMillis());
	
	/**
	 * Decodes only the image header (inJustDecodeBounds), so no pixels are allocated; returns null
	 * when the file is missing or cannot be decoded, or when a dimension is zero.
	 */
	public static int [] getBitmapSize(String bmp) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(bmp, opts);
			if (opts.outWidth > 0 && opts.outHeight > 0) {
				int[] wh = {opts.outWidth, opts.outHeight};
				return wh;
			}
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Returns a power-of-two inSampleSize, or 1 whenever the size is unknown, either source
	 * dimension already fits, or the target is unset.
	 */
	public static int getBitmapSampleSize(String bmp, int dstw, int dsth) {
		
		int factor = 1;
		
		int[] res = getBitmapSize(bmp);
		
		if (res == null) {
			return factor;
		}
		
		int w = res[0];
		int h = res[1]; 
		
		if (w <= dstw || h <= dsth) { // no sampling is required
			return factor;
		}
		if (dstw <= 0 || dsth <= 0) { // dst dimension is not set yet
			return factor;
		}
		
		// Halves both dimensions while both still exceed the target, then backs off one step, e.g.
		// 1600x1200 to 400x300: 800x600 (2), 400x300 (4), stop, result 2.
		while (true) {
			if (w > dstw && h > dsth) {
				w /= 2;
				h /= 2;
				factor *= 2;
			} else {
				break;
			}
		}
		
		// step back one level so the sampled bitmap is not smaller than the target
		factor /= 2;
		
		return factor;
	}
	
	/**
	 * Decodes with the sample size above, so memory use stays near the target size; returns null
	 * on OutOfMemoryError or an undecodable file.
	 */
	public static Bitmap getSampledBitmap(String bmp, int dstw, int dsth) {
		Bitmap original = null;
		// you might get OutOfMemoryError if you don't sample the bitmap
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = getBitmapSampleSize(bmp, dstw, dsth);
			original = BitmapFactory.decodeFile(bmp, opts);
		} catch (OutOfMemoryError e) {
		}
		return original;
	}
	
	/**
	 * Returns a value from 0 to r-1; r must be positive, or Random.nextInt throws.
	 */
	public static int getRandom(int r) {
		return random.nextInt(r);
	}
	
	/**
	 * Returns the display name of the first contact matching the number, the number itself when
	 * nothing matches or the query returns no cursor, and null for a null number.
	 */
	public static String getNameFromPhone(Context context, String phoneNumber) {
		
		if (phoneNumber == null) {
			return null;
		}
		
	    ContentResolver cr = context.getContentResolver();
	    Uri uri = Uri.withAppendedPath(
	    		PhoneLookup.CONTENT_FILTER_URI, 
	    		Uri.encode(phoneNumber)
	    );
	    Cursor cursor = cr.query(
	    		uri,    
	    		new String[] {  
	    				PhoneLookup._ID, 
	    		        PhoneLookup.DISPLAY_NAME, 
	    		        PhoneLookup.LOOKUP_KEY                      
	    		}, 
	    		null, 
	    		null, 
	    		null
	    );
	    if (cursor != null)
        {
	        try
	        {
	            String name;
	            if(cursor.getCount() > 0)
	            {
	                cursor.moveToFirst();
	                // Column 1 is DISPLAY_NAME in the projection above.
	                name = cursor.getString(1);
	                return name;
	            }
	        }
	        finally
	        {
	            // Runs before the return inside the try as well, so the cursor is closed on every
	            // path.
	            cursor.close();
	        }
	    }
	    return phoneNumber;
	}
	
	/**
	 * Draws the highlight box for r, then the small icon for id 3 pixels inside its top-left
	 * corner; an id outside 0 to 2 draws only the box, and any exception or OutOfMemoryError is
	 * swallowed.
	 */
	public static void drawSmallBmp(
			Context context,
			Canvas canvas, 
			Paint paint, 
			Rect r, 
			int id, 
			boolean focus
	) {
		
		try {
			
			if (id >= 0 && id < smallbmp.length) {
				if (smallbmp[id] == null) {
					smallbmp[id] = BitmapFactory.decodeResource(
							context.getResources(), 
							smallbmpId[id]
					);
				}	
			}
			
			drawOverlay(
					context,
					canvas, 
					paint, 
					r, 
					focus
			);
			
			if (id >= 0 && id < smallbmp.length) {
				canvas.drawBitmap(
						smallbmp[id], 
						r.left+3, 
						r.top+3, 
						null
				);	
			}
			
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}
	}
	
	/**
	 * Fills r with a translucent colour, then outlines it with a 3-pixel stroke, red when focused
	 * and blue otherwise.
	 */
	public static void drawOverlay(
			Context context,
			Canvas canvas, 
			Paint paint, 
			Rect r, 
			boolean focus
	) {
		
		paint.setColor(focus?0x33FF0000:0x330000FF);
		canvas.drawRect(r, paint);
		
		paint.setColor(focus?0xAAFF0000:0xAA0000FF);
		// Leaves the shared Paint in STROKE style with width 3, so later draws with the same Paint
		// inherit that.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		canvas.drawRect(r, paint);
		
		paint.setColor(focus?0x33F00000:0x330000FF);
		
	}

	/**
	 * Draws one frame of the loading animation, the version string and msg onto the surface, then
	 * posts it.
	 */
	public static void drawHourglass(
			Context context, 
			Paint paint, 
			SurfaceHolder holder,
			String msg
	) {
		
		if (logo == null) {
			// Frames come from 15 consecutive resource ids starting at logo_ani_01, so this relies
			// on those drawables having adjacent ids.
			logo = new Bitmap[15];
			try {
				for (int i = 0; i < logo.length; i++) {
					logo[i] = BitmapFactory.decodeResource(
							context.getResources(),
							R.drawable.logo_ani_01+i
					);	
				}
			} catch (OutOfMemoryError e) {
				return;
			} catch (Exception e) {
				return;
			}
		}
		
		Canvas canvas = null;
		try {
			// lockCanvas can return null when the surface is not ready, so the frame is skipped.
			canvas = holder.lockCanvas();
			if (canvas == null) {
				return;
			}
			synchronized(holder) {
				if (logo[logoidx] != null) {
					paint.setStyle(Paint.Style.FILL);
			    	paint.setStrokeWidth(3);
			    	paint.setColor(0xffaaaaaa); 
					paint.setTextSize(20);
					paint.setAntiAlias(true);
				    canvas.drawColor(0xff000000); 
				    // The frame is centred horizontally and placed a third of the way down the
				    // free space, e.g. a height of 800 and a frame of 200 give y = 200.
				    int y = (OSLWEngine.OSLW_DEVICE_HEIGHT - logo[logoidx].getHeight()) / 3;
					canvas.drawBitmap(
				    		logo[logoidx], 
				    		(OSLWEngine.OSLW_DEVICE_WIDTH-logo[logoidx].getWidth())/2, 
				    		y, 
				    		paint
				    );
					// advance the animation frame every 100 ms
					if (System.currentTimeMillis()-logotime > 100) {
						logoidx++;
						if (logoidx >= logo.length) {
							logoidx = 0;
						}
						logotime = System.currentTimeMillis();
					}
					paint.setTextSize(15);
					Paint.FontMetrics fm = paint.getFontMetrics();
					if (logo[logoidx] == null) {
						return;
					}
					// The version baseline sits just below the frame, offset by the text's ascent
					// and descent.
					int y1 = (int)(0 - fm.ascent - fm.descent + logo[logoidx].getHeight() + y); 
					String ver = OSLWEngine.OSLW_VERSION;
					float tw = paint.measureText(ver);
					canvas.drawText(ver, (OSLWEngine.OSLW_DEVICE_WIDTH - (int)tw)/2, y1, paint);					
					paint.setTextSize(20);
					Paint.FontMetrics fm1 = paint.getFontMetrics();
					int y2 = (int)(0 - fm1.ascent - fm1.descent + y1); 	
					// msg is wrapped to the full device width and centred, then drawn below the
					// version line by translating the canvas.
					StaticLayout sl = new StaticLayout(
							msg, 
							new TextPaint(paint), 
							OSLWEngine.OSLW_DEVICE_WIDTH,
							Layout.Alignment.ALIGN_CENTER, 
							1f, 
							1f, 
							true
					);
					canvas.save();
					canvas.translate(0, y2);
	                sl.draw(canvas);
	                canvas.restore();
				}
			}
		} finally {
			// Runs on every path, including the early returns inside the try, so a locked canvas
			// is always posted back.
			if (canvas != null) {
				holder.unlockCanvasAndPost(canvas);
			}
		}
	}

	/**
	 * Shows a dialog whose single OK button only dismisses it.
	 */
	public static void showAlert(
			Context ctx, 
			String title, 
			int icon, 
			String txt
	) {
		AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();
		alertDialog.setMessage(txt);
		alertDialog.setTitle(title);
		alertDialog.setIcon(icon);
		alertDialog.setButton(
				ctx.getString(android.R.string.ok), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}
		);
		alertDialog.show();
	}
	
	/**
	 * Case-insensitive search; returns the first matching index, or -1 for no match or a null
	 * array.
	 */
	public static int findMatchItem(String name, String[] cname) {
		
		if (cname != null) {		
			for (int i = 0; i<cname.length; i++) {
				if (cname[i].equalsIgnoreCase(name)) {
					return i;
				}
			}
		}  
		return -1; // not found
	}

	/**
	 * Returns the first line, without its terminator, or null on any failure; closing null readers
	 * is absorbed by the catches.
	 */
	public static String readLineFromFile(String file) {
		FileReader fr = null;
		BufferedReader br = null;				
		try {
			fr = new FileReader(file);
			br = new BufferedReader(fr);
			String ver = br.readLine();				
			return ver;
		} catch (Exception e) {			
		} finally {
			try { br.close(); } catch (Exception e) {}
			try { fr.close(); } catch (Exception e) {}
		}
		return null;
	}
	
	/**
	 * Overwrites the file with msg exactly, with no newline added; returns false on any exception.
	 */
	public static boolean writeLineToFile(
			String fname, 
			String msg
	) {
		FileWriter fw = null;
		try {							
			fw = new FileWriter(fname);
			fw.write(msg);
			return true;
		} catch (Exception e) {						
		} finally {
			try { fw.close(); } catch (Exception e) {}
		}
		return false;
	}
	
	/**
	 * With mkdir, a missing path is created along with its parents, and the result is whether that
	 * succeeded.
	 */
	public static boolean checkExists(String fn, boolean mkdir) {
		boolean result = new File(fn).exists();
		if (!result && mkdir) {
			result = new File(fn).mkdirs();
		}
		return result;
	}
	
	/**
	 * Children are always deleted in full, since the recursion uses the one-argument form;
	 * recursive only decides whether dr itself is removed, so false empties a folder but keeps it.
	 * The first failed child stops the walk with false.
	 */
	public static boolean deleteDir(File dr, boolean recursive) {
		if (dr.isDirectory()) {
		    String[] children = dr.list();
		    for (int i = 0; i < children.length; i++) {
		        boolean success = deleteDir(new File(dr, children[i]));
		        if (!success) {
		            return false;
		        }
		    }
		}
		return recursive ? dr.delete() : true;
	}
	
	public static boolean deleteDir(File dr) {
		return deleteDir(dr, true);
	}
	
	/**
	 * Extracts each entry under dst, copying file data in 1 KB chunks; returns false on any
	 * exception or on any entry that would land outside dst.
	 */
	public static boolean unzip(String zipfile, String dst) {
		
		ZipInputStream zip = null;
		FileOutputStream zos = null;
		
		try {
			new File(dst).mkdir();
			zip = new ZipInputStream(new FileInputStream(zipfile));
			while (true) {
				ZipEntry entry = zip.getNextEntry();
				if (entry == null) {
					break;
				}
				if (!entry.isDirectory()) {
					String entrypath = dst + "/" + entry.getName();
					// Checked before writing, so an entry name such as ../x, which resolves above
					// dst, makes the whole unzip return false.
					if (!isInsideFolder(dst, entrypath)) {
						return false;
					}
					zos = new FileOutputStream(entrypath);
					byte[] data = new byte[1024];
					int len = 0;
					while ((len = zip.read(data)) >= 0) {
						zos.write(data, 0, len);
					}
					zos.close();
				} else {
					String folder = dst + "/" + entry.getName();
					if (!isInsideFolder(dst, folder)) {
						return false;
					}
					if (!new File(folder).mkdir()) {
						return false;
					}
				}
			}
		} catch (Exception e) {
			return false;
		} finally {
			try { zos.close(); } catch (Exception e) {}
			try { zip.close(); } catch (Exception e) {}
		}
		return true;
	}
	
	/**
	 * Canonical paths resolve .. and links, so a target counts as inside only if it equals the
	 * base or starts with the base plus a separator; the separator stops /data/ab matching base
	 * /data/a.
	 */
	private static boolean isInsideFolder(String folder, String path) throws IOException {
		String base = new File(folder).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		return target.equals(base) || target.startsWith(base + File.separator);
	}
	
	/**
	 * A read-only mount counts as available only when write access is not required.
	 */
	public static boolean hasStorage(boolean requireWriteAccess) {
	    String state = Environment.getExternalStorageState();

	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    } else if (!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Loads from a stream the caller opened and closes it here; returns null if loading fails.
	 */
	public static Properties getProperty(FileInputStream fis) {
		
		Properties p = null;
		
		try {
			p = new Properties();
			p.load(fis);
		} catch (Exception e) {
			p = null;
		} finally {
			try { fis.close(); } catch (Exception e) {}
		}
		
		return p;
	}
	
	/**
	 * Loads from fis, sets the key and stores everything to fos; both streams are closed here
	 * whether or not this succeeds.
	 */
	public static boolean setProperty(
			FileInputStream fis,
			FileOutputStream fos,
			String key, 
			String value
	) {
		try {
			Properties p = new Properties();
			p.load(fis);
			p.setProperty(key, value);
			p.store(fos, "");
			return true;
		} catch (Exception e) {
		} finally {
			try { fis.close();} catch (Exception e) {}
			try { fos.close();} catch (Exception e) {}
		}
		
		return false;
	}
	
	/**
	 * Same load-change-store cycle as setProperty, but removes the key instead.
	 */
	public static boolean removeProperty(
			FileInputStream fis,
			FileOutputStream fos,
			String key
	) {
		try {
			Properties p = new Properties();
			p.load(fis);
			p.remove(key);
			p.store(fos, "");
			return true;
		} catch (Exception e) {
		} finally {
			try { fis.close();} catch (Exception e) {}
			try { fos.close();} catch (Exception e) {}
		}
		
		return false;
	}
	
	public static Properties getProperty(String pfile) {
		
		FileInputStream fis = null;
		Properties p = null;
		
		try {
			fis = new FileInputStream(pfile);
			p = new Properties();
			p.load(fis);
		} catch (Exception e) {
			p = null;
		} finally {
			try { fis.close(); } catch (Exception e) {}
		}
		
		return p;
	}
	
	/**
	 * Returns one key from the file, or null when the file is missing, unreadable or empty;
	 * Properties is a Hashtable, so which key comes first does not follow insertion order.
	 */
	public static String getFirstProperty(String pfile) {
		
		String key = null;
		Properties p = getProperty(pfile);
		
		if (p == null) {
			return key;
		}
		if (p.size() <= 0) {
			return key;
		}
		
		Enumeration keys = p.keys();
		
		if (!keys.hasMoreElements()) {
			return key;
		}
		
		Object k = keys.nextElement();
		key = (String)k;
		
		return key;
	}
	
	public static boolean setProperty(
			String pfile,
			String key, 
			String value
	) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		
		try {  
			// Creates an empty file first so that the FileInputStream below can open it.
			if (!checkExists(pfile, false)) {
				writeLineToFile(pfile, "");
			}
			Properties p = new Properties();
			fis = new FileInputStream(pfile);
			p.load(fis);
			p.setProperty(key, value);
			// Opened only after the load, because FileOutputStream truncates the file.
			fos = new FileOutputStream(pfile);
			p.store(fos, "");
			return true;
		} catch (Exception e) {
			return false;
		} finally {
            try { fis.close();} catch (Exception e) {}
            try { fos.close();} catch (Exception e) {}
		}
	}
	
	public static boolean removeProperty(
			String pfile,			
			String key
	) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		
		try {
			if (!checkExists(pfile, false)) {
				writeLineToFile(pfile, "");
			}
			Properties p = new Properties();
			fis = new FileInputStream(pfile);
			p.load(fis);
			p.remove(key);
			fos = new FileOutputStream(pfile);
			p.store(fos, "");
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try { fis.close();} catch (Exception e) {}
			try { fos.close();} catch (Exception e) {}
		}
	}
	
	/**
	 * Drops a length-prefixed header in place: a big-endian int N, then N bytes, are skipped and
	 * the rest replaces the file, e.g. N = 16 keeps data from byte 20 on.
	 */
	public static boolean unmodHeader(String file) {
		
		RandomAccessFile in = null;
		FileOutputStream out = null;
		
		try {
			in = new RandomAccessFile(file, "r");
			int rnum = in.readInt();
			int len = 0;
			while (in.read() != -1) {
				len++;
				if (len == rnum) {
					break;
				}
			}
			// The remainder goes to file.tmp, which is then renamed over the original once both
			// streams are closed.
			out = new FileOutputStream(file+".tmp");
			byte[] data = new byte[2048];
			while ((len = in.read(data)) != -1) {
				out.write(data, 0, len);
			}
			in.close();
			out.close();
			new File(file).delete();
			new File(file+".tmp").renameTo(new File(file));
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try { out.close(); } catch (Exception e) {}
			try { in.close(); } catch (Exception e) {}
		}
	}
	
	/**
	 * XORs bytes from infile with key, repeating the key, and writes them to outfile; returns
	 * false on any I/O error.
	 */
	public static boolean decode(
			String infile,
			String outfile, 
			int[] key, 
			int max
	) {
		
		BufferedInputStream in = null;
		FileOutputStream out = null;
		
		try {			
			in = new BufferedInputStream(new FileInputStream(infile), 2048);
			out = new FileOutputStream(outfile);
			int i = 0;
			int j = 0;
			int count = 0;
			// Handles at most max bytes one at a time; j keeps the key position, and a max of 0 or
			// less never matches, so the whole file goes through this loop.
			while (true) {
				i = in.read();
				if (i == -1) {
					break;
				}
				out.write(i ^ key[j++]);
				if (j >= key.length) {
					j = 0;
				}
				if (++count == max) {
					break;
				}
			}
			byte[] data = new byte[2048];
			while ((i = in.read(data)) != -1) {
				if (i < 2048) {
					for (int i1 = 0; i1 < i; i1++) {
						out.write((int)data[i1] ^ key[j++]);
						if (j >= key.length) {
							j = 0;
						}
					}
				} else {
					out.write(data, 0, i);
				}
			}
		} catch (Exception e) {
			return false;
		} finally {
			try { in.close(); } catch (Exception e) {}
			try { out.close(); } catch (Exception e) {}
		}
		
		return true;
	}
	
	/**
	 * True when at least one activity can handle the action with the default category.
	 */
	public static boolean isIntentExists(
			Context context, 
			String action
	) {
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(
				intent, 
				PackageManager.MATCH_DEFAULT_ONLY
		);
		return (list.size() > 0);
	}
	
	/**
	 * True only when the current wallpaper is a live wallpaper whose service is this app's service
	 * class; a static wallpaper gives null info and false.
	 */
	public static boolean isOwnSkinEnabled(Context c) {
		
		boolean retval = false;
		
		WallpaperManager	wm = WallpaperManager.getInstance(c);
		WallpaperInfo		wi = wm.getWallpaperInfo();
		
		if (wi != null) {
			if (OSLWEngine.OSLW_CLASS_SERVICE.equals(wi.getServiceName())) {
				retval = true;
			}
		}
		
		return retval;
	}
	
	/**
	 * True when the installed-package list is missing, unreadable or empty.
	 */
	public static boolean isFreshInstalled() {
		boolean retval = false;
		Properties p = getProperty(OSLWEngine.OSLW_FILE_LWP_LIST);
		if (p == null || p.size() == 0) {
			retval = true;
		}
		return retval;
	}
	
	public static int lookupHost(String hostname) {
		InetAddress inetAddress;
		try {
			inetAddress = InetAddress.getByName(hostname);
		} catch (UnknownHostException e) {
			return -1;
		}
		byte[] addrBytes;
		int addr;
		addrBytes = inetAddress.getAddress();
		addr = ((addrBytes[3] & 0xff) << 24) |((addrBytes[2] & 0xff) << 16) |((addrBytes[1] & 0xff) << 8) |(addrBytes[0] & 0xff);
		return addr;
	}
	
	/**
	 * Needs an active, connected network, then asks for a route to the host's address on that
	 * network type.
	 */
	public static boolean isOnline(Context context, String host) {
		boolean online = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			int ip = lookupHost(host);
			online = cm.requestRouteToHost(networkInfo.getType(), ip); 
		}
		return online;
	}
	
	/**
	 * Flattens the document into a map from the most recent start-tag name to its text, so nesting
	 * is lost and later text under the same name replaces earlier text; returns null on a parse
	 * error.
	 */
	public static Hashtable parseXML(InputStream is) {		
		if (is == null) {
			try { is.close(); } catch (Exception e) {}			
			return null;
		}		
		try {
			Hashtable hash = new Hashtable();
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(is, null);
			String name = "";
			while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
				int type = xpp.getEventType();
				switch(type) {
				case XmlPullParser.START_TAG:
					name = xpp.getName();
					break;
				case XmlPullParser.TEXT:
					hash.put(name, xpp.getText());
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				xpp.next();
			}
			return hash;
		} catch (Exception e) {
			return null;
		} finally {
			try { is.close(); } catch (Exception e) {}
		}			
	}
	
	/**
	 * Returns the response body stream, or null; the caller owns and must close it.
	 */
	public static InputStream httpPost(
			String url, 
			List<NameValuePair> data
	) {
		InputStream is = null;		
		HttpResponse rsp = httpPostResponse(url, data);
		if (rsp != null) {
			try {
				is = rsp.getEntity().getContent();
			} catch (Exception e) {
			}
		}
		return is;
	}
	
	public static HttpResponse httpPostResponse(
			String url, 
			List<NameValuePair> data
	) {
		// Passes the default timeout of 15000 to OSLWHttp.
		return httpPostResponse(url, data, 15000);
	}
	
	public static HttpResponse httpPostResponse(
			String url, 
			List<NameValuePair> data,
			int timeout
	) {
		OSLWHttp http = new OSLWHttp(url);
		return http.post(data, timeout);		
	}
	
	/**
	 * Deletes, on a background thread, every cache file whose last modification is more than
	 * texpire milliseconds old; nothing runs if the cache folder cannot be created.
	 */
	public static void clearCache(final long texpire) {
		
		if (!checkExists(OSLWEngine.OSLW_PATH_CAC, true)) {
			return;
		}
		
		Thread thread = new Thread(null, new Runnable() {			
			long t = texpire;
			public void run() {
				File[] flist = new File(OSLWEngine.OSLW_PATH_CAC).listFiles();
				for (int i = 0; i < flist.length; i++) {
					if (System.currentTimeMillis() - flist[i].lastModified() > t) {
						flist[i].delete();
					}
				}
			}
		
		}, "MagnetoBackground");
		
		thread.start();
	}

	/**
	 * Serves url from the cache folder when a non-empty copy exists; otherwise downloads it,
	 * stores it and opens the stored file.
	 */
	public static InputStream httpGetCache(String url) {
		
		InputStream is = null;
		
		String name = url.substring("http://".length());
		name = name.replaceAll("/", "_") + ".cache";
		
		checkExists(OSLWEngine.OSLW_PATH_CAC, true);
		
		File fname = new File(OSLWEngine.OSLW_PATH_CAC + File.separator + name);
		// An empty file from an earlier failed download is removed, so it is fetched again.
		if (fname.length() == 0) {
			fname.delete();
		}
		
		if (fname.exists()) {
			
			try { 
				is = new FileInputStream(fname);
			} catch (Exception e) {
			}
			
		} else {
		
			InputStream in = httpGet(url);
			FileOutputStream out = null;
			
			try {
				out = new FileOutputStream(fname);
				byte[] data = new byte[2048];
				int len = 0;
				while ((len = in.read(data)) >= 0) {
					out.write(data, 0, len);
				}			
				in.close();
				out.close();
				is = new FileInputStream(fname);
			} catch (Exception e) {
				// Any failure, including a null stream from httpGet, removes the partial file and
				// returns null.
				fname.delete();
				is = null;
			} finally {
				try { in.close(); } catch (Exception e) {}
				try { out.close(); } catch (Exception e) {}
			}
			
		}
		
		return is;
	}
	
	/**
	 * GET with the default timeout; returns the body stream or null, and the caller closes it.
	 */
	public static InputStream httpGet(String url) {
		InputStream is = null;		
		HttpResponse rsp = httpGetResponse(url);
		if (rsp != null) {
			try {
				is = rsp.getEntity().getContent();
			} catch (Exception e) {
			}
		}		
		return is;
	}
	
	public static HttpResponse httpGetResponse(String url) {
		return httpGetResponse(url, 15000); 
	}
	
	public static HttpResponse httpGetResponse(String url, int timeout) {
		OSLWHttp http = new OSLWHttp(url);
		return http.get(timeout);		
	}
	
	/**
	 * Number of entries in the installed-package list, or 0 when it is missing or unreadable.
	 */
	public static int myStoreEntries() {
		
		if (!checkExists(OSLWEngine.OSLW_FILE_LWP_LIST, false)) {
			
			return 0;
			
		} else {
			
			Properties p = getProperty(OSLWEngine.OSLW_FILE_LWP_LIST);
			if (p == null) {
				return 0;
			}
			
			return p.size();
		}
	}
	
	/**
	 * True when key is a key in the installed-package list; false for a null key or a missing or
	 * unreadable list.
	 */
	public static boolean isInstalled(String key) {
		
		if (!checkExists(OSLWEngine.OSLW_FILE_LWP_LIST, false)) {
			
			return false;
			
		} else {
			
			Properties p = getProperty(OSLWEngine.OSLW_FILE_LWP_LIST);
			
			if (p == null || key == null) {
				return false;
			} else {
				return p.containsKey(key);
			}
		}
	}
	
	/**
	 * Empties targetFolder but keeps it, decodes the first 512 bytes into a temporary file named
	 * by the current milliseconds, strips its header and unzips it into the same folder. Returns
	 * OSLW_ERR_IO if emptying fails, OSLW_ERR_LWP_FILE if any later step fails, and OSLW_ERR_NONE
	 * otherwise.
	 */
	public static int unpackLWP(
			String lwpFile, 
			String targetFolder
	) {
		
		int[] key = {0,0,0,0,0,0,0,0}; // XOR key of the lwp format
		if (!deleteDir(new File(targetFolder), false)) {
			return OSLWEngine.OSLW_ERR_IO;
		} else {
			String tmp = targetFolder + "/" + String.valueOf(System.currentTimeMillis());						
			boolean status = true;
			status = decode(
					lwpFile,
					tmp,
					key,
					512
			);
			if (!status) {
				return OSLWEngine.OSLW_ERR_LWP_FILE;
			} else {
				status = unmodHeader(tmp);
				if (!status) {
					return OSLWEngine.OSLW_ERR_LWP_FILE;
				} else {
					status = unzip(tmp, targetFolder);
					// The temporary archive sits inside targetFolder, so it is removed once it has
					// been extracted.
					new File(tmp).delete();
					return status ? OSLWEngine.OSLW_ERR_NONE : OSLWEngine.OSLW_ERR_LWP_FILE;
				}
			}
		}
	}
	
	/**
	 * Marks lwp as default, then shows a non-cancelable progress dialog while a worker thread
	 * finishes the switch, and returns at once.
	 */
	public static void setAsDefaultAndFinish(final Activity ctx, final String lwp) {
		
		setAsDefault(ctx, lwp); // set default lwp here
		
		final ProgressDialog dlg = ProgressDialog.show(
				ctx,
				null, 
				ctx.getString(R.string.plswait), 
				true, 
				false
		);
		
		Thread thread = new Thread(new Runnable() {
			
			public void run() {
				
				// In static-only mode, the package is rendered once through the engine and set as
				// the system bitmap wallpaper.
				if (OSLWEngine.OSLW_STATIC_ONLY) {
					OSLWEngine engine = new OSLWEngine(ctx);
					int state = engine.open();
					if (state == OSLWEngine.OSLW_ERR_NONE) {
						WallpaperManager wm = WallpaperManager.getInstance(ctx);
						Bitmap bmp;
						try {
							bmp = engine.getWallpaper();
							wm.setBitmap(bmp);
							bmp.recycle();
						} catch (Exception e) {
						}
						engine.close();
					}
				}
				
				if (OSLWTabs.getInstance() != null) {
					OSLWTabs.quit = true;
				}
				
				OSLWTracker.trackEvent(
						"LWP_USAGE", 
						"OPEN", 
						lwp, 
						0
				);
				
				// Dialog and activity calls must run on the UI thread; failures dismissing the
				// dialog are ignored.
				ctx.runOnUiThread(new Runnable() {			
					public void run() {
						
						try { dlg.dismiss(); } catch (Exception e) {}
						
						// The activity closes at once when nothing else is needed; otherwise a
						// non-cancelable alert with the setlwp message is shown first, and its OK
						// button closes it.
						if (OSLWEngine.OSLW_STATIC_ONLY || 
								OSLWUtil.isOwnSkinEnabled(ctx) ||
								OSLWService.getInstance() != null) {
							ctx.finish();
						} else {
							
							final AlertDialog alertDialog = new AlertDialog.Builder(ctx).setCancelable(false).create();						
							alertDialog.setMessage(ctx.getString(R.string.setlwp));
							alertDialog.setTitle(ctx.getString(R.string.app_name));
							alertDialog.setIcon(R.drawable.icon);
							alertDialog.setButton(							
									ctx.getString(android.R.string.ok), 
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											ctx.finish();
										}
									}
							);
							alertDialog.show();
						}
					}
				});
			}
		});
		thread.start();
	}
	
	/**
	 * Writes lwp as the only content of the default file, then broadcasts with OSLW_CLASS_RECEIVER
	 * as the action.
	 */
	public static void setAsDefault(Context ctx, String lwp) {
		writeLineToFile(
				OSLWEngine.OSLW_FILE_DEFAULT_LWP, 
				lwp
		);
		Intent ii = new Intent();
		ii.setAction(OSLWEngine.OSLW_CLASS_RECEIVER);
		ctx.sendBroadcast(ii);
	}
	
	/**
	 * Each of these report helpers starts a new thread per call, so the network request never
	 * blocks the caller.
	 */
	public static void updateUsage(String k, long t) {
		new Thread(new UsageTask(k, t)).start();
	}
	
	public static void updateUninstall(String k) {
		new Thread(new UninstallTask(k)).start();
	}
	
	public static void updateInstall(String k) {
		new Thread(new InstallTask(k)).start();
	}
	
	/**
	 * Stores username and password, newline-separated, in the app-private file USERINFO, replacing
	 * any earlier content.
	 */
	public static boolean setUserInfo(
			Context ctx,
			String username, 
			String password
	) {
		
		boolean retval = false;
		FileOutputStream fos = null;
		
		try {			
			String s = username + "\n" + password;			
			fos = ctx.openFileOutput(USERINFO, Context.MODE_PRIVATE);
			fos.write(s.getBytes());
			retval = true;
		} catch (Exception e) {
		} finally {
			try { fos.close(); } catch (Exception e) {}
		}
		
		return retval;
	}
	
	/**
	 * Returns the lines of USERINFO, or null on any failure; a single read of at most 128 bytes is
	 * made, and an empty file throws on the -1 length and gives null.
	 */
	public static String[] getUserInfo(Context ctx) {
		
		String[] retval = null;		
		FileInputStream fis = null;
				
		try {
			
			fis = ctx.openFileInput(USERINFO);
            byte[] b = new byte[128];
            int len = fis.read(b);
            retval = (new String(b, 0, len)).split("\\n");
            
		} catch (Exception e) {			
		} finally {
			try { fis.close(); } catch (Exception e) {}
		}
		
		return retval;		
	}

	/**
	 * Removes every leading zero, e.g. "0070" becomes "70" and "000" becomes "".
	 */
	public static String stripLeadZero(String s) {		
		if (s == null || s.length() == 0) {
			return s;
		}
		while (true) {
			if (s.startsWith("0")) {				
				s = s.substring(1);
			} else {
				break;
			}
		}
		return s;
	}
	
	/**
	 * Prepends count zeros, e.g. ("5", 2) gives "005"; a count of zero or less leaves s unchanged.
	 */
	public static String fillLeadZero(String s, int count) {
		if (s == null) {
			return s;
		}
		for (int i = 0; i < count; i++) {
			s = "0" + s;
		}
		return s;
	}
	
	/**
	 * Picks the largest unit whose threshold ago reaches, with integer division and a singular
	 * string for exactly 1, e.g. 7200 gives 2 with hoursago and 119 gives 1 with minuteago; months
	 * count as 30 days and years as 365, and negative values fall into the seconds branch.
	 */
	public static String formatAgo(Context ctx, int ago) {
		if (ago < 60) {
			return String.valueOf(ago) + 
					" " + 
					ctx.getString(
							ago == 1 ? 
									R.string.secondago : 
									R.string.secondsago
					);
		} else if (ago >= 60 && ago < 3600) {
			return String.valueOf(ago/60) + 
					" " + 
					ctx.getString(
							ago/60 == 1 ? 
									R.string.minuteago : 
									R.string.minutesago
					);
		} else if (ago >= 3600 && ago < 86400) {
			return String.valueOf(ago/3600) + 
					" " + 
					ctx.getString(
							ago/3600 == 1 ? 
									R.string.hourago : 
									R.string.hoursago
					);
		} else if (ago >= 86400 && ago < 604800) {
			return String.valueOf(ago/86400) + 
					" " + 
					ctx.getString(
							ago/86400 == 1 ? 
									R.string.dayago : 
									R.string.daysago
					);
		} else if (ago >= 604800 && ago < 2592000) {
			return String.valueOf(ago/604800) + 
					" " + 
					ctx.getString(
							ago/604800 == 1 ? 
									R.string.weekago : 
									R.string.weeksago
					);
		} else if (ago >= 2592000 && ago < 31536000) {
			return String.valueOf(ago/2592000) + 
					" " + 
					ctx.getString(
							ago/2592000 == 1 ? 
									R.string.monthago : 
									R.string.monthsago
					);
		} else { // >= 31536000
			return String.valueOf(ago/31536000) + 
					" " +
					ctx.getString(
							ago/31536000 == 1 ? 
									R.string.yearago : 
									R.string.yearsago
					);
		}
	}

	/**
	 * Non-cancelable warning; only its OK button, which adds no action of its own, closes it.
	 */
	public static void warnNoSD(Context c) {
		final AlertDialog alertDialog = new AlertDialog.Builder(c).setCancelable(false).create();
		alertDialog.setMessage(c.getString(R.string.errio));
		alertDialog.setTitle(c.getString(R.string.warning));
		alertDialog.setCancelable(false);
		alertDialog.setIcon(R.drawable.warning);
		alertDialog.setButton(
				c.getString(android.R.string.ok), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}
		);
		alertDialog.show();
	}
	
	/**
	 * Uses the default pattern when format is null or empty.
	 */
	public static String timeNow(String format) {
		
		String timeFormat = "yyyyMMdd HH:mm:ss";
		
		if (format != null && format.length() != 0) {
			timeFormat = format; 
		}
		
		DateFormat df = new SimpleDateFormat(timeFormat);
		
		return df.format(new Date());
	}
	
	public static void logd(String s) {		
		Log.d("LiveWall", "[" + timeNow("HHmmss") + "]:" + s);
	}
	
	public static void logi(String s) {		
		Log.i("LiveWall", "[" + timeNow("HHmmss") + "]:" + s);
	}
	
	/**
	 * True when maxMemory minus the native heap in use exceeds width*2*height*4 bytes, e.g.
	 * 3,072,000 for 480x800.
	 */
	public static boolean stillHaveMemory() {	
		return (Runtime.getRuntime().maxMemory() - Debug.getNativeHeapAllocatedSize() > 
			OSLWEngine.OSLW_DEVICE_WIDTH*2*OSLWEngine.OSLW_DEVICE_HEIGHT*4);
	}
	
	/**
	 * Logs Java heap, native heap and system memory figures at debug level.
	 */
	public static void printDebug(Context c) {
		logd("MaxMemory()="+String.valueOf(Runtime.getRuntime().maxMemory()));
		logd("FreeMemory()="+String.valueOf(Runtime.getRuntime().freeMemory()));
		logd("TotalMemory()="+String.valueOf(Runtime.getRuntime().totalMemory()));
		logd("NativeHeapAllocatedSize()="+String.valueOf(Debug.getNativeHeapAllocatedSize()));
		logd("NativeHeapFreeSize()="+String.valueOf(Debug.getNativeHeapFreeSize()));
		logd("NativeHeapSize()="+String.valueOf(Debug.getNativeHeapSize()));
		ActivityManager actvityManager = (ActivityManager) c.getSystemService(Activity.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mInfo = new ActivityManager.MemoryInfo();
		actvityManager.getMemoryInfo(mInfo);
		logd("Avail Memory()="+String.valueOf(mInfo.availMem));
		logd("Low Memory()="+String.valueOf(mInfo.lowMemory));
		logd("Threshold()="+String.valueOf(mInfo.threshold));
		logd("Memory Class()="+String.valueOf(actvityManager.getMemoryClass()));
	}
	
}
