/*
 * Shows the paired Bluetooth devices in a dialog without a title and reports the pick through a
 * listener. The device list is read once in the constructor, so devices paired while the dialog is
 * open do not appear. A tap stores the tapped address, calls the listener with true and closes the
 * dialog. A cancel calls the listener with false and the address given at creation. The listener
 * is read only at those moments, so it must be set before the user acts.
 */
package pt.elsif.verbapad;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import java.util.ArrayList;

/**
 * Lists the Bluetooth devices paired with this device, with the current printer address marked.
 * Tapping a device returns its address with ok=true; cancelling returns ok=false.
 */
public class PrintersDialog extends Dialog {

	public interface OnPrintersDialogResultListener {
		void OnPrintersDialog(Boolean ok, String address);
	}

	private OnPrintersDialogResultListener mResultListener;
	private String mAddress;
	private Context mctx;

	public void setOnPrintersDialogResultListener(OnPrintersDialogResultListener listener) {
		mResultListener = listener;
	}

	public PrintersDialog(Context ctx, String address) {
		super(ctx);
		mctx = ctx;
		mAddress = address;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.printersdialog);

		final ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
		// With no adapter, as on a device without Bluetooth, the list stays empty instead of
		// failing.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null)
			devices.addAll(adapter.getBondedDevices());

		ListView lvwDevices = (ListView) findViewById(R.id.lvwDevices);
		lvwDevices.setAdapter(new ArrayAdapter<BluetoothDevice>(ctx, R.layout.printersdialogrow, devices) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Row views are reused while scrolling, so every field is set again on each call.
				if (convertView == null)
					convertView = View.inflate(mctx, R.layout.printersdialogrow, null);
				BluetoothDevice dev = getItem(position);
				RadioButton radDevice = (RadioButton) convertView.findViewById(R.id.radDevice);
				// The row takes the tap, so the radio button only shows the mark.
				radDevice.setClickable(false);
				radDevice.setFocusable(false);
				radDevice.setText(dev.getName() + "\n" + dev.getAddress());
				// The mark compares addresses ignoring case, so the given address matches whatever
				// letter case it was saved in.
				radDevice.setChecked(dev.getAddress().equalsIgnoreCase(mAddress));
				return convertView;
			}
		});
		lvwDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mAddress = devices.get(position).getAddress();
				if (mResultListener != null)
					mResultListener.OnPrintersDialog(true, mAddress);
				// dismiss does not fire the cancel listener, so a tap reports only once.
				dismiss();
			}
		});
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mResultListener != null)
					mResultListener.OnPrintersDialog(false, mAddress);
			}
		});
	}
}
