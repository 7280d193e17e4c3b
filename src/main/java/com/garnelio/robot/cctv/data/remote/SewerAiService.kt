/*
 * Declares the Retrofit calls to the remote inspection platform, which Retrofit turns into suspend
 * HTTP requests. Paths beginning with "/" resolve against the host root and ignore any path in the
 * base URL, while the others resolve relative to it. Each call sends an Authorization header, an
 * X-API-Key header, or neither, as passed by the caller. Video uploads either send one body to
 * uploadVideo or follow startMultipartUpload, then uploadPart once per part number with the
 * returned upload id, then finishMultipartUpload with that id and filename. Methods returning
 * Response<Unit> hand HTTP errors back for checking instead of throwing.
 */
package com.garnelio.robot.cctv.data.remote

import com.garnelio.robot.cctv.data.local.entity.AccountData
import com.garnelio.robot.cctv.data.model.CreateInspectionRequest
import com.garnelio.robot.cctv.data.model.InspectionResult
import com.garnelio.robot.cctv.data.model.InspectionsData
import com.garnelio.robot.cctv.data.model.MultipartStartResponse
import com.garnelio.robot.cctv.data.model.PayoutResult
import com.garnelio.robot.cctv.data.model.ProjectsData
import com.garnelio.robot.cctv.data.model.SewerAiLoginResponse
import com.garnelio.robot.cctv.data.model.SewerAiProject
import com.garnelio.robot.cctv.data.model.UpdateInspectionRequest
import com.garnelio.robot.cctv.data.model.UpdatePayoutRequest
import com.garnelio.robot.cctv.data.model.UserProfile
import kotlin.Unit
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Desender 标准 API 接口
 */
interface SewerAiService {

    // ═══════════════════════════════════════════════════════════════
    // 账号相关
    // ═══════════════════════════════════════════════════════════════

    /**
     * 账号登录获取授权信息
     */
    @Headers("Content-Type: application/json")
    @POST("api/v1/login")
    suspend fun login(@Body credentials: Map<String, String>): SewerAiLoginResponse

    // ═══════════════════════════════════════════════════════════════
    // 项目相关
    // ═══════════════════════════════════════════════════════════════

    /**
     * 获取项目列表
     */
    @GET("api/v1/projects")
    suspend fun getProjects(@Header("Authorization") token: String): List<SewerAiProject>

    /**
     * 获取项目数据
     * 认证: X-API-Key
     *
     * @param apiKey Desender 平台 API Key
     * @param limit 每页数量
     * @param offset 起始位置
     * @return 项目列表和分页元数据
     */
    @GET("/projects")
    suspend fun getProjectsByApiKey(
        @Header("X-API-Key") apiKey: String,
        @Query("limit") limit: Int = 30,
        @Query("offset") offset: Int = 0
    ): ProjectsData

    /**
     * 获取账号数据
     * 认证: X-API-Key
     *
     * @param apiKey Desender 平台 API Key
     * @param limit 每页数量
     * @param offset 起始位置
     * @return 账号信息和分页元数据
     */
    @GET("/accounts")
    suspend fun getAccountsByApiKey(
        @Header("X-API-Key") apiKey: String,
        @Query("limit") limit: Int = 30,
        @Query("offset") offset: Int = 0
    ): AccountData

    // ═══════════════════════════════════════════════════════════════
    // 用户相关
    // ═══════════════════════════════════════════════════════════════

    /**
     * 获取当前授权用户信息
     */
    @GET("/users/myself")
    suspend fun authenticateWithApi(): UserProfile

    // ═══════════════════════════════════════════════════════════════
    // 巡检相关
    // ═══════════════════════════════════════════════════════════════

    /**
     * 创建巡检单
     */
    @POST("/inspections")
    suspend fun createInspections(@Body request: CreateInspectionRequest): InspectionResult


    /**
     * 更新巡检单
     */
    @PATCH("inspections/{inspection_sid}")
    suspend fun updateInspections(@Body request: UpdateInspectionRequest, @Path("inspection_sid") proId: String): InspectionResult

    /**
     * 获取巡检列表
     */
    @GET("/inspections")
    suspend fun getInspections(): InspectionsData

    /**
     * 上传巡检视频（单次上传）
     */
    @POST("inspections/{sid}/upload")
    suspend fun uploadVideo(
        @Path("sid") sid: String,
        @Query("filename") filename: String,
        @Body body: RequestBody
    ): Response<Unit>

    /**
     * 开始分段上传 - 获取 upload_id
     */
    @POST("inspections/{sid}/upload/multipart/start")
    suspend fun startMultipartUpload(
        @Path("sid") sid: String,
        @Query("filename") filename: String
    ): MultipartStartResponse

    /**
     * 上传单个分段
     * @param partNumber 分段号
     */
    @PATCH("inspections/{sid}/upload/multipart")
    suspend fun uploadPart(
        @Path("sid") sid: String,
        @Query("upload_id") uploadId: String,
        @Query("part_number") partNumber: Int,
        @Body body: RequestBody
    ): Response<Unit>

    /**
     * 完成分段上传
     */
    @POST("inspections/{sid}/upload/multipart/finish")
    suspend fun finishMultipartUpload(
        @Path("sid") sid: String,
        @Query("upload_id") uploadId: String,
        @Query("filename") filename: String
    ): Response<Unit>

    // ═══════════════════════════════════════════════════════════════
    // 计费相关
    // ═══════════════════════════════════════════════════════════════

    /**
     * 更新巡检单计费费用
     */
    @PUT("inspections/{inspection_sid}/payout")
    suspend fun updatePayout(
        @Path("inspection_sid") sid: String,
        @Body request: UpdatePayoutRequest
    ): PayoutResult

    /**
     * Sends one multipart form part to the api/v1 upload path, which resolves relative to the base
     * URL like login and getProjects. The token goes out as the raw Authorization value, so any
     * scheme prefix must already be in the string. The part needs no name in the annotation
     * because a MultipartBody.Part carries its own form-data name and filename. Unlike
     * uploadVideo, it sends no sid or filename query, and it returns a Response, so a non-2xx
     * status does not throw.
     */
    @Multipart
    @POST("api/v1/upload")
    suspend fun uploadInspection(
        @Header("Authorization") token: String,
        @Part file: MultipartBody.Part
    ): Response<Unit>
}
