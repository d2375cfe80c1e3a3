package com.sybebex.telVT100;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Plays the applet host for the tests (stub with the parameters, shown frame, init and start on
 * the event thread), runs the stand-ins of stubs/ and answers the dialogs the applets open.
 */
class Host {
	/** What any thread threw and did not catch. */
	static final List<Throwable> errors = new Vector<>();

	static {
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			errors.add(e);
			e.printStackTrace();
		});
	}

	/** A stand-in from stubs/ on a free port of 127.0.0.1, with what it prints kept in log. */
	static class Stub {
		final Process process;
		final StringBuffer log = new StringBuffer();
		int port, seen;

		Stub(String file, String mode) throws Exception {
			process = new ProcessBuilder("java", "stubs/" + file + ".java", mode, "0").redirectErrorStream(true).start();
			BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String first = out.readLine();
			port = Integer.parseInt(first.substring(first.lastIndexOf(':') + 1));
			new Thread(() -> out.lines().forEach(l -> log.append(l).append('\n'))).start();
		}

		/** Waits for text in what the stand-in printed after the text expected before. */
		void expect(String text) {
			await(() -> log.indexOf(text, seen) >= 0, "stand-in to print: " + text + "\n" + log);
			seen = log.indexOf(text, seen) + text.length();
		}
	}

	/** Nothing thrown and not caught out of those methods of those classes (regular expressions). */
	static void noneUncaught(String classes, String methods) {
		sleep(500);
		for(Throwable e : errors) {
			for(StackTraceElement f : e.getStackTrace()) {
				assertFalse(f.getClassName().matches(classes) && f.getMethodName().matches(methods), "uncaught: " + e);
			}
		}
	}

	/**
	 * A server on a free port of 127.0.0.1 that ends the first connection at once: with a reset, or
	 * by closing its side and reading until the client closes.
	 */
	static int endingServer(boolean reset) throws IOException {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			try(ServerSocket ss = server; Socket s = ss.accept()) {
				if(reset) {
					s.setSoLinger(true, 0);
				} else {
					s.shutdownOutput();
					s.getInputStream().readAllBytes();
				}
			} catch(IOException e) { }
		});
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	static void await(BooleanSupplier done, String what) {
		for(long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); ) {
			if(System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			sleep(50);
		}
	}

	static void sleep(long ms) {
		try { Thread.sleep(ms); } catch(InterruptedException e) { }
	}

	/** Runs r on the event thread; returns when it is done or has opened a modal dialog. */
	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeLater(r);
		SwingUtilities.invokeAndWait(() -> { });
	}

	/** The first component of that type, with that text for a button, inside c. */
	static <T> T find(Container c, Class<T> type, String text) {
		for(Component x : c.getComponents()) {
			if(type.isInstance(x) && (text == null || text.equals(((AbstractButton) x).getText()))) return type.cast(x);
			T t = x instanceof Container ? find((Container) x, type, text) : null;
			if(t != null) return t;
		}
		return null;
	}

	static void click(Container c, String button) throws Exception {
		onEdt(find(c, JButton.class, button)::doClick);
	}

	/** Shows the applet in a frame with the parameters given as name, value, ... and starts it. */
	static <A extends Applet> A start(A applet, int w, int h, String... params) throws Exception {
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public String getParameter(String name) {
				for(int i = 0; i < params.length; i += 2) if(params[i].equals(name)) return params[i+1];
				return null;
			}
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		onEdt(() -> {
			JFrame frame = new JFrame();
			frame.add(applet);
			frame.setSize(w, h);
			frame.setVisible(true);
		});
		onEdt(() -> {
			applet.init();
			applet.start();
		});
		return applet;
	}

	/** Waits for a dialog, answers it with value (and input, for an input dialog), returns its message. */
	static String answer(Object value, String input) throws Exception {
		JOptionPane[] pane = new JOptionPane[1];
		await(() -> (pane[0] = showing()) != null, "a dialog");
		String message = String.valueOf(pane[0].getMessage());
		onEdt(() -> {
			if(input != null) pane[0].setInputValue(input);
			pane[0].setValue(value);
		});
		return message;
	}

	static String closeDialog() throws Exception {
		return answer(JOptionPane.OK_OPTION, null);
	}

	static JOptionPane showing() {
		for(Window w : Window.getWindows()) {
			if(w instanceof JDialog && w.isShowing()) {
				for(Component c : ((JDialog) w).getContentPane().getComponents()) {
					if(c instanceof JOptionPane) return (JOptionPane) c;
				}
			}
		}
		return null;
	}

	/** Checks that no dialog shows up within ms. */
	static void noDialog(long ms) {
		sleep(ms);
		assertTrue(showing() == null, "no dialog expected, got: " + (showing() == null ? "" : showing().getMessage()));
	}
}
