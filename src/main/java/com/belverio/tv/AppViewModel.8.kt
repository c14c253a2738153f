package com.belverio.tv

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.belverio.tv.assets.AssetServerClient
import com.belverio.tv.assets.CatalogEntry
import com.belverio.tv.media.Item
import com.belverio.tv.media.MediaSource
import com.belverio.tv.net.Http
import com.belverio.tv.store.Settings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel(app: Application) : AndroidViewModel(app) {
    private val _menuSource = MutableStateFlow(MenuSource(null, "Looking for a menu server…"))

    private var assets: AssetServerClient? = null
    var returnFocusKey: String? = null
        private set
    /** The connector for the active source. */
    var source: MediaSource? = null
        private set
    val settings = Settings(app)

    /** True if any episode of [item] matches [list]; a failed episode lookup counts as no match. */
    private suspend fun findShowForManifestConfirmed(
        source: MediaSource,
        list: List<String>,
        item: Item,
    ): Boolean {
        val episodes: Result<List<Item>> = try {
            Result.success(source.allEpisodes(item))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        // A failed episode lookup becomes an empty list, so the result is false rather than an
        // error.
        return episodes.getOrDefault(emptyList()).any { episode ->
            findShowForManifestEpisodeMatches(list, episode)
        }
    }

    /**
     * Picks the menu server: the source's own built-in one first, then the saved
     * or a discovered server. If that one fails for any reason other than refusing
     * our credentials, a freshly discovered server is tried once.
     */
    private suspend fun loadMenuServer() {
        val source = this.source ?: return

        fun client(url: String): AssetServerClient =
            AssetServerClient(url, source.assetServerAuth, source.kind, Http.assets(getApplication()))

        // 1) The media source's own menu server, if it has one.
        source.nativeMenuServer()?.let { native ->
            val r: Result<List<CatalogEntry>> = try {
                Result.success(client(native).index().manifests)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            if (r.isSuccess) {
                setCatalog(r.getOrThrow())
                // The native client is kept only after its index loads, and the saved server is
                // left unchanged.
                assets = client(native)
                _menuSource.value = MenuSource(native, "Menus from ${source.name} (built in) · ${catalog.count { it.valid && it.hasMenus }} available")
                return
            }
        }

        // 2) The saved server, else a discovered one. If it refused our credentials,
        //    the server is up but ignoring us — don't look for another.
        var server: String? = settings.assetServer ?: discoverMenuServer()
        if (server == null) {
            _menuSource.value = MenuSource(null, "No menu server found. Titles play without menus.")
            return
        }

        var result: Result<List<CatalogEntry>> = try {
            Result.success(client(server!!).index().manifests)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        // Retry only when the failure isn't a credential refusal; this matches on the error's
        // message text, so rewording that message changes whether a retry happens.
        if (result.isFailure && result.exceptionOrNull()?.message?.contains("didn't accept") != true) {
            val alt = discoverMenuServer()
            // Skip the retry when discovery returns the same server, which would only fail again.
            if (alt != null && alt != server) {
                server = alt
                result = try {
                    Result.success(client(alt).index().manifests)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    Result.failure(e)
                }
            }
        }

        result.fold(
            onSuccess = { setCatalog(it) },
            onFailure = { t ->
                _menuSource.value = MenuSource(server, "Menu server at $server: ${t.message} Titles play without menus.")
                return
            },
        )

        assets = client(server!!)
        // Save the server only after its index has loaded, so the next start tries a known-good
        // server first.
        settings.assetServer = server
        _menuSource.value = MenuSource(server, "Menus from $server · ${catalog.count { it.valid && it.hasMenus }} available")
    }

    /** Looks for menu servers for up to 8 seconds and returns the first one's URL. */
    private suspend fun discoverMenuServer(): String? {
        _menuSource.value = MenuSource(null, "Looking for a menu server…")
        // A timeout yields null, which is reported as no server found.
        return withTimeoutOrNull(8_000) {
            MenuDiscovery.discover(getApplication<Application>(), source)
        }?.first()?.url
    }

    /** Switches to a user-given menu server URL (a bare host gets "http://") and reloads browsing. */
    fun useAssetServer(url: String?) {
        settings.assetServer = url?.trim()?.trimEnd('/')?.let { if (it.startsWith("http")) it else "http://$it" }
        // Force the tile rows to refetch against the new menu index.
        _rows.value = emptyMap()
        _letters.value = emptyMap()
        loadBrowse()
    }

}
