/*
 * Holds one taxi order. parse fills it from consecutive response lines and copyFrom copies it
 * field by field, so preallocated slots can be reused. shortDescription and composeDescription
 * build the list text and the detail text; the detail text adds need_time only when delayed is
 * set.
 */
package test01;

class TaxiOrder {
	
    int index = 0;
    private String p1;
    private String p2;
    private String zaezd;
    private String details;
    private int price;
    private String create_time;

    /**
     * Время подачи, если заранее заказана
     * */
    private String need_time;

    public int p1_region = 0;
    public boolean delayed;
    
    TaxiOrder()  {
        p1 = "";
        p2 = "";
        zaezd = "";
        details = "";
        price = 0;
        create_time = "";
        need_time = null;
        delayed = false;
    }

    /**
     * Разбирает параметры заказа
     * Прежнее содержимое заказа перезаписывается без остатка.
     */
    public void parse (StringReader sr)  {
        // Consumes exactly ten lines in a fixed order: index, p1, p2, zaezd, details, price,
        // create_time, a delayed flag where any nonzero number means true, need_time and
        // p1_region. A missing or non-numeric line in a number position throws
        // NumberFormatException.
        index = Integer.parseInt (sr.readString());
        p1 = sr.readString();
        p2 = sr.readString();
        zaezd = sr.readString();
        details = sr.readString();
        price = Integer.parseInt (sr.readString());
        create_time = sr.readString();
        delayed = Integer.parseInt (sr.readString()) != 0;
        need_time = sr.readString();
        p1_region = Integer.parseInt (sr.readString());
    }
    
    /**
     * Короткое описание заказа для отображения в списке
     * Вид: Пушкина, 22. 250р. сегодня 14.15*/
    public String shortDescription ()  {
        return p1 + ". " + Integer.toString(price) + "р. " + create_time;
    }
    
    /**
     * Полное, многострочное описание для одностранички
     * */
    public String composeDescription()  {
        if (!delayed)  {
            return "Откуда: " + p1 + "  " + zaezd + "\n" +
                    "куда: " + p2 + ".\n" +
                    "Цена: " + Integer.toString(price) + "р.\n" +
                    create_time + "\n " + details;
        } else {
            return "Откуда: " + p1 + "  " + zaezd + "\n" +
                    "куда: " + p2 + ".\n" +
                    "Цена: " + Integer.toString(price) + "р.\n" +
                    create_time + "\n " + details +
                    " ко времени " + need_time;
        }
    }
    
    /**
     * Copies references, but the String fields are immutable and the rest are primitives, so the
     * two orders stay independent afterwards.
     */
    public void copyFrom (TaxiOrder src)  {
        this.index = src.index;
        this.p1_region = src.p1_region;
        this.p1 = src.p1;
        this.p2 = src.p2;
        this.zaezd = src.zaezd;
        this.details = src.details;
        this.price = src.price;
        this.create_time = src.create_time;
        this.need_time = src.need_time;
        this.delayed = src.delayed;
    }
}
