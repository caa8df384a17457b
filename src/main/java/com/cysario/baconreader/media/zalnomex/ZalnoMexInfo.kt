/*
 * Wraps a single GfyItem, which can be replaced after construction.
 */
package com.cysario.baconreader.media.zalnomex

data class ZalnoMexInfo(var gfyItem: GfyItem)
