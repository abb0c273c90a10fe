// Stand-in for HMS Core's com.huawei.hmf.tasks.Task (not served): an already finished task with its result or its exception.
package com.huawei.hmf.tasks

class Task<TResult>(val result: TResult?, val exception: Exception?) {

    val isSuccessful: Boolean
        get() = exception == null
}
