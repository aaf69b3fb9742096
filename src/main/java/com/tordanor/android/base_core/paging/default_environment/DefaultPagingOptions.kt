package com.tordanor.android.base_core.paging.default_environment

/**
 * How the paging engine asks for pages: pageSize is the number of elements it asks for per page.
 */
class DefaultPagingOptions(val pageSize: Int = 20)
