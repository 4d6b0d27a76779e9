/*
 * Accepts connections on a service socket one at a time, reads one UTF string from each, and
 * passes it to the handler as a command and its arguments. The constructor starts the thread
 * itself. It loops until accept or a read throws, which happens once stopService closes the
 * socket. Each connection is closed in finally whatever the outcome.
 */
package marimba.desktop;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.StringTokenizer;

import marimba.io.FastInputStream;

class ServiceThread extends Thread {
    ServerSocket sock;
    SolarisDesktop dt;
    ServiceHandler handler;

    void stopService() {
        try {
            sock.close();
        }
        catch(IOException e) {}
    }
        
    ServiceThread(ServerSocket ss, SolarisDesktop d, ServiceHandler h) {
        sock = ss;
        dt = d;
        handler = h;
        start();
    }

    public void run() {
        Socket conn = null;
        String msg = null;
        int tokCount;
        String tokens[] = null;

        for(;;) {
            try {
                conn = sock.accept();
                if(conn == null) {
                    return;
                }

                FastInputStream tmpis = new FastInputStream(conn.getInputStream());
                msg = tmpis.readUTF();

                if(msg != null) {
                    if(msg.indexOf(' ') == -1) {
                        // no spaces: pass the message on as it is
                        handler.invoke(msg, null);
                    }
                    else {
                        // spaces: the first token is the command, the rest are args
                        StringTokenizer st = new StringTokenizer(msg);
                        tokCount = st.countTokens();

                        // For "open a b" there are three tokens, so tokens gets length 2 holding
                        // "a" and "b", and "open" is the command. A message of only spaces has
                        // zero tokens: max keeps the length at 0 and the command is "".
                        tokens = new String[Math.max(tokCount - 1, 0)];
                        String firstTok = (tokCount > 0) ? st.nextToken() : "";
                        int argNo = 0;

                        while (st.hasMoreElements()) {
                            tokens[argNo++] = st.nextToken();
                        }

                        handler.invoke(firstTok, tokens);
                    }
                }
            }
            catch(IOException e) {
                // Any I/O failure ends the thread, including the exception accept throws after
                // stopService closes the socket.
                return;
            }
            finally {
                if(conn != null) {
                    try {
                        conn.close();
                    }
                    catch(IOException e) {}
                    conn = null;
                }
            }
        }
    }
}
