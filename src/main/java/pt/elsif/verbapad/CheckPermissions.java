package pt.elsif.verbapad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry activity. It keeps asking until no permission from MainMod.checkPermissions is still
 * denied, then opens Act_SelUtil; a permission denied for good ends it.
 */
public class CheckPermissions extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private Context mctx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mctx = this;

        RequestPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Apenas interessa saber se ainda há permissões por conceder
        String [] requestedPermissions = MainMod.checkPermissions(mctx);

        // When the list is not empty, RequestPermissions filters out the granted ones and moves on
        // itself once none remain.
        if (requestedPermissions.length==0)
        {
            Intent k = new Intent(getApplicationContext(), Act_SelUtil.class);
            startActivity(k);
            finish();
        }else
        {
            // A denied permission leads to another request, so the activity stays here until
            // everything is granted; one denied for good (no rationale to show) would be refused
            // again at once, so the activity ends instead.
            for (int i=0;i<grantResults.length;i++)
                if (grantResults[i]!=PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    finish();
                    return;
                }
            RequestPermissions();
        }
    }

    private void RequestPermissions(){

        // requestedPermissions -> permissões a verificar, obtidas do MainMod
        String [] requestedPermissions = MainMod.checkPermissions(mctx);

        List<String> rpArr = new ArrayList<String>();

        int result;
        for (int i=0;i<requestedPermissions.length;i++){
            //Check if user has already granted permission for this.
            result = ContextCompat.checkSelfPermission(mctx, requestedPermissions[i]);

            if (result != PackageManager.PERMISSION_GRANTED) {
                rpArr.add(requestedPermissions[i]);
            }
        }

        if (rpArr.size() > 0 ) {
            //Create string array for requesting the permissions at once
            //Asks user if they want to enable these permissions
            String[] requestPermissions = rpArr.toArray(new String[rpArr.size()]);

            // The request code 10 is not checked in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, requestPermissions, 10);
        }else {
            Intent k = new Intent(getApplicationContext(), Act_SelUtil.class);
            startActivity(k);
            finish();
        }

    }

}
