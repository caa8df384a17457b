/*
 * Declares what a host activity must provide so that pending media saves can be cached under a
 * request code and later removed, each save being a Link paired with a SaveImage.
 */
package com.cysario.baconreader.utils

import android.app.Activity
import androidx.core.util.Pair
import com.cysario.baconreader.imageutils.SaveImage
import com.cysario.baconreader.reddit.Link

interface IBRMediaSaverActivity {

	fun activity(): Activity

	/**
	 * Maps each request code to the link and image awaiting a save.
	 */
	fun getCachedPendingSaveMediaMap(): HashMap<Int, Pair<Link, SaveImage>>

	fun cachePendingSaveMedia(requestCode: Int, link: Link, saveImage: SaveImage)

	fun removePendingSaveMedia(requestCode: Int, link: Link, saveImage: SaveImage)

}
