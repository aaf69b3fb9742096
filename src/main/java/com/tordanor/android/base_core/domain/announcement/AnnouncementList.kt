package com.tordanor.android.base_core.domain.announcement

/**
 * The notices the server has for the user, as it sends them with the session and login answers.
 */
class AnnouncementList(val announcements: List<Announcement>? = null) {
    class Announcement(val id: Int, val title: String?, val text: String?)
}
