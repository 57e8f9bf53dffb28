package io.telrarel.orknux.server.update

/**
 * The version and schema bounds of a verified release jar. [version] is the release version;
 * [schemaVersion] is the schema version the jar migrates to. [schemaFloor] is the oldest schema
 * the jar can work with.
 */
internal data class VerifiedReleaseJar(
  val version: String,
  val schemaVersion: Int,
  val schemaFloor: Int,
)
