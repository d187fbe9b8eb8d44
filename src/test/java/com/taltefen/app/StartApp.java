package com.taltefen.app;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start (README): runs the app from the manifest's launcher with the stand-ins running, prints the screen
 * that it shows with its visible texts and writes a picture of it to target/start.png. `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void start() throws Exception {
        host.launch();
        host.run(1000);
        System.out.println("== " + host.screenText().replace("\n", "\n   "));
        System.out.println("== picture: " + host.screenshot(new File(System.getProperty("basedir", "."), "target/start.png")).getAbsolutePath());
    }
}
