/*
 * Lifecycle phases a runtime snapshot can report, including an error phase.
 */
package com.cyrarex.pocketserver.runtime

enum class RuntimeStatus {
    STOPPED,
    STARTING,
    RUNNING,
    STOPPING,
    ERROR,
}
