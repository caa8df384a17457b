package ai.bellalin.ads

/**
 * Width and height of a banner slot, in dp.
 */
class AdSize(val width: Int, val height: Int)
