/*
 * Maps the app's watermarks, Wi-Fi configs, inspections and their media, distance counts,
 * component usage totals, telemetry samples, frame payout arrays and accounts to SQLite tables
 * through Room. Each write hands an entity to one of the adapter objects built in init, and that
 * adapter's query text and bind calls must name the same columns in the same order. Reads prepare
 * SQL, find column positions by name, step through rows and rebuild entities, decoding blobs, text
 * and 0/1 integers with one shared CrawlerConverters. Flow reads run again when Room reports a
 * change to the tables they name. Inspection-with-media reads make two passes over one statement,
 * and fetchInspectionMedia fills the media lists between them.
 */
package com.garnelio.robot.cctv.data.local.dao

import android.util.Size
import androidx.collection.LongSparseArray
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchLongSparseArray
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.garnelio.robot.cctv.data.local.converter.CrawlerConverters
import com.garnelio.robot.cctv.data.local.entity.AccountEntity
import com.garnelio.robot.cctv.data.local.entity.ComponentUsageEntity
import com.garnelio.robot.cctv.data.local.entity.DistCountEntity
import com.garnelio.robot.cctv.data.local.entity.FramePayoutEntity
import com.garnelio.robot.cctv.data.local.entity.InspectionEntity
import com.garnelio.robot.cctv.data.local.entity.InspectionWithMedia
import com.garnelio.robot.cctv.data.local.entity.MediaEntity
import com.garnelio.robot.cctv.data.local.entity.MediaType
import com.garnelio.robot.cctv.data.local.entity.TelemetrySampleEntity
import com.garnelio.robot.cctv.data.local.entity.WaterMarkEntity
import com.garnelio.robot.cctv.data.local.entity.WifiEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements GarnelioDao on one RoomDatabase. Writes run through performSuspending with a read-only
 * flag of false and a transaction flag of true, so each write call, including a list insert,
 * commits or rolls back as one unit. Plain reads pass true and false and run outside a
 * transaction.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class GarnelioDao_Impl(
  __db: RoomDatabase,
) : GarnelioDao {
  /**
   * Kept for the lifetime of the DAO. performSuspending, performInTransactionSuspending and
   * createFlow each take it to borrow a connection, and createFlow also uses it to learn when a
   * watched table is invalidated.
   */
  private val __db: RoomDatabase

  /**
   * Both binds and reads use this one converter instance, so a bitmap, point, size, float array or
   * string map is read back with the same encoding it was written with. Rows already on disk keep
   * the encoding that was in force when they were stored, so the decoding half of
   * CrawlerConverters has to keep accepting it.
   */
  private val __crawlerConverters: CrawlerConverters = CrawlerConverters()

  /**
   * Backs both insertOrUpdate overloads. With OR REPLACE, if an incoming watermark clashes with a
   * stored row on a unique or primary key, SQLite deletes the stored row before inserting, so a
   * duplicate key does not raise an error.
   */
  private val __insertAdapterOfWaterMarkEntity: EntityInsertAdapter<WaterMarkEntity>

  /**
   * Backs insertOrUpdateWifi. Like the watermark adapter, it replaces a clashing row instead of
   * failing.
   */
  private val __insertAdapterOfWifiEntity: EntityInsertAdapter<WifiEntity>

  /**
   * Backs _insertInspection. It shares bindInspection with the update adapter below, so both fill
   * their placeholders the same way.
   */
  private val __insertAdapterOfInspectionEntity: EntityInsertAdapter<InspectionEntity>

  /**
   * Backs _updateInspection. handle returns how many rows the UPDATE changed, so a result of 0
   * means no row had the entity's id.
   */
  private val __updateAdapterOfInspectionEntity: EntityDeleteOrUpdateAdapter<InspectionEntity>

  /**
   * Backs insertMedia, which needs the returned rowid, and insertMediaList, which does not.
   */
  private val __insertAdapterOfMediaEntity: EntityInsertAdapter<MediaEntity>

  /**
   * Backs insertDistCount and its returned rowid.
   */
  private val __insertAdapterOfDistCountEntity: EntityInsertAdapter<DistCountEntity>

  /**
   * Backs insertOrUpdateUsageStats. No id passes through nullif here, so the values the caller
   * supplies decide which stored row, if any, is replaced.
   */
  private val __insertAdapterOfComponentUsageEntity: EntityInsertAdapter<ComponentUsageEntity>

  /**
   * Backs insertTelemetrySamples, which passes whole lists.
   */
  private val __insertAdapterOfTelemetrySampleEntity: EntityInsertAdapter<TelemetrySampleEntity>

  /**
   * Backs insertFramePayout.
   */
  private val __insertAdapterOfFramePayoutEntity: EntityInsertAdapter<FramePayoutEntity>

  /**
   * Backs insertAccounts.
   */
  private val __insertAdapterOfAccountEntity: EntityInsertAdapter<AccountEntity>

  /**
   * Backs insertDefaultsIfMissing. It has the same columns and binds as
   * __insertAdapterOfWaterMarkEntity, but its OR IGNORE clause keeps the stored row on a clash and
   * drops the new one without an error.
   */
  private val __insertOrIgnoreAdapterOfWaterMarkEntity: EntityInsertAdapter<WaterMarkEntity>
  /**
   * Every field above except the converter is assigned here. __crawlerConverters is declared and
   * initialised before this block, so it is ready by the time any adapter's bind reads it.
   */
  init {
    this.__db = __db
    // The bind below fills positions 1 to 15 in this column order: key, lable, text, bmp, point,
    // gravity, top, left, right, bottom, textSize, textColor, background, enabled, bmpSize. Moving
    // or adding a column means changing the query text, this bind and the insert-or-ignore copy
    // together.
    this.__insertAdapterOfWaterMarkEntity = object : EntityInsertAdapter<WaterMarkEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `water_marks` (`key`,`lable`,`text`,`bmp`,`point`,`gravity`,`top`,`left`,`right`,`bottom`,`textSize`,`textColor`,`background`,`enabled`,`bmpSize`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Runs once per watermark on a statement prepared from createQuery. Nullable fields get an
      // explicit bindNull, so a NULL cell reads back as Kotlin null.
      protected override fun bind(statement: SQLiteStatement, entity: WaterMarkEntity) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.lable)
        statement.bindText(3, entity.text)
        // fromBitmap returns a nullable array. A null result is stored as SQL NULL, and the
        // readers then pass that null straight to toBitmap.
        val _tmpBmp: ByteArray? = __crawlerConverters.fromBitmap(entity.bmp)
        if (_tmpBmp == null) {
          statement.bindNull(4)
        } else {
          statement.bindBlob(4, _tmpBmp)
        }
        // This column has no null branch. The text from fromPoint is bound as it is, and readers
        // decode it with toPoint.
        statement.bindText(5, __crawlerConverters.fromPoint(entity.point))
        // gravity is optional. When it is absent the cell is NULL, and readers turn NULL back into
        // null rather than 0.
        val _tmpGravity: Int? = entity.gravity
        if (_tmpGravity == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpGravity.toLong())
        }
        // The four margins are Ints widened to Long for bindLong, and readers narrow them back
        // with toInt.
        statement.bindLong(7, entity.top.toLong())
        statement.bindLong(8, entity.left.toLong())
        statement.bindLong(9, entity.right.toLong())
        statement.bindLong(10, entity.bottom.toLong())
        // textSize is a Float stored as a double. Readers call getDouble and then toFloat, so
        // 14.5f goes in as 14.5 and comes back as 14.5f.
        statement.bindDouble(11, entity.textSize.toDouble())
        statement.bindLong(12, entity.textColor.toLong())
        statement.bindLong(13, entity.background.toLong())
        // Booleans are stored as 1 or 0, and readers map any nonzero value to true.
        val _tmp: Int = if (entity.enabled) 1 else 0
        statement.bindLong(14, _tmp.toLong())
        val _tmpBmpSize: Size? = entity.bmpSize
        // fromSize is only called on a non-null Size. A missing size is bound as NULL at position
        // 15.
        val _tmpBmpSize_1: String? = if (_tmpBmpSize == null) null else __crawlerConverters.fromSize(_tmpBmpSize)
        if (_tmpBmpSize_1 == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpBmpSize_1)
        }
      }
    }
    // Binds ssid and type as required text, and password, ip and deviceType as text or NULL, in
    // column order 1 to 5. getWifiConfig and getWifiConfigs reverse the same nullability when
    // reading.
    this.__insertAdapterOfWifiEntity = object : EntityInsertAdapter<WifiEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `WifiEntity` (`ssid`,`password`,`type`,`ip`,`deviceType`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WifiEntity) {
        statement.bindText(1, entity.ssid)
        val _tmpPassword: String? = entity.password
        if (_tmpPassword == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpPassword)
        }
        statement.bindText(3, entity.type)
        val _tmpIp: String? = entity.ip
        if (_tmpIp == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpIp)
        }
        val _tmpDeviceType: String? = entity.deviceType
        if (_tmpDeviceType == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpDeviceType)
        }
      }
    }
    // Position 1 is wrapped in nullif(?, 0). An entity whose id is 0 inserts a NULL id, so SQLite
    // picks one. Any other id is written as given, and if it clashes with a stored row under OR
    // REPLACE, that row is removed first. bindInspection fills the other 28 placeholders in column
    // order.
    this.__insertAdapterOfInspectionEntity = object : EntityInsertAdapter<InspectionEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `inspections` (`id`,`surveyedBy`,`certification`,`location`,`city`,`date`,`notes`,`upstreamMh`,`downstreamMh`,`surveyDir`,`surveyReason`,`workOrder`,`flowControl`,`preCleaning`,`pipeUse`,`pipeShape`,`pipeMaterial`,`pipeDia`,`pipeWidth`,`pipeHeight`,`pipeLength`,`pipeRelining`,`pressurePipe`,`pressureValue`,`createdAt`,`weather`,`isImperial`,`isActive`,`inspectionId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Delegates to bindInspection so that insert and update fill positions 1 to 29 the same way.
      protected override fun bind(statement: SQLiteStatement, entity: InspectionEntity) = bindInspection(statement, entity)
    }
    // The SET list repeats the insert's 29 columns in the same order, so bindInspection serves
    // both, and the WHERE clause adds one more placeholder. OR ABORT makes a constraint failure
    // abort this statement with an error instead of replacing anything.
    this.__updateAdapterOfInspectionEntity = object : EntityDeleteOrUpdateAdapter<InspectionEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `inspections` SET `id` = ?,`surveyedBy` = ?,`certification` = ?,`location` = ?,`city` = ?,`date` = ?,`notes` = ?,`upstreamMh` = ?,`downstreamMh` = ?,`surveyDir` = ?,`surveyReason` = ?,`workOrder` = ?,`flowControl` = ?,`preCleaning` = ?,`pipeUse` = ?,`pipeShape` = ?,`pipeMaterial` = ?,`pipeDia` = ?,`pipeWidth` = ?,`pipeHeight` = ?,`pipeLength` = ?,`pipeRelining` = ?,`pressurePipe` = ?,`pressureValue` = ?,`createdAt` = ?,`weather` = ?,`isImperial` = ?,`isActive` = ?,`inspectionId` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: InspectionEntity) {
        // Positions 1 to 29 become the new values, including id itself at position 1, which is not
        // wrapped in nullif here.
        bindInspection(statement, entity)
        // Position 30 selects the row. For an entity with id 7, the statement sets id = 7 and the
        // other 28 columns WHERE id = 7, so the row keeps its key.
        statement.bindLong(30, entity.id)
      }
    }
    // id at position 1 goes through nullif, so media created with id 0 get an id from SQLite.
    // inspectionId is the value fetchInspectionMedia groups media by, and parentId is optional.
    this.__insertAdapterOfMediaEntity = object : EntityInsertAdapter<MediaEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `inspection_media` (`id`,`inspectionId`,`path`,`type`,`parentId`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MediaEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.inspectionId)
        statement.bindText(3, entity.path)
        // The enum is stored by name through __MediaType_enumToString. Readers reverse it with
        // __MediaType_stringToEnum, which throws on any other text.
        val _tmp: String = __MediaType_enumToString(entity.type)
        statement.bindText(4, _tmp)
        val _tmpParentId: Long? = entity.parentId
        // parentId is optional, and readers restore a NULL cell as null.
        if (_tmpParentId == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpParentId)
        }
      }
    }
    this.__insertAdapterOfDistCountEntity = object : EntityInsertAdapter<DistCountEntity>() {
      // The key is `id`, and it passes through nullif(?, 0), so an id of 0 gets a new key.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `DistCount` (`id`,`videoPath`,`startTime`,`sartDis`,`finishDis`,`finishTime`,`countDis`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      // sartDis and finishDis are Floats widened to doubles. The other fields after videoPath are
      // bound as integers.
      protected override fun bind(statement: SQLiteStatement, entity: DistCountEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.videoPath)
        statement.bindLong(3, entity.startTime)
        statement.bindDouble(4, entity.sartDis.toDouble())
        statement.bindDouble(5, entity.finishDis.toDouble())
        statement.bindLong(6, entity.finishTime)
        statement.bindLong(7, entity.countDis)
      }
    }
    // All four columns come straight from the entity, so an upsert stores the given totals exactly
    // as passed. It does not add them to the totals of a stored row.
    this.__insertAdapterOfComponentUsageEntity = object : EntityInsertAdapter<ComponentUsageEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `component_usage` (`macAddress`,`componentType`,`totalDurationMillis`,`totalDistanceMm`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ComponentUsageEntity) {
        statement.bindText(1, entity.macAddress)
        // componentType is an Int widened for bindLong, and getUsageStatsByMac narrows it back.
        statement.bindLong(2, entity.componentType.toLong())
        statement.bindLong(3, entity.totalDurationMillis)
        statement.bindLong(4, entity.totalDistanceMm)
      }
    }
    // Only id passes through nullif. mediaId and inspectionId are bound as given, and they are the
    // values that getTelemetrySamplesByMedia, getTelemetrySamplesByInspection and
    // countTelemetrySamples filter on.
    this.__insertAdapterOfTelemetrySampleEntity = object : EntityInsertAdapter<TelemetrySampleEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `telemetry_samples` (`id`,`mediaId`,`inspectionId`,`offsetMs`,`cableDistanceMm`,`pitchDeg`,`rollDeg`,`triggerReason`,`wallClockMs`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TelemetrySampleEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.mediaId)
        statement.bindLong(3, entity.inspectionId)
        statement.bindLong(4, entity.offsetMs)
        // The three measurement Floats are widened to doubles, and readers turn them back with
        // toFloat.
        statement.bindDouble(5, entity.cableDistanceMm.toDouble())
        statement.bindDouble(6, entity.pitchDeg.toDouble())
        statement.bindDouble(7, entity.rollDeg.toDouble())
        // triggerReason is an Int stored as an integer and narrowed again on read.
        statement.bindLong(8, entity.triggerReason.toLong())
        statement.bindLong(9, entity.wallClockMs)
      }
    }
    // No nullif and no generated key: mediaId is bound exactly as given, and getFramePayout looks
    // rows up by it.
    this.__insertAdapterOfFramePayoutEntity = object : EntityInsertAdapter<FramePayoutEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `frame_payouts` (`mediaId`,`inspectionId`,`payoutsMm`,`frameCount`,`createdAt`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FramePayoutEntity) {
        statement.bindLong(1, entity.mediaId)
        statement.bindLong(2, entity.inspectionId)
        // fromFloatArray packs the FloatArray into a blob. A null result is stored as NULL, and
        // getFramePayout hands that null back to toFloatArray.
        val _tmpPayoutsMm: ByteArray? = __crawlerConverters.fromFloatArray(entity.payoutsMm)
        if (_tmpPayoutsMm == null) {
          statement.bindNull(3)
        } else {
          statement.bindBlob(3, _tmpPayoutsMm)
        }
        // frameCount is an Int widened for bindLong and stored in its own column beside the blob.
        statement.bindLong(4, entity.frameCount.toLong())
        statement.bindLong(5, entity.createdAt)
      }
    }
    // Binds five required text columns, updatedAt as an integer and email as text or NULL.
    // getAllAccounts sorts by the integer written at position 6.
    this.__insertAdapterOfAccountEntity = object : EntityInsertAdapter<AccountEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `accounts` (`sid`,`name`,`apiKey`,`permission`,`created`,`updatedAt`,`email`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AccountEntity) {
        statement.bindText(1, entity.sid)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.apiKey)
        statement.bindText(4, entity.permission)
        statement.bindText(5, entity.created)
        statement.bindLong(6, entity.updatedAt)
        val _tmpEmail: String? = entity.email
        if (_tmpEmail == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpEmail)
        }
      }
    }
    // Same 15 columns and the same bind body as the REPLACE adapter; only the conflict clause
    // differs. A stored row with a clashing key stays as it is, and the incoming one is dropped
    // without an error.
    this.__insertOrIgnoreAdapterOfWaterMarkEntity = object : EntityInsertAdapter<WaterMarkEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `water_marks` (`key`,`lable`,`text`,`bmp`,`point`,`gravity`,`top`,`left`,`right`,`bottom`,`textSize`,`textColor`,`background`,`enabled`,`bmpSize`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Any change to the watermark bind above has to be made here too, or the two adapters will
      // store the same entity differently.
      protected override fun bind(statement: SQLiteStatement, entity: WaterMarkEntity) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.lable)
        statement.bindText(3, entity.text)
        val _tmpBmp: ByteArray? = __crawlerConverters.fromBitmap(entity.bmp)
        if (_tmpBmp == null) {
          statement.bindNull(4)
        } else {
          statement.bindBlob(4, _tmpBmp)
        }
        statement.bindText(5, __crawlerConverters.fromPoint(entity.point))
        val _tmpGravity: Int? = entity.gravity
        if (_tmpGravity == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpGravity.toLong())
        }
        statement.bindLong(7, entity.top.toLong())
        statement.bindLong(8, entity.left.toLong())
        statement.bindLong(9, entity.right.toLong())
        statement.bindLong(10, entity.bottom.toLong())
        statement.bindDouble(11, entity.textSize.toDouble())
        statement.bindLong(12, entity.textColor.toLong())
        statement.bindLong(13, entity.background.toLong())
        val _tmp: Int = if (entity.enabled) 1 else 0
        statement.bindLong(14, _tmp.toLong())
        val _tmpBmpSize: Size? = entity.bmpSize
        val _tmpBmpSize_1: String? = if (_tmpBmpSize == null) null else __crawlerConverters.fromSize(_tmpBmpSize)
        if (_tmpBmpSize_1 == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpBmpSize_1)
        }
      }
    }
  }

  /**
   * Upserts one watermark through the REPLACE adapter inside a write transaction. There is no
   * return value, so the caller cannot tell an insert from a replacement.
   */
  public override suspend fun insertOrUpdate(waterMark: WaterMarkEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWaterMarkEntity.insert(_connection, waterMark)
  }

  /**
   * The adapter runs its statement once per item, in list order. If two items share a key, the
   * later one is the one left stored. An empty list changes nothing.
   */
  public override suspend fun insertOrUpdate(list: List<WaterMarkEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWaterMarkEntity.insert(_connection, list)
  }

  /**
   * Keys already stored keep their values. If the list itself repeats a key, the first item wins,
   * which is the opposite of insertOrUpdate(list).
   */
  public override suspend fun insertDefaultsIfMissing(list: List<WaterMarkEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertOrIgnoreAdapterOfWaterMarkEntity.insert(_connection, list)
  }

  /**
   * Upserts one Wi-Fi config. Flows from getWifiConfig and getWifiConfigs emit again after it
   * commits, because both watch WifiEntity.
   */
  public override suspend fun insertOrUpdateWifi(config: WifiEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWifiEntity.insert(_connection, config)
  }

  /**
   * Returns the rowid SQLite reports for the insert. For an entity with id 0, this is the key
   * SQLite just assigned.
   */
  public override suspend fun _insertInspection(inspection: InspectionEntity): Long = performSuspending(__db, false, true) { _connection ->
    return@performSuspending __insertAdapterOfInspectionEntity.insertAndReturnId(_connection,
        inspection)
  }

  /** Updates the row in place: no delete, so its media and samples stay. */
  public override suspend fun _updateInspection(inspection: InspectionEntity): Int = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfInspectionEntity.handle(_connection, inspection)
  }

  /**
   * Returns the rowid of the stored media row. For media built with id 0, this is the id SQLite
   * just assigned.
   */
  public override suspend fun insertMedia(media: MediaEntity): Long = performSuspending(__db, false, true) { _connection ->
    return@performSuspending __insertAdapterOfMediaEntity.insertAndReturnId(_connection, media)
  }

  /**
   * Inserts the whole list, running the statement once per item inside one write transaction. The
   * new ids are not returned; only insertMedia hands an id back.
   */
  public override suspend fun insertMediaList(list: List<MediaEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMediaEntity.insert(_connection, list)
  }

  /**
   * Returns the rowid of the stored row. An id of 0 is first turned into NULL by the query.
   */
  public override suspend fun insertDistCount(distCount: DistCountEntity): Long = performSuspending(__db, false, true) { _connection ->
    return@performSuspending __insertAdapterOfDistCountEntity.insertAndReturnId(_connection,
        distCount)
  }

  /**
   * Stores the entity's totals exactly as passed and replaces a clashing row. The old totals are
   * not read here.
   */
  public override suspend fun insertOrUpdateUsageStats(stats: ComponentUsageEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfComponentUsageEntity.insert(_connection, stats)
  }

  /**
   * Samples are inserted one at a time in list order inside a single write transaction. Each
   * sample with id 0 gets its own new key.
   */
  public override suspend fun insertTelemetrySamples(samples: List<TelemetrySampleEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTelemetrySampleEntity.insert(_connection, samples)
  }

  /**
   * Stores one payout row. With OR REPLACE, a later payout that clashes on a key replaces the
   * earlier one.
   */
  public override suspend fun insertFramePayout(entity: FramePayoutEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFramePayoutEntity.insert(_connection, entity)
  }

  /**
   * Upserts each account in the list, in order. An empty list writes nothing.
   */
  public override suspend fun insertAccounts(accounts: List<AccountEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAccountEntity.insert(_connection, accounts)
  }

  /**
   * Runs the interface's default insertInspection body inside performInTransactionSuspending. Any
   * reads and writes that body makes through this DAO commit together, or are all rolled back if
   * it throws.
   */
  public override suspend fun insertInspection(inspection: InspectionEntity): Long = performInTransactionSuspending(__db) {
    super.insertInspection(inspection)
  }

  /**
   * Same pattern for makeInspectionActive: the default body runs as one transaction, so other
   * readers never see its intermediate steps committed on their own.
   */
  public override suspend fun makeInspectionActive(id: Long): Unit = performInTransactionSuspending(__db) {
    super.makeInspectionActive(id)
  }

  /**
   * Passes the four arguments unchanged to the interface's default updateUsage, which runs inside
   * one transaction like the two methods above.
   */
  public override suspend fun updateUsage(
    mac: String,
    type: Int,
    duration: Long,
    distance: Long,
  ): Unit = performInTransactionSuspending(__db) {
    // The super call reaches the interface body. Calling updateUsage without super would recurse
    // into this override.
    super.updateUsage(mac, type, duration, distance)
  }

  /**
   * Emits the whole watermark table as a list and queries again whenever water_marks is
   * invalidated, for example after insertOrUpdate, insertDefaultsIfMissing or deleteByKey commit.
   * There is no ORDER BY, so row order is whatever SQLite returns.
   */
  public override fun getAllWaterMarks(): Flow<List<WaterMarkEntity>> {
    val _sql: String = "SELECT * FROM water_marks"
    // false means each run is not wrapped in a transaction. The array names the only table whose
    // changes trigger a new emission.
    return createFlow(__db, false, arrayOf("water_marks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once, before stepping, so the loop reads by
        // index. If a column is missing from the SELECT * result, getColumnIndexOrThrow throws.
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfLable: Int = getColumnIndexOrThrow(_stmt, "lable")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfBmp: Int = getColumnIndexOrThrow(_stmt, "bmp")
        val _columnIndexOfPoint: Int = getColumnIndexOrThrow(_stmt, "point")
        val _columnIndexOfGravity: Int = getColumnIndexOrThrow(_stmt, "gravity")
        val _columnIndexOfTop: Int = getColumnIndexOrThrow(_stmt, "top")
        val _columnIndexOfLeft: Int = getColumnIndexOrThrow(_stmt, "left")
        val _columnIndexOfRight: Int = getColumnIndexOrThrow(_stmt, "right")
        val _columnIndexOfBottom: Int = getColumnIndexOrThrow(_stmt, "bottom")
        val _columnIndexOfTextSize: Int = getColumnIndexOrThrow(_stmt, "textSize")
        val _columnIndexOfTextColor: Int = getColumnIndexOrThrow(_stmt, "textColor")
        val _columnIndexOfBackground: Int = getColumnIndexOrThrow(_stmt, "background")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfBmpSize: Int = getColumnIndexOrThrow(_stmt, "bmpSize")
        val _result: MutableList<WaterMarkEntity> = mutableListOf()
        // step returns false after the last row, so an empty table gives an empty list, not null.
        while (_stmt.step()) {
          val _item: WaterMarkEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpLable: String
          _tmpLable = _stmt.getText(_columnIndexOfLable)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpBmp: ByteArray?
          if (_stmt.isNull(_columnIndexOfBmp)) {
            _tmpBmp = null
          } else {
            _tmpBmp = _stmt.getBlob(_columnIndexOfBmp)
          }
          // toBitmap receives null whenever the bmp cell is NULL, which matches how the insert
          // adapters store a null bitmap.
          val _tmpBmp_1 = __crawlerConverters.toBitmap(_tmpBmp)
          val _tmpPoint: String
          _tmpPoint = _stmt.getText(_columnIndexOfPoint)
          // The point text is always present in a stored row and goes straight to toPoint.
          val _tmpPoint_1 = __crawlerConverters.toPoint(_tmpPoint)
          val _tmpGravity: Int?
          if (_stmt.isNull(_columnIndexOfGravity)) {
            _tmpGravity = null
          } else {
            // The integer cell is narrowed to Int. Only a non-NULL cell is read, so a NULL gravity
            // stays null rather than becoming 0.
            _tmpGravity = _stmt.getLong(_columnIndexOfGravity).toInt()
          }
          val _tmpTop: Int
          _tmpTop = _stmt.getLong(_columnIndexOfTop).toInt()
          val _tmpLeft: Int
          _tmpLeft = _stmt.getLong(_columnIndexOfLeft).toInt()
          val _tmpRight: Int
          _tmpRight = _stmt.getLong(_columnIndexOfRight).toInt()
          val _tmpBottom: Int
          _tmpBottom = _stmt.getLong(_columnIndexOfBottom).toInt()
          val _tmpTextSize: Float
          // Read as a double and narrowed to Float, which undoes the widening done in bind.
          _tmpTextSize = _stmt.getDouble(_columnIndexOfTextSize).toFloat()
          val _tmpTextColor: Int
          _tmpTextColor = _stmt.getLong(_columnIndexOfTextColor).toInt()
          val _tmpBackground: Int
          _tmpBackground = _stmt.getLong(_columnIndexOfBackground).toInt()
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          // 0 maps to false and any other stored value to true.
          _tmpEnabled = _tmp != 0
          val _tmpBmpSize: String?
          if (_stmt.isNull(_columnIndexOfBmpSize)) {
            _tmpBmpSize = null
          } else {
            _tmpBmpSize = _stmt.getText(_columnIndexOfBmpSize)
          }
          val _tmpBmpSize_1: Size?
          if (_tmpBmpSize != null) {
            _tmpBmpSize_1 = __crawlerConverters.toSize(_tmpBmpSize)
          } else {
            _tmpBmpSize_1 = null
          }
          // The argument order must match the WaterMarkEntity constructor. The values line up with
          // the 15 insert columns in the same order.
          _item = WaterMarkEntity(_tmpKey,_tmpLable,_tmpText,_tmpBmp_1,_tmpPoint_1,_tmpGravity,_tmpTop,_tmpLeft,_tmpRight,_tmpBottom,_tmpTextSize,_tmpTextColor,_tmpBackground,_tmpEnabled,_tmpBmpSize_1)
          _result.add(_item)
        }
        return@createFlow _result
      } finally {
        // The statement is closed in finally, so it is released even if a converter or
        // getColumnIndexOrThrow throws partway through.
        _stmt.close()
      }
    }
  }

  /**
   * Reads at most one watermark by exact key, as a one-off suspend call rather than a Flow.
   * Returns null when no row matches.
   */
  public override suspend fun getWaterMarkByKey(key: String): WaterMarkEntity? {
    val _sql: String = "SELECT * FROM water_marks WHERE `key` = ?"
    // true and false make this a read-only call that runs outside a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The key is bound as a parameter rather than pasted into the SQL, so its characters are
        // compared as plain text by the = test.
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfLable: Int = getColumnIndexOrThrow(_stmt, "lable")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfBmp: Int = getColumnIndexOrThrow(_stmt, "bmp")
        val _columnIndexOfPoint: Int = getColumnIndexOrThrow(_stmt, "point")
        val _columnIndexOfGravity: Int = getColumnIndexOrThrow(_stmt, "gravity")
        val _columnIndexOfTop: Int = getColumnIndexOrThrow(_stmt, "top")
        val _columnIndexOfLeft: Int = getColumnIndexOrThrow(_stmt, "left")
        val _columnIndexOfRight: Int = getColumnIndexOrThrow(_stmt, "right")
        val _columnIndexOfBottom: Int = getColumnIndexOrThrow(_stmt, "bottom")
        val _columnIndexOfTextSize: Int = getColumnIndexOrThrow(_stmt, "textSize")
        val _columnIndexOfTextColor: Int = getColumnIndexOrThrow(_stmt, "textColor")
        val _columnIndexOfBackground: Int = getColumnIndexOrThrow(_stmt, "background")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfBmpSize: Int = getColumnIndexOrThrow(_stmt, "bmpSize")
        val _result: WaterMarkEntity?
        if (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpLable: String
          _tmpLable = _stmt.getText(_columnIndexOfLable)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpBmp: ByteArray?
          if (_stmt.isNull(_columnIndexOfBmp)) {
            _tmpBmp = null
          } else {
            _tmpBmp = _stmt.getBlob(_columnIndexOfBmp)
          }
          val _tmpBmp_1 = __crawlerConverters.toBitmap(_tmpBmp)
          val _tmpPoint: String
          _tmpPoint = _stmt.getText(_columnIndexOfPoint)
          val _tmpPoint_1 = __crawlerConverters.toPoint(_tmpPoint)
          val _tmpGravity: Int?
          if (_stmt.isNull(_columnIndexOfGravity)) {
            _tmpGravity = null
          } else {
            _tmpGravity = _stmt.getLong(_columnIndexOfGravity).toInt()
          }
          val _tmpTop: Int
          _tmpTop = _stmt.getLong(_columnIndexOfTop).toInt()
          val _tmpLeft: Int
          _tmpLeft = _stmt.getLong(_columnIndexOfLeft).toInt()
          val _tmpRight: Int
          _tmpRight = _stmt.getLong(_columnIndexOfRight).toInt()
          val _tmpBottom: Int
          _tmpBottom = _stmt.getLong(_columnIndexOfBottom).toInt()
          val _tmpTextSize: Float
          _tmpTextSize = _stmt.getDouble(_columnIndexOfTextSize).toFloat()
          val _tmpTextColor: Int
          _tmpTextColor = _stmt.getLong(_columnIndexOfTextColor).toInt()
          val _tmpBackground: Int
          _tmpBackground = _stmt.getLong(_columnIndexOfBackground).toInt()
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpBmpSize: String?
          if (_stmt.isNull(_columnIndexOfBmpSize)) {
            _tmpBmpSize = null
          } else {
            _tmpBmpSize = _stmt.getText(_columnIndexOfBmpSize)
          }
          val _tmpBmpSize_1: Size?
          if (_tmpBmpSize != null) {
            _tmpBmpSize_1 = __crawlerConverters.toSize(_tmpBmpSize)
          } else {
            _tmpBmpSize_1 = null
          }
          _result = WaterMarkEntity(_tmpKey,_tmpLable,_tmpText,_tmpBmp_1,_tmpPoint_1,_tmpGravity,_tmpTop,_tmpLeft,_tmpRight,_tmpBottom,_tmpTextSize,_tmpTextColor,_tmpBackground,_tmpEnabled,_tmpBmpSize_1)
        } else {
          // No row for this key gives null.
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the config for one ssid, or null when none is stored. It emits again on any change to
   * WifiEntity, even when the change was to a different ssid.
   */
  public override fun getWifiConfig(ssid: String): Flow<WifiEntity?> {
    val _sql: String = "SELECT * FROM WifiEntity WHERE ssid = ?"
    return createFlow(__db, false, arrayOf("WifiEntity")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ssid)
        val _columnIndexOfSsid: Int = getColumnIndexOrThrow(_stmt, "ssid")
        val _columnIndexOfPassword: Int = getColumnIndexOrThrow(_stmt, "password")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfIp: Int = getColumnIndexOrThrow(_stmt, "ip")
        val _columnIndexOfDeviceType: Int = getColumnIndexOrThrow(_stmt, "deviceType")
        val _result: WifiEntity?
        if (_stmt.step()) {
          val _tmpSsid: String
          _tmpSsid = _stmt.getText(_columnIndexOfSsid)
          val _tmpPassword: String?
          if (_stmt.isNull(_columnIndexOfPassword)) {
            _tmpPassword = null
          } else {
            _tmpPassword = _stmt.getText(_columnIndexOfPassword)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpIp: String?
          if (_stmt.isNull(_columnIndexOfIp)) {
            _tmpIp = null
          } else {
            _tmpIp = _stmt.getText(_columnIndexOfIp)
          }
          val _tmpDeviceType: String?
          if (_stmt.isNull(_columnIndexOfDeviceType)) {
            _tmpDeviceType = null
          } else {
            _tmpDeviceType = _stmt.getText(_columnIndexOfDeviceType)
          }
          _result = WifiEntity(_tmpSsid,_tmpPassword,_tmpType,_tmpIp,_tmpDeviceType)
        } else {
          // A missing ssid produces a null emission rather than no emission.
          _result = null
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every stored config as a list after each change to WifiEntity. There is no ORDER BY, so
   * the order is SQLite's.
   */
  public override fun getWifiConfigs(): Flow<List<WifiEntity>> {
    val _sql: String = "SELECT * FROM WifiEntity"
    return createFlow(__db, false, arrayOf("WifiEntity")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfSsid: Int = getColumnIndexOrThrow(_stmt, "ssid")
        val _columnIndexOfPassword: Int = getColumnIndexOrThrow(_stmt, "password")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfIp: Int = getColumnIndexOrThrow(_stmt, "ip")
        val _columnIndexOfDeviceType: Int = getColumnIndexOrThrow(_stmt, "deviceType")
        val _result: MutableList<WifiEntity> = mutableListOf()
        // An empty table gives an empty list.
        while (_stmt.step()) {
          val _item: WifiEntity
          val _tmpSsid: String
          _tmpSsid = _stmt.getText(_columnIndexOfSsid)
          val _tmpPassword: String?
          if (_stmt.isNull(_columnIndexOfPassword)) {
            _tmpPassword = null
          } else {
            _tmpPassword = _stmt.getText(_columnIndexOfPassword)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpIp: String?
          if (_stmt.isNull(_columnIndexOfIp)) {
            _tmpIp = null
          } else {
            _tmpIp = _stmt.getText(_columnIndexOfIp)
          }
          val _tmpDeviceType: String?
          if (_stmt.isNull(_columnIndexOfDeviceType)) {
            _tmpDeviceType = null
          } else {
            _tmpDeviceType = _stmt.getText(_columnIndexOfDeviceType)
          }
          _item = WifiEntity(_tmpSsid,_tmpPassword,_tmpType,_tmpIp,_tmpDeviceType)
          _result.add(_item)
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the first inspection whose isActive flag equals the argument, or null. There is no
   * ORDER BY, so when several rows match, SQLite decides which comes first.
   */
  public override suspend fun queryInspectionIsActive(isActive: Boolean): InspectionEntity? {
    val _sql: String = "SELECT * FROM inspections WHERE isActive = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The Boolean is bound as 1 or 0 to match how bindInspection stores isActive.
        val _tmp: Int = if (isActive) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSurveyedBy: Int = getColumnIndexOrThrow(_stmt, "surveyedBy")
        val _columnIndexOfCertification: Int = getColumnIndexOrThrow(_stmt, "certification")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfUpstreamMh: Int = getColumnIndexOrThrow(_stmt, "upstreamMh")
        val _columnIndexOfDownstreamMh: Int = getColumnIndexOrThrow(_stmt, "downstreamMh")
        val _columnIndexOfSurveyDir: Int = getColumnIndexOrThrow(_stmt, "surveyDir")
        val _columnIndexOfSurveyReason: Int = getColumnIndexOrThrow(_stmt, "surveyReason")
        val _columnIndexOfWorkOrder: Int = getColumnIndexOrThrow(_stmt, "workOrder")
        val _columnIndexOfFlowControl: Int = getColumnIndexOrThrow(_stmt, "flowControl")
        val _columnIndexOfPreCleaning: Int = getColumnIndexOrThrow(_stmt, "preCleaning")
        val _columnIndexOfPipeUse: Int = getColumnIndexOrThrow(_stmt, "pipeUse")
        val _columnIndexOfPipeShape: Int = getColumnIndexOrThrow(_stmt, "pipeShape")
        val _columnIndexOfPipeMaterial: Int = getColumnIndexOrThrow(_stmt, "pipeMaterial")
        val _columnIndexOfPipeDia: Int = getColumnIndexOrThrow(_stmt, "pipeDia")
        val _columnIndexOfPipeWidth: Int = getColumnIndexOrThrow(_stmt, "pipeWidth")
        val _columnIndexOfPipeHeight: Int = getColumnIndexOrThrow(_stmt, "pipeHeight")
        val _columnIndexOfPipeLength: Int = getColumnIndexOrThrow(_stmt, "pipeLength")
        val _columnIndexOfPipeRelining: Int = getColumnIndexOrThrow(_stmt, "pipeRelining")
        val _columnIndexOfPressurePipe: Int = getColumnIndexOrThrow(_stmt, "pressurePipe")
        val _columnIndexOfPressureValue: Int = getColumnIndexOrThrow(_stmt, "pressureValue")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfWeather: Int = getColumnIndexOrThrow(_stmt, "weather")
        val _columnIndexOfIsImperial: Int = getColumnIndexOrThrow(_stmt, "isImperial")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        // The inspectionId column holds the text that toStringMap decodes into the entity's map.
        // It is written with bindText, not as a numeric id.
        val _columnIndexOfInspectionSidMap: Int = getColumnIndexOrThrow(_stmt, "inspectionId")
        val _result: InspectionEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSurveyedBy: String
          _tmpSurveyedBy = _stmt.getText(_columnIndexOfSurveyedBy)
          val _tmpCertification: String
          _tmpCertification = _stmt.getText(_columnIndexOfCertification)
          val _tmpLocation: String
          _tmpLocation = _stmt.getText(_columnIndexOfLocation)
          val _tmpCity: String
          _tmpCity = _stmt.getText(_columnIndexOfCity)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpUpstreamMh: String
          _tmpUpstreamMh = _stmt.getText(_columnIndexOfUpstreamMh)
          val _tmpDownstreamMh: String
          _tmpDownstreamMh = _stmt.getText(_columnIndexOfDownstreamMh)
          val _tmpSurveyDir: String
          _tmpSurveyDir = _stmt.getText(_columnIndexOfSurveyDir)
          val _tmpSurveyReason: String
          _tmpSurveyReason = _stmt.getText(_columnIndexOfSurveyReason)
          val _tmpWorkOrder: String
          _tmpWorkOrder = _stmt.getText(_columnIndexOfWorkOrder)
          val _tmpFlowControl: String
          _tmpFlowControl = _stmt.getText(_columnIndexOfFlowControl)
          val _tmpPreCleaning: String
          _tmpPreCleaning = _stmt.getText(_columnIndexOfPreCleaning)
          val _tmpPipeUse: String
          _tmpPipeUse = _stmt.getText(_columnIndexOfPipeUse)
          val _tmpPipeShape: String
          _tmpPipeShape = _stmt.getText(_columnIndexOfPipeShape)
          val _tmpPipeMaterial: String
          _tmpPipeMaterial = _stmt.getText(_columnIndexOfPipeMaterial)
          val _tmpPipeDia: String
          _tmpPipeDia = _stmt.getText(_columnIndexOfPipeDia)
          val _tmpPipeWidth: String
          _tmpPipeWidth = _stmt.getText(_columnIndexOfPipeWidth)
          val _tmpPipeHeight: String
          _tmpPipeHeight = _stmt.getText(_columnIndexOfPipeHeight)
          val _tmpPipeLength: String
          _tmpPipeLength = _stmt.getText(_columnIndexOfPipeLength)
          val _tmpPipeRelining: String
          _tmpPipeRelining = _stmt.getText(_columnIndexOfPipeRelining)
          val _tmpPressurePipe: Boolean
          val _tmp_1: Int
          // Like isImperial and isActive below, pressurePipe is read as an integer, and any
          // nonzero value counts as true.
          _tmp_1 = _stmt.getLong(_columnIndexOfPressurePipe).toInt()
          _tmpPressurePipe = _tmp_1 != 0
          val _tmpPressureValue: String
          _tmpPressureValue = _stmt.getText(_columnIndexOfPressureValue)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpWeather: String
          _tmpWeather = _stmt.getText(_columnIndexOfWeather)
          val _tmpIsImperial: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsImperial).toInt()
          _tmpIsImperial = _tmp_2 != 0
          val _tmpIsActive: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_3 != 0
          val _tmpInspectionSidMap_1: String
          _tmpInspectionSidMap_1 = _stmt.getText(_columnIndexOfInspectionSidMap)
          // Decodes the stored text back into a Map, using the same converter whose fromStringMap
          // produced it on write.
          val _tmpInspectionSidMap = __crawlerConverters.toStringMap(_tmpInspectionSidMap_1)
          // The 29 values are passed in the same order as the column list of the inspection insert
          // and update queries.
          _result = InspectionEntity(_tmpId,_tmpSurveyedBy,_tmpCertification,_tmpLocation,_tmpCity,_tmpDate,_tmpNotes,_tmpUpstreamMh,_tmpDownstreamMh,_tmpSurveyDir,_tmpSurveyReason,_tmpWorkOrder,_tmpFlowControl,_tmpPreCleaning,_tmpPipeUse,_tmpPipeShape,_tmpPipeMaterial,_tmpPipeDia,_tmpPipeWidth,_tmpPipeHeight,_tmpPipeLength,_tmpPipeRelining,_tmpPressurePipe,_tmpPressureValue,_tmpCreatedAt,_tmpWeather,_tmpIsImperial,_tmpIsActive,_tmpInspectionSidMap)
        } else {
          // No matching row gives null.
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every inspection, newest createdAt first, and runs again whenever the inspections table
   * changes. Changes that touch only media do not trigger it.
   */
  public override fun getAllInspections(): Flow<List<InspectionEntity>> {
    val _sql: String = "SELECT * FROM inspections ORDER BY createdAt DESC"
    // Only inspections is watched, so adding media to an inspection does not produce a new
    // emission here.
    return createFlow(__db, false, arrayOf("inspections")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSurveyedBy: Int = getColumnIndexOrThrow(_stmt, "surveyedBy")
        val _columnIndexOfCertification: Int = getColumnIndexOrThrow(_stmt, "certification")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfUpstreamMh: Int = getColumnIndexOrThrow(_stmt, "upstreamMh")
        val _columnIndexOfDownstreamMh: Int = getColumnIndexOrThrow(_stmt, "downstreamMh")
        val _columnIndexOfSurveyDir: Int = getColumnIndexOrThrow(_stmt, "surveyDir")
        val _columnIndexOfSurveyReason: Int = getColumnIndexOrThrow(_stmt, "surveyReason")
        val _columnIndexOfWorkOrder: Int = getColumnIndexOrThrow(_stmt, "workOrder")
        val _columnIndexOfFlowControl: Int = getColumnIndexOrThrow(_stmt, "flowControl")
        val _columnIndexOfPreCleaning: Int = getColumnIndexOrThrow(_stmt, "preCleaning")
        val _columnIndexOfPipeUse: Int = getColumnIndexOrThrow(_stmt, "pipeUse")
        val _columnIndexOfPipeShape: Int = getColumnIndexOrThrow(_stmt, "pipeShape")
        val _columnIndexOfPipeMaterial: Int = getColumnIndexOrThrow(_stmt, "pipeMaterial")
        val _columnIndexOfPipeDia: Int = getColumnIndexOrThrow(_stmt, "pipeDia")
        val _columnIndexOfPipeWidth: Int = getColumnIndexOrThrow(_stmt, "pipeWidth")
        val _columnIndexOfPipeHeight: Int = getColumnIndexOrThrow(_stmt, "pipeHeight")
        val _columnIndexOfPipeLength: Int = getColumnIndexOrThrow(_stmt, "pipeLength")
        val _columnIndexOfPipeRelining: Int = getColumnIndexOrThrow(_stmt, "pipeRelining")
        val _columnIndexOfPressurePipe: Int = getColumnIndexOrThrow(_stmt, "pressurePipe")
        val _columnIndexOfPressureValue: Int = getColumnIndexOrThrow(_stmt, "pressureValue")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfWeather: Int = getColumnIndexOrThrow(_stmt, "weather")
        val _columnIndexOfIsImperial: Int = getColumnIndexOrThrow(_stmt, "isImperial")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfInspectionSidMap: Int = getColumnIndexOrThrow(_stmt, "inspectionId")
        val _result: MutableList<InspectionEntity> = mutableListOf()
        // Rows arrive already sorted by the SQL, and the list keeps that order.
        while (_stmt.step()) {
          val _item: InspectionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSurveyedBy: String
          _tmpSurveyedBy = _stmt.getText(_columnIndexOfSurveyedBy)
          val _tmpCertification: String
          _tmpCertification = _stmt.getText(_columnIndexOfCertification)
          val _tmpLocation: String
          _tmpLocation = _stmt.getText(_columnIndexOfLocation)
          val _tmpCity: String
          _tmpCity = _stmt.getText(_columnIndexOfCity)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpUpstreamMh: String
          _tmpUpstreamMh = _stmt.getText(_columnIndexOfUpstreamMh)
          val _tmpDownstreamMh: String
          _tmpDownstreamMh = _stmt.getText(_columnIndexOfDownstreamMh)
          val _tmpSurveyDir: String
          _tmpSurveyDir = _stmt.getText(_columnIndexOfSurveyDir)
          val _tmpSurveyReason: String
          _tmpSurveyReason = _stmt.getText(_columnIndexOfSurveyReason)
          val _tmpWorkOrder: String
          _tmpWorkOrder = _stmt.getText(_columnIndexOfWorkOrder)
          val _tmpFlowControl: String
          _tmpFlowControl = _stmt.getText(_columnIndexOfFlowControl)
          val _tmpPreCleaning: String
          _tmpPreCleaning = _stmt.getText(_columnIndexOfPreCleaning)
          val _tmpPipeUse: String
          _tmpPipeUse = _stmt.getText(_columnIndexOfPipeUse)
          val _tmpPipeShape: String
          _tmpPipeShape = _stmt.getText(_columnIndexOfPipeShape)
          val _tmpPipeMaterial: String
          _tmpPipeMaterial = _stmt.getText(_columnIndexOfPipeMaterial)
          val _tmpPipeDia: String
          _tmpPipeDia = _stmt.getText(_columnIndexOfPipeDia)
          val _tmpPipeWidth: String
          _tmpPipeWidth = _stmt.getText(_columnIndexOfPipeWidth)
          val _tmpPipeHeight: String
          _tmpPipeHeight = _stmt.getText(_columnIndexOfPipeHeight)
          val _tmpPipeLength: String
          _tmpPipeLength = _stmt.getText(_columnIndexOfPipeLength)
          val _tmpPipeRelining: String
          _tmpPipeRelining = _stmt.getText(_columnIndexOfPipeRelining)
          val _tmpPressurePipe: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPressurePipe).toInt()
          _tmpPressurePipe = _tmp != 0
          val _tmpPressureValue: String
          _tmpPressureValue = _stmt.getText(_columnIndexOfPressureValue)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpWeather: String
          _tmpWeather = _stmt.getText(_columnIndexOfWeather)
          val _tmpIsImperial: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsImperial).toInt()
          _tmpIsImperial = _tmp_1 != 0
          val _tmpIsActive: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_2 != 0
          val _tmpInspectionSidMap_1: String
          _tmpInspectionSidMap_1 = _stmt.getText(_columnIndexOfInspectionSidMap)
          val _tmpInspectionSidMap = __crawlerConverters.toStringMap(_tmpInspectionSidMap_1)
          _item = InspectionEntity(_tmpId,_tmpSurveyedBy,_tmpCertification,_tmpLocation,_tmpCity,_tmpDate,_tmpNotes,_tmpUpstreamMh,_tmpDownstreamMh,_tmpSurveyDir,_tmpSurveyReason,_tmpWorkOrder,_tmpFlowControl,_tmpPreCleaning,_tmpPipeUse,_tmpPipeShape,_tmpPipeMaterial,_tmpPipeDia,_tmpPipeWidth,_tmpPipeHeight,_tmpPipeLength,_tmpPipeRelining,_tmpPressurePipe,_tmpPressureValue,_tmpCreatedAt,_tmpWeather,_tmpIsImperial,_tmpIsActive,_tmpInspectionSidMap)
          _result.add(_item)
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-off lookup by id. Returns null when that id does not exist.
   */
  public override suspend fun getInspectionById(id: Long): InspectionEntity? {
    val _sql: String = "SELECT * FROM inspections WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // id is bound as an integer and compared with the integer id column.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSurveyedBy: Int = getColumnIndexOrThrow(_stmt, "surveyedBy")
        val _columnIndexOfCertification: Int = getColumnIndexOrThrow(_stmt, "certification")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfUpstreamMh: Int = getColumnIndexOrThrow(_stmt, "upstreamMh")
        val _columnIndexOfDownstreamMh: Int = getColumnIndexOrThrow(_stmt, "downstreamMh")
        val _columnIndexOfSurveyDir: Int = getColumnIndexOrThrow(_stmt, "surveyDir")
        val _columnIndexOfSurveyReason: Int = getColumnIndexOrThrow(_stmt, "surveyReason")
        val _columnIndexOfWorkOrder: Int = getColumnIndexOrThrow(_stmt, "workOrder")
        val _columnIndexOfFlowControl: Int = getColumnIndexOrThrow(_stmt, "flowControl")
        val _columnIndexOfPreCleaning: Int = getColumnIndexOrThrow(_stmt, "preCleaning")
        val _columnIndexOfPipeUse: Int = getColumnIndexOrThrow(_stmt, "pipeUse")
        val _columnIndexOfPipeShape: Int = getColumnIndexOrThrow(_stmt, "pipeShape")
        val _columnIndexOfPipeMaterial: Int = getColumnIndexOrThrow(_stmt, "pipeMaterial")
        val _columnIndexOfPipeDia: Int = getColumnIndexOrThrow(_stmt, "pipeDia")
        val _columnIndexOfPipeWidth: Int = getColumnIndexOrThrow(_stmt, "pipeWidth")
        val _columnIndexOfPipeHeight: Int = getColumnIndexOrThrow(_stmt, "pipeHeight")
        val _columnIndexOfPipeLength: Int = getColumnIndexOrThrow(_stmt, "pipeLength")
        val _columnIndexOfPipeRelining: Int = getColumnIndexOrThrow(_stmt, "pipeRelining")
        val _columnIndexOfPressurePipe: Int = getColumnIndexOrThrow(_stmt, "pressurePipe")
        val _columnIndexOfPressureValue: Int = getColumnIndexOrThrow(_stmt, "pressureValue")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfWeather: Int = getColumnIndexOrThrow(_stmt, "weather")
        val _columnIndexOfIsImperial: Int = getColumnIndexOrThrow(_stmt, "isImperial")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfInspectionSidMap: Int = getColumnIndexOrThrow(_stmt, "inspectionId")
        val _result: InspectionEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSurveyedBy: String
          _tmpSurveyedBy = _stmt.getText(_columnIndexOfSurveyedBy)
          val _tmpCertification: String
          _tmpCertification = _stmt.getText(_columnIndexOfCertification)
          val _tmpLocation: String
          _tmpLocation = _stmt.getText(_columnIndexOfLocation)
          val _tmpCity: String
          _tmpCity = _stmt.getText(_columnIndexOfCity)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpUpstreamMh: String
          _tmpUpstreamMh = _stmt.getText(_columnIndexOfUpstreamMh)
          val _tmpDownstreamMh: String
          _tmpDownstreamMh = _stmt.getText(_columnIndexOfDownstreamMh)
          val _tmpSurveyDir: String
          _tmpSurveyDir = _stmt.getText(_columnIndexOfSurveyDir)
          val _tmpSurveyReason: String
          _tmpSurveyReason = _stmt.getText(_columnIndexOfSurveyReason)
          val _tmpWorkOrder: String
          _tmpWorkOrder = _stmt.getText(_columnIndexOfWorkOrder)
          val _tmpFlowControl: String
          _tmpFlowControl = _stmt.getText(_columnIndexOfFlowControl)
          val _tmpPreCleaning: String
          _tmpPreCleaning = _stmt.getText(_columnIndexOfPreCleaning)
          val _tmpPipeUse: String
          _tmpPipeUse = _stmt.getText(_columnIndexOfPipeUse)
          val _tmpPipeShape: String
          _tmpPipeShape = _stmt.getText(_columnIndexOfPipeShape)
          val _tmpPipeMaterial: String
          _tmpPipeMaterial = _stmt.getText(_columnIndexOfPipeMaterial)
          val _tmpPipeDia: String
          _tmpPipeDia = _stmt.getText(_columnIndexOfPipeDia)
          val _tmpPipeWidth: String
          _tmpPipeWidth = _stmt.getText(_columnIndexOfPipeWidth)
          val _tmpPipeHeight: String
          _tmpPipeHeight = _stmt.getText(_columnIndexOfPipeHeight)
          val _tmpPipeLength: String
          _tmpPipeLength = _stmt.getText(_columnIndexOfPipeLength)
          val _tmpPipeRelining: String
          _tmpPipeRelining = _stmt.getText(_columnIndexOfPipeRelining)
          val _tmpPressurePipe: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPressurePipe).toInt()
          _tmpPressurePipe = _tmp != 0
          val _tmpPressureValue: String
          _tmpPressureValue = _stmt.getText(_columnIndexOfPressureValue)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpWeather: String
          _tmpWeather = _stmt.getText(_columnIndexOfWeather)
          val _tmpIsImperial: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsImperial).toInt()
          _tmpIsImperial = _tmp_1 != 0
          val _tmpIsActive: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_2 != 0
          val _tmpInspectionSidMap_1: String
          _tmpInspectionSidMap_1 = _stmt.getText(_columnIndexOfInspectionSidMap)
          val _tmpInspectionSidMap = __crawlerConverters.toStringMap(_tmpInspectionSidMap_1)
          _result = InspectionEntity(_tmpId,_tmpSurveyedBy,_tmpCertification,_tmpLocation,_tmpCity,_tmpDate,_tmpNotes,_tmpUpstreamMh,_tmpDownstreamMh,_tmpSurveyDir,_tmpSurveyReason,_tmpWorkOrder,_tmpFlowControl,_tmpPreCleaning,_tmpPipeUse,_tmpPipeShape,_tmpPipeMaterial,_tmpPipeDia,_tmpPipeWidth,_tmpPipeHeight,_tmpPipeLength,_tmpPipeRelining,_tmpPressurePipe,_tmpPressureValue,_tmpCreatedAt,_tmpWeather,_tmpIsImperial,_tmpIsActive,_tmpInspectionSidMap)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Compares location with =, so partial text does not match. When several inspections share a
   * location, only the first row SQLite returns is used.
   */
  public override suspend fun getInspectionByLocation(location: String): InspectionEntity? {
    val _sql: String = "SELECT * FROM inspections WHERE location = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, location)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSurveyedBy: Int = getColumnIndexOrThrow(_stmt, "surveyedBy")
        val _columnIndexOfCertification: Int = getColumnIndexOrThrow(_stmt, "certification")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfUpstreamMh: Int = getColumnIndexOrThrow(_stmt, "upstreamMh")
        val _columnIndexOfDownstreamMh: Int = getColumnIndexOrThrow(_stmt, "downstreamMh")
        val _columnIndexOfSurveyDir: Int = getColumnIndexOrThrow(_stmt, "surveyDir")
        val _columnIndexOfSurveyReason: Int = getColumnIndexOrThrow(_stmt, "surveyReason")
        val _columnIndexOfWorkOrder: Int = getColumnIndexOrThrow(_stmt, "workOrder")
        val _columnIndexOfFlowControl: Int = getColumnIndexOrThrow(_stmt, "flowControl")
        val _columnIndexOfPreCleaning: Int = getColumnIndexOrThrow(_stmt, "preCleaning")
        val _columnIndexOfPipeUse: Int = getColumnIndexOrThrow(_stmt, "pipeUse")
        val _columnIndexOfPipeShape: Int = getColumnIndexOrThrow(_stmt, "pipeShape")
        val _columnIndexOfPipeMaterial: Int = getColumnIndexOrThrow(_stmt, "pipeMaterial")
        val _columnIndexOfPipeDia: Int = getColumnIndexOrThrow(_stmt, "pipeDia")
        val _columnIndexOfPipeWidth: Int = getColumnIndexOrThrow(_stmt, "pipeWidth")
        val _columnIndexOfPipeHeight: Int = getColumnIndexOrThrow(_stmt, "pipeHeight")
        val _columnIndexOfPipeLength: Int = getColumnIndexOrThrow(_stmt, "pipeLength")
        val _columnIndexOfPipeRelining: Int = getColumnIndexOrThrow(_stmt, "pipeRelining")
        val _columnIndexOfPressurePipe: Int = getColumnIndexOrThrow(_stmt, "pressurePipe")
        val _columnIndexOfPressureValue: Int = getColumnIndexOrThrow(_stmt, "pressureValue")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfWeather: Int = getColumnIndexOrThrow(_stmt, "weather")
        val _columnIndexOfIsImperial: Int = getColumnIndexOrThrow(_stmt, "isImperial")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfInspectionSidMap: Int = getColumnIndexOrThrow(_stmt, "inspectionId")
        val _result: InspectionEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSurveyedBy: String
          _tmpSurveyedBy = _stmt.getText(_columnIndexOfSurveyedBy)
          val _tmpCertification: String
          _tmpCertification = _stmt.getText(_columnIndexOfCertification)
          val _tmpLocation: String
          _tmpLocation = _stmt.getText(_columnIndexOfLocation)
          val _tmpCity: String
          _tmpCity = _stmt.getText(_columnIndexOfCity)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpUpstreamMh: String
          _tmpUpstreamMh = _stmt.getText(_columnIndexOfUpstreamMh)
          val _tmpDownstreamMh: String
          _tmpDownstreamMh = _stmt.getText(_columnIndexOfDownstreamMh)
          val _tmpSurveyDir: String
          _tmpSurveyDir = _stmt.getText(_columnIndexOfSurveyDir)
          val _tmpSurveyReason: String
          _tmpSurveyReason = _stmt.getText(_columnIndexOfSurveyReason)
          val _tmpWorkOrder: String
          _tmpWorkOrder = _stmt.getText(_columnIndexOfWorkOrder)
          val _tmpFlowControl: String
          _tmpFlowControl = _stmt.getText(_columnIndexOfFlowControl)
          val _tmpPreCleaning: String
          _tmpPreCleaning = _stmt.getText(_columnIndexOfPreCleaning)
          val _tmpPipeUse: String
          _tmpPipeUse = _stmt.getText(_columnIndexOfPipeUse)
          val _tmpPipeShape: String
          _tmpPipeShape = _stmt.getText(_columnIndexOfPipeShape)
          val _tmpPipeMaterial: String
          _tmpPipeMaterial = _stmt.getText(_columnIndexOfPipeMaterial)
          val _tmpPipeDia: String
          _tmpPipeDia = _stmt.getText(_columnIndexOfPipeDia)
          val _tmpPipeWidth: String
          _tmpPipeWidth = _stmt.getText(_columnIndexOfPipeWidth)
          val _tmpPipeHeight: String
          _tmpPipeHeight = _stmt.getText(_columnIndexOfPipeHeight)
          val _tmpPipeLength: String
          _tmpPipeLength = _stmt.getText(_columnIndexOfPipeLength)
          val _tmpPipeRelining: String
          _tmpPipeRelining = _stmt.getText(_columnIndexOfPipeRelining)
          val _tmpPressurePipe: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPressurePipe).toInt()
          _tmpPressurePipe = _tmp != 0
          val _tmpPressureValue: String
          _tmpPressureValue = _stmt.getText(_columnIndexOfPressureValue)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpWeather: String
          _tmpWeather = _stmt.getText(_columnIndexOfWeather)
          val _tmpIsImperial: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsImperial).toInt()
          _tmpIsImperial = _tmp_1 != 0
          val _tmpIsActive: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_2 != 0
          val _tmpInspectionSidMap_1: String
          _tmpInspectionSidMap_1 = _stmt.getText(_columnIndexOfInspectionSidMap)
          val _tmpInspectionSidMap = __crawlerConverters.toStringMap(_tmpInspectionSidMap_1)
          _result = InspectionEntity(_tmpId,_tmpSurveyedBy,_tmpCertification,_tmpLocation,_tmpCity,_tmpDate,_tmpNotes,_tmpUpstreamMh,_tmpDownstreamMh,_tmpSurveyDir,_tmpSurveyReason,_tmpWorkOrder,_tmpFlowControl,_tmpPreCleaning,_tmpPipeUse,_tmpPipeShape,_tmpPipeMaterial,_tmpPipeDia,_tmpPipeWidth,_tmpPipeHeight,_tmpPipeLength,_tmpPipeRelining,_tmpPressurePipe,_tmpPressureValue,_tmpCreatedAt,_tmpWeather,_tmpIsImperial,_tmpIsActive,_tmpInspectionSidMap)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Groups all inspections by the local calendar day of createdAt. It emits a map from day text to
   * that day's inspections and rebuilds it on each change to inspections.
   */
  public override fun getInspectionsGroupedByDay(): Flow<Map<String, List<InspectionEntity>>> {
    // createdAt is in milliseconds, so it is divided by 1000 before 'unixepoch' reads it as
    // seconds. 'localtime' then shifts it to the device time zone, and date() formats it as
    // YYYY-MM-DD. The integer division drops the remainder: 1234999 ms becomes 1234 s.
    val _sql: String = """
        |
        |    SELECT *, date(createdAt / 1000, 'unixepoch', 'localtime') as day 
        |    FROM inspections 
        |    ORDER BY createdAt DESC
        |
    """.trimMargin()
    // Only inspections is watched, matching the single table in the query.
    return createFlow(__db, false, arrayOf("inspections")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // day is an extra computed column that follows the entity columns, and it is looked up by
        // name like the others.
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSurveyedBy: Int = getColumnIndexOrThrow(_stmt, "surveyedBy")
        val _columnIndexOfCertification: Int = getColumnIndexOrThrow(_stmt, "certification")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfUpstreamMh: Int = getColumnIndexOrThrow(_stmt, "upstreamMh")
        val _columnIndexOfDownstreamMh: Int = getColumnIndexOrThrow(_stmt, "downstreamMh")
        val _columnIndexOfSurveyDir: Int = getColumnIndexOrThrow(_stmt, "surveyDir")
        val _columnIndexOfSurveyReason: Int = getColumnIndexOrThrow(_stmt, "surveyReason")
        val _columnIndexOfWorkOrder: Int = getColumnIndexOrThrow(_stmt, "workOrder")
        val _columnIndexOfFlowControl: Int = getColumnIndexOrThrow(_stmt, "flowControl")
        val _columnIndexOfPreCleaning: Int = getColumnIndexOrThrow(_stmt, "preCleaning")
        val _columnIndexOfPipeUse: Int = getColumnIndexOrThrow(_stmt, "pipeUse")
        val _columnIndexOfPipeShape: Int = getColumnIndexOrThrow(_stmt, "pipeShape")
        val _columnIndexOfPipeMaterial: Int = getColumnIndexOrThrow(_stmt, "pipeMaterial")
        val _columnIndexOfPipeDia: Int = getColumnIndexOrThrow(_stmt, "pipeDia")
        val _columnIndexOfPipeWidth: Int = getColumnIndexOrThrow(_stmt, "pipeWidth")
        val _columnIndexOfPipeHeight: Int = getColumnIndexOrThrow(_stmt, "pipeHeight")
        val _columnIndexOfPipeLength: Int = getColumnIndexOrThrow(_stmt, "pipeLength")
        val _columnIndexOfPipeRelining: Int = getColumnIndexOrThrow(_stmt, "pipeRelining")
        val _columnIndexOfPressurePipe: Int = getColumnIndexOrThrow(_stmt, "pressurePipe")
        val _columnIndexOfPressureValue: Int = getColumnIndexOrThrow(_stmt, "pressureValue")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfWeather: Int = getColumnIndexOrThrow(_stmt, "weather")
        val _columnIndexOfIsImperial: Int = getColumnIndexOrThrow(_stmt, "isImperial")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfInspectionSidMap: Int = getColumnIndexOrThrow(_stmt, "inspectionId")
        // mutableMapOf keeps insertion order, and rows come newest first. So the keys run from the
        // newest day to the oldest, and each list is also newest first.
        val _result: MutableMap<String, MutableList<InspectionEntity>> = mutableMapOf()
        while (_stmt.step()) {
          val _key: String
          // The current row's day text is its grouping key.
          _key = _stmt.getText(_columnIndexOfDay)
          val _collection: MutableList<InspectionEntity>
          // A list is created and stored the first time a day appears; later rows for that day
          // append to the same list.
          if (_result.containsKey(_key)) {
            _collection = _result.getValue(_key)
          } else {
            _collection = mutableListOf()
            _result.put(_key, _collection)
          }
          // A row whose entity columns are all NULL keeps its group but adds no item.
          if (_stmt.isNull(_columnIndexOfId) && _stmt.isNull(_columnIndexOfSurveyedBy) &&
              _stmt.isNull(_columnIndexOfCertification) && _stmt.isNull(_columnIndexOfLocation) &&
              _stmt.isNull(_columnIndexOfCity) && _stmt.isNull(_columnIndexOfDate) &&
              _stmt.isNull(_columnIndexOfNotes) && _stmt.isNull(_columnIndexOfUpstreamMh) &&
              _stmt.isNull(_columnIndexOfDownstreamMh) && _stmt.isNull(_columnIndexOfSurveyDir) &&
              _stmt.isNull(_columnIndexOfSurveyReason) && _stmt.isNull(_columnIndexOfWorkOrder) &&
              _stmt.isNull(_columnIndexOfFlowControl) && _stmt.isNull(_columnIndexOfPreCleaning) &&
              _stmt.isNull(_columnIndexOfPipeUse) && _stmt.isNull(_columnIndexOfPipeShape) &&
              _stmt.isNull(_columnIndexOfPipeMaterial) && _stmt.isNull(_columnIndexOfPipeDia) &&
              _stmt.isNull(_columnIndexOfPipeWidth) && _stmt.isNull(_columnIndexOfPipeHeight) &&
              _stmt.isNull(_columnIndexOfPipeLength) && _stmt.isNull(_columnIndexOfPipeRelining) &&
              _stmt.isNull(_columnIndexOfPressurePipe) && _stmt.isNull(_columnIndexOfPressureValue) &&
              _stmt.isNull(_columnIndexOfCreatedAt) && _stmt.isNull(_columnIndexOfWeather) &&
              _stmt.isNull(_columnIndexOfIsImperial) && _stmt.isNull(_columnIndexOfIsActive) &&
              _stmt.isNull(_columnIndexOfInspectionSidMap)) {
            continue
          }
          val _item: InspectionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSurveyedBy: String
          _tmpSurveyedBy = _stmt.getText(_columnIndexOfSurveyedBy)
          val _tmpCertification: String
          _tmpCertification = _stmt.getText(_columnIndexOfCertification)
          val _tmpLocation: String
          _tmpLocation = _stmt.getText(_columnIndexOfLocation)
          val _tmpCity: String
          _tmpCity = _stmt.getText(_columnIndexOfCity)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpUpstreamMh: String
          _tmpUpstreamMh = _stmt.getText(_columnIndexOfUpstreamMh)
          val _tmpDownstreamMh: String
          _tmpDownstreamMh = _stmt.getText(_columnIndexOfDownstreamMh)
          val _tmpSurveyDir: String
          _tmpSurveyDir = _stmt.getText(_columnIndexOfSurveyDir)
          val _tmpSurveyReason: String
          _tmpSurveyReason = _stmt.getText(_columnIndexOfSurveyReason)
          val _tmpWorkOrder: String
          _tmpWorkOrder = _stmt.getText(_columnIndexOfWorkOrder)
          val _tmpFlowControl: String
          _tmpFlowControl = _stmt.getText(_columnIndexOfFlowControl)
          val _tmpPreCleaning: String
          _tmpPreCleaning = _stmt.getText(_columnIndexOfPreCleaning)
          val _tmpPipeUse: String
          _tmpPipeUse = _stmt.getText(_columnIndexOfPipeUse)
          val _tmpPipeShape: String
          _tmpPipeShape = _stmt.getText(_columnIndexOfPipeShape)
          val _tmpPipeMaterial: String
          _tmpPipeMaterial = _stmt.getText(_columnIndexOfPipeMaterial)
          val _tmpPipeDia: String
          _tmpPipeDia = _stmt.getText(_columnIndexOfPipeDia)
          val _tmpPipeWidth: String
          _tmpPipeWidth = _stmt.getText(_columnIndexOfPipeWidth)
          val _tmpPipeHeight: String
          _tmpPipeHeight = _stmt.getText(_columnIndexOfPipeHeight)
          val _tmpPipeLength: String
          _tmpPipeLength = _stmt.getText(_columnIndexOfPipeLength)
          val _tmpPipeRelining: String
          _tmpPipeRelining = _stmt.getText(_columnIndexOfPipeRelining)
          val _tmpPressurePipe: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPressurePipe).toInt()
          _tmpPressurePipe = _tmp != 0
          val _tmpPressureValue: String
          _tmpPressureValue = _stmt.getText(_columnIndexOfPressureValue)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpWeather: String
          _tmpWeather = _stmt.getText(_columnIndexOfWeather)
          val _tmpIsImperial: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsImperial).toInt()
          _tmpIsImperial = _tmp_1 != 0
          val _tmpIsActive: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_2 != 0
          val _tmpInspectionSidMap_1: String
          _tmpInspectionSidMap_1 = _stmt.getText(_columnIndexOfInspectionSidMap)
          val _tmpInspectionSidMap = __crawlerConverters.toStringMap(_tmpInspectionSidMap_1)
          _item = InspectionEntity(_tmpId,_tmpSurveyedBy,_tmpCertification,_tmpLocation,_tmpCity,_tmpDate,_tmpNotes,_tmpUpstreamMh,_tmpDownstreamMh,_tmpSurveyDir,_tmpSurveyReason,_tmpWorkOrder,_tmpFlowControl,_tmpPreCleaning,_tmpPipeUse,_tmpPipeShape,_tmpPipeMaterial,_tmpPipeDia,_tmpPipeWidth,_tmpPipeHeight,_tmpPipeLength,_tmpPipeRelining,_tmpPressurePipe,_tmpPressureValue,_tmpCreatedAt,_tmpWeather,_tmpIsImperial,_tmpIsActive,_tmpInspectionSidMap)
          // Rows that pass the all-NULL check are added to their day's list in query order.
          _collection.add(_item)
        }
        // Returned as the read-only Map type of the signature. The lists inside are still the
        // mutable ones built here.
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Groups inspections under a full-date label built from createdAt in local time, with rows
   * sorted newest first or oldest first by isDesc. It emits again on every change to inspections.
   */
  public override fun getInspectionsGroupedByFullDate1(isDesc: Boolean): Flow<Map<String, List<InspectionEntity>>> {
    // The CASE turns the two-digit month from strftime('%m') into an English month name, then
    // appends a space, the zero-padded day, a comma, a space and the four-digit year. The two
    // ORDER BY keys depend on the flag. With ? = 1, the first key is createdAt DESC and the second
    // is NULL for every row, so it changes nothing. With 0, the roles are reversed.
    val _sql: String = """
        |
        |    SELECT *, 
        |    (CASE strftime('%m', createdAt / 1000, 'unixepoch', 'localtime')
        |        WHEN '01' THEN 'January' WHEN '02' THEN 'February' WHEN '03' THEN 'March'
        |        WHEN '04' THEN 'April' WHEN '05' THEN 'May' WHEN '06' THEN 'June'
        |        WHEN '07' THEN 'July' WHEN '08' THEN 'August' WHEN '09' THEN 'September'
        |        WHEN '10' THEN 'October' WHEN '11' THEN 'November' WHEN '12' THEN 'December'
        |    END || ' ' || 
        |    strftime('%d', createdAt / 1000, 'unixepoch', 'localtime') || ', ' || 
        |    strftime('%Y', createdAt / 1000, 'unixepoch', 'localtime')) AS dateGroup
        |    FROM inspections 
        |    ORDER BY 
        |        CASE WHEN ? = 1 THEN createdAt END DESC,
        |        CASE WHEN ? = 0 THEN createdAt END ASC
        |
    """.trimMargin()
    return createFlow(__db, false, arrayOf("inspections")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Both placeholders get the same 1 or 0. isDesc true binds 1 twice, so only the DESC key
        // is active; false binds 0 twice, so only the ASC key is.
        var _argIndex: Int = 1
        val _tmp: Int = if (isDesc) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        val _tmp_1: Int = if (isDesc) 1 else 0
        _stmt.bindLong(_argIndex, _tmp_1.toLong())
        // dateGroup is the computed label column, and it serves as the map key.
        val _columnIndexOfDateGroup: Int = getColumnIndexOrThrow(_stmt, "dateGroup")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSurveyedBy: Int = getColumnIndexOrThrow(_stmt, "surveyedBy")
        val _columnIndexOfCertification: Int = getColumnIndexOrThrow(_stmt, "certification")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfUpstreamMh: Int = getColumnIndexOrThrow(_stmt, "upstreamMh")
        val _columnIndexOfDownstreamMh: Int = getColumnIndexOrThrow(_stmt, "downstreamMh")
        val _columnIndexOfSurveyDir: Int = getColumnIndexOrThrow(_stmt, "surveyDir")
        val _columnIndexOfSurveyReason: Int = getColumnIndexOrThrow(_stmt, "surveyReason")
        val _columnIndexOfWorkOrder: Int = getColumnIndexOrThrow(_stmt, "workOrder")
        val _columnIndexOfFlowControl: Int = getColumnIndexOrThrow(_stmt, "flowControl")
        val _columnIndexOfPreCleaning: Int = getColumnIndexOrThrow(_stmt, "preCleaning")
        val _columnIndexOfPipeUse: Int = getColumnIndexOrThrow(_stmt, "pipeUse")
        val _columnIndexOfPipeShape: Int = getColumnIndexOrThrow(_stmt, "pipeShape")
        val _columnIndexOfPipeMaterial: Int = getColumnIndexOrThrow(_stmt, "pipeMaterial")
        val _columnIndexOfPipeDia: Int = getColumnIndexOrThrow(_stmt, "pipeDia")
        val _columnIndexOfPipeWidth: Int = getColumnIndexOrThrow(_stmt, "pipeWidth")
        val _columnIndexOfPipeHeight: Int = getColumnIndexOrThrow(_stmt, "pipeHeight")
        val _columnIndexOfPipeLength: Int = getColumnIndexOrThrow(_stmt, "pipeLength")
        val _columnIndexOfPipeRelining: Int = getColumnIndexOrThrow(_stmt, "pipeRelining")
        val _columnIndexOfPressurePipe: Int = getColumnIndexOrThrow(_stmt, "pressurePipe")
        val _columnIndexOfPressureValue: Int = getColumnIndexOrThrow(_stmt, "pressureValue")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfWeather: Int = getColumnIndexOrThrow(_stmt, "weather")
        val _columnIndexOfIsImperial: Int = getColumnIndexOrThrow(_stmt, "isImperial")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfInspectionSidMap: Int = getColumnIndexOrThrow(_stmt, "inspectionId")
        // Keys appear in the order their first row arrives. With isDesc false, the oldest date
        // group is the first key; with true, the newest is.
        val _result: MutableMap<String, MutableList<InspectionEntity>> = mutableMapOf()
        while (_stmt.step()) {
          val _key: String
          // Two inspections on the same local day get the same label and therefore share one list.
          _key = _stmt.getText(_columnIndexOfDateGroup)
          val _collection: MutableList<InspectionEntity>
          if (_result.containsKey(_key)) {
            _collection = _result.getValue(_key)
          } else {
            _collection = mutableListOf()
            _result.put(_key, _collection)
          }
          // A row whose entity columns are all NULL keeps its group but adds no item.
          if (_stmt.isNull(_columnIndexOfId) && _stmt.isNull(_columnIndexOfSurveyedBy) &&
              _stmt.isNull(_columnIndexOfCertification) && _stmt.isNull(_columnIndexOfLocation) &&
              _stmt.isNull(_columnIndexOfCity) && _stmt.isNull(_columnIndexOfDate) &&
              _stmt.isNull(_columnIndexOfNotes) && _stmt.isNull(_columnIndexOfUpstreamMh) &&
              _stmt.isNull(_columnIndexOfDownstreamMh) && _stmt.isNull(_columnIndexOfSurveyDir) &&
              _stmt.isNull(_columnIndexOfSurveyReason) && _stmt.isNull(_columnIndexOfWorkOrder) &&
              _stmt.isNull(_columnIndexOfFlowControl) && _stmt.isNull(_columnIndexOfPreCleaning) &&
              _stmt.isNull(_columnIndexOfPipeUse) && _stmt.isNull(_columnIndexOfPipeShape) &&
              _stmt.isNull(_columnIndexOfPipeMaterial) && _stmt.isNull(_columnIndexOfPipeDia) &&
              _stmt.isNull(_columnIndexOfPipeWidth) && _stmt.isNull(_columnIndexOfPipeHeight) &&
              _stmt.isNull(_columnIndexOfPipeLength) && _stmt.isNull(_columnIndexOfPipeRelining) &&
              _stmt.isNull(_columnIndexOfPressurePipe) && _stmt.isNull(_columnIndexOfPressureValue) &&
              _stmt.isNull(_columnIndexOfCreatedAt) && _stmt.isNull(_columnIndexOfWeather) &&
              _stmt.isNull(_columnIndexOfIsImperial) && _stmt.isNull(_columnIndexOfIsActive) &&
              _stmt.isNull(_columnIndexOfInspectionSidMap)) {
            continue
          }
          val _item: InspectionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSurveyedBy: String
          _tmpSurveyedBy = _stmt.getText(_columnIndexOfSurveyedBy)
          val _tmpCertification: String
          _tmpCertification = _stmt.getText(_columnIndexOfCertification)
          val _tmpLocation: String
          _tmpLocation = _stmt.getText(_columnIndexOfLocation)
          val _tmpCity: String
          _tmpCity = _stmt.getText(_columnIndexOfCity)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpUpstreamMh: String
          _tmpUpstreamMh = _stmt.getText(_columnIndexOfUpstreamMh)
          val _tmpDownstreamMh: String
          _tmpDownstreamMh = _stmt.getText(_columnIndexOfDownstreamMh)
          val _tmpSurveyDir: String
          _tmpSurveyDir = _stmt.getText(_columnIndexOfSurveyDir)
          val _tmpSurveyReason: String
          _tmpSurveyReason = _stmt.getText(_columnIndexOfSurveyReason)
          val _tmpWorkOrder: String
          _tmpWorkOrder = _stmt.getText(_columnIndexOfWorkOrder)
          val _tmpFlowControl: String
          _tmpFlowControl = _stmt.getText(_columnIndexOfFlowControl)
          val _tmpPreCleaning: String
          _tmpPreCleaning = _stmt.getText(_columnIndexOfPreCleaning)
          val _tmpPipeUse: String
          _tmpPipeUse = _stmt.getText(_columnIndexOfPipeUse)
          val _tmpPipeShape: String
          _tmpPipeShape = _stmt.getText(_columnIndexOfPipeShape)
          val _tmpPipeMaterial: String
          _tmpPipeMaterial = _stmt.getText(_columnIndexOfPipeMaterial)
          val _tmpPipeDia: String
          _tmpPipeDia = _stmt.getText(_columnIndexOfPipeDia)
          val _tmpPipeWidth: String
          _tmpPipeWidth = _stmt.getText(_columnIndexOfPipeWidth)
          val _tmpPipeHeight: String
          _tmpPipeHeight = _stmt.getText(_columnIndexOfPipeHeight)
          val _tmpPipeLength: String
          _tmpPipeLength = _stmt.getText(_columnIndexOfPipeLength)
          val _tmpPipeRelining: String
          _tmpPipeRelining = _stmt.getText(_columnIndexOfPipeRelining)
          val _tmpPressurePipe: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfPressurePipe).toInt()
          _tmpPressurePipe = _tmp_2 != 0
          val _tmpPressureValue: String
          _tmpPressureValue = _stmt.getText(_columnIndexOfPressureValue)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpWeather: String
          _tmpWeather = _stmt.getText(_columnIndexOfWeather)
          val _tmpIsImperial: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsImperial).toInt()
          _tmpIsImperial = _tmp_3 != 0
          val _tmpIsActive: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_4 != 0
          val _tmpInspectionSidMap_1: String
          _tmpInspectionSidMap_1 = _stmt.getText(_columnIndexOfInspectionSidMap)
          val _tmpInspectionSidMap = __crawlerConverters.toStringMap(_tmpInspectionSidMap_1)
          _item = InspectionEntity(_tmpId,_tmpSurveyedBy,_tmpCertification,_tmpLocation,_tmpCity,_tmpDate,_tmpNotes,_tmpUpstreamMh,_tmpDownstreamMh,_tmpSurveyDir,_tmpSurveyReason,_tmpWorkOrder,_tmpFlowControl,_tmpPreCleaning,_tmpPipeUse,_tmpPipeShape,_tmpPipeMaterial,_tmpPipeDia,_tmpPipeWidth,_tmpPipeHeight,_tmpPipeLength,_tmpPipeRelining,_tmpPressurePipe,_tmpPressureValue,_tmpCreatedAt,_tmpWeather,_tmpIsImperial,_tmpIsActive,_tmpInspectionSidMap)
          // Inside each group, rows keep the SQL order.
          _collection.add(_item)
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Works like getInspectionsGroupedByFullDate1, but keeps only inspections whose location or
   * surveyedBy contains query as a substring, then groups and sorts them the same way.
   */
  public override fun getInspectionsGroupedByFullDate(isDesc: Boolean, query: String): Flow<Map<String, List<InspectionEntity>>> {
    // LIKE '%' || ? || '%' builds a contains pattern around the bound text. SQLite's LIKE ignores
    // case for ASCII letters by default, so "abc" matches a location containing "ABC". The -- SQL
    // comments cause no trouble because trimMargin keeps the line breaks, and each comment ends at
    // the end of its line.
    val _sql: String = """
        |
        |    SELECT *, 
        |    (CASE strftime('%m', createdAt / 1000, 'unixepoch', 'localtime')
        |       WHEN '01' THEN 'January' WHEN '02' THEN 'February' WHEN '03' THEN 'March'
        |        WHEN '04' THEN 'April' WHEN '05' THEN 'May' WHEN '06' THEN 'June'
        |        WHEN '07' THEN 'July' WHEN '08' THEN 'August' WHEN '09' THEN 'September'
        |        WHEN '10' THEN 'October' WHEN '11' THEN 'November' WHEN '12' THEN 'December'
        |    END || ' ' || 
        |    strftime('%d', createdAt / 1000, 'unixepoch', 'localtime') || ', ' || 
        |    strftime('%Y', createdAt / 1000, 'unixepoch', 'localtime')) AS dateGroup
        |    FROM inspections 
        |        WHERE location LIKE '%' || ? || '%' 
        |       OR surveyedBy LIKE '%' || ? || '%'
        |    ORDER BY 
        |        -- 这里的排序决定了：
        |        -- 1. 哪个日期组排在前面
        |        -- 2. 同一个日期组内，哪条记录排在前面
        |        CASE WHEN ? = 1 THEN createdAt END DESC,
        |        CASE WHEN ? = 0 THEN createdAt END ASC
        |
    """.trimMargin()
    return createFlow(__db, false, arrayOf("inspections")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Four placeholders are bound in order. query goes to 1 for the location test and to 2 for
        // the surveyedBy test. The isDesc flag, as 1 or 0, goes to both 3 and 4 and drives the
        // same two-key ORDER BY switch as the method above.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, query)
        _argIndex = 2
        _stmt.bindText(_argIndex, query)
        _argIndex = 3
        val _tmp: Int = if (isDesc) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 4
        val _tmp_1: Int = if (isDesc) 1 else 0
        _stmt.bindLong(_argIndex, _tmp_1.toLong())
        // dateGroup is again the map key, and its keys follow the order in which filtered rows
        // first arrive.
        val _columnIndexOfDateGroup: Int = getColumnIndexOrThrow(_stmt, "dateGroup")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSurveyedBy: Int = getColumnIndexOrThrow(_stmt, "surveyedBy")
        val _columnIndexOfCertification: Int = getColumnIndexOrThrow(_stmt, "certification")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfUpstreamMh: Int = getColumnIndexOrThrow(_stmt, "upstreamMh")
        val _columnIndexOfDownstreamMh: Int = getColumnIndexOrThrow(_stmt, "downstreamMh")
        val _columnIndexOfSurveyDir: Int = getColumnIndexOrThrow(_stmt, "surveyDir")
        val _columnIndexOfSurveyReason: Int = getColumnIndexOrThrow(_stmt, "surveyReason")
        val _columnIndexOfWorkOrder: Int = getColumnIndexOrThrow(_stmt, "workOrder")
        val _columnIndexOfFlowControl: Int = getColumnIndexOrThrow(_stmt, "flowControl")
        val _columnIndexOfPreCleaning: Int = getColumnIndexOrThrow(_stmt, "preCleaning")
        val _columnIndexOfPipeUse: Int = getColumnIndexOrThrow(_stmt, "pipeUse")
        val _columnIndexOfPipeShape: Int = getColumnIndexOrThrow(_stmt, "pipeShape")
        val _columnIndexOfPipeMaterial: Int = getColumnIndexOrThrow(_stmt, "pipeMaterial")
        val _columnIndexOfPipeDia: Int = getColumnIndexOrThrow(_stmt, "pipeDia")
        val _columnIndexOfPipeWidth: Int = getColumnIndexOrThrow(_stmt, "pipeWidth")
        val _columnIndexOfPipeHeight: Int = getColumnIndexOrThrow(_stmt, "pipeHeight")
        val _columnIndexOfPipeLength: Int = getColumnIndexOrThrow(_stmt, "pipeLength")
        val _columnIndexOfPipeRelining: Int = getColumnIndexOrThrow(_stmt, "pipeRelining")
        val _columnIndexOfPressurePipe: Int = getColumnIndexOrThrow(_stmt, "pressurePipe")
        val _columnIndexOfPressureValue: Int = getColumnIndexOrThrow(_stmt, "pressureValue")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfWeather: Int = getColumnIndexOrThrow(_stmt, "weather")
        val _columnIndexOfIsImperial: Int = getColumnIndexOrThrow(_stmt, "isImperial")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfInspectionSidMap: Int = getColumnIndexOrThrow(_stmt, "inspectionId")
        val _result: MutableMap<String, MutableList<InspectionEntity>> = mutableMapOf()
        while (_stmt.step()) {
          val _key: String
          _key = _stmt.getText(_columnIndexOfDateGroup)
          val _collection: MutableList<InspectionEntity>
          if (_result.containsKey(_key)) {
            _collection = _result.getValue(_key)
          } else {
            _collection = mutableListOf()
            _result.put(_key, _collection)
          }
          // A row whose entity columns are all NULL keeps its group but adds no item.
          if (_stmt.isNull(_columnIndexOfId) && _stmt.isNull(_columnIndexOfSurveyedBy) &&
              _stmt.isNull(_columnIndexOfCertification) && _stmt.isNull(_columnIndexOfLocation) &&
              _stmt.isNull(_columnIndexOfCity) && _stmt.isNull(_columnIndexOfDate) &&
              _stmt.isNull(_columnIndexOfNotes) && _stmt.isNull(_columnIndexOfUpstreamMh) &&
              _stmt.isNull(_columnIndexOfDownstreamMh) && _stmt.isNull(_columnIndexOfSurveyDir) &&
              _stmt.isNull(_columnIndexOfSurveyReason) && _stmt.isNull(_columnIndexOfWorkOrder) &&
              _stmt.isNull(_columnIndexOfFlowControl) && _stmt.isNull(_columnIndexOfPreCleaning) &&
              _stmt.isNull(_columnIndexOfPipeUse) && _stmt.isNull(_columnIndexOfPipeShape) &&
              _stmt.isNull(_columnIndexOfPipeMaterial) && _stmt.isNull(_columnIndexOfPipeDia) &&
              _stmt.isNull(_columnIndexOfPipeWidth) && _stmt.isNull(_columnIndexOfPipeHeight) &&
              _stmt.isNull(_columnIndexOfPipeLength) && _stmt.isNull(_columnIndexOfPipeRelining) &&
              _stmt.isNull(_columnIndexOfPressurePipe) && _stmt.isNull(_columnIndexOfPressureValue) &&
              _stmt.isNull(_columnIndexOfCreatedAt) && _stmt.isNull(_columnIndexOfWeather) &&
              _stmt.isNull(_columnIndexOfIsImperial) && _stmt.isNull(_columnIndexOfIsActive) &&
              _stmt.isNull(_columnIndexOfInspectionSidMap)) {
            continue
          }
          val _item: InspectionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSurveyedBy: String
          _tmpSurveyedBy = _stmt.getText(_columnIndexOfSurveyedBy)
          val _tmpCertification: String
          _tmpCertification = _stmt.getText(_columnIndexOfCertification)
          val _tmpLocation: String
          _tmpLocation = _stmt.getText(_columnIndexOfLocation)
          val _tmpCity: String
          _tmpCity = _stmt.getText(_columnIndexOfCity)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpUpstreamMh: String
          _tmpUpstreamMh = _stmt.getText(_columnIndexOfUpstreamMh)
          val _tmpDownstreamMh: String
          _tmpDownstreamMh = _stmt.getText(_columnIndexOfDownstreamMh)
          val _tmpSurveyDir: String
          _tmpSurveyDir = _stmt.getText(_columnIndexOfSurveyDir)
          val _tmpSurveyReason: String
          _tmpSurveyReason = _stmt.getText(_columnIndexOfSurveyReason)
          val _tmpWorkOrder: String
          _tmpWorkOrder = _stmt.getText(_columnIndexOfWorkOrder)
          val _tmpFlowControl: String
          _tmpFlowControl = _stmt.getText(_columnIndexOfFlowControl)
          val _tmpPreCleaning: String
          _tmpPreCleaning = _stmt.getText(_columnIndexOfPreCleaning)
          val _tmpPipeUse: String
          _tmpPipeUse = _stmt.getText(_columnIndexOfPipeUse)
          val _tmpPipeShape: String
          _tmpPipeShape = _stmt.getText(_columnIndexOfPipeShape)
          val _tmpPipeMaterial: String
          _tmpPipeMaterial = _stmt.getText(_columnIndexOfPipeMaterial)
          val _tmpPipeDia: String
          _tmpPipeDia = _stmt.getText(_columnIndexOfPipeDia)
          val _tmpPipeWidth: String
          _tmpPipeWidth = _stmt.getText(_columnIndexOfPipeWidth)
          val _tmpPipeHeight: String
          _tmpPipeHeight = _stmt.getText(_columnIndexOfPipeHeight)
          val _tmpPipeLength: String
          _tmpPipeLength = _stmt.getText(_columnIndexOfPipeLength)
          val _tmpPipeRelining: String
          _tmpPipeRelining = _stmt.getText(_columnIndexOfPipeRelining)
          val _tmpPressurePipe: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfPressurePipe).toInt()
          _tmpPressurePipe = _tmp_2 != 0
          val _tmpPressureValue: String
          _tmpPressureValue = _stmt.getText(_columnIndexOfPressureValue)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpWeather: String
          _tmpWeather = _stmt.getText(_columnIndexOfWeather)
          val _tmpIsImperial: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsImperial).toInt()
          _tmpIsImperial = _tmp_3 != 0
          val _tmpIsActive: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_4 != 0
          val _tmpInspectionSidMap_1: String
          _tmpInspectionSidMap_1 = _stmt.getText(_columnIndexOfInspectionSidMap)
          val _tmpInspectionSidMap = __crawlerConverters.toStringMap(_tmpInspectionSidMap_1)
          _item = InspectionEntity(_tmpId,_tmpSurveyedBy,_tmpCertification,_tmpLocation,_tmpCity,_tmpDate,_tmpNotes,_tmpUpstreamMh,_tmpDownstreamMh,_tmpSurveyDir,_tmpSurveyReason,_tmpWorkOrder,_tmpFlowControl,_tmpPreCleaning,_tmpPipeUse,_tmpPipeShape,_tmpPipeMaterial,_tmpPipeDia,_tmpPipeWidth,_tmpPipeHeight,_tmpPipeLength,_tmpPipeRelining,_tmpPressurePipe,_tmpPressureValue,_tmpCreatedAt,_tmpWeather,_tmpIsImperial,_tmpIsActive,_tmpInspectionSidMap)
          _collection.add(_item)
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a media row by its exact path and returns the first match or null. The query does not
   * filter on type, so an IMAGE row with that path is returned as well.
   */
  public override suspend fun queryVideoMediaEntity(path: String): MediaEntity? {
    val _sql: String = "SELECT * FROM inspection_media WHERE path = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, path)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfInspectionId: Int = getColumnIndexOrThrow(_stmt, "inspectionId")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parentId")
        val _result: MediaEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpInspectionId: Long
          _tmpInspectionId = _stmt.getLong(_columnIndexOfInspectionId)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpType: MediaType
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfType)
          // The stored name is mapped back to MediaType. Any text other than IMAGE or VIDEO makes
          // __MediaType_stringToEnum throw, which fails the whole read.
          _tmpType = __MediaType_stringToEnum(_tmp)
          val _tmpParentId: Long?
          if (_stmt.isNull(_columnIndexOfParentId)) {
            _tmpParentId = null
          } else {
            // parentId stays null when the cell is NULL.
            _tmpParentId = _stmt.getLong(_columnIndexOfParentId)
          }
          _result = MediaEntity(_tmpId,_tmpInspectionId,_tmpPath,_tmpType,_tmpParentId)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every inspection with its media list, newest first. It queries again when either
   * inspections or inspection_media changes.
   */
  public override fun getAllInspectionsWithMedia(): Flow<List<InspectionWithMedia>> {
    val _sql: String = "SELECT * FROM inspections ORDER BY createdAt DESC"
    // true wraps each run in a transaction, so the two passes over inspections and the media query
    // all read one consistent state. Listing inspection_media means that adding or removing media
    // alone also triggers a new emission.
    return createFlow(__db, true, arrayOf("inspection_media", "inspections")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSurveyedBy: Int = getColumnIndexOrThrow(_stmt, "surveyedBy")
        val _columnIndexOfCertification: Int = getColumnIndexOrThrow(_stmt, "certification")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfUpstreamMh: Int = getColumnIndexOrThrow(_stmt, "upstreamMh")
        val _columnIndexOfDownstreamMh: Int = getColumnIndexOrThrow(_stmt, "downstreamMh")
        val _columnIndexOfSurveyDir: Int = getColumnIndexOrThrow(_stmt, "surveyDir")
        val _columnIndexOfSurveyReason: Int = getColumnIndexOrThrow(_stmt, "surveyReason")
        val _columnIndexOfWorkOrder: Int = getColumnIndexOrThrow(_stmt, "workOrder")
        val _columnIndexOfFlowControl: Int = getColumnIndexOrThrow(_stmt, "flowControl")
        val _columnIndexOfPreCleaning: Int = getColumnIndexOrThrow(_stmt, "preCleaning")
        val _columnIndexOfPipeUse: Int = getColumnIndexOrThrow(_stmt, "pipeUse")
        val _columnIndexOfPipeShape: Int = getColumnIndexOrThrow(_stmt, "pipeShape")
        val _columnIndexOfPipeMaterial: Int = getColumnIndexOrThrow(_stmt, "pipeMaterial")
        val _columnIndexOfPipeDia: Int = getColumnIndexOrThrow(_stmt, "pipeDia")
        val _columnIndexOfPipeWidth: Int = getColumnIndexOrThrow(_stmt, "pipeWidth")
        val _columnIndexOfPipeHeight: Int = getColumnIndexOrThrow(_stmt, "pipeHeight")
        val _columnIndexOfPipeLength: Int = getColumnIndexOrThrow(_stmt, "pipeLength")
        val _columnIndexOfPipeRelining: Int = getColumnIndexOrThrow(_stmt, "pipeRelining")
        val _columnIndexOfPressurePipe: Int = getColumnIndexOrThrow(_stmt, "pressurePipe")
        val _columnIndexOfPressureValue: Int = getColumnIndexOrThrow(_stmt, "pressureValue")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfWeather: Int = getColumnIndexOrThrow(_stmt, "weather")
        val _columnIndexOfIsImperial: Int = getColumnIndexOrThrow(_stmt, "isImperial")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfInspectionSidMap: Int = getColumnIndexOrThrow(_stmt, "inspectionId")
        // Maps each inspection id to the media list that fetchInspectionMedia will fill.
        // LongSparseArray stores its keys as primitive longs.
        val _collectionMedias: LongSparseArray<MutableList<MediaEntity>> = LongSparseArray<MutableList<MediaEntity>>()
        // First pass: only each row's id is read, so that all keys are collected before any media
        // are queried.
        while (_stmt.step()) {
          val _tmpKey: Long
          _tmpKey = _stmt.getLong(_columnIndexOfId)
          // If an id repeats, it keeps its first list rather than getting a new one.
          if (!_collectionMedias.containsKey(_tmpKey)) {
            _collectionMedias.put(_tmpKey, mutableListOf<MediaEntity>())
          }
        }
        // reset rewinds the statement, so the second loop starts again from the first row with the
        // same rows in the same order.
        _stmt.reset()
        // Fills the lists with one IN query per batch of ids rather than one query per inspection.
        // Inspections without media keep an empty list.
        fetchInspectionMedia(_connection, _collectionMedias)
        val _result: MutableList<InspectionWithMedia> = mutableListOf()
        // Second pass: builds each entity and pairs it with the list already filled for its id.
        while (_stmt.step()) {
          val _item: InspectionWithMedia
          val _tmpInspectionEntity: InspectionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSurveyedBy: String
          _tmpSurveyedBy = _stmt.getText(_columnIndexOfSurveyedBy)
          val _tmpCertification: String
          _tmpCertification = _stmt.getText(_columnIndexOfCertification)
          val _tmpLocation: String
          _tmpLocation = _stmt.getText(_columnIndexOfLocation)
          val _tmpCity: String
          _tmpCity = _stmt.getText(_columnIndexOfCity)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpUpstreamMh: String
          _tmpUpstreamMh = _stmt.getText(_columnIndexOfUpstreamMh)
          val _tmpDownstreamMh: String
          _tmpDownstreamMh = _stmt.getText(_columnIndexOfDownstreamMh)
          val _tmpSurveyDir: String
          _tmpSurveyDir = _stmt.getText(_columnIndexOfSurveyDir)
          val _tmpSurveyReason: String
          _tmpSurveyReason = _stmt.getText(_columnIndexOfSurveyReason)
          val _tmpWorkOrder: String
          _tmpWorkOrder = _stmt.getText(_columnIndexOfWorkOrder)
          val _tmpFlowControl: String
          _tmpFlowControl = _stmt.getText(_columnIndexOfFlowControl)
          val _tmpPreCleaning: String
          _tmpPreCleaning = _stmt.getText(_columnIndexOfPreCleaning)
          val _tmpPipeUse: String
          _tmpPipeUse = _stmt.getText(_columnIndexOfPipeUse)
          val _tmpPipeShape: String
          _tmpPipeShape = _stmt.getText(_columnIndexOfPipeShape)
          val _tmpPipeMaterial: String
          _tmpPipeMaterial = _stmt.getText(_columnIndexOfPipeMaterial)
          val _tmpPipeDia: String
          _tmpPipeDia = _stmt.getText(_columnIndexOfPipeDia)
          val _tmpPipeWidth: String
          _tmpPipeWidth = _stmt.getText(_columnIndexOfPipeWidth)
          val _tmpPipeHeight: String
          _tmpPipeHeight = _stmt.getText(_columnIndexOfPipeHeight)
          val _tmpPipeLength: String
          _tmpPipeLength = _stmt.getText(_columnIndexOfPipeLength)
          val _tmpPipeRelining: String
          _tmpPipeRelining = _stmt.getText(_columnIndexOfPipeRelining)
          val _tmpPressurePipe: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPressurePipe).toInt()
          _tmpPressurePipe = _tmp != 0
          val _tmpPressureValue: String
          _tmpPressureValue = _stmt.getText(_columnIndexOfPressureValue)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpWeather: String
          _tmpWeather = _stmt.getText(_columnIndexOfWeather)
          val _tmpIsImperial: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsImperial).toInt()
          _tmpIsImperial = _tmp_1 != 0
          val _tmpIsActive: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_2 != 0
          val _tmpInspectionSidMap_1: String
          _tmpInspectionSidMap_1 = _stmt.getText(_columnIndexOfInspectionSidMap)
          val _tmpInspectionSidMap = __crawlerConverters.toStringMap(_tmpInspectionSidMap_1)
          _tmpInspectionEntity = InspectionEntity(_tmpId,_tmpSurveyedBy,_tmpCertification,_tmpLocation,_tmpCity,_tmpDate,_tmpNotes,_tmpUpstreamMh,_tmpDownstreamMh,_tmpSurveyDir,_tmpSurveyReason,_tmpWorkOrder,_tmpFlowControl,_tmpPreCleaning,_tmpPipeUse,_tmpPipeShape,_tmpPipeMaterial,_tmpPipeDia,_tmpPipeWidth,_tmpPipeHeight,_tmpPipeLength,_tmpPipeRelining,_tmpPressurePipe,_tmpPressureValue,_tmpCreatedAt,_tmpWeather,_tmpIsImperial,_tmpIsActive,_tmpInspectionSidMap)
          val _tmpMediasCollection: MutableList<MediaEntity>
          val _tmpKey_1: Long
          _tmpKey_1 = _stmt.getLong(_columnIndexOfId)
          // Every id read in this pass was put into the map during the first pass over the same
          // rows, inside the same transaction, so the lookup finds a list.
          _tmpMediasCollection = checkNotNull(_collectionMedias.get(_tmpKey_1)) { "Required value was null." }
          // The media list is the same mutable list that fetchInspectionMedia filled. Its order is
          // the order the media query returned rows, which has no ORDER BY.
          _item = InspectionWithMedia(_tmpInspectionEntity,_tmpMediasCollection)
          _result.add(_item)
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one inspection with its media, or null when the id is missing.
   */
  public override suspend fun getInspectionWithMediaById(id: Long): InspectionWithMedia? {
    val _sql: String = "SELECT * FROM inspections WHERE id = ?"
    // Read-only and run in a transaction, so the inspection row and its media come from one
    // consistent state.
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSurveyedBy: Int = getColumnIndexOrThrow(_stmt, "surveyedBy")
        val _columnIndexOfCertification: Int = getColumnIndexOrThrow(_stmt, "certification")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfUpstreamMh: Int = getColumnIndexOrThrow(_stmt, "upstreamMh")
        val _columnIndexOfDownstreamMh: Int = getColumnIndexOrThrow(_stmt, "downstreamMh")
        val _columnIndexOfSurveyDir: Int = getColumnIndexOrThrow(_stmt, "surveyDir")
        val _columnIndexOfSurveyReason: Int = getColumnIndexOrThrow(_stmt, "surveyReason")
        val _columnIndexOfWorkOrder: Int = getColumnIndexOrThrow(_stmt, "workOrder")
        val _columnIndexOfFlowControl: Int = getColumnIndexOrThrow(_stmt, "flowControl")
        val _columnIndexOfPreCleaning: Int = getColumnIndexOrThrow(_stmt, "preCleaning")
        val _columnIndexOfPipeUse: Int = getColumnIndexOrThrow(_stmt, "pipeUse")
        val _columnIndexOfPipeShape: Int = getColumnIndexOrThrow(_stmt, "pipeShape")
        val _columnIndexOfPipeMaterial: Int = getColumnIndexOrThrow(_stmt, "pipeMaterial")
        val _columnIndexOfPipeDia: Int = getColumnIndexOrThrow(_stmt, "pipeDia")
        val _columnIndexOfPipeWidth: Int = getColumnIndexOrThrow(_stmt, "pipeWidth")
        val _columnIndexOfPipeHeight: Int = getColumnIndexOrThrow(_stmt, "pipeHeight")
        val _columnIndexOfPipeLength: Int = getColumnIndexOrThrow(_stmt, "pipeLength")
        val _columnIndexOfPipeRelining: Int = getColumnIndexOrThrow(_stmt, "pipeRelining")
        val _columnIndexOfPressurePipe: Int = getColumnIndexOrThrow(_stmt, "pressurePipe")
        val _columnIndexOfPressureValue: Int = getColumnIndexOrThrow(_stmt, "pressureValue")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfWeather: Int = getColumnIndexOrThrow(_stmt, "weather")
        val _columnIndexOfIsImperial: Int = getColumnIndexOrThrow(_stmt, "isImperial")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfInspectionSidMap: Int = getColumnIndexOrThrow(_stmt, "inspectionId")
        val _collectionMedias: LongSparseArray<MutableList<MediaEntity>> = LongSparseArray<MutableList<MediaEntity>>()
        // The first pass collects the ids of the matched rows. With no match the map stays empty,
        // and fetchInspectionMedia returns at once.
        while (_stmt.step()) {
          val _tmpKey: Long
          _tmpKey = _stmt.getLong(_columnIndexOfId)
          if (!_collectionMedias.containsKey(_tmpKey)) {
            _collectionMedias.put(_tmpKey, mutableListOf<MediaEntity>())
          }
        }
        // Rewinds so the if below reads the same first row again.
        _stmt.reset()
        fetchInspectionMedia(_connection, _collectionMedias)
        val _result: InspectionWithMedia?
        if (_stmt.step()) {
          val _tmpInspectionEntity: InspectionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSurveyedBy: String
          _tmpSurveyedBy = _stmt.getText(_columnIndexOfSurveyedBy)
          val _tmpCertification: String
          _tmpCertification = _stmt.getText(_columnIndexOfCertification)
          val _tmpLocation: String
          _tmpLocation = _stmt.getText(_columnIndexOfLocation)
          val _tmpCity: String
          _tmpCity = _stmt.getText(_columnIndexOfCity)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpUpstreamMh: String
          _tmpUpstreamMh = _stmt.getText(_columnIndexOfUpstreamMh)
          val _tmpDownstreamMh: String
          _tmpDownstreamMh = _stmt.getText(_columnIndexOfDownstreamMh)
          val _tmpSurveyDir: String
          _tmpSurveyDir = _stmt.getText(_columnIndexOfSurveyDir)
          val _tmpSurveyReason: String
          _tmpSurveyReason = _stmt.getText(_columnIndexOfSurveyReason)
          val _tmpWorkOrder: String
          _tmpWorkOrder = _stmt.getText(_columnIndexOfWorkOrder)
          val _tmpFlowControl: String
          _tmpFlowControl = _stmt.getText(_columnIndexOfFlowControl)
          val _tmpPreCleaning: String
          _tmpPreCleaning = _stmt.getText(_columnIndexOfPreCleaning)
          val _tmpPipeUse: String
          _tmpPipeUse = _stmt.getText(_columnIndexOfPipeUse)
          val _tmpPipeShape: String
          _tmpPipeShape = _stmt.getText(_columnIndexOfPipeShape)
          val _tmpPipeMaterial: String
          _tmpPipeMaterial = _stmt.getText(_columnIndexOfPipeMaterial)
          val _tmpPipeDia: String
          _tmpPipeDia = _stmt.getText(_columnIndexOfPipeDia)
          val _tmpPipeWidth: String
          _tmpPipeWidth = _stmt.getText(_columnIndexOfPipeWidth)
          val _tmpPipeHeight: String
          _tmpPipeHeight = _stmt.getText(_columnIndexOfPipeHeight)
          val _tmpPipeLength: String
          _tmpPipeLength = _stmt.getText(_columnIndexOfPipeLength)
          val _tmpPipeRelining: String
          _tmpPipeRelining = _stmt.getText(_columnIndexOfPipeRelining)
          val _tmpPressurePipe: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPressurePipe).toInt()
          _tmpPressurePipe = _tmp != 0
          val _tmpPressureValue: String
          _tmpPressureValue = _stmt.getText(_columnIndexOfPressureValue)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpWeather: String
          _tmpWeather = _stmt.getText(_columnIndexOfWeather)
          val _tmpIsImperial: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsImperial).toInt()
          _tmpIsImperial = _tmp_1 != 0
          val _tmpIsActive: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_2 != 0
          val _tmpInspectionSidMap_1: String
          _tmpInspectionSidMap_1 = _stmt.getText(_columnIndexOfInspectionSidMap)
          val _tmpInspectionSidMap = __crawlerConverters.toStringMap(_tmpInspectionSidMap_1)
          _tmpInspectionEntity = InspectionEntity(_tmpId,_tmpSurveyedBy,_tmpCertification,_tmpLocation,_tmpCity,_tmpDate,_tmpNotes,_tmpUpstreamMh,_tmpDownstreamMh,_tmpSurveyDir,_tmpSurveyReason,_tmpWorkOrder,_tmpFlowControl,_tmpPreCleaning,_tmpPipeUse,_tmpPipeShape,_tmpPipeMaterial,_tmpPipeDia,_tmpPipeWidth,_tmpPipeHeight,_tmpPipeLength,_tmpPipeRelining,_tmpPressurePipe,_tmpPressureValue,_tmpCreatedAt,_tmpWeather,_tmpIsImperial,_tmpIsActive,_tmpInspectionSidMap)
          val _tmpMediasCollection: MutableList<MediaEntity>
          val _tmpKey_1: Long
          _tmpKey_1 = _stmt.getLong(_columnIndexOfId)
          // This key was added in the first pass from this same row, so checkNotNull does not
          // fire.
          _tmpMediasCollection = checkNotNull(_collectionMedias.get(_tmpKey_1)) { "Required value was null." }
          _result = InspectionWithMedia(_tmpInspectionEntity,_tmpMediasCollection)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same two-pass read as getInspectionWithMediaById, but as a Flow. It emits again whenever the
   * inspections or inspection_media table changes, and it emits null while the id does not exist.
   */
  public override fun getInspectionWithMediaFlow(id: Long): Flow<InspectionWithMedia?> {
    val _sql: String = "SELECT * FROM inspections WHERE id = ?"
    // true and both table names give the same snapshot reads and media-triggered emissions as
    // getAllInspectionsWithMedia.
    return createFlow(__db, true, arrayOf("inspection_media", "inspections")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSurveyedBy: Int = getColumnIndexOrThrow(_stmt, "surveyedBy")
        val _columnIndexOfCertification: Int = getColumnIndexOrThrow(_stmt, "certification")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfUpstreamMh: Int = getColumnIndexOrThrow(_stmt, "upstreamMh")
        val _columnIndexOfDownstreamMh: Int = getColumnIndexOrThrow(_stmt, "downstreamMh")
        val _columnIndexOfSurveyDir: Int = getColumnIndexOrThrow(_stmt, "surveyDir")
        val _columnIndexOfSurveyReason: Int = getColumnIndexOrThrow(_stmt, "surveyReason")
        val _columnIndexOfWorkOrder: Int = getColumnIndexOrThrow(_stmt, "workOrder")
        val _columnIndexOfFlowControl: Int = getColumnIndexOrThrow(_stmt, "flowControl")
        val _columnIndexOfPreCleaning: Int = getColumnIndexOrThrow(_stmt, "preCleaning")
        val _columnIndexOfPipeUse: Int = getColumnIndexOrThrow(_stmt, "pipeUse")
        val _columnIndexOfPipeShape: Int = getColumnIndexOrThrow(_stmt, "pipeShape")
        val _columnIndexOfPipeMaterial: Int = getColumnIndexOrThrow(_stmt, "pipeMaterial")
        val _columnIndexOfPipeDia: Int = getColumnIndexOrThrow(_stmt, "pipeDia")
        val _columnIndexOfPipeWidth: Int = getColumnIndexOrThrow(_stmt, "pipeWidth")
        val _columnIndexOfPipeHeight: Int = getColumnIndexOrThrow(_stmt, "pipeHeight")
        val _columnIndexOfPipeLength: Int = getColumnIndexOrThrow(_stmt, "pipeLength")
        val _columnIndexOfPipeRelining: Int = getColumnIndexOrThrow(_stmt, "pipeRelining")
        val _columnIndexOfPressurePipe: Int = getColumnIndexOrThrow(_stmt, "pressurePipe")
        val _columnIndexOfPressureValue: Int = getColumnIndexOrThrow(_stmt, "pressureValue")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfWeather: Int = getColumnIndexOrThrow(_stmt, "weather")
        val _columnIndexOfIsImperial: Int = getColumnIndexOrThrow(_stmt, "isImperial")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfInspectionSidMap: Int = getColumnIndexOrThrow(_stmt, "inspectionId")
        val _collectionMedias: LongSparseArray<MutableList<MediaEntity>> = LongSparseArray<MutableList<MediaEntity>>()
        while (_stmt.step()) {
          val _tmpKey: Long
          _tmpKey = _stmt.getLong(_columnIndexOfId)
          if (!_collectionMedias.containsKey(_tmpKey)) {
            _collectionMedias.put(_tmpKey, mutableListOf<MediaEntity>())
          }
        }
        _stmt.reset()
        // Runs between the two passes, so the lists are full before the entity is paired with its
        // media.
        fetchInspectionMedia(_connection, _collectionMedias)
        val _result: InspectionWithMedia?
        if (_stmt.step()) {
          val _tmpInspectionEntity: InspectionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSurveyedBy: String
          _tmpSurveyedBy = _stmt.getText(_columnIndexOfSurveyedBy)
          val _tmpCertification: String
          _tmpCertification = _stmt.getText(_columnIndexOfCertification)
          val _tmpLocation: String
          _tmpLocation = _stmt.getText(_columnIndexOfLocation)
          val _tmpCity: String
          _tmpCity = _stmt.getText(_columnIndexOfCity)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpUpstreamMh: String
          _tmpUpstreamMh = _stmt.getText(_columnIndexOfUpstreamMh)
          val _tmpDownstreamMh: String
          _tmpDownstreamMh = _stmt.getText(_columnIndexOfDownstreamMh)
          val _tmpSurveyDir: String
          _tmpSurveyDir = _stmt.getText(_columnIndexOfSurveyDir)
          val _tmpSurveyReason: String
          _tmpSurveyReason = _stmt.getText(_columnIndexOfSurveyReason)
          val _tmpWorkOrder: String
          _tmpWorkOrder = _stmt.getText(_columnIndexOfWorkOrder)
          val _tmpFlowControl: String
          _tmpFlowControl = _stmt.getText(_columnIndexOfFlowControl)
          val _tmpPreCleaning: String
          _tmpPreCleaning = _stmt.getText(_columnIndexOfPreCleaning)
          val _tmpPipeUse: String
          _tmpPipeUse = _stmt.getText(_columnIndexOfPipeUse)
          val _tmpPipeShape: String
          _tmpPipeShape = _stmt.getText(_columnIndexOfPipeShape)
          val _tmpPipeMaterial: String
          _tmpPipeMaterial = _stmt.getText(_columnIndexOfPipeMaterial)
          val _tmpPipeDia: String
          _tmpPipeDia = _stmt.getText(_columnIndexOfPipeDia)
          val _tmpPipeWidth: String
          _tmpPipeWidth = _stmt.getText(_columnIndexOfPipeWidth)
          val _tmpPipeHeight: String
          _tmpPipeHeight = _stmt.getText(_columnIndexOfPipeHeight)
          val _tmpPipeLength: String
          _tmpPipeLength = _stmt.getText(_columnIndexOfPipeLength)
          val _tmpPipeRelining: String
          _tmpPipeRelining = _stmt.getText(_columnIndexOfPipeRelining)
          val _tmpPressurePipe: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPressurePipe).toInt()
          _tmpPressurePipe = _tmp != 0
          val _tmpPressureValue: String
          _tmpPressureValue = _stmt.getText(_columnIndexOfPressureValue)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpWeather: String
          _tmpWeather = _stmt.getText(_columnIndexOfWeather)
          val _tmpIsImperial: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsImperial).toInt()
          _tmpIsImperial = _tmp_1 != 0
          val _tmpIsActive: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_2 != 0
          val _tmpInspectionSidMap_1: String
          _tmpInspectionSidMap_1 = _stmt.getText(_columnIndexOfInspectionSidMap)
          val _tmpInspectionSidMap = __crawlerConverters.toStringMap(_tmpInspectionSidMap_1)
          _tmpInspectionEntity = InspectionEntity(_tmpId,_tmpSurveyedBy,_tmpCertification,_tmpLocation,_tmpCity,_tmpDate,_tmpNotes,_tmpUpstreamMh,_tmpDownstreamMh,_tmpSurveyDir,_tmpSurveyReason,_tmpWorkOrder,_tmpFlowControl,_tmpPreCleaning,_tmpPipeUse,_tmpPipeShape,_tmpPipeMaterial,_tmpPipeDia,_tmpPipeWidth,_tmpPipeHeight,_tmpPipeLength,_tmpPipeRelining,_tmpPressurePipe,_tmpPressureValue,_tmpCreatedAt,_tmpWeather,_tmpIsImperial,_tmpIsActive,_tmpInspectionSidMap)
          val _tmpMediasCollection: MutableList<MediaEntity>
          val _tmpKey_1: Long
          _tmpKey_1 = _stmt.getLong(_columnIndexOfId)
          _tmpMediasCollection = checkNotNull(_collectionMedias.get(_tmpKey_1)) { "Required value was null." }
          _result = InspectionWithMedia(_tmpInspectionEntity,_tmpMediasCollection)
        } else {
          _result = null
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the first inspection flagged active, or null when none is. It runs again on each change
   * to inspections.
   */
  public override fun getActiveInspectionFlow(): Flow<InspectionEntity?> {
    // LIMIT 1 keeps only one row when several have isActive = 1. There is no ORDER BY, so which
    // row that is is not fixed.
    val _sql: String = "SELECT * FROM inspections WHERE isActive = 1 LIMIT 1"
    return createFlow(__db, false, arrayOf("inspections")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSurveyedBy: Int = getColumnIndexOrThrow(_stmt, "surveyedBy")
        val _columnIndexOfCertification: Int = getColumnIndexOrThrow(_stmt, "certification")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfUpstreamMh: Int = getColumnIndexOrThrow(_stmt, "upstreamMh")
        val _columnIndexOfDownstreamMh: Int = getColumnIndexOrThrow(_stmt, "downstreamMh")
        val _columnIndexOfSurveyDir: Int = getColumnIndexOrThrow(_stmt, "surveyDir")
        val _columnIndexOfSurveyReason: Int = getColumnIndexOrThrow(_stmt, "surveyReason")
        val _columnIndexOfWorkOrder: Int = getColumnIndexOrThrow(_stmt, "workOrder")
        val _columnIndexOfFlowControl: Int = getColumnIndexOrThrow(_stmt, "flowControl")
        val _columnIndexOfPreCleaning: Int = getColumnIndexOrThrow(_stmt, "preCleaning")
        val _columnIndexOfPipeUse: Int = getColumnIndexOrThrow(_stmt, "pipeUse")
        val _columnIndexOfPipeShape: Int = getColumnIndexOrThrow(_stmt, "pipeShape")
        val _columnIndexOfPipeMaterial: Int = getColumnIndexOrThrow(_stmt, "pipeMaterial")
        val _columnIndexOfPipeDia: Int = getColumnIndexOrThrow(_stmt, "pipeDia")
        val _columnIndexOfPipeWidth: Int = getColumnIndexOrThrow(_stmt, "pipeWidth")
        val _columnIndexOfPipeHeight: Int = getColumnIndexOrThrow(_stmt, "pipeHeight")
        val _columnIndexOfPipeLength: Int = getColumnIndexOrThrow(_stmt, "pipeLength")
        val _columnIndexOfPipeRelining: Int = getColumnIndexOrThrow(_stmt, "pipeRelining")
        val _columnIndexOfPressurePipe: Int = getColumnIndexOrThrow(_stmt, "pressurePipe")
        val _columnIndexOfPressureValue: Int = getColumnIndexOrThrow(_stmt, "pressureValue")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfWeather: Int = getColumnIndexOrThrow(_stmt, "weather")
        val _columnIndexOfIsImperial: Int = getColumnIndexOrThrow(_stmt, "isImperial")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfInspectionSidMap: Int = getColumnIndexOrThrow(_stmt, "inspectionId")
        val _result: InspectionEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSurveyedBy: String
          _tmpSurveyedBy = _stmt.getText(_columnIndexOfSurveyedBy)
          val _tmpCertification: String
          _tmpCertification = _stmt.getText(_columnIndexOfCertification)
          val _tmpLocation: String
          _tmpLocation = _stmt.getText(_columnIndexOfLocation)
          val _tmpCity: String
          _tmpCity = _stmt.getText(_columnIndexOfCity)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpUpstreamMh: String
          _tmpUpstreamMh = _stmt.getText(_columnIndexOfUpstreamMh)
          val _tmpDownstreamMh: String
          _tmpDownstreamMh = _stmt.getText(_columnIndexOfDownstreamMh)
          val _tmpSurveyDir: String
          _tmpSurveyDir = _stmt.getText(_columnIndexOfSurveyDir)
          val _tmpSurveyReason: String
          _tmpSurveyReason = _stmt.getText(_columnIndexOfSurveyReason)
          val _tmpWorkOrder: String
          _tmpWorkOrder = _stmt.getText(_columnIndexOfWorkOrder)
          val _tmpFlowControl: String
          _tmpFlowControl = _stmt.getText(_columnIndexOfFlowControl)
          val _tmpPreCleaning: String
          _tmpPreCleaning = _stmt.getText(_columnIndexOfPreCleaning)
          val _tmpPipeUse: String
          _tmpPipeUse = _stmt.getText(_columnIndexOfPipeUse)
          val _tmpPipeShape: String
          _tmpPipeShape = _stmt.getText(_columnIndexOfPipeShape)
          val _tmpPipeMaterial: String
          _tmpPipeMaterial = _stmt.getText(_columnIndexOfPipeMaterial)
          val _tmpPipeDia: String
          _tmpPipeDia = _stmt.getText(_columnIndexOfPipeDia)
          val _tmpPipeWidth: String
          _tmpPipeWidth = _stmt.getText(_columnIndexOfPipeWidth)
          val _tmpPipeHeight: String
          _tmpPipeHeight = _stmt.getText(_columnIndexOfPipeHeight)
          val _tmpPipeLength: String
          _tmpPipeLength = _stmt.getText(_columnIndexOfPipeLength)
          val _tmpPipeRelining: String
          _tmpPipeRelining = _stmt.getText(_columnIndexOfPipeRelining)
          val _tmpPressurePipe: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPressurePipe).toInt()
          _tmpPressurePipe = _tmp != 0
          val _tmpPressureValue: String
          _tmpPressureValue = _stmt.getText(_columnIndexOfPressureValue)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpWeather: String
          _tmpWeather = _stmt.getText(_columnIndexOfWeather)
          val _tmpIsImperial: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsImperial).toInt()
          _tmpIsImperial = _tmp_1 != 0
          val _tmpIsActive: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp_2 != 0
          val _tmpInspectionSidMap_1: String
          _tmpInspectionSidMap_1 = _stmt.getText(_columnIndexOfInspectionSidMap)
          val _tmpInspectionSidMap = __crawlerConverters.toStringMap(_tmpInspectionSidMap_1)
          _result = InspectionEntity(_tmpId,_tmpSurveyedBy,_tmpCertification,_tmpLocation,_tmpCity,_tmpDate,_tmpNotes,_tmpUpstreamMh,_tmpDownstreamMh,_tmpSurveyDir,_tmpSurveyReason,_tmpWorkOrder,_tmpFlowControl,_tmpPreCleaning,_tmpPipeUse,_tmpPipeShape,_tmpPipeMaterial,_tmpPipeDia,_tmpPipeWidth,_tmpPipeHeight,_tmpPipeLength,_tmpPipeRelining,_tmpPressurePipe,_tmpPressureValue,_tmpCreatedAt,_tmpWeather,_tmpIsImperial,_tmpIsActive,_tmpInspectionSidMap)
        } else {
          _result = null
        }
        // The emission becomes null again after resetAllActiveStatus clears every flag.
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads the usage totals for one macAddress by exact match, or null when none are stored for it.
   */
  public override suspend fun getUsageStatsByMac(mac: String): ComponentUsageEntity? {
    val _sql: String = "SELECT * FROM component_usage WHERE macAddress = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, mac)
        val _columnIndexOfMacAddress: Int = getColumnIndexOrThrow(_stmt, "macAddress")
        val _columnIndexOfComponentType: Int = getColumnIndexOrThrow(_stmt, "componentType")
        val _columnIndexOfTotalDurationMillis: Int = getColumnIndexOrThrow(_stmt, "totalDurationMillis")
        val _columnIndexOfTotalDistanceMm: Int = getColumnIndexOrThrow(_stmt, "totalDistanceMm")
        val _result: ComponentUsageEntity?
        if (_stmt.step()) {
          val _tmpMacAddress: String
          _tmpMacAddress = _stmt.getText(_columnIndexOfMacAddress)
          val _tmpComponentType: Int
          // componentType is narrowed back to Int on read.
          _tmpComponentType = _stmt.getLong(_columnIndexOfComponentType).toInt()
          val _tmpTotalDurationMillis: Long
          _tmpTotalDurationMillis = _stmt.getLong(_columnIndexOfTotalDurationMillis)
          val _tmpTotalDistanceMm: Long
          _tmpTotalDistanceMm = _stmt.getLong(_columnIndexOfTotalDistanceMm)
          _result = ComponentUsageEntity(_tmpMacAddress,_tmpComponentType,_tmpTotalDurationMillis,_tmpTotalDistanceMm)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the samples of one media item in ascending offsetMs order, and runs again when
   * telemetry_samples changes.
   */
  public override fun getTelemetrySamplesByMedia(mediaId: Long): Flow<List<TelemetrySampleEntity>> {
    val _sql: String = "SELECT * FROM telemetry_samples WHERE mediaId = ? ORDER BY offsetMs ASC"
    return createFlow(__db, false, arrayOf("telemetry_samples")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // mediaId is bound as an integer, matching how the insert adapter stores it.
        _stmt.bindLong(_argIndex, mediaId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfInspectionId: Int = getColumnIndexOrThrow(_stmt, "inspectionId")
        val _columnIndexOfOffsetMs: Int = getColumnIndexOrThrow(_stmt, "offsetMs")
        val _columnIndexOfCableDistanceMm: Int = getColumnIndexOrThrow(_stmt, "cableDistanceMm")
        val _columnIndexOfPitchDeg: Int = getColumnIndexOrThrow(_stmt, "pitchDeg")
        val _columnIndexOfRollDeg: Int = getColumnIndexOrThrow(_stmt, "rollDeg")
        val _columnIndexOfTriggerReason: Int = getColumnIndexOrThrow(_stmt, "triggerReason")
        val _columnIndexOfWallClockMs: Int = getColumnIndexOrThrow(_stmt, "wallClockMs")
        val _result: MutableList<TelemetrySampleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TelemetrySampleEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpInspectionId: Long
          _tmpInspectionId = _stmt.getLong(_columnIndexOfInspectionId)
          val _tmpOffsetMs: Long
          _tmpOffsetMs = _stmt.getLong(_columnIndexOfOffsetMs)
          val _tmpCableDistanceMm: Float
          // The three Float measurements are read as doubles and narrowed, which undoes the
          // widening done by the insert adapter.
          _tmpCableDistanceMm = _stmt.getDouble(_columnIndexOfCableDistanceMm).toFloat()
          val _tmpPitchDeg: Float
          _tmpPitchDeg = _stmt.getDouble(_columnIndexOfPitchDeg).toFloat()
          val _tmpRollDeg: Float
          _tmpRollDeg = _stmt.getDouble(_columnIndexOfRollDeg).toFloat()
          val _tmpTriggerReason: Int
          _tmpTriggerReason = _stmt.getLong(_columnIndexOfTriggerReason).toInt()
          val _tmpWallClockMs: Long
          _tmpWallClockMs = _stmt.getLong(_columnIndexOfWallClockMs)
          _item = TelemetrySampleEntity(_tmpId,_tmpMediaId,_tmpInspectionId,_tmpOffsetMs,_tmpCableDistanceMm,_tmpPitchDeg,_tmpRollDeg,_tmpTriggerReason,_tmpWallClockMs)
          _result.add(_item)
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-off read of all samples belonging to one inspection.
   */
  public override suspend fun getTelemetrySamplesByInspection(inspectionId: Long): List<TelemetrySampleEntity> {
    // ASC applies only to offsetMs, but mediaId also sorts ascending by default. Samples therefore
    // come grouped by media id, each group in time order: rows (media 2, 10 ms), (1, 30), (1, 5)
    // come back as (1, 5), (1, 30), (2, 10).
    val _sql: String = "SELECT * FROM telemetry_samples WHERE inspectionId = ? ORDER BY mediaId, offsetMs ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, inspectionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfInspectionId: Int = getColumnIndexOrThrow(_stmt, "inspectionId")
        val _columnIndexOfOffsetMs: Int = getColumnIndexOrThrow(_stmt, "offsetMs")
        val _columnIndexOfCableDistanceMm: Int = getColumnIndexOrThrow(_stmt, "cableDistanceMm")
        val _columnIndexOfPitchDeg: Int = getColumnIndexOrThrow(_stmt, "pitchDeg")
        val _columnIndexOfRollDeg: Int = getColumnIndexOrThrow(_stmt, "rollDeg")
        val _columnIndexOfTriggerReason: Int = getColumnIndexOrThrow(_stmt, "triggerReason")
        val _columnIndexOfWallClockMs: Int = getColumnIndexOrThrow(_stmt, "wallClockMs")
        val _result: MutableList<TelemetrySampleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TelemetrySampleEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpInspectionId: Long
          _tmpInspectionId = _stmt.getLong(_columnIndexOfInspectionId)
          val _tmpOffsetMs: Long
          _tmpOffsetMs = _stmt.getLong(_columnIndexOfOffsetMs)
          val _tmpCableDistanceMm: Float
          _tmpCableDistanceMm = _stmt.getDouble(_columnIndexOfCableDistanceMm).toFloat()
          val _tmpPitchDeg: Float
          _tmpPitchDeg = _stmt.getDouble(_columnIndexOfPitchDeg).toFloat()
          val _tmpRollDeg: Float
          _tmpRollDeg = _stmt.getDouble(_columnIndexOfRollDeg).toFloat()
          val _tmpTriggerReason: Int
          _tmpTriggerReason = _stmt.getLong(_columnIndexOfTriggerReason).toInt()
          val _tmpWallClockMs: Long
          _tmpWallClockMs = _stmt.getLong(_columnIndexOfWallClockMs)
          _item = TelemetrySampleEntity(_tmpId,_tmpMediaId,_tmpInspectionId,_tmpOffsetMs,_tmpCableDistanceMm,_tmpPitchDeg,_tmpRollDeg,_tmpTriggerReason,_tmpWallClockMs)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the samples stored for one media item without loading them.
   */
  public override suspend fun countTelemetrySamples(mediaId: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM telemetry_samples WHERE mediaId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, mediaId)
        val _result: Int
        // COUNT(*) returns one row holding 0 even when nothing matches, so the else branch is only
        // a fallback.
        if (_stmt.step()) {
          // The count is read from column 0 and narrowed to Int.
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the payout row for one mediaId, the first of several if more match, or null when none
   * is stored.
   */
  public override suspend fun getFramePayout(mediaId: Long): FramePayoutEntity? {
    val _sql: String = "SELECT * FROM frame_payouts WHERE mediaId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // mediaId is bound as an integer, the same way insertFramePayout writes it.
        _stmt.bindLong(_argIndex, mediaId)
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfInspectionId: Int = getColumnIndexOrThrow(_stmt, "inspectionId")
        val _columnIndexOfPayoutsMm: Int = getColumnIndexOrThrow(_stmt, "payoutsMm")
        val _columnIndexOfFrameCount: Int = getColumnIndexOrThrow(_stmt, "frameCount")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: FramePayoutEntity?
        if (_stmt.step()) {
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpInspectionId: Long
          _tmpInspectionId = _stmt.getLong(_columnIndexOfInspectionId)
          val _tmpPayoutsMm_1: ByteArray?
          if (_stmt.isNull(_columnIndexOfPayoutsMm)) {
            _tmpPayoutsMm_1 = null
          } else {
            _tmpPayoutsMm_1 = _stmt.getBlob(_columnIndexOfPayoutsMm)
          }
          // toFloatArray receives null when the blob is NULL, mirroring how a null from
          // fromFloatArray was stored.
          val _tmpPayoutsMm = __crawlerConverters.toFloatArray(_tmpPayoutsMm_1)
          val _tmpFrameCount: Int
          _tmpFrameCount = _stmt.getLong(_columnIndexOfFrameCount).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = FramePayoutEntity(_tmpMediaId,_tmpInspectionId,_tmpPayoutsMm,_tmpFrameCount,_tmpCreatedAt)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits all accounts, most recently updated first, after each change to accounts.
   */
  public override fun getAllAccounts(): Flow<List<AccountEntity>> {
    val _sql: String = "SELECT * FROM accounts ORDER BY updatedAt DESC"
    return createFlow(__db, false, arrayOf("accounts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name before the loop, as in the other reads.
        val _columnIndexOfSid: Int = getColumnIndexOrThrow(_stmt, "sid")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfApiKey: Int = getColumnIndexOrThrow(_stmt, "apiKey")
        val _columnIndexOfPermission: Int = getColumnIndexOrThrow(_stmt, "permission")
        val _columnIndexOfCreated: Int = getColumnIndexOrThrow(_stmt, "created")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _result: MutableList<AccountEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AccountEntity
          val _tmpSid: String
          _tmpSid = _stmt.getText(_columnIndexOfSid)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpApiKey: String
          _tmpApiKey = _stmt.getText(_columnIndexOfApiKey)
          val _tmpPermission: String
          _tmpPermission = _stmt.getText(_columnIndexOfPermission)
          val _tmpCreated: String
          _tmpCreated = _stmt.getText(_columnIndexOfCreated)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpEmail: String?
          if (_stmt.isNull(_columnIndexOfEmail)) {
            _tmpEmail = null
          } else {
            _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          }
          _item = AccountEntity(_tmpSid,_tmpName,_tmpApiKey,_tmpPermission,_tmpCreated,_tmpUpdatedAt,_tmpEmail)
          _result.add(_item)
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one account by sid. LIMIT 1 stops after the first match, and null is returned when
   * there is none.
   */
  public override suspend fun getAccountBySid(sid: String): AccountEntity? {
    val _sql: String = "SELECT * FROM accounts WHERE sid = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sid)
        val _columnIndexOfSid: Int = getColumnIndexOrThrow(_stmt, "sid")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfApiKey: Int = getColumnIndexOrThrow(_stmt, "apiKey")
        val _columnIndexOfPermission: Int = getColumnIndexOrThrow(_stmt, "permission")
        val _columnIndexOfCreated: Int = getColumnIndexOrThrow(_stmt, "created")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _result: AccountEntity?
        if (_stmt.step()) {
          val _tmpSid: String
          _tmpSid = _stmt.getText(_columnIndexOfSid)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpApiKey: String
          _tmpApiKey = _stmt.getText(_columnIndexOfApiKey)
          val _tmpPermission: String
          _tmpPermission = _stmt.getText(_columnIndexOfPermission)
          val _tmpCreated: String
          _tmpCreated = _stmt.getText(_columnIndexOfCreated)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpEmail: String?
          if (_stmt.isNull(_columnIndexOfEmail)) {
            _tmpEmail = null
          } else {
            _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          }
          _result = AccountEntity(_tmpSid,_tmpName,_tmpApiKey,_tmpPermission,_tmpCreated,_tmpUpdatedAt,_tmpEmail)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the watermark with this key inside a write transaction. An unknown key deletes nothing
   * and raises no error. getAllWaterMarks emits again after the commit.
   */
  public override suspend fun deleteByKey(key: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM water_marks WHERE `key` = ?"
    // use closes the prepared statement when the block ends, even if step throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, key)
      // A single step runs the DELETE; there is no result row to read.
      _stmt.step()
    }
  }

  /**
   * Clears isActive on every inspection row. getActiveInspectionFlow then emits null until some
   * row is flagged again.
   */
  public override suspend fun resetAllActiveStatus(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE inspections SET isActive = 0"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Sets one row's isActive to 1 or 0 and does not touch any other row.
   */
  public override suspend fun _updateActiveStatus(id: Long, active: Boolean): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE inspections SET isActive = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      val _tmp: Int = if (active) 1 else 0
      // The flag is stored as 1 or 0, the same encoding bindInspection uses.
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Rewrites only the inspectionId column of one row with the encoded map. Other columns stay as
   * they are, and the new map replaces the stored one whole rather than merging with it.
   */
  public override suspend fun updateInspectionRemoteId(id: Long, inspectionSidMap: Map<String, String>): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE inspections SET inspectionId = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // fromStringMap produces the same text form that bindInspection writes at position 29 and
      // that the reads decode with toStringMap.
      _stmt.bindText(_argIndex,
          __crawlerConverters.fromStringMap(inspectionSidMap))
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Deletes one inspection by id. An unknown id changes nothing. The statement touches only the
   * inspections table.
   */
  public override suspend fun deleteInspectionById(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM inspections WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Deletes the account with this sid. getAllAccounts emits again after the commit.
   */
  public override suspend fun deleteAccount(sid: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM accounts WHERE sid = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, sid)
      _stmt.step()
    }
  }

  /**
   * Fills placeholders 1 to 29 in the column order shared by the inspection insert and update
   * queries. The insert wraps position 1 in nullif, and the update adds position 30 itself. Adding
   * a column means changing both query strings, this method and each reader.
   */
  private fun bindInspection(statement: SQLiteStatement, entity: InspectionEntity) {
    // id always goes at position 1. In the update, this rewrites id with its own value.
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.surveyedBy)
    statement.bindText(3, entity.certification)
    statement.bindText(4, entity.location)
    statement.bindText(5, entity.city)
    statement.bindLong(6, entity.date)
    statement.bindText(7, entity.notes)
    statement.bindText(8, entity.upstreamMh)
    statement.bindText(9, entity.downstreamMh)
    statement.bindText(10, entity.surveyDir)
    statement.bindText(11, entity.surveyReason)
    statement.bindText(12, entity.workOrder)
    statement.bindText(13, entity.flowControl)
    statement.bindText(14, entity.preCleaning)
    statement.bindText(15, entity.pipeUse)
    statement.bindText(16, entity.pipeShape)
    statement.bindText(17, entity.pipeMaterial)
    statement.bindText(18, entity.pipeDia)
    statement.bindText(19, entity.pipeWidth)
    statement.bindText(20, entity.pipeHeight)
    statement.bindText(21, entity.pipeLength)
    statement.bindText(22, entity.pipeRelining)
    // pressurePipe, isImperial and isActive are stored as 1 or 0, and readers treat any nonzero
    // value as true.
    val _tmp: Int = if (entity.pressurePipe) 1 else 0
    statement.bindLong(23, _tmp.toLong())
    statement.bindText(24, entity.pressureValue)
    statement.bindLong(25, entity.createdAt)
    statement.bindText(26, entity.weather)
    val _tmp_1: Int = if (entity.isImperial) 1 else 0
    statement.bindLong(27, _tmp_1.toLong())
    val _tmp_2: Int = if (entity.isActive) 1 else 0
    statement.bindLong(28, _tmp_2.toLong())
    // The map is stored as text, and there is no null branch at this position.
    statement.bindText(29, __crawlerConverters.fromStringMap(entity.inspectionSidMap))
  }

  /**
   * Stores each MediaType by its constant name. The when has no else, so adding a constant to
   * MediaType stops this from compiling until a branch is added, and __MediaType_stringToEnum
   * needs the matching string.
   */
  private fun __MediaType_enumToString(_value: MediaType): String = when (_value) {
    MediaType.IMAGE -> "IMAGE"
    MediaType.VIDEO -> "VIDEO"
  }

  /**
   * Reverses __MediaType_enumToString. The match is case-sensitive, so "image" is rejected like
   * any unknown text, with an IllegalArgumentException that aborts the read in progress.
   */
  private fun __MediaType_stringToEnum(_value: String): MediaType = when (_value) {
    "IMAGE" -> MediaType.IMAGE
    "VIDEO" -> MediaType.VIDEO
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * Fills the lists in _map with the media rows whose inspectionId is one of the map's keys, using
   * one IN query for each map of at most 999 keys.
   */
  private fun fetchInspectionMedia(_connection: SQLiteConnection, _map: LongSparseArray<MutableList<MediaEntity>>) {
    // No keys means there is nothing to query. Returning here also avoids building an IN list with
    // no placeholders.
    if (_map.isEmpty()) {
      return
    }
    // Above 999 keys, recursiveFetchLongSparseArray splits the map into smaller maps and passes
    // each back into this method. A map only reaches the query below once it has 999 keys or
    // fewer, so no IN list holds more than 999 placeholders.
    if (_map.size() > 999) {
      recursiveFetchLongSparseArray(_map, true) { _tmpMap ->
        fetchInspectionMedia(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    // The column list is fixed, so the loop below reads id, inspectionId, path, type and parentId
    // by positions 0 to 4 rather than by name.
    _stringBuilder.append("SELECT `id`,`inspectionId`,`path`,`type`,`parentId` FROM `inspection_media` WHERE `inspectionId` IN (")
    val _inputSize: Int = _map.size()
    // appendPlaceholders writes one ? per key, separated by commas, so three keys give IN (?,?,?).
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    // keyAt walks the keys in the sparse array's index order and binds them to placeholders 1 to
    // n.
    for (i in 0 until _map.size()) {
      val _item: Long = _map.keyAt(i)
      _stmt.bindLong(_argIndex, _item)
      _argIndex++
    }
    try {
      // Only the grouping column is looked up by name; getColumnIndex returns -1 if it is absent.
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "inspectionId")
      if (_itemKeyIndex == -1) {
        // This return is inside try, so finally still closes the statement.
        return
      }
      // Each media row is attached to the list for its inspectionId, so an inspection with several
      // media gets them in query order.
      while (_stmt.step()) {
        val _tmpKey: Long
        _tmpKey = _stmt.getLong(_itemKeyIndex)
        val _tmpRelation: MutableList<MediaEntity>? = _map.get(_tmpKey)
        // A key that is not in _map gives null, and that row is skipped.
        if (_tmpRelation != null) {
          val _item_1: MediaEntity
          val _tmpId: Long
          // Positions 0 to 4 follow the column order written into the SELECT above.
          _tmpId = _stmt.getLong(0)
          val _tmpInspectionId: Long
          _tmpInspectionId = _stmt.getLong(1)
          val _tmpPath: String
          _tmpPath = _stmt.getText(2)
          val _tmpType: MediaType
          val _tmp: String
          _tmp = _stmt.getText(3)
          // Unknown type text throws here and fails the whole surrounding read, not just this row.
          _tmpType = __MediaType_stringToEnum(_tmp)
          val _tmpParentId: Long?
          if (_stmt.isNull(4)) {
            _tmpParentId = null
          } else {
            _tmpParentId = _stmt.getLong(4)
          }
          _item_1 = MediaEntity(_tmpId,_tmpInspectionId,_tmpPath,_tmpType,_tmpParentId)
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Returns an empty list. The converter this class uses is created directly in
     * __crawlerConverters, not supplied from outside.
     */
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
