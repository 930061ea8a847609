/*
 * Holds 30 preallocated TaxiOrder slots, of which the first orderCount are in use, plus the sync
 * time. comparePackets returns the position of the first new order whose index is absent from the
 * old packet: old indexes {5,7} and new {7,9,5} give 1. copyFrom overwrites the existing slots
 * field by field instead of sharing objects.
 */
package test01;

class OrdersPacket {

	public static final int MAX_ORDERS_COUNT = 30;
	
	public final TaxiOrder[] orders = new TaxiOrder [MAX_ORDERS_COUNT];
	public int orderCount = 0;
	public double last_sync = 0;

	/**
	 * Возвращает индекс нового заказа, либо -1 если такого нет
	 */
	public static int comparePackets (OrdersPacket p_old, OrdersPacket p_new)  {
		int new_count = p_new.orderCount;
		int old_count = p_old.orderCount;
		for (int i=0; i < new_count; i++)  {
			boolean exists = false;
			for (int j=0; j < old_count; j++)  {
				if (p_old.orders [j].index == p_new.orders [i].index)  {
					exists = true;
					break;
				}
			}
			if (!exists)  {
				return i;
			}
		}
		// новых заказов нет
		return -1;
	}

	public void copyFrom (OrdersPacket src)  {
		orderCount = src.orderCount;
		last_sync = src.last_sync;
		for (int i=0; i < orderCount; i++)  {
			orders [i].copyFrom (src.orders [i]);
		}
	}
	
	OrdersPacket()  {
		for (int i=0; i < MAX_ORDERS_COUNT; i++)  {
			orders [i] = new TaxiOrder();
		}
	}
}
