/*
 * Stand-in for the Flutter host activity (the Flutter engine is not part of this project): on
 * create it makes an Engine and hands it to configureFlutterEngine, and on destroy it destroys it.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

public class FlutterHostActivity extends Activity {
    private Engine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new Engine(this);
        configureFlutterEngine(engine);
    }

    public void configureFlutterEngine(Engine flutterEngine) {
    }

    public Engine getFlutterEngine() {
        return engine;
    }

    @Override
    protected void onDestroy() {
        engine.destroy();
        super.onDestroy();
    }
}
