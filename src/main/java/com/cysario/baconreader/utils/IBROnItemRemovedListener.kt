/*
 * A callback that is given the adapter position of a removed item.
 */
package com.cysario.baconreader.utils

interface IBROnItemRemovedListener {

	fun onItemRemoved(position: Int)

}
