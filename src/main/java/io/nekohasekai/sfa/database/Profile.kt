/*
 * A stored profile: ProfileManager writes each field to JSON, and BoxService reads the config file
 * named by typed.path.
 */
package io.nekohasekai.sfa.database

data class Profile(
    var id: Long = 0L,
    var name: String = "",
    var order: Long = 0L,
    var typed: TypedProfile = TypedProfile(),
)

class TypedProfile {
    /** The config file that the service runs. */
    var path: String = ""
    var type: Type = Type.Local

    enum class Type { Local }
}
