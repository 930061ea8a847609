/*
 * Checks the main menu's balance, version check, update and quit commands, and that Мой заказ
 * shows the current state's form again.
 */
package test01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static test01.FakeService.order;
import static test01.FakeService.state;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.microemu.app.ui.Message;

class MenuTest {

	@Test
	void balanceIsAskedForAndShown() throws Exception {
		try (FakeService service = new FakeService()) {
			service.answer("get_current_state_regions", state(0));
			service.answer("get_balance", "balance\n1500");
			Phone phone = Phone.loggedIn();
			phone.choose("Баланс");
			phone.waitFor("Баланс");
			phone.press("Запросить баланс");
			// get_balance carries only the login and the password, in that order.
			assertEquals("{login=101, password=pw}", service.awaitCall("get_balance").toString());
			phone.waitText("Ваш баланс: 1500 р.");
		}
	}

	@Test
	void versionCheckAdvisesUpdateOnlyForANewerVersion() throws Exception {
		try (FakeService service = new FakeService()) {
			service.answer("get_current_state_regions", state(0));
			// The first check finds version 17 on the server against the MIDlet's 16, the second
			// finds 16; the second answer repeats for any later call.
			service.answer("check_version", "last_version\n17", "last_version\n16");
			Phone phone = Phone.loggedIn();
			phone.choose("О программе");
			phone.waitFor("О программе");
			phone.choose("Проверить версию");
			assertEquals("{ver=16}", service.awaitCall("check_version").toString());
			phone.waitText("Ваша версия 16 , версия на сервере 17, рекомендуется обновить программу");
			phone.choose("Проверить версию");
			phone.waitText("Обновление не требуется");
		}
	}

	@Test
	void updateAsksTheHostToOpenTheJadAndEnds() throws Exception {
		// The test expects the emulator's messages, gathered by this listener, to carry the jad
		// address the MIDlet asks the host to open.
		List<String> messages = new CopyOnWriteArrayList<>();
		Message.addListener((level, title, text, e) -> messages.add(title + " " + text));
		try (FakeService service = new FakeService()) {
			// Обновить is pressed on the login screen itself, so no login or answers are needed.
			Phone phone = Phone.start();
			phone.waitFor("Вход в систему");
			phone.press("Обновить");
			Phone.await("the MIDlet ends", phone::ended);
			Phone.await("the platform request", () -> messages.toString()
					.contains("http://service.example/java/taxi-mobile-terminal.jad"));
		}
	}

	@Test
	void myOrderShowsTheCurrentStateFormAgainAfterBack() throws Exception {
		try (FakeService service = new FakeService()) {
			// State code 6 with current order 9 opens Мой заказ on Везем клиента.
			service.answer("get_current_state_regions", state(6, "current_order", order(9, "Mira 1", false, 5)));
			Phone phone = Phone.atMyOrder(service, "Везем клиента");
			phone.press("Назад");
			phone.waitFor("МОБИЛЬНЫЙ ТЕРМИНАЛ");
			phone.choose("Мой заказ");
			phone.waitFor("Везем клиента");
			phone.waitText("Везем клиента: Откуда: Mira 1");
		}
	}

	@Test
	void quitAfterConfirmationEndsTheMidlet() throws Exception {
		try (FakeService service = new FakeService()) {
			service.answer("get_current_state_regions", state(0));
			Phone phone = Phone.loggedIn();
			// Выход first opens a confirmation screen of the same title; only Выйти there ends the
			// MIDlet.
			phone.press("Выход");
			phone.waitFor("Выход");
			phone.press("Выйти");
			Phone.await("the MIDlet ends", phone::ended);
		}
	}
}
