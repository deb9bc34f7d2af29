package ru.torsanex.mobile

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.torsanex.mobile.storage.UserStore
import stubs.server.StubServer

/** Shared steps of the tests: the stand-in server, a saved login, and waiting for async work. */
object Steps {

    /** Runs the main looper until [done] holds; background work (Rx io, downloads) gets real time. */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** Saves the stand-in's account as a signed-in user would have it, and rebuilds the API client. */
    fun signedIn(): String {
        val url = StubServer.start()
        UserStore.getInstance().setServer(url)
        UserStore.getInstance().setLogin("demo")
        UserStore.getInstance().setPassword("demo123")
        AppMain.reInitRetrofit()
        return url
    }

    /** Starts the activity that [intent] names, as the system would. */
    fun <T : Activity> launch(intent: Intent): ActivityController<T> {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(cls, intent).setup()
    }
}
