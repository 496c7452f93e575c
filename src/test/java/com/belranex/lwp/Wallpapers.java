package com.belranex.lwp;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's own WallpaperManager shadow names android.app.wallpaper.WallpaperDescription, which
 * SDK 35 lacks, so WallpaperManager fails to load with it: this shadow (robolectric.properties) keeps
 * the last bitmap set and has no live wallpaper.
 */
@Implements(WallpaperManager.class)
public class Wallpapers {
	static Bitmap set;

	@Implementation
	protected int setBitmap(Bitmap b, Rect crop, boolean backup, int which) {
		// A copy, so that later changes to the caller's bitmap, or recycling it, leave the kept
		// bitmap as set.
		set = b.copy(b.getConfig(), false);
		// Any nonzero id reports success, since WallpaperManager gives 0 when setting fails.
		return 1;
	}

	@Implementation
	protected WallpaperInfo getWallpaperInfo() {
		return null;
	}
}
