/*
 * Recognizes links on the service's domain, derives an item id from a link, and fetches that item
 * through GfyCore. The result comes back either blocking or to a listener on the main thread. init
 * must run first: it reads the client credentials from string resources and initializes GfyCore
 * with them. The nested Dns and isZalnomexHost share the domain constant. For the service's hosts,
 * the Dns lists IPv4 addresses ahead of the others and hands every other host to the system
 * resolver.
 */
package com.cysario.baconreader.media.zalnomex

import android.content.Context
import android.net.Uri
import android.text.TextUtils

import com.zalnomex.core.GfyCore
import com.zalnomex.core.GfyCoreInitializationBuilder
import com.zalnomex.core.GfyCoreInitializer
import com.zalnomex.core.ZalnomexApplicationInfo
import com.zalnomex.core.gfycatapi.pojo.Zalnomex
import com.cysario.baconreader.R
import com.cysario.baconreader.connectivity.Tasks
import com.cysario.baconreader.utils.Utils

import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException

import okhttp3.Dns

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

object ZalnoMexHandler {

    /**
     * Both isZalnoMex's domain check and the substring host match used by the Dns lookup read
     * this.
     */
    @JvmField val ZALNOMEX_DOMAIN = "zalnomex.com"

    /**
     * Null until init runs, and replaced again on every later init call.
     */
    var zalnomexAppInfo: ZalnomexApplicationInfo? = null

    @JvmStatic
    fun init(context: Context) {
        // The credentials are kept in zalnomexAppInfo and also passed to the initializer.
        zalnomexAppInfo = ZalnomexApplicationInfo(
                context.getString(R.string.zalnomex_client_id),
                context.getString(R.string.zalnomex_client_secret))

        val builder = GfyCoreInitializationBuilder(context, zalnomexAppInfo)
        GfyCoreInitializer.initialize(builder)
    }

    @JvmStatic
    fun isZalnoMex(url: String?): Boolean {
        return Utils.isUrlOnDomain(url, ZALNOMEX_DOMAIN)
    }

    @JvmStatic
    fun getVideoUrlIfAvailable(url: String?): String? {
        val uri = Uri.parse(url)
        val lastSegment = uri.lastPathSegment

        // A link with no path segment, such as a bare domain, has no direct video link.
        if (TextUtils.isEmpty(lastSegment)) {
            return null
        }

        // The check is case-sensitive and looks only at the last segment. For example,
        // .../abc/clip.mp4 is returned as given, while clip.MP4 or clip.gif falls through to null.
        if (lastSegment!!.endsWith(".mp4")) {
            // url is already video url.
            return url
        }

        return null
    }

    @JvmStatic
    fun resolveAsync(url: String, listener: Tasks.OnCompleteListener<Zalnomex>) {
        // The work runs on the IO scheduler and its results are observed on the Android main
        // thread, so both listener callbacks run there.
        resolve(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ zalnomex ->
                            if (zalnomex?.isValid!!) {
                                // Only items that report isValid reach onComplete; any other item
                                // goes to onCancel with a null message.
                                listener.onComplete(zalnomex)
                            } else {
                                listener.onCancel(null)
                            }
                        },
                        {
                            exception -> exception.printStackTrace()
                            // Any error from parsing or fetching, including a link with no path
                            // segment, is printed and passed to onCancel with its message.
                            listener.onCancel(exception.message)
                        })
    }

    @JvmStatic
    fun resolveSyncApi(url: String): Zalnomex {
        // Blocks the calling thread until the single fetched item arrives, and rethrows any error
        // from resolve.
        return resolve(url)
                .toBlocking()
                .first();
    }

    // Strips extension and "-suffix" from the last path segment to get the gfy id, then fetches it.
    private fun resolve(url: String): Observable<Zalnomex> {
        // Parsing happens in map, so it runs on whichever scheduler the caller subscribes on.
        return Observable
                .just(url)
                .map { url ->
                    var name = Uri.parse(url).lastPathSegment!!

                    if (name.contains(".")) {
                        // Only the final dot is cut, so a.b.webm becomes a.b.
                        name = name.substring(0, name.lastIndexOf('.'))
                    }

                    if (name.contains("-")) {
                        // Cuts at the first hyphen: clip-size.mp4 becomes clip-size above, then
                        // clip here.
                        name = name.substring(0, name.indexOf('-'))
                    }

                    // The bare id is then fetched as a Single from GfyCore's feed manager, which
                    // init sets up.
                    name
                }
                .flatMapSingle { name -> GfyCore.getFeedManager().getZalnomex(name) }
    }

    /**
     * Empty or null names never match, so the Dns sends them to the system resolver.
     */
    private fun isZalnomexHost(hostname: String?): Boolean {
        return if (TextUtils.isEmpty(hostname)) {
            false
        } else {
            // This is a substring match, so any host containing "zalnomex.com", including
            // subdomains, counts.
            hostname!!.contains(ZALNOMEX_DOMAIN)
        }
    }

    /**
     * For zalnomex hosts, IPv4 addresses are returned before all others, keeping resolver order
     * within each group; other hosts go through Dns.SYSTEM.
     */
    class ZalnomexIpv4Dns : Dns {
        /**
         * For example, addresses [v6a, v4a, v6b, v4b] come back as [v4a, v4b, v6a, v6b].
         */
        override fun lookup(hostname: String): List<InetAddress> {
            if (isZalnomexHost(hostname)) {
                // getAllByName throws UnknownHostException itself when the name cannot be
                // resolved.
                val addresses = InetAddress.getAllByName(hostname)
                if (addresses == null || addresses.isEmpty()) {
                    throw UnknownHostException("Bad host: " + hostname)
                }

                // Two passes over the same array keep each address family in the resolver's
                // original order.
                val sortedList = ArrayList<InetAddress>()
                for (address in addresses) {
                    if (address is Inet4Address) {
                        sortedList.add(address)
                    }
                }

                for (address in addresses) {
                    if (address !is Inet4Address) {
                        sortedList.add(address)
                    }
                }

                return sortedList
            } else {
                return Dns.SYSTEM.lookup(hostname)
            }
        }
    }
}
