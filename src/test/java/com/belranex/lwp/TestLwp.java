package com.belranex.lwp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.belranex.lwp.stub.LwpPacker;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Test helper: installs a sample wallpaper of stubs/wallpapers, packed by LwpPacker, for
 * OSLWEngine on a 480x800 device.
 */
final class TestLwp {
	static final int W = 480, H = 800;

	/**
	 * Resets the engine settings the samples rely on, sets the device size, makes the engine's
	 * folders, and packs stubs/wallpapers/name into OSLW_PATH_LWP/name.lwp as the default
	 * wallpaper, with each edits[i] in its oslw.xml replaced by edits[i + 1]. Returns the file
	 * name to open.
	 */
	static String install(Context ctx, String name, String... edits) throws IOException {
		// These fields are static, so without resetting them here, values set by an earlier test
		// would carry into this one.
		OSLWEngine.OSLW_DEVICE_WIDTH = W;
		OSLWEngine.OSLW_DEVICE_HEIGHT = H;
		OSLWEngine.OSLW_USER_XOFFSET = OSLWEngine.OSLW_USER_YOFFSET = 0;
		OSLWEngine.OSLW_SOUND = 1;
		OSLWEngine.OSLW_LOCK_BACKGROUND = OSLWEngine.OSLW_OWN_BACKGROUND = 0;
		OSLWEngine.OSLW_PHOTO_TRANSITION = OSLWEngine.OSLW_PHOTO_FITMODE = 0;
		OSLWEngine.initOSLW(ctx);
		new File(OSLWEngine.OSLW_PATH_LWP).mkdirs();
		String lwp = name + ".lwp";
		File dir = new File("stubs/wallpapers", name);
		if (edits.length > 0) {
			// The copy folder is kept between calls, so a second install of the same sample
			// overwrites its files in place.
			File copy = new File(ctx.getCacheDir(), name);
			copy.mkdirs();
			// Only top-level files keep their content, because Files.copy gives a subfolder as an
			// empty folder.
			for (File f : dir.listFiles())
				Files.copy(f.toPath(), new File(copy, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			String xml = Files.readString(new File(dir, "oslw.xml").toPath());
			// Edits come in pairs of text to find and its replacement. Each pair replaces every
			// literal match and sees the result of earlier pairs. An odd count throws on the last
			// pair.
			for (int i = 0; i < edits.length; i += 2)
				xml = xml.replace(edits[i], edits[i + 1]);
			Files.writeString(new File(copy, "oslw.xml").toPath(), xml);
			dir = copy;
		}
		LwpPacker.pack(dir, new File(OSLWEngine.OSLW_PATH_LWP, lwp));
		OSLWUtil.writeLineToFile(OSLWEngine.OSLW_FILE_DEFAULT_LWP, lwp);
		return lwp;
	}

	/**
	 * The engine's screen drawn into a new bitmap of the device size.
	 */
	static Bitmap draw(OSLWEngine engine) {
		Bitmap b = Bitmap.createBitmap(OSLWEngine.OSLW_DEVICE_WIDTH,
				OSLWEngine.OSLW_DEVICE_HEIGHT, Bitmap.Config.ARGB_8888);
		engine.drawLWP(new Canvas(b), false);
		return b;
	}
}
