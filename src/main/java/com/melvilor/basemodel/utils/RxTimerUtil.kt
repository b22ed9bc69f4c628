/*
 * Runs a repeating callback on the main thread: the first tick arrives after one period, the
 * numbers count 0, 1, 2, and so on, and ticking continues until the caller disposes the returned
 * Disposable.
 */
package com.melvilor.basemodel.utils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * 定时器，每次调用返回各自的 Disposable
 */
object RxTimerUtil {

    interface IRxNext {
        fun doNext(number: Long)
    }

    @JvmStatic
    fun interval(milliseconds: Long, next: IRxNext): Disposable {
        return Observable.interval(milliseconds, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { number -> next.doNext(number) }
    }
}
