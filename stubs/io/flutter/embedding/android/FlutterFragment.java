// Stand-in for Flutter's FlutterFragment (the Flutter embedding is served by no reachable registry).
package io.flutter.embedding.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterShellArgs;

import java.util.Arrays;

/**
 * Makes a new engine with the shell args when attached and hands it to onAttachedToEngine; shows
 * a SurfaceView where Flutter would render; on detach hands the engine to onDetachedFromEngine and
 * destroys it. The activity calls forwarded to it are logged under the tag FlutterFragment.
 */
public class FlutterFragment extends Fragment {
    public static final String TAG = "FlutterFragment";
    public FlutterEngine engine;

    public static class NewEngineFragmentBuilder {
        private final Class<? extends FlutterFragment> fragmentClass;
        private final Bundle arguments = new Bundle();

        public NewEngineFragmentBuilder(Class<? extends FlutterFragment> fragmentClass) {
            this.fragmentClass = fragmentClass;
        }

        public NewEngineFragmentBuilder shellArgs(FlutterShellArgs shellArgs) {
            arguments.putStringArray("initialization_args", shellArgs.toArray());
            return this;
        }

        // Deep links, back presses and the first draw are the engine's business; the stand-in has
        // none of them to configure.
        public NewEngineFragmentBuilder handleDeeplinking(boolean handleDeeplinking) {
            return this;
        }

        public NewEngineFragmentBuilder shouldAutomaticallyHandleOnBackPressed(boolean handle) {
            return this;
        }

        public NewEngineFragmentBuilder shouldDelayFirstAndroidViewDraw(boolean delay) {
            return this;
        }

        @SuppressWarnings("unchecked")
        public <T extends FlutterFragment> T build() {
            try {
                T fragment = (T) fragmentClass.getDeclaredConstructor().newInstance();
                fragment.setArguments(arguments);
                return fragment;
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Could not instantiate " + fragmentClass.getName(), error);
            }
        }
    }

    public void onAttachedToEngine(FlutterEngine flutterEngine) {
    }

    public void onDetachedFromEngine(FlutterEngine flutterEngine) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        String[] args = requireArguments().getStringArray("initialization_args");
        engine = new FlutterEngine(new FlutterShellArgs(Arrays.asList(args == null ? new String[0] : args)));
        onAttachedToEngine(engine);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.addView(new SurfaceView(inflater.getContext()));
        return view;
    }

    @Override
    public void onDetach() {
        onDetachedFromEngine(engine);
        engine.destroy();
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult " + requestCode);
    }

    public void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent " + intent.getData());
    }

    public void onPostResume() {
        Log.i(TAG, "onPostResume");
    }

    public void onTrimMemory(int level) {
        Log.i(TAG, "onTrimMemory " + level);
    }

    public void onUserLeaveHint() {
        Log.i(TAG, "onUserLeaveHint");
    }
}
