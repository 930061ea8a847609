/*
 * Starts the MIDlet and checks its login screen: two empty fields, and the same screen after the
 * emulator pauses and resumes it.
 */
package test01;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

class HelloStartTest {

	@Test
	void startShowsLoginFormWithNameAndPassword() {
		Phone phone = Phone.start();
		Form login = (Form) phone.waitFor("Вход в систему");
		assertEquals(2, login.size());
		assertEquals("", phone.field("Имя").getString());
		assertEquals("", phone.field("Пароль").getString());
	}

	@Test
	void resumingAfterAPauseKeepsTheScreen() throws Exception {
		Phone phone = Phone.start();
		phone.waitFor("Вход в систему");
		// MIDletAccess calls pauseApp and then startApp, as the emulator does on a suspend and
		// resume.
		MIDletAccess access = MIDletBridge.getMIDletAccess(phone.midlet);
		access.pauseApp();
		access.startApp();
		phone.waitFor("Вход в систему");
	}
}
