package test01;

class TaxistState  {
	
	/**
	 * Only the first delayed_orders_count slots are live; the rest hold leftovers.
	 */
	public static final int MAX_ORDERS_COUNT = 20;

	// Флаг того, что доступ заблокирован администратором
	public boolean access_denied = false;
	public int current_order_state = 0;
	public int current_big_region = 0;
	public boolean flag_waiting_for_assign = false;
	public boolean flag_waiting_for_cancel = false;

	public int delayed_orders_count = 0;

	public final TaxiOrder[] delayed_orders = new TaxiOrder [MAX_ORDERS_COUNT];
	public double last_sync = 0;
	public final TaxiOrder current_order = new TaxiOrder();

	/**
	 * Leaves access_denied, last_sync and current_order as they are.
	 */
	public void clean()  {
		current_order_state = 0;
		current_big_region = 0;
		flag_waiting_for_assign = false;
		flag_waiting_for_cancel = false;
		delayed_orders_count = 0;
	}

	/**
	 * Copies into an existing slot, so the caller may keep reusing its own order.
	 */
	public void addOrder (TaxiOrder order)  {
		// Если лист уже полный, то ничего не делаем
		if (delayed_orders_count < MAX_ORDERS_COUNT)  {
			delayed_orders_count++;
			delayed_orders[delayed_orders_count - 1].copyFrom(order);
		}
	}

	/**
	 * Removes only the first order with that index and does nothing if none matches. After the
	 * shift, the slot past the new count keeps a copy of the old last order.
	 */
	public void deleteOrderByIndex (int index)  {
		for (int i=0; i < delayed_orders_count; i++)  {
			if (delayed_orders[i].index == index) {
				// Сдвигает всё содержимое, идущее после позиции i,
				// на одну позицию влево
				for (int j = i; j < delayed_orders_count-1; j++) {
					delayed_orders[j].copyFrom(delayed_orders[j + 1]);
				}
				// Уменьшает количество заказов
				this.delayed_orders_count--;
				// Всё, удалили и сдвинули, выходим
				break;
			}
		}
	}

	TaxistState()  {
		// Fills every slot, so copyFrom and parse never see null.
		for (int i=0; i<MAX_ORDERS_COUNT; i++)  {
			delayed_orders [i] = new TaxiOrder();
		}
	}
}
