/*
 * Walks a current order through the MIDlet's stages, one test per step: asking for an order,
 * setting out, confirming a delayed one, arriving, calling and inviting the client, carrying them,
 * finishing, and cancelling. Most tests set a state code and current order so that atMyOrder opens
 * Мой заказ on that stage's screen, then check the step's call to FakeService, its order parameter
 * and the screen that follows. Answers of later, denied and ok are set in sequence to make the
 * MIDlet poll again or fall back.
 */
package test01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static test01.FakeService.order;
import static test01.FakeService.state;

import javax.microedition.lcdui.Alert;

import org.junit.jupiter.api.Test;

class OrderStagesTest {

	/**
	 * MIRA is order 9, not delayed, region 5; DELAYED is order 8 with the delayed flag set.
	 */
	static final String MIRA = order(9, "Mira 1", false, 5);
	static final String DELAYED = order(8, "Lenina 5", true, 5);

	@Test
	void askingWaitsForTheDispatcherThroughLaterUntilOk() throws Exception {
		try (FakeService service = new FakeService()) {
			service.answer("get_current_state_regions", state(0));
			service.answer("list_orders_regions", "last_sync\n1\norder\n" + MIRA);
			service.answer("get_order", "ok");
			// later makes the MIDlet show Жду решения and ask again; the second answer, ok,
			// assigns the order.
			service.answer("is_order_assigned", "later", "ok");
			Phone phone = Phone.loggedIn();
			phone.choose("Все заказы");
			phone.waitText("Mira 1");
			phone.press("Показать");
			phone.waitFor("Просмотр заказа");
			phone.fill("Время подачи, минут", "7");
			phone.press("Запросить");
			// The minutes typed go out as arrive, after the login, password and order id.
			assertEquals("{login=101, password=pw, order=9, arrive=7}", service.awaitCall("get_order").toString());
			assertEquals("9", service.awaitCall("is_order_assigned").get("order"));
			phone.waitFor("Жду решения");
			service.awaitCall("is_order_assigned", 2);
			phone.waitFor("Заказ получен");
			assertTrue(phone.offers("Поехал"));
		}
	}

	@Test
	void emptyMinutesSendNothingAndDeniedLeavesTheDriverFree() throws Exception {
		try (FakeService service = new FakeService()) {
			service.answer("get_current_state_regions", state(0));
			service.answer("list_orders_regions", "last_sync\n1\norder\n" + MIRA);
			service.answer("get_order", "ok");
			service.answer("is_order_assigned", "denied");
			Phone phone = Phone.loggedIn();
			phone.choose("Все заказы");
			phone.waitText("Mira 1");
			phone.press("Показать");
			phone.waitFor("Просмотр заказа");
			// Pressed with the minutes empty, Запросить keeps the view and sends nothing, which
			// the single get_order counted at the end confirms.
			phone.press("Запросить");
			phone.waitFor("Просмотр заказа");
			phone.fill("Время подачи, минут", "7");
			phone.press("Запросить");
			service.awaitCall("is_order_assigned");
			// denied leaves the driver with no current order.
			phone.waitFor("Нет текущего заказа");
			assertEquals(1, service.count("get_order"));
		}
	}

	@Test
	void movingOutPutsTheDriverOnTheWay() throws Exception {
		try (FakeService service = new FakeService()) {
			service.answer("get_current_state_regions", state(2, "current_order", MIRA));
			service.answer("moving_out_on_order", "ok");
			Phone phone = Phone.atMyOrder(service, "Заказ получен");
			phone.press("Поехал");
			assertEquals("9", service.awaitCall("moving_out_on_order").get("order"));
			phone.waitFor("Едем к клиенту");
		}
	}

	@Test
	void acceptingADelayedOrderKeepsItAndFreesTheDriver() throws Exception {
		try (FakeService service = new FakeService()) {
			// State code 2 with a delayed current order opens on Заказ получен, where Подтвердить
			// is offered.
			service.answer("get_current_state_regions", state(2, "current_order", DELAYED));
			service.answer("accept_order", "ok");
			Phone phone = Phone.atMyOrder(service, "Заказ получен");
			phone.press("Подтвердить");
			assertEquals("8", service.awaitCall("accept_order").get("order"));
			// Confirming frees the driver, yet the order then appears under Отложенные заказы.
			phone.waitFor("Нет текущего заказа");
			phone.press("Назад");
			phone.choose("Отложенные заказы");
			phone.waitText("Откуда: Lenina 5");
		}
	}

	@Test
	void arrivingWaitsForTheClient() throws Exception {
		try (FakeService service = new FakeService()) {
			service.answer("get_current_state_regions", state(4, "current_order", MIRA));
			service.answer("has_arrived", "ok");
			Phone phone = Phone.atMyOrder(service, "Едем к клиенту");
			phone.press("Приехал");
			assertEquals("9", service.awaitCall("has_arrived").get("order"));
			phone.waitFor("Ждем клиента");
		}
	}

	@Test
	void callingAndInvitingTheClientSendsTheRequest() throws Exception {
		try (FakeService service = new FakeService()) {
			service.answer("get_current_state_regions", state(5, "current_order", MIRA));
			Phone phone = Phone.atMyOrder(service, "Ждем клиента");
			// The command's label ends in a newline, so that exact label is needed to find it.
			phone.press("Звонок клиенту\n");
			// The alert must already be current when press returns, since no wait precedes this
			// check; call_client, with no answer set, is awaited only afterwards.
			assertTrue(phone.screen() instanceof Alert);
			assertEquals("Запрос отправлен", phone.screen().getTitle());
			assertEquals("9", service.awaitCall("call_client").get("order"));
			phone.press("OK");
			phone.waitFor("Ждем клиента");
			phone.press("Позвать клиента");
			assertEquals("Запрос отправлен", phone.screen().getTitle());
			assertEquals("9", service.awaitCall("invite_client").get("order"));
			phone.press("OK");
			phone.waitFor("Ждем клиента");
		}
	}

	@Test
	void clientCameAsksForTheMoneyTaken() throws Exception {
		try (FakeService service = new FakeService()) {
			service.answer("get_current_state_regions", state(5, "current_order", MIRA));
			service.answer("client_come", "ok");
			Phone phone = Phone.atMyOrder(service, "Ждем клиента");
			// client_come ok moves to Везем клиента, whose form must carry the money field; field
			// fails the test if it is missing.
			phone.press("Клиент пришел");
			assertEquals("9", service.awaitCall("client_come").get("order"));
			phone.waitFor("Везем клиента");
			phone.field("Взято денег у клиента");
		}
	}

	@Test
	void finishingSendsTheMoneyOnlyFromSeventyOn() throws Exception {
		try (FakeService service = new FakeService()) {
			service.answer("get_current_state_regions", state(6, "current_order", MIRA));
			service.answer("order_finished", "ok");
			Phone phone = Phone.atMyOrder(service, "Везем клиента");
			// The first two presses of Довез, the second with 69, send nothing and keep the form;
			// only 70 is sent, as the single order_finished call shows.
			phone.press("Довез");
			phone.fill("Взято денег у клиента", "69");
			phone.press("Довез");
			phone.waitFor("Везем клиента");
			phone.fill("Взято денег у клиента", "70");
			phone.press("Довез");
			assertEquals("{login=101, password=pw, order=9, money=70}", service.awaitCall("order_finished").toString());
			phone.waitFor("Нет текущего заказа");
			assertEquals(1, service.count("order_finished"));
		}
	}

	@Test
	void confirmedCancelFreesTheDriver() throws Exception {
		try (FakeService service = new FakeService()) {
			service.answer("get_current_state_regions", state(3, "current_order", MIRA));
			service.answer("cancel_order", "ok");
			service.answer("is_order_cancelled", "ok");
			Phone phone = Phone.atMyOrder(service, "Едем к клиенту");
			// Both cancel_order and is_order_cancelled answer ok, so the driver ends up with no
			// current order.
			phone.press("Не приеду");
			assertEquals("9", service.awaitCall("cancel_order").get("order"));
			assertEquals("9", service.awaitCall("is_order_cancelled").get("order"));
			phone.waitFor("Нет текущего заказа");
		}
	}

	@Test
	void cancelAnsweredLaterOrDeniedShowsTheOrderAgain() throws Exception {
		try (FakeService service = new FakeService()) {
			service.answer("get_current_state_regions", state(3, "current_order", MIRA));
			// Neither later nor denied from cancel_order leads to an is_order_cancelled check;
			// each returns to the order's screen.
			service.answer("cancel_order", "later", "denied");
			Phone phone = Phone.atMyOrder(service, "Едем к клиенту");
			phone.press("Не приеду");
			service.awaitCall("cancel_order");
			phone.waitFor("Едем к клиенту");
			phone.press("Не приеду");
			service.awaitCall("cancel_order", 2);
			phone.waitFor("Едем к клиенту");
			assertEquals(0, service.count("is_order_cancelled"));
		}
	}

	@Test
	void deniedCancelShowsTheOrderAgain() throws Exception {
		try (FakeService service = new FakeService()) {
			service.answer("get_current_state_regions", state(5, "current_order", MIRA));
			service.answer("cancel_order", "ok");
			// cancel_order is ok, but the cancellation check answers later, showing the waiting
			// screen and asking again, then denied, which returns to Ждем клиента.
			service.answer("is_order_cancelled", "later", "denied");
			Phone phone = Phone.atMyOrder(service, "Ждем клиента");
			phone.press("Не дождался");
			assertEquals("9", service.awaitCall("cancel_order").get("order"));
			phone.waitFor("Отправляю запрос");
			phone.waitText("Жду подтверждения отмены заказа: Откуда: Mira 1");
			service.awaitCall("is_order_cancelled", 2);
			phone.waitFor("Ждем клиента");
		}
	}
}
