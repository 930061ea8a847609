package test01;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.jupiter.api.Test;

class HelloStartTest {

	@Test
	void startShowsLoginFormWithNameAndPassword() {
		Phone phone = Phone.start();
		Form login = (Form) phone.waitFor("Вход в систему");
		assertEquals(2, login.size());
		assertEquals("", phone.field("Имя").getString());
		assertEquals("", phone.field("Пароль").getString());
	}
}
