/*
 * Points ServiceConnect at a loopback port where nothing listens, then checks that CheckPassword
 * returns false and leaves EXECEPTION_CONNECT_MSG in lastErrorMsg.
 */
package pt.elsif.verbapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

/** A service that is down: the login's password check fails with the connection advice. */
@RunWith(RobolectricTestRunner.class)
public class ServiceConnectTest {

    @Test
    public void refusedConnectionGivesTheConnectMessage() throws Exception {
        int porta;
        // Port 0 makes the system pick a free port. The socket closes at the end of the try block,
        // so by the time ServiceConnect connects, that port has no listener and the connection is
        // refused.
        try (ServerSocket s = new ServerSocket(0)) {
            porta = s.getLocalPort();
        }
        // The static MainMod address is set to the same value that is passed to the constructor,
        // so both places point at the dead port.
        MainMod.WS_ServerAddress = "http://127.0.0.1:" + porta + "/VerbaPadService";
        ServiceConnect sc = new ServiceConnect(RuntimeEnvironment.getApplication(), MainMod.WS_ServerAddress);

        assertFalse(sc.CheckPassword("SRV", "VerbaDemo", "sa", "x", "ana", "1234"));
        assertEquals(ServiceConnect.EXECEPTION_CONNECT_MSG, sc.lastErrorMsg);
    }
}
