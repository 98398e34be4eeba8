// Stand-in for the embedded alarm-clock module's list of alarms (not served): an empty screen
// titled "Alarm Clock", which the settings' alarm clock entry opens.
package yo.host.ui.alarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AlarmListActivity extends Activity {
	public static void open(Activity activity) {
		activity.startActivity(new Intent(activity, AlarmListActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Alarm Clock");
	}
}
