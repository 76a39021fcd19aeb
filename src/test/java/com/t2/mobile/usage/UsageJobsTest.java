package com.t2.mobile.usage;

import static com.t2.mobile.usage.TestApp.*;
import static org.junit.Assert.*;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsageJobsTest {

    @Before
    public void signedIn() throws Exception {
        startApp();
        signIn(ANA, ANA_PASSWORD);
    }

    @Test
    public void showsUsageOfSelectedNumber() {
        Poraba poraba = Robolectric.buildActivity(Poraba.class).setup().get();
        View root = poraba.getWindow().getDecorView();
        waitFor(() -> texts(root).stream().anyMatch(t -> t.contains("€")) && texts(root).contains("Minute"));
        System.out.println(texts(root));
    }
}
