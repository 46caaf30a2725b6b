/*
 * Robolectric tests for the helpers. They drive the paused main looper by hand through idle. The
 * countdown's delays run on real Default threads, so idleUntil alternates between advancing the
 * looper and sleeping real time until the awaited state appears.
 */
package zone.yusei.godvip.base.ext.util

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UtilsktxTest {
    /**
     * AndroidViewModelFactory needs a constructor that takes only an Application.
     */
    class CounterViewModel(application: Application) : AndroidViewModel(application)

    private val context = RuntimeEnvironment.getApplication()
    /**
     * A cold flow, so each test that collects it replays 1, 2 and then the exception.
     */
    private val failing = flow { emit(1); emit(2); throw IllegalStateException() }
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    /**
     * Polls at most 500 times, about five seconds in all; it never fails on its own, so a timeout
     * shows up in the assertions that follow.
     */
    private fun idleUntil(done: () -> Boolean) = repeat(500) { if (!done()) idle(10).also { Thread.sleep(10) } }

    @Test
    fun catchErrorHandsTheUpstreamErrorToTheBlock() = runBlocking {
        var caught: Throwable? = null
        assertEquals(listOf(1, 2), failing.catchError { caught = it }.toList())
        assertTrue(caught is IllegalStateException)
    }

    @Test
    fun nextGetsEveryValueAndSwallowsTheError() = runBlocking {
        val seen = mutableListOf<Int>()
        failing.next { seen += it }
        assertEquals(listOf(1, 2), seen)
    }

    @Test
    fun countDownTicksOnTheMainThreadThenFinishesOrStopsWhenCancelled() {
        val ticks = mutableListOf<Int>()
        var finished = false
        // Each tick checks that it runs on the main looper, which proves the second flowOn
        // applies.
        countDownCoroutines(2, { assertSame(Looper.getMainLooper(), Looper.myLooper()); ticks += it }, { finished = true })
        idleUntil { finished }
        assertEquals(listOf(2, 1, 0), ticks)
        finished = false
        val job = countDownCoroutines(3, { ticks += it }, { finished = true })
        // Waits for the first tick, 3, of the second countdown, then cancels before 2 is due.
        idleUntil { ticks.size > 3 }
        job.cancel()
        // 1.5 s is longer than the one-second delay, so a tick of 2 would have arrived had the
        // cancel failed; finished stays false because cancellation skips onFinish.
        Thread.sleep(1500)
        idle(10)
        assertEquals(listOf(2, 1, 0, 3), ticks)
        assertFalse(finished)
    }

    @Test
    fun fragmentViewModelComesFromItsOwnStore() {
        val fragment = Fragment()
        // Adding the fragment gives it a host activity, so createAndroidVM does not throw.
        buildActivity(FragmentActivity::class.java).setup().get().supportFragmentManager.beginTransaction().add(fragment, null).commitNow()
        val viewModel = fragment.createAndroidVM(CounterViewModel::class.java)
        // Matching ViewModelProvider(fragment) shows the instance came from the fragment's store;
        // a fragment that was never added throws.
        assertSame(viewModel, ViewModelProvider(fragment)[CounterViewModel::class.java])
        assertThrows(Exception::class.java) { Fragment().createAndroidVM(CounterViewModel::class.java) }
    }

    @Test
    fun appCompatActivityKeepsOneViewModel() {
        val activity = buildActivity(AppCompatActivity::class.java).create().get()
        val viewModel = activity.createAndroidVM(CounterViewModel::class.java)
        assertSame(viewModel, activity.createAndroidVM(CounterViewModel::class.java))
    }

    @Test
    fun layoutParamsFollowTheParent() {
        for (parent in listOf(LinearLayout(context), FrameLayout(context), ConstraintLayout(context))) {
            val params = View(context).also { parent.addView(it) }.generateLayoutParams(3, 4)!!
            // For example, LinearLayout yields LinearLayout$LayoutParams, which is checked by
            // class name.
            assertEquals(parent.javaClass.name + "\$LayoutParams", params.javaClass.name)
            assertEquals(listOf(3, 4), listOf(params.width, params.height))
        }
        // A view with no parent falls through to the callback, or to null when no callback is
        // given.
        assertEquals(5, View(context).generateLayoutParams(5, 6) { w, h -> ViewGroup.LayoutParams(w, h) }!!.width)
        assertNull(View(context).generateLayoutParams(5, 6))
    }

    @Test
    @Config(qualifiers = "hdpi")
    fun dpAndSpFollowDensityAndFontScale() {
        RuntimeEnvironment.setFontScale(2f)
        // hdpi has density 1.5: 3.dp is 4.5, truncated to 4, and 3.sp is 3 × 1.5 × 2 = 9.
        assertEquals(listOf(4, 9), listOf(3.dp, 3.sp))
        assertEquals(listOf(4.5f, 9f), listOf(3f.dp, 3f.sp))
    }

    @Test
    fun throttledClickRunsOnceAndBlocksClicksForTheDelay() {
        // The view is attached to an activity so that postDelayed runs on the main looper that
        // idle advances.
        val view = View(context).also { buildActivity(Activity::class.java).setup().get().setContentView(it) }
        var clicks = 0
        view.setThrottleListener(500) { clicks++ }
        view.performClick()
        assertEquals(1, clicks)
        // At 499 ms the re-enable post is still pending, and one more millisecond runs it.
        idle(499)
        assertFalse(view.isClickable)
        idle(1)
        assertTrue(view.isClickable)
    }
}
