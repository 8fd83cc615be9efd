/*
 * Test host glue for the campus server stand-in: a Robolectric runner that starts CampusServer once
 * per JVM and keeps the stubs package out of Robolectric's sandboxes, so that every test class and
 * the server share one copy of the server's state.
 */
package stubs

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

class CampusTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        CampusServer.start()
    }

    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("stubs.")
            .build()

    /**
     * Runs what a test left on the main looper before Robolectric's reset drops it: Compose's UI
     * dispatcher posts once and waits for that post, so a dropped one stalls every later test in the
     * class (snapshot changes are then never applied and the screen never gets idle).
     */
    override fun afterTest(method: FrameworkMethod, bootstrappedMethod: Method) {
        bootstrappedMethod.declaringClass.classLoader.loadClass("org.robolectric.shadows.ShadowLooper")
            .getMethod("idleMainLooper").invoke(null)
        super.afterTest(method, bootstrappedMethod)
    }
}
