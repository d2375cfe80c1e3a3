/*
 * Stand-in for the interactive line-test server that the applets TelnetFTX, TelnetNEC and
 * TelnetSIPLEXPRO talk to (the server that commands the switch), which can't be had here. It
 * is not that server: it checks the numbers it is sent, keeps the state of the menus and answers
 * with the tagged lines ([INTERACT], [OK], [ERROR], [END], [OSPFIN]) that each applet acts on.
 *
 *   java stubs/Interactiva.java MODE PORT     (MODE: ftx, nec or siplexpro; listens on 127.0.0.1)
 *
 * "interactiva <telCliente> <telOperador>" starts a run, "~" ends the session.
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;

public class Interactiva implements Runnable {
	static String mode;
	static final String FTX_MENU = "[INTERACT] 1. Hablar con el Cliente - 2. Desconectar cliente - T. Terminar";
	static final String FTX_PRUEBA = "[INTERACT] 1. Prueba - T. Terminar";
	static final String MENU = "[INTERACT] 1. monitoreo - 2. conexion con el operador - 3. tracer - 4. howler - 5(T). Terminar";

	final Socket s;
	final BufferedReader in;
	final PrintStream out;
	String cliente;
	String state = "inicio";

	public static void main(String[] args) throws Exception {
		mode = args[0];
		ServerSocket ss = new ServerSocket(Integer.parseInt(args[1]), 5, InetAddress.getByName("127.0.0.1"));
		System.out.println(mode + " interactive server listening on 127.0.0.1:" + ss.getLocalPort());
		while(true) new Thread(new Interactiva(ss.accept())).start();
	}

	Interactiva(Socket s) throws IOException {
		this.s = s;
		this.in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
		this.out = new PrintStream(s.getOutputStream(), true, "ISO-8859-1");
	}

	public void run() {
		try {
			for(String line = in.readLine(); line != null && !line.equals("~"); line = in.readLine()) {
				line = line.trim();
				// TelnetNEC ends its lines with \n\r, which leaves an empty line between two.
				if(line.isEmpty()) continue;
				System.out.println("recv: " + line);
				if(line.startsWith("interactiva ")) {
					interactiva(line.split("\\s+"));
				} else if(mode.equals("ftx")) {
					ftx(line);
				} else if(mode.equals("siplexpro")) {
					siplexpro(line);
				}
			}
			System.out.println("session ended");
			s.close();
		} catch(IOException e) {
			System.out.println("connection ended: " + e);
		}
	}

	void send(String... lines) {
		for(String l : lines) out.print(l + "\r\n");
	}

	void interactiva(String[] args) {
		if(args.length != 3 || !args[1].matches("\\d{7}") || !args[2].matches("\\d{7}")) {
			send("[ERROR] Numeros no validos, deben tener 7 digitos");
			return;
		}
		cliente = args[1];
		state = "menu";
		if(mode.equals("ftx")) {
			send(FTX_MENU);
		} else if(mode.equals("siplexpro")) {
			send(MENU);
		} else {
			send("[OK] Prueba interactiva iniciada, cliente " + cliente + " operador " + args[2]);
			pause();
			send("Linea " + cliente + ": tension AC 0 V, DC -48 V", "Linea " + cliente + ": aislamiento 2 MOhm, tono OK");
			pause();
			send("[END] Prueba terminada, cliente " + cliente);
		}
	}

	void ftx(String key) {
		if(key.equals("T")) {
			send("[OSPFIN] Prueba interactiva terminada, cliente " + cliente);
		} else if(state.equals("menu") && (key.equals("1") || key.equals("2"))) {
			send(key.equals("1") ? "Conversando con el cliente " + cliente : "Cliente " + cliente + " desconectado", FTX_PRUEBA);
			state = "prueba";
		} else if(state.equals("prueba") && key.equals("1")) {
			send("Prueba de linea " + cliente + ": resistencia 1200 Ohm, capacidad 0.5 uF", "[INTERACT] PRUEBA TERMINADA");
			state = "terminada";
		} else {
			send("Opcion no valida: " + key);
		}
	}

	void siplexpro(String key) {
		if(key.equals("T") || key.equals("5")) {
			send(state.equals("menu") ? "[OSPFIN] Prueba interactiva terminada, cliente " + cliente : "Operacion terminada");
			if(!state.equals("menu")) send(MENU);
			state = "menu";
		} else if(state.equals("menu") && key.equals("1")) {
			send("[INTERACT]-Monitor Conexion con el operador? (y/n)");
			state = "monitor?";
		} else if(state.equals("menu") && key.equals("2")) {
			send("[INTERACT]-Interactuar Conexion con el operador? (y/n)");
			state = "interactuar?";
		} else if(state.equals("menu") && (key.equals("3") || key.equals("4"))) {
			send(key.equals("3") ? "Tracer sobre la linea " + cliente + ": llamada entrante de 2345600" : "Howler enviado a la linea " + cliente);
			state = "operacion";
		} else if(state.endsWith("?") && (key.equals("y") || key.equals("n"))) {
			send(key.equals("y") ? "Operador conectado" : "Sin operador");
			send(state.equals("monitor?") ? "[INTERACT]-Monitor dial # - T terminar." : "[INTERACT] 1. test_dtmf - T.");
			state = state.equals("monitor?") ? "monitor" : "interactuar";
		} else if(state.equals("monitor") && key.startsWith("dial ")) {
			send("Marcando " + key.substring(5) + " desde la linea " + cliente, "Tono de llamada");
		} else if(state.equals("interactuar") && key.equals("1")) {
			send("Test DTMF linea " + cliente + ": 1 2 3 4 5 6 7 8 9 0 * # OK", "[INTERACT] presione T para terminar");
		} else {
			send("Opcion no valida: " + key);
		}
	}

	void pause() {
		try { Thread.sleep(300); } catch(InterruptedException e) { }
	}
}
