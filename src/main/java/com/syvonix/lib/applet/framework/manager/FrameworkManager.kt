/*
 * Fetches an applet's framework description from the store server, downloads the framework archive
 * when no matching local copy exists or its MD5 differs, and extracts it into that version's
 * framework directory. fetchFrameworkInfo feeds requestFrameworkInfo. Its local onSuccess
 * validates the reply, checks needsDownload, and then runs downloadFrameworkSync and
 * unzipFramework in that order. Downloads share one lazily built OkHttpClient and one
 * FinRequestManager, and each download failure is handed to that manager with a block that reruns
 * downloadFramework. requestFrameworkInfo returns every outcome as a DataResult holding either
 * data or an ApiError.
 */
package com.syvonix.lib.applet.framework.manager

import android.app.Application
import android.content.Context
import android.webkit.URLUtil
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.externallib.okhttp3.OkHttpClient
import com.syvonix.lib.applet.externallib.okhttp3.Request
import com.syvonix.lib.applet.framework.network.addSdkHeaders
import com.syvonix.lib.applet.framework.network.applyDebugMode
import com.syvonix.lib.applet.framework.network.applyDefaultConfig
import com.syvonix.lib.applet.main.event.EventReporter
import com.syvonix.lib.applet.main.result.DataResult
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.api.appletApi
import com.syvonix.lib.applet.rest.api.encryptedAppletApi
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.request.FinRequest
import com.syvonix.lib.applet.rest.request.FinRequestManager
import com.syvonix.lib.applet.utils.DigestUtil
import com.syvonix.lib.applet.utils.IOUtil
import com.syvonix.lib.applet.utils.Md5Util
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.UnzipCallback
import com.syvonix.lib.applet.utils.ZipUtil
import com.syvonix.xlog.xlogDownloadResult
import com.syvonix.xlog.xlogDownloadStart
import com.syvonix.xlog.xlogRequest
import com.syvonix.xlog.xlogResponse
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Holds the application for string resources and storage paths, and the store config for server,
 * key and store-name values; eventReporter may be null, and then every report call is skipped.
 */
class FrameworkManager(
    private val application: Application,
    private val appConfig: FinAppConfig,
    private val storeConfig: FinStoreConfig,
    private val eventReporter: EventReporter? = null
) {

    /**
     * Built once, on first access through client, with debug mode taken from appConfig and the
     * shared default config applied afterwards.
     */
    private val clientDelegate = lazy {
        val builder = OkHttpClient.Builder().a(100, TimeUnit.SECONDS).c(100, TimeUnit.SECONDS).d(100, TimeUnit.SECONDS)
        builder.applyDebugMode(appConfig.isDebugMode).applyDefaultConfig().a()
    }
    private val client: OkHttpClient by clientDelegate

    /**
     * FileRequestFactory is the initializer, so each FrameworkManager gets its own
     * FinRequestManager, created the first time a download runs.
     */
    private val requestManagerDelegate = lazy(FileRequestFactory)
    private val finRequestManager: FinRequestManager<File> by requestManagerDelegate

    /**
     * isFrameworkFile is shared by the unzipper and needsDownload, so it must stay in step with
     * buildArchiveFileName; for version 1.2.0, "framework-1.2.0-7.zip" matches because the text
     * before its last hyphen is "framework-1.2.0".
     */
    private companion object {
        const val TAG = "FrameworkManagerSync"

        /**
         * Matches both "framework-<version>.zip" and "framework-<version>-<sequence>.zip".
         */
        fun isFrameworkFile(fileName: String, frameworkVersion: String) =
            fileName == "framework-$frameworkVersion.zip"
                    || fileName.substringBeforeLast("-") == "framework-$frameworkVersion"
    }

    /**
     * Gets the extraction outcome from FrameworkUnzipper; unzipFramework passes no callback, so
     * there only the Boolean result reports it.
     */
    interface FrameworkCallback {

        fun onSuccess()

        fun onFailure()

    }

    /**
     * Extracts one archive from the store's archive directory into the directory for
     * frameworkInfo.version.
     */
    private class FrameworkUnzipper(
        context: Context,
        storeConfig: FinStoreConfig,
        private val frameworkInfo: FrameworkInfo,
        private val callback: FrameworkCallback? = null
    ) {
        /**
         * The destination is keyed by store name and framework version, so each version extracts
         * into its own directory.
         */
        private val frameworkFilePath: String =
            StorageUtil.getFrameworkDir(context, storeConfig.storeName, frameworkInfo.version).absolutePath
        private val storePath: String =
            StorageUtil.getFrameworkArchivesPath(context, storeConfig.storeName)

        /**
         * Returns true only when an archive was found and neither a throw nor an onFailure call
         * marked the extraction as failed.
         */
        fun unzip(): Boolean {
            val storeDir = File(storePath)
            var archive: File? = null
            if (storeDir.exists()) {
                val files = storeDir.listFiles()
                if (!files.isNullOrEmpty()) {
                    // Picks the first listed archive whose name matches the version; with a blank
                    // version, it takes the first listed file.
                    archive = if (frameworkInfo.version.isNotBlank()) {
                        files.find {
                            isFrameworkFile(it.name, frameworkInfo.version)
                        }
                    } else {
                        files[0]
                    }
                    // When no name matches, the first listed file is used anyway, so any archive
                    // present is tried rather than giving up.
                    if (archive == null) {
                        archive = files[0]
                    }
                }
            }
            if (archive != null) {
                FLog.d(TAG, "unzip start")
                // failed is read right after ZipUtil.unzip returns, so only an onFailure call made
                // before that return makes the result false.
                var failed = false
                return try {
                    ZipUtil.unzip(
                        archive.absolutePath,
                        frameworkFilePath,
                        DigestUtil.digest("miniprogram" + frameworkInfo.version),
                        null,
                        object : UnzipCallback {
                            override fun onSuccess() {
                                FLog.d(TAG, "onSuccess")
                                callback?.onSuccess()
                            }

                            override fun onFailure(error: String?) {
                                FLog.d(TAG, "onFailure : $error")
                                failed = true
                                callback?.onFailure()
                            }

                            override fun onStarted() {
                                FLog.d(TAG, "onStarted")
                            }
                        }
                    )
                    // A failed extraction that ZipUtil.unzip reports to the callback gives false,
                    // as a throw does.
                    !failed
                } catch (e: Throwable) {
                    // Any throw from extraction, including one from the digest step, gives false
                    // and never reaches the callback.
                    false
                }
            }
            // Reached when the archive directory is missing or empty.
            return false
        }

    }

    /**
     * Extracts whatever archive is already on disk; no download is done here.
     */
    fun unzipFramework(frameworkInfo: FrameworkInfo) =
        FrameworkUnzipper(application, storeConfig, frameworkInfo).unzip()

    private object FileRequestFactory : () -> FinRequestManager<File> {
        override fun invoke(): FinRequestManager<File> {
            return FinRequestManager()
        }
    }

    /**
     * Answers from the first listed archive whose name matches frameworkVersion; a missing or
     * empty directory, or no matching name, means a download is needed.
     */
    fun needsDownload(frameworkVersion: String, downMd5: String): Boolean {
        val archivesPath = StorageUtil.getFrameworkArchivesPath(
            application,
            storeConfig.storeName
        )
        val files = File(archivesPath).listFiles()
        if (!files.isNullOrEmpty()) {
            for (file in files) {
                // With no expected MD5, any matching archive counts as current, e.g.
                // "framework-2.0-3.zip" for version 2.0 returns false at once.
                if (downMd5.isEmpty() && isFrameworkFile(
                        file.name,
                        frameworkVersion
                    )
                ) {
                    return false
                }
                // With an expected MD5, the first match decides alone: equal digests return false
                // and a differing one returns true, even if a later file would match.
                if (isFrameworkFile(file.name, frameworkVersion)) {
                    return Md5Util.fileMd5(file) != downMd5
                }
            }
        }
        return true
    }

    /**
     * Null applet fields become empty strings, so the request always carries non-null values.
     */
    fun fetchFrameworkInfo(finApplet: FinApplet, isDebug: Boolean): DataResult<FrameworkInfo, ApiError> {
        val appId = finApplet.id ?: ""
        val version = finApplet.version ?: ""
        val sequence = finApplet.sequence
        val appletType = finApplet.appletType ?: ""
        val inGrayRelease = finApplet.inGrayRelease
        val groupId = finApplet.groupId ?: ""
        val frameworkVersion = finApplet.frameworkVersion ?: ""
        return requestFrameworkInfo(appId, version, sequence, appletType, inGrayRelease, groupId, frameworkVersion, isDebug)
    }

    private fun requestFrameworkInfo(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        appletType: String,
        inGrayRelease: Boolean,
        groupId: String,
        frameworkVersion: String,
        isDebug: Boolean
    ): DataResult<FrameworkInfo, ApiError> {
        // Runs only after the server returned a FrameworkInfo, and turns it into the final result
        // through validation, the download and the extraction.
        fun onSuccess(frameworkInfo: FrameworkInfo?): DataResult<FrameworkInfo, ApiError> {
            if (frameworkInfo == null || frameworkInfo.version.isNullOrBlank()) {
                return DataResult(
                    null,
                    ApiError("", application.getString(R.string.fin_applet_framework_version_invalid))
                )
            }

            val downUrl = frameworkInfo.downUrl
            if (downUrl.isBlank()) {
                return DataResult(
                    null,
                    ApiError("", application.getString(R.string.fin_applet_framework_link_invalid))
                )
            }

            // When the archive on disk is current, the info is returned without extracting it
            // again.
            if (!needsDownload(frameworkInfo.version, frameworkInfo.downMd5)) {
                return DataResult(frameworkInfo, null)
            }

            // A relative downUrl is appended to apiServer as is, e.g. "runtime/pack.zip" becomes
            // apiServer + "runtime/pack.zip", so apiServer must end with the separator.
            val url = if (URLUtil.isNetworkUrl(downUrl)) {
                downUrl
            } else {
                storeConfig.apiServer + downUrl
            }
            val archivesPath = StorageUtil.getFrameworkArchivesPath(application, storeConfig.storeName)
            eventReporter?.report("download_framework_start", isDebug)
            // The framework's own sequence names the file, while the applet's sequence and its
            // appletType travel on only for recordDownloadEvent, which checks appletType against
            // "release".
            val result = downloadFrameworkSync(url, frameworkInfo.downMd5, frameworkInfo.version, frameworkInfo.sequence, archivesPath, appletId, appletVersion, sequence, appletType, inGrayRelease, groupId)
            if (result.isFailure()) {
                return DataResult(null, result.error)
            }
            val file = result.data

            eventReporter?.report("download_framework_done", isDebug, mapOf("packageSize" to file?.length()))
            eventReporter?.report("unzip_framework_start", isDebug)
            // Extraction follows a successful download; unzipFramework picks the archive again by
            // name from the directory rather than using file directly.
            return if (unzipFramework(frameworkInfo)) {
                eventReporter?.report("unzip_framework_done", isDebug, mapOf("packageSize" to file?.length()))
                DataResult<FrameworkInfo, ApiError>(frameworkInfo, null)
            } else {
                DataResult(null, ApiError("", application.getString(R.string.fin_applet_framework_unzip_failed)))
            }
        }

        // Sent only on the encrypted path, where the decrypted reply must echo it.
        val nonce = UUID.randomUUID().toString()
        eventReporter?.report("get_framework_info_start", isDebug)
        try {
            // The two branches differ only in the API used and in how the reply's payload is
            // obtained; both record a download event on a failed response.
            return if (!storeConfig.encryptServerData) {
                val api = appletApi()
                // The whole store config is serialized as the request body.
                val body = gSon.toJson(storeConfig)
                val req = api.getFrameworkInfo(
                    body,
                    "",
                    groupId,
                    sdkVersion = "2.40.5"
                )
                req.xlogRequest(appletId)
                val httpResponse = req.m()
                httpResponse.xlogResponse(appletId, req.request().url().toString())
                if (httpResponse.e()) {
                    // A successful response without data is still a failure, reported with the
                    // generic info-failed message.
                    val response = httpResponse.a() as ApiResponse<FrameworkInfo>?
                    val frameworkInfo = response?.data
                    if (frameworkInfo != null) {
                        eventReporter?.report("get_framework_info_done", isDebug)
                        onSuccess(frameworkInfo)
                    } else {
                        val errorMessage = application.getString(R.string.fin_applet_framework_info_failed)
                        DataResult<FrameworkInfo, ApiError>(null, ApiError("", errorMessage))
                    }
                } else {
                    // The server's error JSON becomes the returned ApiError, with the HTTP status
                    // added; a throw while parsing it lands in the catch below.
                    val errorBody = gSon.fromJson(httpResponse.c()?.r(), ApiError::class.java).apply {
                        httpStatusCode = httpResponse.b()
                    }
                    val message = errorBody.getErrorMsg(application)
                    val downloadLink = storeConfig.apiServer + "runtime/latest-basic-pack"
                    recordDownloadEvent(appletId, appletVersion, sequence, appletType, inGrayRelease, frameworkVersion, groupId, downloadLink, message)
                    DataResult<FrameworkInfo, ApiError>(null, errorBody)
                }
            } else {
                val api = encryptedAppletApi()
                val body = gSon.toJson(storeConfig)
                val req = api.getEncryptedFrameworkInfo(
                    body,
                    "",
                    groupId,
                    sdkVersion = "2.40.5",
                    nonce = nonce
                )
                req.xlogRequest(appletId)
                val httpResponse = req.m()
                httpResponse.xlogResponse(appletId, req.request().url().toString())
                val response = httpResponse.a() as ApiResponse<EncryptInfo>?
                if (httpResponse.e() && response != null) {
                    // The done event is reported once a response arrives, before decryption and
                    // the uuid check can still reject it.
                    eventReporter?.report("get_framework_info_done", isDebug)
                    val frameworkInfo = response.data?.decryptInfo(storeConfig.sdkSecret,
                        FrameworkInfo::class.java)
                    // The decrypted payload has to carry the uuid sent with this request.
                    if (frameworkInfo?.uuid == nonce) {
                        onSuccess(frameworkInfo?.data)
                    } else {
                        val errorMessage = application.getString(R.string.fin_applet_data_decrypt_failure)
                        DataResult<FrameworkInfo, ApiError>(null, ApiError("", errorMessage))
                    }
                } else {
                    val errorBody = gSon.fromJson(httpResponse.c()?.r(), ApiError::class.java)
                            .apply {
                                httpStatusCode = httpResponse.b()
                            }
                    val message = errorBody.getErrorMsg(application)
                    val downloadLink = storeConfig.apiServer + "runtime/latest-basic-pack"
                    recordDownloadEvent(appletId, appletVersion, sequence, appletType, inGrayRelease, frameworkVersion, groupId, downloadLink, message)
                    DataResult<FrameworkInfo, ApiError>(null, errorBody)
                }
            }
        } catch (e: Throwable) {
            // Any throw from the request, the parsing or onSuccess, including the download and
            // extraction inside it, ends here with the exception message as both error fields.
            val downloadLink = storeConfig.apiServer + "runtime/latest-basic-pack"
            recordDownloadEvent(appletId, appletVersion, sequence, appletType, inGrayRelease, frameworkVersion, groupId, downloadLink, e.message ?: "")
            val errorMessage = e.localizedMessage ?: ""
            return DataResult(null, ApiError(errorMessage, errorMessage))
        }
    }

    /**
     * Runs the download through finRequestManager and turns the block's outcome into a DataResult.
     */
    private fun downloadFrameworkSync(
        url: String,
        md5: String,
        version: String,
        sequence: Int,
        archivesPath: String,
        finAppId: String,
        finAppVersion: String,
        frameworkSequence: Int,
        inReview: String,
        inGrayRelease: Boolean,
        groupId: String
    ): DataResult<File, ApiError> {
        FLog.d("FrameworkManagerSync", "downloadFrameworkSync")
        // A blank URL fails at once, before any request or retry state is created.
        if (url.isBlank()) {
            val errorMessage =
                application.getString(R.string.fin_applet_framework_link_invalid)
            return DataResult(null, ApiError("", errorMessage))
        }

        // The request carries the SDK headers from storeConfig plus an organId header with the
        // group id.
        val req = Request.Builder().addSdkHeaders(storeConfig.sdkKey, storeConfig.fingerprint, storeConfig.cryptType)
                    .a("organId", groupId)
                    .b(url).a()
        val finRequest = FinRequest<File>(url, req)
        var downloadResult: DataResult<File, ApiError>? = null
        finRequestManager.execute(finRequest) {
            downloadResult = downloadFramework(url, md5, version, sequence, archivesPath, finAppId, finAppVersion, frameworkSequence, inReview, inGrayRelease, groupId, finRequest)
        }
        // downloadResult is read as soon as execute returns, so if the block has not run by then,
        // this fallback error is returned instead.
        return downloadResult ?: DataResult(null, ApiError("Null file of downloadFrameworkSync", ""))
    }

    /**
     * Each failure path hands an error code to scheduleRetry: -5 for a status other than 200, -4
     * for an MD5 mismatch, -3 for a missing file and -6 for any thrown exception.
     */
    private fun downloadFramework(
        url: String,
        md5: String,
        version: String,
        sequence: Int,
        archivesPath: String,
        finAppId: String,
        finAppVersion: String,
        frameworkSequence: Int,
        inReview: String,
        inGrayRelease: Boolean,
        groupId: String,
        finRequest: FinRequest<File>
    ): DataResult<File, ApiError> {
        try {
            xlogDownloadStart(finAppId, url)
            val response = client.newCall(finRequest.request).m()
            // Any status other than 200 is a failure, with the body text logged, used for the
            // retry message and recorded as the event message.
            if (response.o() != 200) {
                val body = response.s() ?: ""
                xlogDownloadResult(false, finAppId, url, null, body)
                FLog.d("FrameworkManagerSync", body)
                scheduleRetry(-5, "基础库下载失败，$body", url, md5, version, sequence, archivesPath, finAppId, finAppVersion, frameworkSequence, inReview, inGrayRelease, groupId, finRequest)
                recordDownloadEvent(finAppId, finAppVersion, frameworkSequence, inReview, inGrayRelease, version, groupId, url, body)
                // An empty or non-JSON body gives an error with the body as its message.
                val apiError = try { gSon.fromJson(body, ApiError::class.java) } catch (e: Exception) { null } ?: ApiError("", body)
                return DataResult(null, apiError.apply {
                    httpStatusCode = response.o()
                })
            }

            // The archive directory is created when missing, so the file write below has a parent
            // directory.
            val storePath = StorageUtil.getFrameworkArchivesPath(application, storeConfig.storeName)
            val dest = File(storePath)
            if (!dest.exists()) {
                try {
                    dest.mkdirs()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // With sequence 3 and version 1.0 the target is "<archivesPath>/framework-1.0-3.zip";
            // an existing file of that name is overwritten.
            val fileName = buildArchiveFileName(version, sequence)
            val filePath = joinPath(archivesPath, fileName)
            var file: File? = null
            var input: InputStream? = null
            var os: FileOutputStream? = null
            try {
                // A missing body throws NullPointerException, which the IOException handler below
                // does not catch, so it ends in the outer handler with code -6.
                val body = response.c() ?: throw NullPointerException()
                input = body.c()
                file = File(filePath)
                os = file.outputStream()
                // The stream is copied in 4096-byte chunks until read returns a negative count.
                val buff = ByteArray(4096)
                var len = input.read(buff)
                while (len >= 0) {
                    os.write(buff, 0, len)
                    len = input.read(buff)
                }
                os.flush()
            } catch (e: IOException) {
                // A partly written file is deleted and file is cleared, so the -3 branch below
                // handles the failure.
                e.printStackTrace()
                xlogDownloadResult(false, finAppId, url, file?.name, e.localizedMessage)
                file?.delete()
                file = null
            } finally {
                IOUtil.closeAll(input, os)
            }

            if (file != null) {
                // An empty expected MD5 skips verification and accepts the file as downloaded.
                if (md5.isNotEmpty()) {
                    val fileMd5 = Md5Util.fileMd5(file)
                    // A mismatched file stays on disk, so a later needsDownload call, which
                    // compares the same digest, still asks for a download.
                    if (fileMd5 != md5) {
                        xlogDownloadResult(false, finAppId, url, file.name, application.getString(R.string.fin_applet_framework_md5_failed))
                        val message = application.getString(R.string.fin_applet_framework_md5_failed)
                        scheduleRetry(-4, message, url, md5, version, sequence, archivesPath, finAppId, finAppVersion, frameworkSequence, inReview, inGrayRelease, groupId, finRequest)
                        return DataResult(null, ApiError("", application.getString(R.string.fin_applet_framework_md5_failed)))
                    }
                }

                xlogDownloadResult(true, finAppId, url, file.name, null)
                // The file is passed to the request manager before the result is returned.
                deliverFile(finRequest, file)
                return DataResult(file, null)
            } else {
                val message = application.getString(R.string.fin_applet_framework_file_not_exist)
                scheduleRetry(-3, message, url, md5, version, sequence, archivesPath, finAppId, finAppVersion, frameworkSequence, inReview, inGrayRelease, groupId, finRequest)
                return DataResult(null, ApiError("", application.getString(R.string.fin_applet_framework_file_not_exist)))
            }
        } catch (e: Exception) {
            // Any other exception, including a failed call, returns the generic network-error
            // message rather than the exception text.
            e.printStackTrace()
            val message = e.localizedMessage
            xlogDownloadResult(false, finAppId, url, null, message)
            FLog.d("FrameworkManagerSync", message)
            scheduleRetry(-6, "基础库下载失败，$message", url, md5, version, sequence, archivesPath, finAppId, finAppVersion, frameworkSequence, inReview, inGrayRelease, groupId, finRequest)
            return DataResult(null, ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception)))
        }
    }

    /**
     * Reports the downloaded file for finRequest to the request manager.
     */
    private fun deliverFile(finRequest: FinRequest<File>, file: File) {
        finRequestManager.onRequestSucceeded(finRequest, file, 10)
    }

    /**
     * Passes the failure to finRequestManager together with a block that repeats downloadFramework
     * with the same arguments, for whatever request the manager passes back.
     */
    private fun scheduleRetry(
        errorCode: Int,
        message: String,
        url: String,
        md5: String,
        version: String,
        sequence: Int,
        archivesPath: String,
        finAppId: String,
        finAppVersion: String,
        frameworkSequence: Int,
        inReview: String,
        inGrayRelease: Boolean,
        groupId: String,
        finRequest: FinRequest<File>
    ) {
        finRequestManager.onRequestFailed(errorCode, message, finRequest) {
            downloadFramework(url, md5, version, sequence, archivesPath, finAppId, finAppVersion, frameworkSequence, inReview, inGrayRelease, groupId, it)
        }
    }

    /**
     * A null sequence gives "framework-1.0.zip"; a negative one is clamped, so -2 gives
     * "framework-1.0-0.zip". Both forms satisfy isFrameworkFile.
     */
    fun buildArchiveFileName(frameworkVersion: String, sequence: Int?): String {
        return if (sequence == null) {
            "framework-$frameworkVersion.zip"
        } else {
            "framework-$frameworkVersion-${Math.max(sequence, 0)}.zip"
        }
    }

    /**
     * Joins with a single "/", so "/data/fw" and "a.zip" give "/data/fw/a.zip"; a trailing slash
     * on archivePath would be doubled.
     */
    fun joinPath(archivePath: String, archiveFileName: String): String {
        return "$archivePath/$archiveFileName"
    }

    /**
     * Records a download failure with the store's apiServer and the current time in milliseconds.
     */
    private fun recordDownloadEvent(
        finAppId: String,
        finAppVersion: String,
        frameworkSequence: Int,
        inReview: String,
        inGrayRelease: Boolean,
        frameworkVersion: String,
        groupId: String,
        url: String,
        message: String
    ) {
        // Only the value "release" is recorded; every other value, including an empty string,
        // returns without recording.
        if (inReview != "release") {
            return
        }
        eventRecorder.downloadFailed(
            finAppId,
            finAppVersion,
            frameworkSequence,
            inGrayRelease,
            frameworkVersion,
            groupId,
            storeConfig.apiServer,
            url,
            message,
            System.currentTimeMillis()
        )
    }

}
