/*
 * One history row of a recent tile: who wrote or called, the message or call-type text, and when.
 */
package com.syvefen.tchitchi.notifications

import kotlinx.serialization.Serializable

/** Une entrée d'historique : [who], son texte [text] et son heure [time]. */
@Serializable
data class Recent(val who: String, val text: String, val time: Long)
