/*
 * Decides which WebView media capture requests to grant: resources filters the request, runtime
 * maps each resource to its Android permission, and granted keeps those whose permission is held.
 */
package com.norrimex.app

import android.Manifest
import android.webkit.PermissionRequest

internal object MediaPermissionPolicy {
    const val AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE
    const val CAMERA = Manifest.permission.CAMERA
    const val MICROPHONE = Manifest.permission.RECORD_AUDIO
    const val VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE

    /**
     * Duplicates are removed first. Video is always allowed, audio only for PLAYER or TABLE, and
     * everything else is dropped. For example, [video, audio, video] with any other assignment
     * gives [video].
     */
    fun resources(
        assignment: Assignment,
        requested: Collection<String>
    ): List<String> = requested.distinct().filter { resource ->
        when (resource) {
            PermissionRequest.RESOURCE_VIDEO_CAPTURE -> true
            PermissionRequest.RESOURCE_AUDIO_CAPTURE ->
                assignment == Assignment.PLAYER || assignment == Assignment.TABLE
            else -> false
        }
    }

    fun runtime(resource: String): String? = when (resource) {
        PermissionRequest.RESOURCE_VIDEO_CAPTURE -> CAMERA
        PermissionRequest.RESOURCE_AUDIO_CAPTURE -> MICROPHONE
        else -> null
    }

    /**
     * Resources without a mapping give null and are dropped, as are those whose permission is
     * missing from the set.
     */
    fun granted(
        resources: List<String>,
        permissions: Set<String>
    ): List<String> = resources.filter { resource ->
        runtime(resource)?.let(permissions::contains) == true
    }
}
