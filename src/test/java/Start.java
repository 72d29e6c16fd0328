/*
 * Starts MainActivity under Robolectric against a StubServer and a StubContactsProvider that holds
 * one contact, then draws the window into a 480 by 800 bitmap, saves it as target/start.png and
 * prints every visible, non-empty text. The server is started and its URL is written to the static
 * Cfg.apiUrl before the activity is built, so anything the activity reads from Cfg at start
 * already points there.
 */
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welritro.customerkeeper.Cfg;
import com.welritro.customerkeeper.activity.MainActivity;
import com.welritro.stub.StubContactsProvider;
import com.welritro.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app: the server stand-in on 127.0.0.1, the contacts stand-in, then MainActivity under
 * Robolectric. Writes target/start.png and prints the texts on the screen.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		StubServer server = new StubServer().start();
		Cfg.apiUrl = server.url();
		StubContactsProvider contacts = StubContactsProvider.register();
		contacts.addContact("Ada Lovelace", "555-0100", "ada@example.com", "1815-12-10", "12 St James's Square");

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Moves the main looper's clock on by 200 ms so that work posted while the activity
		// started runs before the views are measured and drawn.
		shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		View root = controller.get().getWindow().getDecorView();
		// Measures and lays out the decor view at exactly the bitmap's size, so the drawing fills
		// the whole 480 by 800 image.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Makes the target folder if it is absent; the result of mkdirs is not checked.
		new File("target").mkdirs();
		FileOutputStream out = new FileOutputStream("target/start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		System.out.println("Server: " + Cfg.apiUrl);
		System.out.println("Screen texts:");
		printTexts(root);
		System.out.println("Screenshot: target/start.png");
		server.stop();
	}

	/**
	 * Walks the tree depth first and prints texts in drawing order; a view that is INVISIBLE or
	 * GONE is skipped together with all its children.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		// Any TextView subclass, such as a Button or an EditText, is printed as well.
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) System.out.println("  " + text);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
		}
	}
}
