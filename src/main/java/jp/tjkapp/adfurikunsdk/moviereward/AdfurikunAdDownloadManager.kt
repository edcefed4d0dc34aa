/*
 * startDownload is the entry point. A valid stored file is reported at once. Otherwise a new
 * thread fetches the URL into a .tmp file, and the file is renamed to its SHA-256-named target
 * only after the size checks pass. Before each fetch, old files outside prepareAdList are deleted,
 * oldest first, until the free-space floor is met. After each fresh success, the directory is
 * trimmed to maxCacheCount. init must come first: until it runs the directory is null and
 * startDownload stops with "no application context".
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * 自社広告・RTB広告の素材(動画・画像)をダウンロードして保存する。
 * 素材はURLごとに一つのファイルで、最後まで受け取れた時だけ置く。自社の素材(isInHouse)はアプリの
 * ファイル領域に残して次回も使い、それ以外はキャッシュ領域に置く。一回の読み込みで揃えた素材は
 * prepareAdListに入る。結果はメインスレッドでListenerに返す
 *
 * @param dirName 素材を置くディレクトリの名前
 * @param isInHouse 自社の素材か
 */
class AdfurikunAdDownloadManager(private val dirName: String, private val isInHouse: Boolean) {

    interface Listener {
        fun onDownloadFinish(response: Response)
    }

    /**
     * ダウンロードの結果
     *
     * @param contentsUrl 素材のURL
     */
    class Response(val contentsUrl: String) {
        /** 保存済みのファイルを使った */
        var isCached = false
        var isSuccess = false
        var contentFilePath: File? = null
        /** 素材の大きさ(バイト、サーバーが知らせた値。不明は-1) */
        var contentsSize = -1L
        /** 受け取れた大きさ(バイト) */
        var downloadedContentsSize = 0L
        /** かかった時間(ミリ秒) */
        var elapsedTime = 0L
        /** 速さ(バイト/秒) */
        var downloadSpeed = 0L
        var errorMessage = ""
    }

    companion object {
        private const val BASE_DIR = "adfurikun_ad"
        /**
         * Used for both connecting and reading; a connect or read that stalls longer than 15 s
         * ends with an IOException.
         */
        private const val TIMEOUT_MS = 15000

        /**
         * 保存したファイルの情報をイベントの"information"の一件にする。ファイルが無い時はnull
         */
        fun convertContentsCacheFileJsonObject(file: File?): JSONObject? {
            if (file == null || !file.isFile) return null
            val value = JSONObject()
                .put("name", file.name)
                .put("size", file.length())
                .put("last_modified", file.lastModified() / 1000)
            // The file details are nested as a JSON string under "value", not as an object.
            return JSONObject().put("key", "contents_cache_file").put("value", value.toString())
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    private var listener: Listener? = null
    private var directory: File? = null
    /** 保存する時に残しておく空き容量(MB)。0以下は見ない */
    private var enoughFreeSpace = 0
    /** 保存しておくファイルの数。0以下は数えない */
    private var maxCacheCount = 0

    /** この読み込みで揃えた素材 */
    var prepareAdList: ArrayList<File>? = null
        private set

    fun init(listener: Listener?, enoughFreeSpace: Int?, maxCacheCount: Int?) {
        this.listener = listener
        // null becomes 0, which turns off the free-space check or the count limit.
        this.enoughFreeSpace = enoughFreeSpace ?: 0
        this.maxCacheCount = maxCacheCount ?: 0
        val context = AdfurikunSdk.getAppContext()
        // In-house files go under filesDir, which persists; the rest go under cacheDir, which the
        // system may clear.
        directory = context?.let { File(if (isInHouse) it.filesDir else it.cacheDir, "$BASE_DIR/$dirName") }
        // Each init starts an empty list.
        prepareAdList = ArrayList()
    }

    /**
     * The file name is the SHA-256 of the URL, so the same URL always maps to the same file.
     */
    private fun cacheFile(url: String): File? = directory?.let { File(it, GlossomAdsUtils.convertToSHA256(url)) }

    /**
     * URLの素材が保存済みなら、それを揃えた素材に入れて返す。無い時はnull
     */
    fun setupValidAdCacheDownloadedFile(url: String): File? {
        // A zero-length file is treated as missing.
        val file = cacheFile(url)?.takeIf { it.isFile && it.length() > 0 } ?: return null
        // Updating the time marks the file as recently used, so the oldest-first cleanup removes
        // it last.
        file.setLastModified(System.currentTimeMillis())
        // The contains check keeps a file listed once even when its URL is requested again.
        prepareAdList?.let { if (!it.contains(file)) it.add(file) }
        return file
    }

    /**
     * 素材を別スレッドでダウンロードする。保存済みの時はダウンロードせずに知らせる
     */
    fun startDownload(url: String) {
        val response = Response(url)
        setupValidAdCacheDownloadedFile(url)?.let {
            response.isCached = true
            response.isSuccess = true
            response.contentFilePath = it
            finish(response)
            return
        }
        val file = cacheFile(url)
        if (file == null) {
            response.errorMessage = "no application context"
            finish(response)
            return
        }
        // finish follows download on the same background thread and posts the response to the main
        // thread.
        Thread {
            download(url, file, response)
            finish(response)
        }.start()
    }

    private fun download(url: String, file: File, response: Response) {
        val start = System.currentTimeMillis()
        // Data is written to a .tmp sibling first, so a partial download never appears under the
        // real name. The finally block deletes the .tmp whether or not it was renamed.
        val temp = File(file.path + ".tmp")
        var connection: HttpURLConnection? = null
        try {
            file.parentFile?.mkdirs()
            // Space is checked before connecting, so a full disk costs no network traffic.
            if (!hasEnoughFreeSpace(file.parentFile)) {
                response.errorMessage = "not enough free space"
                return
            }
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
            }
            val code = connection.responseCode
            // -1 when the server sends no Content-Length.
            response.contentsSize = connection.contentLengthLong
            if (code != HttpURLConnection.HTTP_OK) {
                response.errorMessage = "HTTP $code"
                return
            }
            connection.inputStream.use { input ->
                temp.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        response.downloadedContentsSize += n
                    }
                }
            }
            // With a known length, any mismatch is a failure; for example, 5000000 expected and
            // 4800000 read. With -1, any amount is accepted.
            if (response.contentsSize >= 0 && response.downloadedContentsSize != response.contentsSize) {
                response.errorMessage = "incomplete download"
                return
            }
            // An empty body fails even with HTTP 200.
            if (response.downloadedContentsSize == 0L || !temp.renameTo(file)) {
                response.errorMessage = "empty or unsaved contents"
                return
            }
            response.isSuccess = true
            response.contentFilePath = file
        } catch (e: IOException) {
            response.errorMessage = e.toString()
        } finally {
            connection?.disconnect()
            temp.delete()
            // downloadSpeed is in bytes per second. For example, 3000000 bytes in 1500 ms gives
            // 2000000. It stays 0 when the elapsed time is 0 ms.
            response.elapsedTime = System.currentTimeMillis() - start
            if (response.elapsedTime > 0) {
                response.downloadSpeed = response.downloadedContentsSize * 1000 / response.elapsedTime
            }
        }
    }

    /** 空き容量が足りない時は、揃えた素材以外の古いファイルから消して空ける */
    private fun hasEnoughFreeSpace(dir: File?): Boolean {
        if (enoughFreeSpace <= 0 || dir == null) return true
        // Converts MB to bytes; for example, 20 gives 20971520.
        val needed = enoughFreeSpace * 1024L * 1024L
        // Free space is checked again before each deletion, so only as many old files are removed
        // as needed. The final check still fails if deleting every removable file was not enough.
        for (old in removableFiles()) {
            if (dir.usableSpace >= needed) break
            old.delete()
        }
        return dir.usableSpace >= needed
    }

    /** 揃えた素材以外のファイル。古い順 */
    private fun removableFiles(): List<File> {
        // A copy of the list is taken so filtering works on a snapshot.
        val prepared = prepareAdList?.toList() ?: emptyList()
        return directory?.listFiles()
            ?.filter { it.isFile && !it.name.endsWith(".tmp") && it !in prepared }
            ?.sortedBy { it.lastModified() }
            ?: emptyList()
    }

    /** 保存しておく数を超えた分を古い順に消す */
    private fun trimCache() {
        if (maxCacheCount <= 0) return
        // The count includes every stored file, but only removable ones are deleted. For example,
        // 13 files with a limit of 10 deletes the three oldest files not in prepareAdList.
        // Prepared files can therefore keep the count above the limit.
        val count = directory?.listFiles()?.count { it.isFile && !it.name.endsWith(".tmp") } ?: return
        removableFiles().take((count - maxCacheCount).coerceAtLeast(0)).forEach { it.delete() }
    }

    private fun finish(response: Response) {
        handler.post {
            // After destroy the listener is null, so the result is dropped with no list update and
            // no trimming.
            val l = listener ?: return@post
            // Cached hits were already listed by setupValidAdCacheDownloadedFile. Only fresh
            // downloads are added here, and they are added before trimming so the new file is not
            // removed.
            if (response.isSuccess && !response.isCached) {
                response.contentFilePath?.let { prepareAdList?.add(it) }
                trimCache()
            }
            l.onDownloadFinish(response)
        }
    }

    /** 揃えた素材のうち、まだファイルがあるもの */
    fun existPrepareAdList(): ArrayList<File>? = prepareAdList?.filterTo(ArrayList()) { it.isFile }

    fun destroy() {
        listener = null
        prepareAdList = null
        // Also removes any posted results not yet delivered.
        handler.removeCallbacksAndMessages(null)
    }
}
