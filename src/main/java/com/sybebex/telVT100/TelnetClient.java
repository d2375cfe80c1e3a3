package com.sybebex.telVT100;

import java.awt.Canvas;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

import javax.swing.JOptionPane;

/**
 * Esta clase es la encargada de la conexion, el envio y la recepcion
 * de los datos con el computador centralizador.
 *
 */

class TelnetClient extends Canvas implements Runnable, KeyListener {
	String host;
	Socket s;
	InputStream in; //input del socket
	OutputStream out; //output del socket
	Thread th;
	Font fn;
	Image back;
	Graphics gr;
	Graphics bgr;
	Emulation emulator;
	int port;
	int x;
	int y;
	int chw;
	int chh;
	int chd;
	int width;
	int height;
	int w;
	int h;    
	String term="VT100";
	String UserOs = System.getProperty("os.name");
	String Cterm;
	String prompt;
	String tipoPrueba;
	boolean firstterm=true;
	boolean echo;   
	boolean periodwork=false;
	boolean block = true;
	boolean debug = true;
	boolean whileLoop = true;

	/**
	 * inicializa variables globales
	 * @param String tipoPrueba
	 */
	public TelnetClient(String tipoPrueba){
		this.tipoPrueba = tipoPrueba;
	}

	/**
	 * setea el tamano de la pantalla y de los caracteres
	 */
	@SuppressWarnings("deprecation")
	public void reshape(int nx, int ny, int nw, int nh) {
		// Setup reruns only when the size changes, and it rebuilds the emulator and clears the
		// screen.
		if(nw != width || nh != height) {
			this.width = nw;
			this.height = nh;
			this.gr = this.getGraphics();
			this.fn = new Font("System", Font.PLAIN, 11);
			if(this.fn != null) this.gr.setFont(this.fn);
			FontMetrics fnm = this.gr.getFontMetrics();      
			this.chw = fnm.getMaxAdvance();
			this.chh = fnm.getHeight();
			this.chd = fnm.getDescent();
			// When the widest glyph is about as wide as a line is tall, the cell width is halved.
			// For example, advance 15 and height 14 give 16 >= 14, so chw = 8.
			if((chw+1) >= chh) {
				this.chw = (chw+1)/2;
			}      
			// These are rows and columns. For example, 640x480 with chw 8 and chh 14 gives w=80
			// and h=34, the values sent in the window-size reply.
			this.h = nh/this.chh;
			this.w = nw/this.chw;
			this.back = this.createImage(this.width, this.height);
			this.bgr = this.back.getGraphics();
			this.bgr.setFont(fn);
			Emulation.initClass(this);
			try {
				this.emulator = new VT100();

			} catch (Exception e) {
				e.printStackTrace();
			}
			clearch();
			// This sends a lone carriage return. While out is null, transmitch writes nothing.
			execute("");
		}
		super.reshape(nx, ny, nw, nh);
	}

	/**
	 * para el loop y cambia el valor de la variable de condicion del loop
	 */
	void stop() {
		// This only clears the flag, so run ends after its current read returns.
		this.whileLoop = false;
	}

	/**
	 * guarda los valores de conexion, se conecta al host y logea segun el tipo de cabeza
	 * @param String givenhost
	 * @param int givenport
	 * @param String givenemul
	 * @param String tipoCabeza
	 * @param String central
	 * @param String telCliente
	 * @param String telOper
	 */
	void connect(String givenhost, int givenport, String givenemul, String tipoCabeza, String central, String telCliente, String telOper) {
		this.host = givenhost;
		this.port = givenport;
		// This compares references, so an equal string held in a different object still builds a
		// new VT100.
		if(givenemul != this.Cterm) {
			try {
				this.emulator = new VT100();
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.Cterm = givenemul;
		}
		if(this.debug) System.out.println("Height = "+this.h);
		if(this.debug) System.out.println("Width  = "+this.w);
		clearch();
		this.echo = false;
		this.requestFocus(); 
		this.firstterm = true;
		try {
			this.s = new Socket(this.host, this.port);
			if(this.s == null) {
				display("Failed to connect to host "+this.host+"\n");
				return;
			}
		} catch (java.net.UnknownHostException e) {
			display("Host "+this.host+" not found\n");
			return;
		} catch (java.io.IOException e) {
			display("Failed to connect to host "+this.host+"\n");
			return;
		} catch (Exception e) {
			display("Security violation on socket for host "+this.host+"\n");
			return;
		}
		try {
			this.in = this.s.getInputStream();
			this.out = this.s.getOutputStream();
		} catch (java.io.IOException e) {
			if(this.debug) System.out.println("Failed to get stream from socket");
			shutdown();
		}
		display("Conectado en "+host+"\n");
		if(this.debug) System.out.println("Connected to host");

		/*
		 * Los sig. if's detinan el tipo de cabeza con la que se va a trabajar 
		 * y logea al telnetclient en las cabezas correspondientes. 
		 */
		if((tipoCabeza != null)&&(tipoCabeza.equals("SiplexPRO"))){
			System.out.println("Entro como siplexPRO");
			transmitch((char)10);
			// Each pass reads up to 2000 bytes and acts on how the chunk ends. A chunk without a
			// known prompt gets "quit" and a new line, and the loop leaves only when a console
			// prompt appears or the connection has been shut down.
			while(this.in != null){
				byte [] b = new byte[2000];
				int l = this.readstream(b);
				if(l == -1) break;
				String ini = new String(b,0,l);
				if(ini.endsWith("Usuario? : ")){
					System.out.println("cogio el usuario");
					execute("sape");	
					b = new byte[2000];
					l = this.readstream(b);
					if(l == -1) break;
					ini = new String(b,0,l);
					System.out.println("leido: -"+ini+"-");
					// The password is sent only when the reply ends with its prompt and holds no
					// user prompt.
					if(ini.endsWith("Clave? : ") && ini.indexOf("Usuario? : ") == (-1)){
						System.out.println("cogio la clave");
						execute("PASSWORD_PLACEHOLDER");
						l = this.readstream(b);
						if(l == -1) break;
						ini = new String(b,0,l);
						System.out.println("leido: -"+ini+"-");
						System.out.println("inidice="+ini.indexOf("[OSP]>>"));
						if(ini.indexOf("[OSP]>>") != (-1)){
							System.out.println("I'm HERE!!!");
							break;
						}
					}
				}else if(ini.endsWith("Clave? : ")){
					System.out.println("Cogio clave con contrasena incorrecta!");
				}else{
					if(ini.indexOf("[OSP]>>") != (-1)){
						System.out.println("I'm HERE!!!: user sape");
						break;
					}else if(ini.indexOf("[OSP Siplex]>>") != (-1)){
						System.out.println("I'm HERE!!!: user root");
						break;
					}else{
						execute("quit");
					}
				}
				transmitch((char)10);
			}
		}else if((tipoCabeza != null)&&(tipoCabeza.equals("AXE"))){
			System.out.println("Entro como AXE");
			int login = 0;
			String ini = null;
			String output = "";
			while(this.in != null){
				byte [] b = new byte[2000];
				System.out.println("APUNTO DE LEER");
				int l = this.readstream(b);
				if(l == -1) break;
				ini = new String(b,0,l);
				displaystream(b,l);
				// login counts the steps from 1 to 5. Each prompt is answered only after the step
				// before it, so a repeated prompt gets no second answer.
				if(ini.endsWith("login: ")){
					login = 1;
					execute("da114");
					System.out.println("mando el username");
				}else if(ini.endsWith("Password: ")){
					if(login == 1){
						execute("PASSWORD_PLACEHOLDER");
						login = 2;
					}
				}else if(ini.indexOf("Entre el nombre de la Central: ") != (-1)){
					if(login == 2){
						System.out.println("Solicita la central");
						execute(central);
						login = 3;
					}
				}else if((ini.indexOf("<") != (-1))&&(ini.charAt(ini.length()-1) == '<')){
					if(login == 3){
						System.out.println("Me dio consola para comandos!");
						execute("SLOMI:SNB="+telCliente+",mp=11;");
						login = 4;
					}
				}else if((ini.length()==1) && (ini.equals(":")) && (login == 4)){
					System.out.println("Termino el llamado al comando slomi!");
					char[] chars = output.substring(output.indexOf("FCODE\r\n")+8).toCharArray();
					String fcode = "";
					int siz = chars.length;
					for(int i=0;i<siz;i++){
						char j = chars[i];
						if((j == '\n') || (j == '\r')){
							break;
						}
						fcode = fcode + String.valueOf(j);
					}
					// The line is accepted only when the field read after FCODE ends in "20".
					if(fcode.endsWith("20")){
						System.out.println("got it");
						execute("end;");
						execute("");
						login = 5;
						break;
					}else{
						JOptionPane.showMessageDialog(this,"No es posible realizar pruebas\n" +
								"sobre la linea "+telCliente+".\nLa linea no esta disponible. " +
								"(FCODE != 20)");
						execute("end;");
						System.out.println("EL TIPO DE PRUEBA ES: "+tipoPrueba);
						this.disconnect();
						this.in = null;
						this.out = null;	
						clearch();
						System.out.println("no se obtuvo respuesta. Se termina la prueba");
						shutdown();
						return;
					}
				}
				// Output is collected only while login is 4, so it holds only the command's reply.
				// The closing ":" chunk is never added, because that branch breaks or returns.
				if(login == 4){
					output = output + ini;
				}
			}
		}else if((tipoCabeza != null)&&(tipoCabeza.equals("NEC"))){
			System.out.println("Entro como NEC");
			new TimeOut(10000,this,"NEC1");		
			this.execute("st=end");
			this.execute("view subd n="+telCliente);
			// From here that head is read line by line. The BufferedReader reads ahead, so bytes
			// it has buffered are not seen by readstream.
			BufferedReader bf = new BufferedReader(new InputStreamReader(this.in));
			boolean contin = false;
			String rta = null;
			String numeroEl = null;
			String error = null;
			try {
				int tt = 0;
				while(true){
					rta = bf.readLine();
					System.out.println("respuesta2: ["+rta+"] ready?"+bf.ready());
					if(rta == null){
						JOptionPane.showMessageDialog(null,"No es posible continuar con la prueba\n" +
								"Causa:\n'No se tiene acceso al server'");
						this.disconnect();
						return;
					}else if(rta.startsWith("el=")){
						numeroEl = rta.substring(3);
						contin = true;
						System.out.println("cogio el numero el: el=["+numeroEl+"]");
					}
					this.display("\r"+rta+"\n\r");
					if(rta.indexOf("...view subd end") != (-1)){
						char[] chars = new char[100];
						// After the end marker, one read of at most 100 characters picks up what
						// follows, and it blocks until data arrives.
						int len = bf.read(chars);
						if(len == -1) throw new EOFException();
						this.display(new String(chars,0,len));
						if(!contin){
							error ="No se obtuvo el Numero el.";
						}
						break;
					}else if(rta.indexOf("st_tst=error") != (-1)){
						JOptionPane.showMessageDialog(this,"No es posible continuar con la prueba\nCausa:\n'"+rta+"'");
						this.disconnect();
						return;
					}
					tt++;
					if(bf.ready() && (tt == 5)){
						tt--;
					}
				}
			} catch (IOException e) {
				error = e.toString();
			}
			if(numeroEl == null){
				JOptionPane.showMessageDialog(this,"No es posible continuar con la prueba\n" +
						"Posible causa:\n"+((error!=null)?("'"+error+"'"):"No se obtuvo numero 'el'."));
				this.disconnect();
				return;
			}

			error = null;
			try{
				// This only checks that the phone parses as an int. The 7-digit length is checked
				// next.
				Integer.parseInt(telOper);
			}catch(NumberFormatException e){
				error = e.toString();
			}
			if(error != null){
				JOptionPane.showMessageDialog(this,"El formato del telefono no es valido\n" +
						"Causa:\n"+error);
				this.disconnect();
				return;
			}
			if(telOper.length()!=7){
				// The remote connection is released before the wrong length is reported.
				this.execute("rel rmt name_hst=switch-host.example host_sub=prueba1");
				JOptionPane.showMessageDialog(this,"El formato del telefono no es valido.\n" +
						"Debe ingresar un numero telefonico de 7 digitos.");
				this.disconnect();
				return;
			}

			this.execute("conn rmt dd_no="+telOper+" name_hst=switch-host.example host_sub=prueba1");
			boolean err = false;
			try {
				int tt=0;
				while(true){
					rta = bf.readLine();
					System.out.println("respuesta1: ["+rta+"] ready?"+bf.ready()+" tt="+tt);
					this.display("\r"+rta+"\n\r");
					if(rta == null){
						JOptionPane.showMessageDialog(this,"Ocurrio un error, rta es null!!!");
						this.disconnect();
						return;
					}
					// The first conn error releases and retries once. A second error ends the
					// test.
					if(rta.indexOf("...conn rmt err") != (-1)){
						this.execute("rel rmt name_hst=switch-host.example host_sub=prueba1");
						if(!err){
							this.execute("conn rmt dd_no="+telOper+" name_hst=switch-host.example host_sub=prueba1");
							err = true;
							continue;
						}
						JOptionPane.showMessageDialog(this,"Ocurrio un error en el comando conn:\n'"+rta+"'");
						this.disconnect();
						return;
					}else if(rta.indexOf("...conn rmt end") != (-1)){
						char[] chars = new char[100];
						int len = bf.read(chars);
						if(len == -1) throw new EOFException();
						this.display(new String(chars,0,len));
						break;
					}
				}
			} catch (IOException e) {
				error = e.toString();
			}
			if(error != null){
				JOptionPane.showMessageDialog(this,"Ocurrio un error en la conexion.\n" +
						"Causa:\n"+error);
				this.disconnect();
				return;
			}
			this.execute("test subl el="+numeroEl+" host_sub=prueba1");
			boolean chk = false;
			try {
				int tt=0;
				while(true){
					char[] chars = new char[100];
					int len = bf.read(chars);
					if(len == -1) throw new EOFException();
					rta = new String(chars,0,len);
					System.out.println("respuesta de test: ["+rta+"] ready?"+bf.ready());
					this.display("\r"+rta+"\n\r");
					tt++;
					// The first chunk holding ':' gets st=chk. After that, the loop ends only on a
					// busy cause, and the monitor banner means the line is not in use.
					if((rta.indexOf(":") != (-1)) && (!chk)){
						System.out.println("se le envio st=chk");
						this.execute("st=chk");
						chk = true;
						continue;
					}else if(rta.indexOf("# subscriber status monitor #") != (-1)){
						this.execute("st=end");
						System.out.println("MOSTRO ESTA SALIDA!!!!!!!!!!!");
						JOptionPane.showMessageDialog(this,"La linea no esta en uso.\n" +
								"No es posible realizar la prueba.");
						this.disconnect();
						return;
					}else if(rta.indexOf("st_tst=stop   cause=lte_busy") != (-1)){
						this.execute("st=end");
						break;
					}else if(rta.indexOf("st_tst=stop   cause=lc_busy") != (-1)){
						this.execute("st=end");
						break;
					}
				}
			} catch (IOException e) {
				error = e.toString();
			}
			if(error != null){
				JOptionPane.showMessageDialog(this,"Ocurrio un error en la conexion.\n" +
						"Causa:\n"+error);
				this.disconnect();
				return;
			}

			this.execute("mon subl el="+numeroEl+" md=vmon host_sub=prueba1");
			chk = false;
			try {
				int tt=0;
				while(true){
					char[] chars = new char[100];
					int len = bf.read(chars);
					if(len == -1) throw new EOFException();
					rta = new String(chars,0,len);
					System.out.println("respuesta de monitor: ["+rta+"]");
					this.display("\r"+rta+"\n\r");
					tt++;
					// The first ':' sends st=chk, and the next ':' sends st=str and leaves the
					// loop.
					if((rta.indexOf(":") != (-1)) && (!chk)){
						System.out.println("se le envio st=chk");
						this.execute("st=chk");
						chk = true;
						continue;
					}else if(rta.indexOf(":") != (-1)){
						System.out.println("se le envio st=str");
						this.execute("st=str");
						break;
					}
				}
			} catch (IOException e) {
				error = e.toString();
			}
			if(error != null){
				JOptionPane.showMessageDialog(this,"Ocurrio un error en la conexion.\n" +
						"Causa:\n"+error);
				this.disconnect();
				return;
			}
			// The dialog blocks until it is closed, and only then is the test ended and released.
			JOptionPane.showMessageDialog(this,"Terminar la prueba!");
			this.execute("st=end");
			this.execute("rel rmt name_hst=switch-host.example host_sub=prueba1");
			this.disconnect();
			return;
		}
		// The first two head types reach this line after their login loop breaks, and so do
		// unknown or null types. The third branch always returns first, so it never starts a
		// reader thread, and neither does a connection already shut down.
		if(this.in == null) return;
		this.th = new Thread(this);
		this.th.start();
	}

	/**
	 * desconecta al telnet client, envia '\035' y libera recursos ocupados.
	 */
	void disconnect() {
		System.out.println("entro a desconectar y th == "+th);
		this.display("\nDisconnected from "+this.host+"\n");
		this.stop();
		this.th = null;
		System.out.println("version nueva!");
		// The '\035' has to go out before out is closed and set to null, because transmitch writes
		// nothing once out is null.
		if(tipoPrueba.equals("NEC")){
			transmitch('\035');
			System.out.println("se envio '\035' para desblokear");
		}
		try {
			if(out != null) {
				out.close();
			}
			if(in != null) {
				in.close();
			}
			if(s != null) {
				s.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		s = null;
		in = null;
		out = null;
		this.removeKeyListener(this);
	}

	/**
	 * limpia la pantalla
	 */
	void clearch() {    
		emulator.clearscreen();
		this.repaint();
	}

	/**
	 * recibe la tecla e imprime si ya se ha presionado cualquier tecla
	 * @param KeyEvent e
	 */
	public void keyPressed(KeyEvent e) {   
		System.out.println("transmitio!!!! keyDown");
		if(out != null) {
			int kp = e.getKeyChar();
			// 46 is '.'. periodwork is never cleared, so after the first '.' is pressed,
			// keyReleased sends nothing more.
			if( kp == 46 )
				periodwork = true; 
			emulator.transmitch((char)kp); 
			if(echo) {
				if(debug) System.out.println("Echo'd "+String.valueOf(kp));
				displaych((char)kp);
			}
		}
	}

	/**
	 * determina el keyCode dependiendo de la presencia de la tecla &#8220.&#8221
	 * @param KeyEvent e
	 */
	public void keyReleased(KeyEvent e) {
		System.out.println("transmitio!!!! keyUp");
		if(periodwork)
			return;
		int k = e.getKeyChar();
		if( k != 46 ) return;
		if(out != null) {
			if(debug) System.out.println("Pressed key "+String.valueOf(k));
			emulator.transmitch((char)k);
			if(echo) {
				if(debug) System.out.println("Echo'd "+String.valueOf(k));
				displaych((char)k);
			}
		}    
	}

	/**
	 * imprime mensaje al tipear una tecla
	 */
	public void keyTyped (KeyEvent e) {
		System.out.println("keytiped method!!!");
	}

	/**
	 * debuelve el foco al telnetClient
	 */
	public boolean mouseDown(Event evt, int x, int y) {
		this.requestFocus();
		return true;
	}

	/**
	 * grafica por pantalla la imagen
	 * @param Graphics g
	 */
	public void paint(Graphics g) {
		g.drawImage(this.back, 0, 0, this);
	}

	/**
	 * retransmite los valores en pantalla
	 * @param Graphics g
	 */
	public void update(Graphics g) {
		// This draws the off-screen image without the default clear, which keeps the screen from
		// flickering.
		g.drawImage(this.back, 0, 0, this);
	}

	/**
	 * ejecuta el metodo readstream mientras el metodo se pueda ejecutar y retransmite el buffer de datos.
	 */
	public void run() {
		byte[] b = new byte[2000];
		// The flag is reset here so a reader started after stop() loops again.
		this.whileLoop = true;
		while(whileLoop){
			int len = this.readstream(b);
			if(len == -1) break;
			this.displaystream(b,len);
		}
	}

	/**
	 * recibe el input que resulta un entero desde el socket y lo castea a char
	 * @return char (char) c;
	 */
	char readch() {
		int c = 0;
		try{
			c = in.read();
		}catch(IOException e){
			System.out.println("error?:"+e.toString());
			this.shutdown();
		}
		if(c == -1) this.shutdown();
		if(this.debug) System.out.println("Got char "+String.valueOf(c)+" = "+String.valueOf((char)c));
		return (char) c;
	}

	/**
	 * recibe un byte[] que es el inputstream dentro de la comunicacion por telnet
	 * @param byte[] b
	 * @return int len
	 */
	int readstream(byte[] b) {
		int len = 0;
		// A TimeOut is built on every call but started only while block is true. Block turns false
		// once any read returns, so later reads are not timed.
		TimeOut tm = new TimeOut(10000,this,"desblock");
		try {
			if(block){
				tm.start();
			}
			len = this.in.read(b); 
			block=false;
		} catch (IOException e) {
			e.printStackTrace();
			this.shutdown();
		}
		// At end of stream the connection is shut down and -1 is still returned to the caller.
		if (len==-1) this.shutdown();  
		return len; 
	}

	/**
	 * desbloquea la conexion por telnet enviando &#8220\003&#8221 y debera tomar las acciones
	 * necesarias para correr nuevamente el teslnetClient.
	 */
	void desblock(){
		// The interrupt character '\003' is sent only for that head type, before the shutdown.
		if(this.tipoPrueba.equalsIgnoreCase("SiplexPRO")){
			this.transmitch('\003');
		}
		JOptionPane.showMessageDialog(null,"La cabeza se encuentra bloqueada. Intente nuevamente por favor.");
		this.shutdown();
	}

	/**
	 * cierra la conexion y libera los recursos.
	 */
	synchronized void shutdown() {
		// For that head type, shutdown hands over to disconnect. Otherwise "exit" is sent while
		// out is still open. A blocked head is shut down by its TimeOut while the read it blocks
		// fails and shuts down too, so one shutdown waits for the other.
		if(this.tipoPrueba.equals("NEC")){
			this.disconnect();
		}else{
			this.display("\nConnection closed\n");
			if (this.out!=null) execute("exit");
			this.stop();
			try {
				// The streams are closed only when all three are set, but all three are set to
				// null either way.
				if(in != null && out != null && s != null) {
				in.close();
				out.close();
				s.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			s = null;
			in = null;
			out = null;
		}
	}

	/**
	 * analisa la trama obtenida en el metodo readstream
	 * @param byte[] b
	 * @param int len
	 */
	void displaystream(byte [] b,int len) {
		for(int i = 0; i < len; i++) {
			// A byte of -1 is the signed form of 255, the telnet IAC marker, and telnetparse
			// answers it at once. The command bytes stay in b and still reach the emulator below.
			if(b[i] == -1) {
				telnetparse(b, i, len); 
			}
		}
		prompt = new String(b,0,len);
		emulator.displaybytes(b,len);
		if( UserOs.compareTo("Windows NT") == 0 ) {
			System.out.println(""); 
		}
		repaint();
	}

	/**
	 * analizador de las tramas telnet que se obtienen manera caracter por caracter.
	 * @param byte[] b
	 * @param int index
	 * @param int len
	 */
	void telnetparse(byte[] b, int index, int len) {
		char cmd; char opt;
		// When IAC is the last byte of the chunk, the command byte is not in b and is read
		// straight from the socket. For example, IAC at index len-1 gives index+1 = len, which is
		// past len-1.
		if(index+1 > len-1) {
			cmd = this.readch();
			// 240 is SE, the end of a subnegotiation, which needs no answer and has no option
			// byte.
			if(cmd == (char)240) return;      
			opt = this.readch();
		} else {
			// Java bytes are signed, so adding 256 maps the range -128..-1 to 128..255. For
			// example, -5 becomes 251 (WILL).
			if(b[index+1] < 0) {
				cmd = (char)(b[index+1] + 256);
			} else {
				cmd = (char)(b[index+1]);
			}
			if(cmd == (char)240) return;
			if(index+2 > len-1) {
				opt = this.readch();
			} else {
				if(b[index+2] < 0) {
					opt = (char)(b[index+2] + 256);
				} else {
					opt = (char)(b[index+2]);
				}
			}
		}
		if(this.debug) System.out.println("read opt "+(int)opt+" and cmd "+(int)cmd);      
		switch(opt) {
		case 1: {
			if(cmd == (char)251) { this.transmitch((char)255); this.transmitch((char)253); this.transmitch((char)1); this.echo = false; break; } 
			if(cmd == (char)252) { this.transmitch((char)255); this.transmitch((char)254); this.transmitch((char)1); this.echo = true; break; }
			if(cmd == (char)253) { this.transmitch((char)255); this.transmitch((char)251); this.transmitch((char)1); break; }      
			break;
		}
		// Suppress-go-ahead is answered with DO whatever the command byte is.
		case 3 : {this.transmitch((char)255); this.transmitch((char)253); this.transmitch(opt); break; }
		case 24: {        
			if(cmd == (char)253) { this.transmitch((char)255); this.transmitch((char)251); this.transmitch((char)24); break; }
			// The first terminal-type request gets term, and later ones get Cterm.
			if(cmd == (char)250) { this.transmitch((char)255); this.transmitch((char)250); this.transmitch((char)24); this.transmitch((char)0); if(this.firstterm == true) { this.transmit(this.term); this.firstterm = false; } else { this.transmit(this.Cterm);} this.transmitch((char)255); this.transmitch((char)240); break; }      
			break;
		}
		case 31: {
			if(cmd == (char)253) { 
				this.transmitch((char)255);
				this.transmitch((char)251);
				this.transmitch((char)31);
				this.transmitch((char)255);
				this.transmitch((char)250);
				this.transmitch((char)31);
				char stemp;
				// The window size goes out as two 16-bit big-endian numbers. For example, w=80 and
				// h=34 send 0, 80, 0, 34.
				stemp = (char)(this.w/256);
				this.transmitch(stemp); stemp = (char)(this.w%256);
				this.transmitch(stemp); stemp = (char)(this.h/256);
				this.transmitch(stemp); stemp = (char)(this.h%256);
				this.transmitch(stemp); this.transmitch((char)255); this.transmitch((char)240); 
			} 
			break;
		}
		case 32: { this.transmitch((char)255); this.transmitch((char)251); this.transmitch((char)32); this.transmitch((char)255); this.transmitch((char)250); this.transmitch((char)32); this.transmitch((char)0); this.transmit("38400,38400"); this.transmitch((char)255); this.transmitch((char)240); break; }
		case 33: { this.transmitch((char)255); this.transmitch((char)252); this.transmitch((char)33); break; }
		case 39: { this.transmitch((char)255); this.transmitch((char)252); this.transmitch((char)39); break; }
		case 36: { this.transmitch((char)255); this.transmitch((char)252); this.transmitch((char)36); break; }
		case 35: { this.transmitch((char)255); this.transmitch((char)252); this.transmitch((char)35); break; }
		case 37: {
			if(cmd == (char)253) {
				this.transmitch((char)255);
				this.transmitch((char)251);
				this.transmitch((char)37);
				this.transmitch((char)255);
				this.transmitch((char)250);
				this.transmitch((char)37);
				this.transmitch((char)0);
				this.transmitch((char)0);
				this.transmitch((char)0);
				this.transmitch((char)0);
				this.transmitch((char)255);
				this.transmitch((char)240);
			}
			break;
		}
		// Unknown options are refused with WONT whatever the command byte is.
		default: { this.transmitch((char)255); this.transmitch((char)252); this.transmitch(opt); } 
		}
	}

	/**
	 * imprime cada caracter contenido dentro del String str
	 * @param String str
	 */
	void display(String str) {
		for(int i = 0; i < str.length(); i++) displaych(str.charAt(i));
	}

	/**
	 * llama al metodo displaych(char c) de la clase emulation para imprimir el char
	 * y retransmite los valores en pantalla
	 * @param char c
	 */
	void displaych(char c) {
		// Characters below 128 are drawn, and 255 starts a telnet command whose remaining bytes
		// are read from the socket. Characters from 128 to 254 are dropped.
		if(c < 128) {
			emulator.displaych(c);
			repaint();
		} else if(c == (char)255) {      
			char cmd = this.readch();
			if(cmd == (char)240) return;
			char opt = this.readch();
			// This path answers option 31 with WONT, while telnetparse answers a DO with the
			// window size.
			switch(opt) {
			case 1: {
				if(cmd == (char)251) { 
					this.echo = false; break; 
				} 
				if(cmd == (char)252) { 
					this.echo = true; break; 
				}
				break;
			}        
			case 24: {
				if(cmd == (char)253) { 
					this.transmitch((char)255); 
					this.transmitch((char)251); 
					this.transmitch((char)24); 
					this.transmitch((char)255); 
					this.transmitch((char)250); 
					this.transmitch((char)24); 
					this.transmitch((char)0); 
					this.transmit(this.term); 
					this.transmitch((char)255); 
					this.transmitch((char)240); 
					break; 
				}
				if(cmd == (char)250) { 
					// descarta la subnegociacion hasta el fin (240)
					while (this.readch() != (char)240) ; 
				}
				break;
			}
			case 31: { 
				this.transmitch((char)255); 
				this.transmitch((char)252); 
				this.transmitch((char)31); 
				break; 
			}
			case 32: {
				this.transmitch((char)255); 
				this.transmitch((char)251); 
				this.transmitch((char)32); 
				this.transmitch((char)255); 
				this.transmitch((char)250); 
				this.transmitch((char)32); 
				this.transmitch((char)0); 
				this.transmit("38400,38400"); 
				this.transmitch((char)255); 
				this.transmitch((char)240); 
				break; 
			}
			case 33: { 
				this.transmitch((char)255); 
				this.transmitch((char)252); 
				this.transmitch((char)33); 
				break; 
			}
			case 35: { 
				this.transmitch((char)255); 
				this.transmitch((char)252); 
				this.transmitch((char)35); 
				break; 
			}
			case 36: { 
				this.transmitch((char)255); 
				this.transmitch((char)252); 
				this.transmitch((char)36); 
				break; 
			}
			case 39: { 
				this.transmitch((char)255); 
				this.transmitch((char)252); 
				this.transmitch((char)39); 
				break; 
			}
			}
		}
	}

	/**
	 * transmite cada caracter contenido dentro del String str
	 * @param String str
	 */
	void transmit(String str) {
		for(int i = 0; i < str.length(); i++) this.transmitch(str.charAt(i));
	}

	/**
	 * transmite un char en la comunicacion por telnet y lo puede mostrar 
	 * en pantalla si la variable debug es igual a true
	 * @param char c
	 */
	void transmitch(char c) {
		// Each '\n' is preceded by '\r'. Only the low 8 bits of each char are written, and write
		// errors are ignored.
		if(c == '\n') this.transmitch('\r');
		try {
			if(this.out == null) return;
			this.out.write(c);
			this.out.flush();
		} catch (IOException e) {
		}
		if(this.debug) System.out.println("Sent char "+String.valueOf((int)c)+" = "+String.valueOf(c));
	}

	/**
	 * transmite los caracteres contenidos en cmd y envia el retorno de carro.
	 * @param String cmd
	 */
	void execute(String cmd) {
		// Ends with '\r' only, so an empty cmd sends a lone carriage return.
		char[] chars = cmd.toCharArray();
		int size = chars.length;
		for(int i=0;i<size;i++){
			this.transmitch(chars[i]);
		}
		this.transmitch('\r');
	}
}
