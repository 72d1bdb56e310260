package io.nekohasekai.sfa.constant

/** Failures that the service reports to the activity, with a message. */
enum class Alert { StartService }
