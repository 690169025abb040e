package com.syvefen.tchitchi.notifications

import android.app.PendingIntent

/**
 * Une conversation issue des notifications : son titre, ses lignes
 * (expéditeur et message), un compteur et son heure.
 */
data class Conversation(
    val key: String,
    val packageName: String,
    val title: String,
    val lines: List<MessageLine>,
    val count: Int,
    val time: Long,
    val intent: PendingIntent?,
)
