/*
 * Wires the app's shared objects by hand: each property is built lazily on first access and then
 * kept, so dependencies are created in whatever order callers first touch them. Network calls from
 * the three Retrofit services go through one OkHttp client, which adds the stored bearer token and
 * a JSON Accept header and then logs. Storage, error logging, call sync, history, auth and the SIP
 * manager sit on top, and higher pieces such as sipRepository pull in the lower ones they need.
 */
package com.garretec.sip

import android.app.Application
import com.google.gson.Gson
import com.garretec.sip.api.AuthApiService
import com.garretec.sip.api.CallApiService
import com.garretec.sip.api.ErrorLogApiService
import com.garretec.sip.auth.AuthRepository
import com.garretec.sip.calls.CallRecordingManager
import com.garretec.sip.calls.CallSyncService
import com.garretec.sip.errors.ErrorLogService
import com.garretec.sip.history.CallHistoryRepository
import com.garretec.sip.sip.SipManager
import com.garretec.sip.sip.SipRepository
import com.garretec.sip.storage.AppDatabase
import com.garretec.sip.storage.SecureSessionStorage
import com.garretec.sip.utils.NetworkMonitor
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class AppContainer(private val app: Application) {
    /**
     * One Gson instance is shared by session storage, the Retrofit converter, error logging and
     * auth, so they all serialize the same way.
     */
    private val gson: Gson by lazy {
        Gson()
    }

    val sessionStorage: SecureSessionStorage by lazy {
        SecureSessionStorage(app, gson)
    }

    val networkMonitor: NetworkMonitor by lazy {
        NetworkMonitor(app)
    }

    private val loggingInterceptor: HttpLoggingInterceptor by lazy {
        HttpLoggingInterceptor().apply {
            // BASIC logs request and response lines with sizes, not headers or bodies.
            level = HttpLoggingInterceptor.Level.BASIC
        }
    }

    private val authHeaderInterceptor: Interceptor by lazy {
        Interceptor { chain ->
            val request = chain.request().newBuilder().apply {
                // The token is read on every request, so calls made after it changes use the new
                // value without rebuilding the client; a null or blank token sends the request
                // with no Authorization header.
                val token = sessionStorage.token
                if (!token.isNullOrBlank()) {
                    header("Authorization", "Bearer $token")
                }
                header("Accept", "application/json")
            }.build()
            chain.proceed(request)
        }
    }

    /**
     * Interceptors run in the order they are added, so the logger sees each request after the auth
     * and Accept headers are set.
     */
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(authHeaderInterceptor)
            .addInterceptor(loggingInterceptor)
            .build()
    }

    /**
     * Retrofit rejects a base URL without a trailing slash, and endpoint paths resolve relative to
     * it. The sip.backend.url system property points the app at another backend.
     */
    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("sip.backend.url") ?: "https://voip-service.example/")
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }

    val authApiService: AuthApiService by lazy {
        retrofit.create(AuthApiService::class.java)
    }

    val callApiService: CallApiService by lazy {
        retrofit.create(CallApiService::class.java)
    }

    val errorLogApiService: ErrorLogApiService by lazy {
        retrofit.create(ErrorLogApiService::class.java)
    }

    val errorLogService: ErrorLogService by lazy {
        ErrorLogService(
            context = app.applicationContext,
            api = errorLogApiService,
            gson = gson
        )
    }

    val database: AppDatabase by lazy {
        AppDatabase.build(app)
    }

    val callRecordingManager: CallRecordingManager by lazy {
        CallRecordingManager(app.applicationContext)
    }

    /**
     * Whether call sync is active is fixed at build time by the BuildConfig flag.
     */
    val callSyncService: CallSyncService by lazy {
        CallSyncService(
            context = app.applicationContext,
            enabled = BuildConfig.CALL_SYNC_ENABLED,
            api = callApiService
        )
    }

    val callHistoryRepository: CallHistoryRepository by lazy {
        CallHistoryRepository(database.callHistoryDao(), callSyncService)
    }

    val authRepository: AuthRepository by lazy {
        AuthRepository(authApiService, sessionStorage, gson)
    }

    val sipManager: SipManager by lazy {
        SipManager(
            app,
            callHistoryRepository,
            callRecordingManager,
            sessionStorage,
            networkMonitor
        )
    }

    /**
     * Building this pulls in auth, the SIP manager and, through the manager, history, recording,
     * session storage and network monitoring.
     */
    val sipRepository: SipRepository by lazy {
        SipRepository(authRepository, sipManager, sessionStorage)
    }
}
