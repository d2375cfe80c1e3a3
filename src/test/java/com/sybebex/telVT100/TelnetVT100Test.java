package com.sybebex.telVT100;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The terminal as TelnetVT100 starts it, against the telnet host and head stand-ins. */
class TelnetVT100Test {
	/**
	 * Each stays null until a test starts that mode. necTest starts nec only once, so both NEC
	 * tests share it.
	 */
	static Host.Stub plain, siplexpro, axe, nec, blocked;

	@AfterAll
	static void stopStubs() {
		for(Host.Stub s : new Host.Stub[] {plain, siplexpro, axe, nec, blocked}) if(s != null) s.process.destroy();
	}

	static TelnetClient terminal(Host.Stub host, String... params) throws Exception {
		return terminal("127.0.0.1", host.port, params);
	}

	static TelnetClient terminal(String ip, int port, String... params) throws Exception {
		String[] all = new String[params.length + 4];
		System.arraycopy(new String[] {"ip", ip, "port", "" + port}, 0, all, 0, 4);
		System.arraycopy(params, 0, all, 4, params.length);
		TelnetVT100 applet = Host.start(new TelnetVT100(), 640, 480, all);
		// The terminal is the component that TelnetVT100.start adds to the content pane.
		return (TelnetClient) applet.getContentPane().getComponent(0);
	}

	static String screen(TelnetClient tc) {
		StringBuilder sb = new StringBuilder();
		// Trailing blanks are stripped from each row, so a newline, ">" and a newline match a row
		// holding only the prompt.
		for(char[] row : tc.emulator.screen) sb.append(new String(row).stripTrailing()).append('\n');
		return sb.toString();
	}

	static void awaitScreen(TelnetClient tc, String text) {
		Host.await(() -> screen(tc).contains(text), "screen to show " + text);
	}

	/** Types text as key presses on the terminal, each after a Shift pressed alone. */
	static void type(TelnetClient tc, String text) {
		for(char c : text.toCharArray()) {
			for(KeyListener l : tc.getKeyListeners()) {
				// Shift alone carries CHAR_UNDEFINED, which Emulation.transmitch drops, so only
				// the typed character should reach the host.
				l.keyPressed(new KeyEvent(tc, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED));
				l.keyPressed(new KeyEvent(tc, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UNDEFINED, c));
				l.keyReleased(new KeyEvent(tc, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_UNDEFINED, c));
			}
		}
	}

	/** Nothing thrown out of the terminal's connect() or its reader thread. */
	static void noneUncaught() {
		Host.noneUncaught(TelnetClient.class.getName(), "connect|run");
	}

	@Test
	void plainSessionUntilTheHostCloses() throws Exception {
		plain = new Host.Stub("TelnetHead", "plain");
		TelnetClient tc = terminal(plain);
		plain.expect("client SB 31: terminal VT100, window " + tc.w + "x" + tc.h);
		awaitScreen(tc, "\n>\n");
		// Starting at the first newline skips row 0, and the slice runs through the prompt row.
		assertEquals("\n  Stand-in telnet host\n\n  Terminal: VT100\n  Window: " + tc.w + "x" + tc.h + "\n\n>\n",
				screen(tc).substring(screen(tc).indexOf('\n'), screen(tc).indexOf(">\n") + 2));
		type(tc, "hola\n");
		plain.expect("recv: hola");
		awaitScreen(tc, "\n> hola\nHOLA\n>\n");
		type(tc, "exit\r");
		plain.expect("connection ended");
		awaitScreen(tc, "Connection closed");
		noneUncaught();
	}

	@Test
	void wrongHostOrClosedPort() throws Exception {
		ServerSocket free = new ServerSocket(0);
		free.close();
		TelnetClient tc = terminal("127.0.0.1", free.getLocalPort());
		awaitScreen(tc, "Failed to connect to host 127.0.0.1");
		// The .invalid top-level domain is reserved and never resolves, so the host lookup fails.
		TelnetClient unknown = terminal("no-such-host.invalid", 23);
		awaitScreen(unknown, "Host no-such-host.invalid not found");
	}

	@Test
	void headEndingTheConnectionDuringLogin() throws Exception {
		for(String head : new String[] {"SiplexPRO", "AXE"}) {
			// endingServer(false) closes its side at once, so the SiplexPRO and AXE logins meet
			// the end of the stream partway through.
			TelnetClient tc = terminal("127.0.0.1", Host.endingServer(false), "tipoCabeza", head);
			awaitScreen(tc, "Connection closed");
		}
		noneUncaught();
	}

	@Test
	void siplexProLoginReachesTheConsole() throws Exception {
		siplexpro = new Host.Stub("TelnetHead", "siplexpro");
		TelnetClient tc = terminal(siplexpro, "tipoCabeza", "SiplexPRO");
		siplexpro.expect("recv: sape");
		siplexpro.expect("recv: PASSWORD_PLACEHOLDER");
		type(tc, "ver\n");
		siplexpro.expect("recv: ver");
		awaitScreen(tc, "\nVER\n[OSP]>>");
	}

	@Test
	void axeLoginChecksTheLinesFcode() throws Exception {
		axe = new Host.Stub("TelnetHead", "axe");
		TelnetClient tc = terminal(axe, "tipoCabeza", "AXE", "central", "CENTRO1", "telCliente", "2345678");
		// The AXE login must send, in this order: the user, the password, the central, the SLOMI
		// command with telCliente, and end;.
		for(String sent : new String[] {"da114", "PASSWORD_PLACEHOLDER", "CENTRO1", "SLOMI:SNB=2345678,mp=11;", "end;"}) {
			axe.expect("recv: " + sent);
		}
		type(tc, "hola\n");
		awaitScreen(tc, "\nHOLA\n<");

		TelnetClient busy = terminal(axe, "tipoCabeza", "AXE", "central", "CENTRO1", "telCliente", "2345680");
		assertTrue(Host.closeDialog().startsWith("No es posible realizar pruebas\nsobre la linea 2345680."));
		axe.expect("recv: end;");
		axe.expect("connection ended");
		awaitScreen(busy, "Connection closed");
		assertNull(busy.in);
	}

	@Test
	void blockedHeadIsGivenUpOnce() throws Exception {
		blocked = new Host.Stub("TelnetHead", "blocked");
		TelnetClient tc = terminal(blocked, "tipoCabeza", "SiplexPRO");
		// No dialog may come within nine seconds. closeDialog then waits for the blocked-head
		// dialog, after which byte 3 is sent, the connection ends and no second dialog follows.
		Host.sleep(9000);
		assertNull(Host.showing());
		assertEquals("La cabeza se encuentra bloqueada. Intente nuevamente por favor.", Host.closeDialog());
		blocked.expect("recv byte 3");
		blocked.expect("connection ended");
		awaitScreen(tc, "Connection closed");
		Host.noDialog(1000);
		noneUncaught();
	}

	static final String REL = "recv: rel rmt name_hst=switch-host.example host_sub=prueba1";

	static TelnetClient necTest(String telCliente, String telOperador) throws Exception {
		if(nec == null) nec = new Host.Stub("TelnetHead", "nec");
		return terminal(nec, "tipoCabeza", "NEC", "telCliente", telCliente, "telOperador", telOperador);
	}

	@Test
	void necHeadRunsTheWholeTest() throws Exception {
		TelnetClient tc = necTest("2345678", "7654321");
		// These are the commands the NEC head must receive, in this order, before the Terminar
		// dialog.
		for(String sent : new String[] {"st=end", "view subd n=2345678",
				"conn rmt dd_no=7654321 name_hst=switch-host.example host_sub=prueba1", "test subl el=101 host_sub=prueba1",
				"st=chk", "st=end", "mon subl el=101 md=vmon host_sub=prueba1", "st=chk", "st=str"}) {
			nec.expect("recv: " + sent);
		}
		assertEquals("Terminar la prueba!", Host.closeDialog());
		// st=end and the REL line come only after that dialog is closed.
		nec.expect("recv: st=end");
		nec.expect(REL);
		// the monitor lines left unread make the close a reset, which may drop the \035 at the head
		nec.expect("connection ended");
		awaitScreen(tc, "Disconnected from 127.0.0.1");
		assertTrue(screen(tc).contains("\nel=101\n"));
	}

	@Test
	void necHeadErrorPaths() throws Exception {
		necTest("2345678", "76x4321");
		assertTrue(Host.closeDialog().startsWith("El formato del telefono no es valido\nCausa:\njava.lang.NumberFormatException"));
		nec.expect("\\035 received");

		// With five digits, the REL line comes before the seven-digit dialog.
		necTest("2345678", "76543");
		nec.expect(REL);
		assertTrue(Host.closeDialog().endsWith("Debe ingresar un numero telefonico de 7 digitos."));
		nec.expect("\\035 received");

		necTest("1111111", "7654321");
		assertTrue(Host.closeDialog().endsWith("Posible causa:\n'No se obtuvo el Numero el.'"));
		nec.expect("\\035 received");

		// For 7654322, conn is sent, the REL line follows, and conn is sent again before the line
		// test goes on.
		necTest("2345678", "7654322");
		nec.expect("recv: conn rmt dd_no=7654322");
		nec.expect(REL);
		nec.expect("recv: conn rmt dd_no=7654322");
		nec.expect("recv: test subl el=101");
		assertEquals("Terminar la prueba!", Host.closeDialog());
		nec.expect("connection ended");

		necTest("2345678", "7654323");
		assertTrue(Host.closeDialog().startsWith("Ocurrio un error en el comando conn:\n'...conn rmt err"));
		nec.expect("\\035 received");

		// 2345681 ends in an EOFException dialog and is not followed by the \035 check.
		necTest("2345681", "7654321");
		assertEquals("Ocurrio un error en la conexion.\nCausa:\njava.io.EOFException", Host.closeDialog());

		necTest("2345679", "7654321");
		assertEquals("La linea no esta en uso.\nNo es posible realizar la prueba.", Host.closeDialog());
		nec.expect("\\035 received");
	}
}
