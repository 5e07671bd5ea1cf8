/*
 * Drives the configuration screen the way a first run reaches it. Each test starts the app through
 * AppHarness and builds Act_Config from the intent Act_SelUtil launched. It then waits until the
 * form has filled its database field before touching anything. Two tests feed a scanned text
 * through AppHarness.leCodigo and check that only a text carrying the expected App key fills the
 * server fields. The third seeds the Bluetooth adapter's paired devices, picks a printer in the
 * dialog and checks that it reaches the address field, is shown as current on reopening, and is
 * stored under "zprinter" on leaving.
 */
package pt.elsif.verbapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.google.zxing.BarcodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

/**
 * From the app's start: the server settings filled from a QR code read by the camera, and the
 * Bluetooth printer chosen among the paired devices.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigQRCodePrinterJobTest {

	/**
	 * Kept from the setup so the last test can read the saved setting through the same context the
	 * app used.
	 */
	private Application app;

	@Before
	public void inicio() throws Exception {
		app = AppHarness.device();
	}

	/** The first run: Act_SelUtil opens Act_Config by itself (request 2). */
	private Act_Config abreConfig() {
		Act_SelUtil su = AppHarness.start();
		// Building the activity from the very intent Act_SelUtil started gives Act_Config the same
		// extras it would get on a device; setup runs create, start and resume.
		final Act_Config conf = Robolectric.buildActivity(Act_Config.class, shadowOf(su).getNextStartedActivity()).setup().get();
		// The form fills its fields after it starts, so the test waits until the database field
		// shows "VerbaXXXX" before it clicks or reads anything.
		AppHarness.waitFor(() -> ((EditText) conf.findViewById(R.id.conf_txtSQLDatabase)).getText().toString().equals("VerbaXXXX"));
		return conf;
	}

	@Test
	public void qrCodeOfTheAppFillsTheServerSettings() throws Exception {
		Act_Config conf = abreConfig();
		conf.findViewById(R.id.butQRConfig).performClick();
		// Each line of the text is key=value. The expected results below show that a backslash in
		// the SQL server survives and that a password holding "=" is kept whole, so the value is
		// everything after the first "=".
		AppHarness.leCodigo(conf, BarcodeFormat.QR_CODE, "App=Verba\nWS_Address=127.0.0.1\nWS_Port=8090\nWS_SQLServer=srv\\SQL\n"
				+ "WS_SQLLogin=sa\nWS_SQLPassword=p=1\nWS_SQLDB=Verba2024");
		assertEquals("http://127.0.0.1:8090/VerbaPadService", ((EditText) conf.findViewById(R.id.conf_txtServerAddress)).getText().toString());
		assertEquals("srv\\SQL", ((EditText) conf.findViewById(R.id.conf_txtSQLServer)).getText().toString());
		assertEquals("sa", ((EditText) conf.findViewById(R.id.conf_txtSQLLogin)).getText().toString());
		assertEquals("p=1", ((EditText) conf.findViewById(R.id.conf_txtSQLPassword)).getText().toString());
		assertEquals("Verba2024", ((EditText) conf.findViewById(R.id.conf_txtSQLDatabase)).getText().toString());
	}

	@Test
	public void qrCodeOfAnotherAppIsRefused() throws Exception {
		Act_Config conf = abreConfig();
		EditText servidor = conf.findViewById(R.id.conf_txtServerAddress);
		String antes = servidor.getText().toString();
		conf.findViewById(R.id.butQRConfig).performClick();
		// With App=Outra the whole text is rejected, so its address and port must not reach the
		// form.
		AppHarness.leCodigo(conf, BarcodeFormat.QR_CODE, "App=Outra\nWS_Address=10.0.0.1\nWS_Port=80");
		assertEquals("Não foi possível ler o conteúdo do QRCode", ShadowToast.getTextOfLatestToast());
		assertEquals(antes, servidor.getText().toString());
	}

	@Test
	public void chosenPairedPrinterGoesToTheFieldAndIsSaved() {
		// Two paired devices are registered. Because they go into a HashSet, their order in the
		// dialog's list is not fixed.
		BluetoothDevice impressora = ShadowBluetoothDevice.newInstance("66:55:44:33:22:11");
		shadowOf(impressora).setName("Impressora Bar");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
				new HashSet<>(Arrays.asList(ShadowBluetoothDevice.newInstance("01:02:03:04:05:06"), impressora)));
		Act_Config conf = abreConfig();
		conf.findViewById(R.id.butPrintersDialog).performClick();
		ListView lista = ShadowDialog.getLatestDialog().findViewById(R.id.lvwDevices);
		// populateItems makes the shadow ListView build its rows, so getItemAtPosition and
		// getChildAt work without a layout pass.
		shadowOf(lista).populateItems();
		// The printer's position is found by its address rather than assumed; the other device is
		// then at 1 - pos.
		int pos = ((BluetoothDevice) lista.getItemAtPosition(0)).getAddress().equals("66:55:44:33:22:11") ? 0 : 1;
		shadowOf(lista).performItemClick(pos);
		assertEquals("66:55:44:33:22:11", ((EditText) conf.findViewById(R.id.conf_txtBlueAddr)).getText().toString());
		// opened again, the dialog marks the current printer
		conf.findViewById(R.id.butPrintersDialog).performClick();
		lista = ShadowDialog.getLatestDialog().findViewById(R.id.lvwDevices);
		shadowOf(lista).populateItems();
		assertTrue(((RadioButton) lista.getChildAt(pos).findViewById(R.id.radDevice)).isChecked());
		assertFalse(((RadioButton) lista.getChildAt(1 - pos).findViewById(R.id.radDevice)).isChecked());
		ShadowDialog.getLatestDialog().cancel();
		conf.findViewById(R.id.bMenu).performClick();
		AppHarness.waitFor(conf::isFinishing);
		// The setting is read only once the screen is finishing after bMenu, the point at which
		// the chosen address is expected to be in the store.
		assertEquals("66:55:44:33:22:11", SaveSettings.getStringSetting(app, "zprinter", ""));
	}
}
