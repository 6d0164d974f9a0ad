/*
 * Animates a view's height in two independent ways. The mode setter writes the mode's height
 * constant into the view's layout params and can paint the background white. animateNode runs a
 * one-off 200 ms tween between the measured height and three times it, fading out and disabling
 * the view when it collapses. onMeasure takes the measured height as a new target and starts at
 * most one animator that moves currHeight toward animTargetHeight. That animator reads the target
 * on every frame, so later measures redirect the running animation.
 */
package online.fendetor.utils

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import kotlin.math.roundToInt
import online.fendetor.App

class ViewHeightAnimator(val view: View) {
    /**
     * Each height is a layout-param value. Unspecified means a fixed zero height, and the two
     * fullscreen modes differ only in the white background.
     */
    enum class Mode(val height: Int) {
        Unspecified (0),

        Wrapped (ViewGroup.LayoutParams.WRAP_CONTENT),

        Fullscreen (ViewGroup.LayoutParams.MATCH_PARENT),

        FullscreenWhite (ViewGroup.LayoutParams.MATCH_PARENT)
    }

    var mode = Mode.Unspecified
        set(v) {
            // Setting the same mode again does nothing, and the params are reassigned only when
            // the height actually differs.
            if (field != v) {
                var layoutParams = view.layoutParams
                if (layoutParams.height != v.height) {
                    layoutParams.height = v.height
                    view.layoutParams = layoutParams
                }

                // Leaving FullscreenWhite does not restore the background here; only the end of
                // the onMeasure animation clears it.
                if (v == Mode.FullscreenWhite) {
                    view.setBackgroundColor(Color.WHITE)
                }

                field = v
            }
        }

    internal var currHeight = 0
    private var desiredHeight = 0
    internal var animTargetHeight = 0


    private var anim: ValueAnimator? = null

    fun animateNode() {
        // This is 0 if the view has not been measured yet, in which case both tweens run from 0 to
        // 0.
        val matchParentHeight = view.measuredHeight
        App.log("OriginalHeight: " + matchParentHeight)

        val valueAnimator: ValueAnimator
        
        if (mode == Mode.Fullscreen || mode == Mode.FullscreenWhite) {
            // Grows from the measured height to three times it. Example: 400 becomes 400 + 800 =
            // 1200. A view hidden and disabled by an earlier collapse shows and takes input again.
            valueAnimator = ValueAnimator.ofInt(matchParentHeight, matchParentHeight + (matchParentHeight * 2f).toInt())
            view.visibility = View.VISIBLE
            view.isEnabled = true
        } else {
            // This is the reverse of the fullscreen tween: 400 runs from 1200 down to 400,
            // alongside a 200 ms fade.
            valueAnimator = ValueAnimator.ofInt(matchParentHeight + (matchParentHeight * 2f).toInt(), matchParentHeight)
    
            val alphaAnim = AlphaAnimation(1f, 0f)
            alphaAnim.duration = 200
            alphaAnim.setAnimationListener(object: Animation.AnimationListener {
                override fun onAnimationEnd(animation: Animation) {
                    // The view stays hidden and disabled until a fullscreen animateNode call makes
                    // it visible again.
                    view.visibility = View.INVISIBLE
                    view.isEnabled = false
                }

                override fun onAnimationRepeat(animation: Animation) { }

                override fun onAnimationStart(animation: Animation) { }
            })
            view.startAnimation(alphaAnim)
        }

        valueAnimator.duration = 200
        valueAnimator.interpolator = AccelerateDecelerateInterpolator()

        valueAnimator.addUpdateListener { animation ->
            val value = animation.animatedValue as Int
            // The final value stays in the params, replacing whatever height the mode set.
            view.layoutParams.height = value
            view.requestLayout()
        }
        valueAnimator.start()
    }


    fun onMeasure() {
        desiredHeight = view.measuredHeight

        // Growth from zero takes 100 ms and any later change takes 250 ms, but the duration is
        // used only when a new animator starts.
        val animDuration = if (currHeight == 0) 100 else 250

        // A repeated measure at the same height returns without touching the animation.
        if (animTargetHeight != desiredHeight) {
            animTargetHeight = desiredHeight

            // Only create a new animation if there isn't one.
            if (anim == null) {
                // The start height is fixed, so a new target mid-run still ends there. With start
                // 0 and target 300, halfway gives 150; if the target becomes 500, that point gives
                // 250.
                val startH = currHeight
                val animator = ValueAnimator.ofFloat(1f, 0f)
                animator.addUpdateListener(
                    object: ValueAnimator.AnimatorUpdateListener {
                        override fun onAnimationUpdate(ani: ValueAnimator) {
                            // Interpolates from the start height towards the current target height
                            val currFrac = (animator.getAnimatedValue() as Float)
                            currHeight = (animTargetHeight - (animTargetHeight - startH) * currFrac).roundToInt()
                            view.requestLayout()
                        }
                    })

                animator.addListener(
                    object: Animator.AnimatorListener {
                        override fun onAnimationCancel(animator: Animator) {
                        }

                        override fun onAnimationEnd(animator: Animator) {
                            // Clearing the field lets the next differing measure start a fresh
                            // animator.
                            anim = null
                            if (mode != Mode.FullscreenWhite) {
                                view.background = null
                            }
                        }

                        override fun onAnimationRepeat(animator: Animator) {
                        }

                        override fun onAnimationStart(animator: Animator) {
                        }
                    })

                animator.duration = animDuration.toLong()
                animator.start()
                anim = animator
            }
        }
    }
}
