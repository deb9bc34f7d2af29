package ru.torsanex.mobile

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.torsanex.mobile.activity.SplashActivity
import stubs.server.StubServer

/**
 * The README's start command (`mvn test -Dtest=StartApp`): starts the stand-in server, then the app from
 * its launcher activity, prints the screen it lands on and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        println("Stand-in server: " + StubServer.start() + " (enter it in the login screen's custom server field)")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val screen: Activity = Steps.launch<Activity>(shadowOf(splash).nextStartedActivity).get()
        Steps.waitFor { true }
        val root = screen.findViewById<View>(android.R.id.content)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen shown: " + screen.javaClass.simpleName + ", saved as " + file.absolutePath)
    }
}
