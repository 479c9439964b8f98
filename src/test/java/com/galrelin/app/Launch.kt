package com.galrelin.app

import android.app.Activity
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Not a test (surefire's default run leaves it out): starts the app here, as the phone would, through
 * the manifest's launcher intent, prints the texts on its screen, agrees to the privacy dialog and
 * prints the home page it loads. Run: mvn -B -q test -Dtest=Launch with the settings of README.md.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, intent).setup().get()
        val screen = activity.window.decorView
        val show = { title: String -> println(title + screen.texts().joinToString("") { "\n  " + it.replace('\n', ' ').take(60) }) }
        show("${launcher.simpleName}:")
        screen.findViewById<View>(R.id.btn_agree)?.performClick()
        waitUntil { screen.findViewById<View>(R.id.container_categories).texts().isNotEmpty() }
        show("after 同意:")
    }
}
