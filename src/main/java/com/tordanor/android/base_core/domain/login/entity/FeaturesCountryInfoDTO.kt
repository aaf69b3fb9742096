/*
 * Holds an optional country value that Gson fills from the JSON field named country.
 */
package com.tordanor.android.base_core.domain.login.entity

import com.google.gson.annotations.SerializedName

data class FeaturesCountryInfoDTO(
    @SerializedName("country")
    val country: String? = null
)
