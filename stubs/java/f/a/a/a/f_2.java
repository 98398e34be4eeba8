// Stand-in for the spotlight (showcase overlay) library behind f.a.a.a (obfuscated, not served): the
// organizer's speed dial shows its discovery spotlight with it. Nothing is drawn; showing and hiding
// report to the listener as the library does.
package f.a.a.a;

import android.app.Activity;
import android.view.View;

public class f_2 {
	private e_2 listener;

	/** Shows the spotlight over the activity. */
	public void a(Activity activity) {
		if (listener != null) listener.a(this);
	}

	/** Hides it. */
	public void b() {
		if (listener != null) listener.b(this);
	}

	/** The spotlight's builder: its target, mask colour, dismiss flags and listener. */
	public static class a_2 {
		private final f_2 showcase = new f_2();

		public a_2(Activity activity) {
		}

		public a_2 a(View target) {
			return this;
		}

		public a_2 a(int maskColor) {
			return this;
		}

		public a_2 a(boolean flag) {
			return this;
		}

		public a_2 b(boolean flag) {
			return this;
		}

		public a_2 a(e_2 listener) {
			showcase.listener = listener;
			return this;
		}

		public f_2 a() {
			return showcase;
		}
	}
}
