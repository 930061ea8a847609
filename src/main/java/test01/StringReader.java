package test01;

class StringReader  {

	private final String src;
	private int index;

	StringReader (String p_src)  {
		src = p_src;
		index = 0;
	}

	/**
	 * Читает одну строку из входной, начиная с позиции index
	 * Изменяет значение index на позицию, идущую за разделителем строк.
	 * Возвращает null если строка не прочитана, т.е. достигнут конец
	 * входной строки.
	 * */
	String readString()  {
		int n = src.length() - 1;
		if (src.length() == 0 || index > n)  {
			return null;
		} else {
			StringBuffer sb = new StringBuffer();
			while (index <= n)  {
				char c = src.charAt (index);
				index++;
				if (c == '\n')  {
					break;
				} else {
					sb.append (c);
				}
			}
			return sb.toString();
		}
	}
}
