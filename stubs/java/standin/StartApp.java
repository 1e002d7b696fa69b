/*
 * The start example: launches UpdateMainActivity under Robolectric on the stand-in device, with
 * the update server offering one newer firmware, lets the delayed first check run, prints what the
 * screen shows and writes a PNG screenshot of the window to target/start/screen.png.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.drametix.genericupdate.a12_to_a14.R;
import com.drametix.genericupdate.a12_to_a14.UpdateMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Device.boot();
        String base = UpdateServerStandIn.start();
        String packageName = Device.PRODUCT + "_A14_01_" + Device.SKU + "_V2_20260801.zip";
        File xml = new File(UpdateServerStandIn.folder(), Device.updateXmlPath());
        xml.getParentFile().mkdirs();
        Files.write(xml.toPath(), ("<Firmwares><Firmware><Minimum>0</Minimum>"
                + "<BuildNumber>20260801</BuildNumber><URL>" + base + packageName + "</URL>"
                + "</Firmware></Firmwares>").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(UpdateServerStandIn.folder(), packageName).toPath(), new byte[1 << 20]);

        UpdateMainActivity activity = Robolectric.buildActivity(UpdateMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView header = activity.findViewById(R.id.systemUpdateTitleTextView);
        String checking = activity.getString(R.string.checking_update);
        Device.idleUntil(() -> !checking.contentEquals(header.getText()), 20000);

        System.out.println("Header:           " + header.getText());
        System.out.println("Current version:  " + text(activity, R.id.currentVersionText));
        System.out.println("New version:      " + text(activity, R.id.newVersionText));
        System.out.println("Security patch:   " + text(activity, R.id.securityPatchTextView));
        System.out.println(text(activity, R.id.fingerprintTextView));

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start/screen.png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot:       " + png.getAbsolutePath());
    }

    private static CharSequence text(UpdateMainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
