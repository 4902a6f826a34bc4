/*
 * Checks a downloaded APK against the installed app and installs it through a PackageInstaller
 * session. isTrusted accepts the archive only if isInstallableUpdate approves its package name and
 * version code against the installed app, and its signer set matches the installed one. install
 * streams the file into a full-install session and commits it. The result is broadcast to
 * InstallResultReceiver. On Android 12 and later, the session asks to proceed without user action.
 */
package com.lantavo.app.system.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import java.io.File

class ApkInstaller(private val context: Context) {

  fun isTrusted(file: File): Boolean {
    val manager = context.packageManager
    val installed = readInstalled(manager) ?: return false
    val candidate = readArchive(manager, file) ?: return false
    // A missing installed package or an unreadable archive has already returned false above.
    if (!isInstallableUpdate(context.packageName, installed.versionCodeOf(), candidate.packageName, candidate.versionCodeOf())) {
      return false
    }
    return sameSigners(installed.signersOf(), candidate.signersOf())
  }

  fun install(file: File) {
    val installer = context.packageManager.packageInstaller
    val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
    params.setAppPackageName(context.packageName)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // Asks the system to skip the confirmation dialog. The system may still require it.
      params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
    }
    val sessionId = installer.createSession(params)
    installer.openSession(sessionId).use { session ->
      // A copy that fails abandons the session, so its staged data does not stay behind.
      try {
        writeApk(session, file)
      } catch (error: Exception) {
        session.abandon()
        throw error
      }
      // The commit result arrives later through the broadcast, not as a return value.
      session.commit(resultIntent(sessionId).intentSender)
    }
  }

  private fun writeApk(session: PackageInstaller.Session, file: File) {
    file.inputStream().use { source ->
      session.openWrite(SESSION_STREAM_NAME, 0, file.length()).use { sink ->
        source.copyTo(sink)
        session.fsync(sink)
      }
    }
  }

  private fun resultIntent(sessionId: Int): PendingIntent {
    val intent = Intent(context, InstallResultReceiver::class.java)
    // Android 12 and later require an explicit mutability flag. Mutable lets the installer add its
    // status extras to the intent.
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
    } else {
      PendingIntent.FLAG_UPDATE_CURRENT
    }
    // Using the session id as the request code gives each session its own PendingIntent, so
    // FLAG_UPDATE_CURRENT does not overwrite another session's intent.
    return PendingIntent.getBroadcast(context, sessionId, intent, flags)
  }

  /**
   * Android 9 and later use signing certificates. Older versions fall back to the deprecated
   * signatures array.
   */
  private fun signingFlags(): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

  private fun readInstalled(manager: PackageManager): PackageInfo? =
    try {
      manager.getPackageInfo(context.packageName, signingFlags())
    } catch (error: PackageManager.NameNotFoundException) {
      null
    }

  private fun readArchive(manager: PackageManager, file: File): PackageInfo? =
    manager.getPackageArchiveInfo(file.absolutePath, signingFlags())

  private fun PackageInfo.versionCodeOf(): Long =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else @Suppress("DEPRECATION") versionCode.toLong()

  /**
   * Missing signer info gives an empty set. Signers are compared as their hex string forms.
   */
  private fun PackageInfo.signersOf(): Set<String> {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      val info = signingInfo ?: return emptySet()
      return info.apkContentsSigners?.map { it.toCharsString() }?.toSet().orEmpty()
    }
    @Suppress("DEPRECATION")
    return signatures?.map { it.toCharsString() }?.toSet().orEmpty()
  }
}

internal const val SESSION_STREAM_NAME = "lantavo-update"
