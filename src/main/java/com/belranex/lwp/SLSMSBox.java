/*
 * Shows the latest incoming SMS as text inside a box on the wallpaper, built from "dial", "cover"
 * and "text" components plus font, align and speed settings read from XML. initDone sets up the
 * paint, renders the text component's bitmap and registers an SMS broadcast receiver. Each
 * arriving message replaces the stored sender and body, then re-renders into that same bitmap.
 * draw shows nothing while there is no message outside edit mode, and text taller than the box
 * scrolls on every draw. A double tap opens the matching conversation and clears the message, and
 * close unregisters the receiver.
 */
package com.belranex.lwp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import org.xmlpull.v1.XmlPullParser;

public class SLSMSBox extends Screenlet {

	/**
	 * These ids match the positions of the tag names in cname, because initComponent passes the
	 * findMatchItem result straight to ScreenletComponent as the id.
	 */
	private static final int CID_DIAL = 0;
	private static final int CID_COVER = 1;
	private static final int CID_TEXT = 2;
	
	/**
	 * from keeps the raw originating address, which getSmsDetails compares with the inbox row.
	 * fromName is the display name, and falls back to that address.
	 */
	private String from = "";
	private String fromName = "";
	/**
	 * An empty body means there is no message: draw and onDoubleTap both return early on it
	 * outside edit mode.
	 */
	private String smsBody = "";

	private String[] cname = { "dial", "cover", "text"};
    public static final Uri SMS_CONTENT_URI = Uri.parse("content://sms");
    public static final Uri SMS_INBOX_CONTENT_URI = Uri.withAppendedPath(SMS_CONTENT_URI, "inbox");
    
	private Layout.Alignment txtAlign = Layout.Alignment.ALIGN_NORMAL;
	private Typeface typeface = Typeface.create((String)null, Typeface.NORMAL);
	private int fontColor = Color.LTGRAY;
	private int fontSize = 24;
    private Paint paint;
	private StaticLayout layout;
	private BroadcastReceiver smsreceiver;


    /**
     * scrollOffsetY is the vertical translation of the text, kept between about minus the overflow
     * and zero. scrollDown gives the current direction.
     */
    private boolean scrollDown = true;
    private int scrollOffsetY = 0;
    private int scrollSpeed = 3;


	/**
	 * Filled by getSmsDetails from the newest inbox row and used by onDoubleTap to build the
	 * conversation URI.
	 */
	private long smsThreadId;
	@Override
	public boolean initComponent(String btag, XmlPullParser xp) {
		try {
			// Font, align and component tags return true. Any exception is printed and gives
			// false.
			if ("font".equalsIgnoreCase(btag)) {
				String type = xp.getAttributeValue(null, "type");
				typeface = engine.getFontStore().getFont(type);
				return true;
			} else if ("align".equalsIgnoreCase(btag)) {
				String alignStr = xp.getAttributeValue(null, "value");
				if ("center".equalsIgnoreCase(alignStr)) {
					txtAlign = Layout.Alignment.ALIGN_CENTER;
				} else if ("normal".equalsIgnoreCase(alignStr)) {
					txtAlign = Layout.Alignment.ALIGN_NORMAL;
				} else if ("opposite".equalsIgnoreCase(alignStr)) {
					txtAlign = Layout.Alignment.ALIGN_OPPOSITE;
				}
				return true;
			} else if ("speed".equalsIgnoreCase(btag)) {
				// A non-numeric value throws into the catch below, so scrollSpeed keeps its old
				// value.
				scrollSpeed = Integer.parseInt(xp.getAttributeValue(null, "value"));
			} else {
		        int cid = OSLWUtil.findMatchItem(btag, cname);
		        
		        // A negative index means the tag names none of cname.
		        if (cid >= 0) {
		    		ScreenletComponent c = new ScreenletComponent(this, cid, xp);
		    		addComponent(c);
		    		return true;
		        }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas, boolean noCheck) {
		if (status == false) return;
		// In edit mode the sample text is drawn even when no message has arrived.
		if (smsBody.length() <= 0 && engine.getEditMode() == false) return;

		int cs = getComponentSize();

		// Components are drawn in the order they were added, so the XML order decides which one
		// lies on top.
		for (int i = 0; i < cs; i++) {
			ScreenletComponent c = getComponentIdx(i);
			switch (c.getComponentID()) {
				case CID_DIAL:
				case CID_COVER:
					drawComponent(c, canvas, noCheck);
					break;
				case CID_TEXT:
					drawContent(c, canvas, noCheck);
					break;
			}
		}
	}

	public SLSMSBox(String slName) {
		super(slName);
	}
	
	@Override
	public void initDone() {
	    // Built after XML parsing so that a font tag's typeface is used.
	    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    paint.setColor(fontColor);
	    paint.setTypeface(typeface);
	    paint.setTextSize(fontSize);

	    initBox();
	    
	    registerReceiver();
	}
	
	@Override
	public boolean resize(float newScale) {
		boolean suc = super.resize(newScale);
		
		if (suc) {
			// New bounds need a bitmap of the new size, and initBox recycles the old one.
			initBox();
		}
		
		return suc;
	}
	
	private String formatContent() {
		
		if (engine.getEditMode()) {
			return engine.getContext().getString(R.string.samplesms);
		} else {
			if (smsBody.length() == 0) {
				return "";
			} else {
				// For example, this yields the localized "from" string, a space, the sender name,
				// a newline, then the body.
				return engine.getContext().getString(R.string.from)+" "+fromName+"\n"+smsBody;
			}
		}
	}
	
	/**
	 * Allocates a new bitmap exactly the size of the text component's bounds, wraps the text to
	 * its width and draws it there.
	 */
	private void initBox() {
		ScreenletComponent c = getComponent(CID_TEXT);
		Rect bounds = c.getBounds();
		
		Bitmap bmp = Bitmap.createBitmap(bounds.right - bounds.left, bounds.bottom - bounds.top, Bitmap.Config.ARGB_8888);
		Canvas txtcanvas = new Canvas(bmp);

		layout = new StaticLayout(formatContent(), new TextPaint(paint), bmp.getWidth(), txtAlign, 1.0F, 1.0F, true);
		
	    int dy = 0;
	    // Short text is centred vertically: a 100 px box with 40 px of text gives dy = 30. Taller
	    // text keeps dy = 0 and is left for drawContent to scroll.
	    if (bounds.height() > layout.getHeight()) {
	    	dy = (bounds.height() - layout.getHeight()) / 2;
	    }
		txtcanvas.save();
		txtcanvas.translate(0, dy);
		layout.draw(txtcanvas);
		txtcanvas.restore();
		
		// Kept so its bitmap can be recycled only after the new drawable is installed, so the
		// component never holds a recycled bitmap.
		BitmapDrawable olddrawable = (BitmapDrawable)c.getBitmap();

		BitmapDrawable drawable = new BitmapDrawable(engine.getContext().getResources(), bmp);	    		
		c.setBitmap(drawable);

		Bitmap oldbmp;
		if (olddrawable != null) {
			oldbmp = olddrawable.getBitmap();
			if (oldbmp != null) {
				oldbmp.recycle();
			}
		}
		
	}
	
	/**
	 * Redraws into the existing bitmap without allocating, for a newly received message. Returns
	 * quietly if there is no bitmap or it is recycled.
	 */
	private void updateContent() {
		ScreenletComponent c = getComponent(CID_TEXT);
		Rect bounds = c.getBounds();
		
		BitmapDrawable drawable = (BitmapDrawable)c.getBitmap();

		if (drawable == null) return;

		Bitmap bmp = drawable.getBitmap();
		if (bmp == null || bmp.isRecycled()) return;

		// Colour 0 is fully transparent, which clears the previous text.
		bmp.eraseColor(0);
		Canvas txtcanvas = new Canvas(bmp);

		// Replacing layout lets drawContent's height check see the new text.
		layout = new StaticLayout(formatContent(), new TextPaint(paint), bmp.getWidth(), txtAlign, 1.0F, 1.0F, true);
		
	    int dy = 0;
	    if (bounds.height() > layout.getHeight()) {
	    	dy = (bounds.height() - layout.getHeight()) / 2;
	    }
		txtcanvas.save();
		txtcanvas.translate(0, dy);
		layout.draw(txtcanvas);
		txtcanvas.restore();
	}
	
	private void drawContent(ScreenletComponent c, Canvas canvas, boolean noCheck) {
		Rect bounds = c.getBounds();

		// Text taller than the box scrolls up and down between both ends
		if (layout.getHeight() > bounds.height()) {
			BitmapDrawable drawable = (BitmapDrawable)c.getBitmap();

			if (drawable != null) {
				Bitmap bmp = drawable.getBitmap();
				if (bmp != null && !bmp.isRecycled()) {
			
					// The overflowing text is re-laid out and redrawn on every frame at the
					// current offset.
					bmp.eraseColor(0);
					Canvas txtcanvas = new Canvas(bmp);

					layout = new StaticLayout(formatContent(), new TextPaint(paint), bmp.getWidth(), txtAlign, 1.0F, 1.0F, true);
					
					txtcanvas.save();

					// With 150 px of text, a 100 px box and speed 3, the offset steps 0, -3, and
					// so on to -51, where 150 - 51 <= 100 flips the direction. It then climbs back
					// by 3 to 0 and flips again.
					if (scrollDown) {
				    	scrollOffsetY -= scrollSpeed;
				    	if (layout.getHeight() + scrollOffsetY <= bounds.height()) {
				    		scrollDown = false;
				    	}
				    } else {
				    	scrollOffsetY += scrollSpeed;
				    	if (scrollOffsetY >= 0) {
				    		scrollDown = true;
				    	}
				    }
					txtcanvas.translate(0, scrollOffsetY);
					layout.draw(txtcanvas);
					txtcanvas.restore();
				}
			}
		}

		// Text that fits is drawn from the bitmap left by initBox or updateContent.
		drawComponent(c, canvas, noCheck);
	}
	
	private void registerReceiver() {
		smsreceiver = new BroadcastReceiver() {
	    	@Override
	        public void onReceive(Context context, Intent intent) {
	            //---get the SMS message passed in---
	            Bundle bundle = intent.getExtras();        
	            Object[] messages = (Object[]) bundle.get("pdus");
	            SmsMessage[] msg = new SmsMessage[messages.length];
	            // Only the first PDU is shown
	            int n = 0;
	            if (n < messages.length) {
					msg[n] = SmsMessage.createFromPdu((byte[]) messages[n]);

                	from = msg[n].getOriginatingAddress(); 
        			// If no contact name is found, the raw address is shown instead.
        			fromName = OSLWUtil.getNameFromPhone(engine.getContext(), from);
                	if (fromName == null || fromName.length() == 0) fromName = from;
                	smsBody = msg[n].getMessageBody();

	            	// Rendered at once, so the next draw shows the new message.
	            	updateContent();
	            }
	        }
	    };
		// Registered on the engine's context, so receiving it needs the platform's SMS receive
		// permission.
		engine.getContext().registerReceiver(smsreceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
	}
		    
	@Override
	public void close() {
		super.close();
		// Errors from unregistering, such as a receiver already removed, are swallowed.
		if (smsreceiver != null) {
			try {
				engine.getContext().unregisterReceiver(smsreceiver);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Does nothing in edit mode or with no message. It proceeds only when the newest inbox
	 * message, read or unread, comes from the stored sender. NEW_TASK is needed because the engine
	 * context is used to start the activity.
	 */
	public boolean onDoubleTap(int x, int y) {
		if (engine.getEditMode()) return false;
		if (smsBody.length() <= 0) return false;
		
	    if (!getSmsDetails(engine.getContext(), 0, false)) return false; 
	     
		// Clearing the body makes draw return early, which hides the box.
		smsBody = "";
		
		Intent defineIntent = new Intent(Intent.ACTION_VIEW);
		defineIntent.setData(Uri.parse("content://mms-sms/conversations/"+smsThreadId));
		defineIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		engine.getContext().startActivity(defineIntent);

 		return true;
	}
	

    // True when the newest inbox message comes from the sender shown in the box
    public boolean getSmsDetails(Context context, long ignoreThreadId, boolean unreadOnly) {
        String SMS_READ_COLUMN = "read";
        // With unreadOnly, only rows whose read column is 0 are queried.
        String WHERE_CONDITION = unreadOnly ? SMS_READ_COLUMN + " = 0" : null;
        String SORT_ORDER = "date DESC";
        int count = 0;

        //Create Cursor object to query database
        Cursor cursor = null;
        String projection[] = new String[] { "_id", "thread_id", "address", "date", "body" };
        String selection = WHERE_CONDITION;
        String selectionArgs[] = null;
        // For example, unreadOnly with id 5 gives "read = 0 and thread_id != ?" with the argument
        // "5". A value of zero or less adds no thread filter.
        if (ignoreThreadId > 0)
        {
        	if (selection == null)
            	selection = "";
            else
            	selection += " and ";
        	selection += "thread_id != ?";
        	selectionArgs = new String[] {String.valueOf(ignoreThreadId)};
        }
        cursor = context.getContentResolver().query(SMS_INBOX_CONTENT_URI, projection, selection, selectionArgs, SORT_ORDER);

        if (cursor != null)
        {
            try
            {
                count = cursor.getCount();
                if (count > 0)
                {
                    // Sorting by date descending makes the first row the newest. Column indexes
                    // follow the projection: 1 is thread_id and 2 is address.
                    cursor.moveToFirst();

                    // smsThreadId is set even when the address turns out not to match.
                    smsThreadId = cursor.getLong(1);
                    String address = cursor.getString(2);
                    // This is an exact string comparison, so any difference in how the address is
                    // formatted gives false.
                    if (!from.equals(address)) count = 0; 
                }
            }
            finally
            {
                cursor.close();
            }
        }
        return (count > 0);
    }

}
