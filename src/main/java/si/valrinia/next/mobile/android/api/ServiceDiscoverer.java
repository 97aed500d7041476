/*
 * Looks for the backend on the local network from a worker thread. It sends one ASCII request
 * datagram to the host:port in the setting discoveryAddress and waits up to TIMEOUT_MS for one
 * reply. A reply that starts with ANSWER gives the service address and port: they are stored as
 * serviceIp and servicePort and passed to the authentication screen. A timeout, an exception or a
 * reply with another start all end the same way: on the UI thread the progress dialog closes and a
 * not-found toast is shown.
 */
package si.valrinia.next.mobile.android.api;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.Charset;

import si.valrinia.next.mobile.R;
import si.valrinia.next.mobile.android.ABase;
import si.valrinia.next.mobile.android.security.AAuthentication;

/**
 * Finds the local backend: a UDP datagram goes to the setting "discoveryAddress" (host:port,
 * by default a broadcast to port 19000) and the backend answers with the port of its service.
 */
public class ServiceDiscoverer {

    static final String TAG = "ServiceDiscoverer_K";

    static final String REQUEST = "VALRINIA_NEXT_DISCOVER";
    static final String ANSWER = "VALRINIA_NEXT_SERVICE ";
    static final int TIMEOUT_MS = 3000;

    public static void discoverLocalService(final AAuthentication authentication) {
        final String target = ABase.settings.get("discoveryAddress", "255.255.255.255:19000");

        new Thread(new Runnable() {
            @Override
            public void run() {
                Charset ascii = Charset.forName("US-ASCII");
                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.setBroadcast(true);
                    socket.setSoTimeout(TIMEOUT_MS);

                    // The split is at the last colon, so the host part may itself contain colons.
                    // A target with no colon makes lastIndexOf return -1, substring throws, and
                    // the catch leads to the not-found toast.
                    String host = target.substring(0, target.lastIndexOf(':'));
                    int port = Integer.parseInt(target.substring(target.lastIndexOf(':') + 1));
                    byte[] request = REQUEST.getBytes(ascii);
                    socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(host), port));

                    // A reply longer than 256 bytes is cut to the buffer, and only getLength bytes
                    // are decoded.
                    byte[] buffer = new byte[256];
                    DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                    socket.receive(answer);
                    String text = new String(answer.getData(), 0, answer.getLength(), ascii);

                    if (text.startsWith(ANSWER)) {
                        // The IP comes from the reply's sender, not from the target, so a
                        // broadcast still yields the answering host. For example, the reply text
                        // "VALRINIA_NEXT_SERVICE 8080\n" gives the port "8080" after trim.
                        String serviceIp = answer.getAddress().getHostAddress();
                        String servicePort = text.substring(ANSWER.length()).trim();
                        ABase.settings.set("serviceIp", serviceIp);
                        ABase.settings.set("servicePort", servicePort);
                        // This callback runs on the worker thread, not the UI thread. The return
                        // skips the failure handling below.
                        authentication.onServiceDiscoverySuccess(serviceIp, servicePort);
                        return;
                    }
                } catch (Exception e) {
                    Log.d(TAG, Log.getStackTraceString(e));
                }

                // Reached after an exception, a timeout or a reply without the ANSWER prefix.
                authentication.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        authentication.progressClose();
                        authentication.showToast(R.string.service_not_found);
                    }
                });
            }
        }).start();
    }
}
