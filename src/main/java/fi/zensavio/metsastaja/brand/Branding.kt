package fi.zensavio.metsastaja.brand

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** Brand screens: cold-launch splash and title headings. The launch splash is shown at most once
 *  per process, and only when the caller reports a cold start. */
object Branding {
    /**
     * Process-wide flag, so an activity recreated in the same process never sees the splash again.
     */
    private var shown = false

    /** Adds a moose icon + title block (used at the top of each page). */
    fun heading(activity: Activity, parent: LinearLayout, title: String) {
        val dp = activity.resources.displayMetrics.density
        // Converts dp to pixels and truncates. At density 2.75, d(49) gives 134 px.
        fun d(v: Int): Int = (v * dp).toInt()
        val row = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, d(6), 0, d(10))
        }
        parent.addView(row)
        row.addView(ImageView(activity).apply {
            setImageResource(R.drawable.ic_moose_brand)
            contentDescription = null
        }, LinearLayout.LayoutParams(d(49), d(49)).apply { marginEnd = d(11) })
        // Zero width with weight 1 gives the title all the row width left after the 49 dp icon and
        // its margin.
        row.addView(TextView(activity).apply {
            text = title
            // Titles longer than 14 characters drop from 33 sp to 25 sp to fit beside the icon.
            textSize = if (title.length > 14) 25f else 33f
            setTextColor(0xfff6f3e6.toInt())
            setTypeface(null, Typeface.BOLD)
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    }

    /** Full-screen winter photo backdrop with a gradient scrim for text legibility. */
    fun backdrop(activity: Activity, dim: Boolean = false): FrameLayout {
        val root = FrameLayout(activity).apply { setBackgroundColor(0xff132726.toInt()) }
        root.addView(
            ImageView(activity).apply {
                setImageResource(R.drawable.winter_entry)
                scaleType = ImageView.ScaleType.CENTER_CROP
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
        )
        // Added after the photo, so the FrameLayout draws the scrim on top of it.
        root.addView(
            View(activity).apply {
                // Alpha 0x99 is 60%, 0x66 is 40% and 0x44 is 27%. Dim keeps the middle at 40%,
                // while the normal scrim is clear in the middle and darkest at the bottom.
                background = GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    if (dim)
                        intArrayOf(0x99102420.toInt(), 0x66102420, 0x99102420.toInt())
                    else
                        intArrayOf(0x44102420, 0x00102420, 0x99102420.toInt()),
                )
            },
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
        )
        return root
    }

    /**
     * Run the brand moment. On the first cold-start call of a process this sets a full-screen
     * splash — moose icon + big title + tagline — as the content view and runs [onReady] after
     * 1.1 s unless the activity is finishing or destroyed. Otherwise it just calls [onReady]
     * immediately.
     */
    fun launch(activity: Activity, title: String, cold: Boolean, onReady: () -> Unit) {
        if (cold && !shown) {
            // Set before anything else, so any later call in this process goes straight to
            // onReady.
            shown = true
            // This replaces the activity's content, so onReady has to install the real content
            // view itself.
            val root = backdrop(activity).also { activity.setContentView(it) }
            val dp = activity.resources.displayMetrics.density
            fun d(v: Int): Int = (v * dp).toInt()
            root.addView(
                LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER
                    setPadding(d(16), d(78), d(16), 0)
                    addView(ImageView(activity).apply {
                        setImageResource(R.drawable.ic_moose_brand)
                        contentDescription = null
                    }, LinearLayout.LayoutParams(d(86), d(86)).apply { bottomMargin = d(18) })
                    addView(TextView(activity).apply {
                        text = title
                        textSize = if (title.length > 14) 38f else 46f
                        setTextColor(0xfff6f3e6.toInt())
                        setTypeface(null, Typeface.BOLD)
                        setShadowLayer(14f, 0f, 3f, 0xaa10241c.toInt())
                        gravity = Gravity.CENTER
                    })
                },
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL),
            )
            root.addView(
                TextView(activity).apply {
                    text = "NORTHWIND STUDIO"
                    textSize = 11f
                    letterSpacing = 0.30f
                    gravity = Gravity.CENTER
                    setTextColor(0xfff6f3e6.toInt())
                    setPadding(0, 0, 0, d(28))
                },
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, d(65), Gravity.BOTTOM),
            )
            // If the activity finishes or is destroyed during the 1.1 s delay, onReady is never
            // called.
            root.postDelayed({
                if (!activity.isFinishing && !activity.isDestroyed) onReady()
            }, 1100)
        } else onReady()
    }
}
