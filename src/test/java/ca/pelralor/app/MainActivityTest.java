package ca.pelralor.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithBothPluginsLoaded() {
        Page page = new Page();
        assertTrue(page.controller.get().getBridge().getPlugin("PelralorVoice").getInstance() instanceof PelralorVoice);
        assertTrue(page.controller.get().getBridge().getPlugin("PelralorBilling").getInstance() instanceof PelralorBilling);
    }
}
