package com.tordanor.android

import com.google.gson.Gson
import com.tordanor.android.base_core.domain.finger_print.FingerPrint
import com.tordanor.android.base_core.domain.finger_print.FingerPrintConfig
import com.tordanor.android.base_core.domain.finger_print.FingerPrintListener
import com.tordanor.android.base_core.domain.finger_print.FingerPrintManager
import com.tordanor.android.base_core.qa.SPlog
import javax.inject.Inject
import stubs.fingerprint.Nats
import stubs.fingerprint.NatsConnection

/**
 * Connects to the config's NATS server and listens on its subject; each fingerprint that comes (JSON:
 * text, isVisible) is logged and handed to the listener. Hands off to the NATS client's stand-in (stubs/fingerprint), which connects to nothing.
 */
class AppFingerPrintManager @Inject constructor() : FingerPrintManager {

    @Volatile
    private var listener: FingerPrintListener? = null

    @Volatile
    private var connection: NatsConnection? = null

    /**
     * The subject listened on; null while not connected.
     */
    @Volatile
    var subject: String? = null
        private set

    /**
     * Drops the connection there was; a config without a server or subject connects nothing.
     */
    override fun connectNats(config: FingerPrintConfig?) {
        disconnect()
        val url = config?.natsUrl ?: return
        val subject = config.subject ?: return
        connection = Nats.connect(url).also {
            it.subscribe(subject) { message ->
                SPlog.d(TAG, "fingerprint $message")
                val fingerPrint = Gson().fromJson(message, FingerPrint::class.java) ?: return@subscribe
                if (fingerPrint.isVisible) listener?.onShow(fingerPrint) else listener?.onHide(fingerPrint)
            }
        }
        this.subject = subject
    }

    override fun setFingerPrintListener(listener: FingerPrintListener?) {
        this.listener = listener
    }

    override fun disconnect() {
        connection?.close()
        connection = null
        subject = null
    }

    companion object {
        private const val TAG = "FINGER_PRINT"
    }
}
