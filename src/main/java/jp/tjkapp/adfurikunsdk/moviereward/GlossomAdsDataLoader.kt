/*
 * Runs the response-reading step of a Glossom ads HTTP request. The constructors only copy the
 * handler, listener, URL, method, timeouts and body compression into fields inherited from
 * GlossomAdsLoader. The second constructor also stores a raw parameter string and clears mParams
 * and mJsonObject. Both timeouts default to 15000 and body compression defaults to 0. task
 * receives an open connection and fills the given response with the body text and the status code.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Handler
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.util.zip.GZIPInputStream

internal class GlossomAdsDataLoader : GlossomAdsLoader {

    constructor(
        handler: Handler?,
        listener: OnLoaderFinishListener?,
        url: String?,
        method: HttpMethod,
        readTimeout: Int = 15000,
        connectionTimeout: Int = 15000,
        bodyCompression: Int = 0
    ) {
        mHandler = handler
        mListener = listener
        mUrl = url
        mHttpMethod = method
        mReadTimeout = readTimeout
        mConnectionTimeout = connectionTimeout
        mBodyCompression = bodyCompression
    }

    constructor(
        handler: Handler?,
        listener: OnLoaderFinishListener?,
        url: String?,
        method: HttpMethod,
        paramsString: String?,
        readTimeout: Int = 15000,
        connectionTimeout: Int = 15000,
        bodyCompression: Int = 0
    ) {
        mHandler = handler
        mListener = listener
        mUrl = url
        mHttpMethod = method
        mParamsString = paramsString
        mParams = null
        mJsonObject = null
        mReadTimeout = readTimeout
        mConnectionTimeout = connectionTimeout
        mBodyCompression = bodyCompression
    }

    /**
     * If the connection is null, the response is left unchanged. An IOException from reading
     * propagates to the caller, and the finally block still closes the reader.
     */
    @Throws(IOException::class)
    override fun task(
        connection: HttpURLConnection?,
        response: GlossomAdsResponse?,
        paramString: String?
    ) {
        var reader: BufferedReader? = null
        try {
            connection?.let {
                // The stream is buffered in 5120-byte chunks and decoded as UTF-8.
                reader = BufferedReader(
                    InputStreamReader(
                        BufferedInputStream(
                            // gzip-encoded bodies are decompressed while reading
                            if (it.contentType?.contains("gzip") == true) {
                                GZIPInputStream(it.inputStream)
                            } else {
                                it.inputStream
                            },
                            5120
                        ),
                        "UTF-8"
                    )
                )
                val builder = StringBuilder()
                while (true) {
                    // Lines are appended without separators, so the stored body loses its line
                    // breaks; a null from readLine ends the loop.
                    reader?.readLine()?.let { line ->
                        builder.append(line)
                    } ?: break
                }
                response?.data = builder.toString()
                response?.responseCode = it.responseCode
                // isSuccess is set only for status 200; for any other code it keeps whatever value
                // the response already had.
                if (response != null && response.responseCode == HttpURLConnection.HTTP_OK) {
                    response.isSuccess = true
                }
            }
        } finally {
            GlossomAdsUtils.close(reader)
        }
    }

}
