/*
 * Fills a shared OrdersPacket from a response. The constructor resets orderCount; each "order"
 * line then makes the next free slot parse the lines that follow, and "last_sync" takes the sync
 * time from the next line.
 */
package test01;

class OrdersListParser extends ResponseParser  {
	
	private final OrdersPacket packet;
	
	OrdersListParser (OrdersPacket p_packet)  {
		packet = p_packet;
		packet.orderCount = 0;
	}
	
	public void parseResponse (String src)  {
		StringReader sr = new StringReader (src);
		String s = sr.readString();
		while (s != null)  {
			// Тэг последнего изменения
			if (s.equals ("last_sync"))  {
				packet.last_sync = Double.parseDouble (sr.readString());
			// Тэг нового заказа
			} else if (s.equals ("order"))  {
				if (packet.orderCount < OrdersPacket.MAX_ORDERS_COUNT)  {
					packet.orderCount++;
					packet.orders [packet.orderCount - 1].parse (sr);
				}
			}
			s = sr.readString();
		}
	}
}
