/*
 * Keeps events in an in-memory LinkedList guarded by the instance lock and writes the list to disk
 * after add, poll and remove. getInstance builds the queue, then reads lines back from the file
 * either on the given handler or inline, and calls the listener when done. Restored events are
 * appended after any events added before the restore ran. When the queue becomes empty on save,
 * the file is deleted.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Handler
import java.io.File
import java.util.LinkedList
import org.json.JSONException
import org.json.JSONObject

/**
 * ファイルに残るイベントのキュー。一行に一件のJSONで保存し、変更の度に書き直す。
 * 作成時に前回のファイルをhandlerのスレッドで読み戻し、終わったらlistenerに知らせる
 */
class GlossomAdsFileBasedQueue private constructor(private val file: File?) : Iterable<JSONObject> {

    interface OnQueueRestoreCompleteListener {
        fun onComplete()
    }

    private val events = LinkedList<JSONObject>()

    val filePath: String
        get() = file?.path ?: ""

    @Synchronized
    fun size(): Int = events.size

    @Synchronized
    fun add(event: JSONObject) {
        events.add(event)
        save()
    }

    @Synchronized
    fun peek(): JSONObject? = events.peek()

    /**
     * Rewrites the file only when an element was taken.
     */
    @Synchronized
    fun poll(): JSONObject? = events.poll()?.also { save() }

    /** 同じ内容の最初の一件を取り除く */
    @Synchronized
    fun remove(event: JSONObject) {
        // Compares the serialised text of each event, so only an event with the same fields in the
        // same order matches.
        val text = event.toString()
        val iterator = events.iterator()
        while (iterator.hasNext()) {
            if (iterator.next().toString() == text) {
                iterator.remove()
                break
            }
        }
        save()
    }

    /** 中身とファイルを消す */
    @Synchronized
    fun clear() {
        events.clear()
        // Deletes the file directly instead of going through save.
        file?.delete()
    }

    @Synchronized
    override fun iterator(): Iterator<JSONObject> = ArrayList(events).iterator()

    @Synchronized
    private fun restore() {
        val f = file ?: return
        try {
            if (!f.exists()) return
            // Blank lines are skipped, and each remaining line is parsed on its own.
            f.readLines().filter { it.isNotBlank() }.forEach { line ->
                try {
                    events.add(JSONObject(line))
                } catch (e: JSONException) {
                    // 壊れた行は捨てる
                }
            }
        } catch (e: Exception) {
            LogUtil.e("adfurikun", e)
        }
    }

    private fun save() {
        val f = file ?: return
        try {
            // An empty queue deletes the file instead of writing an empty one.
            if (events.isEmpty()) {
                f.delete()
            } else {
                f.parentFile?.mkdirs()
                // One event per line, using JSONObject's single-line text form.
                f.writeText(events.joinToString("\n") { it.toString() })
            }
        } catch (e: Exception) {
            LogUtil.e("adfurikun", e)
        }
    }

    companion object {
        const val SUFFIX = ".q"

        /**
         * name.q のキューを作る。contextが無い時はファイルに残らない
         */
        fun getInstance(name: String, context: Context?, handler: Handler?, listener: OnQueueRestoreCompleteListener): GlossomAdsFileBasedQueue {
            // With no context the file is null, and restore and save do nothing.
            val queue = GlossomAdsFileBasedQueue(FileUtil.getEventDir(context)?.let { File(it, name + SUFFIX) })
            val restore = Runnable {
                queue.restore()
                listener.onComplete()
            }
            // Without a handler the restore runs at once, so the listener fires before getInstance
            // returns.
            if (handler != null) handler.post(restore) else restore.run()
            return queue
        }
    }
}
