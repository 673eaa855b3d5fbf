/*
 * Robolectric tests for Branding's page headings, photo backdrop and launch splash. Each test runs
 * in a freshly set-up plain Activity, and the `@Before` step clears Branding's static "shown" flag
 * so one test's splash can't leak into the next. The launch tests drive time with the main
 * looper's idle clock to check when the ready callback fires. They also check that a second launch
 * neither re-shows the splash nor replaces the content view.
 */
package fi.zensavio.metsastaja.brand

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BrandingTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Each test starts as a new process would: the splash not yet shown. */
    @Before
    fun newProcess() = Branding::class.java.getDeclaredField("shown").run { isAccessible = true; setBoolean(null, false) }

    /**
     * Text sizes are stored in pixels, so expected sp values go through the same display metrics
     * before comparing.
     */
    private fun sp(size: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, activity.resources.displayMetrics)

    private fun content() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

    @Test
    fun headingAddsIconAndTitleRow() {
        val page = LinearLayout(activity)
        Branding.heading(activity, page, "Koirat")
        Branding.heading(activity, page, "Koiran jäljitys")
        val row = page.getChildAt(0) as LinearLayout
        assertEquals(48, (row.getChildAt(0) as ImageView).drawable.intrinsicWidth)
        assertEquals("Koirat", (row.getChildAt(1) as TextView).text)
        // The first heading on a page gets 33 sp and later ones 25 sp, so the order of the two
        // calls matters.
        assertEquals(sp(33f), (row.getChildAt(1) as TextView).textSize)
        assertEquals(sp(25f), ((page.getChildAt(1) as LinearLayout).getChildAt(1) as TextView).textSize)
    }

    @Test
    fun backdropLaysPhotoUnderScrim() {
        val scrim = { dim: Boolean -> Branding.backdrop(activity, dim).also {
            assertEquals(36, (it.getChildAt(0) as ImageView).drawable.intrinsicWidth)
        }.getChildAt(1).background as GradientDrawable }
        // Only the first two gradient stops change with dim; the last stop is identical in both
        // cases.
        assertArrayEquals(intArrayOf(0x44102420, 0x00102420, 0x99102420.toInt()), scrim(false).colors)
        assertArrayEquals(intArrayOf(0x99102420.toInt(), 0x66102420, 0x99102420.toInt()), scrim(true).colors)
    }

    @Test
    fun coldLaunchShowsSplashOnceThenReady() {
        var ready = 0
        Branding.launch(activity, "Metsästäjä", cold = true) { ready++ }
        val splash = content() as FrameLayout
        assertEquals(4, splash.childCount)
        // The splash has four children, and its title row is the third, with the text as that
        // row's second child.
        val title = (splash.getChildAt(2) as LinearLayout).getChildAt(1) as TextView
        assertEquals(sp(46f), title.textSize)
        // Ready is posted after exactly 1,100 ms: at 1,099 it has not run, and one more
        // millisecond makes it run.
        ShadowLooper.idleMainLooper(1_099, TimeUnit.MILLISECONDS)
        assertEquals(0, ready)
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
        assertEquals(1, ready)
        // Once shown, a cold launch calls ready at once and leaves the splash as the content view.
        Branding.launch(activity, "Metsästäjä", cold = true) { ready++ }
        assertEquals(2, ready)
        assertSame(splash, content())
    }

    @Test
    fun warmLaunchIsReadyAtOnceWithoutSplash() {
        var ready = 0
        val before = content()
        Branding.launch(activity, "Metsästäjä", cold = false) { ready++ }
        assertEquals(1, ready)
        assertSame(before, content())
        // A warm launch does not set the shown flag, so a later cold launch still waits for the
        // splash.
        Branding.launch(activity, "Metsästäjä", cold = true) { ready++ }
        assertEquals(1, ready)
    }

    @Test
    fun finishingDuringSplashNeverCallsReady() {
        var ready = 0
        Branding.launch(activity, "Metsästäjä", cold = true) { ready++ }
        // Finishing the activity suppresses the callback even after 2,000 ms, well past the 1,100
        // ms delay.
        activity.finish()
        ShadowLooper.idleMainLooper(2_000, TimeUnit.MILLISECONDS)
        assertEquals(0, ready)
    }
}
