/*
 * Plays short interface sounds for the web layer through one SoundPool that is built when first
 * needed. load opens an asset under the web root and maps a name chosen by the caller to the
 * pool's sound id. The load call is kept in pendingLoads until the pool's load listener resolves
 * or rejects it. play looks up the name and starts that sound. handleOnDestroy releases the pool
 * and forgets every name, so sounds must be loaded again after it runs.
 */
package com.lantavo.app.system

import android.media.AudioAttributes
import android.media.SoundPool
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "LantavoSounds")
class SoundsPlugin : Plugin() {

  companion object {
    private const val MAX_STREAMS = 4
    private const val WEB_ROOT = "public/"
  }

  private var soundPool: SoundPool? = null
  private val soundIds = mutableMapOf<String, Int>()
  private val pendingLoads = mutableMapOf<Int, PluginCall>()

  /**
   * Later load and play calls reuse this pool, so the sound ids they share stay valid until
   * handleOnDestroy runs.
   */
  private fun pool(): SoundPool {
    soundPool?.let { return it }
    val attributes = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build()
    val pool = SoundPool.Builder()
      .setMaxStreams(MAX_STREAMS)
      .setAudioAttributes(attributes)
      .build()
    pool.setOnLoadCompleteListener { _, soundId, status ->
      val call = synchronized(pendingLoads) { pendingLoads.remove(soundId) }
      // A failed load frees its name, so a later load under that name tries again.
      if (status != 0) soundIds.values.remove(soundId)
      if (status == 0) call?.resolve() else call?.reject("The sound did not load")
    }
    soundPool = pool
    return pool
  }

  @PluginMethod
  fun load(call: PluginCall) {
    val name = call.getString("name")
    val path = call.getString("path")
    if (name == null || path == null) {
      call.reject("A sound needs a name and a path")
      return
    }
    // A name that is already mapped resolves at once, even while its first load is still pending.
    if (soundIds.containsKey(name)) {
      call.resolve()
      return
    }
    try {
      // Leading slashes are trimmed, so "/a.ogg" and "a.ogg" both open public/a.ogg. The
      // descriptor closes once load returns.
      val soundId = context.assets.openFd(WEB_ROOT + path.trimStart('/')).use { descriptor ->
        pool().load(descriptor, 1)
      }
      soundIds[name] = soundId
      // The call is resolved or rejected once the pool reports the load result.
      synchronized(pendingLoads) { pendingLoads[soundId] = call }
    } catch (error: Exception) {
      call.reject("The sound file could not be opened", error)
    }
  }

  @PluginMethod
  fun play(call: PluginCall) {
    // A missing or unknown name resolves without playing anything, instead of rejecting.
    val soundId = call.getString("name")?.let { soundIds[it] }
    if (soundId == null) {
      call.resolve()
      return
    }
    // Plays at full left and right volume, with priority 1, no loop and normal rate.
    pool().play(soundId, 1f, 1f, 1, 0, 1f)
    call.resolve(JSObject())
  }

  override fun handleOnDestroy() {
    soundPool?.release()
    soundPool = null
    soundIds.clear()
  }
}
