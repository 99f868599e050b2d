package stub.host;

import android.widget.EditText;

import com.solvitra.soberlivingsync.LoginActivity;
import com.solvitra.soberlivingsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

import stub.backend.BackendServer;

/**
 * The start command (Surefire runs it with -Dtest=AppHost): starts the stand-in backend, points the
 * app's backend setting at it and runs the app's launcher activity on the Robolectric host for a
 * stretch of simulated time, printing each screen and saving a picture of it under target/screens.
 * With -Demail and -Dpassword it signs in when the sign-in screen shows; -Dseconds sets the
 * stretch (default 90).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void run() {
        BackendServer backend = BackendServer.start("seed.json");
        System.setProperty("backend.url", backend.url());
        Host host = new Host();
        host.pictures = new File("target/screens");
        host.locate(33.4512, -112.0760);
        host.launch();
        String email = System.getProperty("email");
        boolean signedIn = false;
        long seconds = Long.getLong("seconds", 90);
        for (long s = 0; s < seconds; s += 5) {
            host.advance(Duration.ofSeconds(5));
            if (email != null && !signedIn && host.top() instanceof LoginActivity) {
                LoginActivity login = (LoginActivity) host.top();
                ((EditText) login.findViewById(R.id.emailField)).setText(email);
                ((EditText) login.findViewById(R.id.passwordField)).setText(System.getProperty("password", ""));
                login.findViewById(R.id.loginButton).performClick();
                System.out.println("host: signs in as " + email);
                signedIn = true;
            }
        }
        host.show();
        System.out.println("host: stopped after " + seconds + " s of simulated time on " + host.top().getClass().getSimpleName());
        backend.stop();
    }
}
