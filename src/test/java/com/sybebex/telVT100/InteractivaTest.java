package com.sybebex.telVT100;

import static com.sybebex.telVT100.Host.click;
import static com.sybebex.telVT100.Host.closeDialog;
import static com.sybebex.telVT100.Host.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** TelnetFTX, TelnetNEC and TelnetSIPLEXPRO as the host starts them, against the interactive test server stand-in. */
class InteractivaTest {
	/**
	 * Each stays null until a test starts that mode, so stopStubs skips it. ftxErrorPaths reuses
	 * ftx if ftxWholeRun already ran, since JUnit does not fix the order of tests.
	 */
	static Host.Stub ftx, nec, siplexpro;

	@AfterAll
	static void stopStubs() {
		for(Host.Stub s : new Host.Stub[] {ftx, nec, siplexpro}) if(s != null) s.process.destroy();
	}

	static <A extends JApplet> A start(A applet, Host.Stub server, String telCliente) throws Exception {
		return Host.start(applet, 500, 400, "ip", "127.0.0.1", "port", "" + server.port, "telCliente", telCliente,
				"telOperador", "7654321");
	}

	static boolean enabled(JApplet a, String button) {
		return find(a, JButton.class, button).isEnabled();
	}

	static void select(JApplet a, int item) throws Exception {
		Host.onEdt(() -> find(a, JComboBox.class, null).setSelectedIndex(item));
	}

	@Test
	void ftxWholeRun() throws Exception {
		ftx = new Host.Stub("Interactiva", "ftx");
		TelnetFTX a = start(new TelnetFTX(), ftx, "2345678");
		JComboBox<?> combo = find(a, JComboBox.class, null);
		click(a, "Iniciar Prueba");
		ftx.expect("recv: interactiva 2345678 7654321");
		Host.await(() -> combo.isEnabled() && enabled(a, "Terminar"), "the menu");
		assertFalse(enabled(a, "Probar"));
		select(a, 1);
		ftx.expect("recv: 2");
		Host.await(() -> enabled(a, "Probar") && enabled(a, "Terminar"), "the Prueba menu");
		assertFalse(combo.isEnabled());
		click(a, "Probar");
		ftx.expect("recv: 1");
		// Waiting on the text area as well as on Terminar makes sure the tagged last line reached
		// the applet before the run is ended.
		Host.await(() -> enabled(a, "Terminar") && find(a, JTextArea.class, null).getText().contains("\n[INTERACT] PRUEBA TERMINADA"),
				"PRUEBA TERMINADA");
		click(a, "Terminar");
		ftx.expect("recv: T");
		assertTrue(closeDialog().startsWith("[OSPFIN]"));
		ftx.expect("session ended");
	}

	@Test
	void ftxErrorPaths() throws Exception {
		Host.start(new TelnetFTX(), 500, 400, "ip", "127.0.0.1");
		assertEquals("NO es posible continuar con la prueba", closeDialog());

		// Binding port 0 and closing it at once leaves a port number with nothing listening, so
		// the connection is refused.
		ServerSocket free = new ServerSocket(0);
		free.close();
		Host.start(new TelnetFTX(), 500, 400, "ip", "127.0.0.1", "port", "" + free.getLocalPort(), "telCliente", "1",
				"telOperador", "2");
		assertEquals("Imposible obtener comunicacion con:\nHost: [127.0.0.1], Port: [" + free.getLocalPort() + "]", closeDialog());

		if(ftx == null) ftx = new Host.Stub("Interactiva", "ftx");
		TelnetFTX a = start(new TelnetFTX(), ftx, "234");
		click(a, "Iniciar Prueba");
		assertTrue(closeDialog().startsWith("[ERROR]"));
		Host.noDialog(500);
		assertFalse(ftx.log.substring(ftx.seen).contains("session ended"));
	}

	@Test
	void necRunAndErrors() throws Exception {
		nec = new Host.Stub("Interactiva", "nec");
		TelnetNEC a = start(new TelnetNEC(), nec, "2345678");
		click(a, "Iniciar Prueba");
		nec.expect("recv: interactiva 2345678 7654321");
		assertFalse(enabled(a, "Terminar"));
		assertTrue(closeDialog().startsWith("[OK]"));
		assertTrue(closeDialog().startsWith("[END]"));
		Host.await(() -> enabled(a, "Iniciar Prueba") && enabled(a, "Terminar"), "both buttons");
		click(a, "Terminar");
		nec.expect("session ended");

		Host.start(new TelnetNEC(), 500, 400, "ip", "127.0.0.1", "port", "" + nec.port);
		assertEquals("NO es posible continuar con la prueba", closeDialog());

		TelnetNEC bad = start(new TelnetNEC(), nec, "23456789");
		click(bad, "Iniciar Prueba");
		assertTrue(closeDialog().startsWith("[ERROR]"));
		Host.await(() -> enabled(bad, "Iniciar Prueba") && enabled(bad, "Terminar"), "both buttons");
	}

	@Test
	void siplexproControls() throws Exception {
		siplexpro = new Host.Stub("Interactiva", "siplexpro");
		TelnetSIPLEXPRO a = start(new TelnetSIPLEXPRO(), siplexpro, "2345678");
		JComboBox<?> combo = find(a, JComboBox.class, null);
		click(a, "Iniciar Prueba");
		siplexpro.expect("recv: interactiva 2345678 7654321");
		Host.await(() -> combo.isEnabled() && enabled(a, "Terminar"), "the main menu");

		// Combo index i sends key i+1. Index 0 opens the monitor question, which OK in the dialog
		// answers with "y".
		select(a, 0);
		siplexpro.expect("recv: 1");
		assertEquals("Conecto con el Operador?", Host.answer(JOptionPane.OK_OPTION, null));
		siplexpro.expect("recv: y");
		Host.await(() -> enabled(a, "Dial"), "the monitor menu");
		click(a, "Dial");
		// Cancelling the number dialog sends nothing and leaves Dial enabled. OK with text sends
		// "dial " and the number, and Dial is off afterwards.
		Host.answer(JOptionPane.CANCEL_OPTION, null);
		Host.await(() -> enabled(a, "Dial"), "Dial after a cancelled number");
		click(a, "Dial");
		assertEquals("Ingrese el Numero telefonico a enviar.", Host.answer(JOptionPane.OK_OPTION, "2345600"));
		siplexpro.expect("recv: dial 2345600");
		assertFalse(enabled(a, "Dial"));
		click(a, "Terminar");
		siplexpro.expect("recv: T");

		Host.await(combo::isEnabled, "the main menu");
		select(a, 1);
		siplexpro.expect("recv: 2");
		Host.answer(JOptionPane.CANCEL_OPTION, null);
		siplexpro.expect("recv: n");
		Host.await(() -> enabled(a, "Test Dtmf"), "the test_dtmf menu");
		click(a, "Test Dtmf");
		siplexpro.expect("recv: 1");
		Host.await(() -> enabled(a, "Terminar"), "presione T");
		click(a, "Terminar");
		siplexpro.expect("recv: T");

		// Tracer, then Howler, each ended by Terminar; the last one by closing the applet
		for(int item = 2; item <= 3; item++) {
			Host.await(combo::isEnabled, "the main menu");
			select(a, item);
			siplexpro.expect("recv: " + (item + 1));
			assertTrue(enabled(a, "Terminar"));
			if(item == 2) click(a, "Terminar");
		}
		Host.onEdt(a::destroy);
		siplexpro.expect("recv: T");
		siplexpro.expect("session ended");
	}

	@Test
	void readersEndWithTheConnection() throws Exception {
		// the server closes the connection at once, then it resets it at once
		for(boolean reset : new boolean[] {false, true}) {
			// Against a server that ends the connection at once, each applet's text area must not
			// show "null".
			for(JApplet a : new JApplet[] {new TelnetFTX(), new TelnetNEC(), new TelnetSIPLEXPRO()}) {
				Host.start(a, 500, 400, "ip", "127.0.0.1", "port", "" + Host.endingServer(reset), "telCliente", "2345678",
						"telOperador", "7654321");
				Host.sleep(500);
				assertFalse(find(a, JTextArea.class, null).getText().contains("null"), a.getClass().getSimpleName() + ", reset " + reset);
			}
		}
		// No InputReceiver.run of any of the three applets may let an exception escape.
		Host.noneUncaught(".*\\$InputReceiver", "run");
	}
}
