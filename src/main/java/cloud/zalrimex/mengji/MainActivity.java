/*
 * Registers the permissions plugin before super.onCreate, so the bridge includes it when it
 * starts.
 */
package cloud.zalrimex.mengji;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(CarePermissionsPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
