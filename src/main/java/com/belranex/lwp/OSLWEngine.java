/*
 * Runs a layered live wallpaper from a packaged skin: the skin is unpacked to a work directory,
 * its oslw.xml is parsed into an ordered list of screenlets, and the list is drawn, animated and
 * edited as a stack. initOSLW must run first, because it decides standalone mode and sets every
 * static path that open and loadLWP read. open then runs loadLWP, which rebuilds the media stores
 * and the screenlet list, applies saved per-screenlet edits from the mod directory, works out
 * scale and offsets, and starts a low-priority animation thread. The edit methods act only while
 * edit mode is on and a focus index is set. Static fields hold layout and settings for the whole
 * process.
 */
package com.belranex.lwp;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class OSLWEngine implements Runnable {

    public static final String LOGTAG = "OwnSkin";

    // parameters
    public static float OSLW_USER_XOFFSET; // 0-1, 0=left align, 1=right align, 0.5 = center
    /**
     * Both offsets only take effect when the scaled layout is larger than the device on that axis;
     * for example, a 960-wide layout on a 480-wide device with 0.5 gives an x offset of -240.
     */
    public static float OSLW_USER_YOFFSET; // 0-1, 0=top align, 1=bottom align, 0.5 = center

    // engine parameters
    public static int OSLW_FPS = 10;
    public static int OSLW_SOUND = 1;
    public static int OSLW_LANDSCAPE_MODE = 0;
    /**
     * Animation frames per second: the loop in run budgets 1000 / this value milliseconds for each
     * frame, so the default 10 gives 100 ms.
     */
    public static int OSLW_ANIMATION_STEP = 10;
    /**
     * When 1, loadLWP pins the first screenlet at (0, 0) after saved edits are applied; any other
     * value sets its pin to (-1, -1).
     */
    public static int OSLW_LOCK_BACKGROUND = 0;
    /**
     * When 1 and OSLW_OWN_BACKGROUND_IMG is not empty, loadLWP replaces the bitmap of a leading
     * wallpaper screenlet with a centred crop of that image.
     */
    public static int OSLW_OWN_BACKGROUND = 0;
    public static String OSLW_OWN_BACKGROUND_IMG = "";
    public static int OSLW_PHOTO_TRANSITION = 0;
    public static int OSLW_PHOTO_FITMODE = 0;

    public static final String OSLW_VERSION = "2.1.5";
    public static final String OSLW_BUILD = "Build 270.1111.114";

    /**
     * Name of the asset whose presence turns on standalone mode; it is also the file name under
     * which that asset is copied into the lwp directory and recorded as the default skin.
     */
    public static final String OSLW_STANDALONE_DATA = "oslwdata2";

    public static boolean OSLW_STANDALONE = false;
    /**
     * When false, loadLWP first asks the shared OSLWPubStore instance to free its bitmaps before
     * unpacking the new skin.
     */
    public static boolean OSLW_STATIC_ONLY;

    /**
     * Device size in pixels, read by the scale calculation, the draw clipping, the edge test and
     * the own-background sizing.
     */
    public static int OSLW_DEVICE_WIDTH;
    public static int OSLW_DEVICE_HEIGHT;

    /**
     * Layout size from the screen tag, which loadLWP then multiplies by OSLW_SCALE and truncates
     * to int.
     */
    public static int OSLW_WIDTH;
    public static int OSLW_HEIGHT;
    public static float OSLW_SCALE;
    /**
     * Pixel offsets worked out at the end of loadLWP: centred when the device is larger than the
     * layout, otherwise negative and set by the user offsets.
     */
    public static int OSLW_XOFFSET;
    public static int OSLW_YOFFSET;

    public static String OSLW_HOME;
    public static String OSLW_PATH_TMP;
    public static String OSLW_PATH_LWP;
    /**
     * Always in app-private storage, whatever the mode; outside standalone mode each skin is
     * unpacked into its own subdirectory here.
     */
    public static String OSLW_PATH_LWP_MEM;
    public static String OSLW_PATH_MOD;
    public static String OSLW_PATH_CAC;
    public static String OSLW_FILE_DEFAULT_LWP;
    public static String OSLW_FILE_LWP_LIST;
    public static String OSLW_FILE_BID;
    public static String OSLW_FILE_USER;
    public static String OSLW_FILE_LWP_XML;
    public static String OSLW_FILE_RESHACK;

    /**
     * Progress of the last loadLWP call, set in steps of 0, 30, 50, 60, 70, 90 and 99.
     */
    public static int OSLW_LOAD_PERCENT = 0;

    public static final String OSLW_CLASS_RECEIVER = "com.belranex.lwp.OSLWReceiver";
    public static final String OSLW_CLASS_SERVICE = "com.belranex.lwp.OSLWService";

    public static final String OSLW = "OSLW2.1.5";
    public static final String OSLW_XML = "oslw.xml";
    public static final String OSLW_XML_WALLPAPER = "wallpaper";
    public static final String OSLW_XML_SCREEN = "screen";
    public static final String OSLW_XML_BACKGROUND = "background";
    public static final String OSLW_XML_ANIMATOR = "animator";
    public static final String OSLW_XML_ANALOGUE_CLOCK = "analogueclock";
    public static final String OSLW_XML_DIGITAL_CLOCK = "digitalclock";
    public static final String OSLW_XML_HOUR_CLOCK = "hourclock";
    public static final String OSLW_XML_CALENDAR = "calendar";
    public static final String OSLW_XML_BATTERY = "battery";
    public static final String OSLW_XML_BATTERY_LEVEL = "batterylevel";
    public static final String OSLW_XML_COMPASS = "compass";
    public static final String OSLW_XML_SMSBOX = "smsbox";
    public static final String OSLW_XML_ACTOR = "actor";
    public static final String OSLW_XML_PHOTO = "photo";

    /**
     * Error codes returned by open and loadLWP; getErrorMessage gives its own text for six of them
     * and the generic text for the rest.
     */
    public static final int OSLW_ERR_NONE = 0;
    public static final int OSLW_ERR_GENERIC = 9999;
    public static final int OSLW_ERR_IO = 1000;
    public static final int OSLW_ERR_NO_DEFAULT = 1001;
    public static final int OSLW_ERR_LWP_FILE = 1002;
    public static final int OSLW_ERR_BITMAP = 1003;
    public static final int OSLW_ERR_LWP_XML = 1004;
    public static final int OSLW_ERR_FONT = 1005;
    public static final int OSLW_ERR_SOUND = 1006;
    public static final int OSLW_ERR_OPENING = 1007;

    private ScreenletSoundStore soundstore;
    private ScreenletBitmapStore bmpstore;
    private ScreenletFontStore fontstore;
    private ScreenletPhotoStore photostore;
    /**
     * Screenlets in XML order, which is also draw order: index 0 is the bottom layer and the one
     * that gets pinned, and the saved mod keys use these indices.
     */
    private Vector<Screenlet> screenlets;

    /**
     * Elapsed-realtime mark used for uptime; it is reset only when a skin with a different file
     * name is loaded.
     */
    private long openedTime;
    private String openedLWP;
    private boolean opened;
    /**
     * Set for the length of an open call and cleared in its finally block, so every return path,
     * early errors included, clears it.
     */
    private boolean opening;

    /**
     * Volatile so the animation thread sees a stop request and a change of animator without extra
     * locking.
     */
    private volatile boolean animating;
    private volatile Thread animator;

    private Context context;
    private boolean editmode;
    /**
     * Starts true; while on, the animation loop calls fly on each screenlet and drawLWP skips the
     * animate marker.
     */
    private boolean flymode;
    /**
     * Set by loadLWP from the actor screenlets; each successful actor overwrites it, so the last
     * one parsed decides the value.
     */
    private boolean interactive;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Index into screenlets of the item being edited, or -1 for none; every focused accessor needs
     * it to be below the list size.
     */
    private int focus;

    /**
     * Builds an engine with nothing loaded: no stores or screenlets exist until a successful open.
     */
    public OSLWEngine(Context context) {
        this.context = context;
        opened = false;
        editmode = false;
        flymode = true;
        interactive = false;
        focus = -1;
    }

    /**
     * Must run before any open, because initPath chooses OSLW_HOME from the standalone flag set in
     * the try block above it.
     */
    public static void initOSLW(Context ctx) {
        InputStream is = null;
        FileOutputStream fos = null;
        AssetManager assets = null;
        try {
            assets = ctx.getAssets();
            try {
                is = assets.open(OSLW_STANDALONE_DATA);
                // Opening the bundled asset is the only test for standalone mode; any failure to
                // open it leaves the engine reading skins from external storage.
                OSLW_STANDALONE = true;
            } catch (Exception e) {
                OSLW_STANDALONE = false;
            }
            // standalone info
            OSLWUtil.logd("OSLWEngine.initOSLW(): standalone=" + OSLW_STANDALONE);
            // Runs after the flag is set, so the home path follows the mode that was just found.
            initPath(ctx);

            if (OSLW_STANDALONE) {
                // The copy runs only while the target file is missing, so later starts keep the
                // copy already made.
                File fout = new File(OSLW_PATH_LWP + "/" + OSLW_STANDALONE_DATA);
                if (!fout.exists()) {
                    byte[] data = new byte[2048];
                    fos = new FileOutputStream(fout);
                    int len;
                    // Copies in 2048-byte chunks until read returns 0 or -1.
                    while ((len = is.read(data, 0, data.length)) > 0) {
                        fos.write(data, 0, len);
                    }
                    // Records the copied asset as the default skin, so open() with no argument
                    // finds it.
                    OSLWUtil.writeLineToFile(OSLW_FILE_DEFAULT_LWP, OSLW_STANDALONE_DATA);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try, so a stream that was never opened, being null,
            // throws and is ignored without stopping the other close.
            try {
                fos.close();
            } catch (Exception e) {
            }
            try {
                is.close();
            } catch (Exception e) {
            }
        }
    }

    private static void initPath(Context ctx) {
        // Standalone mode keeps everything in app-private storage; otherwise home is an ownskin
        // folder on external storage.
        OSLW_HOME = OSLW_STANDALONE ? ctx.getDir("ownskin", Context.MODE_PRIVATE)
                .getAbsolutePath() : Environment.getExternalStorageDirectory()
                .getAbsoluteFile() + "/ownskin";
        OSLW_PATH_TMP = OSLW_HOME + "/tmp";
        OSLW_PATH_LWP = OSLW_HOME + "/lwp";
        OSLW_PATH_MOD = OSLW_HOME + "/mod";
        OSLW_PATH_CAC = OSLW_HOME + "/cac";
        // Private-storage path used by loadLWP outside standalone mode as the parent of each
        // skin's unpack directory.
        OSLW_PATH_LWP_MEM = ctx.getDir("ownskin", Context.MODE_PRIVATE).getAbsolutePath()
                + "/lwp";
        OSLW_FILE_DEFAULT_LWP = OSLW_HOME + "/oslw.default";
        OSLW_FILE_LWP_LIST = OSLW_HOME + "/oslw.list";
        OSLW_FILE_BID = OSLW_HOME + "/oslw.bid";
        OSLW_FILE_USER = OSLW_HOME + "/oslw.user";
        // Kept as a bare file name, not a path: loadLWP joins it to the work directory of
        // whichever skin it unpacks.
        OSLW_FILE_LWP_XML = OSLW_XML;
        OSLW_FILE_RESHACK = OSLW_HOME + "/reshack.ini";

        // Directories are created here only in standalone mode; open checks the three it needs
        // before loading.
        if (OSLW_STANDALONE) {
            new File(OSLW_PATH_TMP).mkdirs();
            new File(OSLW_PATH_LWP).mkdirs();
            new File(OSLW_PATH_MOD).mkdirs();
            new File(OSLW_PATH_CAC).mkdirs();
        }
    }

    /**
     * Loads the named skin file from the lwp directory; returns OSLW_ERR_OPENING while another
     * open is marked in progress, an IO or no-default code when the checks fail, or the result of
     * loadLWP.
     */
    public synchronized int open(String lwp) {
        if (opening) {
            return OSLW_ERR_OPENING;
        }
        try {
            opening = true;
            opened = false;
            // The three directories are checked with the flag set to true and the default file
            // with it set to false; any failed check ends the call before loadLWP runs.
            if (!OSLWUtil.checkExists(OSLW_PATH_LWP, true)) {
                return OSLW_ERR_IO;
            }
            if (!OSLWUtil.checkExists(OSLW_PATH_TMP, true)) {
                return OSLW_ERR_IO;
            }
            if (!OSLWUtil.checkExists(OSLW_PATH_MOD, true)) {
                return OSLW_ERR_IO;
            }
            if (!OSLWUtil.checkExists(OSLW_FILE_DEFAULT_LWP, false)) {
                return OSLW_ERR_NO_DEFAULT;
            }

            return loadLWP(lwp);
        } finally {
            opening = false;
        }
    }

    /**
     * Same checks as open(String), then loads whatever name the default file holds; a null read
     * from that file returns OSLW_ERR_IO.
     */
    public synchronized int open() {
        if (opening) {
            return OSLW_ERR_OPENING;
        }
        try {
            opening = true;
            opened = false;
            if (!OSLWUtil.checkExists(OSLW_PATH_LWP, true)) {
                return OSLW_ERR_IO;
            }
            if (!OSLWUtil.checkExists(OSLW_PATH_TMP, true)) {
                return OSLW_ERR_IO;
            }
            if (!OSLWUtil.checkExists(OSLW_PATH_MOD, true)) {
                return OSLW_ERR_IO;
            }
            if (!OSLWUtil.checkExists(OSLW_FILE_DEFAULT_LWP, false)) {
                return OSLW_ERR_NO_DEFAULT;
            }
            String lwp = getDefaultLWP();
            if (lwp == null) {
                return OSLW_ERR_IO;
            }
            return loadLWP(lwp);
        } finally {
            opening = false;
        }

    }

    /**
     * Closes and drops the three media stores, then closes each screenlet but keeps the list, so
     * draw and animation calls made afterwards still walk it.
     */
    public synchronized void close() {
        OSLWUtil.logd("OSLWEngine.close(): closing engine");
        opened = false;
        if (bmpstore != null) {
            bmpstore.close();
            bmpstore = null;
        }
        if (soundstore != null) {
            soundstore.close();
            soundstore = null;
        }
        if (photostore != null) {
            photostore.close();
            photostore = null;
        }
        if (screenlets != null) {
            for (int i = 0; i < screenlets.size(); i++) {
                screenlets.get(i).close();
            }
        }
    }

    public boolean isOpen() {
        return opened;
    }

    public boolean isOpening() {
        return opening;
    }

    /**
     * True when the default-skin file does not exist yet, as before initOSLW has recorded one.
     */
    public boolean isNew() {
        return !OSLWUtil.checkExists(OSLW_FILE_DEFAULT_LWP, false);
    }

    public ScreenletBitmapStore getBitmapStore() {
        return bmpstore;
    }

    public ScreenletFontStore getFontStore() {
        return fontstore;
    }

    public ScreenletSoundStore getSoundStore() {
        return soundstore;
    }

    public ScreenletPhotoStore getPhotoStore() {
        return photostore;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Reads one line from the default file: the skin file name, relative to OSLW_PATH_LWP.
     */
    public String getDefaultLWP() {
        return OSLWUtil.readLineFromFile(OSLW_FILE_DEFAULT_LWP);
    }

    /**
     * Returns OSLW_ERR_NONE on a successful write and OSLW_ERR_IO otherwise; the new default takes
     * effect on the next open().
     */
    public int setDefaultLWP(String lwpFile) {
        if (!OSLWUtil.writeLineToFile(OSLW_FILE_DEFAULT_LWP, lwpFile)) {
            return OSLW_ERR_IO;
        }
        return OSLW_ERR_NONE;
    }

    /**
     * Draws screenlets bottom to top. With isWP set, only background, wallpaper, animator and
     * actor types are drawn and none are clipped to the device; otherwise every type is drawn when
     * its bounds meet the device area.
     */
    public void drawLWP(Canvas canvas, boolean isWP) {
        if (screenlets == null) {
            return;
        }
        for (int i = 0; i < screenlets.size(); i++) {
            Screenlet sc = screenlets.get(i);
            // Type names are compared case-insensitively, matching the XML tag names each
            // screenlet was made from.
            if (isWP) {
                String type = sc.getType();
                if (!OSLW_XML_BACKGROUND.equalsIgnoreCase(type) && !OSLW_XML_WALLPAPER.equalsIgnoreCase(type)
                        && !OSLW_XML_ANIMATOR.equalsIgnoreCase(type) && !OSLW_XML_ACTOR.equalsIgnoreCase(type)) {
                    continue;
                }
            }
            boolean isFocus = focus == i;
            Rect r = sc.getBounds();

            // Short-circuit order matters: in wallpaper mode intersect is never called, so r keeps
            // the full bounds; otherwise Rect.intersect narrows r to the on-screen part when it
            // returns true, and the markers below are placed against that part.
            if (isWP || r.intersect(0, 0, OSLW_DEVICE_WIDTH, OSLW_DEVICE_HEIGHT)) {
                // Screenlets marked deleted are hidden in normal use but still drawn in edit mode
                // so they can be restored.
                if (!sc.isDeleted() || editmode) {
                    sc.draw(canvas, isWP);
                }
                // Only one marker is drawn per screenlet, chosen in order: pin first, then delete,
                // then the plain frame marker.
                if (editmode) {
                    if (sc.isPined()) {
                        OSLWUtil.drawSmallBmp(context, canvas, paint, r, OSLWUtil.BMP_PIN, isFocus);
                    } else if (screenlets.get(i).isDeleted()) {
                        OSLWUtil.drawSmallBmp(context, canvas, paint, r, OSLWUtil.BMP_DELETE,
                                isFocus);
                    } else {
                        // Index 0, the bottom layer, gets no plain marker when it is neither
                        // pinned nor deleted.
                        if (i > 0) {
                            OSLWUtil.drawSmallBmp(context, canvas, paint, r, -1, isFocus);
                        }
                    }
                }
            }

            // In fly mode the loop moves on here, so the animate marker below appears only when
            // fly mode is off.
            if (flymode) {
                continue;
            }

            // A screenlet that is not pinned and has a speed other than zero on either axis gets
            // the animate marker, for example speed (0, 3).
            if (editmode) {
                if (!sc.isPined()) {
                    Point p = sc.getSpeed();
                    if (p.x != 0 || p.y != 0) {
                        OSLWUtil.drawSmallBmp(context, canvas, paint, r, OSLWUtil.BMP_ANIMATE,
                                isFocus);
                    }
                }
            }
        }
    }

    public void setEditMode(boolean edit) {
        editmode = edit;
    }

    public boolean getEditMode() {
        return editmode;
    }

    public void setFlyMode(boolean fly) {
        flymode = fly;
    }

    public boolean getFlyMode() {
        return flymode;
    }

    /**
     * Outside edit mode this always reports -1, even though the stored index is kept.
     */
    public int getFocus() {
        return !editmode ? -1 : focus;
    }

    public void setFocus(int index) {
        if (editmode) {
            focus = index;
        }
    }

    /**
     * Compares by identity with the focused list entry; false when there is no focus, edit mode is
     * off or the list is null.
     */
    public boolean isFocus(Screenlet s) {
        return (focus >= 0 && editmode && screenlets != null) ? screenlets
                .get(focus) == s : false;
    }

    /**
     * Like the other focused setters, this does nothing unless edit mode is on and a focus is set.
     */
    public void alpha(int a) {
        if (editmode && focus >= 0) {
            if (screenlets != null) {
                screenlets.get(focus).setAlpha(a);
            }
        }
    }

    public void resize(float scale) {
        if (editmode && focus >= 0) {
            if (screenlets != null) {
                screenlets.get(focus).resize(scale);
            }
        }
    }

    /**
     * Passes a relative offset; the focused screenlet applies it to its own position.
     */
    public void move(int offsetx, int offsety) {
        if (editmode && focus >= 0) {
            if (screenlets != null) {
                screenlets.get(focus).setPositionOffset(offsetx, offsety);
            }
        }
    }

    /**
     * Hit-tests from the top layer down and focuses the first hit, skipping any screenlet that is
     * both at least twice the device width and at least the device height wide and tall, such as a
     * full-size background. With no hit, the earlier focus is returned unchanged; outside edit
     * mode the result is -1.
     */
    public int highlight(int x, int y) {
        if (editmode && screenlets != null) {
            for (int i = screenlets.size() - 1; i >= 0; i--) {
                if (screenlets.get(i).getBounds().contains(x, y)
                        && (screenlets.get(i).getWidth() < (OSLW_DEVICE_WIDTH * 2) || screenlets
                                .get(i).getHeight() < OSLW_DEVICE_HEIGHT)) {
                    focus = i;
                    break;
                }
            }

            return focus;
        }

        return -1;

    }

    /**
     * Time of the last shake that started a pass, used for the 3000 ms throttle.
     */
    private long lastShakeTime;
    /**
     * Runs on its own thread and gives every screenlet onShake in list order, with a 5 ms pause
     * after each; the null check is repeated on each step.
     */
    Runnable runShake = new Runnable() {
        public void run() {
            for (int i = 0; screenlets != null && i < screenlets.size(); i++) {
                Screenlet s = screenlets.get(i);
                s.onShake();
                try {
                    Thread.sleep(5);
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Shakes closer than 3000 ms to the last accepted one are ignored; an accepted shake starts a
     * fresh minimum-priority thread, so handlers do not run on the caller's thread.
     */
    public void onShake() {
        if (System.currentTimeMillis() - lastShakeTime >= 3000) {
            OSLWUtil.logd("OSLWEngine.onShake(): shake detected");
            Thread tt = new Thread(runShake);
            tt.setPriority(Thread.MIN_PRIORITY);
            tt.start();
            lastShakeTime = System.currentTimeMillis();
        }
    }

    /**
     * Offers the tap to screenlets whose bounds contain it, from the top layer down, and stops at
     * the first that reports it handled; false when none does or the list is null.
     */
    public boolean onSingleTapConfirmed(int x, int y) {
        if (screenlets != null) {
            for (int i = screenlets.size() - 1; i >= 0; i--) {
                if (screenlets.get(i).getBounds().contains(x, y)) {
                    if (screenlets.get(i).onSingleTapConfirmed(x, y)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Same top-down dispatch as taps, for an icon dropped at the given point.
     */
    public boolean onIconDropped(int x, int y) {
        if (screenlets != null) {
            for (int i = screenlets.size() - 1; i >= 0; i--) {
                if (screenlets.get(i).getBounds().contains(x, y)) {
                    if (screenlets.get(i).onIconDropped(x, y)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Screenlets are told about the change before the animation thread is started or stopped.
     */
    public void onVisibilityChange(boolean visible) {
        for (int i = 0; screenlets != null && i < screenlets.size(); i++) {
            screenlets.get(i).onVisibilityChange(visible);
        }
        if (visible) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }

    /**
     * Returns -1 when the focused item sticks out past the left edge by more than half its own
     * width, 1 past the right edge, else 0. For example, on a 480-wide device, bounds 500..900
     * give w = 200 and 900 > 680, so the result is 1.
     */
    public int focusedAtEdge() {
        int ret = 0;
        if (editmode && focus >= 0) {
            if (screenlets != null) {
                Rect r = screenlets.get(focus).getBounds();
                int w = (r.right - r.left) / 2;
                ret = (r.left < -w) ? -1 : ((r.right > OSLW_DEVICE_WIDTH + w) ? 1 : 0);
            }
        }
        return ret;
    }

    /**
     * Pinning also zeroes both speeds, and while pinned the setSpeedH and setSpeedV methods below
     * leave speed untouched.
     */
    public void pin(boolean f) {
        if (editmode && focus >= 0) {
            if (screenlets != null) {
                if (f) {
                    screenlets.get(focus).setPin();
                    screenlets.get(focus).setSpeedH(0);
                    screenlets.get(focus).setSpeedV(0);
                } else {
                    screenlets.get(focus).unsetPin();
                }
            }
        }
    }

    public void setSpeedH(int v) {
        if (editmode && focus >= 0) {
            if (!isPin() && screenlets != null) {
                screenlets.get(focus).setSpeedH(v);
            }
        }
    }

    public void setSpeedV(int v) {
        if (editmode && focus >= 0) {
            if (!isPin() && screenlets != null) {
                screenlets.get(focus).setSpeedV(v);
            }
        }
    }

    /**
     * Each focused getter returns a neutral default when there is no editable focus: scale 1,
     * alpha 255, angle 0, alpha change 255, speeds 0, and false for the flags.
     */
    public float getScale() {
        return (editmode && focus >= 0 && screenlets != null) ? screenlets.get(focus).getScale()
                : 1;
    }

    public int getAlpha() {
        return (editmode && focus >= 0 && screenlets != null) ? screenlets.get(focus).getAlpha()
                : 255;
    }

    public int getAngle() {
        return (editmode && focus >= 0 && screenlets != null) ? screenlets.get(focus).getAngle()
                : 0;
    }

    public void setAngle(int r) {
        if (editmode && focus >= 0 && screenlets != null) {
            screenlets.get(focus).setAngle(r);
        }
    }

    public int getAlphaChange() {
        return (editmode && focus >= 0 && screenlets != null) ? screenlets.get(focus)
                .getAlphaChange() : 255;
    }

    public void setAlphaChange(int a) {
        if (editmode && focus >= 0 && screenlets != null) {
            screenlets.get(focus).setAlphaChange(a);
        }
    }

    public void setDelete(boolean d) {
        if (editmode && focus >= 0 && screenlets != null) {
            screenlets.get(focus).setDelete(d);
        }
    }

    public boolean isInteractive() {
        return interactive;
    }

    public boolean isDeleted() {
        return (editmode && focus >= 0 && screenlets != null) ? screenlets.get(focus).isDeleted()
                : false;
    }

    public boolean isPin() {
        return (editmode && focus >= 0 && screenlets != null) ? screenlets.get(focus).isPined()
                : false;
    }

    public int getSpeedH() {
        return (editmode && focus >= 0 && screenlets != null) ? screenlets.get(focus).getSpeed().x
                : 0;
    }

    public int getSpeedV() {
        return (editmode && focus >= 0 && screenlets != null) ? screenlets.get(focus).getSpeed().y
                : 0;
    }

    public boolean getSpeedWrap() {
        return (editmode && focus >= 0 && screenlets != null) ? screenlets.get(focus)
                .getSpeedWrap() : false;
    }

    public void setRotate(int r) {
        if (editmode && focus >= 0 && screenlets != null) {
            screenlets.get(focus).setRotate(r);
        }
    }

    public int getRotate() {
        return (editmode && focus >= 0 && screenlets != null) ? screenlets.get(focus).getRotate()
                : 0;
    }

    /**
     * Renders the wallpaper-type layers into a new ARGB_8888 bitmap twice the display width and
     * one display high; returns null before a skin has opened.
     */
    public Bitmap getWallpaper() {
        if (!opened) {
            return null;
        }

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        Bitmap wp = Bitmap.createBitmap(display.getWidth() * 2, display.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(wp);
        drawLWP(canvas, true);
        return wp;
    }

    /**
     * Writes each screenlet's edit state to a properties file named after the open skin in the mod
     * directory, with keys of the form sl.<index>.<field>. Returns false outside edit mode or when
     * writing fails, and the partly written file is then deleted.
     */
    public boolean saveMod() {
        if (editmode) {
            String pfile = OSLW_PATH_MOD + "/" + openedLWP;
            Properties p = new Properties();

            // Keys use list indices, so saved values are tied to the order in which the XML
            // produced screenlets.
            for (int i = 0; screenlets != null && i < screenlets.size(); i++) {
                Screenlet s = screenlets.get(i);
                int alpha = s.getAlpha();
                int alphaChange = s.getAlphaChange();
                float scale = s.getScale();
                Rect rect = s.getAbsoluteBounds();
                Point pin = s.getPin();
                Point speed = s.getSpeed();
                int angle = s.getAngle();
                int rotate = s.getRotate();
                // Stored as "1" or "0"; loadMod treats only the exact string "1" as deleted.
                String isDeleted = s.isDeleted() ? "1" : "0";

                p.setProperty("sl." + i + ".alpha", String.valueOf(alpha));
                p.setProperty("sl." + i + ".scale", String.valueOf(scale));
                // Position is taken from the absolute bounds, which loadMod later passes to
                // setPosition.
                p.setProperty("sl." + i + ".x", String.valueOf(rect.left));
                p.setProperty("sl." + i + ".y", String.valueOf(rect.top));
                p.setProperty("sl." + i + ".px", String.valueOf(pin.x));
                p.setProperty("sl." + i + ".py", String.valueOf(pin.y));
                p.setProperty("sl." + i + ".sx", String.valueOf(speed.x));
                p.setProperty("sl." + i + ".sy", String.valueOf(speed.y));
                p.setProperty("sl." + i + ".a", String.valueOf(angle));
                p.setProperty("sl." + i + ".r", String.valueOf(rotate));
                p.setProperty("sl." + i + ".alphad", String.valueOf(alphaChange));
                p.setProperty("sl." + i + ".d", isDeleted);
            }

            FileOutputStream fos = null;
            try {
                try {
                    // If the stream cannot be created, any file left at that path is removed and
                    // the call reports failure.
                    fos = new FileOutputStream(pfile);
                } catch (Exception e) {
                    new File(pfile).delete();
                    return false;
                }
                p.store(fos, "");
                fos.close();
            } catch (Exception e) {
                new File(pfile).delete();
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Applies saved values by index to each screenlet. Each field has its own try, so a missing
     * key or bad number leaves only that field as the XML set it; Integer.parseInt(null) and
     * Float.parseFloat(null) throw and are ignored. Nothing happens when no mod file exists for
     * the open skin.
     */
    public void loadMod() {
        String pfile = OSLW_PATH_MOD + "/" + openedLWP;
        if (OSLWUtil.checkExists(pfile, false)) {
            try {
                Properties p = OSLWUtil.getProperty(pfile);

                // An index beyond the saved range simply finds no keys, so a screenlet added later
                // keeps its XML values.
                for (int i = 0; screenlets != null && i < screenlets.size(); i++) {
                    Screenlet s = screenlets.get(i);
                    try {
                        s.setAlpha(Integer.parseInt(p.getProperty("sl." + i + ".alpha")));
                    } catch (Exception e) {
                    }
                    try {
                        s.setAlphaChange(Integer.parseInt(p.getProperty("sl." + i + ".alphad")));
                    } catch (Exception e) {
                    }
                    try {
                        s.resize(Float.parseFloat(p.getProperty("sl." + i + ".scale")));
                    } catch (Exception e) {
                    }
                    try {
                        s.setPosition(Integer.parseInt(p.getProperty("sl." + i + ".x")),
                                Integer.parseInt(p.getProperty("sl." + i + ".y")));
                    } catch (Exception e) {
                    }
                    try {
                        s.setPin(Integer.parseInt(p.getProperty("sl." + i + ".px")),
                                Integer.parseInt(p.getProperty("sl." + i + ".py")));
                    } catch (Exception e) {
                    }
                    try {
                        s.setSpeedH(Integer.parseInt(p.getProperty("sl." + i + ".sx")));
                    } catch (Exception e) {
                    }
                    try {
                        s.setSpeedV(Integer.parseInt(p.getProperty("sl." + i + ".sy")));
                    } catch (Exception e) {
                    }
                    try {
                        s.setRotate(Integer.parseInt(p.getProperty("sl." + i + ".r")));
                    } catch (Exception e) {
                    }
                    try {
                        s.setAngle(Integer.parseInt(p.getProperty("sl." + i + ".a")));
                    } catch (Exception e) {
                    }
                    try {
                        s.setDelete(p.getProperty("sl." + i + ".d").equals("1"));
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Looks up localised text for an error code; codes without a case of their own, such as font,
     * sound or opening, get the generic message.
     */
    public String getErrorMessage(int err) {
        String errText = null;

        switch (err) {
            case OSLW_ERR_NONE:
                errText = context.getString(R.string.errnone);
                break;
            case OSLW_ERR_IO:
                errText = context.getString(R.string.errio);
                break;
            case OSLW_ERR_NO_DEFAULT:
                errText = context.getString(R.string.errnodefault);
                break;
            case OSLW_ERR_LWP_FILE:
                errText = context.getString(R.string.errlwpfile);
                break;
            case OSLW_ERR_BITMAP:
                errText = context.getString(R.string.errbmp);
                break;
            case OSLW_ERR_LWP_XML:
                errText = context.getString(R.string.errlwpxml);
                break;
            default:
                errText = context.getString(R.string.errgeneric);
                break;
        }

        return errText;
    }

    /**
     * Unpacks the skin if needed, rebuilds the stores, parses oslw.xml into a new screenlet list,
     * then loads bitmaps, applies saved edits, computes offsets, pins the base layer and starts
     * animation. Returns OSLW_ERR_NONE, the unpack error, or OSLW_ERR_LWP_XML when parsing fails.
     */
    private int loadLWP(String lwpFile) {
        String tmpWorkPath = null;
        String lwpPath = null;
        FileReader fxml = null;
        XmlPullParserFactory factory;
        XmlPullParser xpp;
        int error = 0;

        OSLW_LOAD_PERCENT = 0;
        OSLWUtil.logd("OSLWEngine.loadLWP(): start loading lwp");

        if (!OSLW_STATIC_ONLY) {
            OSLWPubStore ps = OSLWPubStore.getInstance();
            if (ps != null) {
                ps.freeBmps(true);
            }
        }
        OSLW_LOAD_PERCENT = 30;

        tmpWorkPath = OSLW_PATH_TMP;
        lwpPath = OSLW_PATH_LWP + "/" + lwpFile;

        // In standalone mode one shared tmp directory holds the unpacked skin, and a version file
        // there decides whether to unpack again.
        if (OSLW_STANDALONE) {
            String vfile = tmpWorkPath + "/version";
            String ver = OSLWUtil.readLineFromFile(vfile);

            OSLWUtil.logd("OSLWEngine.loadLWP(): installed ver: " + ver + ", apk ver: " + OSLW_VERSION);

            // A missing version file reads as null, which never equals the version, so the first
            // run always clears the directory and unpacks.
            if (!OSLW_VERSION.equals(ver)) {
                OSLWUtil.deleteDir(new File(tmpWorkPath), false);
                error = OSLWUtil.unpackLWP(lwpPath, tmpWorkPath);
                OSLWUtil.logd("OSLWEngine.loadLWP(): unpacking lwp to=" + tmpWorkPath + ", status=" + error);

                // The version is written only after a clean unpack, so a failed unpack is tried
                // again on the next load.
                if (error == 0) {
                    OSLWUtil.writeLineToFile(vfile, OSLW_VERSION);
                }
            }
        } else {
            // Outside standalone mode each skin gets a cache directory named after its file,
            // reused whenever it already holds at least one entry.
            String lwpkey = new File(lwpPath).getName();
            tmpWorkPath = OSLW_PATH_LWP_MEM + "/" + lwpkey;

            File ftmp = new File(tmpWorkPath);
            if (ftmp.exists() && ftmp.list().length > 0) {
                // already unpacked
            } else {
                ftmp.mkdirs();
                error = OSLWUtil.unpackLWP(lwpPath, tmpWorkPath);
                OSLWUtil.logd("OSLWEngine.loadLWP(): unpacking lwp to=" + tmpWorkPath + ", status=" + error);
            }
        }

        OSLW_LOAD_PERCENT = 50;

        // Any unpack error removes the work directory and returns the code before stores are
        // created, so the stores of the previous skin stay as they were.
        if (error != 0) {
            OSLWUtil.deleteDir(new File(tmpWorkPath), !OSLW_STANDALONE);
            return error;
        }

        // All four stores are replaced here; the bitmap, sound and font stores read from the work
        // directory just unpacked.
        bmpstore = new ScreenletBitmapStore(context, tmpWorkPath);
        soundstore = new ScreenletSoundStore(context, tmpWorkPath);
        fontstore = new ScreenletFontStore(tmpWorkPath);
        photostore = new ScreenletPhotoStore(context);
        OSLW_LOAD_PERCENT = 60;

        // Sounds and fonts are requested once by name so load failures can be logged now; image
        // files are left for loadAllBitmaps after parsing.
        File[] files = new File(tmpWorkPath).listFiles();
        for (int i = 0; i < files.length; i++) {
            String file = files[i].getAbsolutePath().toLowerCase();
            if (file.endsWith(".gif") || file.endsWith(".png") || file.endsWith(".jpg")) {
                // bitmaps are loaded later by the bitmap store
            } else if (file.endsWith(".mp3") || file.endsWith(".wav") || file.endsWith(".ogg")
                    || file.endsWith(".mid")) {
                Integer sndId = soundstore.getSoundId(files[i].getName());
                if (sndId == null) {
                    OSLWUtil.logd("OSLWEngine.loadLWP(): unable to load sound: " + file);
                }
            } else if (file.endsWith(".ttf")) {
                if (fontstore.getFont(files[i].getName()) == null) {
                    OSLWUtil.logd("OSLWEngine.loadLWP(): unable to load font: " + file);
                }
            }
        }
        OSLW_LOAD_PERCENT = 70;
        interactive = false;

        // Any exception in parsing, including a missing file, a missing w or h attribute, or a
        // screenlet tag that comes before the screen tag while the list is null, removes the work
        // directory and returns OSLW_ERR_LWP_XML.
        try {
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            xpp = factory.newPullParser();
            fxml = new FileReader(tmpWorkPath + "/" + OSLW_FILE_LWP_XML);
            xpp.setInput(fxml);
            while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (xpp.getEventType() == XmlPullParser.START_TAG) {
                    String tag = xpp.getName();

                    // The screen tag creates a fresh screenlet list, so it has to precede the
                    // screenlet tags; a second screen tag would discard the ones already parsed.
                    if (OSLW_XML_SCREEN.equalsIgnoreCase(tag)) {
                        float scalex, scaley;

                        screenlets = new Vector<Screenlet>();

                        // Init parameters
                        OSLW_WIDTH = Integer.parseInt(xpp.getAttributeValue(null, "w"));
                        OSLW_HEIGHT = Integer.parseInt(xpp.getAttributeValue(null, "h"));

                        // In portrait the target width is twice the device width, to cover two
                        // pages. For example, a 480x800 device and a 320x400 screen give scalex
                        // 960/320 = 3.0 and scaley 800/400 = 2.0.
                        if (OSLW_DEVICE_WIDTH < OSLW_DEVICE_HEIGHT) {
                            scalex = ((float) (OSLW_DEVICE_WIDTH * 2)) / OSLW_WIDTH;
                            scaley = ((float) OSLW_DEVICE_HEIGHT) / OSLW_HEIGHT;
                        } else {
                            scalex = ((float) OSLW_DEVICE_WIDTH) / OSLW_WIDTH;
                            scaley = ((float) OSLW_DEVICE_HEIGHT) / OSLW_HEIGHT;
                        }

                        // The larger factor is kept, so the layout covers the target on both axes;
                        // with 3.0 the layout becomes 960x1200.
                        OSLW_SCALE = scalex > scaley ? scalex : scaley;
                        // Compound assignment of a float into an int truncates toward zero.
                        OSLW_WIDTH *= OSLW_SCALE;
                        OSLW_HEIGHT *= OSLW_SCALE;
                    } else if (OSLW_XML_BACKGROUND.equalsIgnoreCase(tag)) {
                        SLBackground sl = new SLBackground(tag);
                        if (sl.init(this, xpp))
                            screenlets.add(sl);
                    } else if (OSLW_XML_WALLPAPER.equalsIgnoreCase(tag)) {
                        SLWallpaper sl = new SLWallpaper(tag);
                        if (sl.init(this, xpp))
                            screenlets.add(sl);
                    } else if (OSLW_XML_ANIMATOR.equalsIgnoreCase(tag)) {
                        SLWallpaper sl = new SLWallpaper(tag);
                        if (sl.init(this, xpp))
                            screenlets.add(sl);
                    } else if (OSLW_XML_ANALOGUE_CLOCK.equalsIgnoreCase(tag)) {
                        SLAClock sl = new SLAClock(tag);
                        if (sl.init(this, xpp))
                            screenlets.add(sl);
                    } else if (OSLW_XML_DIGITAL_CLOCK.equalsIgnoreCase(tag)) {
                        SLDClock sl = new SLDClock(tag);
                        if (sl.init(this, xpp))
                            screenlets.add(sl);
                    } else if (OSLW_XML_HOUR_CLOCK.equalsIgnoreCase(tag)) {
                        SLHClock sl = new SLHClock(tag);
                        if (sl.init(this, xpp))
                            screenlets.add(sl);
                    } else if (OSLW_XML_CALENDAR.equalsIgnoreCase(tag)) {
                        SLCalendar sl = new SLCalendar(tag);
                        if (sl.init(this, xpp))
                            screenlets.add(sl);
                    } else if (OSLW_XML_BATTERY_LEVEL.equalsIgnoreCase(tag)) {
                        SLBatteryLevel sl = new SLBatteryLevel(tag);
                        if (sl.init(this, xpp))
                            screenlets.add(sl);
                    } else if (OSLW_XML_BATTERY.equalsIgnoreCase(tag)) {
                        SLBatteryLevel sl = new SLBatteryLevel(tag);
                        if (sl.init(this, xpp))
                            screenlets.add(sl);
                    } else if (OSLW_XML_COMPASS.equalsIgnoreCase(tag)) {
                        SLCompass sl = new SLCompass(tag);
                        if (sl.init(this, xpp))
                            screenlets.add(sl);
                    } else if (OSLW_XML_SMSBOX.equalsIgnoreCase(tag)) {
                        SLSMSBox sl = new SLSMSBox(tag);
                        if (sl.init(this, xpp))
                            screenlets.add(sl);
                    } else if (OSLW_XML_ACTOR.equalsIgnoreCase(tag)) {
                        SLActor sl = new SLActor(tag);
                        if (sl.init(this, xpp)) {
                            screenlets.add(sl);
                            // Only successful actors count, and the last one parsed overwrites any
                            // earlier value.
                            interactive = sl.hasSingleTapEvent();
                        }
                    } else if (OSLW_XML_PHOTO.equalsIgnoreCase(tag)) {
                        SLPhoto sl = new SLPhoto(tag);
                        if (sl.init(this, xpp))
                            screenlets.add(sl);
                    }

                }
                // Advances one event per pass whether or not a start tag was handled.
                xpp.next();
            }
        } catch (Exception e) {
            OSLWUtil.logd("OSLWEngine.loadLWP() <" + lwpPath
                    + "> exception: " + e.toString());
            OSLWUtil.deleteDir(new File(tmpWorkPath), !OSLW_STANDALONE);
            return OSLW_ERR_LWP_XML;
        } finally {
            // fxml is still null if the FileReader could not be created; that close then throws
            // and is ignored.
            try {
                fxml.close();
            } catch (Exception e) {
            }
        }

        // Bitmaps are loaded only after every screenlet has been parsed.
        bmpstore.loadAllBitmaps();
        OSLW_LOAD_PERCENT = 90;
        // opened is set before loadMod and before the base-layer pin, so those edits act on a
        // loaded engine.
        opened = true;
        String lwpnow = new File(lwpPath).getName();
        // Reopening the same skin file keeps its uptime; only a different file name restarts the
        // clock.
        if (!lwpnow.equals(openedLWP)) {
            openedTime = SystemClock.elapsedRealtime();
            OSLWUtil.logd("OSLWEngine.loadLWP(): update usage");
        }
        openedLWP = lwpnow;
        OSLW_LOAD_PERCENT = 99;
        // The base-layer pin set below runs after this, so the lock-background setting always
        // overrides the saved pin of index 0.
        loadMod();

        // When the device is wider, the layout is centred, for example (800 - 600) / 2 = 100; when
        // narrower, the offset is negative and scaled by the user offset, for example (960 - 480)
        // * 0.5 * -1 = -240.
        if (OSLW_DEVICE_WIDTH >= OSLW_WIDTH) {
            OSLW_XOFFSET = (OSLW_DEVICE_WIDTH - OSLW_WIDTH) / 2;
        } else {
            OSLW_XOFFSET = (int) ((OSLW_WIDTH - OSLW_DEVICE_WIDTH) * OSLW_USER_XOFFSET * -1);
        }
        if (OSLW_DEVICE_HEIGHT >= OSLW_HEIGHT) {
            OSLW_YOFFSET = (OSLW_DEVICE_HEIGHT - OSLW_HEIGHT) / 2;
        } else {
            OSLW_YOFFSET = (int) ((OSLW_HEIGHT - OSLW_DEVICE_HEIGHT) * OSLW_USER_YOFFSET * -1);
        }

        // Only index 0, the bottom layer, is pinned or unpinned here.
        if (screenlets != null && screenlets.size() > 0) {
            if (OSLW_LOCK_BACKGROUND == 1) {
                screenlets.get(0).setPin(0, 0);
            } else {
                screenlets.get(0).setPin(-1, -1);
            }

            // The custom image replaces the background only when the bottom layer is a wallpaper
            // type; failures, out-of-memory included, are ignored and leave the skin's own bitmap
            // in place.
            if (OSLW_OWN_BACKGROUND == 1
                    && !"".equals(OSLW_OWN_BACKGROUND_IMG)
                    && OSLW_XML_WALLPAPER.equalsIgnoreCase(screenlets.get(0).getType())) {
                try {
                    ScreenletComponent wp = screenlets.get(0).getComponent(0);
                    Bitmap wpbmp = ((BitmapDrawable) wp.getBitmap()).getBitmap();
                    int neww, newh;
                    // The new bitmap is double the device width in portrait and one device width
                    // in landscape, always one device high.
                    if (OSLW_DEVICE_WIDTH < OSLW_DEVICE_HEIGHT) {
                        neww = OSLW_DEVICE_WIDTH * 2;
                    } else {
                        neww = OSLW_DEVICE_WIDTH;
                    }
                    newh = OSLW_DEVICE_HEIGHT;
                    Bitmap userwp = OSLWUtil.getSampledBitmap(OSLW_OWN_BACKGROUND_IMG, neww, newh);
                    Bitmap newwpbmp = Bitmap.createBitmap(neww, newh, wpbmp.getConfig());
                    Canvas canvas = new Canvas(newwpbmp);
                    int sl, st, sr, sb;
                    int dl, dt, dr, db;

                    sl = 0;
                    st = 0;
                    sr = userwp.getWidth();
                    sb = userwp.getHeight();

                    dl = 0;
                    dt = 0;
                    dr = userwp.getWidth();
                    db = userwp.getHeight();

                    OSLWUtil.logd("user wp: " + userwp.getWidth() + "x" + userwp.getHeight());

                    OSLWUtil.logd("original wp: " + neww + "x" + newh);

                    // Each axis is handled on its own: a smaller image is centred, a larger one is
                    // cropped around its middle. For example, a 1200x700 image on a 960x800 target
                    // gives src 120,0,1080,700 and dst 0,50,960,750.
                    if (userwp.getWidth() <= neww) {
                        dl = (neww - userwp.getWidth()) / 2;
                        dr = dl + userwp.getWidth();
                    } else {
                        sl = (userwp.getWidth() - neww) / 2;
                        sr = sl + neww;
                        dl = 0;
                        dr = neww;
                    }

                    if (userwp.getHeight() <= newh) {
                        dt = (newh - userwp.getHeight()) / 2;
                        db = dt + userwp.getHeight();
                    } else {
                        st = (userwp.getHeight() - newh) / 2;
                        sb = st + newh;
                        dt = 0;
                        db = newh;
                    }

                    OSLWUtil.logd("src=" + sl + "," + st + "," + sr + "," + sb);
                    OSLWUtil.logd("dst=" + dl + "," + dt + "," + dr + "," + db);

                    // Drawing into a fresh bitmap leaves the uncovered bands transparent when the
                    // image is smaller than the target.
                    canvas.drawBitmap(userwp, new Rect(sl, st, sr, sb), new Rect(dl, dt, dr, db),
                            null);
                    BitmapDrawable bd = new BitmapDrawable(context.getResources(), newwpbmp);
                    wp.setBitmap(bd);
                    // Registers the new drawable with the bitmap store under a fixed key.
                    bmpstore.addExternalBitmap("ext.own_background_img", bd);
                    // Both the sampled source and the skin's original bitmap are recycled once the
                    // new drawable holds the composite.
                    userwp.recycle();
                    wpbmp.recycle();
                } catch (OutOfMemoryError e) {
                } catch (Exception e) {
                }
            }
        }
        // Starts animation for the new skin; a thread that is already running is kept, as
        // startAnimation only starts one while the flag is clear.
        startAnimation();
        OSLWUtil.logd("OSLWEngine.loadLWP(): load done");
        return OSLW_ERR_NONE;
    }

    public String getCurrentLWP() {
        return openedLWP;
    }

    /**
     * Whole seconds since the skin was first opened or since the last reset.
     */
    public long getCurrentLWPUptime() {
        return (SystemClock.elapsedRealtime() - openedTime) / 1000;
    }

    public void resetCurrentLWPUptime() {
        openedTime = SystemClock.elapsedRealtime();
    }

    /**
     * At most one animation thread is started while the flag stays set; an older one still in its
     * sleep ends at its next check, as it is no longer the animator.
     */
    public void startAnimation() {
        if (!animating) {
            animating = true;
            Thread t = new Thread(this);
            animator = t;
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }
    }

    public void stopAnimation() {
        animating = false;
    }

    /**
     * Animation loop: steps every screenlet, plus fly in fly mode, then sleeps the rest of the
     * frame budget. It ends when stopAnimation clears the flag or a newer thread becomes the
     * animator.
     */
    public void run() {
        while (animating && animator == Thread.currentThread()) {
            long tstart = System.currentTimeMillis();
            // Exceptions from a screenlet end only the current frame, so a failing screenlet does
            // not stop the thread.
            try {
                for (int i = 0; screenlets != null && i < screenlets.size(); i++) {
                    screenlets.get(i).stepAnimation();
                    if (flymode) {
                        screenlets.get(i).fly();
                    }
                }
            } catch (Exception e) {
            }
            long elapse = System.currentTimeMillis() - tstart;
            // With a step of 10 the budget is 100 ms: a frame taking 30 ms sleeps 70, and one
            // taking 130 ms sleeps 0.
            long delay = 1000 / OSLW_ANIMATION_STEP - elapse;
            if (delay < 0)
                delay = 0;
            try {
                Thread.sleep(delay);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Counts report 0 when the store is null, as before the first load or after close.
     */
    public int getBmpCount() {
        return bmpstore == null ? 0 : bmpstore.size();
    }

    public int getSoundCount() {
        return soundstore == null ? 0 : soundstore.size();
    }

    public int getFontCount() {
        return fontstore == null ? 0 : fontstore.size();
    }
}
