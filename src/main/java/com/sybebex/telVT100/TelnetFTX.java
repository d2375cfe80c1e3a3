/*
 * A Swing applet opens a TCP socket to the host and port given as applet parameters and drives a
 * menu-based session with the server. A background InputReceiver thread reads each server line,
 * appends it to the text area, and passes lines carrying [ERROR], [OSPFIN], [TIMEOUT] or
 * [INTERACT] to actionProcess. actionProcess enables or disables the buttons and combo box to
 * match the menu the server last showed. User actions go the other way, through actionPerformed
 * and send, as one-line commands. start must have connected before any command is sent, because
 * send writes through the writer that start creates.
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

public class TelnetFTX extends JApplet implements ActionListener{
    /**
     * Filled from applet parameters in start; ip and port also appear in the receiver's
     * connection-failure dialog.
     */
    private String telOperador, telCliente, ip, port;
    private Socket s = null;
    private JScrollPane scroll;
    private JTextArea text;
    private BufferedReader in = null;
    private PrintWriter out = null;
    private InputReceiver input;
    /**
     * Lets the static nested receiver reach this applet as the parent of its dialogs.
     */
    private TelnetFTX FTX = this;
    /**
     * Written by the receiver thread after every line: "INTER>>" when the line ends with that
     * prompt, otherwise the fixed placeholder text.
     */
    private String prompt="";
    private JButton initButton, terminarMonitor, prueba, testDtmf;
    private JPanel buttonsPanel, centerPanel;
    /**
     * A Thread may be started only once, so this flag keeps a repeated start() call from starting
     * the receiver again, which would throw IllegalThreadStateException.
     */
    private boolean ctrl=false;
    /**
     * Set once the session command is sent; from then on start returns at once, so a restarted
     * applet does not open a second socket.
     */
    private boolean isCommanding = false;
    private JComboBox jcb;
    public boolean ya=false;
    private String cmdEnd="T";
    
    public TelnetFTX(){

        text = new JTextArea();
        text.setText("**** Iniciando Prueba Interactiva FTX ****");
        text.setAutoscrolls(true);
        text.setEditable(false);
        text.setBackground(Color.BLACK);
        text.setForeground(Color.WHITE);
        scroll = new JScrollPane(text);
        
        initButton = new JButton("Iniciar Prueba");
        initButton.addActionListener(this);
        terminarMonitor = new JButton("Terminar");
        prueba = new JButton("Probar");
        terminarMonitor.addActionListener(this);
        prueba.addActionListener(this);
        // Terminar and Probar stay disabled until the server sends the matching [INTERACT] menu;
        // interaccion and operacionPrueba enable them.
        terminarMonitor.setEnabled(false);
        prueba.setEnabled(false);
        
        jcb = new JComboBox();
        terminarMonitor.setBackground(Color.RED);
        jcb.addItem("Conversar");
        jcb.addItem("Desconectar");
        // Each selection fires actionPerformed; the box stays disabled until the three-option menu
        // arrives.
        jcb.addActionListener(this);
        jcb.setEnabled(false);
        buttonsPanel = new JPanel();
        buttonsPanel.add(initButton);
        buttonsPanel.add(jcb);
        buttonsPanel.add(prueba);
        buttonsPanel.add(terminarMonitor);
        buttonsPanel.setBackground(Color.white);
        centerPanel = new JPanel();
        centerPanel.setLayout(new GridLayout(1, 1));
        centerPanel.add(scroll);
        
        this.getContentPane().setLayout(new BorderLayout());
        this.getContentPane().add(centerPanel,BorderLayout.CENTER);
        this.getContentPane().add(buttonsPanel,BorderLayout.NORTH);
        this.setBounds(0, 0, 500, 400);
        
        // Built here but started in start, after the socket fields that run reads have been set.
        input = new InputReceiver(this);
        ctrl=false;
        ya=false;
    }
        
    public void start() {
    	
    	// A session already in progress keeps its socket and thread.
    	if(isCommanding)
            return;
        
        telOperador  = getParameter("telOperador");
        telCliente   = getParameter("telCliente");
        ip  = getParameter("ip");
        port  = getParameter("port");
        
        // If any of the four parameters is missing, no socket is opened and the receiver is never
        // started.
        if(telOperador==null ||
           telCliente==null ||
           ip==null || 
           port==null ) {
            System.out.println("[ERROR] No es posible continuar con la prueba, falta uno de los parametros.");
            JOptionPane.showMessageDialog(this,"NO es posible continuar con la prueba");
            // The reader thread is not started on this path, so no connection dialog appears,
            // and with no connection the run cannot be started.
            initButton.setEnabled(false);
            return;
        }

        // All three connection failures share one variable and are only logged; s or in can then
        // stay null, and run reports that case in a dialog.
        Exception exception = null;
		
        try {
            s = new Socket(ip, Integer.parseInt(port));
            in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            out =  new PrintWriter(s.getOutputStream());
            
        } catch( NumberFormatException e){
            exception = e;
        } catch( UnknownHostException e){
            exception = e;
        } catch( IOException e){
            exception = e;
        }
        
        if(exception != null)
            System.out.println("[ERROR]: "+exception.toString());
        
        // ctrl stays true after the first pass, so later calls reconnect but reuse the running
        // receiver.
        if(!ctrl)
            input.start();
        ctrl=true;
        System.out.println("APPLEt FTX STARTED!");
    }
    
    /**
     * Sends "~" only when a connection exists, then clears the reader's loop flag and disables
     * every session control; initButton is not re-enabled here.
     */
    private void terminarSession(){
        if( s != null && out != null )
            send("~");

        stopIt();
        
        jcb.setEnabled(false);
        terminarMonitor.setEnabled(false);
        prueba.setEnabled(false);
    }
    
    private void initInteractiva() {
        // actionProcess acts only while initButton is disabled, so this must happen before any
        // reply can be handled; earlier server output is only displayed.
        initButton.setEnabled(false);
        isCommanding = true;
        send("interactiva "+telCliente+" "+telOperador);
    }
   
    /**
     * Runs on the receiver thread with the text from the first '[' on. [OK] only shows a dialog;
     * [ERROR] and [TIMEOUT] show one and keep the session; a line with [INTERACT] goes to
     * interaccion; anything else, such as "[OSPFIN] fin", shows a dialog and ends the session.
     */
    public void actionProcess(String msg){
        
        if(!initButton.isEnabled()){
            if( msg.startsWith("[OK]")) {
                JOptionPane.showMessageDialog(this,msg);
                return;
            }
            if(msg.indexOf("[INTERACT]")!= -1) {
                // Cut from the [INTERACT] tag itself, so any text between an earlier '[' and the
                // tag is dropped before menu matching.
                interaccion(msg.substring(msg.indexOf("[INTERACT]"),msg.length()));
            }
            else if(msg.indexOf("[ERROR]")!= -1 || msg.indexOf("[TIMEOUT]")!=-1)
                JOptionPane.showMessageDialog(this,msg);
            else {
                JOptionPane.showMessageDialog(this,msg);
                terminarSession();
            }
        } 
    }
    
    private void interaccion(String msg){
        
        System.out.println("mensaje: "+msg);
        // Each branch matches one full menu text; an [INTERACT] line that matches none of them
        // leaves the controls unchanged.
        if(msg.indexOf("[INTERACT] 1. Hablar con el Cliente - 2. Desconectar cliente - T. Terminar")!= -1) {
            jcb.setEnabled(true);
            terminarMonitor.setEnabled(true);
            } else if(msg.indexOf("[INTERACT] 1. Prueba - T. Terminar")!=-1) {
                    // Enables Probar and Terminar for the one-option menu.
                    operacionPrueba();
            }else if(msg.indexOf("[INTERACT] PRUEBA TERMINADA")!=-1) {
                terminarMonitor.setEnabled(true);
            }
        System.out.println("ENtro a mOnItOR!!!");
    }
 
    /**
     * Each button sends a single command line and disables the controls it affects; the next
     * [INTERACT] menu from the server re-enables them.
     */
    public void actionPerformed(ActionEvent e) {
        if(e.getSource() instanceof JButton){
            JButton source = (JButton)e.getSource();
            if(source == initButton) {
                initInteractiva();
            } else if(source == prueba) {
                prueba.setEnabled(false);
                terminarMonitor.setEnabled(false);
                // "1" picks the first option of the current menu; Terminar sends "T".
                send("1");
            }else if(source == testDtmf) {
                testDtmf.setEnabled(false);
                send("1");
            }else if(source == terminarMonitor) {
                send("T");
                terminarMonitor.setEnabled(false);
                jcb.setEnabled(false);
                prueba.setEnabled(false);
            }
            
        }else if(e.getSource() instanceof JComboBox) {
            // The selected item decides the reply: "Conversar" sends "1", "Desconectar" sends "2";
            // the box is then disabled, so only one choice is made per menu.
            String cmd = (String)jcb.getItemAt(jcb.getSelectedIndex());
            if(cmd.equals("Conversar")){
                operacionConversar("inicio");
                jcb.setEnabled(false);
            }else if(cmd.equals("Desconectar")) {
                operacionDesconectar("inicio");
                jcb.setEnabled(false);
            }
        }
    } 
   
    private void operacionConversar(String state){
        if(state.equals("inicio")){
            terminarMonitor.setEnabled(false);
            send("1");
        }
    }

    private void operacionDesconectar(String state){
        if(state.equals("inicio")){
            terminarMonitor.setEnabled(false);
            send("2");
        }
    }

    private void operacionPrueba(){
        prueba.setEnabled(true);
        terminarMonitor.setEnabled(true);
    }

    /**
     * Only clears the loop flag; the receiver sees it after its current readLine returns.
     */
    public void stopIt(){
        input.stopIt();
    }
    
    /**
     * Each command ends in CR LF and is flushed at once so the server gets it immediately; out is
     * set only when start connected successfully.
     */
    private void send(String message){
        out.write(message+"\r\n");
        out.flush();
    }            

    // Reads server lines into the text area and forwards tagged messages to the applet.
    static class InputReceiver extends Thread{
        /**
         * Loop flag, cleared from the UI thread by stopIt.
         */
        private boolean control;
        final TelnetFTX owner;
         
        InputReceiver(TelnetFTX ftx){
            owner = ftx;
            control = true;
        }

        public void run(){

            String msg;

            // Without a socket the user gets a dialog, the applet is hidden and destroyed, and no
            // reading takes place.
            if(owner.s == null){
                JOptionPane.showMessageDialog(owner.FTX,"Imposible obtener comunicacion con:\nHost: ["+owner.ip+"], Port: ["+owner.port+"]");
                owner.FTX.setVisible(false);
                owner.destroy();
                return;
            }
            if(owner.in == null){
                System.out.println("La entrada esta null, se aborta la escucha!!!");
                owner.FTX.setVisible(false);
                owner.destroy();
                return;
            }

            while(control){
                
                try{
                   msg = owner.in.readLine();
                    // null once the server has closed the connection
                    if(msg == null)
                        break;
                    // The test applies to the whole line, so the prompt counts only when it ends
                    // the line.
                    if(msg.endsWith("INTER>>"))
                        owner.prompt="INTER>>";
                    else
                        owner.prompt="NO HAVE PROMPT";
                    // Only lines with one of the four tags are forwarded, cut from the first '[':
                    // "x [ERROR] y" becomes "[ERROR] y".
                    if( msg.indexOf("[ERROR]")!=-1 ||
                        msg.indexOf("[OSPFIN]")!=-1 ||
                        msg.indexOf("[TIMEOUT]")!=-1 ||
                        msg.indexOf("[INTERACT]")!=-1) {
                        owner.actionProcess(msg.substring(msg.indexOf("["),msg.length()));
                    }
                } catch(IOException e) {
                    System.out.println("Ocurrio un error: "+e.toString());
                    break;
                }

                // Every line, tagged or not, is appended on its own line; moving the caret to the
                // end keeps the newest output in view.
                owner.text.setText(owner.text.getText()+"\n"+msg);
                owner.text.setCaretPosition(owner.text.getDocument().getLength());
            }
        }

        public void stopIt() {
            control = false;
        }
    }        
}
