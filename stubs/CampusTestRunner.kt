/*
 * Test host glue for the campus server stand-in: a Robolectric runner that starts CampusServer once
 * per JVM and keeps the stubs package out of Robolectric's sandboxes, so that every test class and
 * the server share one copy of the server's state.
 */
package stubs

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
}
