/*
 * Only stores option values in plain properties, without validating them.
 */
package com.npaw.youbora.lib6.plugin

/**
 * Stand-in for the analytics library's options (see stubs/youbora/README.md): it only keeps the values.
 */
class Options {
    var isParseCdnNode: Boolean = false
    var isParseManifest: Boolean = false
    private var parseCdnSwitchHeader: Boolean = false
    var userAnonymousId: String? = null
    var networkIP: String? = null
    var username: String? = null
    var networkIsp: String? = null
    var contentPackage: String? = null
    var deviceModel: String? = null
    var deviceId: String? = null
    var appReleaseVersion: String? = null
    var contentCustomDimension1: String? = null

    fun setParseCdnSwitchHeader(parse: Boolean) {
        parseCdnSwitchHeader = parse
    }
}
