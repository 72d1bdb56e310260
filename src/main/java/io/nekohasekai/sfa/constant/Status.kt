/*
 * The states BoxService reports; Stopped is both where it begins and where every stop ends.
 */
package io.nekohasekai.sfa.constant

enum class Status { Stopped, Starting, Started, Stopping }
