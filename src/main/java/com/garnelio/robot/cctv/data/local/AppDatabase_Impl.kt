/*
 * Builds and checks the SQLite schema behind AppDatabase through Room. The open delegate creates
 * nine tables with their keys, cascading foreign keys and indices. It drops those tables on a
 * destructive reset and turns on foreign-key enforcement each time a connection opens, before
 * change tracking starts. onValidateSchema rebuilds the expected layout of each table, compares it
 * with what SQLite reports and fails on the first table that differs. Older databases reach
 * version 11 through the ten chained auto-migrations, while the invalidation tracker and
 * clearAllTables name the same nine tables the delegate creates.
 */
package com.garnelio.robot.cctv.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

import com.garnelio.robot.cctv.data.local.dao.GarnelioDao
import com.garnelio.robot.cctv.data.local.dao.GarnelioDao_Impl

import kotlin.Lazy
import kotlin.reflect.KClass

/**
 * Concrete database class that Room instantiates; the suppression covers the two `this as
 * RoomDatabase` casts, in the DAO factory and in createInvalidationTracker.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * The DAO is built on the first call to garnelioDao() and then reused. Kotlin's default lazy is
   * synchronized, so concurrent first calls still share one instance.
   */
  private val _garnelioDao: Lazy<GarnelioDao> = lazy {
    // The DAO receives this database instance itself, so it is tied to this object's lifetime and
    // connections rather than to a copy.
    GarnelioDao_Impl(this as RoomDatabase)
  }

  /**
   * Room asks for this delegate when it opens the file; the delegate drives creation, destructive
   * reset, per-open setup, pre-migration cleanup and schema validation for this database.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The version 11 must equal the last target in createAutoMigrations. The first hash string
    // must be the same one createAllTables writes into room_master_table. If the entity layout
    // changes, both hashes and every DDL and validation block must change together, or opening
    // fails.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(11,
        "e9e6a575fbb77140b33a81ac27096ee8", "7aec35c0f33e39f280c01d3cc2208b78") {
      // Runs only on an empty database; the IF NOT EXISTS clauses make re-running it harmless for
      // tables that already exist. Parent tables such as inspections and inspection_media are
      // created before the tables whose foreign keys point at them.
      public override fun createAllTables(connection: SQLiteConnection) {
        // `key` is the text primary key, so a second watermark with the same key conflicts. Only
        // bmp, gravity and bmpSize may hold NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `water_marks` (`key` TEXT NOT NULL, `lable` TEXT NOT NULL, `text` TEXT NOT NULL, `bmp` BLOB, `point` TEXT NOT NULL, `gravity` INTEGER, `top` INTEGER NOT NULL, `left` INTEGER NOT NULL, `right` INTEGER NOT NULL, `bottom` INTEGER NOT NULL, `textSize` REAL NOT NULL, `textColor` INTEGER NOT NULL, `background` INTEGER NOT NULL, `enabled` INTEGER NOT NULL, `bmpSize` TEXT, PRIMARY KEY(`key`))")
        // One row per ssid, since ssid is the primary key. The password, ip and deviceType columns
        // are nullable, so a row may lack them.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `WifiEntity` (`ssid` TEXT NOT NULL, `password` TEXT, `type` TEXT NOT NULL, `ip` TEXT, `deviceType` TEXT, PRIMARY KEY(`ssid`))")
        // Five text columns default to '' and isImperial defaults to 1, so a row inserted without
        // those columns still satisfies NOT NULL. The integer `id` autoincrements and is what
        // inspection_media points at; the text `inspectionId` column here is a separate value with
        // no foreign key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `inspections` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `surveyedBy` TEXT NOT NULL, `certification` TEXT NOT NULL, `location` TEXT NOT NULL, `city` TEXT NOT NULL DEFAULT '', `date` INTEGER NOT NULL, `notes` TEXT NOT NULL, `upstreamMh` TEXT NOT NULL, `downstreamMh` TEXT NOT NULL, `surveyDir` TEXT NOT NULL, `surveyReason` TEXT NOT NULL, `workOrder` TEXT NOT NULL, `flowControl` TEXT NOT NULL, `preCleaning` TEXT NOT NULL, `pipeUse` TEXT NOT NULL, `pipeShape` TEXT NOT NULL, `pipeMaterial` TEXT NOT NULL, `pipeDia` TEXT NOT NULL, `pipeWidth` TEXT NOT NULL DEFAULT '', `pipeHeight` TEXT NOT NULL DEFAULT '', `pipeLength` TEXT NOT NULL, `pipeRelining` TEXT NOT NULL, `pressurePipe` INTEGER NOT NULL, `pressureValue` TEXT NOT NULL DEFAULT '', `createdAt` INTEGER NOT NULL, `weather` TEXT NOT NULL, `isImperial` INTEGER NOT NULL DEFAULT 1, `isActive` INTEGER NOT NULL, `inspectionId` TEXT NOT NULL DEFAULT '')")
        // Deleting an inspection deletes its media rows through ON DELETE CASCADE, but only while
        // foreign keys are enabled in onOpen. parentId is a nullable integer with no constraint,
        // so it may name any id or none.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `inspection_media` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `inspectionId` INTEGER NOT NULL, `path` TEXT NOT NULL, `type` TEXT NOT NULL, `parentId` INTEGER, FOREIGN KEY(`inspectionId`) REFERENCES `inspections`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Indexes the child side of the foreign key, so lookups of media by inspection and the
        // cascade on delete need not scan the whole table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_inspection_media_inspectionId` ON `inspection_media` (`inspectionId`)")
        // A standalone table with no foreign keys; its rows are unaffected when inspections or
        // media are deleted. The column names sartDis and finishDis must match the validation
        // block exactly.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `DistCount` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `videoPath` TEXT NOT NULL, `startTime` INTEGER NOT NULL, `sartDis` REAL NOT NULL, `finishDis` REAL NOT NULL, `finishTime` INTEGER NOT NULL, `countDis` INTEGER NOT NULL)")
        // macAddress is the primary key, so each address has one row of running totals for
        // duration in milliseconds and distance in millimetres.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `component_usage` (`macAddress` TEXT NOT NULL, `componentType` INTEGER NOT NULL, `totalDurationMillis` INTEGER NOT NULL, `totalDistanceMm` INTEGER NOT NULL, PRIMARY KEY(`macAddress`))")
        // Only mediaId is a foreign key. Samples are removed when their media row is deleted,
        // including when that media row itself goes through the inspection cascade, but the
        // inspectionId column is not checked against inspections. triggerReason and wallClockMs
        // default to 0 for inserts that omit them.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `telemetry_samples` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mediaId` INTEGER NOT NULL, `inspectionId` INTEGER NOT NULL, `offsetMs` INTEGER NOT NULL, `cableDistanceMm` REAL NOT NULL, `pitchDeg` REAL NOT NULL, `rollDeg` REAL NOT NULL, `triggerReason` INTEGER NOT NULL DEFAULT 0, `wallClockMs` INTEGER NOT NULL DEFAULT 0, FOREIGN KEY(`mediaId`) REFERENCES `inspection_media`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_telemetry_samples_mediaId` ON `telemetry_samples` (`mediaId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_telemetry_samples_inspectionId` ON `telemetry_samples` (`inspectionId`)")
        // The composite index lists mediaId before offsetMs, so it serves queries that filter on
        // one media id and read samples in offset order. The separate single-column indices above
        // cover lookups by mediaId or by inspectionId alone.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_telemetry_samples_mediaId_offsetMs` ON `telemetry_samples` (`mediaId`, `offsetMs`)")
        // sid is the text primary key. email is the only nullable column and defaults to '', so an
        // insert that omits email stores an empty string rather than NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `accounts` (`sid` TEXT NOT NULL, `name` TEXT NOT NULL, `apiKey` TEXT NOT NULL, `permission` TEXT NOT NULL, `created` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, `email` TEXT DEFAULT '', PRIMARY KEY(`sid`))")
        // Because mediaId is both the primary key and a cascading foreign key, each media row has
        // at most one payout row, and that row disappears with its media. payoutsMm is a required
        // BLOB and frameCount sits beside it as a plain integer.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `frame_payouts` (`mediaId` INTEGER NOT NULL, `inspectionId` INTEGER NOT NULL, `payoutsMm` BLOB NOT NULL, `frameCount` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`mediaId`), FOREIGN KEY(`mediaId`) REFERENCES `inspection_media`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Names an index over the primary-key column; validation expects this exact index name and
        // column, so it must stay in step with the frame_payouts validation block.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_frame_payouts_mediaId` ON `frame_payouts` (`mediaId`)")
        // Room's bookkeeping table, kept out of dropAllTables, the tracker and clearAllTables, so
        // it survives a reset and keeps the identity hash that later opens compare against.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The fixed id with INSERT OR REPLACE keeps a single row, overwriting any earlier hash
        // instead of adding another.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e9e6a575fbb77140b33a81ac27096ee8')")
      }

      // Drops the same nine tables createAllTables makes, and no others; room_master_table and the
      // indices go with their tables or are left for Room to rewrite. IF EXISTS keeps this from
      // failing on a partly built database.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `water_marks`")
        connection.execSQL("DROP TABLE IF EXISTS `WifiEntity`")
        connection.execSQL("DROP TABLE IF EXISTS `inspections`")
        connection.execSQL("DROP TABLE IF EXISTS `inspection_media`")
        connection.execSQL("DROP TABLE IF EXISTS `DistCount`")
        connection.execSQL("DROP TABLE IF EXISTS `component_usage`")
        connection.execSQL("DROP TABLE IF EXISTS `telemetry_samples`")
        connection.execSQL("DROP TABLE IF EXISTS `accounts`")
        connection.execSQL("DROP TABLE IF EXISTS `frame_payouts`")
      }

      // Nothing is seeded into a fresh database; tables start empty.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step; this schema declares no FTS tables, yet the call is made
      // regardless.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // No extra work is done after migrations finish; any post-migration fixes would go here.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks tables one at a time in a fixed order: water_marks, WifiEntity, inspections,
      // inspection_media, DistCount, component_usage, telemetry_samples, accounts, frame_payouts.
      // The first mismatch returns at once, so later tables are not checked. Each block builds the
      // expected columns, foreign keys and indices, then reads the live table with `read` and
      // compares the two.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsWaterMarks: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // Column arguments are name, SQL type, not-null flag, position in the primary key (1 for
        // the first key column, 0 for non-key), default as SQL text (null for none) and origin.
        // For example, key is TEXT, not null and the sole key column.
        _columnsWaterMarks.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWaterMarks.put("lable", TableInfo.Column("lable", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWaterMarks.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWaterMarks.put("bmp", TableInfo.Column("bmp", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWaterMarks.put("point", TableInfo.Column("point", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWaterMarks.put("gravity", TableInfo.Column("gravity", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWaterMarks.put("top", TableInfo.Column("top", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWaterMarks.put("left", TableInfo.Column("left", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWaterMarks.put("right", TableInfo.Column("right", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWaterMarks.put("bottom", TableInfo.Column("bottom", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWaterMarks.put("textSize", TableInfo.Column("textSize", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWaterMarks.put("textColor", TableInfo.Column("textColor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWaterMarks.put("background", TableInfo.Column("background", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWaterMarks.put("enabled", TableInfo.Column("enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWaterMarks.put("bmpSize", TableInfo.Column("bmpSize", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWaterMarks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWaterMarks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWaterMarks: TableInfo = TableInfo("water_marks", _columnsWaterMarks,
            _foreignKeysWaterMarks, _indicesWaterMarks)
        // Reads what SQLite actually holds for the table, covering its columns, foreign keys and
        // indices, so the comparison reflects the file on disk rather than the entity code.
        val _existingWaterMarks: TableInfo = read(connection, "water_marks")
        // TableInfo equality covers columns, foreign keys and indices. A column renamed, retyped,
        // made nullable or given a different default by a migration makes this false.
        if (!_infoWaterMarks.equals(_existingWaterMarks)) {
          // The failure message names the table with its entity class, then prints the expected
          // and found layouts one after the other, so the differing part can be spotted by
          // comparing the two dumps.
          return RoomOpenDelegate.ValidationResult(false,
              """
              |water_marks(com.garnelio.robot.cctv.data.local.entity.WaterMarkEntity).
              | Expected:
              |""".trimMargin() + _infoWaterMarks + """
              |
              | Found:
              |""".trimMargin() + _existingWaterMarks)
        }
        val _columnsWifiEntity: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsWifiEntity.put("ssid", TableInfo.Column("ssid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWifiEntity.put("password", TableInfo.Column("password", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWifiEntity.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWifiEntity.put("ip", TableInfo.Column("ip", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWifiEntity.put("deviceType", TableInfo.Column("deviceType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWifiEntity: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWifiEntity: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWifiEntity: TableInfo = TableInfo("WifiEntity", _columnsWifiEntity,
            _foreignKeysWifiEntity, _indicesWifiEntity)
        val _existingWifiEntity: TableInfo = read(connection, "WifiEntity")
        if (!_infoWifiEntity.equals(_existingWifiEntity)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |WifiEntity(com.garnelio.robot.cctv.data.local.entity.WifiEntity).
              | Expected:
              |""".trimMargin() + _infoWifiEntity + """
              |
              | Found:
              |""".trimMargin() + _existingWifiEntity)
        }
        val _columnsInspections: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsInspections.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("surveyedBy", TableInfo.Column("surveyedBy", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("certification", TableInfo.Column("certification", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("location", TableInfo.Column("location", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The "''" default is SQL text and has to agree with DEFAULT '' in the CREATE statement. A
        // migration that adds city without that default leaves a table this check rejects.
        _columnsInspections.put("city", TableInfo.Column("city", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("date", TableInfo.Column("date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("upstreamMh", TableInfo.Column("upstreamMh", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("downstreamMh", TableInfo.Column("downstreamMh", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("surveyDir", TableInfo.Column("surveyDir", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("surveyReason", TableInfo.Column("surveyReason", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("workOrder", TableInfo.Column("workOrder", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("flowControl", TableInfo.Column("flowControl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("preCleaning", TableInfo.Column("preCleaning", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("pipeUse", TableInfo.Column("pipeUse", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("pipeShape", TableInfo.Column("pipeShape", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("pipeMaterial", TableInfo.Column("pipeMaterial", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("pipeDia", TableInfo.Column("pipeDia", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("pipeWidth", TableInfo.Column("pipeWidth", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("pipeHeight", TableInfo.Column("pipeHeight", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("pipeLength", TableInfo.Column("pipeLength", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("pipeRelining", TableInfo.Column("pipeRelining", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("pressurePipe", TableInfo.Column("pressurePipe", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("pressureValue", TableInfo.Column("pressureValue", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("weather", TableInfo.Column("weather", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Expects the literal default 1, matching DEFAULT 1 in the inspections DDL, so rows that
        // omit isImperial store 1.
        _columnsInspections.put("isImperial", TableInfo.Column("isImperial", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("isActive", TableInfo.Column("isActive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Declared TEXT here, unlike the INTEGER inspectionId columns in the child tables; the
        // check enforces exactly this type.
        _columnsInspections.put("inspectionId", TableInfo.Column("inspectionId", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysInspections: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesInspections: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoInspections: TableInfo = TableInfo("inspections", _columnsInspections,
            _foreignKeysInspections, _indicesInspections)
        val _existingInspections: TableInfo = read(connection, "inspections")
        if (!_infoInspections.equals(_existingInspections)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |inspections(com.garnelio.robot.cctv.data.local.entity.InspectionEntity).
              | Expected:
              |""".trimMargin() + _infoInspections + """
              |
              | Found:
              |""".trimMargin() + _existingInspections)
        }
        val _columnsInspectionMedia: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsInspectionMedia.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspectionMedia.put("inspectionId", TableInfo.Column("inspectionId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspectionMedia.put("path", TableInfo.Column("path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspectionMedia.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspectionMedia.put("parentId", TableInfo.Column("parentId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysInspectionMedia: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // ForeignKey arguments are referenced table, on-delete action, on-update action, local
        // columns and referenced columns. Here that is inspections, CASCADE, NO ACTION,
        // inspectionId and id, mirroring the DDL clause.
        _foreignKeysInspectionMedia.add(TableInfo.ForeignKey("inspections", "CASCADE", "NO ACTION",
            listOf("inspectionId"), listOf("id")))
        val _indicesInspectionMedia: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are name, unique flag, columns and sort orders. The name must equal the
        // one in CREATE INDEX, and false means duplicate inspectionId values are allowed.
        _indicesInspectionMedia.add(TableInfo.Index("index_inspection_media_inspectionId", false,
            listOf("inspectionId"), listOf("ASC")))
        val _infoInspectionMedia: TableInfo = TableInfo("inspection_media", _columnsInspectionMedia,
            _foreignKeysInspectionMedia, _indicesInspectionMedia)
        val _existingInspectionMedia: TableInfo = read(connection, "inspection_media")
        if (!_infoInspectionMedia.equals(_existingInspectionMedia)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |inspection_media(com.garnelio.robot.cctv.data.local.entity.MediaEntity).
              | Expected:
              |""".trimMargin() + _infoInspectionMedia + """
              |
              | Found:
              |""".trimMargin() + _existingInspectionMedia)
        }
        val _columnsDistCount: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsDistCount.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDistCount.put("videoPath", TableInfo.Column("videoPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDistCount.put("startTime", TableInfo.Column("startTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDistCount.put("sartDis", TableInfo.Column("sartDis", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDistCount.put("finishDis", TableInfo.Column("finishDis", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDistCount.put("finishTime", TableInfo.Column("finishTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDistCount.put("countDis", TableInfo.Column("countDis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDistCount: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDistCount: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDistCount: TableInfo = TableInfo("DistCount", _columnsDistCount,
            _foreignKeysDistCount, _indicesDistCount)
        val _existingDistCount: TableInfo = read(connection, "DistCount")
        if (!_infoDistCount.equals(_existingDistCount)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |DistCount(com.garnelio.robot.cctv.data.local.entity.DistCountEntity).
              | Expected:
              |""".trimMargin() + _infoDistCount + """
              |
              | Found:
              |""".trimMargin() + _existingDistCount)
        }
        val _columnsComponentUsage: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsComponentUsage.put("macAddress", TableInfo.Column("macAddress", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsComponentUsage.put("componentType", TableInfo.Column("componentType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsComponentUsage.put("totalDurationMillis", TableInfo.Column("totalDurationMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsComponentUsage.put("totalDistanceMm", TableInfo.Column("totalDistanceMm", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysComponentUsage: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesComponentUsage: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoComponentUsage: TableInfo = TableInfo("component_usage", _columnsComponentUsage,
            _foreignKeysComponentUsage, _indicesComponentUsage)
        val _existingComponentUsage: TableInfo = read(connection, "component_usage")
        if (!_infoComponentUsage.equals(_existingComponentUsage)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |component_usage(com.garnelio.robot.cctv.data.local.entity.ComponentUsageEntity).
              | Expected:
              |""".trimMargin() + _infoComponentUsage + """
              |
              | Found:
              |""".trimMargin() + _existingComponentUsage)
        }
        val _columnsTelemetrySamples: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsTelemetrySamples.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetrySamples.put("mediaId", TableInfo.Column("mediaId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetrySamples.put("inspectionId", TableInfo.Column("inspectionId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetrySamples.put("offsetMs", TableInfo.Column("offsetMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetrySamples.put("cableDistanceMm", TableInfo.Column("cableDistanceMm", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetrySamples.put("pitchDeg", TableInfo.Column("pitchDeg", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetrySamples.put("rollDeg", TableInfo.Column("rollDeg", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The "0" defaults for triggerReason and wallClockMs must match DEFAULT 0 in the DDL; rows
        // written before these columns existed would hold 0.
        _columnsTelemetrySamples.put("triggerReason", TableInfo.Column("triggerReason", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetrySamples.put("wallClockMs", TableInfo.Column("wallClockMs", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTelemetrySamples: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Only the mediaId link is expected, so adding a foreign key on inspectionId to the DDL
        // without updating this set would fail validation.
        _foreignKeysTelemetrySamples.add(TableInfo.ForeignKey("inspection_media", "CASCADE", "NO ACTION",
            listOf("mediaId"), listOf("id")))
        val _indicesTelemetrySamples: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesTelemetrySamples.add(TableInfo.Index("index_telemetry_samples_mediaId", false,
            listOf("mediaId"), listOf("ASC")))
        _indicesTelemetrySamples.add(TableInfo.Index("index_telemetry_samples_inspectionId", false,
            listOf("inspectionId"), listOf("ASC")))
        // The column list order matters: (mediaId, offsetMs) with both ascending is a different
        // index from (offsetMs, mediaId).
        _indicesTelemetrySamples.add(TableInfo.Index("index_telemetry_samples_mediaId_offsetMs",
            false, listOf("mediaId", "offsetMs"), listOf("ASC", "ASC")))
        val _infoTelemetrySamples: TableInfo = TableInfo("telemetry_samples",
            _columnsTelemetrySamples, _foreignKeysTelemetrySamples, _indicesTelemetrySamples)
        val _existingTelemetrySamples: TableInfo = read(connection, "telemetry_samples")
        if (!_infoTelemetrySamples.equals(_existingTelemetrySamples)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |telemetry_samples(com.garnelio.robot.cctv.data.local.entity.TelemetrySampleEntity).
              | Expected:
              |""".trimMargin() + _infoTelemetrySamples + """
              |
              | Found:
              |""".trimMargin() + _existingTelemetrySamples)
        }
        val _columnsAccounts: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsAccounts.put("sid", TableInfo.Column("sid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccounts.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccounts.put("apiKey", TableInfo.Column("apiKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccounts.put("permission", TableInfo.Column("permission", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccounts.put("created", TableInfo.Column("created", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccounts.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Not-null is false while the default is '', matching `email TEXT DEFAULT ''` with no NOT
        // NULL in the DDL.
        _columnsAccounts.put("email", TableInfo.Column("email", "TEXT", false, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAccounts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAccounts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAccounts: TableInfo = TableInfo("accounts", _columnsAccounts, _foreignKeysAccounts,
            _indicesAccounts)
        val _existingAccounts: TableInfo = read(connection, "accounts")
        if (!_infoAccounts.equals(_existingAccounts)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |accounts(com.garnelio.robot.cctv.data.local.entity.AccountEntity).
              | Expected:
              |""".trimMargin() + _infoAccounts + """
              |
              | Found:
              |""".trimMargin() + _existingAccounts)
        }
        val _columnsFramePayouts: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // mediaId carries primary-key position 1 and is also the foreign-key column below, which
        // is what limits a media row to one payout row.
        _columnsFramePayouts.put("mediaId", TableInfo.Column("mediaId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFramePayouts.put("inspectionId", TableInfo.Column("inspectionId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The payout data is kept as one required BLOB per row, so validation sees a single BLOB
        // column rather than one row per frame.
        _columnsFramePayouts.put("payoutsMm", TableInfo.Column("payoutsMm", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFramePayouts.put("frameCount", TableInfo.Column("frameCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFramePayouts.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFramePayouts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysFramePayouts.add(TableInfo.ForeignKey("inspection_media", "CASCADE", "NO ACTION",
            listOf("mediaId"), listOf("id")))
        val _indicesFramePayouts: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesFramePayouts.add(TableInfo.Index("index_frame_payouts_mediaId", false,
            listOf("mediaId"), listOf("ASC")))
        val _infoFramePayouts: TableInfo = TableInfo("frame_payouts", _columnsFramePayouts,
            _foreignKeysFramePayouts, _indicesFramePayouts)
        val _existingFramePayouts: TableInfo = read(connection, "frame_payouts")
        if (!_infoFramePayouts.equals(_existingFramePayouts)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |frame_payouts(com.garnelio.robot.cctv.data.local.entity.FramePayoutEntity).
              | Expected:
              |""".trimMargin() + _infoFramePayouts + """
              |
              | Found:
              |""".trimMargin() + _existingFramePayouts)
        }
        // Reached only when all nine tables matched; the null message means there is nothing to
        // report.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    // Room keeps the returned delegate and calls its methods itself; nothing else in this class
    // holds a reference to it.
    return _openDelegate
  }

  /**
   * Observers are notified about writes to these nine tables. The shadow-table and view maps stay
   * empty because the schema declares no FTS tables and no views.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // A table left out of this list would still be written to, but observers would not be notified
    // when it changes.
    return InvalidationTracker(this as RoomDatabase, _shadowTablesMap, _viewTables, "water_marks", "WifiEntity", "inspections", "inspection_media", "DistCount", "component_usage", "telemetry_samples", "accounts", "frame_payouts")
  }

  /**
   * The true flag marks that the schema has foreign keys, so Room defers their checks while it
   * deletes rows from the listed tables. Child rows such as telemetry_samples can then be cleared
   * even though inspections and inspection_media are emptied earlier in the list.
   */
  public override fun clearAllTables() {
    super.performClear(true, "water_marks", "WifiEntity", "inspections", "inspection_media", "DistCount", "component_usage", "telemetry_samples", "accounts", "frame_payouts")
  }

  /**
   * Maps the DAO interface to the converter classes its implementation declares, so Room can check
   * at build time that every required converter instance was supplied.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(GarnelioDao::class, GarnelioDao_Impl.requiredConverters)
    return _typeConvertersMap
  }

  /**
   * Returns an empty set because none of the listed auto-migrations needs a spec class.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> =
        mutableSetOf<KClass<out AutoMigrationSpec>>()
    return _autoMigrationSpecsSet
  }

  public override
      /**
       * The spec map is not read, since every migration here is built with no arguments. Room
       * picks a chain from these steps: a file at version 4 runs 4_5 through 10_11, seven steps,
       * to reach 11.
       */
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    // The steps run in version order from 1 up to 11.
    _autoMigrations.add(AppDatabase_AutoMigration_1_2_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_2_3_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_3_4_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_4_5_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_5_6_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_6_7_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_7_8_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_8_9_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_9_10_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_10_11_Impl())
    return _autoMigrations
  }

  /**
   * Every caller gets the same DAO instance from the lazy holder.
   */
  public override fun garnelioDao(): GarnelioDao = _garnelioDao.value
}
