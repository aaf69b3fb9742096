package com.tordanor.android.base_core.domain.request_model

/**
 * The sort field a list request sends; value is its name in the request.
 */
enum class BaseSortByValues(val value: String) {
    START_TIME("startTime"),
}

enum class BaseSortOrderValues(val value: String) {
    ASC("asc"),
}
