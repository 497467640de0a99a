/*
 * Holds a fixed light palette and factory functions that build styled text views, buttons, icon
 * buttons, card layouts and rounded drawables in code. Every size is given in dp and turned into
 * pixels by the private dp helper, using the screen density. Cards, icon buttons and buttons get
 * their backgrounds from rounded, either directly or through buttonBackground. applyWindow and
 * applySafeArea act on the activity window and on padding around the system bars.
 */
package com.cyrarex.pocketserver.ui

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Shared colours and view builders for the screens, which build their views in code.
 */
object NativeUi {
    /**
     * Background is also the status and navigation bar colour in applyWindow, so the bars blend
     * into screens drawn on it.
     */
    val Background = Color.rgb(246, 248, 252)
    val TextPrimary = Color.rgb(22, 28, 45)
    val TextSecondary = Color.rgb(96, 105, 125)
    val Accent = Color.rgb(36, 71, 198)
    val Border = Color.rgb(225, 230, 239)
    val Success = Color.rgb(22, 140, 90)
    val Warning = Color.rgb(196, 124, 16)
    val Danger = Color.rgb(208, 52, 52)

    /**
     * The light-bar flags ask for dark bar icons, which keeps them readable on the light
     * Background. They go through the deprecated systemUiVisibility, hence the suppression.
     */
    fun applyWindow(activity: Activity) {
        activity.window.statusBarColor = Background
        activity.window.navigationBarColor = Background
        @Suppress("DEPRECATION")
        activity.window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
    }

    // Pads target by the system bar insets plus the given margins, keeping its side padding.
    fun applySafeArea(view: View, target: View, topDp: Int, bottomDp: Int) {
        // The side paddings are read once, before the listener exists, and every later inset pass
        // reapplies these same values.
        val left = target.paddingLeft
        val right = target.paddingRight
        val context = view.context
        // The bare margins are applied at once, so the view is padded even before any insets
        // arrive. For example, topDp 16 at density 2.0 gives 32 px.
        target.setPadding(left, dp(context, topDp), right, dp(context, bottomDp))
        view.setOnApplyWindowInsetsListener { _, insets ->
            @Suppress("DEPRECATION")
            target.setPadding(
                left,
                insets.systemWindowInsetTop + dp(context, topDp),
                right,
                insets.systemWindowInsetBottom + dp(context, bottomDp)
            )
            // The insets are returned unchanged and not consumed, so the framework still passes
            // them on to the view's children.
            insets
        }
    }

    fun text(context: Context, text: String, sizeSp: Float, color: Int, bold: Boolean = false): TextView =
        TextView(context).apply {
            this.text = text
            textSize = sizeSp
            setTextColor(color)
            // Passing the current typeface keeps its family and only adds bold. Without bold the
            // default style stays.
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    fun title(context: Context, text: String, sizeSp: Float): TextView =
        text(context, text, sizeSp, TextPrimary, bold = true)

    /**
     * letterSpacing is measured in ems, so 0.12 adds 0.12 of the 11sp text size between letters.
     */
    fun eyebrow(context: Context, text: String): TextView =
        text(context, text, 11f, Accent, bold = true).apply { letterSpacing = 0.12f }

    fun card(context: Context): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // The same white fill and Border outline as an iconButton, but with 16 dp corners.
        background = rounded(context, Color.WHITE, Border, radius = 16)
        setPadding(dp(context, 18), dp(context, 18), dp(context, 18), dp(context, 18))
    }

    fun button(context: Context, text: String, primary: Boolean = true): Button = Button(context).apply {
        this.text = text
        isAllCaps = false
        textSize = 15f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(if (primary) Color.WHITE else Accent)
        background = buttonBackground(context, primary)
        minHeight = dp(context, 48)
        // Clearing the state list animator removes the default press elevation animation, so the
        // flat rounded background stays unshadowed.
        stateListAnimator = null
    }

    fun iconButton(context: Context, drawableId: Int, description: String): ImageButton = ImageButton(context).apply {
        setImageResource(drawableId)
        contentDescription = description
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        background = rounded(context, Color.WHITE, Border, radius = 14)
        setPadding(dp(context, 10), dp(context, 10), dp(context, 10), dp(context, 10))
    }

    fun rounded(context: Context, fill: Int, stroke: Int, radius: Int): Drawable = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = dp(context, radius).toFloat()
        // A stroke colour of 0 means no outline. Any other value draws a 1 dp border in that
        // colour.
        if (stroke != 0) setStroke(dp(context, 1), stroke)
    }

    fun buttonBackground(context: Context, primary: Boolean): Drawable =
        if (primary) rounded(context, Accent, Accent, radius = 14) else rounded(context, Color.WHITE, Border, radius = 14)

    /**
     * Layout params for a LinearLayout child that fills the width, wraps its height and is
     * start-aligned, with top and bottom margins given in dp.
     */
    fun wrap(context: Context, top: Int = 0, bottom: Int = 0): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(context, top)
            bottomMargin = dp(context, bottom)
            gravity = Gravity.START
        }

    /**
     * The result is truncated toward zero. For example, 18 dp at density 2.625 gives 47.25, which
     * becomes 47 px.
     */
    private fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density).toInt()
}
