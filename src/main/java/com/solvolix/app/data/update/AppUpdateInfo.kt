package com.solvolix.app.data.update

import org.json.JSONObject

/**
 * One release from the update manifest. The manifest and the saved `update_info` pref use the
 * same keys, so [toJson] and [fromJson] round-trip.
 */
data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    /** Hex SHA-256 of the APK; AppUpdateManager rejects anything but 64 hex characters. */
    val sha256: String,
    /** APK size in bytes; 0 or less skips the size check. */
    val sizeBytes: Long = 0L
) {
    fun toJson(): JSONObject = JSONObject()
        .put(KEY_VERSION_CODE, versionCode)
        .put(KEY_VERSION_NAME, versionName)
        .put(KEY_APK_URL, apkUrl)
        .put(KEY_SHA256, sha256)
        .put(KEY_SIZE_BYTES, sizeBytes)

    companion object {
        private const val KEY_VERSION_CODE = "versionCode"
        private const val KEY_VERSION_NAME = "versionName"
        private const val KEY_APK_URL = "apkUrl"
        private const val KEY_SHA256 = "sha256"
        private const val KEY_SIZE_BYTES = "sizeBytes"

        /** Throws JSONException when the version or the APK URL is missing. */
        fun fromJson(json: JSONObject): AppUpdateInfo = AppUpdateInfo(
            versionCode = json.getInt(KEY_VERSION_CODE),
            versionName = json.getString(KEY_VERSION_NAME),
            apkUrl = json.getString(KEY_APK_URL).trim(),
            sha256 = json.optString(KEY_SHA256).trim(),
            sizeBytes = json.optLong(KEY_SIZE_BYTES, 0L)
        )
    }
}
