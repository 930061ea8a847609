/*
 * Updates a shared TaxistState from a line-separated response. Value tags read the next line as a
 * number, flag tags set a boolean, and "current_order" and each "delayed_order" let a TaxiOrder
 * parse the lines that follow. Nothing is reset here, so flags and delayed_orders_count carry over
 * unless clean() was called first.
 */
package test01;

public class TaxistStateParser extends ResponseParser  {

	private final TaxistState state;
 
	TaxistStateParser (TaxistState p_state)  {
		state = p_state;
	}
	
	public void parseResponse (String src)  {
		StringReader sr = new StringReader (src);
		String s = sr.readString();
		while (s != null)  {
			if (s.equals ("current_order_state"))  {
				state.current_order_state =
					Integer.parseInt (sr.readString());
			} else if (s.equals ("last_sync"))  {
				state.last_sync =
					Double.parseDouble (sr.readString());
			} else if (s.equals ("waiting_for_assign"))  {
				state.flag_waiting_for_assign = true;
			} else if (s.equals ("waiting_for_cancel"))  {
				state.flag_waiting_for_cancel = true;
			} else if (s.equals ("current_order"))  {
				state.current_order.parse (sr);
			} else if (s.equals ("current_big_region"))  {
				state.current_big_region =
					Integer.parseInt (sr.readString());
			} else if (s.equals ("delayed_order"))  {
				if (state.delayed_orders_count < TaxistState.MAX_ORDERS_COUNT)  {
					state.delayed_orders_count++;
					state.delayed_orders [state.delayed_orders_count - 1].parse(sr);
				}
			} else if (s.equals("access_denied"))  {
				state.access_denied = true;
				// access_denied ends parsing at once and ignores any later lines.
				return;
			}
			s = sr.readString();
		}
		
	}
}
