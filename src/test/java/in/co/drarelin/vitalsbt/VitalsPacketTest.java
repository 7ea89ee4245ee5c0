/*
 * Tests VitalsPacket's header reading and frame building. A frame is 3, a command byte, 0 and a
 * one-byte payload length, followed by the payload.
 */
package in.co.drarelin.vitalsbt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The Vitals frame codec (package-private, hence this package): headers read, frames built. */
public class VitalsPacketTest {
    @Test
    public void headerIsReadUnsignedAndChecked() {
        // (byte) 200 is -56 signed, so reading 200 shows the length is taken unsigned. The packet
        // is valid only once data of that length is set.
        VitalsPacket packet = new VitalsPacket((byte) 1, (byte) 5, (byte) 0, (byte) 200);
        assertEquals(5, packet.command);
        assertEquals(200, packet.length);
        assertFalse(packet.isValid());
        packet.setData(new byte[200]);
        assertTrue(packet.isValid());
        assertFalse(new VitalsPacket((byte) 1, (byte) 16, (byte) 0, (byte) 0).isValid());
    }

    @Test
    public void framesCarryTheirPayload() {
        assertArrayEquals(new byte[] {3, 7, 0, 2, 3, 0}, VitalsPacket.disconnectRequest());
        assertArrayEquals(new byte[] {3, 7, 0, 4, 5, 2, 'A', 'b'}, VitalsPacket.deviceNameChange("Ab"));
        // two int32 values, least significant byte first
        assertArrayEquals(new byte[] {3, 4, 0, 10, 3, 8, 4, 3, 2, 1, -2, -1, -1, -1},
                VitalsPacket.thirdStripCalibration(0x01020304, -2));
        // The length field is one byte and holds at most 255, so a 256-byte payload is refused.
        assertThrows(IllegalArgumentException.class, () -> new VitalsPacket((byte) 3, (byte) 1, (byte) 0, new byte[256]));
    }
}
