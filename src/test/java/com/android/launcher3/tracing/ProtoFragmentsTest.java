/*
 * Checks that generated protobuf messages survive serialization and that a commit record decodes
 * from JSON with kotlinx.serialization. An overview-observer message goes through a ByteString and
 * a grid-state message through a byte array.
 */
package com.android.launcher3.tracing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import about.GitHubCommit;
import app.torritor.TorritorProto;

import kotlinx.serialization.json.Json;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtoFragmentsTest {
    @Test
    public void protoMessagesRoundTripThroughBytes() throws Exception {
        OverviewComponentObserverProto proto = OverviewComponentObserverProto.newBuilder()
                .setOverviewActivityResumed(true).build();
        OverviewComponentObserverProto back = OverviewComponentObserverProto.parseFrom(proto.toByteString());
        assertTrue(back.getOverviewActivityResumed());
        // The started flag was never set, so it reads back as the bool default false.
        assertFalse(back.getOverviewActivityStarted());
        assertTrue(back.isInitialized());

        TorritorProto.GridState grid = (TorritorProto.GridState) TorritorProto.GridState.newBuilder()
                .setGridSize("5x6").setHotseatCount(4).setDeviceType(2).build();
        TorritorProto.GridState gridBack = TorritorProto.GridState.parseFrom(grid.toByteArray());
        assertEquals("5x6", gridBack.getGridSize());
        assertEquals(4, gridBack.getHotseatCount());
        assertEquals(2, gridBack.getDeviceType());
    }

    @Test
    public void gitHubCommitDecodesFromJson() {
        String json = "{\"sha\":\"abc1\",\"commit\":{\"message\":\"Fix\",\"author\":{\"name\":\"Ann\",\"date\":\"2024-01-02\"}}}";
        GitHubCommit commit = Json.Default.decodeFromString(GitHubCommit.Companion.serializer(), json);
        assertEquals("abc1", commit.getSha());
        assertEquals("Ann", commit.getCommit().getAuthor().getName());
        // The JSON has no top-level author, so decoding succeeds only because that property has a
        // default, and it comes back null.
        assertNull(commit.getAuthor());
    }
}
