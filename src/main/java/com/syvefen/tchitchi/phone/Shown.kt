/*
 * Holds what is shown for a caller and relinks it to a current contact list, first by id and then
 * by a shared number tail.
 */
package com.syvefen.tchitchi.phone

/** What is shown for a caller: [name], [photo], the caller's [numbers] as pairs, and the
 * linked contact's [contactId], if any. */
data class Shown(
    val name: String,
    val photo: String,
    val numbers: List<Pair<String, String>>,
    val contactId: Long?,
) {
    companion object {
        /** Build the shown-state for a matched [Person], carrying their id, photo, name,
         * and numbers. */
        fun of(p: Person): Shown = Shown(p.name, p.photo, p.numbers, p.id)

        /** Re-resolve [shown] against [people]: find the person by [Shown.contactId], else by
         * a matching phone number (compared by [CallLogRepo.tail]), else keep [shown] but
         * unlinked. */
        fun among(people: List<Person>, shown: Shown): Shown {
            // Empty tails are dropped so that they can't match other numbers whose tails are also
            // empty.
            val tails = shown.numbers.map { CallLogRepo.tail(it.second) }.filter { it.isNotEmpty() }.toSet()
            // A match by id comes first, even if that person's numbers have changed.
            val p = people.find { it.id == shown.contactId }
                ?: people.find { q -> q.numbers.any { CallLogRepo.tail(it.second) in tails } }
            // With no match, the shown data stays but the link is cleared.
            return if (p != null) of(p) else shown.copy(contactId = null)
        }
    }
}
