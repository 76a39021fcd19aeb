package com.t2.mobile.usage;

import static com.t2.mobile.usage.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.material.navigation.NavigationView;
import com.t2.mobile.usage.Activity.AboutApplicationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AboutJobTest {

    @Test
    public void drawerAboutShowsNameAndVersion() throws Exception {
        startApp();
        signIn(ANA, ANA_PASSWORD);
        Poraba poraba = Robolectric.buildActivity(Poraba.class).setup().get();
        NavigationView navigation = poraba.findViewById(R.id.navigation_view);
        waitFor(() -> navigation.getMenu().findItem(R.id.abount_application) != null);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        navigation.getMenu().performIdentifierAction(R.id.abount_application, 0);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent about = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AboutApplicationActivity.class.getName(), about.getComponent().getClassName());
        AboutApplicationActivity activity = Robolectric.buildActivity(AboutApplicationActivity.class, about).setup().get();
        assertEquals(List.of("T-2 Poraba\nRazličica 1.4.5"), texts(activity.findViewById(android.R.id.content)));
    }
}
