package com.syvefen.tchitchi.phone

import android.content.Context

// Loads the 60 most recent logged calls.
suspend fun loadRecentCalls(context: Context): List<LoggedCall> = CallLogRepo.recent(context, 60)
