package com.cysario.baconreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.cysario.baconreader.tabpageindicator.TabPageIndicator;
import com.cysario.baconreader.utils.ThemeHelper;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Every layout of src/main/res inflates under each theme Preferences.getTheme can pick, after
 * ThemeHelper has read that theme the way ToolbarActivity does; a tab row has its bar's colour.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void everyLayoutInflatesInEveryTheme() throws Exception {
        File layoutDir = new File("src/main/res/layout");
        int[] themes = {R.style.AppTheme_Light, R.style.AppTheme_Dark, R.style.AppTheme_Black};
        for (int theme : themes) {
            ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
            controller.get().setTheme(theme);
            AppCompatActivity activity = controller.create().get();
            ThemeHelper.initForActivity(activity);
            LayoutInflater inflater = LayoutInflater.from(activity);
            for (Field field : R.layout.class.getFields()) {
                // R.layout also lists the libraries' layouts; only the app's own are checked
                if (!new File(layoutDir, field.getName() + ".xml").exists()) continue;
                try {
                    View layout = inflater.inflate(field.getInt(null), new FrameLayout(activity), false);
                    assertNotNull(layout);
                    // a tab row draws white titles, so it takes the bar's colour
                    if (layout.findViewById(R.id.tabs) instanceof TabPageIndicator)
                        assertEquals(((ColorDrawable) layout.findViewById(R.id.toolbar).getBackground()).getColor(),
                                ((ColorDrawable) layout.findViewById(R.id.tabs).getBackground()).getColor());
                } catch (RuntimeException e) {
                    throw new AssertionError("layout " + field.getName() + " in theme " + activity.getResources().getResourceEntryName(theme), e);
                }
            }
        }
    }
}
