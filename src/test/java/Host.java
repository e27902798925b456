import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * The game started in-process by its host, MicroEmulator's Headless, and driven as the host
 * drives it: keys to the canvas, commands to its listener.
 */
public class Host {

	public final NSShaft.Main canvas;
	public final NSShaft app;

	private Host(NSShaft.Main canvas) throws Exception {
		this.canvas = canvas;
		this.app = (NSShaft)get("app");
	}

	/**
	 * Starts a new MIDlet. rms "memory" gives it an empty store, "file" the one kept under user.home.
	 */
	public static Host start(String rms) throws Exception {
		Field main = field(NSShaft.class, "main");
		if (main.get(null) != null) {
			// The canvas is static: end the old one's run and let the new MIDlet build its own.
			Host old = new Host((NSShaft.Main)main.get(null));
			old.set("state", 0);
			if (old.get("thread") != null) {
				((Thread)old.get("thread")).join();
			}
			main.set(null, null);
		}
		Headless.main(new String[]{"--rms", rms, "--device", "device/device.xml", "--appclassloader", "system", "NSShaft"});
		Host h = new Host((NSShaft.Main)main.get(null));
		waitFor(() -> h.current() == h.canvas);
		return h;
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	public Object get(String name) throws Exception {
		return field(NSShaft.Main.class, name).get(canvas);
	}

	public void set(String name, Object value) throws Exception {
		field(NSShaft.Main.class, name).set(canvas, value);
	}

	public int state() throws Exception {
		return (Integer)get("state");
	}

	/** Presses and releases a key; FIRE stands for the key of that game action. */
	public void key(int key) throws Exception {
		int code = (key == Canvas.FIRE) ? canvas.getKeyCode(Canvas.FIRE) : key;
		onHost(() -> {
			canvas.keyPressed(code);
			canvas.keyReleased(code);
		});
	}

	/**
	 * Runs r on the host's event thread, where it delivers keys, and waits for it. The host's
	 * paint queue is not safe for repaints from more than the game thread and its own.
	 */
	public void onHost(Runnable r) throws Exception {
		CompletableFuture<Void> done = new CompletableFuture<>();
		Display.getDisplay(app).callSerially(() -> {
			try {
				r.run();
				done.complete(null);
			}
			catch (Throwable t) {
				done.completeExceptionally(t);
			}
		});
		done.get();
	}

	public Displayable current() {
		return Display.getDisplay(app).getCurrent();
	}

	private Vector<?> commands() throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return (Vector<?>)m.invoke(current());
	}

	/** The labels of the commands that the current screen shows. */
	public List<String> shown() throws Exception {
		List<String> labels = new ArrayList<>();
		for (Object c : commands()) {
			labels.add(((Command)c).getLabel());
		}
		return labels;
	}

	/** Chooses a command that the current screen shows, as its soft key does. */
	public void command(String label) throws Exception {
		for (Object c : commands()) {
			if (((Command)c).getLabel().equals(label)) {
				Displayable d = current();
				onHost(() -> canvas.commandAction((Command)c, d));
				return;
			}
		}
		throw new AssertionError(label + " is not shown, only " + shown());
	}

	/** The game's record as stored: sound, the five scores and names, the last name. */
	public String stored() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("2.0.0", false);
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		rs.closeRecordStore();
		StringBuilder sb = new StringBuilder().append(dis.readBoolean());
		for (int i = 0; i < 5; ++i) {
			sb.append(' ').append(dis.readInt()).append(' ').append(dis.readUTF());
		}
		return sb.append(' ').append(dis.readUTF()).toString();
	}

	public static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
		}
	}
}
