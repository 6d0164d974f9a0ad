package online.fendetor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.Phone

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    @Test
    fun firstRunGetsASessionAndShowsTheIntroThenTheMap() {
        val phone = Phone().boot()
        assertNotNull(phone.app.session)
        assertTrue(phone.top is IntroActivity)
        repeat(3) { phone.tap("Next") }
        phone.tap("Finish")
        assertTrue(phone.top is RootActivity)
        assertTrue(phone.app.cachedWizard)
        assertEquals(1, phone.stack.size)
    }
}
