/*
 * Shows photos from the engine's photo store in the photobmp component using two off-screen
 * buffers sized to that component. A photo is drawn into the buffer not being shown, and
 * swapBmpBuffer then hands that buffer to the component. Each tap starts a thread that loads the
 * next photo and runs the configured transition. In global mode the next photo comes from the
 * store's own cursor; otherwise a local index wraps over the store's total.
 */
package com.belranex.lwp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import org.xmlpull.v1.XmlPullParser;

/**
 * Photo Screenlet
 *
 */
public class SLPhoto extends Screenlet {
	private static final int CID_BACKGROUND = 0;
	private static final int CID_PHOTOBMP = 1;
	private static final int CID_COVER = 2;
	private String[] cname = {"background","photobmp","cover"};

	/**
	 * True when the value is "1": advance the store's shared cursor instead of photoidx.
	 */
	private boolean       globalMode;

	private int           photoidx;
	private int           photonum;

	private int           photow;
	private int           photoh;
	
	private Bitmap nextbmp;
	private Paint  paint = new Paint();
	/**
	 * bufferInUse is the index of the buffer being shown, -1 before the first swap.
	 */
	private Bitmap[]      bmpbuffer = new Bitmap[2];
	private Canvas[]      canvasbuffer = new Canvas[2];
	private int           bufferInUse = -1;
	
	public SLPhoto(String type) {
		super(type);
	}

	public boolean initComponent(String key, XmlPullParser parser) {
		try {
			if ("globalmode".equalsIgnoreCase(key)) {
				globalMode = "1".equals(parser.getAttributeValue(null,"value"));
			} else {
				int cid = OSLWUtil.findMatchItem(key,cname);
				if (cid>=0) {
					ScreenletComponent sc = new ScreenletComponent(this,cid,parser);
					addComponent(sc);
					return true;
				}
			}
		} catch (Exception e) {}
		return false;
	}
	
	public void close() {

	}
	
	public void initDone() {
		try {
			this.photonum = engine.getPhotoStore().getTotal();
			// Needs a photobmp component; without one the exception is swallowed and the buffers
			// stay null.
			Rect r = getComponent(CID_PHOTOBMP).getBounds();
			this.photow = r.width();
			this.photoh = r.height();
			bmpbuffer[0] = Bitmap.createBitmap(this.photow,this.photoh,Bitmap.Config.ARGB_8888);
			bmpbuffer[1] = Bitmap.createBitmap(this.photow,this.photoh,Bitmap.Config.ARGB_8888);
			canvasbuffer[0] = new Canvas(bmpbuffer[0]);
			canvasbuffer[1] = new Canvas(bmpbuffer[1]);
			nextbmp = Bitmap.createBitmap(this.w,this.h,Bitmap.Config.ARGB_8888);
			String photo = engine.getPhotoStore().getNextPhoto();
			if (photo!=null) {
				// photoidx starts at the store's cursor, so local mode continues from the first
				// photo shown.
				this.photoidx = engine.getPhotoStore().getCursorIndex();
				nextbmp = this.loadPhotoBmp(photo);
				if (this.drawToFreeBuffer(nextbmp,null)) {
					this.swapBmpBuffer();
				}
				// The decoded photo was copied into a buffer, so it can be released.
				if (nextbmp!=null) nextbmp.recycle();
			}
		} catch (OutOfMemoryError oe) {
		} catch (Exception e) {
		}
	}

	public int getFreeBmpIdx() {
		// -1 or 1 gives 0, and 0 gives 1.
		return (bufferInUse!=0) ? 0 : 1;
	}

	public void swapBmpBuffer() {
		int freeidx = this.getFreeBmpIdx();
		// The free buffer becomes the shown one, so the next draw goes to the other buffer.
		BitmapDrawable bd = new BitmapDrawable(engine.getContext().getResources(),bmpbuffer[freeidx]);
		getComponent(CID_PHOTOBMP).setBitmap(bd);
		bufferInUse = freeidx;
	}
	
	public boolean drawToFreeBuffer(Bitmap src,Paint paint) {
		boolean result = false;
		if (src==null) return false;
		try {
			// An exact fit is copied at the origin. Otherwise fit mode 0 draws unscaled at the
			// origin, clipped by the buffer, and any other mode draws nothing and returns false.
			if (src.getWidth()==photow && src.getHeight()==photoh) {
				canvasbuffer[this.getFreeBmpIdx()].drawBitmap(src,0,0,paint);
				result = true;
			} else {
				//copy the photo to free buffer in the configured fit mode
				switch (OSLWEngine.OSLW_PHOTO_FITMODE) {
				case 0:
					canvasbuffer[this.getFreeBmpIdx()].drawBitmap(src,0,0,paint);
					result = true;
					break;
				}
			}
		} catch (OutOfMemoryError oe) {
			result = false; //failed
		} catch (Exception e) {
			result = false; //failed
		}
		return result;
	}
	
	public Bitmap loadPhotoBmp(String path) {
		// The sample size is passed as inSampleSize, so BitmapFactory decodes a reduced image for
		// the component's size.
		int scale = OSLWUtil.getBitmapSampleSize(path,photow,photoh);
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = scale;
			bitmap = BitmapFactory.decodeFile(path,opts);
		} catch (OutOfMemoryError oe) {
			bitmap = null;
		} catch (Exception e) {
			bitmap = null;
		}
		return bitmap;
	}
	
	public boolean onSingleTapConfirmed(int x,int y) {
		super.onSingleTapConfirmed(x,y);
		OSLWUtil.logd("start transition..............");
		// A new thread is started per tap; the synchronized run makes them take turns.
		Thread t = new Thread(transitionThread);
		t.start();
		return true;
	}

    Runnable transitionThread = new Runnable() {
        // Synchronized on this one Runnable, so transitions of quick taps run one after another.
        public synchronized void run() {
        	String nextPhoto;
        	if (globalMode) {
        		nextPhoto = engine.getPhotoStore().getNextPhoto();
        	} else {
            	// Wraps around: with photonum 3, index 2 becomes 3 and then 0.
            	++photoidx;
            	if (photoidx >= photonum) photoidx = 0;
        		nextPhoto = engine.getPhotoStore().getPhoto(photoidx);
        	}
    		if (nextPhoto!=null) {
    			nextbmp = loadPhotoBmp(nextPhoto);
    			if (nextbmp!=null) {
    				drawTransitionEffect(nextbmp);
    			}
    		}
        }
    };
	
    private void drawTransitionEffect(Bitmap bmp) {
    	switch (OSLWEngine.OSLW_PHOTO_TRANSITION) {
    		case 0: //no transition
    			if (this.drawToFreeBuffer(bmp,null)) 
    				this.swapBmpBuffer();
    			break;
    		case 1: //fade in/out
    			this.drawTransitionFadeInOut(bmp);
    			break;
    	}
    	// The loaded photo is released after any transition, including an unknown mode that draws
    	// nothing.
    	if (bmp!=null) bmp.recycle();
    }
    
    private void drawTransitionFadeInOut(Bitmap bmp) {
    	// Copy of the shown frame so each step can blend from the old image while the buffers
    	// swap; with none shown yet (-1) it fades in from the blank first buffer.
    	Bitmap currbmp = Bitmap.createBitmap(this.bmpbuffer[Math.max(this.bufferInUse,0)]);
    	if (currbmp==null) return;
    	// 25 steps of 100 ms take about 2.5 s. The old image's alpha goes from 255 down to 15
    	// while the new one's goes from 0 up to 240.
    	for (int z=0;z<25;z++) {
    		paint.setAlpha(255 - z * 10);
    		this.drawToFreeBuffer(currbmp,paint);
    		paint.setAlpha(z * 10);
    		this.drawToFreeBuffer(bmp,paint);
    		// Swapping after each step alternates the buffers, so each step is shown as soon as it
    		// is drawn.
    		this.swapBmpBuffer();
    		try {Thread.sleep(100);} catch (Exception e) {};
    	}
    	currbmp.recycle();
		
    }
    
}
