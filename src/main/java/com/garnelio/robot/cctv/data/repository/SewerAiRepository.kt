/*
 * Wraps the SewerAI service calls in Kotlin Result values, so callers get a success or failure
 * instead of a thrown exception. Every method rethrows CancellationException so coroutine
 * cancellation still propagates. Other exceptions become failures: most calls first pass them
 * through toSewerAiException, while login, getProjects and both upload methods return the raw
 * exception. Video upload works in one of two ways: a single streamed request, or a multipart
 * sequence of start, parts and finish that shares one uploadId.
 */
package com.garnelio.robot.cctv.data.repository

import com.garnelio.robot.cctv.data.local.entity.AccountData
import com.garnelio.robot.cctv.data.model.CreateInspectionRequest
import com.garnelio.robot.cctv.data.model.Header
import com.garnelio.robot.cctv.data.model.InspectionResult
import com.garnelio.robot.cctv.data.model.InspectionsData
import com.garnelio.robot.cctv.data.model.ProgressPartRequestBody
import com.garnelio.robot.cctv.data.model.ProgressRequestBody
import com.garnelio.robot.cctv.data.model.ProjectsData
import com.garnelio.robot.cctv.data.model.SewerAiError
import com.garnelio.robot.cctv.data.model.SewerAiProject
import com.garnelio.robot.cctv.data.model.UpdateInspectionRequest
import com.garnelio.robot.cctv.data.model.UpdatePayoutRequest
import com.garnelio.robot.cctv.data.model.UserProfile
import com.garnelio.robot.cctv.data.remote.SewerAiService
import com.garnelio.robot.pipecrawler.utils.LogPlus
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.CancellationException
import kotlin.math.ceil
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.HttpException

class SewerAiRepository(
    private val api: SewerAiService
) {
    /**
     * Unknown keys are ignored so extra fields in an error body, such as "type", do not make
     * decoding throw and drop the readable message.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // Converts SewerAI's JSON error body into a "code: message" Exception.
    // SewerAI returns non-2xx bodies like:
    //   {"code":"MAX_TOKEN_REACHED","message":"Maximum token limit reached...","type":"invalid_request_error"}
    // If the body is missing or can't be parsed, the original exception is returned unchanged.
    private fun Exception.toSewerAiException(): Exception {
        if (this !is HttpException) return this
        // OkHttp's errorBody().string() consumes the body, so it can be read only once per
        // response.
        val raw = response()?.errorBody()?.string() ?: return this
        if (raw.isEmpty()) return this
        return try {
            val err = json.decodeFromString(SewerAiError.serializer(), raw)
            val parts = listOfNotNull(err.code?.takeIf { it.isNotBlank() }, err.message?.takeIf { it.isNotBlank() })
            // For example, code "MAX_TOKEN_REACHED" and message "Maximum token limit reached" give
            // "MAX_TOKEN_REACHED: Maximum token limit reached". If both are null or blank, the
            // joined text is empty and the HTTP status message from message() is used instead.
            Exception(parts.joinToString(": ").ifBlank { message() })
        } catch (_: Exception) {
            this
        }
    }

    suspend fun authenticate(): Result<UserProfile> {
        return try {
            val response = api.authenticateWithApi()
            Result.success(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LogPlus.e("SewerAI Authenticate with the API Error", e.message ?: "")
            Result.failure(e.toSewerAiException())
        }
    }

    suspend fun getInspections(): Result<InspectionsData> {
        return try {
            val response = api.getInspections()
            Result.success(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LogPlus.e("SewerAI Authenticate with the API Error",e.message ?: "")
            Result.failure(e.toSewerAiException())
        }
    }

    suspend fun createInspections(request: CreateInspectionRequest): Result<InspectionResult> {
        return try {
            val response = api.createInspections(request)
            Result.success(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LogPlus.e("SewerAI Authenticate with the API Error",e.message ?: "")
            Result.failure(e.toSewerAiException())
        }
    }

    suspend fun updateInspections(request: Header, proId: String): Result<InspectionResult> {
        return try {
            // The caller passes only the Header, which is wrapped in UpdateInspectionRequest to
            // build the request body.
            val response = api.updateInspections(UpdateInspectionRequest(request), proId)
            Result.success(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LogPlus.e("SewerAI Authenticate with the API Error",e.message ?: "")
            Result.failure(e.toSewerAiException())
        }
    }

    suspend fun updatePayout(
        sid: String,
        payouts: List<Double>
    ): Result<Unit> =
        try {
            // The response value is discarded; success means only that the call did not throw.
            api.updatePayout(sid, UpdatePayoutRequest(payouts))
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LogPlus.e("SewerAI updatePayout Error", e.message ?: "")
            Result.failure(e.toSewerAiException())
        }

    suspend fun fetchAccounts(apiKey: String): Result<AccountData> {
        return try {
            val response = api.getAccountsByApiKey(apiKey)
            Result.success(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LogPlus.e("SewerAI fetchAccounts Error", e.message ?: "")
            Result.failure(e.toSewerAiException())
        }
    }

    suspend fun fetchProjects(apiKey: String): Result<ProjectsData> {
        return try {
            val response = api.getProjectsByApiKey(apiKey)
            Result.success(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LogPlus.e("SewerAI fetchProjects Error", e.message ?: "")
            Result.failure(e.toSewerAiException())
        }
    }

    suspend fun login(user: String, pass: String): Result<String> {
        return try {
            val response = api.login(mapOf("username" to user, "password" to pass))
            // A response without a token becomes a failure carrying the server's error text, or
            // "Login failed" when that is null.
            if (response.token != null) {
                Result.success(response.token)
            } else {
                Result.failure(Exception(response.error ?: "Login failed"))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LogPlus.e("SewerAI Login Error", e.message ?: "")
            // The exception is returned as is, without toSewerAiException, so HTTP errors keep
            // their default message.
            Result.failure(e)
        }
    }

    suspend fun getProjects(token: String): Result<List<SewerAiProject>> {
        return try {
            // The raw token is sent as a Bearer Authorization value.
            val projects = api.getProjects("Bearer $token")
            Result.success(projects)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LogPlus.e("SewerAI Fetch Projects Error", e.message ?: "")
            Result.failure(e)
        }
    }

    suspend fun uploadVideo(
        sid: String,
        videoFile: File,
        onProgress: (Int) -> Unit = {}
    ): Result<Unit> {
        return try {
            val mediaType = "application/octet-stream".toMediaType()
            val requestBody = ProgressRequestBody(videoFile, mediaType, onProgress)
            val response = api.uploadVideo(sid, videoFile.name, requestBody)
            
            // A non-2xx response yields a generic "Upload failed" without reading the error body.
            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                Result.failure(Exception("Upload failed"))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Uploads the video in parts of [CHUNK_SIZE] bytes, reporting overall progress in percent.
     */
    suspend fun uploadVideoMultipart(
        sid: String,
        videoFile: File,
        onProgress: (Int) -> Unit = {}
    ): Result<Unit> {
        return try {
            val filename = videoFile.name
            val totalBytes = videoFile.length()
            // Rounds up so a trailing partial chunk gets its own part. For example, 262,144,000
            // bytes / 104,857,600 = 2.5, which gives 3 parts. An empty file gives 0 parts, so
            // start and finish are still called with no parts between them.
            val totalParts = ceil(totalBytes.toDouble() / CHUNK_SIZE).toInt()

            LogPlus.w("SewerAI", "Starting multipart upload: $filename ($totalBytes bytes, $totalParts parts)")

            // 1. Start Multipart Upload
            val startResponse = api.startMultipartUpload(sid, filename)
            // This id ties each uploadPart call and the final finishMultipartUpload call to the
            // same upload session.
            val uploadId = startResponse.uploadId
            val mediaType = "application/octet-stream".toMediaType()

            var totalUploadedBytes = 0L
            // -1 means no percent has yet been reported from a part callback, so the first
            // computed value is always emitted.
            var currentPercent = -1

            onProgress(0)

            // 2. Upload Parts
            FileInputStream(videoFile).use { fis ->
                val buffer = ByteArray(CHUNK_SIZE.toInt())
                
                // Parts are numbered from 0, and that index is sent as the part number.
                for (i in 0 until totalParts) {
                    // The same buffer is reused for every part, which relies on each uploadPart
                    // call finishing before the next read overwrites it. A read of 0 or -1 stops
                    // the loop early and goes straight to finish.
                    val bytesRead = fis.read(buffer)
                    if (bytesRead <= 0) break

                    // Only the first bytesRead bytes of the buffer are sent, so a short final
                    // chunk does not carry stale data from the previous part.
                    val requestBody = ProgressPartRequestBody(
                        buffer = buffer,
                        length = bytesRead,
                        mediaType = mediaType
                    ) { currentBytesInPart ->
                        totalUploadedBytes += currentBytesInPart.toInt()
                        // Percent is the running byte total times 100 divided by totalBytes,
                        // clamped to 0..100. For example, 157,286,400 of 262,144,000 bytes gives
                        // 60. The totalBytes > 0 check avoids division by zero for an empty file.
                        val newPercent = if (totalBytes > 0) {
                            ((totalUploadedBytes * 100) / totalBytes).toInt().coerceIn(0, 100)
                        } else 0
                        
                        // Emitting only on change limits onProgress to one call per distinct
                        // percent value.
                        if (newPercent != currentPercent) {
                            currentPercent = newPercent
                            onProgress(currentPercent)
                        }
                    }

                    LogPlus.d("SewerAI", "Uploading part ${i + 1}/$totalParts ($bytesRead bytes)")
                    val partResponse = api.uploadPart(sid, uploadId, i, requestBody)
                    
                    if (!partResponse.isSuccessful) {
                        val error = partResponse.errorBody()?.string() ?: "Unknown error"
                        // This return leaves the whole method from inside the use block, which
                        // still closes the stream; the finish step is not reached.
                        return Result.failure(Exception("Part $i upload failed: $error"))
                    }
                }
            }

            // 3. Finish Multipart Upload
            LogPlus.w("SewerAI", "Finishing multipart upload...")
            val finishResponse = api.finishMultipartUpload(sid, uploadId, filename)
            
            if (finishResponse.isSuccessful) {
                // Guarantees that callers see 100 on success even when the byte count stopped
                // below it or the loop ended early.
                if (currentPercent != 100) onProgress(100)
                Result.success(Unit)
            } else {
                val error = finishResponse.errorBody()?.string() ?: "Unknown error"
                Result.failure(Exception("Finish upload failed: $error"))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LogPlus.e("SewerAI Multipart Upload Exception", e.message ?: "")
            Result.failure(e)
        }
    }

    companion object {
        /**
         * 100 MiB, which is 104,857,600 bytes. It sets both the part size and the size of the
         * single buffer allocated for each multipart upload.
         */
        private const val CHUNK_SIZE = 100L * 1024L * 1024L
    }

}
