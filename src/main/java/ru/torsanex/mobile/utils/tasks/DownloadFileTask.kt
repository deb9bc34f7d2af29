/*
 * Downloads the URL passed as the first execute argument with an HTTP GET into a fixed-name file
 * in the public Downloads directory, on a background thread. It reports percent progress through
 * onProgress, then calls either onFinish with the file or onError. onPreExecute always reports 0
 * first. Once the task is cancelled, later progress updates and the final callback are dropped.
 */
package ru.torsanex.mobile.utils.tasks

import android.os.AsyncTask
import android.os.Environment
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class DownloadFileTask(val onProgress: (Int) -> Unit, val onFinish: (output: File) -> Unit, val onError: () -> Unit) :
    AsyncTask<String, Int, File>() {

    override fun onPreExecute() {
        super.onPreExecute()
        onProgress(0)
    }

    override fun doInBackground(vararg params: String): File? {
        val input: InputStream
        val output: FileOutputStream
        val fileLength: Int
        val file: File
        try {
            val url = URL(params[0])
            println("Start download: $url")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connect()
            // contentLength is -1 when the server sends no length, and that turns off percent
            // reporting in the copy loop.
            fileLength = connection.contentLength
            file = File(
                Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS
                ),
                "torsaNex.apk"
            )
            file.mkdir()
            // Any earlier file at this path is removed before the output stream is opened on it.
            if (file.exists()) {
                file.delete()
            }
            output = FileOutputStream(file)
            // An error status throws here, so the file just opened is closed before the catch.
            input = try { connection.inputStream } catch (e: IOException) { output.close(); throw e }
        } catch (e: IOException) {
            e.printStackTrace()
            // A null result makes onPostExecute call onError.
            return null
        }

        var total = 0L
        try {
            val data = ByteArray(4096)
            var count: Int
            while (true) {
                count = input.read(data)
                if (count == -1) break
                output.write(data, 0, count)
                total += count
                if (fileLength > 0 && !isCancelled) {
                    // total is a Long, so total * 100 cannot overflow Int on large files; for
                    // example, 2048 of 8192 bytes gives 2048 * 100 / 8192 = 25.
                    publishProgress((total * 100 / fileLength).toInt())
                } // only if total length is known
            }
        } catch (e: Throwable) {
            // A broken download is an error, not a finished file.
            e.printStackTrace()
            return null
        } finally {
            // Both streams are closed after a complete copy and after a failed one.
            output.close()
            input.close()
        }
        return file
    }

    override fun onPostExecute(result: File?) {
        // A cancelled task reports neither finish nor error.
        if(isCancelled) return
        if (result != null) {
            onFinish(result)
        } else {
            onError()
        }
    }

    override fun onProgressUpdate(vararg values: Int?) {
        super.onProgressUpdate(*values)
        if(isCancelled) return
        // Zero values are dropped here, so the only 0 a caller sees comes from onPreExecute.
        if (values.isNotEmpty() && values[0] != 0) {
            values[0]?.let { onProgress(it) }
        }
    }

}
