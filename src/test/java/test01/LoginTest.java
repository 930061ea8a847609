/*
 * Checks logging in: the parameters sent, what the first state answer shows and saves, and how an
 * unreadable answer is handled.
 */
package test01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static test01.FakeService.order;
import static test01.FakeService.state;

import java.util.Map;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

class LoginTest {

	@Test
	void loginSavesCredentialsAndShowsStateRegionAndDelayedOrders() throws Exception {
		try (FakeService service = new FakeService()) {
			service.answer("get_current_state_regions", state(3, "current_big_region", "3",
					"current_order", order(9, "Mira 1", false, 5), "delayed_order", order(7, "Lenina 5", true, 3)));
			Phone phone = Phone.start();
			phone.waitFor("Вход в систему");
			phone.fill("Имя", "101");
			phone.fill("Пароль", "p&w 1");
			phone.press("Войти");
			Map<String, String> call = service.awaitCall("get_current_state_regions");
			// The map keeps the query's order and raw encoding, so the password's & and space must
			// arrive as %26 and %20, and the first sync sends last_sync 0.0.
			assertEquals("{ver=16, login=101, password=p%26w%201, last_sync=0.0}", call.toString());
			phone.waitText("Состояние: Еду на заказ Откуда: Mira 1");
			phone.waitText("регион: НОРД-ВЕСТ");
			// Record store reads run on the display thread; record 1 must hold the login and
			// record 2 the password, as typed.
			phone.onDisplay(() -> {
				try {
					RecordStore rs = RecordStore.openRecordStore("userpass", false);
					assertEquals("101", new String(rs.getRecord(1)));
					assertEquals("p&w 1", new String(rs.getRecord(2)));
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			});
			phone.choose("Отложенные заказы");
			phone.waitFor("Отложенные заказы");
			phone.waitText("Откуда: Lenina 5");
		}
	}

	@Test
	void unreadableAnswerIsRetriedAndOrdersRefreshGoesOn() throws Exception {
		try (FakeService service = new FakeService()) {
			// Each call first gets an answer whose number can't be read, then a readable one that
			// repeats.
			service.answer("get_current_state_regions", "current_order_state\nnot a number", state(0));
			service.answer("list_orders_regions", "last_sync\nnot a number",
					"last_sync\n1\norder\n" + order(4, "Sadovaya 3", false, 0));
			Phone phone = Phone.loggedIn();
			long first = System.currentTimeMillis();
			service.awaitCall("get_current_state_regions", 2);
			long retried = System.currentTimeMillis() - first;
			// The state request must be retried no sooner than 4000 ms after the first one.
			assertEquals(true, retried >= 4000, "retried after " + retried + " ms");
			phone.waitText("Состояние: Свободен");
			service.awaitCall("list_orders_regions", 2);
			phone.choose("Все заказы");
			phone.waitText("Sadovaya 3");
		}
	}
}
