/*
 * Exposes the calling thread's id and turns a ThreadLocal value into a coroutine context element.
 */
package app.filelock

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.asContextElement

val currentThreadId: Long
    get() = Thread.currentThread().id

fun <T> ThreadLocal<T>.threadLocalValueOf(arg: T): CoroutineContext.Element {
    return asContextElement(arg)
}
