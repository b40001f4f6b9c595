/*
 * Feeds R2000 frames straight into two RfidSystems whose UART path does not exist. It then checks
 * that RfidMatrix collects every tag and event from both. It also saves per-system settings
 * through the matrix and loads them into a second matrix, where they land by position.
 */
package com.jalrator.rfidlib;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.StringUtils;
import com.jalrator.rfidlib.rfid.TagItem;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

public class RfidMatrixTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private RfidSystem system(Context context) {
        // No device sits at this path, so frames reach the managers only through OnReceive calls.
        return new RfidSystem(context, "r1,type=R2000,ch=1", "UART,path=/nonexistent", null, null);
    }

    @Test
    public void matrixGathersTagsEventsAndSettings() throws Exception {
        Context context = new Context(dir.getRoot());
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        RfidMatrix matrix = new RfidMatrix();
        matrix.setEven((reader, type, cmd, param, obj) -> heard.add(type + "/" + cmd));
        RfidSystem a = system(context);
        RfidSystem b = system(context);
        matrix.add(a);
        matrix.add(b);
        a.start();
        b.start();
        // T1 and T2 arrive in one chunk, so the reader has to split them. b gets T1 alone.
        a.getRfidManager().OnReceive(StringUtils.String2Array(RfidSystemTest.T1 + RfidSystemTest.T2));
        b.getRfidManager().OnReceive(StringUtils.String2Array(RfidSystemTest.T1));
        // The same EPC read by two systems counts twice, giving 3 tags.
        StandIn.waitFor(() -> matrix.getTagSize() == 3, 2000);
        List<String> epcs = new ArrayList<>();
        for (TagItem e : matrix.getTagList()) {
            epcs.add(e.getTextEpc());
        }
        // a's tags come first, in arrival order, then b's.
        assertEquals(List.of("E200001722090123456789AB", "E200001722090123456789CD", "E200001722090123456789AB"), epcs);
        assertEquals(3, matrix.getTagSize());
        // Each tag raised exactly one event, in the form type/cmd.
        assertEquals(List.of("1/4098", "1/4098", "1/4098"), heard);

        a.getRfidManager().getReader().set.scan_times = 3;
        b.getRfidManager().getReader().set.scan_times = 7;
        // true saves each system's settings; the copy's setupUpdate(false) loads them, so c gets
        // a's 3 and d gets b's 7.
        matrix.setupUpdate(context, true);
        RfidMatrix copy = new RfidMatrix();
        RfidSystem c = system(context);
        RfidSystem d = system(context);
        copy.add(c);
        copy.add(d);
        copy.setupUpdate(context, false);
        assertEquals(3, c.getRfidManager().getReader().set.scan_times);
        assertEquals(7, d.getRfidManager().getReader().set.scan_times);
    }
}
