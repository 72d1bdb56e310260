/*
 * Keeps profiles as a JSON array in filesDir/profiles.json, reading the whole file on every call
 * and rewriting it in full on every change. create() and update() hold the object's lock around
 * their read-modify-write. The lock is reentrant, so their inner list() calls do not block.
 */
package io.nekohasekai.sfa.database

import io.nekohasekai.sfa.Application
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** The profiles, kept as a JSON list in the app's files directory. */
object ProfileManager {
    private val file get() = File(Application.application.filesDir, "profiles.json")

    @Synchronized
    fun list(): List<Profile> {
        // A missing file reads as no profiles, so the first id and the first order are both 1.
        if (!file.exists()) return emptyList()
        val array = JSONArray(file.readText())
        return (0 until array.length()).map { index ->
            val json = array.getJSONObject(index)
            Profile(
                id = json.getLong("id"),
                name = json.getString("name"),
                order = json.getLong("order"),
                typed = TypedProfile().apply {
                    path = json.getString("path")
                    // An unknown type name makes valueOf throw, which fails the whole list.
                    type = TypedProfile.Type.valueOf(json.getString("type"))
                },
            )
        }
    }

    fun get(id: Long): Profile? = list().firstOrNull { it.id == id }

    /**
     * Returns one more than the largest id: ids 1 and 4 give 5.
     */
    fun nextFileID(): Long = (list().maxOfOrNull { it.id } ?: 0L) + 1

    fun nextOrder(): Long = (list().maxOfOrNull { it.order } ?: 0L) + 1

    /** Stores the profile under the next id and, when select is set, makes it the selected one. */
    @Synchronized
    fun create(profile: Profile, select: Boolean) {
        profile.id = nextFileID()
        save(list() + profile)
        if (select) Settings.selectedProfile = profile.id
    }

    @Synchronized
    fun update(profile: Profile) {
        // An id that is not in the list leaves every profile as it was.
        save(list().map { if (it.id == profile.id) profile else it })
    }

    private fun save(profiles: List<Profile>) {
        val array = JSONArray()
        profiles.forEach { profile ->
            array.put(
                JSONObject().put("id", profile.id).put("name", profile.name).put("order", profile.order)
                    .put("path", profile.typed.path).put("type", profile.typed.type.name),
            )
        }
        file.writeText(array.toString())
    }
}
