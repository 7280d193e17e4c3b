/*
 * Room data access for accounts, watermarks, inspections, media, distance counts, telemetry
 * samples, frame payouts, component usage and Wi-Fi settings. Methods that return Flow emit again
 * whenever their tables change, while suspend methods run once. Inspections carry an isActive
 * flag. makeInspectionActive and insertInspection clear the flag on every row before setting it on
 * one row, so inspections written through them leave at most one row active. Methods whose names
 * start with an underscore are the single SQL steps that those default methods combine inside a
 * transaction, and updateUsage likewise wraps a read and a write into one accumulating step.
 */
package com.garnelio.robot.cctv.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.MapColumn
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.garnelio.robot.cctv.data.local.entity.AccountEntity
import com.garnelio.robot.cctv.data.local.entity.ComponentUsageEntity
import com.garnelio.robot.cctv.data.local.entity.DistCountEntity
import com.garnelio.robot.cctv.data.local.entity.FramePayoutEntity
import com.garnelio.robot.cctv.data.local.entity.InspectionEntity
import com.garnelio.robot.cctv.data.local.entity.InspectionWithMedia
import com.garnelio.robot.cctv.data.local.entity.MediaEntity
import com.garnelio.robot.cctv.data.local.entity.TelemetrySampleEntity
import com.garnelio.robot.cctv.data.local.entity.WaterMarkEntity
import com.garnelio.robot.cctv.data.local.entity.WifiEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface GarnelioDao {

    // ==================================
    // 账号管理 (CRUD)
    // ==================================

    /** 批量插入账号：冲突时覆盖 */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAccounts(accounts: List<AccountEntity>)

    /** 按 sid 查询账号 */
    @Query("SELECT * FROM accounts WHERE sid = :sid LIMIT 1")
    suspend fun getAccountBySid(sid: String): AccountEntity?

    /** 按 sid 删除账号 */
    @Query("DELETE FROM accounts WHERE sid = :sid")
    suspend fun deleteAccount(sid: String)

    /** 获取所有存储在本地的账号 */
    @Query("SELECT * FROM accounts ORDER BY updatedAt DESC")
    fun getAllAccounts(): Flow<List<AccountEntity>>

    // ==================================
    // 水印管理 (CRUD)
    // ==================================

    // 仅插入缺失的水印，已存在的忽略
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertDefaultsIfMissing(list: List<WaterMarkEntity>)

    /**
     * Unlike insertDefaultsIfMissing, a row whose key is already stored replaces that row, so
     * values written here overwrite the defaults.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdate(list: List<WaterMarkEntity>)

    /**
     * Single-row form of the replacing insert above.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdate(waterMark: WaterMarkEntity)

    /**
     * key is quoted with backticks because KEY is an SQL keyword.
     */
    @Query("DELETE FROM water_marks WHERE `key` = :key")
    suspend fun deleteByKey(key: String)

    /**
     * Emits the whole table again after any write to water_marks.
     */
    @Query("SELECT * FROM water_marks")
    fun getAllWaterMarks(): Flow<List<WaterMarkEntity>>

    /**
     * Returns null when no watermark has this key.
     */
    @Query("SELECT * FROM water_marks WHERE `key` = :key LIMIT 1")
    suspend fun getWaterMarkByKey(key: String): WaterMarkEntity?


    // ==================================
    // Inspection 管理 (CRUD)
    // ==================================

    /**
     * 原子操作：先清除所有激活状态，再激活指定巡检
     * 使用 @Transaction 确保这两个操作作为一个整体执行
     */
    @Transaction
    suspend fun makeInspectionActive(id: Long) {
        // The reset must run first; in the reverse order it would also clear the row just
        // activated. If no row has this id, every inspection ends inactive.
        resetAllActiveStatus()
        _updateActiveStatus(id, true)
    }

    /**
     * 重载插入方法：如果当前插入的巡检是激活状态，则清除其他巡检的激活状态
     */
    @Transaction
    suspend fun insertInspection(inspection: InspectionEntity): Long {
        if (inspection.isActive) {
            // Clearing happens before the row is written, so the incoming row keeps its own true
            // flag.
            resetAllActiveStatus()
        }
        // An existing row is updated in place: REPLACE would delete it first and, through the
        // foreign keys, its media and telemetry with it.
        if (inspection.id != 0L && _updateInspection(inspection) > 0) return inspection.id
        // Reached when id is 0 or no row with that id exists: for example, id 5 with no stored row
        // 5 makes _updateInspection return 0, and the row is inserted here and its row id
        // returned.
        return _insertInspection(inspection)
    }

    /**
     * Matches by primary key and returns the number of rows changed, which is 0 when the id is not
     * stored.
     */
    @Update
    suspend fun _updateInspection(inspection: InspectionEntity): Int

    // 内部插入方法，外部请使用 insertInspection
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun _insertInspection(inspection: InspectionEntity): Long

    /** 将所有巡检重置为非激活状态 */
    @Query("UPDATE inspections SET isActive = 0")
    suspend fun resetAllActiveStatus()

    /** 将指定巡检设置为激活 */
    @Query("UPDATE inspections SET isActive = :active WHERE id = :id")
    suspend fun _updateActiveStatus(id: Long, active: Boolean)

    /** 请求单个巡检 */
    @Query("SELECT * FROM inspections WHERE id = :id")
    suspend fun getInspectionById(id: Long): InspectionEntity?

    /** 请求单个巡检 */
    @Query("SELECT * FROM inspections WHERE location = :location")
    suspend fun getInspectionByLocation(location: String): InspectionEntity?

    /** 请求单个巡检(包含媒体) */
    @Transaction
    @Query("SELECT * FROM inspections WHERE id = :id")
    suspend fun getInspectionWithMediaById(id: Long): InspectionWithMedia?


    @Query("SELECT * FROM inspections WHERE isActive = :isActive")
    suspend fun queryInspectionIsActive(isActive : Boolean): InspectionEntity?

    /** 请求所有巡检 */
    @Transaction
    @Query("SELECT * FROM inspections ORDER BY createdAt DESC")
    fun getAllInspections(): Flow<List<InspectionEntity>>

    /** 请求所有巡检(包含媒体) */
    @Transaction
    @Query("SELECT * FROM inspections ORDER BY createdAt DESC")
    fun getAllInspectionsWithMedia(): kotlinx.coroutines.flow.Flow<List<InspectionWithMedia>>

    /** 请求所有巡检(按天分组) */
    @Query("""
    SELECT *, date(createdAt / 1000, 'unixepoch', 'localtime') as day 
    FROM inspections 
    ORDER BY createdAt DESC
""")
    /**
     * day is the local calendar date of createdAt, which is in milliseconds and is divided by 1000
     * to get epoch seconds, formatted YYYY-MM-DD; Room uses that column as the map key and
     * collects the rows sharing it into each list.
     */
    fun getInspectionsGroupedByDay(): Flow<Map<@MapColumn(columnName = "day") String, List<InspectionEntity>>>

    /** 请求所有巡检(按天分组) */
    @Query("""
    SELECT *, 
    (CASE strftime('%m', createdAt / 1000, 'unixepoch', 'localtime')
        WHEN '01' THEN 'January' WHEN '02' THEN 'February' WHEN '03' THEN 'March'
        WHEN '04' THEN 'April' WHEN '05' THEN 'May' WHEN '06' THEN 'June'
        WHEN '07' THEN 'July' WHEN '08' THEN 'August' WHEN '09' THEN 'September'
        WHEN '10' THEN 'October' WHEN '11' THEN 'November' WHEN '12' THEN 'December'
    END || ' ' || 
    strftime('%d', createdAt / 1000, 'unixepoch', 'localtime') || ', ' || 
    strftime('%Y', createdAt / 1000, 'unixepoch', 'localtime')) AS dateGroup
    FROM inspections 
        WHERE location LIKE '%' || :query || '%' 
       OR surveyedBy LIKE '%' || :query || '%'
    ORDER BY 
        CASE WHEN :isDesc = 1 THEN createdAt END DESC,
        CASE WHEN :isDesc = 0 THEN createdAt END ASC
""")
    /**
     * With the default empty query the patterns become '%%', which match every row where location
     * or surveyedBy is not null.
     */
    fun getInspectionsGroupedByFullDate(isDesc: Boolean, query:String = ""): Flow<Map<@MapColumn(columnName = "dateGroup") String, List<InspectionEntity>>>

    /**
     * Builds the same "Month DD, YYYY" key as the filtered query above, with the day zero-padded.
     * In the ORDER BY, the CASE that doesn't match yields NULL for every row and has no effect, so
     * isDesc = true sorts newest first and false sorts oldest first. This query has no LIKE
     * filter, so it also returns rows whose location and surveyedBy are both null.
     */
    @Query("""
    SELECT *, 
    (CASE strftime('%m', createdAt / 1000, 'unixepoch', 'localtime')
        WHEN '01' THEN 'January' WHEN '02' THEN 'February' WHEN '03' THEN 'March'
        WHEN '04' THEN 'April' WHEN '05' THEN 'May' WHEN '06' THEN 'June'
        WHEN '07' THEN 'July' WHEN '08' THEN 'August' WHEN '09' THEN 'September'
        WHEN '10' THEN 'October' WHEN '11' THEN 'November' WHEN '12' THEN 'December'
    END || ' ' || 
    strftime('%d', createdAt / 1000, 'unixepoch', 'localtime') || ', ' || 
    strftime('%Y', createdAt / 1000, 'unixepoch', 'localtime')) AS dateGroup
    FROM inspections 
    ORDER BY 
        CASE WHEN :isDesc = 1 THEN createdAt END DESC,
        CASE WHEN :isDesc = 0 THEN createdAt END ASC
""")
    fun getInspectionsGroupedByFullDate1(isDesc: Boolean): Flow<Map<@MapColumn(columnName = "dateGroup") String, List<InspectionEntity>>>


    /** 接收 Flow：自动监听激活巡检的变化（包括创建、修改、切换激活状态） */
    @Transaction
    @Query("SELECT * FROM inspections WHERE isActive = 1 LIMIT 1")
    fun getActiveInspectionFlow(): Flow<InspectionEntity?>

    /** 接收 Flow：自动监听巡检的变化（包括创建、修改、切换激活状态） */
    @Transaction
    @Query("SELECT * FROM inspections WHERE id = :id")
    fun getInspectionWithMediaFlow(id: Long): Flow<InspectionWithMedia?>

    /** 删除巡检 */
    @Query("DELETE FROM inspections WHERE id = :id")
    suspend fun deleteInspectionById(id: Long)

    /**
     * The map parameter is bound through a Map<String, String> type converter; with fromStringMap
     * it is written as JSON text, and an empty map is written as "".
     */
    @Query("UPDATE inspections SET inspectionId = :inspectionSidMap WHERE id = :id")
    suspend fun updateInspectionRemoteId(id: Long, inspectionSidMap: Map<String, String>)


    // =================== Media =================== //
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMedia(media: MediaEntity): Long

    /**
     * A list element whose key is already stored replaces the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMediaList(list: List<MediaEntity>)

    /**
     * Returns the first row whose path matches, or null when none does.
     */
    @Transaction
    @Query("SELECT * FROM inspection_media WHERE path = :path")
    suspend fun queryVideoMediaEntity(path: String): MediaEntity?

    // =================== DistCount =================== //
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDistCount(distCount : DistCountEntity): Long

    // =================== TelemetrySample =================== //
    /** 批量插入遥测数据 */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTelemetrySamples(samples: List<TelemetrySampleEntity>)

    /** 请求遥测数据 */
    @Query("SELECT * FROM telemetry_samples WHERE mediaId = :mediaId ORDER BY offsetMs ASC")
    fun getTelemetrySamplesByMedia(mediaId: Long): Flow<List<TelemetrySampleEntity>>

    /** 请求遥测数据 */
    @Query("SELECT * FROM telemetry_samples WHERE inspectionId = :inspectionId ORDER BY mediaId, offsetMs ASC")
    suspend fun getTelemetrySamplesByInspection(inspectionId: Long):List<TelemetrySampleEntity>


    /** 统计某个媒体的遥测数据条数 */
    @Query("SELECT COUNT(*) FROM telemetry_samples WHERE mediaId = :mediaId")
    suspend fun countTelemetrySamples(mediaId: Long): Int

    // ================= FramePayoutsEntity ================= //
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFramePayout(entity: FramePayoutEntity)

    /**
     * Returns null when no payout row exists for this media.
     */
    @Query("SELECT * FROM frame_payouts WHERE mediaId = :mediaId")
    suspend fun getFramePayout(mediaId: Long): FramePayoutEntity?

    // ================= ComponentUsageEntity ================= //
    /** 插入或覆盖统计数据 */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdateUsageStats(stats: ComponentUsageEntity)

    /** 根据 MAC 地址获取当前的统计数据 */
    @Query("SELECT * FROM component_usage WHERE macAddress = :mac")
    suspend fun getUsageStatsByMac(mac: String): ComponentUsageEntity?

    // ================= 业务不可分割操作 ================= //
    /**
     * 原子化累加使用时长与里程：不存在记录时新建
     */
    @Transaction
    suspend fun updateUsage(mac: String, type: Int, duration: Long, distance: Long) {
        // The read and the write it feeds run in one transaction, so the totals are added to the
        // values read in this same step.
        val existing = getUsageStatsByMac(mac)
        if (existing != null) {
            // The stored type is kept and the type argument is ignored; for example, stored totals
            // of 1000 ms and 50 mm plus a duration of 200 and a distance of 30 become 1200 and 80.
            insertOrUpdateUsageStats(existing.copy(
                totalDurationMillis = existing.totalDurationMillis + duration,
                totalDistanceMm = existing.totalDistanceMm + distance
            ))
        } else {
            // The first call for a MAC creates the row from the arguments in their given order:
            // mac, type, duration, distance.
            insertOrUpdateUsageStats(
                ComponentUsageEntity(mac, type, duration, distance)
            )
        }
    }


    // ================================================
    // Wifi 配置(CRUD)
    // ================================================

    /** 插入或更新网络配网记录 */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdateWifi(config: WifiEntity)

    /** 根据 SSID 查询单个网络配网记录*/
    @Query("SELECT * FROM WifiEntity WHERE ssid = :ssid")
    fun getWifiConfig(ssid: String): Flow<WifiEntity?>

    /** 查询所有网络配网记录*/
    @Query("SELECT * FROM WifiEntity")
    fun getWifiConfigs(): Flow<List<WifiEntity>>
}
