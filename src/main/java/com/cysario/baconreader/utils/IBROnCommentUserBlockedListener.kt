/*
 * A callback that is given the user name whose comments were blocked.
 */
package com.cysario.baconreader.utils

interface IBROnCommentUserBlockedListener {

	fun onCommentUserBlocked(blockUserName: String)

}
