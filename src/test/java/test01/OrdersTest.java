/*
 * Checks the order lists the MIDlet fills from list_orders_regions: all orders, orders of the
 * chosen region, choosing a region, viewing one order, and hiding Запросить from a driver already
 * on an order.
 */
package test01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static test01.FakeService.order;
import static test01.FakeService.state;

import org.junit.jupiter.api.Test;

class OrdersTest {

	/**
	 * Three orders in regions 5, 40 and 0, each preceded by an order line.
	 */
	static final String ORDERS = "order\n" + order(1, "Lenina 5", false, 5) + "\norder\n"
			+ order(2, "Gagarina 40", false, 40) + "\norder\n" + order(3, "Sadovaya 3", false, 0);

	@Test
	void refreshFillsListsAndChangedSyncRequestsTheStateAgain() throws Exception {
		try (FakeService service = new FakeService()) {
			service.answer("get_current_state_regions", state(0, "current_big_region", "3"));
			service.answer("list_orders_regions", "last_sync\n2\n" + ORDERS);
			Phone phone = Phone.loggedIn();
			// The orders refresh sends the version, login and password, in that order.
			assertEquals("{ver=16, login=101, password=pw}", service.awaitCall("list_orders_regions").toString());
			// The list answer's last_sync 2 differs from the state's 1, and the test expects a
			// second state call that sends last_sync 1.0.
			assertEquals("1.0", service.awaitCall("get_current_state_regions", 2).get("last_sync"));
			phone.choose("Все заказы");
			phone.waitFor("Все заказы");
			// Each line is the pickup place, the price with р. and the time, from the fixed 250
			// and 10.00 that FakeService.order writes.
			assertEquals("Все заказы\nLenina 5. 250р. 10.00\nGagarina 40. 250р. 10.00\nSadovaya 3. 250р. 10.00",
					phone.waitText("Sadovaya 3"));
			phone.press("Назад");
			phone.choose("Заказы в моем регионе");
			// Region 3 lists orders 1 and 3, of regions 5 and 0, but not order 2 of region 40.
			assertEquals("Заказы: НОРД-ВЕСТ\nLenina 5. 250р. 10.00\nSadovaya 3. 250р. 10.00",
					phone.waitText("Sadovaya 3"));
		}
	}

	@Test
	void choosingRegionSendsItAndFiltersTheRegionsList() throws Exception {
		try (FakeService service = new FakeService()) {
			service.answer("get_current_state_regions", state(0));
			service.answer("list_orders_regions", "last_sync\n1\n" + ORDERS);
			Phone phone = Phone.loggedIn();
			service.awaitCall("list_orders_regions");
			phone.choose("Выбрать регион");
			phone.waitFor("Регионы");
			phone.select("ОКТЯБРЯ");
			phone.press("Выбрать");
			// Choosing ОКТЯБРЯ sends region 6; its list then holds orders 2 and 3, of regions 40
			// and 0, so order 3 shows under both region choices.
			assertEquals("6", service.awaitCall("set_region").get("region"));
			assertTrue(phone.waitText("регион: ОКТЯБРЯ").startsWith("МОБИЛЬНЫЙ ТЕРМИНАЛ"));
			phone.choose("Заказы в моем регионе");
			assertEquals("Заказы: ОКТЯБРЯ\nGagarina 40. 250р. 10.00\nSadovaya 3. 250р. 10.00", phone.waitText("Sadovaya"));
		}
	}

	@Test
	void viewingAnOrderFromTheRegionsListShowsItsDetailsAndAsking() throws Exception {
		try (FakeService service = new FakeService()) {
			service.answer("get_current_state_regions", state(0, "current_big_region", "6"));
			service.answer("list_orders_regions", "last_sync\n1\n" + ORDERS);
			Phone phone = Phone.loggedIn();
			phone.choose("Заказы в моем регионе");
			phone.waitText("Sadovaya 3");
			phone.select("Sadovaya 3");
			phone.press("Показать");
			phone.waitFor("Просмотр заказа");
			// The view's text: pickup with entrance, destination, price, time, details, then the
			// empty minutes field's label.
			assertEquals("Просмотр заказа\nОткуда: Sadovaya 3  entrance\nкуда: to 3.\nЦена: 250р.\n10.00\n details"
					+ "\nВремя подачи, минут", phone.text());
			assertTrue(phone.offers("Запросить"));
			phone.press("Назад");
			phone.waitFor("Заказы: ОКТЯБРЯ");
		}
	}

	@Test
	void aDriverOnAnOrderIsNotOfferedToAskForAnother() throws Exception {
		try (FakeService service = new FakeService()) {
			service.answer("get_current_state_regions", state(3, "current_order", order(9, "Mira 1", false, 5)));
			service.answer("list_orders_regions", "last_sync\n1\n" + ORDERS);
			Phone phone = Phone.loggedIn();
			phone.choose("Все заказы");
			phone.waitText("Lenina 5");
			phone.press("Показать");
			phone.waitFor("Просмотр заказа");
			assertFalse(phone.offers("Запросить"));
		}
	}
}
