/*
 * Builds the host page the SDK inspects: a vertical layout holding a button, a text, a frame
 * filled by a fragment whose only view is a text, and a WebView 200 pixels high. The fragment is
 * committed at once and the WebView is handed to the SDK's bridge, both inside onCreate, so
 * everything exists as soon as the activity is created. The tests and ExampleApp look for these
 * views through their android ids.
 */
package so.plotline.insights.example;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import so.plotline.insights.Helpers.WebElementBridge;

/**
 * The example host's page: a button, a text, a fragment with its own views and a WebView handed
 * to the SDK's bridge. Its views use android's own ids, so their entry names are the element ids.
 */
public class ExampleActivity extends FragmentActivity {
    /**
     * Kept as a field as well as set on the bridge in onCreate.
     */
    public WebView webView;

    public static class ExampleFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView text = new TextView(getContext());
            // Gives ExampleFragment/text2 in the registered elements, the one element that carries
            // a fragment id.
            text.setId(android.R.id.text2);
            text.setText("Inside the fragment");
            return text;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button button = new Button(this);
        button.setId(android.R.id.button1);
        button.setText("Start");
        layout.addView(button);
        TextView text = new TextView(this);
        text.setId(android.R.id.text1);
        text.setText("Hello from the host");
        layout.addView(text);
        FrameLayout fragmentFrame = new FrameLayout(this);
        // The container id that the fragment transaction in onCreate adds to.
        fragmentFrame.setId(android.R.id.widget_frame);
        layout.addView(fragmentFrame);
        webView = new WebView(this);
        layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 200));
        setContentView(layout);
        // commitNow rather than commit, so the fragment's view is in the layout before onCreate
        // returns rather than on a later pass of the main looper.
        getSupportFragmentManager().beginTransaction().add(android.R.id.widget_frame, new ExampleFragment()).commitNow();
        // Cleared again by the tests' teardown and at the end of ExampleApp.run, since the bridge
        // holds it statically.
        WebElementBridge.getInstance().webView = webView;
    }
}
