/*
 * A Swing applet opens a TCP socket to the host and port taken from applet parameters and runs one
 * command-driven session per button press. A background InputReceiver reads raw chunks of up to
 * 500 characters and appends them to the text area. It forwards chunks carrying [ERROR], [END],
 * [TIMEOUT] or [OK] to actionProcess, which shows them in a dialog. Any forwarded chunk other than
 * [OK] ends the run through endInteractiva, which re-enables the buttons. start must connect
 * before a button is pressed, because send uses the writer it creates.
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class TelnetNEC extends JApplet implements ActionListener{
    private String telOperador, telCliente, ip, port;
    private Socket s = null;
    private JScrollPane scroll;
    private JTextArea text;
    private BufferedReader in = null;
    private PrintWriter out = null;
    private InputReceiver input;
    /**
     * Gives the static receiver this applet as the parent of its dialogs.
     */
    private TelnetNEC NEC = this;
    private String prompt="";
    private JButton initButton, closeButton;
    private JPanel buttonsPanel, centerPanel;
    /**
     * Stops a repeated start() from starting the receiver a second time, which Thread does not
     * allow.
     */
    private boolean ctrl=false;
    /**
     * True between initInteractiva and endInteractiva; while it is set, start returns at once
     * without reconnecting.
     */
    private boolean isCommanding = false;
    
    public TelnetNEC(){

        text = new JTextArea();
        text.setText("****Iniciando Prueba Interactiva NEC****");
        text.setAutoscrolls(true);
        text.setEditable(false);
        text.setBackground(Color.BLACK);
        text.setForeground(Color.WHITE);
        scroll = new JScrollPane(text);
        
        initButton = new JButton("Iniciar Prueba");
        initButton.addActionListener(this);
        closeButton = new JButton("Terminar");
        closeButton.addActionListener(this);
        
        buttonsPanel = new JPanel();
        buttonsPanel.add(initButton);
        buttonsPanel.add(closeButton);
      
        centerPanel = new JPanel();
        centerPanel.setLayout(new GridLayout(1, 1));
        centerPanel.add(scroll);
        
        this.getContentPane().setLayout(new BorderLayout());
        this.getContentPane().add(centerPanel,BorderLayout.CENTER);
        this.getContentPane().add(buttonsPanel,BorderLayout.NORTH);
        this.setBounds(0, 0, 500, 400);
        
        input = new InputReceiver(this);
    }
        
    public void start() {
    	if(isCommanding)
            return;
        
        telOperador  = getParameter("telOperador");
        telCliente   = getParameter("telCliente");
        ip  = getParameter("ip");
        port  = getParameter("port");

        if(telOperador==null ||
           telCliente==null ||
           ip==null || 
           port==null ) {
            System.out.println("[ERROR] No es posible continuar con la prueba, falta uno de los parametros.");
            // Disabling initButton here means actionProcess would treat later replies as part of a
            // run, but no receiver is started on this path.
            JOptionPane.showMessageDialog(this,"NO es posible continuar con la prueba");
            // With no connection the run cannot be started.
            initButton.setEnabled(false);
            stop();
            return;
        }

        // Connection failures are only logged; run then finds s or in null, shows the failure and
        // destroys the applet.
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
        
        if(!ctrl)
            input.start();
        ctrl=true;
        System.out.println("APPLEt NEC STARTED!");
    }
    
    /**
     * Sends "~" when connected, clears the reader's loop flag and destroys the applet, so this
     * page cannot start another run.
     */
    private void terminarSession(){
        if( s != null && out != null )
            send("~");
        stopIt();
        destroy();
    }
    
    /**
     * Both buttons are disabled, and actionProcess handles replies only while initButton is
     * disabled.
     */
    private void initInteractiva() {
        initButton.setEnabled(false);
        closeButton.setEnabled(false);
        isCommanding = true;
        send("interactiva "+telCliente+" "+telOperador);
    }
   
    /**
     * Restores both buttons and clears isCommanding, so start may connect again; it also sends an
     * empty command line.
     */
    private void endInteractiva(){
        initButton.setEnabled(true);
        closeButton.setEnabled(true);
        isCommanding = false;
        send("");
    }
    
    /**
     * A chunk starting with [OK] keeps the run open. Any other forwarded chunk, such as "[END]
     * listo", shows a dialog and calls endInteractiva.
     */
    public void actionProcess(String msg){
       
        if(!initButton.isEnabled()){
                    if( msg.startsWith("[OK]")) {
                        JOptionPane.showMessageDialog(NEC,msg);
                        return;
                    }
                JOptionPane.showMessageDialog(NEC,msg);
                endInteractiva();
        } 
    }
   
    public void actionPerformed(ActionEvent e) {
        if(e.getSource() instanceof JButton){
                // The prompt check only logs; the button's command is sent either way.
                if(!prompt.endsWith("INTER>>")){
                    System.out.println("no se puede ejecutar comando, no hay prompt");
                }

                JButton source = (JButton)e.getSource();
                if(source == initButton) {
                    initInteractiva();
                } else if(source == closeButton) {
                    terminarSession();
                }
        }
        
    } 
    
    public void stopIt(){
        input.stopIt();
        stop();
    }
    
    private void send(String message){
        // LF comes before CR here.
        out.write(message+"\n\r");
        out.flush();
    }            

    // Reads server chunks into the text area and forwards tagged messages to the applet.
    static class InputReceiver extends Thread{
        private boolean control;
        final TelnetNEC owner;
         
        InputReceiver(TelnetNEC nec){
            owner = nec;
            control = true;
        }

        /**
         * Either missing connection field makes run show a dialog or log a message, destroy the
         * applet and return before reading.
         */
        public void run(){

            String msg;
            char[] buffer;

            if(owner.s == null){
                JOptionPane.showMessageDialog(owner.NEC,"Imposible obtener comunicacion con:\nHost: ["+owner.ip+"], Port: ["+owner.port+"]");
                owner.destroy();
                return;
            }
            if(owner.in == null){
                System.out.println("La entrada esta null, se aborta la escucha!!!");
                owner.destroy();
                return;
            }
            int length;
            while(control){
                // A read returns whatever has arrived, up to 500 chars, so one chunk may hold
                // several lines or part of one; the prompt and tag tests apply to the whole chunk.
                buffer = new char[500];
                
                try{
                    length = owner.in.read(buffer);
                    // At end of stream, as when the read fails, the thread exits without
                    // writing to the text area.
                    if(length == -1)
                        return;
                       msg = new String(buffer,0,length);
                    if(msg.endsWith("INTER>>"))
                        owner.prompt="INTER>>";
                    else
                        owner.prompt="NO HAVE PROMPT";
                    // The chunk is forwarded from its first '[', which may come before the matched
                    // tag.
                    if(msg.indexOf("[ERROR]")!=-1 || msg.indexOf("[END]")!=-1 || msg.indexOf("[TIMEOUT]")!=-1  || msg.indexOf("[OK]")!=-1)
                        owner.actionProcess(msg.substring(msg.indexOf("["),msg.length()));
                } catch(IOException e) {
                    System.out.println("Ocurrio un error: "+e.toString());
                    return;
                }

                // Each chunk is appended after a newline, and the caret moves to the end so the
                // view follows the newest output.
                owner.text.setText(owner.text.getText()+"\n"+msg);
                owner.text.setCaretPosition(owner.text.getDocument().getLength());
            }
        }

        /**
         * The flag is checked only between reads, so a blocked read must return before the loop
         * ends.
         */
        public void stopIt() {
            control = false;
        }
    }        
}
