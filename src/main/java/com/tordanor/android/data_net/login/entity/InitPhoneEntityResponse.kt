/*
 * Gson-mapped response holding an id and a remaining-seconds count, each null when its key is
 * absent.
 */
package com.tordanor.android.data_net.login.entity

import com.google.gson.annotations.SerializedName

data class InitPhoneEntityResponse(

	@field:SerializedName("id")
	var id: String? = null,

	@field:SerializedName("remainsSeconds")
	var remainsSeconds: Int? = null

)
