package com.tordanor.android.base_core.domain.login

/**
 * A QR login code: the key the screen shows as a QR code and the login waits on.
 */
data class QRCodeDataDTO(val qrIdentifier: String?)
