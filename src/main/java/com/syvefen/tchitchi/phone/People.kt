/*
 * The people of the phone screen: everyone in the contacts with a phone number, read once per
 * load and kept in PeopleCache, and the row that draws one of them in the people list.
 */
package com.syvefen.tchitchi.phone

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syvefen.tchitchi.ui.LocalTypo
import com.syvefen.tchitchi.ui.Small
import com.syvefen.tchitchi.ui.T
import com.syvefen.tchitchi.ui.noRippleClickable

/** Everyone with a phone number, by name, each with their numbers; empty without READ_CONTACTS. */
fun loadPeople(context: Context): List<Person> {
    if (context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return emptyList()
    val people = LinkedHashMap<Long, Person>()
    runCatching {
        context.contentResolver.query(
            Phone.CONTENT_URI,
            arrayOf(Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.PHOTO_URI, Phone.STARRED, Phone.TYPE, Phone.LABEL, Phone.NUMBER),
            null, null, "${Phone.DISPLAY_NAME} COLLATE NOCASE",
        )?.use { c ->
            while (c.moveToNext()) {
                val number = c.getString(6).orEmpty()
                if (number.isBlank()) continue
                val label = Phone.getTypeLabel(context.resources, c.getInt(4), c.getString(5)).toString()
                val id = c.getLong(0)
                val p = people[id] ?: Person(id, c.getString(1).orEmpty(), c.getString(2).orEmpty(), c.getInt(3) != 0, emptyList())
                // The same number saved twice in one contact is listed once.
                if (p.numbers.none { CallLogRepo.tail(it.second) == CallLogRepo.tail(number) }) {
                    people[id] = p.copy(numbers = p.numbers + (label to number))
                }
            }
        }
    }
    return people.values.toList().also { PeopleCache.last = it }
}

/** One person in the people list: face, name and first number; a tap opens their card. */
@Composable
fun PeopleSlideContent(person: Person, onShow: (LoggedCall) -> Unit) {
    val number = person.numbers.firstOrNull()?.second.orEmpty()
    Row(
        Modifier.fillMaxWidth()
            .noRippleClickable { onShow(LoggedCall(0, number, person.name, person.photo, 0, 0)) }
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Face(person.name, person.photo, 64.dp)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            T(person.name, fontSize = LocalTypo.current.nav, maxLines = 1)
            Small(Calls.pretty(number), maxLines = 1)
        }
    }
}
