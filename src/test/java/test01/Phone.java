package test01;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts test01.Hello in MicroEmulator's headless device, in this JVM, and drives it as a user
 * would: reads the current screen, fills its fields and fires its commands on the display thread.
 * Each start loads Hello anew through the emulator's MIDlet class loader, so its static fields
 * start fresh.
 */
final class Phone {

	static final long WAIT_MILLIS = 20000;

	final MIDlet midlet;
	final Display display;

	private Phone(MIDlet midlet) {
		this.midlet = midlet;
		this.display = Display.getDisplay(midlet);
	}

	static Phone start() {
		System.setProperty("java.awt.headless", "true");
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--rms", "memory", "test01.Hello"});
		await("Hello starts", () -> MIDletBridge.getCurrentMIDlet() != null
				&& MIDletBridge.getCurrentMIDlet() != before
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals("test01.Hello"));
		Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
		await("the first screen", () -> phone.screen() != null);
		return phone;
	}

	/** Starts Hello and logs in as driver 101 with password "pw", as a user does. */
	static Phone loggedIn() {
		Phone phone = start();
		phone.waitFor("Вход в систему");
		phone.fill("Имя", "101");
		phone.fill("Пароль", "pw");
		phone.press("Войти");
		phone.waitFor("МОБИЛЬНЫЙ ТЕРМИНАЛ");
		return phone;
	}

	/** Logs in, waits until the state is applied (the orders refresh starts after it), opens "Мой заказ". */
	static Phone atMyOrder(FakeService service, String title) {
		Phone phone = loggedIn();
		service.awaitCall("list_orders_regions");
		phone.choose("Мой заказ");
		phone.waitFor(title);
		return phone;
	}

	/** Ends the running MIDlet's context, so its threads and timers send nothing more. */
	static void endCurrent() {
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		if (m != null) {
			MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(m));
		}
	}

	boolean ended() {
		return MIDletBridge.getCurrentMIDlet() != midlet;
	}

	static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + WAIT_MILLIS;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	Displayable screen() {
		return display.getCurrent();
	}

	/** Waits until the screen with this title shows, and returns it. */
	Displayable waitFor(String title) {
		await("screen \"" + title + "\" (now \"" + title(screen()) + "\")",
				() -> title.equals(title(screen())));
		return screen();
	}

	/** Waits until the current screen shows this text, and returns all its text. */
	String waitText(String part) {
		await("\"" + part + "\" on the screen (now: " + text() + ")", () -> text().contains(part));
		return text();
	}

	private static String title(Displayable d) {
		return d == null ? null : d.getTitle();
	}

	/** The screen's title and every text it shows, one line each. */
	String text() {
		Displayable d = screen();
		StringBuilder sb = new StringBuilder(String.valueOf(title(d)));
		if (d instanceof Form) {
			Form f = (Form) d;
			for (int i = 0; i < f.size(); i++) {
				Item item = f.get(i);
				sb.append('\n').append(item.getLabel());
				if (item instanceof StringItem) {
					sb.append(((StringItem) item).getText());
				} else if (item instanceof TextField) {
					sb.append(((TextField) item).getString());
				}
			}
		} else if (d instanceof Choice) {
			Choice c = (Choice) d;
			for (int i = 0; i < c.size(); i++) {
				sb.append('\n').append(c.getString(i));
			}
		}
		return sb.toString();
	}

	TextField field(String label) {
		Form f = (Form) screen();
		for (int i = 0; i < f.size(); i++) {
			if (label.equals(f.get(i).getLabel())) {
				return (TextField) f.get(i);
			}
		}
		throw new AssertionError("no field " + label + " on " + text());
	}

	void fill(String label, String value) {
		onDisplay(() -> field(label).setString(value));
	}

	/** Fires the command with this label on the current screen, the list's select command too. */
	void press(String label) {
		await("command " + label + " on " + text(), () -> offers(label));
		Displayable d = screen();
		Command c = command(d, label);
		CommandListener listener = (CommandListener) call(d, Displayable.class, "getCommandListener");
		onDisplay(() -> listener.commandAction(c, d));
	}

	boolean offers(String label) {
		return command(screen(), label) != null;
	}

	private static Command command(Displayable d, String label) {
		List<Object> commands = new ArrayList<>((java.util.Vector<?>) call(d, Displayable.class, "getCommands"));
		if (d instanceof javax.microedition.lcdui.List) {
			commands.add(field(d, javax.microedition.lcdui.List.class, "selCommand"));
		}
		for (Object c : commands) {
			if (c != null && label.equals(((Command) c).getLabel())) {
				return (Command) c;
			}
		}
		return null;
	}

	/** Picks the menu item whose text starts so, as a user selects it: its default command. */
	void choose(String itemText) {
		await("item " + itemText + " on " + text(), () -> item(itemText) != null);
		Item item = item(itemText);
		Command c = (Command) field(item, Item.class, "defaultCommand");
		ItemCommandListener listener = (ItemCommandListener) field(item, Item.class, "commandListener");
		onDisplay(() -> listener.commandAction(c, item));
	}

	private Item item(String itemText) {
		Displayable d = screen();
		for (int i = 0; d instanceof Form && i < ((Form) d).size(); i++) {
			Item item = ((Form) d).get(i);
			if (item instanceof StringItem && ((StringItem) item).getText().startsWith(itemText)) {
				return item;
			}
		}
		return null;
	}

	/** Selects the list's line that starts so. */
	void select(String lineStart) {
		Choice c = (Choice) screen();
		for (int i = 0; i < c.size(); i++) {
			if (c.getString(i).startsWith(lineStart)) {
				int index = i;
				onDisplay(() -> c.setSelectedIndex(index, true));
				return;
			}
		}
		throw new AssertionError("no line " + lineStart + " on " + text());
	}

	/** Runs on the display's thread, as the emulator runs a user's key press, and waits for it. */
	void onDisplay(Runnable r) {
		boolean[] done = new boolean[1];
		Throwable[] failure = new Throwable[1];
		display.callSerially(() -> {
			try {
				r.run();
			} catch (Throwable t) {
				failure[0] = t;
			} finally {
				done[0] = true;
			}
		});
		await("the display thread", () -> done[0]);
		if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
	}

	private static Object call(Object target, Class<?> owner, String name) {
		try {
			Method m = owner.getDeclaredMethod(name);
			m.setAccessible(true);
			return m.invoke(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Object field(Object target, Class<?> owner, String name) {
		try {
			Field f = owner.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
