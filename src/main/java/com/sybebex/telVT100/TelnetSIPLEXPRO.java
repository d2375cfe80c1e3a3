/*
 * Swing applet that opens a plain TCP socket to a host and port given as applet parameters and
 * runs a menu-driven test session over it with line commands. A background InputReceiver thread
 * reads each server line and appends it to the text area. Lines carrying [INTERACT], [ERROR],
 * [OSPFIN] or [TIMEOUT] are handed to actionProcess, which enables or disables the buttons and
 * combo box according to the server prompt that arrived. User clicks answer through send on the
 * shared writer, so the controls follow the server's menu position. start must run before any
 * send, since out is only assigned there.
 */
package com.sybebex.telVT100;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Also its own ActionListener: every button and the combo box route to actionPerformed, which
 * tells them apart by source.
 */
public class TelnetSIPLEXPRO extends JApplet implements ActionListener {

	private String telOperador;
	private String telCliente;
	private String ip;
	private String port;
	
	/**
	 * Stays null if start cannot connect; the reader thread treats null as a failed connection and
	 * closes the applet.
	 */
	private Socket s = null;
	
	private JScrollPane scroll;
	private JTextArea text;

	private BufferedReader in = null;
	private PrintWriter out = null;

	private InputReceiver input;

	/**
	 * Self reference the static nested reader uses as dialog parent and to hide the applet.
	 */
	private TelnetSIPLEXPRO SIPLEXPRO = this;

	/**
	 * Rewritten by the reader thread for every line, to "INTER>>" or "NO HAVE PROMPT".
	 */
	private String prompt = "";
	private JButton initButton;
	private JButton terminarMonitor;
	private JButton dialMonitor;
	private JButton testDtmf;
	private JPanel buttonsPanel;
	private JPanel centerPanel;

	/**
	 * Becomes true the first time start passes the parameter check, so the reader thread is
	 * started at most once.
	 */
	private boolean ctrl = false;
	/**
	 * Set when the interactive command has been sent; start then returns at once, so a repeated
	 * start cannot reopen the socket under the running session.
	 */
	private boolean isCommanding = false;

	private JComboBox jcb;

	/**
	 * Set after the first number is dialed and never cleared, so only one number can be dialed per
	 * applet lifetime.
	 */
	public boolean ya = false;

	private String cmdEnd = "T";

	public TelnetSIPLEXPRO() {

		text = new JTextArea();
		text.setText("**** Iniciando Prueba Interactiva SIPLEXPRO ****");
		text.setAutoscrolls(true);
		text.setEditable(false);
		text.setBackground(Color.BLACK);
		text.setForeground(Color.WHITE);
		scroll = new JScrollPane(text);
		initButton = new JButton("Iniciar Prueba");
		initButton.addActionListener(this);
		terminarMonitor = new JButton("Terminar");
		dialMonitor = new JButton("Dial");
		testDtmf = new JButton("Test Dtmf");
		terminarMonitor.addActionListener(this);
		dialMonitor.addActionListener(this);
		testDtmf.addActionListener(this);
		// All session controls start disabled; server prompts handled in interaccion enable them.
		testDtmf.setEnabled(false);
		terminarMonitor.setEnabled(false);
		dialMonitor.setEnabled(false);
		jcb = new JComboBox();
		terminarMonitor.setBackground(Color.RED);
		jcb.addItem("Monitorear");
		jcb.addItem("Interactuar");
		jcb.addItem("Tracer");
		jcb.addItem("Howler");
		jcb.addActionListener(this);
		jcb.setEnabled(false);
		
		buttonsPanel = new JPanel();
		buttonsPanel.add(initButton);
		buttonsPanel.add(jcb);
		buttonsPanel.add(dialMonitor);
		buttonsPanel.add(testDtmf);
		buttonsPanel.add(terminarMonitor);
		buttonsPanel.setBackground(Color.white);
		
		centerPanel = new JPanel();
		centerPanel.setLayout(new GridLayout(1, 1));
		centerPanel.add(scroll);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(centerPanel, BorderLayout.CENTER);
		getContentPane().add(buttonsPanel, BorderLayout.NORTH);

		this.setBounds(0, 0, 500, 400);

		// Built here but started only from start, after the connection attempt.
		input = new InputReceiver(this);

		ctrl = false;
		ya = false;

	}

	public void destroy() {
		this.terminarSession();
	}

	
	public void start() {
	
		if(isCommanding)
			return;
		
		telOperador = this.getParameter("telOperador");
		telCliente = this.getParameter("telCliente");
		ip = this.getParameter("ip");
		port = this.getParameter("port");
		
		
		// All four parameters are required; port must parse as an int, so "23" works and "abc"
		// ends in NumberFormatException.
		if(telOperador != null && telCliente != null && ip != null && port != null){					
			Exception exception = null;
			
			try {
	
				// Open the connection.  Make connecting to the port of the switch that
				// you are using to access your vt100 emulation
				s = new Socket(ip, Integer.parseInt(port));
	
				// Get the input, and output streams.
				in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				out = new PrintWriter(s.getOutputStream());
	
			} catch (NumberFormatException e) {
				exception = e;
			} catch (UnknownHostException e) {
				exception = e;
			} catch (IOException e) {
				exception = e;
			}
			
			// Failures are only logged; the reader thread, started anyway, finds s or in null and
			// reports it to the user.
			if(exception != null)
				System.out.println("[ERROR]: " + exception.toString());
			
			// A Thread can be started only once, so ctrl keeps a second start call from starting
			// it again.
			if (!ctrl)
				input.start();	
			
			ctrl = true;
			
			System.out.println("APPLEt SIPLEXPRO STARTED!");
			return;
		}
		
		System.out.println("[ERROR] No es posible continuar con la prueba, falta uno de los parametros.");
		JOptionPane.showMessageDialog(this, "NO es posible continuar con la prueba");
		// With no connection the session cannot be started.
		initButton.setEnabled(false);
		
		
	}

	private void terminarSession() {

		// "T" first leaves any open submenu (Terminar is enabled only then), then "~" is sent; the
		// reader loop is told to stop last.
		if (s != null && out != null) {
			if (this.terminarMonitor.isEnabled())
				this.send("T");
			this.send("~");
		}

		// Only clears the loop flag; a reader blocked in readLine keeps waiting for the next line
		// or the socket closing.
		this.stopIt();

	}

	private void initInteractiva() {
		initButton.setEnabled(false);
		isCommanding = true;
		
		// Sent as "interactiva <telCliente> <telOperador>"; the reply prompts drive all further
		// control state.
		this.send("interactiva " + this.telCliente + " " + telOperador);

	}
	
	
	public void actionProcess(String msg){
		
		// Replies are acted on only once initButton is disabled, i.e. after initInteractiva or a
		// failed start.
		if(!this.initButton.isEnabled()){
			// [OK] only informs; [INTERACT] goes to interaccion cut from the tag onward; any other
			// tagged line is shown and ends the session.
			if(msg.startsWith("[OK]")){
				JOptionPane.showMessageDialog(this, msg);
				return;
			}
			
			if(msg.indexOf("[INTERACT]") != -1)
				this.interaccion(msg.substring(msg.indexOf("[INTERACT]"), msg.length()));
			else{
				JOptionPane.showMessageDialog(this, msg);
				this.terminarSession();
			}
		}
		
	}
	
	private void interaccion(String msg){
		
		System.out.println("mensaje: " + msg);
		
		// Each branch matches one exact server prompt text, so a prompt with different wording
		// changes no control.
		if(msg.indexOf("[INTERACT] 1. monitoreo - 2. conexion con el operador - 3. tracer - 4. howler - 5(T). Terminar") != -1){
			jcb.setEnabled(true);
			terminarMonitor.setEnabled(true);
		}
		else if(msg.indexOf("[INTERACT]-Monitor Conexion con el operador? (y/n)") != -1){
			// [INTERACT]-Monitor Conexion con el operador? (y/n)
			this.operacionMonitorear("Conexion?");			
		}
		else if(msg.indexOf("[INTERACT]-Monitor dial # - T terminar.") != -1){
			//[INTERACT]-Monitor dial # - T terminar.
			this.operacionMonitorear("opcionesMonitor");
		}
		else if(msg.indexOf("[INTERACT]-Interactuar Conexion con el operador? (y/n)") != -1){
			//[INTERACT]-Interactuar Conexion con el operador? (y/n)
			this.operacionInteractuar("Conexion?");
		}
		else if(msg.indexOf("[INTERACT] 1. test_dtmf - T.") != -1){
			this.operacionInteractuar("opcionesInteractuar");
		}
		else if(msg.indexOf("[INTERACT] presione T para terminar") != -1){
			this.terminarMonitor.setEnabled(true);
		}
		System.out.println("ENtro a mOnItOR!!!");
		
	}

	public void actionPerformed(ActionEvent e) {

		if (e.getSource() instanceof JButton) {
			// Buttons are matched by identity against the fields.
			JButton source = (JButton) e.getSource();
			if (source == initButton){
				this.initInteractiva();
			}
			else if(source == dialMonitor){
				dialMonitor.setEnabled(false);
				
				if(!ya){
					String number = JOptionPane.showInputDialog(this, "Ingrese el Numero telefonico a enviar.");
					System.out.println("se va a enviar: " + number);
					// A cancelled dialog dials nothing and offers the button again.
					if (number == null) {
						dialMonitor.setEnabled(true);
						return;
					}
					// Entering 1234 sends "dial 1234"; an empty entry sends "dial " with nothing
					// after it.
					this.send("dial " + number);
					ya = true;
				}
				
			}
			else if(source == testDtmf){
				testDtmf.setEnabled(false);
				this.send("1");
			}
			else if(source == terminarMonitor){
				// Disabled before "T" goes out, so the main menu it brings back enables them again.
				terminarMonitor.setEnabled(false);
				jcb.setEnabled(false);
				this.testDtmf.setEnabled(false);
				this.dialMonitor.setEnabled(false);
				this.send("T");
			}
			return;
		}
	
		if(e.getSource() instanceof JComboBox){
			// The combo is disabled after each choice, so a menu digit goes out once until the
			// main menu prompt enables it again.
			String cmd = (String) jcb.getItemAt(jcb.getSelectedIndex());
			// Items map to the main menu digits: Monitorear 1, Interactuar 2, Tracer 3, Howler 4.
			if(cmd.equals("Monitorear")){
				operacionMonitorear("inicio");
				jcb.setEnabled(false);
			}
			else if(cmd.equals("Interactuar")){
				operacionInteractuar("inicio");
				jcb.setEnabled(false);
			}
			else if(cmd.equals("Tracer")){
				operacionTracer();
				jcb.setEnabled(false);
			}
			else if(cmd.equals("Howler")){
				operacionHowler();
				jcb.setEnabled(false);
			}
		}
		
	}
	
	private void operacionMonitorear(String state){
		
		if(state.equals("inicio")){
			// Terminar waits for the submenu prompt, which enables it again.
			terminarMonitor.setEnabled(false);
			this.send("1");
		}
		else if(state.equals("Conexion?")){
			// Only CANCEL answers "n"; OK or closing the dialog answers "y".
			int choose  =JOptionPane.showConfirmDialog(this, "Conecto con el Operador?", "STATUS", JOptionPane.OK_CANCEL_OPTION);
			if(choose == JOptionPane.CANCEL_OPTION)
				this.send("n");
			else
				this.send("y");
		}
		else if(state.equals("opcionesMonitor")){
			dialMonitor.setEnabled(true);
			dialMonitor.setBackground(Color.YELLOW);
			terminarMonitor.setEnabled(true);
		}
		
	}
	
	private void operacionInteractuar(String state){
		
		if(state.equals("inicio")){
			this.send("2");
			terminarMonitor.setEnabled(false);
		}
		else if(state.equals("Conexion?")){
			int choose  =JOptionPane.showConfirmDialog(this, "Conecto con el Operador?", "STATUS", JOptionPane.OK_CANCEL_OPTION);
			if(choose == JOptionPane.CANCEL_OPTION)
				this.send("n");
			else
				this.send("y");
		}
		else if(state.equals("opcionesInteractuar")){
			testDtmf.setEnabled(true);
			testDtmf.setBackground(Color.YELLOW);
			terminarMonitor.setEnabled(true);
		}
		
	}
	
	private void operacionTracer(){
		this.send("3");
		// No follow-up prompt is handled for Tracer, so Terminar is enabled right away.
		terminarMonitor.setEnabled(true);		
	}
	
	private void operacionHowler(){
		this.send("4");
		terminarMonitor.setEnabled(true);		
	}

	public void stopIt() {
		input.stopIt();
	}

	private void send(String message) {
		// Commands end in CRLF and are flushed at once, since this PrintWriter was built without
		// autoflush.
		out.write(message + "\r\n");
		out.flush();
	}

	/**
	 * Reads the owner's private fields directly, which a nested class may do.
	 */
	static class InputReceiver extends Thread {

		private boolean control;
		final TelnetSIPLEXPRO owner;

		InputReceiver(TelnetSIPLEXPRO os) {
			owner = os;
			control = true;
		}

		public void run() {

			// A null socket means the connection failed; destroy then skips the sends and just
			// clears the loop flag.
			if (owner.s == null) {
				JOptionPane.showMessageDialog(owner.SIPLEXPRO, "Imposible obtener comunicacion con:\nHost: [" + owner.ip
						+ "], Port: [" + owner.port +"]");

				owner.SIPLEXPRO.setVisible(false);
				owner.destroy();
				return;
			}

			if (owner.in == null) {
				System.out.println("La entrada esta null, se aborta la escucha!!!");
				owner.SIPLEXPRO.setVisible(false);
				owner.destroy();
				return;
			}
			
			String msg;

			while (control) {

				try {

					msg = owner.in.readLine();
					// null once the server has closed the connection
					if (msg == null)
						break;

					if (msg.endsWith("INTER>>")) {
						owner.prompt = "INTER>>";
					} else
						owner.prompt = "NO HAVE PROMPT";
					
					// Text from the first "[" onward is passed, so "xx [ERROR] bad" becomes
					// "[ERROR] bad".
					if(msg.indexOf("[ERROR]") != -1 || msg.indexOf("[OSPFIN]") != -1 || msg.indexOf("[TIMEOUT]") != -1 || msg.indexOf("[INTERACT]") != -1){
						owner.actionProcess(msg.substring(msg.indexOf("["), msg.length()));
					}

				} catch (IOException e) {
					System.out.println("Ocurrio un error: " + e.toString());
					break;
				}

				// Every line, tagged or not, is appended, and the caret is moved to the end so the
				// view scrolls to it.
				owner.text.setText(owner.text.getText() + "\n" + msg);
				owner.text.setCaretPosition(owner.text.getDocument().getLength());

			}
		}

		public void stopIt() {
			control = false;
		}

	}// InputReceiver

}
