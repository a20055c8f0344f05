package cn.torrolix.yueshou.android;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.ActivationView;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test public void opensTheSharedScoreUnderTheLicenceWall() {
        ScoreActivity a = TestApp.start(TestApp.view(TestApp.SAMPLE));
        ViewGroup content = a.findViewById(android.R.id.content);
        assertSame(a.rootLayout, content.getChildAt(0));
        View top = content.getChildAt(content.getChildCount() - 1);
        assertTrue(top instanceof ActivationView);
        assertEquals("shop.wall", top.getTag());
        // The score given by the VIEW intent is open as the incoming score, its pages drawn under
        // the wall in the default "上下接着" view.
        assertTrue(TestApp.idle(() -> !a.followPanel.pageBitmaps.isEmpty(), 10000));
        assertTrue(a.player.isIncoming());
        assertEquals(View.VISIBLE, a.saveButton.getVisibility());
    }
}
