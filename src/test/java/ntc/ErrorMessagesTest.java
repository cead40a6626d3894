/*
 * Checks that ERRORS.getMsg maps the JDK's connect-timeout text to the bundled timeout message,
 * returns the bundle's text for its own keys, and hands other texts back unchanged.
 */
package ntc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

import bundles.ERRORS;
import ntc.gui.utils.UTF8Control;

class ErrorMessagesTest {

    @Test
    void timeoutTextOfTheJdkShowsTheTimeoutMessageAndOtherTextsPassThrough() {
        ResourceBundle errors = ResourceBundle.getBundle("bundles.errors_ru", new UTF8Control());
        assertEquals(errors.getString(ERRORS.CON_TIMEOUT), ERRORS.getMsg("Connect timed out"));
        assertEquals(errors.getString(ERRORS.PASSWORD_INCORRECT), ERRORS.getMsg(ERRORS.PASSWORD_INCORRECT));
        // The read-timeout text gets no mapping, so the test expects the very same string back.
        assertEquals("Read timed out", ERRORS.getMsg("Read timed out"));
    }
}
