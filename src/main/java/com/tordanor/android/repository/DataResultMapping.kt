package com.tordanor.android.repository

import com.tordanor.android.base_core.domain.DataResult
import com.tordanor.android.base_core.domain.RequestStatus

/**
 * The same status with other data: onSuccess's on success, onError's (none unless given) on an error.
 */
internal inline fun <T, R> DataResult<T>.mapData(
    onError: (RequestStatus.ERROR) -> R? = { null },
    onSuccess: (T?) -> R?,
): DataResult<R> = when (val status = requestStatus) {
    is RequestStatus.ERROR -> DataResult(status, onError(status))
    else -> DataResult(status, onSuccess(data))
}
