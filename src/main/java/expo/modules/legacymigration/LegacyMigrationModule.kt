package expo.modules.legacymigration

import android.database.sqlite.SQLiteDatabase
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.util.Log
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * One-shot exporter for data written by the previous version of this app.
 *
 * The legacy data lives in a SQLite database named `native_storage`, whose
 * `secureStorage` table holds AES-GCM encrypted values.  The AES key is held
 * in the Android Keystore under an alias prefixed with the package name.
 * This class reads three specific rows, decrypts them with the Keystore key,
 * and returns the plaintext JSON strings to JS.
 *
 * This module only ever touches the legacy database and key -- cleanup (the
 * only mutating call) just deletes the legacy file and key.
 */
class LegacyMigrationModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("LegacyMigrationModule")

    /** Whether the legacy `native_storage` database file exists at all. */
    AsyncFunction("hasLegacyStorage") { promise: Promise ->
      promise.resolve(legacyDatabaseFile().exists())
    }

    /**
     * Reads and decrypts the (up to) three values this migration cares about.
     * If the Keystore key or the database is missing, every value is null.
     * Any single value that is missing or fails to decrypt is returned as
     * null rather than an error.
     */
    AsyncFunction("readLegacyStorage") { promise: Promise ->
      val key = loadLegacyKey()
      val dbFile = legacyDatabaseFile()
      // A missing key and a missing file give the same all-null payload, so JS cannot tell which
      // one was absent.
      if (key == null || !dbFile.exists()) {
        promise.resolve(emptyPayload())
        return@AsyncFunction
      }

      val rows = readEncryptedValues(dbFile)
      promise.resolve(
        mapOf(
          "driveApiCredentialsJson" to decryptOrNull(key, rows[KEY_DRIVE_API_CREDENTIALS]),
          "iamCredentialsJson" to decryptOrNull(key, rows[KEY_IAM_CREDENTIALS]),
          "authTokensJson" to decryptOrNull(key, rows[KEY_AUTH_TOKENS])
        )
      )
    }

    /**
     * Best-effort removal of the legacy database file (plus any WAL/SHM/journal
     * sidecar files) and its Keystore key.  Errors are swallowed and the
     * promise always resolves.
     */
    AsyncFunction("cleanupLegacyStorage") { promise: Promise ->
      try { deleteLegacyDatabase() } catch (_: Exception) {}
      // Runs even if database deletion threw, since each step has its own try.
      try { deleteLegacyKey() } catch (_: Exception) {}
      promise.resolve(null)
    }
  }

  private fun emptyPayload() = mapOf(
    "driveApiCredentialsJson" to null,
    "iamCredentialsJson" to null,
    "authTokensJson" to null
  )

  /** Path of the legacy database in the app's databases directory. */
  private fun legacyDatabaseFile(): File {
    // Throws when there is no React context; in cleanupLegacyStorage this is caught, elsewhere it
    // rejects the promise.
    val context = appContext.reactContext ?: throw IllegalStateException("No context available")
    return context.getDatabasePath(LEGACY_DB_NAME)
  }

  /**
   * Opens the legacy database read-only (deletion is handled separately by
   * [deleteLegacyDatabase]) and fetches just the rows this migration cares
   * about, by key.
   */
  private fun readEncryptedValues(dbFile: File): Map<String, ByteArray?> {
    // OPEN_READONLY fails if the file cannot be opened; that exception is not caught here and
    // rejects the readLegacyStorage promise.
    val db = SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READONLY)
    return try {
      val result = mutableMapOf<String, ByteArray?>()
      db.rawQuery(
        "SELECT localKey, localValue FROM secureStorage WHERE localKey IN (?, ?, ?)",
        arrayOf(KEY_DRIVE_API_CREDENTIALS, KEY_IAM_CREDENTIALS, KEY_AUTH_TOKENS)
      ).use { cursor ->
        while (cursor.moveToNext()) {
          val localKey = cursor.getString(0)
          val localValue = cursor.getBlob(1)
          // Rows with a null key or value are skipped, so decryptOrNull sees a null blob for them
          // and returns null.
          if (localKey != null && localValue != null) {
            // If a localKey appears in more than one row, the last row the cursor returns wins.
            result[localKey] = localValue
          }
        }
      }
      result
    } finally {
      // Closed in finally so the handle is released even if the query throws, before any later
      // delete of the file.
      db.close()
    }
  }

  /**
   * Keystore alias of the legacy key: `"$packageName.encryptdb"`.
   */
  private fun legacyKeystoreAlias(): String? {
    val context = appContext.reactContext ?: return null
    val dbName = "encryptdb"
    if (dbName.isBlank()) {
      return null
    }
    return "${context.packageName}.$dbName"
  }

  private fun loadLegacyKey(): SecretKey? {
    val alias = legacyKeystoreAlias() ?: return null
    return try {
      // The AndroidKeyStore provider takes no stream or password, hence load(null).
      val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE_PROVIDER).apply { load(null) }
      if (!keyStore.containsAlias(alias)) {
        return null
      }
      // A non-secret key entry under this alias yields null through the safe cast rather than
      // throwing.
      keyStore.getKey(alias, null) as? SecretKey
    } catch (_: KeyPermanentlyInvalidatedException) {
      // An invalidated key is treated as "no legacy key", without logging.
      null
    } catch (e: Exception) {
      Log.w(TAG, "Unexpected exception loading legacy Keystore key", e)
      null
    }
  }

  private fun deleteLegacyKey() {
    val alias = legacyKeystoreAlias() ?: return
    val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE_PROVIDER).apply { load(null) }
    if (keyStore.containsAlias(alias)) {
      keyStore.deleteEntry(alias)
    }
  }

  private fun deleteLegacyDatabase() {
    val dbFile = legacyDatabaseFile()
    val candidates = listOf(
      dbFile.path,
      "${dbFile.path}-wal",
      "${dbFile.path}-shm",
      "${dbFile.path}-journal"
    ).map { File(it) }
    // Each path is deleted on its own, and the result of delete is ignored, so one failure does
    // not stop the rest.
    for (file in candidates) {
      if (file.exists()) {
        file.delete()
      }
    }
  }

  /**
   * Each stored value is:
   *   12 bytes of IV, then the AES-GCM ciphertext + 128-bit auth tag.
   *
   * Any failure here -- no blob, too short, bad auth tag, whatever -- just
   * means "this value can't be recovered" and yields null.
   */
  private fun decryptOrNull(key: SecretKey, blob: ByteArray?): String? {
    // A blob of exactly 12 bytes holds an IV and nothing else, so it is rejected along with
    // shorter ones; slicing past the IV would yield an empty ciphertext with no room for the
    // 16-byte tag.
    if (blob == null || blob.size <= GCM_IV_LENGTH_BYTES) {
      return null
    }
    return try {
      val iv = blob.copyOfRange(0, GCM_IV_LENGTH_BYTES)
      // Example: a 60-byte blob gives a 12-byte IV and 48 bytes passed to doFinal, of which the
      // last 16 are the tag and 32 are plaintext length.
      val ciphertext = blob.copyOfRange(GCM_IV_LENGTH_BYTES, blob.size)
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      // The tag length must match what the writer used; a mismatch makes doFinal fail
      // authentication, which surfaces as null.
      cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv))
      String(cipher.doFinal(ciphertext), Charsets.UTF_8)
    } catch (e: Exception) {
      null
    }
  }

  private companion object {
    const val TAG = "LegacyMigration"

    const val LEGACY_DB_NAME = "native_storage"
    const val ANDROID_KEYSTORE_PROVIDER = "AndroidKeyStore"

    const val KEY_DRIVE_API_CREDENTIALS = "selralinDrive_@store_driveAPICredentials"
    const val KEY_IAM_CREDENTIALS = "selralinDrive_@store_iamCredentials"
    const val KEY_AUTH_TOKENS = "selralinDrive_@authTokens"

    const val GCM_IV_LENGTH_BYTES = 12
    const val GCM_TAG_LENGTH_BITS = 128
  }
}
