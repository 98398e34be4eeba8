package yo.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The main screen; the alarm module and the notifications open it. Its content comes with the
 * main-screen work.
 */
public class MainActivity extends AppCompatActivity {
}
