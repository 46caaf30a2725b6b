/*
 * Extension helpers for Android screens: flow error handling, a countdown that runs as a
 * coroutine, view model lookup, layout params chosen by the parent type, dp and sp conversion, and
 * a click listener with a cool-down. The countdown emits values on Dispatchers.Default and runs
 * its callbacks on the main thread, and the Job it returns is the only way to stop it. The view
 * model helpers take the Application from the activity, so a fragment must be attached first. The
 * unit conversions read the system display metrics rather than a context's, and the click
 * cool-down depends on the view's message queue.
 */
package zone.yusei.godvip.base.ext.util

import android.content.res.Resources
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider

import com.darket.dexun.wifi.iLLLILiILIlLLLlIlilLLlIIiLlllLLiIiillIill

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach

/**
 * Values emitted before the error still reach the collector, and then the flow ends normally with
 * bloc called once; the error is only passed on again if bloc throws it.
 */
fun <T> Flow<T>.catchError(bloc: (Throwable) -> Unit): Flow<T> = this.catch {
    bloc(it)
}

/**
 * 执行时间间隔为1秒的倒计时操作，并在指定时间后执行倒计时完成后的操作。
 *
 * @param total 倒计时的总时间，单位为秒。
 * @param onFinish 倒计时完成后执行的操作。
 * @param onTick 每一轮倒计时执行的操作，参数 it 表示当前剩余时间（单位为秒）。
 *
 * @return 返回一个 Job 对象，可以使用 Job.cancel() 取消倒计时流操作。
 *
 * 注意：由于时间间隔为1秒，倒计时的准确性可能受到计算机系统性能和操作系统的影响。
 */
fun countDownCoroutines(
    total: Int, // 倒计时的总时间，单位为秒
    onTick: (Int) -> Unit, // 每一轮倒计时执行的操作
    onFinish: () -> Unit, // 倒计时完成后执行的操作
    scope: CoroutineScope = GlobalScope // 运行倒计时流程的协程作用域，默认为 GlobalScope
): Job {
    // 倒计时流程
    return flow {
        // For total = 2 this emits 2, 1, 0 (three ticks), and it also waits after the final 0, so
        // onFinish comes about three seconds after the start; a negative total emits nothing and
        // finishes at once.
        for (i in total downTo 0) {
            emit(i) // 发射当前剩余时间
            delay(1000) // 倒计时间隔为 1 秒
        }
    }
        .flowOn(Dispatchers.Default) // 在默认的线程池上运行以上操作
        .onCompletion { if (it == null) onFinish() } // 在倒计时完成后执行的操作
        .onEach {
            // The first flowOn moves only the flow builder to Default, while onCompletion and
            // onEach run under the second flowOn on Main. onCompletion sits upstream of onEach, so
            // it runs after the last tick, and it gets a non-null cause when the Job is cancelled
            // or onTick throws, which skips onFinish.
            onTick(it) // 每一轮倒计时执行的操作
        }
        .flowOn(Dispatchers.Main) // 在主线程上运行以上操作
        .launchIn(scope) // 在指定的协程作用域中启动倒计时流程，并返回一个 Job 对象
}

/**
 * A fragment that is not attached has a null activity, so the call throws instead of building a
 * factory.
 */
@Throws(Exception::class)
fun <T : AndroidViewModel> Fragment.createAndroidVM(name: Class<T>): T {
    return (activity ?: throw Exception(
        iLLLILiILIlLLLlIlilLLlIIiLlllLLiIiillIill.lILLiIIllLlilLiILlLLLILLLLIILIiiiLlLil(byteArrayOf(), byteArrayOf())
    )).let {
        // The view model is kept in the fragment's own viewModelStore, not the activity's, so
        // repeated calls on the same fragment return the same instance.
        ViewModelProvider(
            viewModelStore,
            ViewModelProvider.AndroidViewModelFactory.getInstance(it.application)
        ).get(name)
    }
}

fun View.generateLayoutParams(
    width: Int,
    height: Int,
    function: ((width: Int, height: Int) -> ViewGroup.LayoutParams?)? = null
): ViewGroup.LayoutParams? {
    // The specific layouts are checked before the bare ViewGroup case, which matches every other
    // ViewGroup. So function only runs when the view has no ViewGroup parent, for example a
    // detached view, and the result is null if function is absent.
    return when (parent) {
        is LinearLayout -> LinearLayout.LayoutParams(
            width,
            height
        )

        is RelativeLayout -> RelativeLayout.LayoutParams(
            width,
            height
        )

        is FrameLayout -> FrameLayout.LayoutParams(
            width,
            height
        )

        is ConstraintLayout -> ConstraintLayout.LayoutParams(
            width,
            height
        )

        is ViewGroup -> ViewGroup.LayoutParams(
            width,
            height
        )
        else -> {
            function?.invoke(
                width,
                height
            )
        }
    }
}

/**
 * The result is truncated, not rounded: 3 at hdpi (density 1.5) gives 4.5, which becomes 4.
 */
val Int.dp: Int
    get() = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        this.toFloat(),
        Resources.getSystem().displayMetrics
    ).toInt()

val Float.dp: Float
    get() = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        this,
        Resources.getSystem().displayMetrics
    )


/**
 * Scales by density times font scale: 3 with density 1.5 and font scale 2 gives 9.
 */
val Int.sp: Int
    get() = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP,
        this.toFloat(),
        Resources.getSystem().displayMetrics
    ).toInt()

val Float.sp: Float
    get() = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP,
        this,
        Resources.getSystem().displayMetrics
    )

/**
 * Suspends until the flow completes. catch is placed upstream of collect, so upstream errors are
 * dropped, but an exception thrown by bloc itself still reaches the caller.
 */
suspend inline fun <T> Flow<T>.next(crossinline bloc: suspend (it: T) -> Unit) {
    catch {
        // 忽略上游异常
    }.collect {
        bloc(it)
    }
}

/**
 * Unlike the fragment version, this cannot fail on a missing host, and the instance lives in the
 * activity's store.
 */
fun <T : AndroidViewModel> AppCompatActivity.createAndroidVM(name: Class<T>): T {
    return application.let {
        ViewModelProvider(
            viewModelStore,
            ViewModelProvider.AndroidViewModelFactory.getInstance(it)
        ).get(name)
    }
}

/**
 * 设置防抖间隔的点击监听器
 * @param delayMillis 防抖时间间隔，单位：毫秒，默认为1000（1秒）
 * @param onClick 点击事件的处理函数
 */
inline fun View.setThrottleListener(delayMillis: Long = 1000L, crossinline onClick: () -> Unit) {
    val view = this
    setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View?) {
            // 点击后在间隔时间内禁止再次点击
            view.isClickable = false
            onClick.invoke()
            view.postDelayed({ view.isClickable = true }, delayMillis)
        }
    })
}
