package com.syvefen.tchitchi.notifications

/** Une ligne de message : son expéditeur [sender] et son texte [text]. */
data class MessageLine(val sender: String, val text: String)
