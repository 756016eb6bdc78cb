package app.consent

/**
 * Maps consent ids to the names the backend knows them by.
 */
object ConsentMapper {
    /** The name of purpose id in purposeIds, or null for a purpose without one. */
    fun mapPurpose(purposeIds: Map<Int, String>, id: Int): String? = purposeIds[id]
}
