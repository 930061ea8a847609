/*
 * Drives the delayed-orders list against FakeService answers: going out on a delayed order,
 * replacing state syncs, cancelling from the list, and cancelling while another order is current.
 * The last answer of each call repeats for every later request.
 */
package test01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static test01.FakeService.lines;
import static test01.FakeService.order;
import static test01.FakeService.state;

import org.junit.jupiter.api.Test;

class DelayedOrdersTest {

	@Test
	void goingOnDelayedOrderMakesItCurrentAndTakesItOffTheList() throws Exception {
		try (FakeService service = new FakeService()) {
			// State code 0 with delayed orders 7 and 8 and no current order.
			service.answer("get_current_state_regions", lines("current_order_state", "0", "last_sync", "1",
					"delayed_order", order(7, "Lenina 5", true, 3), "delayed_order", order(8, "Mira 1", true, 3)));
			service.answer("list_orders_regions", "last_sync\n1");
			service.answer("moving_out_on_order", "ok");
			Phone phone = Phone.loggedIn();
			phone.choose("Отложенные заказы");
			phone.waitFor("Отложенные заказы");
			phone.waitText("Mira 1");
			phone.select("  ");
			phone.press("Поехал");
			phone.select("Откуда: Mira 1");
			phone.press("Поехал");
			// awaitCall reads the first moving_out_on_order call, so it must name order 8, the
			// order selected before the second press.
			assertEquals("8", service.awaitCall("moving_out_on_order").get("order"));
			phone.waitFor("Едем к клиенту");
			phone.waitText("Mira 1");
			phone.press("Назад");
			phone.choose("Отложенные заказы");
			// Order 7 must stay listed while order 8, now current, must be gone.
			String list = phone.waitText("Lenina 5");
			assertFalse(list.contains("Mira 1"), list);
		}
	}

	@Test
	void eachStateSyncReplacesTheLastOne() throws Exception {
		try (FakeService service = new FakeService()) {
			// The first answer, state code 0 with last_sync 1, is followed by the second, state
			// code 3 with current order 9; both carry delayed order 7, and the second repeats for
			// any later sync.
			service.answer("get_current_state_regions",
					lines("current_order_state", "0", "waiting_for_cancel", "last_sync", "1",
							"delayed_order", order(7, "Lenina 5", true, 3)),
					lines("current_order_state", "3", "current_order", order(9, "Mira 1", false, 3),
							"last_sync", "2", "delayed_order", order(7, "Lenina 5", true, 3)));
			service.answer("list_orders_regions", "last_sync\n2");
			Phone phone = Phone.loggedIn();
			service.awaitCall("get_current_state_regions", 2);
			phone.waitText("Еду на заказ");
			phone.choose("Мой заказ");
			phone.waitFor("Едем к клиенту");
			phone.press("Назад");
			phone.choose("Отложенные заказы");
			// The list size is read only once the second answer's state, Еду на заказ, has shown.
			assertEquals(2, ((javax.microedition.lcdui.List) phone.waitFor("Отложенные заказы")).size());
		}
	}

	@Test
	void cancelledDelayedOrderLeavesTheListAfterTheNextSync() throws Exception {
		try (FakeService service = new FakeService()) {
			// The second state answer lists no delayed orders; the change of last_sync from 1 to 2
			// in the list answers is expected to bring that second state call.
			service.answer("get_current_state_regions",
					state(0, "delayed_order", order(7, "Lenina 5", true, 3)), state(0));
			service.answer("list_orders_regions", "last_sync\n1", "last_sync\n2");
			service.answer("cancel_order", "ok");
			service.answer("is_order_cancelled", "ok");
			Phone phone = Phone.loggedIn();
			phone.choose("Отложенные заказы");
			phone.waitText("Lenina 5");
			phone.select("  ");
			phone.press("Отменить");
			phone.select("Откуда: Lenina 5");
			phone.press("Отменить");
			assertEquals("7", service.awaitCall("cancel_order").get("order"));
			assertEquals("7", service.awaitCall("is_order_cancelled").get("order"));
			service.awaitCall("get_current_state_regions", 2);
			// With no delayed orders left, the list's text is only its title.
			Phone.await("the list emptied", () -> phone.text().equals("Отложенные заказы"));
		}
	}

	@Test
	void cancellingADelayedOrderKeepsTheCurrentOne() throws Exception {
		try (FakeService service = new FakeService()) {
			// Отменить is pressed with the list's default selection; get_balance, with no answer
			// set, gets an empty body, and Мой заказ must still open on the current order's
			// screen.
			service.answer("get_current_state_regions", state(3, "current_order", order(9, "Mira 1", false, 3),
					"delayed_order", order(7, "Lenina 5", true, 3)));
			service.answer("cancel_order", "ok");
			service.answer("is_order_cancelled", "ok");
			Phone phone = Phone.loggedIn();
			phone.choose("Отложенные заказы");
			phone.waitText("Lenina 5");
			phone.press("Отменить");
			service.awaitCall("is_order_cancelled");
			phone.press("Назад");
			phone.choose("Баланс");
			phone.press("Запросить баланс");
			service.awaitCall("get_balance");
			phone.press("Назад");
			phone.choose("Мой заказ");
			phone.waitFor("Едем к клиенту");
		}
	}
}
