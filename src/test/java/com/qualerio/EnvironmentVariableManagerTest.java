/*
 * Checks under Robolectric that EnvironmentVariableManager is a single shared instance. Its
 * configuration can be read both by key and through the object that getEnvironmentVariables
 * returns.
 */
package com.qualerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.qualerio.EnvironmentVariableManager.EnvironmentVariableManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentVariableManagerTest {

    @Test
    public void sharedConfigurationGivesItsValues() {
        EnvironmentVariableManager manager = EnvironmentVariableManager.getInstance();
        // assertSame needs both calls to return the very same object, so an equal but separate
        // copy would fail.
        assertSame(manager, EnvironmentVariableManager.getInstance());
        assertEquals("us-west-2", manager.getValueForKey("AWS_REGION"));
        assertEquals("support@transcribe.example", manager.getEnvironmentVariables().getString("SUPPORT_EMAIL_ADDRESS"));
        // Values passed through the Obfuscator are handed on as given.
        assertEquals("", manager.getValueForKey("MIXPANEL_API_TOKEN"));
    }
}
