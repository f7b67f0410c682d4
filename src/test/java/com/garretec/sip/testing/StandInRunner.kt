package com.garretec.sip.testing

import com.garretec.stubs.backend.Backend
import com.garretec.stubs.sipserver.SipServer
import java.lang.reflect.Method
import java.nio.file.Paths
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.internal.bytecode.Sandbox

/**
 * The stand-ins of stubs/, one each for the whole test JVM, on loopback. The backend hands out the
 * SIP server's address, and the sip.backend.url property points the app at the backend.
 */
object StandIns {
    private val agents = Paths.get("stubs/backend/agents.json")
    val sipServer: SipServer by lazy { SipServer.start(agents) }
    val backend: Backend by lazy {
        Backend.start(agents, sipServer.address()).also { System.setProperty("sip.backend.url", it.url()) }
    }
}

/**
 * Robolectric, the app's host here, with the stand-ins up and fresh before each test's Application
 * starts. The servers and JAIN-SIP's stack stay outside the sandbox, so tests share one copy of
 * them; the key store stand-in is installed inside it, where the app's EncryptedSharedPreferences
 * looks for it.
 */
class StandInRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("gov.nist.")
            .doNotAcquirePackage("com.garretec.stubs.sipserver.")
            .doNotAcquirePackage("com.garretec.stubs.backend.")
            .doNotAcquirePackage("com.garretec.sip.testing.")
            .build()

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        // The app's crash handler hands on to the one before it, or ends the process when there is
        // none; this keeps a stray exception from ending the whole test run.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler { _, error -> error.printStackTrace() }
        }
        StandIns.backend.reset()
        StandIns.sipServer.reset()
        val loader = sandbox.robolectricClassLoader
        loader.loadClass("com.garretec.stubs.keystore.KeyStoreProvider").getMethod("install").invoke(null)
        // AndroidViewModelFactory keeps the first Application it is given; each test has a new one.
        loader.loadClass("androidx.lifecycle.ViewModelProvider\$AndroidViewModelFactory")
            .getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
