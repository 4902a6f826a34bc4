package com.lantavo.app.system.update

// Signer sets must be non-empty and identical.
fun sameSigners(installed: Set<String>, candidate: Set<String>): Boolean =
    installed.isNotEmpty() && installed == candidate

// Only a strictly newer versionCode of the same package is installable.
fun isInstallableUpdate(installedPackage: String, installedVersionCode: Long, apkPackage: String?, apkVersionCode: Long?): Boolean {
    // An APK whose package or version could not be read is never installable.
    if (apkPackage == null || apkVersionCode == null) return false
    if (apkPackage != installedPackage) return false
    // Equal version codes are rejected, so the same build is never reinstalled.
    return apkVersionCode > installedVersionCode
}
