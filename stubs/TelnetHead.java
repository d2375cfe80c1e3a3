/*
 * Stand-in for the telnet hosts that TelnetClient (applet TelnetVT100) logs in to: a plain
 * telnet host and the SiplexPRO, AXE and NEC line-test heads of the switch, which can't be had
 * here. It is not those systems: it answers what TelnetClient sends, computed from what it is
 * sent and from the subscriber lines in stubs/lineas.txt.
 *
 *   java stubs/TelnetHead.java MODE PORT      (from the project's root; listens on 127.0.0.1)
 *
 * MODE: plain     telnet negotiation, a VT100 banner, then a line console
 *       siplexpro Usuario?/Clave? login, then a line console
 *       axe       login, central, SLOMI printout with the line's FCODE, then a line console
 *       nec       view subd / conn rmt / test subl / mon subl / rel rmt commands, \035 closes;
 *                 testing a line whose estado is caida closes the connection
 *       blocked   accepts the connection and says nothing
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class TelnetHead implements Runnable {
	static String mode;
	static Map<String, String[]> lines = new HashMap<>();

	final Socket s;
	final InputStream in;
	final OutputStream out;
	String term;
	int cols, rows;
	int last;
	boolean echo = true;

	public static void main(String[] args) throws Exception {
		mode = args[0];
		for(String l : Files.readAllLines(Paths.get("stubs", "lineas.txt"))) {
			String[] f = l.trim().split("\\s+");
			if(!l.startsWith("#") && f.length == 5) lines.put(f[0], f);
		}
		ServerSocket ss = new ServerSocket(Integer.parseInt(args[1]), 5, InetAddress.getByName("127.0.0.1"));
		System.out.println(mode + " head listening on 127.0.0.1:" + ss.getLocalPort());
		while(true) new Thread(new TelnetHead(ss.accept())).start();
	}

	TelnetHead(Socket s) throws IOException {
		this.s = s;
		this.in = s.getInputStream();
		this.out = s.getOutputStream();
	}

	public void run() {
		try {
			switch(mode) {
			case "plain": plain(); break;
			case "siplexpro": siplexpro(); break;
			case "axe": axe(); break;
			case "nec": nec(); break;
			default: for(int c = in.read(); c != -1; c = in.read()) System.out.println("recv byte " + c);
			}
		} catch(IOException e) {
			System.out.println(e.getMessage());
		}
		System.out.println("connection ended");
		try { s.close(); } catch(IOException e) { }
	}

	synchronized void send(String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	/** Next data byte, or -2 after a telnet command from the client, which it prints. */
	int next() throws IOException {
		int c = in.read();
		if(c != 255) return c;
		int cmd = in.read();
		if(cmd == 250) {
			ByteArrayOutputStream sb = new ByteArrayOutputStream();
			for(int b = in.read(); b != -1; b = in.read()) {
				if(b == 255 && (b = in.read()) == 240) break;
				sb.write(b);
			}
			byte[] p = sb.toByteArray();
			if(p.length > 1 && p[0] == 24 && p[1] == 0) term = new String(p, 2, p.length - 2, StandardCharsets.ISO_8859_1);
			if(p.length > 4 && p[0] == 31) {
				cols = (p[1] & 0xff) * 256 + (p[2] & 0xff);
				rows = (p[3] & 0xff) * 256 + (p[4] & 0xff);
			}
			System.out.println("client SB " + p[0] + ": terminal " + term + ", window " + cols + "x" + rows);
		} else if(cmd >= 251 && cmd <= 254) {
			System.out.println("client " + new String[] {"WILL", "WONT", "DO", "DONT"}[cmd - 251] + " " + in.read());
		}
		return cmd == -1 ? -1 : -2;
	}

	/** One line, ended by CR, LF or CR LF; with echo on, typed characters are sent back. */
	String readLine() throws IOException {
		StringBuilder line = new StringBuilder();
		while(true) {
			int c = next();
			if(c == -1 || c == 035) throw new EOFException(c == -1 ? "closed by client" : "\\035 received");
			boolean lf = c == '\n' && last == '\r';
			if(c != -2) last = c;
			if(c == '\r' || (c == '\n' && !lf)) {
				System.out.println("recv: " + line);
				return line.toString();
			}
			if(c >= 32 && c < 127) {
				line.append((char) c);
				try {
					if(echo) send(String.valueOf((char) c));
				} catch(IOException e) {
					echo = false; // the client has gone; what it sent is still read
				}
			}
		}
	}

	/** Answers each line in upper case and prompts again; quit and exit end the session. */
	void console(String prompt) throws IOException {
		echo = true;
		while(true) {
			String line = readLine().trim();
			if(line.equals("quit") || line.equals("exit")) {
				pause();
				return;
			}
			send("\r\n" + (line.isEmpty() ? "" : line.toUpperCase() + "\r\n") + prompt);
		}
	}

	void plain() throws IOException {
		// DO TERMINAL-TYPE, SB TERMINAL-TYPE SEND, DO NAWS, WILL ECHO, WILL SUPPRESS-GO-AHEAD
		out.write(new byte[] {(byte) 255, (byte) 253, 24, (byte) 255, (byte) 250, 24, 1, (byte) 255, (byte) 240,
				(byte) 255, (byte) 253, 31, (byte) 255, (byte) 251, 1, (byte) 255, (byte) 251, 3});
		out.flush();
		while(term == null || cols == 0) {
			if(next() == -1) return;
		}
		send("\033[2J\033[H\033[2;3HStand-in telnet host\033[4;3HTerminal: " + term + "\033[5;3HWindow: " + cols + "x" + rows
				+ "\r\n\n> ");
		console("> ");
	}

	void siplexpro() throws IOException {
		echo = false;
		readLine();
		String user;
		do {
			send("\r\nUsuario? : ");
			user = readLine().trim();
		} while(!user.equals("sape") && !user.equals("root"));
		send("\r\nClave? : ");
		readLine();
		String prompt = user.equals("root") ? "[OSP Siplex]>>" : "[OSP]>>";
		send("\r\n" + prompt);
		console(prompt);
	}

	void axe() throws IOException {
		echo = false;
		send("login: ");
		readLine();
		send("\r\nPassword: ");
		readLine();
		send("\r\nEntre el nombre de la Central: ");
		String central = readLine().trim();
		send("\r\nCENTRAL " + central.toUpperCase() + "\r\n<");
		String line;
		while(!(line = readLine().trim()).startsWith("SLOMI:SNB=")) send("\r\nNOT ACCEPTED\r\n<");
		String snb = line.substring(10, line.indexOf(','));
		String[] l = lines.get(snb);
		send(l == null ? "\r\nNOT ACCEPTED\r\nSUBSCRIBER LINE NOT CONNECTED\r\n"
				: "\r\nSUBSCRIBER LINE DATA\r\nSNB        DEV             FCODE\r\n" + String.format("%-10s LIC3-%-10s %5s", snb, l[2], l[1])
						+ "\r\n\r\nEND\r\n");
		pause();
		send(":");
		console("<");
	}

	void nec() throws IOException {
		echo = false;
		String el = null;
		int conns = 0;
		Thread monitor = null;
		while(true) {
			String cmd = readLine().trim();
			Map<String, String> arg = new HashMap<>();
			for(String w : cmd.split("\\s+")) {
				if(w.contains("=")) arg.put(w.substring(0, w.indexOf('=')), w.substring(w.indexOf('=') + 1));
			}
			String[] line = lines.get(arg.get(cmd.startsWith("view") ? "n" : cmd.startsWith("conn") ? "dd_no" : "-"));
			if(cmd.startsWith("view subd")) {
				send("view subd n=" + arg.get("n") + "\r\n" + (line == null ? "subscriber not found\r\n" : "el=" + line[2]
						+ "\r\nst_subl=" + line[3] + "\r\n") + "...view subd end\r\n");
				pause();
				send("NEC>");
			} else if(cmd.startsWith("conn rmt")) {
				conns++;
				if(line != null && (line[4].equals("falla") || (line[4].equals("falla1") && conns == 1))) {
					send("...conn rmt err dd_no=" + arg.get("dd_no") + "\r\n");
				} else {
					send("...conn rmt end\r\n");
					pause();
					send("NEC>");
				}
			} else if(cmd.startsWith("rel rmt")) {
				send("...rel rmt end\r\n");
			} else if(cmd.startsWith("test subl") || cmd.startsWith("mon subl")) {
				if(state(cmd).equals("caida")) return;
				el = cmd;
				send(cmd.toUpperCase() + "\r\nst:");
			} else if(cmd.equals("st=chk") && el != null && el.startsWith("test")) {
				String state = state(el);
				send(state.endsWith("busy") ? "st_tst=stop   cause=" + state + "\r\n" : "# subscriber status monitor #\r\n");
			} else if(cmd.equals("st=chk") && el != null) {
				send("mon ready\r\nst:");
			} else if(cmd.equals("st=str") && el != null) {
				final String mon = state(el);
				monitor = new Thread(() -> {
					try {
						for(int i = 0; i < 100; i++) {
							send("mon subl " + mon + " " + i + "\r\n");
							Thread.sleep(500);
						}
					} catch(Exception e) { }
				});
				monitor.start();
			} else if(cmd.equals("st=end")) {
				el = null;
				if(monitor != null) monitor.interrupt();
			}
		}
	}

	/** The state in lineas.txt of the line whose el is in the command. */
	String state(String cmd) {
		for(String[] l : lines.values()) {
			if(cmd.contains("el=" + l[2] + " ")) return l[3];
		}
		return "libre";
	}

	void pause() {
		try { Thread.sleep(300); } catch(InterruptedException e) { }
	}
}
